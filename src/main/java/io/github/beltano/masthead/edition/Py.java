package io.github.beltano.masthead.edition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Python built-ins the edition code is written against: html.escape / html.unescape,
 *  str.strip / splitlines / lower with Python's whitespace, code-point lengths, and the number
 *  formats of f-strings and float repr. */
final class Py {
    private Py() {}

    /** Python's whitespace (str.isspace, and \s in its patterns): the class MailDesk spells out. */
    private static final Pattern SPACE =
            Pattern.compile("[\\s\\x1c-\\x1f\\x85\\xa0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000]");
    private static final Pattern SPACES = Pattern.compile(SPACE.pattern() + "+");
    private static final Pattern NAME = Pattern.compile("\\.?[A-Za-z0-9_]{3,16}");
    private static final Pattern TAG = Pattern.compile("<[^>]+>");
    // str.splitlines breaks at these; "\r\n" is one break
    private static final Pattern LINE_BREAK =
            Pattern.compile("\\r\\n|[\\n\\r\\x0b\\x0c\\x1c-\\x1e\\x85\\u2028\\u2029]");
    // html.unescape's pattern: numeric references, then up to 32 characters of a name
    private static final Pattern CHARREF =
            Pattern.compile("&(#[0-9]+;?|#[xX][0-9a-fA-F]+;?|[^\\t\\n\\f <&#;]{1,32};?)");
    // what html.unescape puts for &#x80; to &#x9f; (windows-1252, its holes kept as they are)
    private static final String CP1252 = "\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030"
            + "\u0160\u2039\u0152\u008d\u017d\u008f\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014"
            + "\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";

    /** The HTML5 named references, made from Python's html.entities.html5: one per line, the
     *  name (with its ";" where the name has one) and the code points of its text in hex. */
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        try (InputStream in = Py.class.getResourceAsStream("/html-entities.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.split(" ");
                StringBuilder text = new StringBuilder();
                for (int i = 1; i < parts.length; i++) text.appendCodePoint(Integer.parseInt(parts[i], 16));
                ENTITIES.put(parts[0], text.toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** html.escape(s): & first, then < > and both quotes. */
    static String escape(String s) {
        return escape(s, true);
    }

    /** html.escape(s, quote): the quotes are left alone when quote is false. */
    static String escape(String s, boolean quote) {
        s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return quote ? s.replace("\"", "&quot;").replace("'", "&#x27;") : s;
    }

    /** html.unescape: numeric and named references as HTML5 reads them, unknown names kept. */
    static String unescape(String s) {
        if (s.indexOf('&') < 0) return s;
        return CHARREF.matcher(s).replaceAll(m -> Matcher.quoteReplacement(charref(m.group(1))));
    }

    private static String charref(String s) {
        if (s.charAt(0) == '#') {
            boolean hex = s.charAt(1) == 'x' || s.charAt(1) == 'X';
            BigInteger big = new BigInteger(s.substring(hex ? 2 : 1, s.length() - (s.endsWith(";") ? 1 : 0)),
                    hex ? 16 : 10);
            int num = big.bitLength() > 31 ? Integer.MAX_VALUE : big.intValue();
            if (num == 0) return "\ufffd";
            if (num == 0x0d) return "\r";
            if (num >= 0x80 && num <= 0x9f) return CP1252.substring(num - 0x80, num - 0x7f);
            if (num >= 0xd800 && num <= 0xdfff || num > 0x10ffff) return "\ufffd";
            // controls, noncharacters and U+xFFFE/U+xFFFF of every plane give nothing
            if (num <= 0x08 || num == 0x0b || num >= 0x0e && num <= 0x1f || num >= 0x7f && num <= 0x9f
                    || num >= 0xfdd0 && num <= 0xfdef || (num & 0xfffe) == 0xfffe) return "";
            return Character.toString(num);
        }
        String text = ENTITIES.get(s);
        if (text != null) return text;
        // the longest known name at the start wins: "&notit;" reads as "¬it;"
        for (int x = s.length() - 1; x > 1; x--) {
            text = ENTITIES.get(s.substring(0, x));
            if (text != null) return text + s.substring(x);
        }
        return "&" + s;
    }

    /** Every tag replaced by repl. */
    static String stripTags(String s, String repl) {
        return TAG.matcher(s).replaceAll(Matcher.quoteReplacement(repl));
    }

    /** re.sub(r"\s+", " ", s): each whitespace run becomes one space; the ends are kept. */
    static String collapse(String s) {
        return SPACES.matcher(s).replaceAll(" ");
    }

    static String strip(String s) {
        int start = 0;
        while (start < s.length() && isSpace(s.charAt(start))) start++;
        return rstrip(s.substring(start));
    }

    static String rstrip(String s) {
        int end = s.length();
        while (end > 0 && isSpace(s.charAt(end - 1))) end--;
        return s.substring(0, end);
    }

    private static boolean isSpace(char c) {
        return SPACE.matcher(String.valueOf(c)).matches();
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** s[:n]: the first n code points, a surrogate pair never split. */
    static String head(String s, int n) {
        return s.substring(0, s.offsetByCodePoints(0, Math.min(n, len(s))));
    }

    /** len(s): code points, not UTF-16 chars. */
    static int len(String s) {
        return s.codePointCount(0, s.length());
    }

    static boolean isName(String s) {
        return s != null && NAME.matcher(s).matches();
    }

    /** As Mailroom.clean: the section sign and control, format, private-use and unassigned code
     *  points dropped (whitespace among them becomes a space), whitespace collapsed and stripped;
     *  then cut to n code points. */
    static String clean(String s, int n) {
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(cp -> {
            int type = Character.getType(cp);
            if (cp != 0x00A7 && type != Character.CONTROL && type != Character.FORMAT
                    && type != Character.PRIVATE_USE && type != Character.UNASSIGNED) {
                b.appendCodePoint(cp);
            } else if (cp < 0x10000 && isSpace((char) cp)) {
                b.append(' ');
            }
        });
        return head(strip(collapse(b.toString())), n);
    }

    /** str.splitlines(): no empty last line, and "" gives no lines. */
    static List<String> splitlines(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = LINE_BREAK.matcher(s);
        int start = 0;
        while (m.find()) {
            out.add(s.substring(start, m.start()));
            start = m.end();
        }
        if (start < s.length()) out.add(s.substring(start));
        return out;
    }

    /** chr(cp).isalnum(): letters, and digits of every kind. */
    static boolean isAlnum(int cp) {
        int type = Character.getType(cp);
        return Character.isLetterOrDigit(cp) || type == Character.LETTER_NUMBER || type == Character.OTHER_NUMBER;
    }

    /** f"{n:,}" */
    static String comma(long n) {
        return grouped(Long.toString(n));
    }

    /** f"{n:,}" */
    static String comma(BigInteger n) {
        return grouped(n.toString());
    }

    /** f"{x:,.1f}" */
    static String comma1(double x) {
        return grouped(fixed(x, 1));
    }

    /** f"{round(x):,}" */
    static String commaRound(double x) {
        return comma(roundInt(x));
    }

    /** format(x, ","): repr with its whole part grouped. */
    static String commaRepr(double x) {
        return grouped(repr(x));
    }

    /** f"{x:.0f}" */
    static String fixed0(double x) {
        return fixed(x, 0);
    }

    /** Commas between the thousands of the leading digits, after any minus sign. */
    private static String grouped(String s) {
        int start = s.startsWith("-") ? 1 : 0;
        int end = start;
        while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') end++;
        StringBuilder b = new StringBuilder(s);
        for (int i = end - 3; i > start; i -= 3) b.insert(i, ',');
        return b.toString();
    }

    /** f"{x:.nf}": the exact binary value rounded half-even, the sign kept on a zero. */
    private static String fixed(double x, int places) {
        if (!Double.isFinite(x)) return repr(x);
        String digits = new BigDecimal(x).setScale(places, RoundingMode.HALF_EVEN).abs().toPlainString();
        return (Math.copySign(1.0, x) < 0 ? "-" : "") + digits;
    }

    /** float.__repr__: the shortest digits that read back the same; fixed notation from 1e-4 up
     *  to below 1e16 (".0" on whole numbers), otherwise "1e+16", "1.5e-05". */
    static String repr(double x) {
        if (Double.isNaN(x)) return "nan";
        if (Double.isInfinite(x)) return x > 0 ? "inf" : "-inf";
        String sign = Math.copySign(1.0, x) < 0 ? "-" : "";
        // Double.toString gives the shortest round-trip digits (JDK 19 on)
        BigDecimal d = new BigDecimal(Double.toString(Math.abs(x))).stripTrailingZeros();
        String digits = d.unscaledValue().toString();
        int exponent = digits.length() - 1 - d.scale();
        if (exponent < -4 || exponent >= 16) {
            return sign + digits.charAt(0) + (digits.length() > 1 ? "." + digits.substring(1) : "")
                    + (exponent < 0 ? "e-" : "e+") + (Math.abs(exponent) < 10 ? "0" : "") + Math.abs(exponent);
        }
        String plain = d.toPlainString();
        return sign + plain + (plain.contains(".") ? "" : ".0");
    }

    /** round(x, nd): the exact binary value rounded half-even, so round(2.675, 2) is 2.67. */
    static double round(double x, int nd) {
        if (!Double.isFinite(x)) return x;
        return Math.copySign(new BigDecimal(x).setScale(nd, RoundingMode.HALF_EVEN).doubleValue(), x);
    }

    /** round(x): half-even to a whole number, unbounded as a Python int. */
    static BigInteger roundInt(double x) {
        return new BigDecimal(x).setScale(0, RoundingMode.HALF_EVEN).toBigInteger();
    }

    /** "May 3", or "3 May" in British English. */
    static String monthDay(LocalDate day, boolean british) {
        String month = day.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        return british ? day.getDayOfMonth() + " " + month : month + " " + day.getDayOfMonth();
    }

    /** The dateline: "Sunday, May 3, 2026", or "Sunday 3 May 2026" in British English. */
    static String dayLabel(LocalDate day, boolean british) {
        String weekday = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        return british ? weekday + " " + monthDay(day, true) + " " + day.getYear()
                : weekday + ", " + monthDay(day, false) + ", " + day.getYear();
    }
}
