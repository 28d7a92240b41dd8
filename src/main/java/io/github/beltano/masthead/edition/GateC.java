/*
 * Flags coordinate leaks in generated text. problems decodes entities, applies NFKC and masks
 * allow-listed player names. It then reports one "coordinates" entry if any NUMBERS pattern
 * matches, plus one entry per distinct keyword. Masking comes first so that a name such as "x12",
 * which the X/Z pattern would match, is not counted.
 */
package io.github.beltano.masthead.edition;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Gate C — a generated edition must not reveal coordinates / chunk / Y level.
 *  Leak if ANY one signal fires, after masking allow-listed player names. */
public final class GateC {
    private GateC() {}

    public static final List<String> WORDS = List.of("chunk", "coord", "coords", "coordinates", "Y level");

    /**
     * Matches an axis letter followed by spelled-out numbers, as in "y is twelve" or "x minus
     * forty"; the lookahead stops "zone" and "zones" from matching as "z" plus "one".
     */
    static final Pattern WORD_COORD = Pattern.compile(
            "(?i)\\b(?!zones?\\b)[xyz](?:\\b[\\s:=~-]*(?:(?:is|at|of|equals|was|to)\\b[\\s:=~-]*){0,2})?"
                    + "(?:(?:minus|negative)[\\s-]*)?"
                    + "(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen"
                    + "|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy"
                    + "|eighty|ninety|hundred|thousand|million|fourty){1,8}s?\\b");

    static final List<Pattern> NUMBERS = List.of(
            WORD_COORD,
            Pattern.compile("(?i)\\b[xyz]\\s*[:=]\\s*-?\\d{1,8}\\b"),
            Pattern.compile("(?<![\\d.,])(?<!\\d\\s)\\b[xXzZ]\\s?-?\\d{1,8}\\b"),
            Pattern.compile("\\(\\s*-?\\d{1,8}\\s*,\\s*-?\\d{1,8}(?:\\s*,\\s*-?\\d{1,8})?\\s*\\)"),
            Pattern.compile("(?<![\\w.,])-\\d{1,8}\\s*,\\s*-?\\d{1,8}|\\b\\d{1,8}\\s*,\\s*-\\d{1,8}"),
            Pattern.compile("(?i)\\bat\\s+-?\\d{1,8}\\s*,?\\s+-?\\d{1,8}\\b"),
            Pattern.compile("\\bY\\s?-?\\d{1,4}\\b"),
            Pattern.compile("-?\\d{1,8}\\s*/\\s*-?\\d{1,8}\\s*/\\s*-?\\d{1,8}"),
            Pattern.compile("(?<![\\d.,])-\\d{1,8}\\s+-?\\d{1,8}\\b|(?<![\\d.,])\\b\\d{1,8}\\s+-\\d{1,8}\\b"));

    static final Pattern KEYWORD = Pattern.compile("(?i)\\b(?:coords?|coordinates?|chunks?|y[\\s-]?levels?)\\b");

    /** Human-readable problems; empty == clean. */
    public static List<String> problems(String text, Collection<String> players) {
        String body = mask(Normalizer.normalize(Py.unescape(text), Normalizer.Form.NFKC), players);
        List<String> problems = new ArrayList<>();
        for (Pattern p : NUMBERS) {
            // The first matching pattern ends the loop, so at most one bare "coordinates" entry is
            // added.
            if (p.matcher(body).find()) { problems.add("coordinates"); break; }
        }
        Matcher km = KEYWORD.matcher(body);
        while (km.find()) {
            String word = km.group().toLowerCase(Locale.ROOT);
            // Any keyword starting with y is labelled "Y level", so "y-levels" and "Y level" share
            // one entry, while "chunk" and "chunks" stay separate.
            String label = word.startsWith("y") ? "Y level" : word;
            String problem = "coordinates (\"" + label + "\")";
            if (!problems.contains(problem)) problems.add(problem);
        }
        return problems;
    }

    /** Replace each allow-listed name (longest first, case-insensitive, word-bounded) with "Player". */
    static String mask(String text, Collection<String> players) {
        List<String> names = new ArrayList<>(players);
        // Longest names go first because the boundaries exclude only letters, digits and
        // underscore: with "Ann" and "Ann Lee" allowed, masking "Ann" first would leave "Player
        // Lee".
        names.sort((Comparator<String>) (a, b) -> Integer.compare(b.length(), a.length()));
        String out = text;
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            out = Pattern.compile(
                            "(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])",
                            Pattern.CASE_INSENSITIVE)
                    .matcher(out).replaceAll("Player");
        }
        return out;
    }
}
