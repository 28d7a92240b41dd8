/*
 * Builds one edition's facts as a JSON object and, when writing is on, saves a redacted copy of
 * it. The covered window runs from the morning clock on the day before the edition to the morning
 * clock on the edition day. Today's stats snapshot is loaded and diffed against the latest earlier
 * dated snapshot, with hidden players dropped from both. Those rows feed the sections alongside
 * events, blotter, construction, readership, recent editions and server health. Setters must be
 * called before build(), and the getters report state that build() records for callers to read
 * afterwards.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.FormattingStyle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.construction.Levels;
import io.github.beltano.masthead.edition.Lexicon;
import io.github.beltano.masthead.edition.PyJson;
import io.github.beltano.masthead.edition.StylePrompt;
import io.github.beltano.masthead.facts.Stats.Row;
import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/** Assembles the day's facts JSON for an edition and writes a redacted copy. */
public final class FactsBuilder {

    /**
     * Resolved under the data folder when the access-log setting is blank.
     */
    public static final String BUILTIN_ACCESS_LOG = "web-access.log";
    public static final String IP_PLAYERS = "ip-players.txt";

    private final Path dataFolder;
    private final Settings s;
    /**
     * Never null, because paperBuild() maps null to "".
     */
    private String paperBuild = "";

    /** Directory the facts JSON lands in; data/ when unset. */
    private Path outDir;
    /**
     * Stays true until writeTo() is called, so a builder never given a directory writes into
     * data/; writeTo(null) turns writing off.
     */
    private boolean write = true;
    /**
     * When null, build() loads stats/<edition date> under the data folder.
     */
    private Path todayStats;
    /**
     * An empty set makes blockUse() accept every item while construction is on.
     */
    private Set<String> blockItems = Set.of();
    /**
     * When null, construction facts are never read and the "construction" section is never added.
     */
    private Path constructionOut;
    /** Construction entries dropped in the last build. */
    private List<String> constructionDropped = List.of();
    private String owner = "";
    /** Rows in today's stats snapshot, before hidden players are dropped. */
    private int statsRows;
    /**
     * Replaced by a fresh Seen at each build(), so it holds only the latest load's counters.
     */
    private Stats.Seen seen = new Stats.Seen();
    private boolean joined;
    private Consumer<String> log = s -> {};
    /**
     * Defaults to the built-in MARKS and is passed to Awards.pick() on every build().
     */
    private Map<String, String> marks = MARKS;
    private Set<String> deathTypes = Set.of();
    /**
     * Both are copied from the Events read of the latest build().
     */
    private boolean deathNamesSkipped, pluginDeaths;

    public FactsBuilder(Path dataFolder, Settings s) {
        this.dataFolder = dataFolder;
        this.s = s;
    }

    public FactsBuilder writeTo(Path dir) {
        this.outDir = dir;
        // A non-null directory turns writing on and a null one turns it off, so this both chooses
        // and toggles.
        this.write = dir != null;
        return this;
    }

    public FactsBuilder todayStats(Path file) {
        this.todayStats = file;
        return this;
    }

    public FactsBuilder blockItems(Set<String> items) {
        // Null is stored as the empty set, which blockUse() then treats as "every item".
        this.blockItems = items == null ? Set.of() : items;
        return this;
    }

    public FactsBuilder construction(Path file) {
        this.constructionOut = file;
        return this;
    }

    public List<String> constructionDropped() {
        return constructionDropped;
    }

    /** Replace the built-in advancement marks before build(). */
    public FactsBuilder marks(Map<String, String> marks) {
        this.marks = marks;
        return this;
    }

    /** Death causes seen by the last build(). */
    public Set<String> deathTypes() {
        return deathTypes;
    }

    public boolean deathNamesSkipped() {
        return deathNamesSkipped;
    }

    public boolean pluginDeaths() {
        return pluginDeaths;
    }

    /** Players on today's stats snapshot in the last build(), counted before hidden ones are dropped. */
    public int statsRows() {
        return statsRows;
    }

    /** Read counters from the last build's load of today's stats snapshot. */
    public Stats.Seen seen() {
        return seen;
    }

    /** Whether the latest build() saw any join lines in the log. */
    public boolean joined() {
        return joined;
    }

    public FactsBuilder log(Consumer<String> l) {
        this.log = l;
        return this;
    }

    /** The owner's name from the latest build(), in the snapshot's casing when found; "" when unset
     *  or hidden. */
    public String owner() {
        return owner;
    }

    /** Whether the facts carry a "construction" section; key presence counts, even when empty. */
    public static boolean constructionOwnsBuilders(JsonObject facts) {
        // build() adds the key only when construction reading produced a non-null section.
        return facts.has("construction");
    }

    /** The Paper build string passed to the health read. */
    public FactsBuilder paperBuild(String locator) {
        this.paperBuild = locator == null ? "" : locator;
        return this;
    }

    /** Build the facts for the edition dated {@code edition} and write the redacted copy when writing
     *  is on. */
    public JsonObject build(LocalDate edition, LocalTime morningClock) throws IOException {
        String edDate = edition.toString();
        ZoneId zone = zone();
        // With a 06:00 clock, the window runs from 06:00 on the day before the edition to 06:00 on
        // the edition day.
        LocalDateTime start = LocalDateTime.of(edition.minusDays(1), morningClock);
        LocalDateTime end = LocalDateTime.of(edition, morningClock);
        // Window bounds as epoch seconds in the configured zone.
        long tStart = start.atZone(zone).toEpochSecond();
        long tEnd = end.atZone(zone).toEpochSecond();

        Set<String> hidden = new HashSet<>();
        // Hidden names are lowercased so that every later check against them ignores case.
        for (String n : s.privacy().hidePlayers()) hidden.add(n.toLowerCase(Locale.ROOT));
        String owner = s.owner().name() == null ? "" : s.owner().name().trim();
        // A hidden owner is blanked, which suppresses the owner block, the hours drop and the
        // owner passed to readership.
        if (hidden.contains(owner.toLowerCase(Locale.ROOT))) owner = "";

        // Earlier dated snapshots in stats/, before this edition.
        Path statsDir = dataFolder.resolve("stats");
        List<String> snaps = new ArrayList<>();
        if (Files.isDirectory(statsDir)) {
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(statsDir)) {
                for (Path p : stream) {
                    String name = p.getFileName().toString();
                    // Snapshot dates only.
                    if (name.matches("\\d{4}-\\d\\d-\\d\\d") && name.compareTo(edDate) < 0) snaps.add(name);
                }
            }
        }
        // Ascending order makes the last entry the newest baseline and the first entry the oldest
        // on record.
        Collections.sort(snaps);
        boolean firstEdition = snaps.isEmpty();
        // The assignment resets seen for this build, and statsRows is taken before hidden players
        // are removed.
        LinkedHashMap<String, Row> all = Stats.load(todayStats != null ? todayStats : statsDir.resolve(edDate), seen = new Stats.Seen());
        statsRows = all.size();
        // hide() removes entries from the loaded map in place and returns that same map.
        Map<String, Row> players = hide(all, hidden);
        // On a first edition there is nothing to diff against, so the baseline, deltas, today's
        // leaders and new players all stay empty.
        Map<String, Row> baseline = firstEdition
                ? Map.of()
                : hide(Stats.load(statsDir.resolve(snaps.get(snaps.size() - 1)), players, msg -> log.accept(msg)), hidden);

        boolean sunday = edition.getDayOfWeek() == DayOfWeek.SUNDAY;
        // Adopt the snapshot's casing for the owner's name.
        for (String nm : players.keySet()) if (nm.equalsIgnoreCase(owner)) owner = nm;
        this.owner = owner;

        Events ev = Events.read(dataFolder, edition, tStart, tEnd, hidden, players.keySet());
        // These copies back the joined(), deathTypes(), deathNamesSkipped() and pluginDeaths()
        // getters.
        joined = !ev.joined.isEmpty();
        deathTypes = ev.deathTypes;
        deathNamesSkipped = ev.deathNamesSkipped;
        pluginDeaths = ev.pluginDeaths;
        List<BlotterFacts.Entry> blotter = s.features().blotter()
                ? BlotterFacts.read(dataFolder, edition, tStart, tEnd, players.keySet())
                : List.of();

        ConstructionFacts.Result cr = null;
        // Construction is read only when the feature and printing are both on and an output file
        // was given.
        if (s.features().construction() && s.construction().print() && constructionOut != null) {
            cr = ConstructionFacts.read(constructionOut, players.keySet(), hidden, sunday,
                    s.construction().maxEntries());
            constructionDropped = cr.dropped();
            // Fold construction's blotter lines into the blotter.
            if (s.features().blotter()) {
                // Runs only when the blotter is enabled, so construction's blotter lines are
                // otherwise discarded.
                blotter = BlotterFacts.merge(blotter, cr.blotter(), cr.dropMinedAt());
            }
        }

        Map<String, Row> deltas = firstEdition ? Map.of() : Stats.delta(players, baseline, this::blockUse);
        Map<String, Row> weekDeltas = Map.of();
        if (sunday && !firstEdition) {
            // Baseline: the latest snapshot at least a week back, else the oldest on record.
            String target = edition.minusDays(7).toString();
            String week = snaps.get(0);
            for (String s : snaps) if (s.compareTo(target) <= 0) week = s;
            weekDeltas = Stats.delta(players, hide(Stats.load(statsDir.resolve(week), players, msg -> log.accept("week " + msg)), hidden), this::blockUse);
        }

        // Players on: today's joins plus everyone the blotter names.
        LinkedHashSet<String> playersOn = new LinkedHashSet<>(ev.joined);
        for (BlotterFacts.Entry be : blotter) playersOn.add(be.by);
        List<String> on = namesOk(playersOn, players.keySet());
        JsonObject facts = new JsonObject();
        facts.addProperty("date", edDate);
        facts.addProperty("edition", sunday ? "weekly" : "daily");
        facts.addProperty("first_edition", firstEdition);
        facts.add("players_on", strings(on));
        JsonArray fresh = new JsonArray();
        if (!firstEdition) {
            // A new player joined today, is in the snapshot and is absent from the baseline; the
            // TreeSet sorts the names and removes duplicates.
            TreeSet<String> newFaces = new TreeSet<>(namesOk(ev.joined, players.keySet()));
            newFaces.removeIf(n -> baseline.containsKey(n) || baseline.containsKey(n.replaceAll("^\\.+", "")));
            newFaces.forEach(fresh::add);
        }
        facts.add("new_players", fresh);
        facts.add("today", Stats.rows(deltas));
        JsonObject week = new JsonObject();
        // On any other day, or on a first edition, "week" is an empty object rather than a missing
        // key.
        if (sunday && !firstEdition) week = Stats.rows(weekDeltas);
        facts.add("week", week);
        JsonObject season = new JsonObject();
        players.forEach((n, r) -> season.add(n, Stats.rounded(r)));
        facts.add("season_totals", season);
        facts.add("leaders", Stats.leaders(players));
        facts.add("leaders_today", firstEdition ? new JsonObject() : Stats.leaders(deltas));
        facts.add("awards", Awards.pick(deltas, ev, players.keySet(), blotter,
                cr == null ? List.of() : cr.awardReasons(), marks));
        facts.add("police_blotter", BlotterFacts.toJson(blotter));
        if (cr != null && cr.construction() != null) facts.add("construction", cr.construction());
        // Skipping the first edition here lets watch() leave out the "today" part when there is no
        // baseline.
        if (StylePrompt.watchOn(s)) facts.add("chicken_watch", watch(players, baseline, !firstEdition));

        // readership stats block: reads the access log.
        facts.add("circulation", s.features().readership()
                ? readership(start, end, owner, hidden)
                : JsonNull.INSTANCE);

        if (!owner.isEmpty()) facts.add("owner", ownerBlock(owner, players, baseline, !firstEdition, on));
        // recent_words collects lexicon words used in recent editions.
        JsonArray recentWords = new JsonArray();
        // recent() fills recentWords as a side effect, so the "recent_words" key is added only
        // after that call.
        facts.add("recent_editions", recent(edDate, hidden, recentWords, players.keySet()));
        if (!recentWords.isEmpty()) facts.add("recent_words", recentWords);
        // Caps: 40 death lines, 60 advancement pairs and 20 pvp pairs, taken in Events order.
        facts.add("deaths", strings(ev.deaths.stream().limit(40).map(Events.Death::text).toList()));
        JsonArray adv = new JsonArray();
        ev.advancements.stream().limit(60).forEach(pr -> adv.add(pair(pr[0], pr[1])));
        facts.add("advancements", adv);
        // pvp pairs where both players are in the snapshot.
        JsonArray pvp = new JsonArray();
        ev.pvp.stream().filter(pr -> players.keySet().contains(pr[0]) && players.keySet().contains(pr[1]))
                .limit(20).forEach(pr -> pvp.add(pair(pr[0], pr[1])));
        facts.add("pvp", pvp);
        // The building report spans the minutes since the last snapshot.
        if (s.buildingReportPrints() && !firstEdition) {
            // Counts whole days from the latest snapshot to the edition, plus one, in minutes; a
            // snapshot one day back gives (1 + 1) × 1440 = 2880.
            long minutes = (ChronoUnit.DAYS.between(LocalDate.parse(snaps.get(snaps.size() - 1)), edition) + 1) * 1440;
            JsonObject bld = Building.report(players, baseline, blockItems, minutes,
                    s.features().construction() ? Levels.nameable(dataFolder, s.construction())
                            : (uuid, name) -> true);
            if (bld != null) facts.add("building", bld);
        }
        facts.add("server", Health.read(dataFolder, edition, tStart, tEnd, extraFile(), paperBuild));

        // This runs after every section is built so the owner's play minutes are stripped from all
        // of them, including the leaders lists.
        if (!owner.isEmpty() && !s.owner().hoursOk()) dropOwnerHours(facts, owner);

        // Tip candidates list the players the construction gate lets the paper credit, as of the
        // covered day.
        JsonArray mailbag = s.features().mailroom() ? MailCandidates.read(dataFolder, edition, players.keySet())
                : new JsonArray();
        // With construction off, this predicate rejects everyone, so each tip gets an empty
        // creditable list.
        java.util.function.BiPredicate<String, String> nameable = s.features().construction()
                ? Levels.nameable(dataFolder, s.construction(), edition.minusDays(1).toString())
                : (u, n) -> false;
        for (JsonElement mc : mailbag) {
            JsonObject c = mc.getAsJsonObject();
            // Only "tip" entries get a list, and every tip gets the same one; players whose row
            // has no uuid are never creditable.
            if (!"tip".equals(PyJson.strOr(c.get("kind"), ""))) continue;
            JsonArray creditable = new JsonArray();
            for (String who : players.keySet()) {
                if (players.get(who).uuid != null && nameable.test(players.get(who).uuid, who)) {
                    creditable.add(who);
                }
            }
            c.add("creditable", creditable);
        }
        facts.add("mailbag_candidates", mailbag);

        // Only the file is redacted: the returned object still carries mailbag_candidates and
        // circulation's "who".
        if (write) write(edDate, redacted(facts));
        return facts;
    }

    /** Whether an item counts as block use: construction on, and the item in the block list (an empty
     *  list counts every item). */
    private boolean blockUse(String item) {
        return s.features().construction() && (blockItems.isEmpty() || blockItems.contains(item));
    }

    /** Drops the owner's play minutes: today/week/season_totals rows, leaders play_min entries naming
     *  the owner, and the owner block's season and today. */
    static void dropOwnerHours(JsonObject facts, String owner) {
        for (String k : List.of("today", "week", "season_totals")) {
            // The pattern match skips sections that are missing or are not objects, as well as
            // owners with no row.
            if (facts.get(k) instanceof JsonObject sec && sec.get(owner) instanceof JsonObject row) {
                row.remove("play_min");
            }
        }
        for (String k : List.of("leaders", "leaders_today")) {
            if (!(facts.get(k) instanceof JsonObject sec) || !(sec.get("play_min") instanceof JsonArray prev)) continue;
            JsonArray kept = new JsonArray();
            for (JsonElement pair : prev) {
                // A pair is dropped only when its first element equals the owner exactly, which
                // depends on the snapshot casing build() adopted; malformed entries are kept.
                if (!(pair instanceof JsonArray pr && !pr.isEmpty() && owner.equals(str(pr.get(0))))) kept.add(pair);
            }
            sec.add("play_min", kept);
        }
        if (facts.get("owner") instanceof JsonObject ob) {
            for (String sub : List.of("season", "today")) {
                if (ob.get(sub) instanceof JsonObject o && o.get("play_min") != null) o.remove("play_min");
            }
        }
    }

    /** An empty setting means the system zone. */
    private ZoneId zone() {
        String z = s.schedule().zone();
        // ZoneId.of throws on an unknown zone id, which fails the whole build().
        return (z == null || z.isBlank()) ? ZoneId.systemDefault() : ZoneId.of(z);
    }

    private static Map<String, Row> hide(LinkedHashMap<String, Row> rows, Set<String> hidden) {
        // Removing through keySet() deletes the whole entry, and the same map is returned.
        rows.keySet().removeIf(n -> hidden.contains(n.toLowerCase(Locale.ROOT)));
        return rows;
    }

    /** Keeps valid names found in the snapshot, leading dots allowed. */
    private static List<String> namesOk(Iterable<String> xs, Set<String> keep) {
        List<String> out = new ArrayList<>();
        for (String x : xs) {
            // The lookup strips leading dots but the output keeps them, so ".Bob" passes when the
            // snapshot holds "Bob".
            if (Py.isName(x) && (keep.contains(x) || keep.contains(x.replaceAll("^\\.+", "")))) out.add(x);
        }
        return out;
    }

    /** The watch animal (chicken by default): season kills, plus eggs for chickens; today by diff
     *  against the baseline. */
    private JsonObject watch(Map<String, Row> players, Map<String, Row> baseline, boolean havePrev) {
        String kind = s.paper().watchAnimal() == null ? "chicken"
                : s.paper().watchAnimal().toLowerCase(Locale.ROOT).trim();
        // Drops any namespace prefix, so "x:cow" becomes "cow", and an empty remainder falls back
        // to chicken.
        String bare = kind.substring(kind.indexOf(':') + 1);
        if (bare.isEmpty()) bare = "chicken";
        final String animal = bare;
        final boolean chicken = animal.equals("chicken");
        // A missing row counts as zero, which lets players absent from the baseline be diffed from
        // nothing.
        java.util.function.Function<Row, Long> killed = r -> r == null ? 0 : r.map("killed").getOrDefault(animal, 0L);
        java.util.function.Function<Row, Long> eggs = r -> r == null ? 0 : r.num("eggs");
        JsonObject season = new JsonObject();
        season.addProperty("chickens_killed", players.values().stream().mapToLong(killed::apply).sum());
        if (chicken) season.addProperty("eggs_thrown", players.values().stream().mapToLong(eggs::apply).sum());
        season.add("top_chicken_hunter", top(players, killed));
        if (chicken) season.add("top_egg_thrower", top(players, eggs));

        JsonObject watch = new JsonObject();
        // Keys keep the chicken names for every animal, so "animal" is the only place the actual
        // kind is named.
        if (!chicken) watch.addProperty("animal", animal);
        watch.add("season", season);
        if (havePrev) {
            JsonObject todayBy = new JsonObject();
            long kTot = 0, eTot = 0;
            for (Map.Entry<String, Row> e : players.entrySet()) {
                Row prev = baseline.get(e.getKey());
                long k = killed.apply(e.getValue()) - killed.apply(prev);
                long ec = chicken ? eggs.apply(e.getValue()) - eggs.apply(prev) : 0;
                // Players who gained nothing in either count are omitted from by_player and from
                // the totals.
                if (k <= 0 && ec <= 0) continue;
                JsonObject row = new JsonObject();
                row.addProperty("chickens_killed", k);
                if (chicken) row.addProperty("eggs_thrown", ec);
                todayBy.add(e.getKey(), row);
                kTot += k;
                eTot += ec;
            }
            JsonObject today = new JsonObject();
            today.addProperty("chickens_killed", kTot);
            if (chicken) today.addProperty("eggs_thrown", eTot);
            today.add("by_player", todayBy);
            watch.add("today", today);
        }
        return watch;
    }

    private static JsonElement top(Map<String, Row> players, java.util.function.Function<Row, Long> metric) {
        String best = null;
        long hi = 0;
        for (Map.Entry<String, Row> e : players.entrySet()) {
            long v = metric.apply(e.getValue());
            // Strict greater-than means ties go to the first player in iteration order, and with
            // all-zero values the result is null.
            if (v > hi) {
                hi = v;
                best = e.getKey();
            }
        }
        return best == null ? JsonNull.INSTANCE : new JsonPrimitive(best);
    }

    private JsonObject ownerBlock(String owner, Map<String, Row> players, Map<String, Row> baseline, boolean havePrev, List<String> playersOn) {
        JsonObject block = new JsonObject();
        block.addProperty("name", owner);
        Row own = players.get(owner);
        // An owner absent from the snapshot gets only a name, a note and played_today, with no
        // season or today.
        if (own == null) {
            block.addProperty("note", "no stats yet");
            block.addProperty("played_today", playersOn.contains(owner));
            return block;
        }
        block.addProperty("role", "server owner and admin");
        JsonObject season = Stats.rounded(own);
        for (String dim : List.of("killed", "used", "crafted", "mined", "broken", "killed_by")) {
            Map<String, Long> m = own.map(dim);
            if (dim.equals("used")) {
                // The filter works on a copy so the row's own map is left unchanged.
                m = new LinkedHashMap<>(m);
                m.keySet().removeIf(this::blockUse);
            }
            if (dim.equals("killed_by")) {
                m = new LinkedHashMap<>(m);
                // Removing the player cause leaves only non-player causes for top_killed_by_mob.
                m.remove("player");
            }
            season.add(dim.equals("killed_by") ? "top_killed_by_mob" : "top_" + dim, top6(m));
        }
        block.add("season", season);

        JsonObject today = new JsonObject();
        if (havePrev) {
            Map<String, Row> mine = new LinkedHashMap<>();
            Map<String, Row> theirs = new LinkedHashMap<>();
            mine.put(owner, own);
            if (baseline.containsKey(owner)) theirs.put(owner, baseline.get(owner));
            // Diffs just the owner; an owner absent from the baseline is diffed against an empty
            // map.
            Row d = Stats.delta(mine, theirs, this::blockUse).get(owner);
            if (d != null) today = d.toJson();
        }
        block.add("today", today);
        // Any non-empty delta also counts as playing, even without a join line.
        block.addProperty("played_today", playersOn.contains(owner) || today.size() > 0);
        JsonArray lore = new JsonArray();
        for (String l : s.owner().lore()) lore.add(l);
        block.add("lore", lore);
        return block;
    }

    private static JsonObject top6(Map<String, Long> m) {
        List<Map.Entry<String, Long>> es = new ArrayList<>();
        m.forEach((k, v) -> {
            // Zero and negative counts are dropped, and the sort is stable, so ties keep the map's
            // iteration order before the cut to six.
            if (v > 0) es.add(Map.entry(k, v));
        });
        es.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JsonObject o = new JsonObject();
        es.stream().limit(6).forEach(e -> o.addProperty(e.getKey(), e.getValue()));
        return o;
    }

    private JsonElement readership(LocalDateTime start, LocalDateTime end, String owner, Set<String> hidden) {
        String custom = s.web().accessLog();
        // Path.resolve returns an absolute custom path unchanged, while a relative one lands under
        // the data folder.
        Path logPath = (custom != null && !custom.isBlank())
                ? dataFolder.resolve(custom) : dataFolder.resolve(BUILTIN_ACCESS_LOG);
        return Readership.read(logPath, dataFolder.resolve(IP_PLAYERS),
                pathPrefix(), start, end, owner, hidden);
    }

    /** The public URL's path with trailing slashes trimmed; "" when unset or malformed. */
    private String pathPrefix() {
        String url = s.web().publicUrl();
        if (url == null || url.isBlank()) return "";
        try {
            String path = java.net.URI.create(url.trim()).getPath();
            return path == null ? "" : path.replaceAll("/+$", "");
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private Path extraFile() {
        String e = s.features().healthExtraFile();
        // Health.read receives null when no extra file is configured.
        return (e == null || e.isBlank()) ? null : dataFolder.resolve(e);
    }

    /**
     * TAG matches any angle-bracket span, and WS is used to collapse each Unicode whitespace run
     * into a single space.
     */
    private static final java.util.regex.Pattern TAG = java.util.regex.Pattern.compile("<[^>]+>");
    private static final java.util.regex.Pattern WS = java.util.regex.Pattern.compile("\\s+", java.util.regex.Pattern.UNICODE_CHARACTER_CLASS);

    private JsonArray recent(String editionDate, Set<String> hidden, JsonArray recentWords, java.util.Collection<String> names) throws IOException {
        Path dir = dataFolder.resolve("editions");
        List<String> files = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.html")) {
                for (Path p : stream) {
                    String name = p.getFileName().toString();
                    // Dotfiles are skipped, and the first ten characters are compared as an ISO
                    // date so only editions before this one count.
                    if (!name.startsWith(".") && Py.head(name, 10).compareTo(editionDate) < 0) files.add(name);
                }
            }
        }
        Collections.sort(files);
        JsonArray out = new JsonArray();
        // Keeps the newest three earlier editions, or fewer when fewer exist.
        for (String name : files.subList(Math.max(0, files.size() - 3), files.size())) {
            // Reads at most 4 << 20 bytes (4 MiB); an edition that returns null is skipped.
            String raw = Py.readCapped(dir.resolve(name), 4 << 20);
            if (raw == null) continue;
            // Strip past editions' construction prose.
            String html = io.github.beltano.masthead.edition.ConstructionGate
                    .withoutBuilds(raw, s.construction().title());
            String text = WS.matcher(TAG.matcher(html).replaceAll(" ")).replaceAll(" ");
            for (String h : hidden) {
                // Each hidden name is replaced case-insensitively with "a player" only when it is
                // not part of a longer ASCII word, so "Al" inside "Alice" is left alone.
                text = java.util.regex.Pattern.compile("(?<![A-Za-z0-9_])" + java.util.regex.Pattern.quote(h) + "(?![A-Za-z0-9_])",
                        java.util.regex.Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("a player");
            }
            // Only the first 250 characters of each cleaned edition go into the facts.
            out.add(Py.head(text, 250));
            // Collect the lexicon words this edition used, without duplicates.
            for (String t : Lexicon.usedWords(s, text, names)) {
                JsonElement e = new JsonPrimitive(t);
                // JsonArray.contains compares by equals, so a word repeated across editions is
                // added once.
                if (!recentWords.contains(e)) recentWords.add(t);
            }
        }
        return out;
    }

    /** The facts copy written to disk: without mailbag_candidates, and circulation without "who". */
    public static JsonObject redacted(JsonObject facts) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : facts.entrySet()) {
            if (e.getKey().equals("mailbag_candidates")) continue;
            // A circulation value that is not an object, such as the null written when readership
            // is off, passes through unchanged.
            if (e.getKey().equals("circulation") && e.getValue().isJsonObject()) {
                JsonObject c = new JsonObject();
                for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
                    if (!f.getKey().equals("who")) c.add(f.getKey(), f.getValue());
                }
                out.add("circulation", c);
                continue;
            }
            // Values are shared with the input object rather than deep-copied.
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    /** Rewrites an existing facts file in redacted form; false when it was unreadable or already
     *  redacted. */
    public static boolean rewriteRedacted(Path file) throws IOException {
        // Reads at most 8 << 20 bytes (8 MiB), and a null result reports false.
        String text = Py.readCapped(file, 8 << 20);
        if (text == null) return false;
        JsonElement json = Py.parse(text);
        if (json == null || !json.isJsonObject()) return false;
        JsonObject facts = json.getAsJsonObject();
        boolean hadWho = facts.get("circulation") instanceof JsonObject c && c.has("who");
        // A file with neither key has nothing to strip, so it is left untouched.
        if (!facts.has("mailbag_candidates") && !hadWho) return false;
        // Writing to a sibling temp file and then moving it atomically means readers see either
        // the old file or the new one.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(redacted(facts)), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return true;
    }

    private void write(String editionDate, JsonObject facts) throws IOException {
        Path dir = outDir != null ? outDir : dataFolder.resolve("data");
        // The output directory is created through Housekeeping.createPrivateDirs before any file
        // is written.
        Housekeeping.createPrivateDirs(dir);
        Path tmp = dir.resolve(editionDate + ".json.tmp");
        Path out = dir.resolve(editionDate + ".json");
        // Write to a temp file and move it into place atomically.
        Files.writeString(tmp, GSON.toJson(facts), StandardCharsets.UTF_8);
        // ATOMIC_MOVE throws AtomicMoveNotSupportedException where the file system cannot move
        // atomically, which fails the write.
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // One space per indent level, no HTML escaping, null fields kept.
    static final Gson GSON = new GsonBuilder()
            .setFormattingStyle(FormattingStyle.PRETTY.withIndent(" "))
            .disableHtmlEscaping()
            .serializeNulls()
            .create();

    /** The built-in advancement marks: the entries of Events.KNOWN with a non-empty mark. marks()
     *  replaces this map wholesale before build(). */
    public static final Map<String, String> MARKS;

    static {
        // Built once when the class loads, and unmodifiable, so marks() replaces the field rather
        // than editing this map.
        MARKS = Events.KNOWN.entrySet().stream().filter(e -> !e.getValue().isEmpty())
                .collect(java.util.stream.Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private static JsonArray strings(List<String> xs) {
        JsonArray a = new JsonArray();
        xs.forEach(a::add);
        return a;
    }

    private static JsonArray pair(String who, String adv) {
        JsonArray a = new JsonArray();
        a.add(who);
        a.add(adv);
        return a;
    }

    static String str(JsonElement e) {
        // Booleans and non-primitives give null, while numbers come back as their string form.
        return (e != null && e.isJsonPrimitive() && !e.getAsJsonPrimitive().isBoolean()) ? e.getAsString() : null;
    }

    /** A number or numeric string as a finite double; null otherwise. */
    static Double dbl(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) return null;
        try {
            // " 3.5 " parses to 3.5, "NaN" parses but is not finite so it gives null, and "abc"
            // gives null through the catch.
            double d = e.getAsJsonPrimitive().isNumber() ? e.getAsDouble()
                    : Double.parseDouble(e.getAsString().trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException x) {
            return null;
        }
    }
}
