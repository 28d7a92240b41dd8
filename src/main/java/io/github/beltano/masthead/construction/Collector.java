package io.github.beltano.masthead.construction;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * Paper event hooks feeding the recorder: player placements and breaks, and losses to explosions,
 * fire and summons.
 *
 * <p>Placement credit only goes to a player in survival or adventure who is neither vanished nor
 * hidden.
 *
 * <p>Listener exceptions are caught and counted; a linkage error stops the recorder.
 */
final class Collector implements Listener {

    /**
     * Per-player cache of the placement-credit gate; the vanish answer is refreshed once per minute.
     */
    private static final class Who {
        final String name;
        final boolean hidden;
        boolean vanished;
        int minute = -1;
        Who(String name, boolean hidden) { this.name = name; this.hidden = hidden; }
    }

    /** Per-event and per-tick loss budget. */
    private static final int PER_EVENT = 512;
    private static final int PER_TICK  = 4096;

    private final Construction owner;
    final MinuteMaps   mm;
    final WorldSlots   slots;
    Materials          mat;
    Set<String>        hidden = Set.of();
    Set<String>        ignoreWorlds = Set.of();

    private HashMap<UUID, Who> who = new HashMap<>();
    long errors;                       // listener exceptions

    /** Per-tick loss budget window. */
    private int tick = -1, tickBlocks;

    /**
     * The last head placed by a player, and when: a summon spawned on the same tick at that spot is
     * attributed to that player.
     */
    private UUID headBy;
    private String headName;
    /**
     * headTick -1 means no head has been placed yet.
     */
    private int headTick = -1, headW, headX, headY, headZ;

    Collector(Construction owner, MinuteMaps mm, WorldSlots slots) {
        this.owner = owner;  this.mm = mm;  this.slots = slots;
    }

    /**
     * Dropping the whole cache makes the next event rebuild each entry, which is how a changed
     * hidden set takes effect.
     */
    void clearWho() { who = new HashMap<>(); }

    /** The placement-credit gate; returns null when this event is not a player build. */
    Who who(Player p) {
        GameMode gm = p.getGameMode();
        // Creative and spectator players return before the cache lookup, so they never get an
        // entry.
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return null;
        Who w = who.get(p.getUniqueId());
        if (w == null) {
            // Names are lowercased with Locale.ROOT before the lookup, so entries in hidden must
            // be lowercase to match. The hidden flag is fixed when the entry is created.
            w = new Who(p.getName(), hidden.contains(p.getName().toLowerCase(Locale.ROOT)));
            who.put(p.getUniqueId(), w);
        }
        if (w.hidden) return null;
        // minute starts at -1, so the first event for a player always checks vanish.
        if (w.minute != mm.minute) {                                  // refresh the vanish answer ~1/min
            w.minute = mm.minute;
            w.vanished = false;
            if (p.hasMetadata("vanished")) {
                // A single true value among the metadata values is enough to mark the player
                // vanished.
                for (MetadataValue v : p.getMetadata("vanished"))
                    if (v.asBoolean()) { w.vanished = true; }
            }
        }
        return w.vanished ? null : w;
    }

    /** World slot from a live World, assigning on first sight; negative for ignored or overflow worlds. */
    private int slot(World world) {
        var uuid = world.getUID();
        int w = slots.slotOf(uuid);
        // -2 means no slot yet. Only then are the ignore list and the explosion answers consulted.
        if (w != -2) return w;                                        // -2: not assigned yet
        w = slots.assign(uuid, ignoreWorlds.contains(world.getName().toLowerCase(Locale.ROOT)),
                bedsExplode(world), anchorsExplode(world));
        if (slots.overflow == 1) owner.warnOnce("construction: more than 63 worlds; the others are not recorded");
        return w;
    }

    /**
     * Whether beds explode in this world; when the API cannot answer, anything but the overworld is
     * taken to explode.
     */
    private static boolean bedsExplode(World world) {
        // If the API call fails, the environment alone decides.
        try { return bedsExplode(world.isBedWorks(), world.getEnvironment()); }
        catch (RuntimeException | LinkageError e) { return world.getEnvironment() != World.Environment.NORMAL; }
    }

    /**
     * The overworld never counts as exploding, even when the API says beds do not work there.
     */
    static boolean bedsExplode(boolean apiSaysWorks, World.Environment env) {
        return !apiSaysWorks && env != World.Environment.NORMAL;
    }

    /**
     * Whether respawn anchors explode in this world; when the API cannot answer, anything but the
     * nether is taken to explode.
     */
    private static boolean anchorsExplode(World world) {
        try { return !world.isRespawnAnchorWorks(); }
        catch (RuntimeException | LinkageError e) { return world.getEnvironment() != World.Environment.NETHER; }
    }

    /** Beds and anchors in dimensions where they explode are gone the moment they click. */
    private boolean usedUp(int o, int w) {
        // Only the bed and anchor rules are consulted; every other material is never used up.
        return mat.bed[o] ? slots.bedsExplode[w] : (o == mat.anchorOrd && slots.anchorsExplode[w]);
    }

    // ---- placement -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (owner.stoppedBy != null) return;
        try {
            Player player = event.getPlayer();
            Who who = who(player);
            if (who == null) return;
            var against = event.getBlockAgainst();
            Block placed = event.getBlockPlaced();
            // Multi-block placements of kinds that are not two-part record each replaced position.
            // Two-part kinds take the single-block path, so a bed or door counts once.
            if (event instanceof BlockMultiPlaceEvent multi && !mat.twoPart[placed.getType().ordinal()]) {
                for (var st : multi.getReplacedBlockStates())
                    if (newBlock(st.getType(), st.getBlock().getType()))
                        placeOne(player, who, st.getBlock(), against);
            } else if (newBlock(event.getBlockReplacedState().getType(), placed.getType())) {
                placeOne(player, who, placed, against);
            }
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    private void placeOne(Player player, Who who, Block b, Block against) {
        int o = b.getType().ordinal();
        byte cls = mat.cls[o];
        // Classes 0 and 4 are never recorded. Class 3 is recorded under its grownAs class.
        if (cls == 0 || cls == 4) return;
        if (cls == 3) cls = mat.grownAs[o];
        World bw = b.getWorld();
        int w = slot(bw);
        // Negative slots are ignored or overflow worlds.
        if (w < 0 || usedUp(o, w)) return;   // bed/anchor in an exploding dimension: gone on arrival
        int x = b.getX(), y = b.getY(), z = b.getZ();
        MinuteMaps.Acc a = mm.place(player.getUniqueId(), who.name, w, x, y, z, cls, mat.keyAs[o]);
        if (a != null && mat.head[o]) {                      // remembered for summon attribution
            headBy = player.getUniqueId();  headName = who.name;  headTick = Bukkit.getCurrentTick();
            headW = w;  headX = x;  headY = y;  headZ = z;
        }
        // mm.place returning null means nothing was recorded. In that case neither the head memory
        // above nor the shape signals below are updated.
        if (a == null || cls != 5) return;                   // only build blocks take the shape signals
        if (mat.ground[o]) a.groundPlaced(WorldSlots.sc(x, y, z), mat.keyAs[o]);
        // Checking y above the minimum height keeps the block below inside the world.
        if (y > bw.getMinHeight()) {                        // placed over air or fluid
            var below = b.getRelative(BlockFace.DOWN).getType();
            if (below.isAir() || below == Material.WATER || below == Material.LAVA) a.overAir++;
        }
        if (against != null) {                              // placed against a crafted block in another cube
            int ax = against.getX(), ay = against.getY(), az = against.getZ();
            // Cubes are 4 blocks on a side; the arithmetic shift floors negatives too. x=7 and
            // ax=8 give cubes 1 and 2, and x=-1 gives cube -1, not 0.
            if ((ax >> 2 != x >> 2 || ay >> 2 != y >> 2 || az >> 2 != z >> 2)
                    && mat.crafted[against.getType().ordinal()])
                MinuteMaps.against(a, w, x, y, z, ax, ay, az);
        }
    }

    // ---- breakage --------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (owner.stoppedBy != null) return;
        try {
            Player player = event.getPlayer();
            Who who = who(player);
            if (who == null) return;
            Block b = event.getBlock();
            Material t = b.getType();
            int o = t.ordinal();
            byte cls = mat.cls[o];
            if (cls == 0 || cls == 4) return;
            if (cls == 3) {                                  // only stacking kinds, and only their bottom block
                // Only the bottom block of a stacking column counts: its block below is of another
                // type. It is then recorded as class 2.
                if (!mat.stacking[o] || b.getRelative(BlockFace.DOWN).getType() == t) return;
                cls = 2;
            }
            // Moving to the recorded half means breaking either half lands on the same
            // coordinates.
            if (mat.twoPart[o]) b = recordedHalf(b);         // one block, recorded once, from the lower
            int w = slot(b.getWorld());
            if (w < 0 || usedUp(o, w)) return;                // already counted when it clicked
            if (mat.ground[o])
                mm.breakGround(player.getUniqueId(), who.name, w, b.getX(), b.getY(), b.getZ(), mat.keyAs[o]);
            else
                mm.breakBlock(player.getUniqueId(), who.name, w, b.getX(), b.getY(), b.getZ(), cls, mat.keyAs[o]);
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    /** Whether a placement counts: the replaced block was replaceable or of the same type. */
    private boolean newBlock(Material before, Material after) {
        // Placing onto a block of the same type counts, as does replacing any replaceable block.
        return mat.replaceable[before.ordinal()] || before == after;
    }

    /** The half that is recorded: the foot of a bed, the bottom of a two-part block. */
    private static Block recordedHalf(Block b) {
        BlockData d = b.getBlockData();
        if (d instanceof Bed bed)
            return bed.getPart() == Bed.Part.HEAD
                    ? b.getRelative(bed.getFacing().getOppositeFace()) : b;
        if (d instanceof Bisected bisected && bisected.getHalf() == Bisected.Half.TOP)
            return b.getRelative(BlockFace.DOWN);
        return b;
    }

    /** Whether this is the half that is not recorded: the head of a bed, the top of a two-part block. */
    private static boolean isUpperHalf(Block b) {
        BlockData d = b.getBlockData();
        if (d instanceof Bed bed)
            return bed.getPart() == Bed.Part.HEAD;
        return d instanceof Bisected bisected && bisected.getHalf() == Bisected.Half.TOP;
    }

    // ---- loss: explosions, fire, summons ---------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (owner.stoppedBy != null) return;
        try {
            if (!destroys(event.getExplosionResult())) return;
            String cause = "explosion";
            Entity src = event.getEntity();
            UUID by = null;
            if (src instanceof TNTPrimed tnt) {
                cause = "tnt";
                // TNT is credited only to a player who passes the placement-credit gate. Any other
                // TNT loss has no player attached.
                if (tnt.getSource() instanceof Player pl && who(pl) != null) by = pl.getUniqueId();
            }
            else if (src instanceof Creeper) cause = "creeper";
            else if (src instanceof Wither || src instanceof WitherSkull) cause = "wither";
            losses(cause, by, event.blockList());
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (owner.stoppedBy != null) return;
        try {                                                // respawn-anchor and bed blasts land here
            if (destroys(event.getExplosionResult())) losses("explosion", null, event.blockList());
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    /** Both destroying explosion results count as loss. */
    private static boolean destroys(ExplosionResult r) {
        return r == ExplosionResult.DESTROY || r == ExplosionResult.DESTROY_WITH_DECAY;
    }

    /** Records a blast's blocks as losses within the per-event and per-tick budgets; the rest is overflow. */
    private void losses(String cause, UUID by, List<Block> blocks) {
        int t = Bukkit.getCurrentTick();
        // The per-tick window resets on the first blast of a new tick, so PER_TICK is shared by
        // every explosion within one tick.
        if (t != tick) { tick = t;  tickBlocks = 0; }
        int done = 0;
        for (Block b : blocks) {
            // Once either budget is spent, the rest of this list goes to overflow unrecorded and
            // the loop stops. A 600-block blast records 512 and adds 88 to overflow; if 4000
            // blocks were already taken this tick, it records 96 and adds 504.
            if (done >= PER_EVENT || tickBlocks >= PER_TICK) { mm.overflow += blocks.size() - done; return; }
            done++;  tickBlocks++;
            lose(cause, by, b);
        }
    }

    private void lose(String cause, UUID by, Block b) {
        Material t = b.getType();
        int o = t.ordinal();
        byte cls = mat.cls[o];
        if (cls == 0 || cls == 4) return;
        if (cls == 3) {
            if (!mat.stacking[o] || b.getRelative(BlockFace.DOWN).getType() == t) return;
            cls = 2;
        }
        // An explosion can list both halves. Skipping the upper one keeps the count at one per
        // block, which matches the break path.
        if (mat.twoPart[o] && isUpperHalf(b)) return;   // one block, one count: the recorded half is enough
        int w = slot(b.getWorld());
        if (w < 0 || usedUp(o, w)) return;
        mm.lose(cause, by, w, b.getX(), b.getY(), b.getZ(), cls, mat.keyAs[o]);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (owner.stoppedBy != null) return;
        // Fire losses call lose directly and so are not counted against either budget.
        try { lose("fire", null, event.getBlock()); }
        catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    // ---- water -----------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent event) {
        if (owner.stoppedBy != null) return;
        try {
            if (event.getBucket() != Material.WATER_BUCKET) return;
            Player player = event.getPlayer();
            Who who = who(player);
            if (who == null) return;
            Block b = event.getBlock();
            int w = slot(b.getWorld());
            if (w < 0) return;
            MinuteMaps.Acc a = mm.acc(player.getUniqueId(), who.name,
                    WorldSlots.sectionKey(w, b.getX() >> 4, b.getY() >> 4, b.getZ() >> 4));
            if (a != null) a.water++;
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    // ---- signs -----------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        if (owner.stoppedBy != null || !owner.settings().construction().signNames()) return;
        try {
            Player player = event.getPlayer();
            if (who(player) == null) return;
            Block b = event.getBlock();
            if (slot(b.getWorld()) < 0) return;
            StringBuilder text = new StringBuilder();
            for (var line : event.lines()) if (line != null)
                text.append(PlainTextComponentSerializer
                        .plainText().serialize(line)).append(' ');
            // Lines are joined with single spaces and inner whitespace runs collapse, so blank
            // lines leave no gaps. All-blank signs are dropped.
            String joined = text.toString().strip().replaceAll("\\s+", " ");
            if (joined.isEmpty()) return;
            // Text is capped at 60 characters.
            if (joined.length() > 60) joined = joined.substring(0, 60);
            owner.request(RawLine.request(player.getUniqueId(), "sign", b.getWorld().getUID(),
                    SiteIndex.cubeKey(b.getX() >> 2, b.getY() >> 2, b.getZ() >> 2), joined, null));
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    // ---- bookkeeping -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // There is no stoppedBy check here, so the cache entry and per-player state are released
        // even after the recorder stops.
        try {
            UUID id = event.getPlayer().getUniqueId();
            who.remove(id);
            mm.quit(id);
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    // ---- summons ---------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        if (owner.stoppedBy != null) return;
        try {
            int r = event.getSpawnReason().ordinal();
            // Spawn reasons whose ordinals lie past the end of the table are ignored rather than
            // indexed out of range.
            if (r >= mat.summonHeight.length) return;       // a spawn reason without a table entry
            byte kind = mat.summonHeight[r];
            if (kind == 0) return;
            Location at = event.getLocation();
            World world = at.getWorld();
            int w = slot(world);
            if (w < 0) return;
            int x = at.getBlockX(), y = at.getBlockY(), z = at.getBlockZ();
            // The spawn belongs to the player who placed the head at this spot on this very tick.
            UUID recent = sameSummon(headTick, headW, headX, headY, headZ,
                                     Bukkit.getCurrentTick(), w, x, y, z)
                    ? headBy : null;
            take(world, w, x, y, z, recent);
            // The spawn block itself is always taken. The two blocks above are taken only for kind
            // 3, with a head two up and a body one up of the kind this spawn reason expects.
            if (kind == 3 && mat.head[world.getBlockAt(x, y + 2, z).getType().ordinal()]
                    && mat.body[world.getBlockAt(x, y + 1, z).getType().ordinal()]
                    == mat.summonBody[r]) {                  // one unplace per block taken
                take(world, w, x, y + 1, z, recent);
                take(world, w, x, y + 2, z, recent);
            }
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    // ---- mob deaths ------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        if (owner.stoppedBy != null) return;
        try {
            var entity = event.getEntity();
            var watch = owner.io.watch;
            // Chunk coordinates use floor before the shift, because a plain cast truncates toward
            // zero. x=-0.5 casts to 0 (chunk 0) but floors to -1 (chunk -1).
            if (entity instanceof Player || watch.isEmpty() || owner.prod == null) return;
            owner.prod.count(watch, entity.getWorld().getUID(),
                    (int) Math.floor(entity.getX()) >> 4, (int) Math.floor(entity.getZ()) >> 4,
                    entity.getType().ordinal());
        } catch (Exception ex) { errors++; } catch (LinkageError le) { owner.stopRecorder(le); }
    }

    /**
     * Removes a build block consumed by a summon: unplaced from the recent placer when known,
     * otherwise recorded as a "summon" loss.
     */
    private void take(World world, int w, int x, int y, int z, UUID recentPlacer) {
        Material m = world.getBlockAt(x, y, z).getType();
        int o = m.ordinal();
        if (mat.cls[o] != 5) return;
        // headName is set together with headBy, so it names the same placer.
        if (recentPlacer != null)
            mm.unplace(recentPlacer, headName, w, x, y, z, (byte) 5, mat.keyAs[o]);
        else
            mm.lose("summon", null, w, x, y, z, (byte) 5, mat.keyAs[o]);
    }

    /**
     * Whether a spawn matches the last head placement: same tick, same world, within one block
     * horizontally, and with the head at most two blocks above the spawn.
     */
    static boolean sameSummon(int headTick, int headW, int headX, int headY, int headZ,
                               int nowTick, int w, int x, int y, int z) {
        // headTick starts at -1, so nothing matches before the first head. With a head at
        // (10,65,10), a spawn at (10,63,11) on the same tick matches; a spawn at y=62 does not,
        // since 65 exceeds 62+2.
        return headTick >= 0 && headTick == nowTick && headW == w
                && Math.abs(headX - x) <= 1 && Math.abs(headZ - z) <= 1
                && headY >= y && headY <= y + 2;
    }
}
