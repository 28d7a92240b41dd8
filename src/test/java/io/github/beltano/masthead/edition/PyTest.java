/*
 * Exercises Py's HTML escaping, unescaping, rounding and number formatting, and PyJson's dumps,
 * dumpsCompact, strict loads, truthy and pyStr. Every expected value is a literal string or
 * number, so any change in rounding mode, quoting or separators shows up as a failed equality.
 */
package io.github.beltano.masthead.edition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Expected values are what python3 prints for the same calls. */
class PyTest {

    @Test
    void htmlEscapeAndUnescape() {
        String s = "<a href=\"x\">Tom & Jerry's</a>";
        // The one-argument escape also escapes both quote kinds, the apostrophe as &#x27;. Passing
        // false leaves quotes as they are.
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&#x27;s&lt;/a&gt;", Py.escape(s));
        assertEquals("&lt;b&gt; \"q\" 'a'", Py.escape("<b> \"q\" 'a'", false));
        assertEquals(s, Py.unescape(Py.escape(s)));
        // longest known name wins, legacy names need no ';', cp1252 and NUL fixes, unknown kept
        assertEquals("\u00acit; \u00a9 right \u00e9\u20ac\ufffd\ud83d\ude00&bogus; &lt;",
                Py.unescape("&notit; &copy right &eacute;&#x80;&#0;&#128512;&bogus; &amp;lt;"));
    }

    @Test
    void numbersFormatAsPython() {
        // Grouping applies to the digits only, with the minus sign kept in front.
        assertEquals("-9,876,543,210", Py.comma(new BigInteger("-9876543210")));
        // half-even on the exact binary value: 2.675 is a little under, 0.25 a true tie
        assertEquals("2.7 0.2 12,345.2", Py.comma1(2.675) + " " + Py.comma1(0.25) + " " + Py.comma1(12345.25));
        // Halves round to even (0.5 to 0, 2.5 to 2), and a small negative value keeps its sign as
        // "-0".
        assertEquals("0 2 -0", Py.fixed0(0.5) + " " + Py.fixed0(2.5) + " " + Py.fixed0(-0.4));
        // commaRound also rounds halves to even, 1234567.5 going up to the even 1,234,568 before
        // grouping.
        assertEquals("2 1,234,568", Py.commaRound(2.5) + " " + Py.commaRound(1234567.5));
        assertEquals(2.67, Py.round(2.675, 2));
        // Rounding -0.04 to one place yields negative zero, which repr prints as -0.0.
        assertEquals("-0.0", Py.repr(Py.round(-0.04, 1)));
        // repr switches to exponent form at 1e16 and for 1e-5, while 1e15 still prints in full
        // with ".0".
        assertEquals("0.30000000000000004 1000000000000000.0 1e+16 1e-05 12,345,678.9",
                Py.repr(0.1 + 0.2) + " " + Py.repr(1e15) + " " + Py.repr(1e16) + " " + Py.repr(1e-5)
                        + " " + Py.commaRepr(12345678.9));
    }

    @Test
    void dumpsKeepsNullsRawTextAndPythonFloats() {
        JsonObject o = new JsonObject();
        o.addProperty("name", "Zo\u00eb\u2028");
        o.add("gone", JsonNull.INSTANCE);
        o.addProperty("f", 1e16);
        o.addProperty("g", 2.0);
        o.addProperty("n", 7);
        JsonArray list = new JsonArray();
        list.add("tab\t\"q\"");
        list.add(0.1);
        o.add("list", list);
        // With false, non-ASCII characters and U+2028 stay raw while tab and quotes are escaped.
        // Nulls are kept, 1e16 prints as 1e+16, 2.0 keeps its ".0", and items are separated by ",
        // " and ": ".
        assertEquals("{\"name\": \"Zo\u00eb\u2028\", \"gone\": null, \"f\": 1e+16, \"g\": 2.0, \"n\": 7, "
                + "\"list\": [\"tab\\t\\\"q\\\"\", 0.1]}", PyJson.dumps(o, false));
        assertEquals("{\"name\":\"Zo\u00eb\u2028\",\"gone\":null,\"f\":1e+16,\"g\":2.0,\"n\":7,"
                + "\"list\":[\"tab\\t\\\"q\\\"\",0.1]}", PyJson.dumpsCompact(o));
        assertEquals("null", PyJson.dumpsCompact(null));
    }

    @Test
    void loadsIsStrict() {
        // Each input breaks strict JSON in one way, such as empty text, a trailing comma, a
        // leading zero, trailing content, a raw tab in a string, an unquoted key or a comment, and
        // must throw.
        for (String bad : List.of("", " ", "{", "[1,]", "'a'", "01", "1 2", "null x", "\"a\tb\"", "{a:1}", "// c\n1")) {
            assertThrows(IllegalArgumentException.class, () -> PyJson.loads(bad), bad);
        }
        // The 21-digit integer is kept exactly, and 1E+2 is read as the float 100.0.
        assertEquals("{\"a\": [1, 2.5, null, 100000000000000000000, 100.0]}",
                PyJson.dumps(PyJson.loads(" {\"a\":[1,2.5,null,100000000000000000000,1E+2]}\n"), false));
    }

    @Test
    void truthyAndPyStrOnNull() {
        assertEquals("None", PyJson.pyStr(JsonNull.INSTANCE));
        assertEquals("None", PyJson.pyStr(null));
        // null, false, zero, the empty string, the empty array and the empty object are all falsy,
        // while [null] is truthy because it is not empty.
        for (String falsy : List.of("null", "false", "0", "0.0", "\"\"", "[]", "{}")) {
            assertFalse(PyJson.truthy(PyJson.loads(falsy)), falsy);
        }
        assertTrue(PyJson.truthy(PyJson.loads("[null]")));
        // The string containing an apostrophe prints in double quotes while the key prints in
        // single quotes, and null and true print as None and True.
        assertEquals("[\"it's\", None, 2.5, True, {'k': 1e+16}]",
                PyJson.pyStr(PyJson.loads("[\"it's\", null, 2.5, true, {\"k\": 1e16}]")));
    }
}
