/*
 * Holds notes about game content Masthead held back or could not handle, in static thread-safe
 * collections that any thread may add to. Single notes, grouped lists and broken parts are
 * gathered by note, list and broken until clear resets them. statusLine turns them into one line
 * for the operator, and push works out which notes are new since the last paper for the same
 * version and saves what it has seen through State. Until push runs, statusLine also repeats the
 * previous paper's notes that are no longer current.
 */
package io.github.beltano.masthead.pipeline;

import io.github.beltano.masthead.construction.Construction;
import io.github.beltano.masthead.facts.Stats;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/** Notes on game content Masthead held back or could not handle on this server, for the log, the status
 *  line and the paper. */
public final class GameNotes {

    private GameNotes() {}

    /** The newest Minecraft version this Masthead was tested up to. */
    public static final String TESTED =
            Stats.resource("/tested-up-to.txt").strip();
    // Added to the status line when the rest is only checked at the next paper.
    static final String HINT = "The rest is checked at the next paper (or run /masthead preview; with an AI writer "
            + "each preview costs about one day's paper).";
    // The logger notes are reported to.
    static volatile Logger log = Logger.getLogger(GameNotes.class.getName());

    static final String DEATH_TYPES = "Death types Masthead does not know are counted, but never scored as goofy "
            + "deaths: ";
    static final String DEATH_TYPES_AFTER = ". Any of them with no English text on this server is also left "
            + "out of the Kill feed and PvP news.";
    static final String DEATH_NAMES = "Some death types Masthead does not know are not listed here because their "
            + "names contain a player's name.";
    static final String PLUGIN_DEATHS = "Some death messages on this server come from another plugin instead of the "
            + "game, so those deaths are never scored as goofy deaths, and any that do not start with the "
            + "player's name are left out of the Kill feed and PvP news; the rest are printed as that plugin "
            + "wrote them, so check that it adds no coordinates or other private details.";
    static final String GOOFY_PAUSED = "Goofy deaths are not scored on this server: Masthead checks them again "
            + "for each Minecraft version.";

    /** The text printed before and after a grouped list's items. */
    private record Listing(String before, String after) {}

    /** Single notes, each kept once until {@link #clear}. */
    private static final Set<String> NOTES = new ConcurrentSkipListSet<>();

    /** Items grouped under one before and after text, so many items print as one line instead of one
     *  line each. Written only through {@link #list}, so an item prints once however many times it is
     *  found. */
    private static final Map<Listing, Set<String>> LISTS = new ConcurrentHashMap<>();

    /** Parts of Masthead that failed, keyed by what failed, with whether the failure was a LinkageError. */
    private static final Map<String, Boolean> BROKEN = new ConcurrentHashMap<>();

    /** True once {@link #push} has run since the last {@link #clear}. */
    private static volatile boolean pushed;

    /** Marks one part of Masthead as broken; only its first failure is logged, and it stays listed until
     *  {@link #clear}. */
    public static void broken(String part, Throwable t) {
        // putIfAbsent returns null only the first time, so each part is logged once; the stored
        // flag later chooses which sentence lists it.
        if (BROKEN.putIfAbsent(part, t instanceof LinkageError) == null) {
            log.warning(part + (t instanceof LinkageError ? " does not work on this server version ("
                    : " hit an error (") + t.getClass().getName() + "); the rest keeps running");
        }
    }

    /** Records one note. Safe from any thread. */
    public static void note(String note) {
        // The sorted set drops repeats, so the same note added many times prints once.
        NOTES.add(note);
    }

    /** Groups {@code items} under one before and after text so they print as one line. The line is logged
     *  again whenever new items join the group. */
    public static void list(String before, Collection<String> items, String after) {
        // An empty list returns early, so no empty group is created.
        if (items.isEmpty()) return;
        // Groups are keyed by the before and after pair, so lists with the same two texts share
        // one set.
        var census = LISTS.computeIfAbsent(new Listing(before, after),
                key -> new ConcurrentSkipListSet<>());
        // addAll is true only when some item is new. Adding "b" to {"a"} logs "before a, b after",
        // while adding "a" again logs nothing.
        if (census.addAll(items)) log.info(before + String.join(", ", census) + after);
    }

    /** Forgets every note. */
    public static void clear() {
        NOTES.clear();
        LISTS.clear();
        BROKEN.clear();
        pushed = false;
    }

    /** True when `version` compares newer than `than` by its first two numbers; a version without them
     *  counts as newest. */
    public static boolean newer(String version, String than) {
        // "1.21.4" against "1.20" compares 1,000,000,021 with 1,000,000,020 and is newer. "1.21.5"
        // against "1.21.4" ties and is not newer. An unparseable pair ties at Long.MAX_VALUE and
        // is not newer.
        return drop(version) > drop(than);
    }

    private static final Pattern DROP = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})");

    private static long drop(String v) {
        Matcher major = DROP.matcher(v == null ? "" : v);
        // lookingAt matches only at the start. Nine digits keep each part below 1,000,000,000, so
        // the minor number cannot spill into the major and the sum stays below Long.MAX_VALUE.
        return major.lookingAt() ? Long.parseLong(major.group(1)) * 1_000_000_000L
                + Long.parseLong(major.group(2)) : Long.MAX_VALUE;
    }

    /** Tells the operator that this server runs a newer version than this Masthead was tested up to. */
    static String versionLine(String version) {
        return "This Masthead was tested up to Minecraft " + TESTED + "; this server runs " + version
                + ". A newer Masthead on Hangar may handle it.";
    }

    /**
     * Everything Masthead holds back, for the status line. Until {@link #push} has run, the notes of the
     * last paper that are no longer current lead. When the rest is not yet checked the hint follows, and
     * when anything is listed and this server is newer than tested, the version line comes last.
     */
    public static String statusLine(String stoppedReading, boolean perVersionOk,
                                    List<String> lastPaper, String version) {
        // Keeps insertion order and drops a line added twice.
        Set<String> card = new LinkedHashSet<>();
        List<String> current = shown(stoppedReading);
        // Only before the first push since clear are last paper's notes repeated, and only those
        // no longer current.
        List<String> repeated = pushed ? List.of()
                : lastPaper.stream().filter(note -> !current.contains(note)).toList();
        if (!repeated.isEmpty()) card.add("At the last paper: " + String.join(" ", repeated));
        card.addAll(current);
        if (!perVersionOk) card.add(HINT);
        // Returns before the version line, so that line never appears alone.
        if (card.isEmpty()) return "Game content: nothing held back.";
        if (newer(version, TESTED)) card.add(versionLine(version));
        return "Game content: " + String.join(" ", card);
    }

    /**
     * The notes that are new since the last paper for the same version, grouped lists included when any
     * of their items is new. Saves every note seen so far, the version and the full current notes to the
     * state file.
     */
    public static List<String> push(Path file, String version, String stoppedReading, String serverVersion) {
        YamlConfiguration m = State.load(file);
        // A different version starts the seen set empty, so every current note counts as new
        // again.
        boolean sameVersion = version.equals(m.getString("game-notes-version"));
        Set<String> fresh = sameVersion ? new HashSet<>(m.getStringList("game-notes")) : Set.<String>of();
        Set<String> known = new LinkedHashSet<>(fresh);
        List<String> out = new ArrayList<>();
        for (String note : plain(stoppedReading)) if (known.add(note)) out.add(note);
        for (var advice : lists()) {
            Listing part = advice.getKey();
            boolean grew = false;
            // Items are remembered as before text plus item, so the same item under another group
            // counts separately.
            for (String item : advice.getValue()) grew |= known.add(part.before + item);
            // A group that grew is output whole, its new items first.
            if (grew) out.add(listing(part, advice.getValue(), item -> fresh.contains(part.before + item)));
        }
        if (!out.isEmpty() && newer(serverVersion, TESTED)) out.add(versionLine(serverVersion));
        // Stores every note seen so far and the full current notes, not only the new ones.
        State.setAll(file, Map.of("game-notes", List.copyOf(known), "game-notes-version", version,
                "last-notes", shown(stoppedReading)));
        pushed = true;
        return out;
    }

    /** Every current note, grouped lists included. */
    private static List<String> shown(String stoppedReading) {
        var out = plain(stoppedReading);
        // The predicate is false for every item, and the sort is stable, so items keep their
        // sorted order.
        for (var advice : lists()) out.add(listing(advice.getKey(), advice.getValue(), known -> false));
        return out;
    }

    /** Grouped lists sorted by their before text, so they print in a stable order. */
    private static List<Map.Entry<Listing, Set<String>>> lists() {
        // Sorted by before text, since LISTS has no order of its own.
        return LISTS.entrySet().stream().sorted(Comparator.comparing(advice -> advice.getKey().before)).toList();
    }

    private static List<String> plain(String stoppedReading) {
        var out = new ArrayList<String>();
        // The stopped-reading line, when present, comes first.
        if (stoppedReading != null) out.add(Construction.stoppedLine(stoppedReading));
        out.addAll(NOTES);
        var off = new TreeSet<String>();
        var failed = new TreeSet<String>();
        // Linkage failures go to off and other failures to failed; the TreeSets sort the part
        // names.
        BROKEN.forEach((part, wrongServer) -> (wrongServer ? off : failed).add(part));
        if (!off.isEmpty()) out.add("Part of Masthead does not work on this server version: "
                + String.join(", ", off) + ". The rest keeps running.");
        if (!failed.isEmpty()) out.add("Part of Masthead hit an error since the last start: "
                + String.join(", ", failed) + ". See the server log. The rest keeps running.");
        return out;
    }

    private static String listing(Listing part, Set<String> items, Predicate<String> seenBefore) {
        // Items not seen before go first, so the first five show what is new.
        var ordered = new ArrayList<>(items);
        // false sorts before true, so unseen items come first, and the stable sort keeps each half
        // in set order.
        ordered.sort(Comparator.comparing(seenBefore::test));
        String head = String.join(", ", ordered.subList(0, Math.min(5, ordered.size())));
        // Seven items print the first five, then " and 2 more".
        return part.before + head + (ordered.size() > 5 ? " and " + (ordered.size() - 5) + " more" : "") + part.after;
    }
}
