/*
 * Turns upstream HTML into a JSON edition. build walks the h2, h3, p and li elements in document
 * order. The first non-empty h2 becomes the title, each later heading starts a section, and
 * paragraphs and list items go into the newest section. txt reduces each fragment to plain text
 * first. Each award slot takes the stats "awards" entry over the "sniffs" one, and the section and
 * printed lists are capped before the document is returned.
 */
package io.github.beltano.masthead.edition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds one game edition document from upstream HTML, the game stats and the printed list. */
public final class GameEdition {
    private GameEdition() {}

    static final Pattern BLOCK = Pattern.compile(
            "<(h2|h3|p|li)>(.*?)</\\1>", Pattern.DOTALL);
    public static final int PARA_MAX = 2000;
    private static final Pattern ASTRAL = Pattern.compile(
            "[\\x{10000}-\\x{10FFFF}\\x{FE0F}\\x{200D}\\x{00A7}]");

    /** Plain text: tags and entities removed, astral chars, VS16, ZWJ and section signs dropped, whitespace collapsed. */
    static String txt(String s) {
        s = Py.stripTags(s, "");               // tags removed without a gap
        s = Py.unescape(s);
        s = ASTRAL.matcher(s).replaceAll("");
        return Py.strip(Py.collapse(s));
    }

    public static JsonObject build(Settings settings, LocalDate date, JsonObject stats,
                                   String html, String labelHtml, boolean ai, JsonArray printed) {
        String title = "";
        JsonArray blocks = new JsonArray();
        Matcher m = BLOCK.matcher(html);
        while (m.find()) {
            String tag = m.group(1);
            String t = Py.head(txt(m.group(2)), PARA_MAX);
            // Fragments that are empty after txt, such as an emoji-only heading, are skipped, so
            // they neither become the title nor open a section.
            if (t.isEmpty()) continue;
            // A paragraph holding only one strong element, such as
            // "<p><strong>Scores</strong></p>", is dropped when the next non-whitespace input
            // begins with "<table".
            if (tag.equals("p") && m.group(2).strip().matches("<strong>[^<]*</strong>")) {
                int tail = m.end();
                if (html.substring(tail).stripLeading().startsWith("<table")) continue; // bold caption of a table
            }
            if (tag.equals("h2") && title.isEmpty()) { title = Py.head(t, 80); continue; }
            if (tag.equals("h2") || tag.equals("h3")) {
                JsonObject b = new JsonObject();
                b.addProperty("h", Py.head(t, 60));
                b.add("p", new JsonArray());
                blocks.add(b);
                continue;
            }
            // Text before any heading goes into a section with an empty heading:
            // "<p>Hi</p><h3>News</h3><li>a</li>" gives {h:"",p:["Hi"]} and {h:"News",p:["- a"]}.
            if (blocks.isEmpty()) {
                JsonObject b = new JsonObject(); b.addProperty("h", ""); b.add("p", new JsonArray());
                blocks.add(b);
            }
            JsonArray pp = blocks.get(blocks.size() - 1).getAsJsonObject().getAsJsonArray("p");
            pp.add((tag.equals("li") ? "- " : "") + t);
        }
        JsonObject awards = PyJson.objOf(stats, "awards");
        JsonObject sniffs = PyJson.objOf(stats, "sniffs");
        JsonObject doc = new JsonObject();
        doc.addProperty("date", date.toString());
        doc.addProperty("label", Py.head(txt(labelHtml), 60));
        doc.addProperty("title", title.isEmpty() ? settings.paper().name() : title);
        doc.addProperty("ai", ai);
        // The awards entry is used when PyJson.truthy accepts it, else the sniffs entry; award
        // then yields a null element unless the value is an object with a truthy winner.
        doc.add("coolest", award(first(awards.get("golden_egg"), sniffs.get("coolest"))));
        doc.add("most_sus", award(first(awards.get("headless_chicken"), sniffs.get("most_sus"))));
        JsonArray secs = new JsonArray();
        // With ai set, one slot is left for the note appended below, so there are never more than
        // 20 sections.
        int cap = ai ? 19 : 20;
        for (int i = 0; i < Math.min(cap, blocks.size()); i++) secs.add(blocks.get(i));
        JsonObject note = new JsonObject();
        note.addProperty("h", ""); note.add("p", new JsonArray());
        note.getAsJsonArray("p").add("Written by an AI from this server's game stats. "
                + "Numbers are checked; jokes are jokes.");
        if (ai) secs.add(note);
        doc.add("sections", secs);
        JsonArray printedOut = new JsonArray();
        if (printed != null) {
            // Only the first 60 printed entries are copied, and a null list gives an empty array.
            for (int i = 0; i < Math.min(60, printed.size()); i++) printedOut.add(printed.get(i));
        }
        doc.add("printed", printedOut);
        return doc;
    }

    private static JsonElement first(JsonElement a, JsonElement b) {
        return PyJson.truthy(a) ? a : b;
    }

    private static JsonElement award(JsonElement a) {
        if (!PyJson.truthy(a) || !a.isJsonObject() || !PyJson.truthy(a.getAsJsonObject().get("winner")))
            return PyJson.nul();
        JsonObject o = new JsonObject();
        o.addProperty("winner", Py.head(PyJson.pyStr(a.getAsJsonObject().get("winner")), 16));
        JsonArray reasons = new JsonArray();
        JsonArray src = PyJson.arr(a.getAsJsonObject().get("reasons"));
        // Only the first three reasons are kept, each run through txt before Py.head with 120.
        for (int i = 0; i < Math.min(3, src.size()); i++)
            reasons.add(Py.head(txt(PyJson.pyStr(src.get(i))), 120));
        o.add("reasons", reasons);
        return o;
    }
}
