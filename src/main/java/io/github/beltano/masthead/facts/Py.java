package io.github.beltano.masthead.facts;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import io.github.beltano.masthead.edition.PyJson;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Python built-ins the facts code is written against: capped file reads, json.loads that
 *  gives None, code-point lengths, f"{n:,}" and round() (half-even). */
final class Py {
    private Py() {}

    /** Python's whitespace (str.isspace, and \s in its patterns), as edition.Py has it. */
    private static final Pattern SPACE =
            Pattern.compile("[\\s\\x1c-\\x1f\\x85\\xa0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000]");
    private static final Pattern SPACES = Pattern.compile(SPACE.pattern() + "+");
    private static final Pattern NAME = Pattern.compile("\\.?[A-Za-z0-9_]{3,16}");
    private static final Pattern LINE_BREAK = Pattern.compile("\\r\\n|\\r|\\n");

    /** f"{n:,}" */
    static String commas(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    static boolean isName(String s) {
        return s != null && NAME.matcher(s).matches();
    }

    /** s[:n]: the first n code points, a surrogate pair never split. */
    static String head(String s, int n) {
        return s.substring(0, s.offsetByCodePoints(0, Math.min(n, len(s))));
    }

    /** len(s): code points, not UTF-16 chars. */
    static int len(String s) {
        return s.codePointCount(0, s.length());
    }

    /** At most max bytes of the file as UTF-8 (a cut character becomes U+FFFD); null when the
     *  file is missing or unreadable. */
    static String readCapped(Path p, int max) {
        try (InputStream in = Files.newInputStream(p)) {
            return new String(in.readNBytes(max), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** json.loads(text), or null where that would raise. */
    static JsonElement parse(String text) {
        try {
            return PyJson.loads(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The first maxLines lines of the file's first maxBytes bytes, split at \n, \r\n and \r;
     *  none when the file is missing. */
    static Iterable<String> lines(Path p, int maxBytes, int maxLines) {
        String text = readCapped(p, maxBytes);
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = LINE_BREAK.matcher(text);
        int start = 0;
        while (out.size() < maxLines && m.find()) {
            out.add(text.substring(start, m.start()));
            start = m.end();
        }
        if (out.size() < maxLines && start < text.length()) out.add(text.substring(start));
        return out;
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
            } else if (SPACE.matcher(Character.toString(cp)).matches()) {
                b.append(' ');
            }
        });
        // after the collapse the only whitespace left is single spaces, which strip() takes
        return head(SPACES.matcher(b).replaceAll(" ").strip(), n);
    }

    /** Whether any of the (lower-case) names stands in the text as a whole name, in any case. */
    static boolean mentions(String text, Set<String> names) {
        for (String name : names) {
            if (!name.isEmpty() && Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])",
                    Pattern.CASE_INSENSITIVE).matcher(text).find()) return true;
        }
        return false;
    }

    /** The number as JSON, an int staying an int and a float a float. */
    static JsonElement json(Number n) {
        return n == null ? JsonNull.INSTANCE : new JsonPrimitive(n);
    }

    /** round(x): half-even, so 2.5 gives 2. */
    static long round(double x) {
        return (long) Math.rint(x);
    }

    /** round(n): an int as it is, a float rounded half-even. */
    static Number round(Number n) {
        return n instanceof Double || n instanceof Float ? round(n.doubleValue()) : n;
    }

    /** round(x, 1): the exact binary value rounded half-even. */
    static double round1(double x) {
        if (!Double.isFinite(x)) return x;
        return Math.copySign(new BigDecimal(x).setScale(1, RoundingMode.HALF_EVEN).doubleValue(), x);
    }

    /** An int or a float, not a boolean; null is none. */
    static boolean isNumber(JsonElement e) {
        return PyJson.isNum(e);
    }

    /** The Python number: an int literal gives a Long (a BigInteger past long), a float a Double. */
    static Number number(JsonPrimitive p) {
        if (PyJson.isFloat(p)) return p.getAsDouble();
        BigInteger n = PyJson.bigInt(p);
        return n.bitLength() < 64 ? (Number) n.longValue() : n;
    }
}
