/*
 * Records player joins, deaths and chat-announced advancements, plus a per-minute TPS sample, as
 * one-line JSON queued in pending. Every 30 seconds flushAsync drains the queue on the main
 * thread, registers the batch in inflight and appends it off-thread to a per-kind daily jsonl
 * file. Before a batch is written, its task must claim it from inflight by identity. flushNow,
 * used at shutdown, takes every unclaimed batch itself, so each batch is written once. Because
 * writeInflight, flushNow's writing step and write share the instance monitor, file writes never
 * overlap. With readership on, each address-and-name pair keeps its latest join date in ipSeen,
 * which is pruned after 60 days and rewritten to ip-players.txt when it changes. With readership
 * off, that file is deleted at construction.
 */
package io.github.beltano.masthead.collect;

import io.github.beltano.masthead.pipeline.GameNotes;
import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class Recorder implements Listener {

    /**
     * Each time a kind is written, files for that kind dated before today minus this many days are
     * deleted.
     */
    public static final int KEEP_DAYS = 40; // days of jsonl files kept
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private final Plugin plugin;
    private final boolean readership;
    static final int IP_KEEP_DAYS = 60; // days an address/player pair is kept after its last join
    /**
     * Guarded by its own monitor, because event handlers add lines while drain empties the list.
     */
    private final List<String[]> pending = new ArrayList<>(); // [kind, jsonLine]
    /**
     * Guarded by its own monitor; entries are removed only by identity, either by their own async
     * task or all at once by flushNow.
     */
    private final List<List<String[]>> inflight = new ArrayList<>(); // flush hand-offs not yet on disk
    // "address name" -> date of the latest join from that address.
    private final Map<String, LocalDate> ipSeen = new LinkedHashMap<>();
    /**
     * An entry lives from a lethal-sized hit until the next death, or until a later lethal-sized
     * hit with no mob targeting the player.
     */
    private final Set<UUID> hunted = new HashSet<>(); // targeted by a mob when lethal damage landed
    /**
     * Set whenever ipSeen gains or loses a row; flushAsync clears it once it has captured the text
     * to write.
     */
    private boolean ipDirty;

    public Recorder(Plugin plugin, boolean readership) {
        this.plugin = plugin;
        this.readership = readership;
        if (readership) loadIps();
        else deleteIps();
        // Health sampling is unconditional: TPS is server state, not player data.
        Bukkit.getScheduler().runTaskTimer(plugin, this::sampleHealth, 20 * 60L, 20 * 60L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::flushAsync, 20 * 30L, 20 * 30L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        add("events", "{\"t\":" + now() + ",\"k\":\"join\",\"p\":" + q(p.getName()) + "}");
        if (readership && p.getAddress() != null) {
            var a = p.getAddress().getAddress();
            LocalDate today = LocalDate.now();
            if (a != null
                    && a.getHostAddress().matches("[0-9a-fA-F:.]{2,45}") // guard the ip grammar anyway
                    && !today.equals(ipSeen.put(a.getHostAddress() + " " + p.getName(), today)))
                ipDirty = true; // fresh address OR fresh date for a returning player
        }
    }

    /**
     * Goofy-death scoring. On damage that is at least the player's remaining health, the
     * player is marked hunted if any mob in their world targets them, and unmarked
     * otherwise. onDeath reads and clears the mark.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        try {
            if (!(e.getEntity() instanceof Player p)) return;
            // Both values are narrowed to float first, so damage differing from the remaining
            // health only in low-order double bits still counts as lethal.
            if ((float) e.getFinalDamage() < (float) p.getHealth()) return;
            boolean swarmed = false;
            // Every Mob in the player's world is scanned, so the cost grows with the world's mob
            // count; the loop stops at the first mob targeting this player.
            for (Mob m : p.getWorld().getEntitiesByClass(Mob.class)) {
                LivingEntity t = m.getTarget();
                if (t != null && t.getUniqueId().equals(p.getUniqueId())) { swarmed = true; break; }
            }
            if (swarmed) hunted.add(p.getUniqueId());
            else hunted.remove(p.getUniqueId());
        } catch (RuntimeException | LinkageError x) {
            // Class-load failures ride LinkageError, not RuntimeException.
            if (e.getEntity() instanceof Player p) hunted.add(p.getUniqueId());
            GameNotes.broken("goofy-death scoring", x);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        // The mark is removed before the null-message check, so it is cleared even when no record
        // is written and cannot carry over to a later death.
        boolean wasHunted = hunted.remove(e.getEntity().getUniqueId());
        Component msg = e.deathMessage();
        if (msg == null) return;
        // The message is scrubbed, flattened to plain text, and then passed to
        // DeathText.replaceTyped with the victim's name and the killer's custom names.
        String death = DeathText.replaceTyped(PLAIN.serialize(DeathText.scrub(msg)), e.getEntity().getName(),
                typedNames(e));
        Player killer = e.getEntity().getKiller();
        // The translation key of the death message; empty when it is not a "death." key.
        String dk = msg instanceof TranslatableComponent tc && tc.key().startsWith("death.")
                ? tc.key() : "";
        add("events", "{\"t\":" + now() + ",\"k\":\"death\",\"p\":" + q(e.getEntity().getName())
                + ",\"msg\":" + q(cap(death, 300))
                + ",\"killer\":" + q(killer != null && killer != e.getEntity() ? killer.getName() : "")
                + ",\"dk\":" + q(cap(dk, 300))
                // Self-inflicted: the killer is the victim.
                + (killer != null && killer.getUniqueId().equals(e.getEntity().getUniqueId()) ? ",\"self\":true" : "")
                // The victim was targeted by a mob when the lethal damage landed.
                + (wasHunted ? ",\"hunted\":true" : "") + ",\"v\":2}");
    }

    /**
     * Pairs of [custom name, pretty type name] for the killing entity (when it is not a
     * player and has a custom name) and for its named main-hand item. Best-effort: any
     * failure returns what was collected so far.
     */
    private static List<String[]> typedNames(PlayerDeathEvent e) {
        List<String[]> out = new ArrayList<>();
        try {
            var src = e.getDamageSource();
            Entity killer = src.getCausingEntity();
            // The causing entity is preferred; the direct entity, such as a projectile, is used
            // only when no causing entity is known.
            if (killer == null) killer = src.getDirectEntity();
            if (killer == null) return out;
            // Players are excluded because only mob custom names are paired with a type name here.
            if (!(killer instanceof Player) && killer.customName() != null)
                out.add(new String[]{PLAIN.serialize(killer.customName()),
                        DeathText.pretty(killer.getType().getKey().getKey())});
            if (killer instanceof LivingEntity le && le.getEquipment() != null) {
                ItemStack weapon = le.getEquipment().getItemInMainHand();
                if (weapon != null && weapon.hasItemMeta() && weapon.getItemMeta().hasDisplayName())
                    out.add(new String[]{PLAIN.serialize(weapon.getItemMeta().displayName()),
                            DeathText.pretty(weapon.getType().getKey().getKey())});
            }
        } catch (RuntimeException | LinkageError x) {}
        return out;
    }


    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        var adv = e.getAdvancement();
        var d = adv.getDisplay();
        // Advancements without a display, or not announced to chat, produce no record.
        if (d == null || !d.doesAnnounceToChat()) return; // only advancements announced to chat
        String frame = switch (d.frame()) {
            case CHALLENGE -> "challenge";
            case GOAL -> "goal";
            // Any frame other than challenge or goal is written as "task".
            default -> "task";
        };
        String key = adv.getKey().toString();
        add("events", "{\"t\":" + now() + ",\"k\":\"adv\",\"p\":" + q(e.getPlayer().getName())
                + ",\"title\":" + q(cap(DeathText.title(d.title(), key, PLAIN::serialize)
                    .replace("]", "").strip(), 60))
                + ",\"frame\":\"" + frame + "\",\"id\":" + q(key) + "}");
    }

    /** Health series: TPS (capped at 20) and online player count. */
    private void sampleHealth() {
        double tps = Bukkit.getTPS()[0];
        // Rounds to two decimals after capping: 19.876 becomes 1987.6, then 1988, then 19.88; 20.3
        // is written as 20.0.
        add("health", "{\"t\":" + now() + ",\"tps\":" + Math.round(Math.min(20.0, tps) * 100) / 100.0
                + ",\"on\":" + Bukkit.getOnlinePlayers().size() + "}");
    }

    private void add(String kind, String line) {
        synchronized (pending) { pending.add(new String[]{kind, line}); }
    }

    private void flushAsync() {
        // Pruning runs on the main thread each cycle; any removal forces a rewrite so dropped rows
        // leave the file too.
        if (readership && pruneIps(ipSeen, LocalDate.now())) ipDirty = true;
        List<String[]> batch = drain();
        // The ip text is built here on the main thread, so the async task never reads ipSeen.
        String ips = ipDirty ? ipsText(ipSeen) : null;
        ipDirty = false;
        // An empty batch still goes through when the ip file needs rewriting.
        if (batch.isEmpty() && ips == null) return;
        // The batch is visible to the shutdown flush before the scheduler runs it, so a
        // queued task cancelled on shutdown does not lose these lines.
        handOff(batch);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> writeInflight(batch, ips));
    }

    /** Makes a batch visible to the shutdown flush before its task runs. */
    void handOff(List<String[]> batch) {
        synchronized (inflight) { inflight.add(batch); }
    }

    private List<String[]> drain() {
        synchronized (pending) {
            // Copying and clearing under one lock means no line added between the two steps can be
            // lost.
            List<String[]> batch = new ArrayList<>(pending);
            pending.clear();
            return batch;
        }
    }

    /** Called from the async flush task; serialized with flushNow on this monitor. */
    private synchronized void writeInflight(List<String[]> batch, String ips) {
        // Claim by identity: if the shutdown flush already took this batch, do not write it again.
        synchronized (inflight) { if (!inflight.removeIf(b -> b == batch)) return; }
        write(batch, ips);
    }

    /**
     * Writes every handed-off batch and everything pending. Write failures log and never
     * propagate.
     */
    public void flushNow() {
        List<String[]> batch = drain();
        // The ip file is written on every flushNow while readership is on and the map is
        // non-empty, whether or not ipDirty is set.
        String ips = readership && !ipSeen.isEmpty() ? ipsText(ipSeen) : null;
        synchronized (this) {
            List<List<String[]>> old;
            // inflight is snapshotted and cleared under its lock, so async tasks that run later
            // find their batch gone and return without writing.
            synchronized (inflight) { old = new ArrayList<>(inflight); inflight.clear(); }
            // Older batches are written without ip text because the text computed by this call is
            // the newest and replaces it.
            for (List<String[]> b : old) write(b, null);
            write(batch, ips);
        }
    }

    // Appends each kind's lines to today's jsonl, drops files older than KEEP_DAYS, and
    // rewrites the ip file when ips is given.
    private synchronized void write(List<String[]> batch, String ips) {
        // The file date comes from write time, not event time, so a line queued before midnight
        // and flushed after it lands in the next day's file.
        String today = LocalDate.now().toString();
        for (String kind : new String[]{"events", "health"}) {
            StringBuilder sb = new StringBuilder();
            for (String[] l : batch) if (l[0].equals(kind)) sb.append(l[1]).append('\n');
            // A kind with no lines in this batch is skipped completely, including directory
            // creation and stale-file cleanup.
            if (sb.isEmpty()) continue;
            File dir = new File(plugin.getDataFolder(), kind);
            try {
                Housekeeping.createPrivateDirs(dir.toPath());
            } catch (IOException e) {
                // If the directory cannot be created, that kind's lines in this batch are dropped
                // after a log message.
                plugin.getLogger().warning(kind + " write failed: " + e);
                continue;
            }
            try {
                Files.writeString(new File(dir, today + ".jsonl").toPath(), sb,
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                plugin.getLogger().warning(kind + " write failed: " + e);
            }
            File[] stale = dir.listFiles((d, n) -> n.matches("\\d{4}-\\d\\d-\\d\\d\\.jsonl")
                    && n.compareTo(LocalDate.now().minusDays(KEEP_DAYS) + ".jsonl") < 0);
            if (stale != null) for (File f : stale) f.delete();
        }
        if (ips != null) {
            try {
                // The whole file is replaced with the current map, not appended to.
                Housekeeping.writePrivate(new File(plugin.getDataFolder(), "ip-players.txt").toPath(), ips);
            } catch (IOException e) {
                plugin.getLogger().warning("ip-players write failed: " + e);
            }
        }
    }

    /**
     * Drops entries dated more than IP_KEEP_DAYS before today. Mutates its argument; returns
     * whether anything was removed.
     */
    static boolean pruneIps(Map<String, LocalDate> seen, LocalDate today) {
        LocalDate cutoff = today.minusDays(IP_KEEP_DAYS);
        // Removing through the values view deletes whole entries from the map; a date exactly 60
        // days before today is kept, because isBefore is strict.
        return seen.values().removeIf(d -> d.isBefore(cutoff));
    }

    /** Newest date first: a "# date" header followed by that date's rows. */
    static String ipsText(Map<String, LocalDate> seen) {
        // Dates are sorted newest first; rows sharing a date keep the map's iteration order, which
        // is insertion order for ipSeen.
        Map<LocalDate, List<String>> byDate = new TreeMap<>(Comparator.reverseOrder());
        seen.forEach((ip, d) -> byDate.computeIfAbsent(d, d2 -> new ArrayList<>()).add(ip));
        var sb = new StringBuilder();
        byDate.forEach((d, ips) -> {
            sb.append("# ").append(d).append('\n');
            ips.forEach(ip -> sb.append(ip).append('\n'));
        });
        return sb.toString();
    }

    private void loadIps() {
        File f = new File(plugin.getDataFolder(), "ip-players.txt");
        // Files over 1 MiB are ignored.
        if (!f.isFile() || f.length() > 1 << 20) return;
        try {
            // Rows appearing before any header get today's date.
            parseIps(ipSeen, Files.readAllLines(f.toPath(), StandardCharsets.UTF_8), LocalDate.now());
        } catch (IOException e) {
            plugin.getLogger().warning("ip-players.txt: " + e);
        }
        // Rows that were already too old when loaded are dropped, and the file is marked for
        // rewriting without them.
        if (pruneIps(ipSeen, LocalDate.now())) ipDirty = true;
        Housekeeping.privateFile(f.toPath());
    }

    /**
     * Rows follow their "# date" header; rows before any header, or after a header that
     * does not parse, get the fallback date. At most 5000 entries are read; a repeated row
     * keeps its latest date.
     */
    static void parseIps(Map<String, LocalDate> into, List<String> lines, LocalDate fallback) {
        LocalDate cur = fallback;
        for (String l : lines) {
            if (l.matches("# \\d{4}-\\d\\d-\\d\\d")) {
                // A header can match the pattern and still fail to parse, such as one with month
                // 13; its rows then fall back to the given date.
                try { cur = LocalDate.parse(l.substring(2)); }
                catch (DateTimeException bad) { cur = fallback; } // bad header must not kill the rows
            } else if (l.matches("[0-9a-fA-F:.]{2,45} \\.?[A-Za-z0-9_]{3,16}") && into.size() < 5000)
                into.merge(l, cur, (a, b) -> a.isAfter(b) ? a : b);
        }
    }

    /** With readership off, the stored player addresses are deleted from disk. */
    private void deleteIps() {
        try {
            if (Files.deleteIfExists(new File(plugin.getDataFolder(), "ip-players.txt").toPath()))
                plugin.getLogger().info("Readership is off: deleted ip-players.txt (player addresses).");
        } catch (IOException e) {
            plugin.getLogger().warning("ip-players.txt: " + e);
        }
    }

    /**
     * Record timestamps are Unix seconds; the millisecond part is truncated.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }
    /**
     * Cuts to the first n UTF-16 chars.
     */
    private static String cap(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    /**
     * Minimal JSON string escaping: '"' and '\' are backslash-escaped, control characters
     * become spaces so a record stays on one line.
     */
    static String q(String s) {
        var sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '"' -> sb.append("\\\"");
                // For example a"b becomes "a\"b", and a newline inside a name becomes a space;
                // every char at or above 0x20, including non-ASCII, passes through unchanged.
                default -> { if (c < 0x20) sb.append(' '); else sb.append(c); }
            }
        return sb.append('"').toString();
    }
}
