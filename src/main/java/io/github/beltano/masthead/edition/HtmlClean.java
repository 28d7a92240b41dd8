package io.github.beltano.masthead.edition;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The two allow-lists for AI text, run on what the model said.
 *  HTML: a tag survives only if it is in the list, reduced to exactly that kind.
 *  REPLY: paragraphs and plain emphasis only — no headings, tables, images, scripts. */
public final class HtmlClean {
    private HtmlClean() {}

    public static final Set<String> ALLOWED = Set.of("h2", "h3", "p", "ul", "ol", "li", "strong",
            "em", "table", "thead", "tbody", "tr", "th", "td", "blockquote", "br");
    public static final Set<String> REPLY_ALLOWED = Set.of("p", "strong", "em", "br");

    /** Sanitized HTML: allowed tags kept (normalized/bare), text re-escaped;
     *  unknown/disallowed tags dropped (content of SKIP is removed too); everything else
     *  rendered as entity-escaped text. Format characters are dropped, except ZWJ between
     *  emoji and tag characters following an emoji. */
    public static String clean(String html) {
        // A new Cleaner per call, because run keeps state in it that is never reset.
        return new Cleaner(ALLOWED).run(html);
    }

    /** Same cleaner with the narrower reply list. */
    public static String cleanReply(String html) {
        return new Cleaner(REPLY_ALLOWED).run(html);
    }

    /** Inline emphasis tags, removed without a gap so words stay whole. */
    private static final Pattern INLINE =
            Pattern.compile("(?i)</?(?:em|strong)\\s*/?>");

    /** Plain text for checks: inline tags removed, other tags replaced by a space,
     *  entities decoded, format characters dropped. */
    public static String checkText(String text) {
        // Emphasis goes first so "<em>wo</em>rd" stays one word. Other tags become a space so
        // block text does not run together.
        text = INLINE.matcher(text).replaceAll("");
        text = Py.stripTags(text, " ");
        text = Py.unescape(text);
        // Unlike dropFormat, this removes every format character, emoji ZWJ included.
        return FORMAT.matcher(text).replaceAll("");
    }

    /** checkText, then whitespace collapsed and stripped. */
    public static String text(String text) {
        return Py.strip(Py.collapse(checkText(text)));
    }

    // content inside these elements is dropped
    private static final Set<String> SKIP =
            Set.of("script", "style", "iframe", "object", "svg", "math",
                    "template", "head", "title");
    // raw-text elements: content runs until the matching end tag, entities not decoded
    private static final Set<String> CDATA =
            Set.of("script", "style", "xmp", "iframe", "noembed", "noframes");
    // raw-text elements whose content has entities decoded
    private static final Set<String> RCDATA =
            Set.of("textarea", "title");

    /** Unicode format characters (category Cf). */
    static final Pattern FORMAT = Pattern.compile("\\p{Cf}");

    /** Drops format characters, keeping ZWJ between two emoji and tag characters after an emoji. */
    static String dropFormat(String value) {
        if (!FORMAT.matcher(value).find()) return value;
        var out = new StringBuilder(value.length());
        // Walks by code point, since tag characters are supplementary and take two chars.
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            int len = Character.charCount(cp);
            if (Character.getType(cp) == Character.FORMAT) {
                boolean keep = false;
                if (cp == 0x200d) {                      // ZWJ joins emoji sequences
                    int before = i > 0 ? value.codePointBefore(i) : -1;
                    int after = i + len < value.length() ? value.codePointAt(i + len) : -1;
                    keep = emoji(before) && emoji(after);
                } else if (cp >= 0xe0020 && cp <= 0xe007f) {  // tag character bound to an emoji
                    // A tag character is kept after an emoji or after another tag character, so a
                    // whole tag sequence survives.
                    keep = i > 0 && (emoji(value.codePointBefore(i))
                            || (value.codePointBefore(i) >= 0xe0020 && value.codePointBefore(i) <= 0xe007f));
                }
                if (keep) out.appendCodePoint(cp);
            } else {
                out.appendCodePoint(cp);
            }
            i += len;
        }
        return out.toString();
    }

    private static boolean emoji(int codepoint) {
        if (codepoint < 0) return false;
        // A rough emoji test: any So symbol, plus VS16 and the skin-tone modifiers, which are not
        // in So.
        return Character.getType(codepoint) == Character.OTHER_SYMBOL
                || codepoint == 0xfe0f || (codepoint >= 0x1f3fb && codepoint <= 0x1f3ff);
    }

    private static final class Cleaner {
        final Set<String> allowed;
        final StringBuilder out = new StringBuilder();
        final Deque<String> open = new ArrayDeque<>();

        Cleaner(Set<String> allowed) {
            this.allowed = allowed;
        }
        int skip = 0;                 // depth inside SKIP elements
        String cdataElem = null;      // raw-text element content runs to its end tag
        boolean escapable = true;     // decode entities in text
        Pattern cdataEnd = null;      // end tag of the current raw-text element

        void startTag(String name) {
            // Tags on neither list are dropped but their text is kept. Allowed tags are rewritten
            // bare, so attributes never reach the output.
            if (!allowed.contains(name) && !SKIP.contains(name)) return;
            if (SKIP.contains(name)) { skip++; return; }
            if (allowed.contains(name) && skip == 0) {
                out.append('<').append(name).append('>');
                if (!name.equals("br")) open.push(name);
            }
        }

        void endTag(String name) {
            if (!allowed.contains(name) && !SKIP.contains(name)) return;
            // Clamped at zero so a stray closing SKIP tag cannot leave skip negative, which would
            // drop all later text.
            if (SKIP.contains(name)) { skip = Math.max(0, skip - 1); return; }
            if (!allowed.contains(name) || name.equals("br") || skip != 0) return;
            // Closing a tag also closes every element opened inside it: with p then em open,
            // "</p>" writes "</em></p>", so the output stays nested.
            if (!open.contains(name)) return;                  // not open: nothing to close
            String top;
            do {                                               // close what is open, in order
                if (open.isEmpty()) return;
                top = open.pop();
                out.append("</").append(top).append('>');
            } while (!top.equals(name));
        }

        void data(String text) {
            if (skip != 0) return;
            out.append(Py.escape(dropFormat(text), false));
        }

        String result() {
            // Closing the leftovers keeps the output balanced even when the input ends inside
            // elements.
            while (!open.isEmpty()) {          // close whatever still open, deepest first
                out.append("</").append(open.pop()).append('>');
            }
            return out.toString();
        }

        String run(String html) {
            int i = 0;
            int n = html.length();
            while (true) {
                int j;
                if (cdataElem == null) {
                    j = html.indexOf('<', i);
                    if (j < 0) {
                        // a trailing bare '&' may be half an entity and is held back
                        int ampersand = html.lastIndexOf('&');
                        // A final '&' at or after i, among the last 34 chars, with no whitespace
                        // or ';' after it, stops the loop. The input is complete, so the text from
                        // i on is emitted before stopping.
                        if (ampersand >= Math.max(i, n - 34) && !hasSpaceOrSemi(html, ampersand)) {
                            data(Py.unescape(html.substring(i)));
                            break;
                        }
                        j = n;
                    }
                } else {
                    Matcher matcher = cdataEnd.matcher(html);
                    if (!matcher.find(i)) break;               // missing end tag: the rest is dropped
                    j = matcher.start();
                }
                if (i < j) {
                    // Normal text has entities decoded here and is escaped again in data; raw-text
                    // content is passed undecoded.
                    if (escapable) data(Py.unescape(html.substring(i, j)));
                    else data(html.substring(i, j));
                }
                i = j;
                if (i == n) break;
                int next;
                if (i + 1 < n && isAsciiLetter(html.charAt(i + 1))) {
                    next = parseStartTag(html, i);
                } else if (html.startsWith("</", i)) {
                    next = parseEndTag(html, i);
                } else if (html.startsWith("<!--", i)) {
                    next = parseComment(html, i);
                } else if (html.startsWith("<?", i)) {
                    next = findAfter(html, '>', i + 2);
                } else if (html.startsWith("<!", i)) {
                    next = parseDeclaration(html, i);
                } else {
                    if (i + 1 >= n) break;  // a literal '<' at the end is dropped
                    data("<");
                    next = i + 1;
                }
                // -1 marks an unterminated tag, comment or declaration, and the rest of the input
                // is dropped.
                if (next < 0) break;
                i = next;
            }
            return result();
        }

        private static boolean hasSpaceOrSemi(String text, int start) {
            for (int i = start; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == ' ' || c == ';')
                    return true;
            }
            return false;
        }

        private static int findAfter(String text, char delimiter, int from) {
            int position = text.indexOf(delimiter, from);
            return position < 0 ? -1 : position + 1;
        }

        private int parseComment(String html, int i) {
            int n = html.length();
            for (int j = i + 4; j < n; j++) {
                if (!html.startsWith("--", j)) continue;
                if (html.startsWith("-->", j)) return j + 3;
                if (html.startsWith("--!>", j)) return j + 4;
            }
            // Checked only when no later "-->" or "--!>" is found. An unterminated comment drops
            // the rest of the input.
            if (html.startsWith(">", i + 4)) return i + 5;     // abrupt end: <!-->
            if (html.startsWith("->", i + 4)) return i + 6;    // abrupt end: <!--->
            return -1;
        }

        private int parseDeclaration(String html, int i) {
            // CDATA section content is skipped, not emitted.
            if (html.startsWith("<![CDATA[", i)) {
                int end = html.indexOf("]]>", i + 9);
                return end < 0 ? -1 : end + 3;
            }
            if (html.length() >= i + 9
                    && html.substring(i, i + 9).toLowerCase(Locale.ROOT).equals("<!doctype")) {
                return findAfter(html, '>', i + 9);
            }
            if (html.startsWith("<![", i)) return findAfter(html, '>', i + 3);
            return findAfter(html, '>', i + 2);
        }

        private int parseStartTag(String html, int i) {
            int[] located = locateTagEnd(html, i + 1);
            int end = located[0];
            boolean selfClosing = located[1] == 1;
            if (end <= 0 || html.charAt(end - 1) != '>') {
                return -1;                                     // unterminated tag
            }
            String name = tagName(html, i + 1);
            // "<p/>" yields "<p></p>", and "<svg/>" raises and lowers skip, so nothing after it is
            // hidden. A self-closing raw-text tag never enters raw-text mode.
            if (selfClosing) {
                // self-closing: opened and closed at once
                startTag(name);
                endTag(name);
            } else {
                startTag(name);
                // Raw-text mode is entered whether or not the tag is allowed, so "<xmp>" content
                // is emitted as undecoded text and never parsed as tags.
                if (CDATA.contains(name) || name.equals("plaintext")) {
                    setCdata(name, false);
                } else if (RCDATA.contains(name)) {
                    setCdata(name, true);
                }
            }
            return end;
        }

        private int parseEndTag(String html, int i) {
            if (html.indexOf('>', i + 2) < 0) return -1;       // eof: whole tail is the tag
            if (i + 2 < html.length() && isAsciiLetter(html.charAt(i + 2))) {
                int end = locateTagEnd(html, i + 2)[0];
                if (html.charAt(end - 1) != '>') return -1;
                endTag(tagName(html, i + 2));
                // a close tag ends any raw-text state
                cdataElem = null;
                escapable = true;
                cdataEnd = null;
                return end;
            }
            if (html.startsWith(">", i + 2)) return i + 3;     // empty close: "</>"
            return findAfter(html, '>', i + 2);                // bogus comment to the first '>'
        }

        /**
         * The end pattern needs whitespace, '/' or '>' after the name and ignores case, so
         * "</scriptx" does not end a script element.
         */
        private void setCdata(String name, boolean escapableRawText) {
            cdataElem = name;
            escapable = escapableRawText;
            // "plaintext" runs to the end of the input
            cdataEnd = name.equals("plaintext") ? Pattern.compile("\\z")
                    : Pattern.compile("</" + Pattern.quote(name) + "(?=[\\t\\n\\r\\f />])",
                    Pattern.CASE_INSENSITIVE);
        }

        private static boolean isAsciiLetter(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }
        private static boolean ws(char c) {
            return c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == ' ';
        }

        private static String tagName(String text, int nameStart) {
            int nameEnd = nameStart + 1;
            while (nameEnd < text.length() && !ws(text.charAt(nameEnd)) && text.charAt(nameEnd) != '/'
                    && text.charAt(nameEnd) != '>') nameEnd++;
            return Py.lower(text.substring(nameStart, nameEnd));
        }

        /** Scans from the tag name to the end of the tag.
         *  Returns int[]{index of the char after the tag's close, 1 iff the tag ends in a '/'
         *  that is not part of an unquoted attribute value}. */
        private static int[] locateTagEnd(String html, int pos) {
            int n = html.length();
            int i = pos + 1;          // the name always holds one char after "<"
            while (i < n && !ws(html.charAt(i)) && html.charAt(i) != '/' && html.charAt(i) != '>') i++;
            boolean unquotedEnd = false;
            while (i < n && (ws(html.charAt(i)) || html.charAt(i) == '/')) i++;
            while (i < n) {
                char prev = html.charAt(i - 1);
                char ch = html.charAt(i);
                // an attribute starts only after a quote, whitespace or '/'
                if (!(prev == '\'' || prev == '"' || ws(prev) || prev == '/') || ws(ch) || ch == '/' || ch == '>') {
                    break;
                }
                // attribute name: any run of anything but whitespace / = / > / '/'
                i++;
                while (i < n && !ws(html.charAt(i)) && html.charAt(i) != '/' && html.charAt(i) != '=' && html.charAt(i) != '>') i++;
                unquotedEnd = false;
                int gap = i;
                while (gap < n && ws(html.charAt(gap))) gap++;
                if (gap < n && html.charAt(gap) == '=') {
                    int valueStart = gap + 1;
                    int afterEquals = valueStart;
                    while (valueStart < n && ws(html.charAt(valueStart))) valueStart++;   // pre-value whitespace
                    int valueEnd = -1;
                    boolean bareValue = false;
                    if (valueStart < n && (html.charAt(valueStart) == '\'' || html.charAt(valueStart) == '"')) {
                        int close = html.indexOf(html.charAt(valueStart), valueStart + 1);
                        if (close >= 0) valueEnd = close + 1;
                        else if (valueStart > afterEquals) {           // unclosed quote after whitespace
                            // An unclosed quote after whitespace leaves the value empty. Scanning
                            // resumes before the quote, which then starts the next attribute name.
                            valueEnd = valueStart - 1; bareValue = true;
                        }
                    } else {
                        int bare = valueStart;                         // unquoted value runs to > or whitespace
                        while (bare < n && html.charAt(bare) != '>' && !ws(html.charAt(bare))) bare++;
                        valueEnd = bare; bareValue = true;
                    }
                    if (valueEnd >= 0) {
                        i = valueEnd;
                        // A non-empty unquoted value takes a following '/' as its own, so "<a
                        // href=x/>" is not self-closing. "<a href=x />" is, since skipping
                        // whitespace resets the flag.
                        unquotedEnd = bareValue && valueEnd > valueStart;
                    }
                }
                while (i < n && (ws(html.charAt(i)) || html.charAt(i) == '/')) { i++; unquotedEnd = false; }
            }
            boolean selfClosing = false;
            if (i < n && html.charAt(i) == '>') {
                selfClosing = !unquotedEnd && html.charAt(i - 1) == '/';
                i++;
            }
            return new int[]{i, selfClosing ? 1 : 0};
        }
    }
}
