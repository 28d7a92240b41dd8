/*
 * Checks an edition's HTML body against a reference JSON object and, where it can, rewrites
 * gendered wording. The main path is problems(). It builds the allowed numbers through known(),
 * facts() and numbersIn(). It cleans the body and pulls out wide numbers with bigNumbers() and
 * wordNumbers(), keeping those not allowed. It then adds banned-phrase, clock, floor, lexicon,
 * gender and section-scoped findings. style() reports the slang findings that problems() leaves
 * out. neutral() reuses genderHits() and personProblems() sentence by sentence and swaps words
 * through swapPiece() and swap(), or returns the body untouched. All state is static and is only
 * filled during class initialisation.
 */
package io.github.beltano.masthead.edition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.github.beltano.masthead.config.Settings;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks an edition's body against its reference data: numbers that the data
 * doesn't carry, banned phrases, gendered wording and other house rules.
 */
public final class FactCheck {

    /**
     * Static members only; no instances are made.
     */
    private FactCheck() {
    }

    /** Phrases the edition never uses. Lowercase, matched on letter boundaries. */
    public static final List<String> BANNED_ALWAYS = List.of(
            "the grind is real", "different frequency", "another level",
            "absolutely cooked", "chaotic energy", "locked in", "mad lad",
            "unhinged", "once every", "times more", "times as many", "% of",
            "homework", "teacher", "classroom", "report card", "detention");

    /** Phrases banned from the edition body (names stripped first). */
    public static final List<String> BANNED_EDITION = List.of(
            "home turf", "farm hands",
            "that same", "the same horse", "before the owner",
            "resume", "payroll", "office", "bureau",
            "lawyer", "court", "commute", "retirement",
            "committee", "town council", "for the record", "on the record");

    /** The edition bans that are scanned in the blotter sections under the classic prompt. */
    static final List<String> BLOTTER_ORDER = List.of(
            "that same", "the same horse", "before the owner");

    /** Chicken puns, banned when the chicken style is on. */
    public static final List<String> BANNED_CHICKEN = List.of(
            "egg-cellent", "eggs-actly", "egg-cited", "egg-straordinary",
            "fowl play", "poultry in motion", "hen-sational",
            "peck-uliar", "winner winner",
            "cross the road");

    /** Time-of-day and weekday wording. */
    public static final List<String> BANNED_TIME = List.of(
            "no cap fr", "fr fr",
            "before breakfast", "by morning", "overnight",
            "all night", "late night", "bedtime",
            "monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday", "sunday",
            "in one session", "in a single session",
            "in one sitting", "in a single sitting",
            "in one go", "in a single go",
            "in one night");

    /** Clock times like "3am"/"12:15 am", plus midnight, noon and o'clock. */
    static final Pattern CLOCK = Pattern.compile(
            "(?i)\\b\\d{1,2}(?::\\d{2})?\\s?[ap]\\.?m\\b\\.?"
                    + "|\\b\\d{1,2}:\\d{2}\\b|\\b(?:midnight|noon|o'clock)\\b");

    /** The ban list for the given settings. */
    public static List<String> bannedPhrases(Settings settings) {
        // Copied into an ArrayList because the List.of lists can't be changed. Order matters:
        // textProblems keeps only the first 20 hits in this order. Under the heavy classic prompt
        // "locked in" and "unhinged" are dropped.
        List<String> out = new ArrayList<>(BANNED_ALWAYS);
        if (ClassicPrompt.heavy(settings)) {
            out.remove("locked in");
            out.remove("unhinged");
        }
        if (StylePrompt.chicken(settings)) {
            out.addAll(BANNED_CHICKEN);
        }
        out.addAll(BANNED_TIME);
        return out;
    }

    /** The reference without mailbag candidates, recent words, the circulation
     *  "who" field and the construction survey. */
    public static JsonObject facts(JsonObject reference) {
        // Builds a new top-level object, so callers such as known() can remove keys without
        // touching the reference. Values are shared, except circulation, which is rebuilt without
        // "who", and construction, which is deep-copied before "survey" is removed. A circulation
        // that isn't an object, or a construction with no survey, is copied as it is.
        JsonObject out = new JsonObject();
        for (var e : reference.entrySet()) {
            if (e.getKey().equals("mailbag_candidates") || e.getKey().equals("recent_words")) {
                continue;
            }
            if (e.getKey().equals("circulation") && e.getValue().isJsonObject()) {
                JsonObject circ = new JsonObject();
                for (var c : e.getValue().getAsJsonObject().entrySet()) {
                    if (!c.getKey().equals("who")) {
                        circ.add(c.getKey(), c.getValue());
                    }
                }
                out.add("circulation", circ);
                continue;
            }
            if (e.getKey().equals("construction") && e.getValue().isJsonObject()
                    && e.getValue().getAsJsonObject().has("survey")) {
                JsonObject construction = e.getValue().getAsJsonObject().deepCopy();
                construction.remove("survey");
                out.add("construction", construction);
                continue;
            }
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * Digit runs that may contain commas and dots, used on string values; a run can end in a dot,
     * so callers strip trailing dots.
     */
    private static final java.util.regex.Pattern NUM_IN_STR =
            java.util.regex.Pattern.compile("\\d[\\d,.]*", java.util.regex.Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Digits with commas and an optional decimal part that needs a digit after the point, so a
     * sentence-ending full stop is never captured. With UNICODE_CHARACTER_CLASS, \d also matches
     * non-ASCII digits.
     */
    static final Pattern NUM_IN_TEXT = Pattern.compile("\\d[\\d,]*(?:\\.\\d+)?", Pattern.UNICODE_CHARACTER_CLASS);

    /** Every number in the element, as strings, plus the roundings the model
     *  is allowed (per 60, per 1000, per 1440, and the million forms). */
    public static Set<String> numbersIn(JsonElement e, Set<String> out) {
        // Walks the JSON tree recursively, adding into the same set, and returns it so calls can
        // be chained; null and JSON null add nothing.
        if (e == null || e.isJsonNull()) {
            return out;
        }
        if (e.isJsonObject()) {
            for (var f : e.getAsJsonObject().entrySet()) {
                numbersIn(f.getValue(), out);
            }
        } else if (e.isJsonArray()) {
            for (var f : e.getAsJsonArray()) {
                numbersIn(f, out);
            }
        } else {
            JsonPrimitive p = e.getAsJsonPrimitive();
            // Booleans carry no number.
            if (p.isBoolean()) {
                return out;
            }
            if (p.isNumber()) {
                // Besides the exact value, the roundings that a model might reasonably print are
                // added. For 3600 the divisions are 60 (per 60), 3.6 (per 1000, giving also 4 and
                // 4k) and 2.5 (per 1440), each rounded to a whole and to one place.
                boolean isFloat = PyJson.isFloat(p);
                double d = p.getAsDouble();
                add(out, isFloat ? Py.repr(d) : PyJson.bigInt(p).toString());
                add(out, isFloat ? Py.roundInt(d).toString() : PyJson.bigInt(p).toString());
                add(out, Py.roundInt(d / 60).toString());
                add(out, Py.repr(Py.round(d / 60, 1)));
                add(out, Py.roundInt(d / 1000).toString());
                add(out, Py.repr(Py.round(d / 1000, 1)));
                // The k forms are trimmed before "k" is appended, because trim() only strips from
                // the end and would see the "k" instead of the zeros.
                out.add(trim(Py.roundInt(d / 1000).toString()) + "k");
                out.add(trim(Py.repr(Py.round(d / 1000, 1))) + "k");
                add(out, Py.repr(Py.round(d / 1440, 1)));
                // Million forms, written out in full. 2,345,678 rounds to 2.3 million, giving
                // "2300000", and to 2 million, giving "2000000". toPlainString keeps exponent
                // notation out.
                if (Math.abs(d) >= 1_000_000) {
                    out.add(BigDecimal.valueOf(Py.round(d / 1e6, 1)).movePointRight(6).toPlainString());
                    out.add(Py.roundInt(d / 1e6) + "000000");
                }
            } else {
                // For string values, every digit run is added with its commas removed, so "1,200."
                // becomes "1200".
                java.util.regex.Matcher m = NUM_IN_STR.matcher(p.getAsString());
                while (m.find()) {
                    // a trailing full stop is not part of the number
                    out.add(rstripDots(m.group().replace(",", "")));
                }
                // Short forms inside strings go through the same normaliser as the text, so "12k"
                // in the reference matches "12 thousand" in the body.
                shortNumbers(p.getAsString(), out);
            }
        }
        return out;
    }

    /** Store a permitted number trimmed. */
    private static void add(Set<String> out, String s) {
        // Every variant passes through trim() so that "60.0" and "60" compare equal.
        out.add(trim(s));
    }

    /** Drop trailing zeros and a dangling point. */
    private static String trim(String s) {
        // Only strings with a point are touched, so whole numbers such as "100" keep their zeros.
        // "2.50" becomes "2.5", and "60.0" becomes "60." and then "60".
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == '0') {
                end--;
            }
            s = s.substring(0, end);
            while (s.length() > 0 && s.charAt(s.length() - 1) == '.') {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * A number followed directly by "k", or by optional spaces or dashes and then "thousand" or
     * "million", ending on a word boundary, so "12kg" doesn't match. Group 2 is null for the "k"
     * form.
     */
    private static final Pattern SHORT_NUM = Pattern.compile(
            "\\b(\\d[\\d,]*(?:\\.\\d+)?)(?:k|[\\s-]*(thousand|million))\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);

    /** Short forms: "12k"/"12 thousand" as "12k", "3 million" written out. */
    private static void shortNumbers(String s, Set<String> out) {
        Matcher m = SHORT_NUM.matcher(s);
        while (m.find()) {
            String base = m.group(1).replace(",", "");
            // equalsIgnoreCase(null) is false, so "k" and "thousand" both take the k branch. A
            // million is multiplied out: "2.5 million" becomes "2500000".
            if ("million".equalsIgnoreCase(m.group(2))) {
                out.add(trim(new java.math.BigDecimal(base).movePointRight(6).toPlainString()));
            } else {
                // "12 thousand" and "12k" both become "12k". This matches the "12k" variant that
                // numbersIn() makes from 12000.
                out.add(trim(base) + "k");
            }
        }
    }

    /**
     * Strips every trailing dot, not just one, so "3..." becomes "3".
     */
    static String rstripDots(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '.') {
            end--;
        }
        return s.substring(0, end);
    }

    /** Wide numbers in the text: three or more digits before any decimal
     *  point, spelled-out numbers of 100 or more, and short forms. */
    static Set<String> bigNumbers(String story) {
        // Entities are unescaped first so encoded digits are read. The TreeSet keeps results in
        // sorted order, which problems() relies on for its cap.
        String text = Py.unescape(story);
        Set<String> out = new TreeSet<>();
        java.util.regex.Matcher m = NUM_IN_TEXT.matcher(text);
        while (m.find()) {
            String raw = m.group().replace(",", "");
            int dot = raw.indexOf('.');
            String whole = dot < 0 ? raw : raw.substring(0, dot);
            // Only the part before the point counts. "1,500.25" has the whole part "1500" and is
            // kept; "99.95" has "99" and is ignored.
            if (Py.len(whole) >= 3) {
                out.add(rstripDots(raw));
            }
        }
        // Spelled-out numbers count only from 100 up: "two hundred" is reported as 200, "ninety"
        // is not.
        for (long w : wordNumbers(text)) {
            if (w >= 100) {
                out.add(Long.toString(w));
            }
        }
        shortNumbers(text, out);
        return out;
    }

    /**
     * Words to values: zero to nineteen are 0 to 19, and the tens are 20 + 10*i, so "ninety" at i
     * = 7 is 90.
     */
    private static final Map<String, Integer> SMALL = new HashMap<>();

    static {
        String[] ones = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
            "eighteen", "nineteen"};
        for (int i = 0; i < ones.length; i++) {
            SMALL.put(ones[i], i);
        }
        String[] tens = {"twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
        for (int i = 0; i < tens.length; i++) {
            SMALL.put(tens[i], 20 + 10 * i);
        }
    }

    /**
     * "hundred" is kept apart because it multiplies the current chunk, while these scales bank the
     * chunk into the total.
     */
    private static final Map<String, Long> SCALE = Map.of("thousand", 1_000L, "million", 1_000_000L,
        "billion", 1_000_000_000L);

    /**
     * Only lowercase letters, so the text is lowercased first; digits and punctuation split
     * tokens.
     */
    private static final Pattern WORD = Pattern.compile("[a-z]+");

    /** "a" followed by a scale word counts as one ("a thousand" = 1000). */
    private static final Pattern A_COUNT = Pattern.compile("[\\s-]+(?:hundred|thousand|million|billion)\\b");

    /** Every whole number spelled out in the text. Words join across spaces
     *  and dashes; "and" may sit inside a number. */
    static List<Long> wordNumbers(String text) {
        text = Py.lower(text);
        List<Long> out = new ArrayList<>();
        long chunk = 0;       // the number being read since the last scale word
        long value = 0;       // total banked across scale words
        boolean open = false; // a number-run is in progress
        boolean live = false; // the run holds an actual count
        int end = 0;          // where the previous word token ends
        Matcher m = WORD.matcher(text);
        // The loop runs once more after the last match with an empty word. That pass triggers the
        // flush below, so a number at the end of the text is emitted.
        while (true) {
            boolean matched = m.find();
            String w = "";
            boolean adjacent = false;
            if (matched) {
                w = m.group();
                // Only spaces or dashes may lie between words of one number; a comma, digit or
                // full stop between them ends the run.
                adjacent = open && text.substring(end, m.start()).matches("[\\s-]+");
            }
            boolean openable = SMALL.containsKey(w) || w.equals("hundred") || SCALE.containsKey(w);
            // A run also ends on any word that isn't a number word or "and". It is emitted only if
            // it held a count, so a lone "hundred" gives nothing.
            if (open && (!adjacent || (!openable && !w.equals("and")))) {
                if (live) {
                    out.add(value + chunk);
                }
                chunk = 0;
                value = 0;
                open = false;
                live = false;
            }
            if (!matched) {
                break;
            }
            end = m.end();
            // "a" starts a number only before a scale word; otherwise it is ignored.
            if (w.equals("a") && A_COUNT.matcher(text).region(end, text.length()).lookingAt()) {
                open = true;
                live = true;
                chunk = 1;
            } else if (w.equals("and") && open) {
                // An "and" inside a run is skipped. Because end was already moved past it,
                // adjacency is measured from the "and": "two hundred and five" reads as 205.
                continue;
            } else if (SMALL.containsKey(w)) {
                int v = SMALL.get(w);
                // a second count that can't extend the current one starts a new number
                if (open && (v >= 10 ? chunk % 100 != 0 : chunk % 10 != 0)) {
                    if (live) {
                        out.add(value + chunk);
                    }
                    value = 0;
                    chunk = 0;
                }
                open = true;
                live = true;
                chunk += v;
            } else if (w.equals("hundred")) {
                open = true;
                chunk *= 100;
            } else if (SCALE.containsKey(w)) {
                open = true;
                // "two hundred and five thousand": the chunk reaches 205, is banked as 205000, and
                // the chunk resets for any smaller part that follows.
                value += chunk * SCALE.get(w);
                chunk = 0;
            }
        }
        return out;
    }

    /** The numbers the model is allowed: the facts without deaths, plus the year. */
    public static Set<String> known(JsonObject reference, LocalDate date) {
        // Deaths are removed from the copy that facts() makes, so death counts never make a number
        // allowed.
        JsonObject f = facts(reference);
        f.remove("deaths");
        Set<String> k = numbersIn(f, new HashSet<>());
        // The edition's year is always allowed, so that year written in the body isn't reported.
        k.add(String.valueOf(date.getYear()));
        return k;
    }

    /** What must not appear in the body. Returns human-readable reasons; empty = clean. */
    public static List<String> problems(JsonObject reference, String body, LocalDate date) {
        return problems(reference, body, date, null);
    }

    public static List<String> problems(JsonObject reference, String body, LocalDate date, Settings settings) {
        // Numbers come first. Wide numbers in the cleaned text that match no allowed form are
        // reported bare, with no label.
        Set<String> known = known(reference, date);
        String prose = HtmlClean.clean(body);
        String text = HtmlClean.checkText(prose);
        TreeSet<String> wide = new TreeSet<>(bigNumbers(text));
        wide.removeAll(known);
        List<String> out = new ArrayList<>();
        // at most 20 unknown numbers, in sorted order
        int n = 0;
        // The sort is on strings, so "1000" comes before "200".
        for (String w : wide) {
            if (n++ >= 20) {
                break;
            }
            out.add(w);
        }
        // Roster names are the season_totals keys that pass Py.isName. Later checks use them to
        // find or strip player names.
        List<String> roster = new ArrayList<>();
        for (String k : PyJson.objOf(reference, "season_totals").keySet()) {
            if (Py.isName(k)) {
                roster.add(k);
            }
        }
        // Bans lifted by tone, plus kin words used only about mobs, are suspended from the floor
        // check. The public textProblems overload applies only the tone part.
        Set<String> shared = lifted(settings);
        shared.addAll(mobKin(text, roster));
        out.addAll(textProblems(text, settings, roster, shared));
        if (ConstructionGate.on(settings)) {
            // The gate receives the raw body, not the cleaned text.
            out.addAll(ConstructionGate.problems(reference, body, settings));
        }
        // Lexicon, gender and person-noun checks need settings and are skipped when settings are
        // null. Findings starting with "slang " are left to style().
        if (settings != null) {
            String plain = Lexicon.withoutTitles(settings, text);
            out.addAll(Lexicon.claimProblems(settings, reference, plain, roster));
            out.addAll(Lexicon.tierProblems(settings, plain, roster));
            for (String p : Lexicon.restProblems(settings, reference, plain, roster)) {
                if (!p.startsWith("slang ")) {
                    out.add(p);
                }
            }
            out.addAll(genderProblems(settings, text, roster));
            out.addAll(personProblems(settings, reference, plain, roster));
        }
        if (!ClassicPrompt.heavy(settings)) {
            for (String w : WordGate.dated(text, roster)) {
                out.add("dated (\"" + w + "\")");
            }
        } else {
            // Under the heavy classic prompt, removed phrases are reported instead of dated words,
            // and a hit already in the list isn't repeated.
            List<String> gone = StylePrompt.heavyRemoved(settings);
            if (!gone.isEmpty()) {
                List<String> toks = WordGate.tokens(text, roster);
                for (String p : gone) {
                    String hit = "removed (\"" + p + "\")";
                    if (!out.contains(hit) && WordGate.hasPhrase(toks, p)) {
                        out.add(hit);
                    }
                }
            }
        }
        // clean is lowercased and padded for the "own server" count. namesOut has roster names
        // stripped, so a phrase inside a player's name isn't flagged.
        String clean = " " + Py.lower(Py.collapse(text)) + " ";
        String namesOut = " " + Py.collapse(WordGate.withoutNames(text, roster)) + " ";
        // phrases the configured held text itself uses are not flagged
        String heldBy = WordGate.norm(String.join(" | ", Lexicon.heldText(settings, reference)));
        // Under the classic prompt, only the blotter and cold-case sections are scanned. Otherwise
        // blotter is the whole names-stripped text.
        String blotter = ClassicPrompt.on(settings)
                ? " " + Py.collapse(WordGate.withoutNames(HtmlClean.checkText(
                        sections(prose, "blotter", "cold case")), roster)) + " "
                : namesOut;
        for (String ph : BANNED_EDITION) {
            // Under the classic prompt, only the BLOTTER_ORDER phrases are checked.
            if (ClassicPrompt.on(settings) && !BLOTTER_ORDER.contains(ph)) {
                continue;
            }
            // The boundaries are letters only: "offices" doesn't match "office", but "office."
            // does.
            Pattern pat = Pattern.compile(
                    "(?<![a-z])" + Pattern.quote(ph) + "(?![a-z])", Pattern.CASE_INSENSITIVE);
            String where = BLOTTER_ORDER.contains(ph) ? blotter : namesOut;
            // A phrase that the configured held text itself contains is not reported.
            if (pat.matcher(where).find() && !pat.matcher(heldBy).find()) {
                out.add("\"" + ph + "\"");
            }
        }
        // Counts non-overlapping matches; two or more are reported once, and never under the
        // classic prompt.
        if (!ClassicPrompt.on(settings) && OWN_SERVER.matcher(clean).results().count() >= 2) {
            out.add("\"own server\" (more than once)");
        }
        return out;
    }

    /** Style-only findings: slang and repeated contrasts. */
    public static List<String> style(JsonObject reference, String body, Settings settings) {
        // Mirrors problems(), but keeps only style findings: the "slang " entries that problems()
        // filters out, full slang checks on prose when the classic prompt is off, and a repeated
        // contrast construction.
        String prose = HtmlClean.clean(body);
        String text = HtmlClean.checkText(prose);
        List<String> roster = new ArrayList<>();
        for (String k : PyJson.objOf(reference, "season_totals").keySet()) {
            if (Py.isName(k)) {
                roster.add(k);
            }
        }
        List<String> out = new ArrayList<>();
        if (settings != null) {
            if (!ClassicPrompt.on(settings)) {
                out.addAll(Lexicon.slangProblems(settings, reference, Lexicon.withoutTitles(settings, prose), roster));
            }
            for (String p : Lexicon.restProblems(settings, reference, Lexicon.withoutTitles(settings, text), roster)) {
                if (p.startsWith("slang ")) {
                    out.add(p);
                }
            }
        }
        if (Lexicon.contrasts(text) >= 2) {
            out.add("\"not a X, that's a Y\" (more than once)");
        }
        return out;
    }

    private static final Pattern OWN_SERVER = Pattern.compile("(?<![a-z])own server(?![a-z])");

    /**
     * Gendered pronouns only; PERSON also adds they, you and owner for the test of whether a
     * sentence is about a person.
     */
    private static final Set<String> PRONOUNS = Set.of(
            "he", "him", "his", "himself", "she", "her", "hers", "herself");

    /**
     * Creatures and mob types, including villagers and golems. genderHits matches them exactly;
     * animal() also accepts plurals.
     */
    static final Set<String> ANIMALS = Set.of(
            "hen", "hens", "spokeshen", "chicken", "chickens", "rooster", "cow", "cows",
            "sheep", "pig", "pigs", "horse", "horses", "donkey", "mule", "llama", "cat", "wolf", "dog", "parrot",
            "bee", "villager", "villagers", "librarian", "golem", "spider", "creeper", "zombie", "skeleton",
            "piglin", "hoglin", "witch", "phantom", "goat", "fox", "frog", "axolotl", "camel", "sniffer",
            "silverfish");

    /**
     * Lowercase forms only, with no case flag. A dash on either side blocks a match, so "man-made"
     * isn't flagged.
     */
    private static final Pattern PERSON_NOUN = Pattern.compile(
            "(?<![\\w-])(?:m[ae]n|wom[ae]n|boys?|girls?|guys?|gentlem[ae]n|lady|ladies)(?![\\w-])");

    private static final List<String> KIN = List.of("family", "the family", "cousin", "cousins");

    private static final Set<String> PERSON = Set.of(
            "he", "him", "his", "himself",
            "she", "her", "hers", "herself", "they", "them", "their", "theirs",
            "themselves", "you", "your", "yours", "owner", "owners");

    /** Set phrases that contain a person noun without naming a person. */
    private static final Pattern NOT_PERSON = Pattern.compile(
            "(?<![\\w-])(?:no\\s+man['\u2019]?s\\s+land|iron\\s+man|lady\\s+luck"
            + "|(?:aw|oh)\\s+(?:man|boy))(?![\\w-])");

    /**
     * He, she and her have no entry because a neutral form would need the verb changed, and
     * neutral() gives up on them. "his" maps to "their", which only fits before a noun.
     */
    private static final Map<String, String> NEUTRAL = Map.<String, String>ofEntries(
            Map.entry("him", "them"), Map.entry("his", "their"), Map.entry("hers", "theirs"),
            Map.entry("himself", "themselves"), Map.entry("herself", "themselves"),
            Map.entry("man", "player"), Map.entry("woman", "player"), Map.entry("guy", "player"),
            Map.entry("boy", "player"), Map.entry("girl", "player"), Map.entry("gentleman", "player"),
            Map.entry("lady", "player"), Map.entry("men", "players"), Map.entry("women", "players"),
            Map.entry("guys", "players"), Map.entry("boys", "players"), Map.entry("girls", "players"),
            Map.entry("gentlemen", "players"), Map.entry("ladies", "players"));

    /**
     * When one pronoun of a family is flagged, the whole family is carried into later unnamed
     * sentences.
     */
    private static final List<List<String>> PRONOUN_SETS = List.of(
            List.of("he", "him", "his", "himself"), List.of("she", "her", "hers", "herself"));

    /**
     * Matches a whole tag; used to mask tags and to split pieces for swapping.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /** "his" standing alone before punctuation or the end ("that one is his."). */
    private static final Pattern HIS_ALONE = Pattern.compile("(?i)\\bhis\\b(?=\\s*(?:[.,;:!?)\\]]|$))");

    /** Kin words that the text uses only about mobs; these are lifted from the floor check. */
    static Set<String> mobKin(String text, Collection<String> roster) {
        // Name parts of 3 or more letters, split at non-letters and lower-to-upper case changes,
        // so "MossyCobble7" gives "mossy" and "cobble". A sentence that uses such a part is
        // treated as being about a player.
        Set<String> nameParts = new HashSet<>();
        for (String name : roster) {
            for (String part : name.split("[^A-Za-z]+|(?<=[a-z])(?=[A-Z])")) {
                if (part.length() >= 3) {
                    nameParts.add(Py.lower(part));
                }
            }
        }
        // Starts with every kin word and removes each one that any sentence uses outside a
        // mob-only context; the survivors are returned.
        Set<String> kin = new HashSet<>(KIN);
        for (String sentence : WordGate.sentences(text)) {
            List<String> raw = WordGate.rawTokens(sentence);
            // A sentence is mob-only if it has an animal token, names no roster player, and has no
            // person word or name part (singular forms included).
            boolean mobOnly = raw.stream().anyMatch(FactCheck::animal) && WordGate.namesIn(sentence, roster).isEmpty()
                    && raw.stream().noneMatch(t -> PERSON.contains(t) || nameParts.contains(t)
                            || nameParts.contains(t.replaceAll("s$", "")));
            // kin words inside quotes don't count
            String[] parts = sentence.split("[\"\u201c\u201d]", -1);
            // n quote marks give n + 1 parts, so an even count of parts means the quotes are
            // unbalanced, and the whole sentence is then treated as unquoted. Even indices are the
            // unquoted spans.
            if (parts.length % 2 == 0) {
                parts = new String[]{sentence};
            }
            StringBuilder unquoted = new StringBuilder();
            for (int i = 0; i < parts.length; i += 2) {
                unquoted.append(parts[i]).append(' ');
            }
            List<String> toks = WordGate.tokens(unquoted.toString(), roster);
            // Every kin word outside quotes must be owned by a mob; the first one that isn't
            // clears mobOnly and ends the loop.
            for (int i = 0; i < toks.size() && mobOnly; i++) {
                if (KIN.contains(toks.get(i))) {
                    mobOnly = mobOwns(toks, i);
                }
            }
            // Removal looks at all tokens, including quoted ones.
            List<String> all = WordGate.tokens(sentence, roster);
            if (!mobOnly) {
                kin.removeIf(k -> WordGate.hasExact(all, k));
            }
        }
        return kin;
    }

    /** Does a mob own the kin word at index i ("its family", "the cow's family", "cow family")? */
    private static boolean mobOwns(List<String> toks, int i) {
        // Looks at most two tokens back. && binds tighter than ||, giving three cases: "its", an
        // "s" token preceded by an animal, or an animal right before the kin word.
        for (int j = i - 1; j >= Math.max(0, i - 2); j--) {
            String t = toks.get(j);
            if (t.equals("its") || t.equals("s") && j > 0 && animal(toks.get(j - 1)) || j == i - 1 && animal(t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean animal(String t) {
        // Plurals are tried by stripping "s" and "es": "bees" gives "bee", "foxes" gives "fox".
        return ANIMALS.contains(t) || ANIMALS.contains(t.replaceAll("s$", ""))
                || ANIMALS.contains(t.replaceAll("es$", ""));
    }

    /** Gendered pronouns in sentences that name a player. */
    static List<String> genderProblems(Settings settings, String text, Collection<String> roster) {
        List<String> out = new ArrayList<>();
        // An empty previous sentence means the first sentence's owner context comes only from
        // itself.
        for (String hit : genderHits(settings, "", text, roster)) {
            out.add("gender (\"" + hit + "\")");
        }
        return out;
    }

    /** Pronouns in sentences naming a player, except those after a mob in an
     *  unnamed clause and the owner's own pronouns near the owner's name. */
    private static TreeSet<String> genderHits(Settings settings, String prev, String text, Collection<String> roster) {
        String owner = StylePrompt.hasOwner(settings) ? StylePrompt.owner(settings) : null;
        // With an owner whose pronouns aren't "they", a pronoun value of "he" picks the he family;
        // any other value picks the she family.
        Set<String> ownerPronouns = owner != null && !settings.owner().they()
                ? settings.owner().pronoun().equals("he") ? Set.of("he", "him", "his", "himself")
                : Set.of("she", "her", "hers", "herself") : Set.of();
        TreeSet<String> hits = new TreeSet<>();
        List<String> sentences = WordGate.sentences(text);
        for (int i = 0; i < sentences.size(); i++) {
            String sentence = sentences.get(i);
            List<String> names = WordGate.namesExact(sentence, roster);
            // Only sentences that name a roster player are checked.
            if (names.isEmpty()) {
                continue;
            }
            // The owner's own pronouns are allowed when the owner is named in this sentence or the
            // one before it.
            boolean ownerHere = owner != null && (names.stream().anyMatch(n -> n.equalsIgnoreCase(owner))
                    || WordGate.namesExact(i > 0 ? sentences.get(i - 1) : prev, roster).stream()
                            .anyMatch(n -> n.equalsIgnoreCase(owner)));
            Set<String> keys = new HashSet<>();
            for (String name : names) {
                keys.add(WordGate.nameKey(name));
                // Names are matched both with and without underscores.
                keys.add(WordGate.nameKey(name).replace("_", ""));
            }
            // Clauses split on commas, semicolons, colons, brackets and dashes. In "Alex laughed;
            // the cow lost her hat", the second clause names no one, so "her" after "cow" is not
            // flagged. Pronouns before the animal still are.
            for (String clause : sentence.split("[,;:()\u2014\u2013]")) {
                List<String> toks = WordGate.rawTokens(clause);
                boolean mob = false;
                boolean named = toks.stream().anyMatch(keys::contains);
                for (String t : toks) {
                    if (ANIMALS.contains(t)) {
                        mob = !named;
                        continue;
                    }
                    if (PRONOUNS.contains(t) && !mob && (!ownerHere || !ownerPronouns.contains(t))) {
                        hits.add(t);
                    }
                }
            }
        }
        return hits;
    }

    /** Person nouns ("man", "girls", ...) that the held text doesn't already use. */
    static List<String> personProblems(Settings settings, JsonObject reference, String text, Collection<String> roster) {
        Set<String> held = new HashSet<>();
        // Person nouns that the held text already uses are forgiven.
        Matcher m = PERSON_NOUN.matcher(WordGate.norm(String.join(" | ", Lexicon.heldText(settings, reference))));
        while (m.find()) {
            held.add(m.group());
        }
        TreeSet<String> found = new TreeSet<>();
        // Names are stripped and set phrases blanked before scanning. Results are sorted and
        // unique, and carry the same "gender" label as pronoun findings.
        Matcher hit = PERSON_NOUN.matcher(NOT_PERSON.matcher(WordGate.withoutNames(text, roster)).replaceAll(" "));
        while (hit.find()) {
            if (!held.contains(hit.group())) {
                found.add(hit.group());
            }
        }
        List<String> out = new ArrayList<>();
        for (String f : found) {
            out.add("gender (\"" + f + "\")");
        }
        return out;
    }

    /** The body with gendered pronouns and person nouns swapped for neutral
     *  ones, sentence by sentence; the body unchanged where a swap can't be
     *  made safely. */
    public static String neutral(JsonObject reference, String body, Settings settings) {
        // Null settings, or a null or blank body, leave the body as it is.
        if (settings == null || body == null || body.isBlank()) {
            return body;
        }
        List<String> roster = new ArrayList<>();
        for (String k : PyJson.objOf(reference, "season_totals").keySet()) {
            if (Py.isName(k)) {
                roster.add(k);
            }
        }
        String prose = HtmlClean.checkText(HtmlClean.clean(body));
        // If nothing would be flagged, the original body is returned without rewriting.
        if (genderProblems(settings, prose, roster).isEmpty()
                && personProblems(settings, reference, Lexicon.withoutTitles(settings, prose), roster).isEmpty()) {
            return body;
        }
        List<String> sorted = new ArrayList<>(roster);
        // Longest names first, so a longer name wins over a shorter one in the alternation. The
        // names are added to the excluded spans, so a player called Guy keeps the name.
        sorted.sort((a, b) -> Integer.compare(b.length(), a.length()));
        StringBuilder branch = new StringBuilder();
        for (String k : sorted) {
            branch.append("|").append(Pattern.quote(k));
        }
        Pattern excluded = Pattern.compile(NOT_PERSON.pattern()
                + (branch.length() == 0 ? "" : "|(?<![A-Za-z0-9_])(?:" + branch.substring(1) + ")(?![A-Za-z0-9_])"), Pattern.CASE_INSENSITIVE);
        // tags masked with spaces so offsets match the body
        String mask = TAG.matcher(body).replaceAll(m -> " ".repeat(m.group().length()));
        StringBuilder out = new StringBuilder();
        int cursor = 0;
        String prev = "";                // last sentence of the previous piece
        Set<String> carry = new HashSet<>();
        String av = StylePrompt.hasOwner(settings) ? StylePrompt.owner(settings) : null;
        Set<String> ownerPronouns = av != null && !settings.owner().they()
                ? settings.owner().pronoun().equals("he") ? Set.of("he", "him", "his", "himself")
                : Set.of("she", "her", "hers", "herself") : Set.of();
        // Each sentence must be a verbatim substring of the mask, searched from cursor onward. Its
        // offsets are then used on the body, so raw keeps its tags.
        for (String sentence : WordGate.sentences(mask)) {
            int at = mask.indexOf(sentence, cursor);
            String raw = body.substring(at, at + sentence.length());
            String plain = HtmlClean.checkText(HtmlClean.clean(raw));
            Set<String> hits = genderHits(settings, prev, plain, roster);
            for (String p : personProblems(settings, reference, Lexicon.withoutTitles(settings, plain), roster)) {
                // The noun is sliced out of its label: gender ("men") gives men.
                hits.add(p.substring("gender (\"".length(), p.length() - 2));
            }
            // A named sentence adds each flagged family to carry, and carry never shrinks. An
            // unnamed sentence inherits it, minus the owner's family when the previous sentence
            // names the owner.
            if (WordGate.namesExact(plain, roster).isEmpty()) {
                // an unnamed sentence carries the pronoun families already seen
                Set<String> carried = new HashSet<>(carry);
                if (av != null && !WordGate.namesExact(prev, List.of(av)).isEmpty()) {
                    carried.removeAll(ownerPronouns);
                }
                hits.addAll(carried);
            } else {
                for (List<String> family : PRONOUN_SETS) {
                    if (family.stream().anyMatch(hits::contains)) {
                        carry.addAll(family);
                    }
                }
            }
            List<String> toks = WordGate.rawTokens(plain);
            // he/she/her and a lone "his" can't be swapped without rewriting the verb
            if (hits.stream()
                    .anyMatch(h -> (h.equals("he") || h.equals("she") || h.equals("her")) && toks.contains(h))) {
                // Returns the whole original body, dropping swaps already made in earlier
                // sentences, so the rewrite is all or nothing. Carried pronouns trigger this only
                // if the sentence contains them.
                return body;
            }
            if (hits.contains("his") && HIS_ALONE.matcher(plain).find()) {
                return body;
            }
            // Leaves only words with a neutral form, such as him, his and men.
            hits.retainAll(NEUTRAL.keySet());
            // Text between sentences is copied as it is; only the sentence itself may be swapped.
            out.append(body, cursor, at).append(hits.isEmpty() ? raw : swapPiece(raw, hits, excluded));
            cursor = at + sentence.length();
            List<String> last = WordGate.sentences(plain);
            if (!last.isEmpty()) {
                prev = last.get(last.size() - 1);
            }
        }
        // Text after the last sentence is appended unchanged.
        return out.append(body.substring(cursor)).toString();
    }

    /** Replace only words OUTSIDE markup. */
    private static String swapPiece(String piece, Set<String> words, Pattern excluded) {
        // The hit words are letters only, so they can go into the alternation unquoted. The match
        // is case-insensitive and bounded by word characters and dashes.
        Pattern noun = Pattern.compile(
                "(?i)(?<![\\w-])(" + String.join("|", words) + ")(?![\\w-])");
        StringBuilder out = new StringBuilder();
        Matcher tags = TAG.matcher(piece);
        int cursor = 0;
        while (true) {
            boolean more = tags.find();
            int end = more ? tags.start() : piece.length();
            String chunk = piece.substring(cursor, end);
            String unmasked = Py.unescape(chunk);
            String swapped = swap(unmasked, noun, excluded);
            // A chunk is re-escaped only if a swap changed it, so untouched text keeps its
            // original entity encoding.
            out.append(swapped.equals(unmasked) ? chunk : Py.escape(swapped, false));
            if (!more) {
                return out.toString();
            }
            out.append(tags.group());
            cursor = tags.end();
        }
    }

    /** Swap words outside excluded names and phrases, keeping a leading capital. */
    private static String swap(String prose, Pattern noun, Pattern excluded) {
        // A match that overlaps any excluded span is left alone.
        List<MatchResult> skip = excluded.matcher(prose).results().toList();
        Matcher words = noun.matcher(prose);
        StringBuilder out = new StringBuilder();
        while (words.find()) {
            if (skip.stream().anyMatch(n -> words.start() < n.end() && n.start() < words.end())) {
                continue;
            }
            String original = words.group(1);
            // The key is always found, because the pattern is built from NEUTRAL keys. Locale.ROOT
            // keeps the lowercasing independent of the default locale.
            String replacement = NEUTRAL.get(original.toLowerCase(Locale.ROOT));
            // Only the first letter is checked: "His" and "HIS" both become "Their".
            if (Character.isUpperCase(original.charAt(0))) {
                replacement = Character.toUpperCase(replacement.charAt(0))
                        + replacement.substring(1);
            }
            words.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        words.appendTail(out);
        return out.toString();
    }

    /** Banned phrases, clock times, hidden players, never-mention terms and floor words in the text. */
    public static List<String> textProblems(String text, Settings settings, Collection<String> roster) {
        return textProblems(text, settings, roster, lifted(settings));
    }

    static List<String> textProblems(String text, Settings settings, Collection<String> roster, Collection<String> suspended) {
        // Matching is bounded by letters only, so "% of" still matches in "50% of".
        String clean = " " + Py.lower(Py.collapse(text)) + " ";
        List<String> out = new ArrayList<>();
        // Without settings the default list applies, with chicken puns included and nothing
        // removed.
        List<String> banned = settings == null ? defaultBanned()
                : bannedPhrases(settings);
        for (String t : banned) {
            if (Pattern.compile("(?<![a-z])" + Pattern.quote(t) + "(?![a-z])").matcher(clean).find()) {
                out.add("\"" + t + "\"");
            }
        }
        // Only the first 20 banned-phrase hits are kept, in list order; the checks below are not
        // capped.
        List<String> firstHits = new ArrayList<>(out.subList(0, Math.min(20, out.size())));
        out = firstHits;
        // Runs on the unlowered text; CLOCK has its own case flag. "3 pm", "12:15" and "noon" all
        // match.
        if (CLOCK.matcher(text).find()) {
            out.add("time of day");
        }
        if (settings != null) {
            if (!WordGate.namesIn(text, settings.privacy().hidePlayers()).isEmpty()) {
                out.add("hidden player");
            }
            for (String m : StylePrompt.neverMention(settings)) {
                // Terms are lowercased and collapsed; empty terms and terms of more than four
                // words are skipped, and matches are bounded by letters and digits.
                String term = Py.lower(Py.collapse(m.strip()));
                if (!term.isEmpty() && term.split(" ").length <= 4
                        && Pattern.compile("(?<![a-z0-9])" + Pattern.quote(term) + "(?![a-z0-9])")
                        .matcher(clean).find()) {
                    out.add("never-mention (\"" + m.strip() + "\")");
                }
            }
        }
        out.addAll(GateC.problems(text, roster));
        boolean hasOwner = settings != null && settings.owner() != null
                && StylePrompt.hasOwner(settings);
        List<String> owned = hasOwner ? settings.owner().lore() : List.of();
        String first = hasOwner ? StylePrompt.owner(settings) : "";
        // The owner's lore and name let the floor check allow the owner's own words.
        List<String> floored = WordGate.floor(text, roster, owned, first, suspended);
        for (String p : floored) {
            String kind = WordGate.FLOOR_FAMILY.contains(p) ? "family" : "floor";
            out.add(kind + " (\"" + p + "\")");
        }
        Matcher ledger = MailDesk.FAMILY.matcher(WordGate.withoutNames(text, roster));
        // Seeded with the floor hits so that a word already reported isn't reported again, and
        // repeated ledger hits are listed once.
        Set<String> seen = new LinkedHashSet<>(floored);   // floor already counted once
        while (ledger.find()) {
            String hit = Py.lower(ledger.group()).replaceAll("\\s+", " ");
            if (seen.add(hit)) {
                out.add("family (\"" + hit + "\")");
            }
        }
        return out;
    }

    /** Bans that the tone settings lift. */
    public static Set<String> lifted(Settings settings) {
        Set<String> out = new HashSet<>();
        // With no settings or no tone, nothing is lifted.
        if (settings == null || settings.tone() == null) {
            return out;
        }
        String audience = settings.tone().audience();
        boolean savage = settings.tone().spice().equals("savage");
        // Each gate needs an exact string match. With audience "adults" and spice "savage", all
        // four groups are lifted; adults alone lifts only the drink words and emoji.
        if (savage && !audience.equals("all-ages")) {
            out.addAll(WordGate.TRASH_TALK);
        }
        if (savage && audience.equals("adults")) {
            out.addAll(WordGate.SUSPICION);
        }
        if (audience.equals("adults")) {
            out.addAll(WordGate.DRINK);
            out.addAll(WordGate.DRINK_EMOJI);
        }
        return out;
    }

    /**
     * Case-insensitive and dot-all; the lazy group ends each heading at its own closing tag.
     */
    private static final Pattern H3 = Pattern.compile("(?is)<h3[^>]*>(.*?)</h3>");

    /** The text of the h3 sections whose heading contains any of the given words. */
    static String sections(String body, String... prefixes) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = H3.matcher(body);
        java.util.List<int[]> bounds = new java.util.ArrayList<>();
        java.util.List<String> heads = new java.util.ArrayList<>();
        while (m.find()) {
            bounds.add(new int[]{m.start(), m.end()});
            // Headings are compared with tags removed and lowercased.
            heads.add(m.group(1).replaceAll("<[^>]+>", "").toLowerCase(java.util.Locale.ROOT));
        }
        for (int i = 0; i < bounds.size(); i++) {
            final int idx = i;
            // Matched by containment, so "Weekly Blotter" matches "blotter". A section runs from
            // the end of its heading to the next h3 or the end of the body, and text before the
            // first h3 is never included.
            if (Arrays.stream(prefixes).anyMatch(pre -> heads.get(idx).contains(pre))) {
                int end = i + 1 < bounds.size() ? bounds.get(i + 1)[0] : body.length();
                out.append(body, bounds.get(i)[1], end).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Used when settings are null: the always, chicken and time lists in that order.
     */
    private static List<String> defaultBanned() {
        List<String> out = new ArrayList<>(BANNED_ALWAYS);
        out.addAll(BANNED_CHICKEN);
        out.addAll(BANNED_TIME);
        return out;
    }

    /** The problems joined into one line. */
    public static String line(List<String> problems) {
        // Joined with single spaces; an empty list gives an empty string.
        return String.join(" ", problems);
    }

}
