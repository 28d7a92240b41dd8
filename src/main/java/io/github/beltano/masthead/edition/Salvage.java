/*
 * Tries to recover an edition that failed its fact checks by re-checking it one block at a time.
 * The first h2 must pass on its own; then each p, li and tr block is checked with the nearest
 * preceding h3 in front of it. Failing rows are removed whole, and failing paragraphs and items
 * are cut to their passing sentences by cut. Afterwards, lists and tables left empty are removed,
 * and an h3 left empty is allowed only if it is the construction heading. A null result means no
 * salvage: nothing failed, more than MAX_DROPS blocks failed, a heading was left empty, too many
 * words were lost, or the rebuilt text still fails as a whole.
 */
package io.github.beltano.masthead.edition;

import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rescues an edition that failed its fact checks: blocks (paragraphs, list items, table rows) that
 * fail are cut down to their passing sentences or dropped, and the rest of the paper is kept.
 */
public final class Salvage {
    private Salvage() {}

    /** The most blocks that may fail before the edition is given up. */
    static final int MAX_DROPS = 4;

    /**
     * Copies the text between blocks unchanged and rebuilds only the blocks, tracking the end of
     * the last block in last.
     */
    public static String drop(JsonObject data, String html, LocalDate today, Settings settings) {
        if (html == null || html.isBlank()) {
            return null;
        }
        Matcher opener = H2.matcher(html);
        // Only the first h2 in the text is checked; a missing one ends salvage just like a failing
        // one.
        if (!opener.find() || !FactCheck.problems(data, opener.group(), today, settings).isEmpty()) {
            return null;  // without a clean opening headline there is nothing to salvage
        }
        StringBuilder out = new StringBuilder();
        Matcher block = BLOCK.matcher(html);
        int last = 0;
        int dropped = 0;
        while (block.find()) {
            out.append(html, last, block.start());
            // the heading this block stands under, so what it cites is read as shown
            String heading = "";
            // The search is limited to text before this block, and each later match overwrites
            // heading, so the nearest preceding h3 wins; blocks before any h3 are checked with no
            // heading.
            Matcher section = H3.matcher(html).region(0, block.start());
            while (section.find()) {
                heading = section.group() + "\n";
            }
            if (FactCheck.problems(data, heading + block.group(), today, settings).isEmpty()) {
                out.append(block.group());
            } else if (++dropped > MAX_DROPS) {
                return null;
            } else if (!block.group(1).equalsIgnoreCase("tr")) {
                out.append(cut(data, heading, block.group(), block.group(1), today, settings));
            }
            last = block.end();
        }
        // Appends everything after the final block, including closing tags of lists and tables.
        out.append(html.substring(last));
        // nothing failed, so there is nothing to salvage
        if (dropped == 0) {
            return null;
        }
        // remove lists and tables left empty by the cuts, then headings with nothing under them
        String cleaned = EMPTY_TABLE.matcher(out.toString()
                        .replaceAll("(?is)<(ul|ol)\\b[^>]*>\\s*</\\1>", ""))
                .replaceAll("");
        Matcher barren = EMPTY_H3.matcher(cleaned);
        // Without settings or a construction section the banner is empty, and then any empty
        // heading ends salvage.
        String banner = settings == null || settings.construction() == null
                ? "" : ConstructionWords.normalizeHeading(settings.construction().title());
        // only the construction section's heading may be left empty
        while (barren.find()) {
            // An empty h3 whose normalized text does not contain the normalized construction title
            // means a whole section was lost, so the salvage is abandoned.
            if (banner.isEmpty() || !ConstructionWords.normalizeHeading(
                    Py.stripTags(barren.group(), " ")).contains(banner)) {
                return null;
            }
        }
        String result = EMPTY_H3.matcher(cleaned).replaceAll("");
        // keep at least three quarters of the words, and the result must pass the checks as a whole
        if (words(result) * 4 < words(html) * 3 || !FactCheck.problems(data, result, today, settings).isEmpty()) {
            return null;
        }
        return result;
    }

    /** An h3 with no content before the next h3 or the end of the text. */
    private static final Pattern EMPTY_H3 =
            Pattern.compile("(?is)<h3\\b[^>]*>[^<]*(?:<(?!/h3)[^>]*>[^<]*)*</h3>\\s*(?=<h3\\b|\\z)");
    /**
     * Group 1 holds the slash of a closing tag, group 2 the tag name and group 3 the slash of a
     * self-closing tag.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z0-9]+)\\b[^>]*?(/?)>");
    /** A paragraph, list item or table row, whole. */
    private static final Pattern BLOCK = Pattern.compile("(?is)<(p|li|tr)\\b[^>]*>.*?</\\1>");
    /**
     * Matches a table with no td anywhere inside it; the tempered dot stops at the first closing
     * table tag.
     */
    private static final Pattern EMPTY_TABLE = Pattern.compile("(?is)<table\\b[^>]*>(?:(?!<td\\b|</table>).)*</table>");
    private static final Pattern H3 = Pattern.compile("(?is)<h3\\b[^>]*>.*?</h3>");
    private static final Pattern H2 = Pattern.compile("(?is)<h2\\b[^>]*>.*?</h2>");

    /**
     * Takes the inner text between the first '>' and the last "</", splits it into sentences, and
     * checks each one alone, wrapped in the same tag name under the heading. The kept sentences
     * are rejoined with single spaces; an empty string means the block is dropped.
     */
    private static String cut(JsonObject data, String heading, String block, String tag, LocalDate today,
            Settings settings) {
        int open = block.indexOf('>') + 1;
        int close = block.lastIndexOf("</");
        // No '>' at all makes open 0, and a closing tag found before the opening one's end leaves
        // no inner text.
        if (open <= 0 || close < open) {
            return "";
        }
        StringBuilder kept = new StringBuilder();
        int dropped = 0;
        for (String sentence : WordGate.sentences(block.substring(open, close))) {
            // a sentence with unbalanced tags cannot be cut out safely
            if (!balanced(sentence)) {
                return "";
            }
            // a sentence right after a dropped one may not open with a word pointing back into it
            boolean clean = dropped == 0
                    || !LEANS.matcher(Py.stripTags(sentence, " ").strip()).find();
            boolean survived = clean
                    && FactCheck.problems(data, heading + "<" + tag + ">" + sentence + "</" + tag + ">",
                    today, settings).isEmpty();
            if (survived) {
                kept.append(kept.isEmpty() ? "" : " ").append(sentence.strip());
            }
            // Only the sentence immediately before matters: one surviving sentence resets the
            // flag.
            dropped = survived ? 0 : 1;
        }
        if (kept.isEmpty()) {
            return "";
        }
        // The original opening tag, attributes included, and the closing tag are kept around the
        // surviving sentences.
        return block.substring(0, open) + kept + block.substring(close);
    }

    /** Words at a sentence's front that lean on the sentence before it. */
    private static final Pattern LEANS =
            Pattern.compile("^\\W*(?:he|she|they|them|their|his|her|it|its|that|this|those|these|which)\\b",
                    Pattern.CASE_INSENSITIVE);

    /** Whether every tag opened in the fragment is closed in order; br and self-closing tags are ignored. */
    private static boolean balanced(String fragment) {
        // Pushes each opening tag and pops on each closing one, so "<b>x</i>" and "<b>x" are both
        // unbalanced while "<br>" and "<img/>" are skipped.
        ArrayDeque<String> open = new ArrayDeque<>();
        Matcher tag = TAG.matcher(fragment);
        while (tag.find()) {
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            if (name.equals("br") || !tag.group(3).isEmpty()) {
                continue;
            }
            if (tag.group(1).isEmpty()) {
                open.push(name);
            } else if (open.isEmpty() || !open.pop().equals(name)) {
                return false;
            }
        }
        return open.isEmpty();
    }

    /**
     * Counts whitespace-separated runs after tags are replaced with spaces; empty or tag-only text
     * counts 0.
     */
    private static int words(String html) {
        String text = Py.stripTags(html, " ").trim();
        return text.isEmpty() ? 0 : text.split("\\s+").length;
    }
}
