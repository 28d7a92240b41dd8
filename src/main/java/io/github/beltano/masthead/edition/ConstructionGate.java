package io.github.beltano.masthead.edition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.construction.Features;
import io.github.beltano.masthead.construction.Kinds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks edition prose for construction wording and coordinates.
 */
public final class ConstructionGate {
    private ConstructionGate() {}

    /** Screen the prose only when construction is enabled and printed. */
    public static boolean on(Settings settings) {
        // Null settings count as off.
        return settings != null && settings.features().construction() && settings.construction().print();
    }

    /** The season-total keys that are player names. */
    static List<String> names(JsonObject facts) {
        List<String> usable = new ArrayList<>();
        for (String n : PyJson.objOf(facts, "season_totals").keySet()) {
            if (Py.isName(n)) {
                usable.add(n);
            }
        }
        return usable;
    }

    /** Replace each player name with Player, longest names first. */
    public static String mask(String text, Collection<String> names) {
        List<String> ordered = new ArrayList<>(names);
        // Longest first, so a shorter name cannot replace a word inside a longer multi-word name
        // before that longer name is masked.
        ordered.sort((a, b) -> Integer.compare(b.length(), a.length()));
        String safe = text;
        for (String name : ordered) {
            // Explicit word-character lookarounds rather than \b, so names that begin or end with
            // a non-word character still match as whole words.
            safe = Pattern.compile("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])")
                    .matcher(safe)
                    .replaceAll("Player");
        }
        return safe;
    }

    /** Gate C: any coordinate shape, or any position or judging word. */
    public static List<String> coordinates(String text) {
        List<String> hits = new ArrayList<>();
        for (Pattern p : NUMERIC) {
            if (p.matcher(text).find()) {
                hits.add("coordinates");
                // All numeric shapes together yield at most one unquoted "coordinates" problem;
                // REWRITE_NOTE explains that bare form.
                break;
            }
        }
        LinkedHashSet<String> words = new LinkedHashSet<>();
        Matcher m = KEYWORDS.matcher(text);
        while (m.find()) {
            words.add(ConstructionWords.phraseOf(m.group(), ConstructionWords.GATE_C));
        }
        if (!words.isEmpty()) {
            hits.add("coordinates (" + quoted(words) + ")");
        }
        return hits;
    }

    /**
     * Every Gate B problem in {@code html}: the scoped Construction section,
     * then any other paragraph that names a builder together with a build.
     */
    public static List<String> problems(JsonObject facts, String html, Settings settings) {
        List<String> names = names(facts);
        String heading = settings.construction().title();
        List<String> out = new ArrayList<>();
        Pattern thing = thing(facts, settings.construction().detail());
        int[] span = section(html, heading);
        if (span != null) {
            // Player names are masked before scanning, so a name that contains a gate word is not
            // reported.
            String body = mask(text(html.substring(span[0], span[1])), names);
            LinkedHashSet<String> found = words(body, true, thing);
            if (!found.isEmpty()) {
                // The "construction section" prefix is what sectionOnly() and recover() test for,
                // so the two must change together.
                out.add("construction section (" + quoted(found) + ")");
            }
        }
        out.addAll(mentions(facts, html, span, settings, names, thing));
        return out;
    }

    /** The day's printed build words after a quantifier, or null when there are none. */
    static Pattern thing(JsonObject facts, String level) {
        Set<String> seen = new HashSet<>();
        JsonObject block = PyJson.objOf(facts, "construction");
        for (String key : List.of("entries", "survey")) {
            for (JsonElement entryRaw : PyJson.arr(block.get(key))) {
                JsonObject e = PyJson.obj(entryRaw);
                String k = PyJson.strOr(e.get("kind"), null);
                if (k != null) {
                    seen.add(Kinds.display(k));
                }
                for (JsonElement featureRaw : PyJson.arr(e.get("features"))) {
                    JsonObject ft = PyJson.obj(featureRaw);
                    seen.add(PyJson.strOr(ft.get("of"), ""));
                    seen.add(PyJson.strOr(ft.get("for"), ""));
                }
            }
        }
        List<String> hit = new ArrayList<>();
        // Iterating ALLOWED keeps its order and admits only words that are both present today and
        // printed.
        for (String word : ALLOWED) {
            if (seen.contains(word) && printsAt(word, level)) {
                hit.add(word);
            }
        }
        if (hit.isEmpty()) {
            return null;
        }
        // Flag 2 is Pattern.CASE_INSENSITIVE. Group 1 keeps the quantifier so words() can rewrite
        // "a farm" as "a Kind", while the place lookbehind leaves "at a farm" unrewritten and
        // still reported.
        return Pattern.compile("(?<![A-Za-z0-9_])"
                + "(?<!\\b(?:at|near|by|beside|over|under|into|onto|inside|behind|"
                + "above|below|next to|toward|towards|around|past|from|off|across|"
                + "through|beyond|within|atop|along|against|outside)\\s)"
                + "((?:an?|for|\\d[\\d,]*)\\s+)"
                + ConstructionWords.regex(hit, false).pattern(), 2);
    }

    /** True when a build of this kind or feature prints at these settings. */
    private static boolean printsAt(String word, String level) {
        for (String k : Kinds.ALL) {
            if (Kinds.display(k).equals(word)) {
                // A kind prints only when Kinds.shown leaves it unchanged at this level.
                return k.equals(Kinds.shown(k, level));
            }
        }
        for (Map.Entry<String, String[]> e : Features.WORDS.entrySet()) {
            if (word.equals(e.getValue()[0]) || word.equals(e.getValue()[1])
                    || word.equals(Features.counted(e.getKey(), 1))) {
                // A feature matches by either of its words or by its count-of-one form, and prints
                // when a single one survives Features.shown.
                return !Features.shown(List.of(new Features.F(e.getKey(), 1)), level).isEmpty();
            }
        }
        // Words that are neither a kind nor a feature count as not printed.
        return false;
    }

    /** One problem per prose paragraph that names a build and an entry outside the section. */
    private static List<String> mentions(JsonObject facts, String html, int[] span,
                                         Settings settings, List<String> names, Pattern thing) {
        JsonObject block = PyJson.objOf(facts, "construction");
        List<String> builders = new ArrayList<>();
        List<String> builtBy = new ArrayList<>();
        List<List<String>> paired = new ArrayList<>();
        for (JsonElement raw0 : PyJson.arr(block.get("entries"))) {
            if (!raw0.isJsonObject()) {
                continue;
            }
            JsonObject e = raw0.getAsJsonObject();
            String name = PyJson.pyStr(e.get("name"));
            if (e.get("name") != null && !e.get("name").isJsonNull()) {
                builtBy.add(name);
            }
            List<String> v = new ArrayList<>(ConstructionWords.BUILD_VERBS);
            String kindWord = kindWord(PyJson.pyStr(e.get("kind")), StylePrompt.chickenTheme(settings));
            if (kindWord != null) {
                v.add(kindWord);
            }
            for (JsonElement builderRaw : PyJson.arr(e.get("builders"))) {
                builders.add(PyJson.pyStr(builderRaw));
                // Each builder gets its own entry in paired at the same index, so builders.get(i)
                // always goes with paired.get(i); builders of one entry share one verb list.
                paired.add(v);
            }
        }
        // An empty construction block yields no mentions; the loop above has added nothing in that
        // case.
        if (block.isEmpty()) {
            return List.of();
        }
        String rest = otherStrings(facts);
        String want = ConstructionWords.normalizeHeading(settings.construction().title());
        Pattern permit = Pattern.compile("(?i)(?<![A-Za-z0-9_])(?:permit|commission)(?![A-Za-z0-9_])");
        List<String> out = new ArrayList<>();
        String heading = "Front page";
        Matcher m = BLOCK.matcher(html);
        while (m.find()) {
            String tag = m.group(1).toLowerCase(Locale.ROOT);
            if (tag.equals("h2") || tag.equals("h3")) {
                String cleaned = ConstructionWords.normalizeHeading(m.group(2))
                        .replaceAll("\\d", "")
                        .replaceAll("\\s+", " ")
                        .strip();
                // Digits are stripped and the label is capped at 40 characters. Blocks before the
                // first h2 or h3 are labelled "Front page".
                heading = cleaned.length() > 40 ? cleaned.substring(0, 40) : cleaned;
            }
            // A block that starts inside the section was already checked by problems(). The
            // heading above is still updated first, so labels stay correct after the section.
            if (span != null && m.start() >= span[0] && m.start() < span[1]) {
                continue;
            }
            String raw = m.group(2);
            String plain = text(raw);
            List<String> parts = new ArrayList<>();
            // The whole paragraph is checked when it says permit or commission, repeats the
            // section heading, or contains an entry name as a case-insensitive substring;
            // otherwise only matching sentences are checked.
            boolean whole = permit.matcher(plain).find()
                    || ConstructionWords.normalizeHeading(plain).contains(want);
            for (String name : builtBy) {
                if (!name.isEmpty() && plain.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                    whole = true;
                }
            }
            if (whole) {
                parts.add(plain);
            } else {
                // A sentence counts when it names the builder and has a build verb or the entry's
                // kind word, or names the builder and says placed, placing or blocks. A sentence
                // matched for several builders is added again, but the word set removes repeats.
                List<String> cut = sentences(raw);
                for (int i = 0; i < builders.size(); i++) {
                    if (hasWord(plain, builders.get(i))) {
                        Pattern verb = ConstructionWords.regex(paired.get(i), false);
                        for (String s : cut) {
                            boolean builds = hasWord(s, builders.get(i))
                                    && Pattern.compile("(?i)\\b(?:placed|placing|blocks)\\b").matcher(s).find();
                            if ((hasWord(s, builders.get(i)) && verb.matcher(s).find()) || builds) {
                                parts.add(s);
                            }
                        }
                    }
                }
            }
            LinkedHashSet<String> words = new LinkedHashSet<>();
            for (String part : parts) {
                words.addAll(words(mask(part, names), false, thing));
            }
            // A word that also appears among the other fact strings is dropped. Only "the End" is
            // matched case-sensitively here, matching the case-sensitive check in words().
            words.removeIf(w -> ConstructionWords.regex(List.of(w), w.equals("the End"))
                    .matcher(rest).find());
            if (!words.isEmpty()) {
                out.add("construction mention in \"" + heading + "\" (" + quoted(words) + ")");
            }
        }
        return out;
    }

    /** The kind as it must not appear in edition prose, or null. */
    static String kindWord(String kind, boolean theme) {
        String w = Kinds.display(kind);
        switch (w) {
            // Farm words are allowed under the chicken theme. Base and nether portal are never
            // flagged as kind words.
            case "farm", "auto farm" -> { return theme ? null : "farm"; }
            case "base", "nether portal" -> { return null; }
            case "animal pen" -> { return "pen"; }
            case "redstone machine" -> { return "redstone"; }
            case "chicken farm" -> { return theme ? null : w; }
            default -> { return w; }
        }
    }

    private static List<String> allowed() {
        List<String> out = new ArrayList<>();
        for (String k : Kinds.ALL) {
            out.add(Kinds.display(k));
        }
        for (Map.Entry<String, String[]> e : Features.WORDS.entrySet()) {
            String[] w = e.getValue();
            out.add(w[0]);
            out.add(Features.counted(e.getKey(), 1));
            if (w[1] != null) {
                out.add(w[1]);
            }
        }
        List<String> usable = new ArrayList<>();
        for (String w : out) {
            // Only words the gate pattern would catch are kept, without repeats and in first-seen
            // order.
            if (GATE_W.matcher(w).find() && !usable.contains(w)) {
                usable.add(w);
            }
        }
        return List.copyOf(usable);
    }

    private static boolean hasWord(String hay, String name) {
        return Pattern.compile("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])")
                .matcher(hay).find();
    }

    /**
     * Gate words found in {@code text}, after quantified build words are
     * replaced by Kind; section checks also report section-only words and
     * underscored identifiers.
     */
    private static LinkedHashSet<String> words(String text, boolean section, Pattern thing) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        String scan = text;
        if (thing != null) {
            // Quantified printed build words are rewritten first so they do not trip the gate
            // words; "for 3 farms" becomes "for 3 Kind" when farm is in the pattern.
            scan = thing.matcher(scan).replaceAll("$1Kind");
        }
        Matcher m = GATE_W.matcher(scan);
        while (m.find()) {
            found.add(ConstructionWords.phraseOf(m.group(), WORDS));
        }
        if (GATE_W_CASE.matcher(scan).find()) {
            found.add("the End");
        }
        if (section) {
            Matcher s = SECTION.matcher(scan);
            while (s.find()) {
                found.add(ConstructionWords.phraseOf(s.group(), ConstructionWords.SECTION_ONLY));
            }
            // Lowercase snake_case identifiers such as "iron_golem" are reported; "Iron_Golem" is
            // not.
            Matcher u = UNDERSCORE.matcher(scan);
            while (u.find()) {
                found.add(u.group());
            }
        }
        return found;
    }

    /** Every string value in the facts outside construction and mailbag_candidates, one per line. */
    private static String otherStrings(JsonObject facts) {
        StringBuilder out = new StringBuilder();
        collect(facts, out, true);
        return out.toString();
    }

    private static void collect(JsonElement node, StringBuilder out, boolean top) {
        if (node == null || node.isJsonNull()) {
            return;
        }
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : node.getAsJsonObject().entrySet()) {
                // Only the top-level construction and mailbag_candidates keys are skipped; nested
                // keys with those names are still read. Numbers and booleans are ignored.
                if (top && (e.getKey().equals("construction") || e.getKey().equals("mailbag_candidates"))) {
                    continue;
                }
                collect(e.getValue(), out, false);
            }
        } else if (node.isJsonArray()) {
            for (JsonElement item : node.getAsJsonArray()) {
                collect(item, out, false);
            }
        } else if (node.getAsJsonPrimitive().isString()) {
            out.append(node.getAsString()).append('\n');
        }
    }

    /** The gate's construction words. */
    private static final List<String> WORDS = ConstructionWords.gateWords();
    private static final Pattern GATE_W = ConstructionWords.regex(WORDS, false);
    /** Kind and feature words that the gate words would otherwise catch. */
    public static final List<String> ALLOWED = allowed();
    /** Lookbehind rejecting a place word right before a match. */
    private static final String PLACE_BEFORE = "(?<!\\b(?:at|near|by|beside|over|under|"
            + "into|onto|inside|behind|above|below|next to|toward|towards|around|past|"
            + "from|off|across|through|beyond|within|atop|along|against|outside)\\s)";
    private static final Pattern GATE_W_CASE = ConstructionWords.regex(ConstructionWords.CASE_SENSITIVE, true);
    private static final Pattern SECTION = ConstructionWords.regex(ConstructionWords.SECTION_ONLY, false);
    private static final Pattern BLOCK = Pattern.compile(
            "(?is)<(h2|h3|p|li|td)\\b[^>]*>(.*?)</\\1\\s*>");
    private static final Pattern UNDERSCORE = Pattern.compile(
            "(?<![A-Za-z0-9_])[a-z0-9]+(?:_[a-z0-9]+)+(?![A-Za-z0-9_])");

    /** Number shapes that read as coordinates. */
    private static final List<Pattern> NUMERIC = List.of(
            // A number tagged by an axis: x:420, Z=77.
            Pattern.compile("(?i)\\b[xyz]\\s*[:=]\\s*-?\\d{1,8}\\b"),
            // An axis letter fused onto a number, not after a digit, comma or point: X266, Z 69.
            Pattern.compile("(?<![\\d.,])(?<!\\d\\s)\\b[xXzZ]\\s?-?\\d{1,8}\\b"),
            Pattern.compile("\\(\\s*-?\\d{1,8}\\s*,\\s*-?\\d{1,8}(?:\\s*,\\s*-?\\d{1,8})?\\s*\\)"),
            Pattern.compile("(?<![\\w.,])-\\d{1,8}\\s*,\\s*-?\\d{1,8}"
                    + "|\\b\\d{1,8}\\s*,\\s*-\\d{1,8}"),
            Pattern.compile("(?i)\\bat\\s+-?\\d{1,8}\\s*,?\\s+-?\\d{1,8}\\b"),
            Pattern.compile("\\bY\\s?-?\\d{1,4}\\b"),
            // Three numbers joined by slashes.
            Pattern.compile("-?\\d{1,8}\\s*/\\s*-?\\d{1,8}\\s*/\\s*-?\\d{1,8}"),
            // Two numbers separated by whitespace, one of them negative.
            Pattern.compile("(?<![\\d.,])-\\d{1,8}\\s+-?\\d{1,8}\\b"
                + "|(?<![\\d.,])\\b\\d{1,8}\\s+-\\d{1,8}\\b"),
            GateC.WORD_COORD
    );

    private static final Pattern KEYWORDS = ConstructionWords.regex(ConstructionWords.GATE_C, false);

    /** An h2 or h3 heading and its text. */
    private static final Pattern H = Pattern.compile("(?is)<(h2|h3)\\b[^>]*>(.*?)</\\1\\s*>");

    /** Explains the problem strings to a model rewriting the page. */
    public static final String REWRITE_NOTE =
            "Problems starting with \"construction\", and \"coordinates\" problems that show"
            + " a word in brackets, quote the exact words to remove. A \"coordinates\""
            + " problem with no quoted word means a number written in one of the shapes"
            + " the hard lines forbid (a number right after x, y or z, three numbers"
            + " joined by slashes, the word at followed by two numbers, numbers in"
            + " parentheses or with minus signs): rewrite every number next to its word."
            + " Coordinates, place words and judging or ranking words are not allowed in"
            + " anything about a build. A \"construction mention in\" problem names the"
            + " heading of the part where it was found; fix that sentence there (it"
            + " mentions a builder together with a build). Describe builds only through"
            + " their fields.";

    private static String quoted(Collection<String> words) {
        List<String> wrapped = new ArrayList<>();
        for (String w : words) {
            wrapped.add("\"" + w + "\"");
        }
        return String.join(", ", wrapped);
    }

    /**
     * The bracketed pieces of the problem strings, joined without repeats:
     * {@code construction section ("Bat")} → {@code "Bat"}.
     */
    public static String words(List<String> problems) {
        Set<String> quoted = new LinkedHashSet<>();
        for (String p : problems) {
            // Takes the text from the first '(' to the last ')', so "construction section (\"a\",
            // \"b\")" gives "\"a\", \"b\"". A problem with no brackets adds nothing.
            int a = p.indexOf('(');
            int b = p.lastIndexOf(')');
            if (a >= 0 && b > a) {
                quoted.add(p.substring(a + 1, b));
            }
        }
        return String.join(", ", quoted);
    }

    /**
     * The sentences of an HTML fragment, split at line breaks and after
     * ., !, ? or ;.
     */
    public static List<String> sentences(String fragment) {
        List<String> out = new ArrayList<>();
        for (String piece : fragment.split("(?i)<br\\s*/?>")) {
            // Splits after ., !, ? or ; only when whitespace or the end follows, so "Built a farm.
            // Then left" gives two sentences but "3.5" stays whole.
            for (String s : text(piece).split("(?<=[.!?;])(?:\\s+|$)")) {
                if (!s.isBlank()) {
                    out.add(s.strip());
                }
            }
        }
        return out;
    }

    /** Plain text of a fragment with whitespace collapsed. */
    private static String text(String fragment) {
        return HtmlClean.checkText(fragment).replaceAll("\\s+", " ").strip();
    }

    /**
     * Span [start, end) of the section opened by an h3 whose normalized text
     * contains {@code heading}, or null when absent. The section ends at the
     * next h2, or at the next h3 other than the permit tracker or architecture
     * critic.
     */
    static int[] section(String html, String heading) {
        String want = ConstructionWords.normalizeHeading(heading);
        // An empty heading would be contained in every heading, so it matches nothing instead.
        if (want.isEmpty()) {
            return null;
        }
        Matcher m = H.matcher(html);
        int start = -1;
        while (m.find()) {
            String text = ConstructionWords.normalizeHeading(m.group(2));
            if (start < 0) {
                // Only an h3 can open the section, and the heading itself falls inside the span.
                // Permit tracker and architecture critic subheads stay inside it; any other h3, or
                // any h2, closes it. With no closer the section runs to the end of the page.
                if (m.group(1).equalsIgnoreCase("h3") && text.contains(want)) {
                    start = m.start();
                }
            } else if (m.group(1).equalsIgnoreCase("h2")
                    || !text.contains("permit tracker") && !text.contains("architecture critic")) {
                return new int[]{start, m.start()};
            }
        }
        return start < 0 ? null : new int[]{start, html.length()};
    }

    /** True when the problem was found in the construction section itself. */
    public static boolean sectionOnly(String site) {
        return site.startsWith("construction section");
    }

    /**
     * The page with its construction section cut out.
     */
    public static String dropSection(String html, String heading) {
        int[] span = section(html, heading);
        return span == null ? html : html.substring(0, span[0]) + html.substring(span[1]);
    }

    /**
     * The tempered dot keeps each match inside a single p or li. Matches are replaced with a space
     * so the text on either side does not fuse.
     */
    private static final Pattern BUILD_COPY = Pattern.compile(
            "(?is)<(p|li)\\b[^>]*>(?:(?!</\\1\\s*>).)*?"
            + "(?:permit\\s*#|days of building|one build|first home|blew up part of their own)"
            + "(?:(?!</\\1\\s*>).)*?</\\1\\s*>");

    /**
     * The page with its construction section and its build-descriptive
     * paragraphs outside that section cut out.
     */
    public static String withoutBuilds(String html, String heading) {
        return BUILD_COPY.matcher(dropSection(html, heading)).replaceAll(" ");
    }

    /**
     * The page with its construction section dropped when every leftover
     * problem sits inside that section, or null otherwise.
     */
    public static String recover(List<String> leftover, String html, String heading) {
        // An empty leftover list also returns null rather than the page.
        if (leftover.isEmpty() || !leftover.stream().allMatch(ConstructionGate::sectionOnly)) {
            return null;
        }
        return dropSection(html, heading);
    }

    /**
     * Whether a salvage of {@code html} kept its construction section whole or dropped it whole:
     * a section with some of its lines cut fails. Always true when the gate is off.
     */
    public static boolean sectionKept(Settings settings, String html, String salvaged) {
        if (!on(settings)) {
            return true;
        }
        int[] before = section(html, settings.construction().title());
        int[] after = section(salvaged, settings.construction().title());
        return before == null || after == null
                || html.substring(before[0], before[1]).equals(salvaged.substring(after[0], after[1]));
    }

    /**
     * Whether the facts carry construction entries that the printed paper has no construction
     * section for. Always false when the gate is off.
     */
    public static boolean storiesLeftOut(Settings settings, JsonObject facts, String html) {
        return on(settings) && !PyJson.arr(PyJson.objOf(facts, "construction").get("entries")).isEmpty()
                && (html == null || section(html, settings.construction().title()) == null);
    }

}
