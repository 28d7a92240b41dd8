/*
 * Listens to player events at monitor priority and turns each player-on-player action into a count
 * in an in-memory map. Once a minute it appends those counts as JSON lines to a per-day file under
 * the plugin's blotter folder. Ownership is worked out two ways: beds by matching them against
 * respawn points kept in memory, and containers by a uuid tag written into the block when it is
 * placed. Names come from a uuid-to-name map that is refreshed from online players every few
 * minutes and once from offline players; the offline scan writes only into local maps and hands
 * them back to the server thread. Opening a container stores a snapshot for that viewer, and the
 * matching close turns it into took and left counts.
 */
package io.github.beltano.masthead.collect;

import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bed;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Counts what players do to each other and to each other's things (pets,
 * beds, containers), keeping a running count per kind/actor/target/detail
 * and appending the counts to a daily JSONL file.
 */
public final class Blotter implements Listener {

    /** How many days of blotter files are kept. */
    public static final int KEEP_DAYS = 14;
    private final Plugin plugin;
    /**
     * Key of the string tag that holds the placer's uuid in a container's persistent data; onPlace
     * writes it and placedBy reads it.
     */
    private final NamespacedKey ownerKey;

    /** kind \t actor \t target \t detail -> count. */
    private final Map<String, Long> counts = new LinkedHashMap<>();

    /** Respawn locations by player. */
    private final Map<UUID, Location> homes = new HashMap<>();

    /** uuid -> name. Bed owners can be offline; names still belong in the log. */
    private final Map<UUID, String> names = new HashMap<>();

    /** Pending container snapshots, keyed by viewer. */
    private final Map<UUID, Snapshot> open = new HashMap<>();

    /** What a viewer opened, what was in it, and which inventory it was. */
    record Snapshot(String owner, Map<Material, Integer> before, Inventory inv) {}

    /**
     * Fills names and homes from online players right away and starts the offline scan. It then
     * rechecks online players every 6000 ticks (five minutes at the normal 20 ticks a second) and
     * flushes every 1200 ticks (one minute).
     */
    public Blotter(Plugin plugin) {
        this.plugin = plugin;
        this.ownerKey = new NamespacedKey(plugin, "placed_by");
        refreshOnline();
        refreshHomes();
        Bukkit.getScheduler().runTaskTimer(plugin, this::refreshOnline, 6000L, 6000L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::flush, 1200L, 1200L);
    }

    /** Counts one action. The amount is how many, not how much time. */
    void add(String kind, String actor, String target, String detail, long amount) {
        // Self-actions are dropped by comparing names, so a player who is both actor and target
        // never counts. A null name on either side, or an amount of zero or less, is ignored too.
        if (actor == null || target == null || actor.equals(target) || amount <= 0) return;
        // Repeats merge into one entry: two snowball hits by the same pair add up to 2. Tabs join
        // the parts, and a null detail becomes an empty string, so every key splits into exactly
        // four fields.
        counts.merge(kind + "\t" + actor + "\t" + target + "\t" + (detail == null ? "" : detail),
                amount, Long::sum);
    }

    /** Writes today's counts and prunes anything past the keep window. */
    public void flush() {
        // Nothing is written when nothing was counted, and pruning then also waits for the next
        // non-empty flush.
        if (counts.isEmpty()) return;
        File dir = new File(plugin.getDataFolder(), "blotter");
        try {
            // If the folder cannot be created, the counts stay in memory and are tried again on
            // the next flush.
            Housekeeping.createPrivateDirs(dir.toPath());
        } catch (IOException e) {
            return;
        }
        // One timestamp in Unix seconds is shared by every line of this flush.
        long now = System.currentTimeMillis() / 1000L;
        // The file is opened in append mode and named by the ISO local date, so every flush of one
        // day lands in the same file.
        try (Writer w = new FileWriter(
                new File(dir, LocalDate.now() + ".jsonl"), StandardCharsets.UTF_8, true)) {
            for (var e : counts.entrySet()) {
                // Limit -1 keeps a trailing empty field, so an entry with no detail still yields
                // four parts rather than three.
                String[] p = e.getKey().split("\t", -1);
                // Each entry becomes one line such as
                // {"t":…,"k":"egged","a":"A","b":"B","x":"","n":2}.
                w.write("{\"t\":" + now + ",\"k\":" + q(p[0]) + ",\"a\":" + q(p[1])
                        + ",\"b\":" + q(p[2]) + ",\"x\":" + q(p[3])
                        + ",\"n\":" + e.getValue() + "}\n");
            }
            // Counts are cleared only after every line has been written. On an IO error they are
            // kept, so lines written before the failure can be appended again on the next flush.
            counts.clear();
        } catch (IOException e) {
            plugin.getLogger().warning("blotter write failed: " + e);
        }
        // ISO dates sort as text, so a name comparison finds the older files. With KEEP_DAYS 14,
        // the file named for the day fourteen days back equals the cutoff and stays, while
        // anything earlier is deleted. Pruning runs even when the write failed.
        File[] old = dir.listFiles((d, n) -> n.endsWith(".jsonl")
                && n.compareTo(LocalDate.now().minusDays(KEEP_DAYS) + ".jsonl") < 0);
        if (old != null) for (File f : old) f.delete();
    }

    /**
     * Quotes a string for JSON. A quote or backslash gets a backslash in front, and any control
     * character below 0x20 becomes a space, so a tab or newline can never split a record across
     * lines.
     */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(' ');
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // -- who owns what -----------------------------------------------------

    private void refreshOnline() {
        // Records the name and current respawn point of every online player; setHome removes
        // anyone without one. A runtime or linkage error from the server API is logged, and the
        // rest of the pass is skipped.
        try {
            for (Player p : Bukkit.getOnlinePlayers()) {
                names.put(p.getUniqueId(), p.getName());
                setHome(p.getUniqueId(), p.getRespawnLocation(false));
            }
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("blotter: could not read spawn points: " + e);
        }
    }

    public void refreshHomes() {
        // The scan of every offline player runs off the server thread and writes only into local
        // maps.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Map<UUID, String> found = new HashMap<>();
            Map<UUID, Location> foundHomes = new HashMap<>();
            try {
                for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                    // Online players are left to refreshOnline, which has live data. Players with
                    // no known name are skipped because a line could not name them.
                    if (p.getName() == null || p instanceof Player) continue;
                    found.put(p.getUniqueId(), p.getName());
                    Location home = p.getRespawnLocation(false);
                    // The location is cloned so the server-thread side keeps its own copy.
                    if (home != null) foundHomes.put(p.getUniqueId(), home.clone());
                }
            } catch (RuntimeException | LinkageError e) {
                plugin.getLogger().warning("blotter: could not read spawn points: " + e);
                // On failure the shared maps are left unchanged.
                return;
            }
            // Results are applied back on the server thread, where names and homes are otherwise
            // changed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (var e : found.entrySet()) {
                    // A player who logged in during the scan keeps their live entry instead of the
                    // older offline one.
                    if (Bukkit.getPlayer(e.getKey()) != null) continue;
                    names.put(e.getKey(), e.getValue());
                    setHome(e.getKey(), foundHomes.get(e.getKey()));
                }
                // Runs last so that live data for online players overrides anything applied above.
                refreshOnline();
            });
        });
    }

    private void setHome(UUID id, Location loc) {
        // A missing location, or one whose world is not loaded, drops the entry, so homes only
        // holds points that bedOwner can compare.
        if (loc == null || loc.getWorld() == null) homes.remove(id);
        else homes.put(id, loc);
    }

    /** Whose spawn point this bed is near, if anyone's. */
    private String bedOwner(Block bed) {
        // Returns the first home in range in map iteration order. A home whose player has no entry
        // in names yields null.
        for (var e : homes.entrySet()) {
            Location h = e.getValue();
            if (h.getWorld() == null || !h.getWorld().equals(bed.getWorld())) continue;
            // The bed is measured from the centre of its block at floor height. 4.5 is a squared
            // distance, so a home up to about 2.12 blocks away counts. For example, a home one
            // block east and one block north at the same height is 1.0 + 1.0 = 2.0 away squared,
            // and it matches.
            if (h.distanceSquared(bed.getLocation().add(0.5, 0, 0.5)) <= 4.5) {
                return names.get(e.getKey());
            }
        }
        return null;
    }

    private String placedBy(BlockState state) {
        // Returns null for a block without persistent data, an untagged block, a tag that is not a
        // valid uuid, or a uuid whose name is not in names.
        if (!(state instanceof TileState tile)) return null;
        String id = tile.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (id == null) return null;
        try {
            return names.get(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Material key without its namespace, such as oak_planks for OAK_PLANKS; used as the detail
     * field.
     */
    private static String nice(Material m) {
        return m.getKey().getKey();
    }

    /**
     * Entity type key without its namespace, such as wolf or arrow.
     */
    private static String nice(Entity e) {
        return e.getType().getKey().getKey();
    }

    @FunctionalInterface
    private interface Body { void run() throws Exception; }

    /**
     * Every handler below runs its body through here, so a throw in one event
     * is only logged at fine level and never reaches the server.
     */
    private void safe(Body b) {
        // Only Exception is caught; an Error still propagates.
        try {
            b.run();
        } catch (Exception e) {
            plugin.getLogger().fine("blotter: " + e);
        }
    }

    // -- collected ---------------------------------------------------------

    /** A player hit another player with an egg or a snowball. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectile(ProjectileHitEvent event) { safe(() -> {
        // Only projectiles shot by a player that hit a player count. onHit excludes eggs and
        // snowballs, so these two are never counted twice.
        Projectile proj = event.getEntity();
        if (!(proj.getShooter() instanceof Player shooter)) return;
        if (!(event.getHitEntity() instanceof Player hit)) return;
        if (proj instanceof Egg) add("egged", shooter.getName(), hit.getName(), null, 1);
        else if (proj instanceof Snowball) add("snowballed", shooter.getName(), hit.getName(), null, 1);
    }); }

    /** A player reeled in another player with a fishing hook. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) { safe(() -> {
        // Only the state in which the hook pulled in an entity counts.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) return;
        if (!(event.getCaught() instanceof Player hit)) return;
        add("reeled_in", event.getPlayer().getName(), hit.getName(), null, 1);
    }); }

    /** A player hit another player, or someone else's pet. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) { safe(() -> {
        if (event.getDamager() instanceof Player attacker) {
            if (event.getEntity() instanceof Player hit) {
                // The item in the main hand at the moment of the hit becomes the detail, such as
                // diamond_sword; an empty hand is recorded as fist.
                ItemStack held = attacker.getInventory().getItemInMainHand();
                add("bonked", attacker.getName(), hit.getName(),
                        held.getType().isAir() ? "fist" : nice(held.getType()), 1);
            } else if (event.getEntity() instanceof Tameable pet && pet.isTamed()
                    && pet.getOwner() instanceof AnimalTamer owner
                    && owner.getName() != null
                    && !owner.getUniqueId().equals(attacker.getUniqueId())) {
                // The owner, not the pet, is the target, and the pet's type is the detail. A pet
                // whose owner has no name, or a player hitting their own pet, counts nothing.
                add("hit_pet", attacker.getName(), owner.getName(), nice(pet), 1);
            }
        } else if (event.getDamager() instanceof Projectile proj
                && !(proj instanceof Egg || proj instanceof Snowball)
                && proj.getShooter() instanceof Player shooter
                && event.getEntity() instanceof Player hit
                && event.getFinalDamage() > 0) {
            // The detail is the projectile type, such as arrow. A hit that does no damage after
            // reductions is not counted.
            add("bonked", shooter.getName(), hit.getName(), nice(proj), 1);
        }
    }); }

    /** A player killed someone else's pet. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) { safe(() -> {
        // Only deaths with a player killer count, and never when the killer owns the pet.
        if (!(event.getEntity() instanceof Tameable pet) || !pet.isTamed()) return;
        if (!(pet.getOwner() instanceof AnimalTamer owner) || owner.getName() == null) return;
        Player killer = event.getEntity().getKiller();
        if (killer == null || killer.getUniqueId().equals(owner.getUniqueId())) return;
        add("killed_pet", killer.getName(), owner.getName(), nice(pet), 1);
    }); }

    /** A player mounted someone else's pet. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMount(EntityMountEvent event) { safe(() -> {
        // Only players mounting count; the kind is rode_horse for any tamed mount.
        if (!(event.getEntity() instanceof Player rider)) return;
        if (!(event.getMount() instanceof Tameable pet) || !pet.isTamed()) return;
        if (!(pet.getOwner() instanceof AnimalTamer owner) || owner.getName() == null) return;
        if (owner.getUniqueId().equals(rider.getUniqueId())) return;
        add("rode_horse", rider.getName(), owner.getName(), nice(pet), 1);
    }); }

    /** A player leashed someone else's pet. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeash(PlayerLeashEntityEvent event) { safe(() -> {
        Player leasher = event.getPlayer();
        // A leash event without a player is dropped.
        if (leasher == null) return;
        if (!(event.getEntity() instanceof Tameable pet) || !pet.isTamed()) return;
        if (!(pet.getOwner() instanceof AnimalTamer owner) || owner.getName() == null) return;
        if (owner.getUniqueId().equals(leasher.getUniqueId())) return;
        add("leashed_pet", leasher.getName(), owner.getName(), nice(pet), 1);
    }); }

    // -- beds and containers -----------------------------------------------

    /** A player slept in a bed near someone else's spawn point. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBed(PlayerBedEnterEvent event) { safe(() -> {
        // Only a successful bed entry counts, not an attempt the server refused.
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) return;
        // The owner is whoever has a respawn point near this bed; sleeping in your own bed is
        // dropped by add's name check.
        String owner = bedOwner(event.getBed());
        if (owner == null) return;
        add("slept_in_bed", event.getPlayer().getName(), owner, null, 1);
    }); }

    /** Tags a newly placed container with the placer's uuid, one tick later. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) { safe(() -> {
        Block placed = event.getBlockPlaced();
        Player placer = event.getPlayer();
        // Only containers are tagged; other placed blocks carry no owner.
        if (!(placed.getState() instanceof Container)) return;
        // The uuid is stored rather than the name, so lookups go through names at read time.
        String id = placer.getUniqueId().toString();
        // The tag is written on the next tick, after the placement has finished. If the block is
        // no longer a tile state by then, nothing is stored.
        Bukkit.getScheduler().runTask(plugin, () -> safe(() -> {
            if (placed.getState() instanceof TileState tile) {
                tile.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, id);
                // Force false leaves the block alone if its type changed in the meantime, and
                // applyPhysics false triggers no updates on neighbouring blocks.
                tile.update(false, false);
            }
        }));
    }); }

    /** A player broke a bed near someone's spawn point, or someone else's container. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) { safe(() -> {
        Block block = event.getBlock();
        String breaker = event.getPlayer().getName();
        // A bed near a spawn point counts as broke_bed and returns. A bed with no nearby home
        // falls through, is not a container, and counts nothing.
        if (block.getBlockData() instanceof Bed) {
            String owner = bedOwner(block);
            if (owner != null) {
                add("broke_bed", breaker, owner, null, 1);
                return;
            }
        }
        BlockState state = block.getState();
        if (state instanceof Container) {
            String owner = placedBy(state);
            // The detail is the block type, such as chest or barrel; breaking your own container
            // is dropped by add.
            if (owner != null) add("broke_container", breaker, owner, nice(block.getType()), 1);
        }
    }); }

    /** A player opened someone else's container. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) { safe(() -> {
        // Only players are tracked.
        if (!(event.getPlayer() instanceof Player viewer)) return;
        Inventory inv = event.getInventory();
        // getHolder(false): no block-state snapshot is taken.
        InventoryHolder holder = inv.getHolder(false);
        Container box = null;
        // For a double chest the left half is checked first and the right half only when the left
        // has no known owner, so a tag on either half makes the whole chest owned.
        if (holder instanceof DoubleChest dc) {
            box = dc.getLeftSide(false) instanceof Chest c ? c : null;
        } else if (holder instanceof Container c) {
            box = c;
        }
        // Inventories whose holder is not a container block, such as a player's own inventory, are
        // skipped.
        if (box == null) return;
        String owner = placedBy(box);
        if (owner == null && holder instanceof DoubleChest dc
                && dc.getRightSide(false) instanceof Chest c2) {
            owner = placedBy(c2);
        }
        // Opening a container whose owner name matches the viewer's name never counts.
        if (owner == null || owner.equals(viewer.getName())) return;
        // Containers that are part of a hopper setup are skipped; both halves
        // of a double chest are checked.
        if (farmPart(box.getBlock(), owner)) return;
        if (holder instanceof DoubleChest dcf && dcf.getRightSide(false) instanceof Chest rc
                && farmPart(rc.getBlock(), owner)) return;
        // Any earlier pending snapshot for this viewer is replaced. The inventory object is kept
        // so that onClose can confirm the same inventory is closing.
        open.put(viewer.getUniqueId(), new Snapshot(owner, contents(inv), inv));
        // The open is counted right away, before any items move.
        add("opened_container", viewer.getName(), owner, nice(box.getType()), 1);
    }); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) { safe(() -> {
        // The snapshot is removed before the check, so a close of some other inventory still
        // discards it.
        Snapshot snap = open.remove(event.getPlayer().getUniqueId());
        // Compared by identity: only the exact inventory object recorded at open time matches.
        if (snap == null || snap.inv() != event.getInventory()) return;
        Map<Material, Integer> after = contents(event.getInventory());
        String viewer = event.getPlayer().getName();
        for (Material m : union(snap.before(), after)) {
            // Example: 10 dirt before and 4 after gives a delta of -6, counted as took_from with
            // amount 6, and 3 new diamonds give left_in 3. Moving items between slots changes no
            // totals and counts nothing.
            int delta = after.getOrDefault(m, 0) - snap.before().getOrDefault(m, 0);
            if (delta < 0) add("took_from", viewer, snap.owner(), nice(m), -delta);
            if (delta > 0) add("left_in", viewer, snap.owner(), nice(m), delta);
        }
    }); }

    /** The five faces a hopper can feed a block through. */
    private static final BlockFace[] FEEDS =
            {BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /**
     * Whether this block is part of a hopper setup: it is a hopper itself, or
     * a neighbouring hopper points into it and was placed by the same owner or
     * by nobody known.
     */
    boolean farmPart(Block b, String owner) {
        // A null block is never part of a setup.
        if (b == null) return false;
        Material t = b.getType();
        if (t == Material.HOPPER) return true;
        for (BlockFace f : FEEDS) {
            Block n = b.getRelative(f);
            if (n.getType() != Material.HOPPER) continue;
            // A hopper counts only if its output points at this block: a hopper on face f must
            // face f's opposite, so one above (UP) must face DOWN.
            if (!(n.getBlockData() instanceof Directional dir)
                    || dir.getFacing() != f.getOppositeFace()) continue;
            String hopperOwner = placedBy(n.getState());
            // A hopper with no known placer also counts. A hopper placed by a different owner does
            // not.
            if (hopperOwner == null || hopperOwner.equals(owner)) return true;
        }
        return false;
    }

    /**
     * Totals item counts per material across all slots: stacks of 64 and 10 cobblestone give 74.
     * Empty slots and air are skipped, and item data other than the type is ignored.
     */
    private static Map<Material, Integer> contents(Inventory inv) {
        Map<Material, Integer> out = new HashMap<>();
        for (ItemStack it : inv.getContents()) {
            if (it == null || it.getType().isAir()) continue;
            out.merge(it.getType(), it.getAmount(), Integer::sum);
        }
        return out;
    }

    /**
     * Lists the keys of a and then those found only in b, each once, so onClose visits every
     * material present before or after.
     */
    private static List<Material> union(Map<Material, Integer> a, Map<Material, Integer> b) {
        List<Material> out = new ArrayList<>(a.keySet());
        for (Material m : b.keySet()) if (!a.containsKey(m)) out.add(m);
        return out;
    }
}
