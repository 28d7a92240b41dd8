/*
 * Gathers one day's player events from the JSONL event logs into lists for the paper: joins,
 * deaths, advancements and PvP kills. read scans the files for the day before, the day itself and
 * the day after, and keeps only events whose time lies in [start, end), whose player name is valid
 * and whose player is not excluded. Death events go through death, which cleans the message, finds
 * any killer, drops lines that touch excluded players, and records unknown death types through
 * deathType. Joins gather in a sorted set that finish copies into joined, so every return path
 * fills it the same way.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.collect.DeathText;
import io.github.beltano.masthead.edition.Lexicon;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What one day's event logs hold: joins, deaths, advancements and PvP kills. */
final class Events {

    /**
     * Filled only by finish: each joining player once, in sorted order.
     */
    final List<String> joined = new ArrayList<>();
    final List<Death> deaths = new ArrayList<>();
    final List<String[]> advancements = new ArrayList<>();   // {player, title, frame, id}
    final List<String[]> pvp = new ArrayList<>();            // {victim, killer}

    /** One death: its text, its type {@code dk} (null when the event has none), and {@code blocked},
     *  true when it names a killer or was marked self or hunted. */
    record Death(String text, String dk, boolean blocked) {}
    /** Death types Masthead does not know whose names contain none of the players' names. */
    final Set<String> deathTypes = new TreeSet<>();
    /** True when some unknown death type was left out of {@link #deathTypes} because its name contains a
     *  player's name. */
    boolean deathNamesSkipped;
    /** True when some death came with an empty type, that is a message written by another plugin. */
    boolean pluginDeaths;

    /** Death types Masthead knows, read once from /known-deaths.txt, each with its goofy text, or empty
     *  when it is not a goofy death. */
    static final Map<String, String> KNOWN = known();

    /**
     * Each line holds a death type, optionally followed by "goofy" and the goofy text. For
     * example, "death.attack.x goofy Some text" maps to "Some text", and a bare "death.attack.y"
     * maps to "".
     */
    private static Map<String, String> known() {
        Map<String, String> out = new HashMap<>();
        for (String line : Stats.resource("/known-deaths.txt").split("\n")) {
            // Drops anything after a '#' and splits into at most three fields, so the goofy text
            // keeps its inner spaces.
            String[] parts = line.replaceFirst("#.*", "").strip().split("\\s+", 3);
            // Skips blank lines, types starting with "?" and the "marks-checked" entry, so none of
            // them counts as known.
            if (parts[0].isEmpty() || parts[0].startsWith("?") || parts[0].equals("marks-checked")) continue;
            out.put(parts[0], parts.length == 3 && parts[1].equals("goofy") ? parts[2] : "");
        }
        // The map is read-only, so KNOWN cannot change after class load.
        return Map.copyOf(out);
    }

    /**
     * A well-formed death type: 1 to 64 letters, digits, '_', '.', ':' or '-'.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_.:-]{1,64}");
    /**
     * Caps how many matching events one read handles. Only events that pass the time, name and
     * exclusion checks count, including kinds that are then ignored.
     */
    static final int MAX_EVENTS = 20_000;

    /**
     * Passes an empty world-name set, so typedText still runs but removes only the victim's and
     * killer's names.
     */
    static Events read(Path stateDir, LocalDate day, long start, long end, Set<String> excluded) {
        return read(stateDir, day, start, end, excluded, Set.of());
    }

    static Events read(Path stateDir, LocalDate day, long start, long end, Set<String> excluded,
                       Set<String> worldNames) {
        Events out = new Events();
        var seen = new java.util.TreeSet<String>();
        int count = 0;
        // Every event is judged by its own time and not by its file's date, so any event in the
        // window is kept whichever of the three files holds it.
        for (LocalDate d : List.of(day.minusDays(1), day, day.plusDays(1))) {
            for (String line : Py.lines(
                    stateDir.resolve("events").resolve(d + ".jsonl"), 33_554_432, 200_000)) {
                JsonElement rawEvent = Py.parse(line);
                if (rawEvent == null || !rawEvent.isJsonObject()) continue;
                JsonObject e = rawEvent.getAsJsonObject();
                Double t = FactsBuilder.dbl(e.get("t"));
                String k = FactsBuilder.str(e.get("k"));
                String p = FactsBuilder.str(e.get("p"));
                // The window is half-open: an event at exactly end is left for the next window.
                if (t == null || k == null || !(start <= t && t < end)) continue;
                // excluded is matched against the lower-cased name, so it must hold lower-case
                // names.
                if (!Py.isName(p) || excluded.contains(p.toLowerCase(Locale.ROOT))) continue;
                // On the 20,001st counted event, returns what was gathered so far, joins included.
                if (++count > MAX_EVENTS) return out.finish(seen);
                switch (k) {
                    case "join" -> seen.add(p);
                    case "death" -> out.death(p, e, excluded, worldNames);
                    case "adv" -> {
                        String raw = FactsBuilder.str(e.get("title"));
                        if (raw == null) break;
                        String title = Py.clean(raw, 240);
                        int len = Py.len(title);
                        // After cleaning to at most 240, a title is kept only if it is 1 to 60
                        // long and contains no ']'.
                        if (len < 1 || len > 60 || title.indexOf(']') >= 0) break;
                        // frame and id are stored as read and may be null.
                        out.advancements.add(new String[] {p, title, FactsBuilder.str(e.get("frame")),
                                FactsBuilder.str(e.get("id"))});
                    }
                    default -> {}
                }
            }
        }
        return out.finish(seen);
    }

    private Events finish(java.util.Set<String> seen) { joined.addAll(seen); return this; }

    private void death(String p, JsonObject e, Set<String> excluded, Set<String> worldNames) {
        String rawMsg = FactsBuilder.str(e.get("msg"));
        JsonElement rawKiller = e.get("killer");
        // An event with a killer field names its killer there; others are read from the text.
        boolean v2 = e.has("killer");
        // Events marked v2 skip the typed-text check below.
        Set<String> names = "2".equals(FactsBuilder.str(e.get("v"))) ? null : worldNames;
        // With no message the death is ignored entirely, so even its type is not recorded.
        if (rawMsg == null) return;
        String dk = e.has("dk") ? FactsBuilder.str(e.get("dk")) : null;
        // An empty type sets pluginDeaths. A missing type skips the type bookkeeping but still
        // lets the death be listed.
        if ("".equals(dk)) {
            pluginDeaths = true;        // an empty type: another plugin wrote the death message
        } else if (dk != null) {
            deathType(DeathText.base(dk), p, FactsBuilder.str(rawKiller), excluded, worldNames);
        }
        String msg = Py.clean(rawMsg, 227);
        // Messages that do not start with "<victim> " are dropped, which removes other plugins'
        // messages written in another shape.
        if (!msg.startsWith(p + " ")) return;                // only lines that start with the player's name
        // Cuts any " using [item]" tail, then cleans again to at most 120.
        msg = Py.clean(USING.matcher(msg).replaceFirst(""), 120);
        if (Py.mentions(msg, excluded)) return;              // an excluded player anywhere in the line
        String killer = null;
        if (v2) {
            String k = FactsBuilder.str(rawKiller);
            if (Py.isName(k)) killer = k;
        } else {
            // For example, "Alex was slain by Steve" gives the killer "Steve"; a plain " using
            // ..." tail after the name is also allowed.
            Matcher m = KILLER.matcher(msg);
            if (m.find()) killer = m.group(1);
        }
        // An excluded killer drops the whole death, not only the PvP entry.
        if (killer != null && excluded.contains(killer.toLowerCase(Locale.ROOT))) return;
        // Outside v2, a message with digits or brackets beyond its names is dropped.
        if (names != null && typedText(msg, p, killer, names)) return;
        // blocked is true when there is a killer or the event carries a "self" or "hunted" field.
        deaths.add(new Death(msg, dk, killer != null || e.has("self") || e.has("hunted")));
        if (killer != null) pvp.add(new String[] {p, killer});
    }

    /** Records a well-formed death type that is not in {@link #KNOWN}, unless its name contains one of
     *  the given player names; then only {@link #deathNamesSkipped} is set. */
    private void deathType(String type, String p, String rawKiller, Set<String> excluded, Set<String> names) {
        // Known types and malformed ones are ignored.
        if (KNOWN.containsKey(type) || !ID.matcher(type).matches()) return;
        // Compare the type's name with the world's names, the excluded players, the victim and the killer.
        String words = Lexicon.norm(type.replaceFirst("^death\\.(attack\\.|fell\\.)?", ""));
        List<String> skip = new ArrayList<>(names);
        skip.addAll(excluded);
        skip.add(p);
        if (rawKiller != null) skip.add(rawKiller);
        for (String name : skip) {
            String norm = Lexicon.norm(name);
            // Empty normalized names are skipped, because every string contains the empty string
            // and would hide every type.
            if (!norm.isEmpty() && words.contains(norm)) { deathNamesSkipped = true; return; }
        }
        deathTypes.add(type);
    }

    private static final java.util.regex.Pattern TYPED = java.util.regex.Pattern.compile("[0-9\\[\\]]");

    /** True when the message still holds a digit or a bracket once the given names, the victim and the
     *  killer are taken out of it, longest name first. */
    static boolean typedText(String msg, String p, String killer, Set<String> names) {
        List<String> gone = new ArrayList<>(names);
        gone.add(p);
        if (killer != null) gone.add(killer);
        // Longest first, so a name inside a longer one cannot break it. With names "Steve" and
        // "Steve2", removing "Steve" first would leave a stray "2" and mark the line as typed.
        gone.sort((a, b) -> Integer.compare(b.length(), a.length()));
        String left = msg;
        // Names become a space, not nothing, so the text around a name cannot join into something
        // new; empty names are skipped.
        for (String name : gone) if (!name.isEmpty()) left = left.replace(name, " ");
        return TYPED.matcher(left).find();
    }

    /** The " using [item]" tail of a death message. */
    private static final java.util.regex.Pattern USING = java.util.regex.Pattern.compile(" using \\[.*$");
    /** A killer's name at the end of a death message, as in "by <name>". */
    private static final java.util.regex.Pattern KILLER =
            java.util.regex.Pattern.compile("by (\\.?[A-Za-z0-9_]{3,16})(?: using .*)?$");
}
