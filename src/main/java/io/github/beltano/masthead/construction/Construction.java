package io.github.beltano.masthead.construction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.Masthead;
import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.writer.Writer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Construction news as the rest of the plugin sees it. It wires the recorder (Collector, MinuteMaps,
 * WorldSlots, Production) to the disk worker (ConstructionIO), runs the per-minute flush, the fold at
 * each edition, {@code /news build}, {@code /masthead construction} and the join notice, and reads the
 * files the edition and the owner summary take from the construction folder.
 *
 * <p>Everything but {@link #analyze}, {@link #unprinted} and the static readers runs on the main
 * thread; disk work goes through the worker, in the order it was submitted.
 */
public final class Construction {

    private static final String USAGE =
            "/masthead construction [status | pause | resume | clear-name <name> | reset | forget <player>]";

    private final Masthead plugin;
    private final Logger log;
    final ConstructionIO io;
    private final MinuteMaps mm = new MinuteMaps();
    private final WorldSlots slots = new WorldSlots();
    private final BuildCommands cmds;

    /** Null until apply first starts the recorder. */
    private volatile Materials mat;
    /** Null until the recorder starts; Collector.onDeath checks it. */
    Production prod;
    private Collector collector;
    /** The per-minute flush; null while the recorder is not registered. */
    private BukkitTask timer;
    private final Listener notice = new JoinNotice();

    /**
     * Why the recorder stopped, or null while it records. Collector reads the field on every event;
     * the method of the same name is for the other packages.
     */
    volatile String stoppedBy;

    /** Players noticed in players.json or a journal, plus those sent the notice in this run. */
    private final Set<UUID> noticed = ConcurrentHashMap.newKeySet();
    private final Set<String> warned = new HashSet<>();
    /** World uuid to seed for the overworlds, taken at each flushNow for the fold. */
    private volatile Map<String, Long> slimeSeeds = Map.of();

    public Construction(Masthead plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.io = new ConstructionIO(plugin.getDataFolder().toPath().resolve("construction"), log);
        this.cmds = new BuildCommands(this);
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    /** Called at start, on reload and when a renamed hidden player joins: never on pause or resume. */
    public void apply(Settings s) {
        boolean on = s.features().construction();
        // A recorder that stopped stays stopped until the server restarts.
        if (on && timer == null && stoppedBy == null) start();
        else if (!on && timer != null) {
            flush();
            HandlerList.unregisterAll(collector);
            HandlerList.unregisterAll(notice);
            timer.cancel();
            timer = null;
        }
        mm.maxCells = s.construction().maxCellsPerMinute();
        if (collector == null) return;
        collector.hidden = lower(s.privacy().hidePlayers());
        Set<String> ignore = lower(s.construction().ignoreWorlds());
        // Slots are handed out against the ignore list, so a changed list starts them over; the
        // minute recorded under the old slots is written out first.
        if (!ignore.equals(collector.ignoreWorlds)) {
            if (timer != null) flush();
            slots.reset();
        }
        collector.ignoreWorlds = ignore;
        collector.clearWho();
    }

    /** Builds the block tables and registers the recorder, the flush timer and the join notice. */
    private void start() {
        if (collector == null) {
            Materials m;
            try {
                m = Materials.build(log);
            } catch (RuntimeException | LinkageError e) {
                stopRecorder(e);
                return;
            }
            List<String> problems = Materials.anchorProblems(m.keyInfo);
            if (!problems.isEmpty()) log.warning("construction: this server's blocks are not what Masthead"
                    + " expects (" + String.join(", ", problems) + "); builds may be described wrongly");
            prod = new Production(m.entityNames);
            collector = new Collector(this, mm, slots);
            collector.mat = m;
            mat = m;
            io.submit("start", () -> {
                noticed.addAll(io.loadNoticed());
                io.loadWatch();
                io.rawStats();
            });
        }
        plugin.getServer().getPluginManager().registerEvents(collector, plugin);
        plugin.getServer().getPluginManager().registerEvents(notice, plugin);
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this::flush, 1200L, 1200L);
    }

    /** Writes out what is still in memory and waits briefly for the worker. */
    public void stop() {
        flushNow();
        if (timer != null) {
            HandlerList.unregisterAll(collector);
            HandlerList.unregisterAll(notice);
            timer.cancel();
            timer = null;
        }
        try {
            // Queued appends get five seconds; a fold still running then is cancelled, one already
            // committing gets ten more.
            if (!io.drain(5_000, 10_000)) log.warning("construction: stopped before its last fold"
                    + " finished; the next edition folds again");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The minute so far, handed to the worker as raw lines under today's date. */
    private void flush() {
        MinuteMaps.Minute m = mm.swap(slots.snapshot());
        var bucket = prod.swap();
        LocalDate day = LocalDate.now(zone(settings()));
        // The minute's maps belong to this task now, so they are serialised on the worker.
        io.submit("flush", () -> io.appendRaw(RawLine.write(m, mat.keyByOrdinal) + Production.line(bucket, prod.names), day));
    }

    /** Flushes at once and takes the world facts the fold reads off the main thread. */
    public void flushNow() {
        if (timer == null) return;
        flush();
        Map<String, String> dims = new HashMap<>();
        Map<String, Long> seeds = new HashMap<>();
        for (World w : Bukkit.getWorlds()) {
            String id = w.getUID().toString();
            switch (w.getEnvironment()) {
                case NORMAL -> {
                    dims.put(id, "overworld");
                    seeds.put(id, w.getSeed());
                }
                case NETHER -> dims.put(id, "nether");
                case THE_END -> dims.put(id, "end");
                default -> { }
            }
        }
        io.dims = Map.copyOf(dims);
        slimeSeeds = Map.copyOf(seeds);
    }

    /** Null while recording normally; otherwise a short reason. */
    public String stoppedBy() {
        return stoppedBy;
    }

    /** The first failure stops the recorder with one warning; later ones change nothing. */
    void stopRecorder(Throwable t) {
        if (stoppedBy != null) return;
        stoppedBy = t.getClass().getSimpleName();
        log.warning("construction: stopped recording builds (" + t.getClass().getName() + "); the rest keeps running");
    }

    void warnOnce(String text) {
        if (warned.add(text)) log.warning(text);
    }

    /** The line for the game notes while the recorder is stopped. */
    public static String stoppedLine(String why) {
        return "Construction news stopped recording builds on this server (" + why + "). The rest keeps running.";
    }

    /** The reply to /masthead construction resume. */
    public static String resumeReply(String stoppedBy, boolean configPrint) {
        return "Construction news resumed: building prints again from the next paper."
                + (configPrint ? "" : " construction.print is off in config.yml, so nothing prints until it is on.")
                + (stoppedBy == null ? "" : " " + stoppedLine(stoppedBy));
    }

    // ---- the edition -------------------------------------------------------------------------

    /**
     * Folds the day on the worker and returns the written file, or null with the reason in notes.
     * With a writer, a first pass collects the builds due a kind and the writer is asked about them.
     */
    public Path analyze(Settings s, LocalDate day, boolean publish, List<String> notes, Writer writer) {
        if (!s.features().construction()) return null;
        Materials m = mat;
        if (m == null) {
            notes.add("construction: skipped (" + (stoppedBy == null ? "not started" : stoppedBy) + ")");
            return null;
        }
        Set<String> hidden = lower(s.privacy().hidePlayers());
        LocalDate today = LocalDate.now(zone(s));
        Map<Integer, KindDesk.Ask> ai = Map.of();
        if (writer != null) {
            List<KindDesk.Card> cards = new ArrayList<>();
            io.analyze(new ConstructionIO.Job(day, publish, s.construction(), hidden, m.keyInfo, today,
                    new AtomicInteger(ConstructionIO.RUNNING), slimeSeeds, Map.of(), cards, m.mobAdds), notes);
            ai = KindDesk.ask(writer, cards, Duration.ofSeconds(s.writer().deskTimeoutSeconds()), notes, m.mobAdds);
        }
        return io.analyze(new ConstructionIO.Job(day, publish, s.construction(), hidden, m.keyInfo, today,
                new AtomicInteger(ConstructionIO.RUNNING), slimeSeeds, ai, null, m.mobAdds), notes);
    }

    /**
     * The day's construction stories did not make the paper: the marks the fold set for printing
     * them are taken back, so they can be told another day.
     */
    public void unprinted(LocalDate day) {
        String d = day.toString();
        io.submit("unprinted", () -> {
            Path sitesFile = io.dir.resolve("sites.json"), prefsFile = io.dir.resolve("players.json");
            if (!Files.isRegularFile(sitesFile, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(prefsFile, LinkOption.NOFOLLOW_LINKS)) return;
            SiteIndex sites = SiteIndex.read(Files.readString(sitesFile, StandardCharsets.UTF_8));
            Prefs prefs = Prefs.read(Files.readString(prefsFile, StandardCharsets.UTF_8));
            for (SiteIndex.Site s : sites.sites.values()) {
                for (SiteIndex.Mention mn : s.mentions) {
                    if (!d.equals(mn.d)) continue;
                    switch (mn.tag) {
                        case "ribbon" -> s.doneReported = false;
                        case "demolition" -> s.demolitionReported = false;
                        case "rebuild" -> s.rebuild = true;
                        default -> { }
                    }
                }
                s.mentions.removeIf(mn -> d.equals(mn.d));
            }
            for (Prefs.P p : prefs.players.values()) p.featured.removeIf(d::equals);
            ConstructionIO.write(sitesFile, sites.write());
            ConstructionIO.write(prefsFile, prefs.write());
        });
    }

    /**
     * The Town Survey register as the edition's construction section, or null before the opening
     * edition or when players.json can't be read. Only players the paper may name keep their name.
     */
    public static JsonObject register(Path dataFolder, Settings.Construction c, List<String> hidden, LocalDate today) {
        Prefs prefs;
        try {
            prefs = Prefs.read(Files.readString(dataFolder.resolve("construction").resolve("players.json"),
                    StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
        if (prefs.opened == null || prefs.register == null) return null;
        Set<String> hide = lower(hidden);
        String yesterday = today.minusDays(1).toString();
        Map<String, String> names = new HashMap<>();
        prefs.players.forEach((u, p) -> {
            if (p.name != null && !hide.contains(p.name.toLowerCase(Locale.ROOT))
                    && Projector.nameable(u, prefs, c, yesterday)) names.put(u, p.name);
        });
        JsonObject construction = new JsonObject();
        // The register is the opening edition's survey, so it is read as one.
        construction.addProperty("opening", true);
        construction.add("survey", Projector.surveyRows(prefs.register, names, c.surveyNames(), c.detail()));
        JsonObject out = new JsonObject();
        out.addProperty("opened", prefs.opened);
        out.add("construction", construction);
        return out;
    }

    /** The owner's lines from today's fold: alerts, then names, then survey notes. */
    public static List<String> ownerLines(Path dataFolder, LocalDate today) {
        List<String> out = new ArrayList<>();
        try {
            JsonObject o = JsonParser.parseString(Files.readString(dataFolder.resolve("construction")
                    .resolve("alerts").resolve(today + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : List.of("alerts", "names", "survey"))
                if (o.get(key) instanceof JsonArray a) for (JsonElement e : a) out.add(e.getAsString());
        } catch (IOException | RuntimeException none) {
            return List.of();
        }
        return out;
    }

    // ---- commands ----------------------------------------------------------------------------

    /** /news build, with the arguments after "build". */
    public void command(CommandSender sender, String[] args) {
        cmds.command(sender, args);
    }

    public List<String> tabComplete(String[] args) {
        return cmds.tabComplete(args);
    }

    /** /masthead construction, except pause and resume, which Masthead keeps in state.yml. */
    public void admin(CommandSender sender, String[] args, boolean configPrint, boolean localPaused) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        String rest = String.join(" ", Arrays.copyOfRange(args, Math.min(1, args.length), args.length)).strip();
        switch (sub) {
            case "status" -> status(sender, configPrint, localPaused);
            case "clear-name" -> {
                if (rest.isEmpty()) {
                    say(sender, USAGE, NamedTextColor.YELLOW);
                    return;
                }
                io.submit("clear-name", () -> {
                    int n = io.clearName(rest);
                    reply(sender, n == 0 ? "No build name \"" + rest + "\" was found."
                            : "Cleared \"" + rest + "\" (" + n + " found). It won't print.");
                });
            }
            case "reset" -> io.submit("reset", () -> {
                io.reset();
                reply(sender, "Construction records erased: raw files, sites and requests. Player choices are kept.");
            });
            case "forget" -> {
                UUID u = uuid(rest);
                if (u == null) {
                    say(sender, rest.isEmpty() ? USAGE : "Nobody called " + rest + " has played here.", NamedTextColor.YELLOW);
                    return;
                }
                forget(u);
                say(sender, "Erasing the building records of " + rest + "; their builds are private now.", NamedTextColor.GREEN);
            }
            default -> say(sender, USAGE, NamedTextColor.YELLOW);
        }
    }

    private void status(CommandSender sender, boolean configPrint, boolean localPaused) {
        boolean on = settings().features().construction();
        String printing = !configPrint ? "off (construction.print is off in config.yml)"
                : localPaused ? "paused (masthead construction resume)" : "on";
        say(sender, "Construction news: " + (on ? "on" : "off") + ", printing " + printing + ".", NamedTextColor.GOLD);
        if (stoppedBy != null) say(sender, stoppedLine(stoppedBy), NamedTextColor.RED);
        say(sender, "Sites " + io.sites + ", raw files " + io.rawFiles + " (" + io.rawBytes / 1024 + " KB), noticed players "
                + noticed.size() + ".", NamedTextColor.GOLD);
        say(sender, io.lastFoldMs < 0 ? "No fold since the start."
                : "Last fold: " + io.lastFoldMs + " ms, " + io.lastEntries + " entries, " + io.lastAlerts + " alerts.",
                NamedTextColor.GOLD);
        if (collector != null && (collector.errors > 0 || mm.overflow > 0 || slots.overflow > 0))
            say(sender, "Not recorded: " + collector.errors + " listener errors, " + mm.overflow
                    + " events over the cell limit, " + slots.overflow + " worlds over the limit.", NamedTextColor.YELLOW);
    }

    /** An online player, else one the server has cached; null when unknown. */
    private static UUID uuid(String name) {
        if (name.isEmpty()) return null;
        Player live = Bukkit.getPlayerExact(name);
        if (live != null) return live.getUniqueId();
        OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(name);
        return op == null ? null : op.getUniqueId();
    }

    private static void say(CommandSender sender, String text, NamedTextColor color) {
        sender.sendMessage(Component.text(text, color));
    }

    /** A reply from the worker, sent on the main thread. */
    private void reply(CommandSender sender, String text) {
        Bukkit.getScheduler().runTask(plugin, () -> say(sender, text, NamedTextColor.GREEN));
    }

    // ---- for BuildCommands and Collector -----------------------------------------------------

    Plugin plugin() {
        return plugin;
    }

    /** Read live: pause swaps the settings without calling apply. */
    Settings settings() {
        return plugin.settings();
    }

    static Set<String> lower(Collection<String> names) {
        return names.stream().map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }

    /** One request line for the next fold, appended on the worker. */
    void request(String line) {
        io.submit("request", () -> io.appendRequest(line));
    }

    /** Drops the player's open minute now, and everything on disk on the worker. */
    void forget(UUID u) {
        mm.dropPlayer(u);
        io.submit("forget", () -> io.forget(u));
    }

    String level(UUID u, String playerName) {
        return Levels.level(io.levels.get(u.toString()), playerName, settings().construction());
    }

    boolean noticedOrSent(UUID u) {
        return noticed.contains(u);
    }

    List<String> statusLines(UUID u) {
        return io.status.getOrDefault(u.toString(), List.of());
    }

    private static ZoneId zone(Settings s) {
        return s.schedule().zone().isEmpty() ? ZoneId.systemDefault() : ZoneId.of(s.schedule().zone());
    }

    /** Tells each player once that builds may be in the paper, and files the notice for the fold. */
    private final class JoinNotice implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(PlayerJoinEvent event) {
            Player p = event.getPlayer();
            Settings s = settings();
            if (!s.features().construction() || noticedOrSent(p.getUniqueId())
                    || BuildCommands.neverRecorded(lower(s.privacy().hidePlayers()), p.getName())) return;
            say(p, "Builds on this server may be described in the paper (never where). Yours are "
                    + level(p.getUniqueId(), p.getName()) + ": /news build public lets the paper describe them,"
                    + " /news build private keeps them out.", NamedTextColor.GOLD);
            request(RawLine.request(p.getUniqueId(), "noticed", null, null, null, LocalDate.now(zone(s)).toString()));
            noticed.add(p.getUniqueId());
        }
    }
}
