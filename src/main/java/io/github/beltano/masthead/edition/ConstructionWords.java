package io.github.beltano.masthead.edition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Phrase lists the construction-section editorial gates work from: literal words that must
 *  not appear, and the named-place list given to prompts (titles must not name one).
 */
public final class ConstructionWords {

    private ConstructionWords() {}

    // ---- the lists ---------------------------------------------------------------------
    public static final List<String> PLACE = List.of(
            "north", "south", "east", "west", "northern", "southern", "eastern", "western",
            "northeast", "northwest", "southeast", "southwest", "spawn", "near", "nearby",
            "next to", "next door", "beside", "neighbor", "neighbors", "neighbour", "neighbours",
            "across from", "close to", "far from", "blocks away", "down the road", "overlooking",
            "outskirts", "downtown", "coordinates");
    public static final List<String> TERRAIN = List.of(
            "biome", "desert", "jungle", "swamp", "badlands", "mesa", "savanna", "taiga",
            "tundra", "snowy", "frozen", "mushroom", "cherry", "mangrove", "mountain", "peak",
            "hill", "cliff", "valley", "river", "lake", "ocean", "sea", "beach", "coast", "shore",
            "island", "cave", "ravine", "underground", "underwater", "floating", "sky", "skyline",
            "clouds", "forest", "woods", "plains", "meadow", "grove", "snow", "ice", "pond",
            "waterfall", "harbor", "harbour", "reef");
    public static final List<String> STRUCTURE = List.of(
            "village", "monument", "stronghold", "mansion", "ancient city", "trial chamber",
            "outpost", "fortress", "bastion", "end city", "end dimension", "portal", "nether",
            "overworld", "highway", "hub");
    /** "the End" only as a proper name — lowercase "the end" stays legal in prose. */
    public static final List<String> CASE_SENSITIVE = List.of("the End");
    public static final List<String> RANKING = List.of(
            "tallest", "biggest", "largest", "highest", "widest", "longest", "smallest",
            "tiniest", "worst", "best build", "best house", "best base");
    public static final List<String> SCHEDULE = List.of(
            "behind schedule", "ahead of schedule", "overdue", "delayed", "delay", "delays",
            "deadline", "deadlines", "no end in sight", "any day now", "someday",
            "estimated completion", "completion date", "yet to be finished", "yet to be completed",
            "not yet finished", "not yet done", "isn't finished", "isn't done", "hasn't finished",
            "never finished", "still not", "finally", "at last", "took long enough",
            "about time", "never ending", "endless", "ever be done", "ever be finished",
            "never be done", "never be finished", "won't be done", "won't be finished",
            "snail's pace", "glacial", "still under construction", "holding its breath");
    public static final List<String> JUDGING;

    static {
        // judgment words followed by the schedule list, frozen
        List<String> judging = new ArrayList<>(List.of(
                "ugly", "eyesore", "monstrosity", "hideous", "abandoned", "unfinished", "incomplete",
                "stalled", "deserted", "unguarded", "nobody home", "gave up", "condemned",
                "violation", "illegal", "unpermitted", "rejected", "denied", "griefing", "griefed",
                "griefer", "slow", "boring", "not finished", "not done", "not complete",
                "half built", "half finished", "taking forever", "still building",
                "work in progress", "failed inspection", "not up to code", "up to code",
                "fined", "citation", "a mere", "barely", "only managed"));
        // Static initializers run in text order, so SCHEDULE must stay declared above this block.
        // Declared below it, SCHEDULE would still be null here and addAll would throw.
        judging.addAll(SCHEDULE);
        JUDGING = List.copyOf(judging);
    }

    /**
     * Banned in prompts and titles, but not part of gateWords.
     */
    public static final List<String> SECTION_ONLY =
            List.of("small", "structure", "unclassified", "classify", "classified",
                    "declined to classify");
    /**
     * Checked in titles only; not listed in the prompt text.
     */
    public static final List<String> GATE_C =
            List.of("chunk", "coord", "coords", "coordinates", "Y level");
    public static final List<String> BUILD_VERBS =
            List.of("built", "building", "construction", "project");
    public static final String NUMBER_WORDS =
            "zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|"
                    + "thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|"
                    + "thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|million";

    // ---- combined lists and matching ---------------------------------------------------

    /** PLACE, TERRAIN, STRUCTURE, RANKING and JUDGING in one new list. */
    public static List<String> gateWords() {
        // A new mutable list on every call, so callers can add to it without touching the frozen
        // constants. CASE_SENSITIVE stays out because it needs its own case-sensitive pattern.
        List<String> all = new ArrayList<>(PLACE);
        all.addAll(TERRAIN);
        all.addAll(STRUCTURE);
        all.addAll(RANKING);
        all.addAll(JUDGING);
        return all;
    }

    /** The banned phrases as comma-separated prompt text. */
    public static String promptList() {
        List<String> all = new ArrayList<>(PLACE);
        all.addAll(TERRAIN);
        all.addAll(STRUCTURE);
        for (String phrase : CASE_SENSITIVE) {
            // The suffix tells the writer the ban covers the dimension's name, not lowercase "the
            // end".
            all.add(phrase + " (the dimension)");
        }
        all.addAll(RANKING);
        all.addAll(JUDGING);
        all.addAll(SECTION_ONLY);
        return String.join(", ", all);
    }

    /** {@code true} when a title is non-empty and names no listed place, judgment or schedule claim. */
    public static boolean titleOk(String title) {
        List<String> all = new ArrayList<>(gateWords());
        all.addAll(SECTION_ONLY);
        all.addAll(GATE_C);
        // A null, blank or punctuation-only title fails here, before either matcher sees it. "the
        // End" gets its own case-sensitive pattern.
        return !normalizeHeading(title).isEmpty()
                && !regex(all, false).matcher(title).find()
                && !regex(CASE_SENSITIVE, true).matcher(title).find();
    }

    /**
     * One combined whole-word alternation, longest alternatives first, case-insensitive unless
     * {@code caseSensitive}. A space or hyphen in a phrase matches one optional space or hyphen;
     * an apostrophe matches an optional straight or curly one.
     */
    public static Pattern regex(List<String> phrases, boolean caseSensitive) {
        List<String> alternatives = new ArrayList<>();
        for (String phrase : phrases) {
            StringBuilder part = new StringBuilder();
            for (char c : phrase.toCharArray()) {
                // So "next to" matches "next to", "next-to" and "nextto".
                if (c == ' ' || c == '-') {
                    part.append("[\\s-]?");
                } else if (c == '\'') {
                    // So "isn't" matches "isnt", "isn't" and the curly form.
                    part.append("['\u2019]?");
                } else {
                    // Quoted one character at a time so regex metacharacters in a phrase stay
                    // literal.
                    part.append(Pattern.quote(String.valueOf(c)));
                }
            }
            alternatives.add(part.toString());
        }
        // Sorted by pattern length, longest first, so when two alternatives can both match at one
        // position the longer one is tried and reported. Ties keep list order.
        alternatives.sort((a, b) -> Integer.compare(b.length(), a.length()));
        // The lookarounds make each phrase match only as a whole word, so "hub" does not fire
        // inside "github". Only ASCII letters, digits and underscore count as word characters, and
        // CASE_INSENSITIVE on its own folds ASCII case only.
        return Pattern.compile(
                "(?<![A-Za-z0-9_])(?:" + String.join("|", alternatives) + ")(?![A-Za-z0-9_])",
                caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    /**
     * The listed phrase that {@code span} equals when both are compared ignoring case, spaces,
     * hyphens and apostrophes ("Ancient-City" gives <em>ancient city</em>); otherwise
     * {@code span} in lowercase.
     */
    public static String phraseOf(String span, List<String> phrases) {
        String key = span.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s-]", "").replace("\u2019", "").replace("'", "");
        for (String phrase : phrases) {
            // The listed phrases are spelled with straight apostrophes, so only those are stripped
            // here; curly ones in the span are stripped above.
            String candidate = phrase.toLowerCase(Locale.ROOT)
                    .replaceAll("[\\s-]", "").replace("'", "");
            if (candidate.equals(key)) {
                // The first listed phrase with an equal key wins.
                return phrase;
            }
        }
        return span.toLowerCase(Locale.ROOT);
    }

    // ---- the heading-match key ---------------------------------------------------------

    /**
     * Heading key: unescaped, lowercased, {@code &} turned into " and ", every character that is
     * not a letter, digit or space turned into a space, runs of whitespace collapsed and trimmed.
     */
    public static String normalizeHeading(String text) {
        String s = Py.unescape(text == null ? "" : text)
                .toLowerCase(Locale.ROOT).replace("&", " and ");
        // "Rock & Roll!" becomes "rock and roll". Underscores and other punctuation turn into
        // spaces.
        return s.replaceAll("[^\\p{L}\\p{Nd} ]", " ").replaceAll("\\s+", " ").strip();
    }
}
