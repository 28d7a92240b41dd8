/*
 * Builds the edition's static HTML pages as strings: a front page around the edition article with
 * back issues and an owner season card, a Player Cards page, a Town Survey page of registered
 * builds, and an owner debrief page. Every page starts with head(), which emits the document
 * start, favicon, title, font faces and page CSS but leaves the style element open, so each caller
 * must append "</style></head>" itself. Player data flows from the stats map through cardRows,
 * which computes page-unit values and ranks, into cards, which renders them. writeFonts copies the
 * bundled fonts to the relative paths that FONT_CSS points at.
 */
package io.github.beltano.masthead.edition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.construction.Kinds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

/** Static HTML pages: the front page, Player Cards, the Town Survey and the owner file. */
public final class Pages {
    /**
     * Footer that index uses when its voiced flag is true; index appends an "Updated" clause after
     * it.
     */
    public static final String AI_FOOTER = "Written by an AI from this server's game stats. "
        + "Numbers are checked; jokes are jokes.";
    /**
     * Footer that index uses for unvoiced editions, followed by the same "Updated" clause.
     */
    public static final String PLAIN_FOOTER = "Written from this server's game stats.";

    public static final String INDEX_FILE = "index.html";
    /**
     * Relative link target of the front page's Player Cards link, so the players page has to be
     * written under this name beside the front page.
     */
    public static final String PLAYERS_FILE = "players.html";
    /**
     * Relative target of both the front-page owner card link and the owner's player card link, so
     * the owner page has to sit in the same directory under this name.
     */
    public static final String OWNER_FILE = "owner.html";

    /**
     * No instances: every member is static.
     */
    private Pages() {}

    // ==================================================================
    // Shared styles

    /** Styles shared by the front page, Player Cards and the Town Survey. */
    static final String PAGE_CSS = """

        :root{--bg:#e4e8ee;--surface:#f5f7fa;--fg:#1a1e26;--muted:#566070;--line:#c7cdd6;--diamond:#0d6e7d;--gold:#855c00;--redstone:#b3261e;
        --display:"Masthead Digits","Pixelify Sans","Courier New",monospace;--body:"Atkinson Hyperlegible",system-ui,sans-serif;--data:"JetBrains Mono",ui-monospace,monospace}
        @media (prefers-color-scheme: dark){:root{--bg:#14171c;--surface:#1d2128;--fg:#e8ebf0;--muted:#9aa4b3;--line:#2e343e;--diamond:#52d7e6;--gold:#f2c14e;--redstone:#ff6b5e;color-scheme:dark}}
        body{margin:0;background:var(--bg);color:var(--fg);font:16px/1.6 var(--body)}
        .wrap{max-width:680px;margin:0 auto;padding:28px 16px 64px;display:grid;gap:18px}
        h1,h2,h3{font-family:var(--display);font-weight:600;line-height:1.2;margin:0;text-wrap:balance}
        h1{font-size:clamp(28px,6vw,42px)} h2{font-size:24px;color:var(--diamond)} h3{font-size:18px;margin-top:14px}
        h1,h2,h3,a,li,p,blockquote,summary,.eyebrow{overflow-wrap:anywhere} a{color:var(--diamond)} code{white-space:nowrap}
        .eyebrow{display:block;line-height:1.5;font-family:var(--data);font-size:12px;letter-spacing:.12em;text-transform:uppercase;color:var(--muted)}
        article{background:var(--surface);border:2px solid var(--line);padding:20px;display:grid;gap:10px;min-width:0}
        article p{margin:0} article ul,article ol{margin:0;padding-left:1.2em}
        table{border-collapse:collapse;width:100%;font-size:15px;display:block;overflow-x:auto}
        th,td{text-align:left;padding:6px 10px;border-bottom:1px solid var(--line)} th{font-family:var(--data);font-size:12px;color:var(--muted);text-transform:uppercase}
        blockquote{margin:0;border-left:4px solid var(--gold);padding-left:12px;font-family:var(--display)}
        details{background:var(--surface);border:2px solid var(--line);padding:0 16px;min-width:0} summary{cursor:pointer;font-family:var(--display);padding:10px 0}
        summary .hl{color:var(--muted);font-family:var(--body);font-size:14px}
        details>article{padding:0;border:0;background:none;margin-bottom:12px}
        .foot{color:var(--muted);font-size:14px;text-align:center}
        .owner{border-color:var(--gold)} .owner dl{display:grid;grid-template-columns:repeat(auto-fill,minmax(170px,1fr));gap:8px 16px;margin:0}
        .owner dl div{display:flex;justify-content:space-between;gap:8px;border-bottom:1px dashed var(--line);padding-bottom:3px} .owner dt{color:var(--muted);font-size:14px} .owner dd{margin:0;font-family:var(--data)}
        .stamp{display:inline-block;font-family:var(--display);color:var(--redstone);border:3px solid var(--redstone);padding:0 8px;transform:rotate(-3deg);font-size:14px;justify-self:start}
        """;

    // ==================================================================
    // Styles of the owner file
    static final String OWNER_CSS = """
        /* Layout: one centered reading column of "case file" cards; tables scroll inside their own box. */
        :root{
          --bg:#e4e8ee; --surface:#f5f7fa; --fg:#1a1e26; --muted:#566070; --line:#c7cdd6;
          --diamond:#0d6e7d; --redstone:#b3261e; --gold:#855c00; --grass:#3b7a2a;
          --display:"Masthead Digits", "Pixelify Sans", "Courier New", monospace; --body:"Atkinson Hyperlegible", system-ui, sans-serif; --data:"JetBrains Mono", ui-monospace, monospace;
        }
        @media (prefers-color-scheme: dark){:root:not([data-theme="light"]){
          --bg:#14171c; --surface:#1d2128; --fg:#e8ebf0; --muted:#9aa4b3; --line:#2e343e;
          --diamond:#52d7e6; --redstone:#ff6b5e; --gold:#f2c14e; --grass:#86d362; color-scheme:dark}}
        :root[data-theme="dark"]{
          --bg:#14171c; --surface:#1d2128; --fg:#e8ebf0; --muted:#9aa4b3; --line:#2e343e;
          --diamond:#52d7e6; --redstone:#ff6b5e; --gold:#f2c14e; --grass:#86d362; color-scheme:dark}
        body{margin:0;background:var(--bg);color:var(--fg);font:16px/1.6 var(--body)}
        .wrap{max-width:860px;margin:0 auto;padding-block:32px 64px;padding-left:max(16px,env(safe-area-inset-left,0px));padding-right:max(16px,env(safe-area-inset-right,0px));display:grid;gap:20px}
        h1,h2,h3{font-family:var(--display);font-weight:600;text-wrap:balance;margin:0;line-height:1.2}
        h1{font-size:clamp(28px,6vw,44px)} h2{font-size:22px;display:flex;gap:10px;align-items:baseline} h3{font-size:18px}
        h1,a,li,p,.eyebrow{overflow-wrap:anywhere}
        h2 .no{font-family:var(--data);font-size:14px;color:var(--muted)}
        p{margin:0;max-width:68ch} ul,ol{margin:0;padding-left:1.2em;display:grid;gap:4px}
        .card{background:var(--surface);border:2px solid var(--line);padding:20px;display:grid;gap:12px;min-width:0}
        .eyebrow{font-family:var(--data);font-size:12px;letter-spacing:.12em;text-transform:uppercase;color:var(--muted)}
        .stamp{display:inline-block;font-family:var(--display);color:var(--redstone);border:3px solid var(--redstone);padding:2px 10px;transform:rotate(-3deg);letter-spacing:.08em}
        .tbl{overflow-x:auto} table{border-collapse:collapse;width:100%;font-size:15px}
        th,td{text-align:left;padding:7px 10px;border-bottom:1px solid var(--line);vertical-align:top}
        th{font-family:var(--data);font-size:12px;letter-spacing:.06em;text-transform:uppercase;color:var(--muted)}
        td.n,.n{font-family:var(--data);font-variant-numeric:tabular-nums;white-space:nowrap}
        .big{font-family:var(--display);font-size:clamp(34px,8vw,56px);color:var(--diamond);line-height:1}
        .quote{border-left:4px solid var(--gold);padding-left:14px;font-family:var(--display);font-size:19px}
        .dia{color:var(--diamond)} .red{color:var(--redstone)} .gold{color:var(--gold)} .grass{color:var(--grass)}
        code{font-family:var(--data);font-size:.92em;background:var(--bg);padding:1px 5px}
        .foot{color:var(--muted);font-size:14px;text-align:center}
        :focus-visible{outline:3px solid var(--diamond);outline-offset:2px}
        """;

    // ==================================================================

    /** Bundled font files and their licences, copied next to the pages. */
    public static final List<String> FONT_FILES = List.of(
        "fonts/pixelify-sans/PixelifySans[wght].ttf",
        "fonts/pixelify-sans/OFL.txt",
        "fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Regular.ttf",
        "fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Bold.ttf",
        "fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Italic.ttf",
        "fonts/atkinson-hyperlegible/AtkinsonHyperlegible-BoldItalic.ttf",
        "fonts/atkinson-hyperlegible/OFL.txt",
        "fonts/jetbrains-mono/JetBrainsMono[wght].ttf",
        "fonts/jetbrains-mono/OFL.txt");

    /** The @font-face rules. "Masthead Digits" borrows Atkinson Bold for the digits,
     *  comma and period only, through a unicode-range. */
    static final String FONT_CSS = """

        @font-face{font-family:"Pixelify Sans";src:url("fonts/pixelify-sans/PixelifySans%5Bwght%5D.ttf") format("truetype");font-weight:400 700;font-display:swap}
        @font-face{font-family:"Atkinson Hyperlegible";src:url("fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Regular.ttf") format("truetype");font-weight:400;font-display:swap}
        @font-face{font-family:"Atkinson Hyperlegible";src:url("fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Bold.ttf") format("truetype");font-weight:700;font-display:swap}
        @font-face{font-family:"Atkinson Hyperlegible";src:url("fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Italic.ttf") format("truetype");font-weight:400;font-style:italic;font-display:swap}
        @font-face{font-family:"Masthead Digits";src:url("fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Bold.ttf") format("truetype");font-weight:400 700;unicode-range:U+2C,U+2E,U+30-39;font-display:swap}
        @font-face{font-family:"Atkinson Hyperlegible";src:url("fonts/atkinson-hyperlegible/AtkinsonHyperlegible-BoldItalic.ttf") format("truetype");font-weight:700;font-style:italic;font-display:swap}
        @font-face{font-family:"JetBrains Mono";src:url("fonts/jetbrains-mono/JetBrainsMono%5Bwght%5D.ttf") format("truetype");font-weight:100 800;font-display:swap}""";

    /** The favicon: the 64px render embedded, so the tab icon costs no request. */
    static final String ICON = icon();

    /**
     * Runs once, when ICON is initialised. It reads icon-64.png from the classpath and returns a
     * complete link tag that carries the bytes as a base64 data URI, so head() can paste it in
     * unchanged.
     */
    private static String icon() {
        try (InputStream in = Pages.class.getClassLoader()
                .getResourceAsStream("icon-64.png")) {
            // A missing resource gives an empty string, so head() emits no icon tag instead of
            // failing class initialisation.
            if (in == null) return "";
            // The standard base64 alphabet contains no quote characters, so the encoded text can
            // sit inside the double-quoted href without escaping.
            String b64 = Base64.getEncoder().encodeToString(in.readAllBytes());
            return "<link rel=\"icon\" type=\"image/png\" href=\"data:image/png;base64,"
                    + b64 + "\">\n";
        } catch (IOException e) {
            // A read failure degrades the same way as a missing resource: no icon, and no
            // exception escapes the static initialiser.
            return "";
        }
    }

    // ==================================================================

    /** The page start up to the open `<style>`: charset, viewport, robots, the icon, the
     *  title, the fonts and the given CSS. Callers close the style and the head. */
    static String head(String title, String extraCss) {
        // The charset meta comes first, and FONT_CSS comes before extraCss so page rules are
        // declared after the font faces they name. The title goes through Py.escape here, so
        // callers pass the raw name. The string ends inside the open style element: players and
        // owner close it through the text blocks of their extra CSS, while index and survey append
        // the closing tags directly.
        return "<!doctype html><html lang=\"en\"><head>"
            + "<meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<meta name=\"robots\" content=\"noindex, noarchive\">\n"
            + ICON
            + "<title>" + Py.escape(title) + "</title>\n"
            + "<style>" + FONT_CSS + extraCss;
    }

    /** Write the bundled font files under the given directory, unless they already match.*/
    public static void writeFonts(Path outDir) throws IOException {
        // Each listed resource is copied to the same relative path under outDir, which is where
        // FONT_CSS's relative url() values resolve when the pages sit in outDir.
        for (String rel : FONT_FILES) {
            byte[] bytes;
            try (InputStream in = Pages.class.getClassLoader().getResourceAsStream(rel)) {
                // A resource missing from the classpath aborts the whole copy; fonts earlier in
                // the list that were already written stay on disk.
                if (in == null) throw new IOException("missing from the jar: " + rel);
                bytes = in.readAllBytes();
            }
            Path target = outDir.resolve(rel);
            // The whole target is read and compared byte for byte, so an unchanged font is skipped
            // and keeps its timestamp on repeated runs.
            if (Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), bytes)) {
                continue;
            }
            // Creates subdirectories such as fonts/jetbrains-mono on first use.
            Files.createDirectories(target.getParent());
            // Staging into a sibling file keeps the temporary copy in the same directory and on
            // the same file system as the target, which ATOMIC_MOVE needs. For example,
            // PixelifySans[wght].ttf is first written as PixelifySans[wght].ttf.new.
            Path tmp = target.resolveSibling(target.getFileName() + ".new");
            Files.write(tmp, bytes);
            // With ATOMIC_MOVE, a file system that cannot rename atomically makes Files.move throw
            // AtomicMoveNotSupportedException, and the .new file is then left behind.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** The server's name, with " server" added when the name lacks the word.*/
    static String serverLabel(Settings settings) {
        // A null name and a blank name both lead to the generic label below.
        String name = settings.paper().serverName() == null
            ? "" : settings.paper().serverName().trim();
        if (name.isEmpty()) return "Minecraft server";
        // The match is a case-insensitive substring test, so "Survival Server" and "serverland"
        // are kept as they are, while "Oakridge" becomes "Oakridge server".
        if (name.toLowerCase(Locale.ROOT).contains("server")) return name;
        return name + " server";
    }

    // ==================================================================
    // The index page.

    /** The owner's season card: only when an owner is set and owner.season has data.*/
    static String ownerCard(Settings settings, JsonObject facts) {
        // The season block lives under owner; the name stays config-side.
        JsonObject s = PyJson.objOf(PyJson.objOf(facts, "owner"), "season");
        // Both conditions must hold: an owner configured in settings and a non-empty owner.season
        // object in the facts. Without either, index gets an empty string and the page has no
        // owner card.
        if (s.isEmpty() || !StylePrompt.hasOwner(settings)) return "";
        // Only the owner name goes through Py.escape; the rest of the card is fixed markup.
        StringBuilder out = new StringBuilder()
            .append("<article class=\"owner\">")
            .append("<span class=\"stamp\">CLASSIFIED</span>")
            .append("<h2>Owner&#39;s File: ")
            .append(Py.escape(StylePrompt.owner(settings))).append("</h2>")
            .append("<p>Server owner and admin. Live season stats, updated every morning "
                + "from the game.</p><dl>");
        // Label and key pairs in display order. A null key marks the diamond row, whose value is
        // summed from two season fields rather than read from one.
        for (String[] pair : new String[][]{
                {"Deaths", "deaths"},
                {"Mob kills", "mob_kills"},
                {"Player kills", "player_kills"},
                {"Jumps", "jumps"},
                {"Eggs thrown", "eggs"},
                {"Villager trades", "trades"},
                {"Animals bred", "bred"},
                {"Diamond ore \"mined\"", null},
                {"Ancient debris", "mined_ancient_debris"},
                {"Horse (m)", "horse_m"},
                {"Boat (m)", "boat_m"}}) {
            // Keyed rows use formatJson. The diamond row adds PyJson.dbl of mined_diamond_ore and
            // mined_deepslate_diamond_ore and casts the sum to long, which drops any fraction, so
            // 12 plus 3.5 shows through Py.comma as 15.
            String value = pair[1] != null
                ? formatJson(s.get(pair[1]))
                : Py.comma((long) (PyJson.dbl(s.get("mined_diamond_ore"))
                    + PyJson.dbl(s.get("mined_deepslate_diamond_ore"))));
            // Labels are appended verbatim, without Py.escape, so the literal quotes in the
            // diamond label and any other markup in a label reach the page as they are.
            out.append("<div><dt>").append(pair[0]).append("</dt><dd>")
                .append(value).append("</dd></div>");
        }
        // The top lists come from the season's top_killed and top_used maps through fav; the link
        // points at the owner page by its fixed file name.
        out.append("</dl>")
            .append("<p><strong>Top kills:</strong> ").append(fav(s, "top_killed"))
            .append("<br><strong>Most used:</strong> ").append(fav(s, "top_used"))
            .append("</p>")
            .append("<p><a href=\"").append(OWNER_FILE)
            .append("\" style=\"font-family:var(--display);font-size:18px\">"
                + "Read the full classified file&nbsp;\u2192</a></p>")
            .append("</article>");
        return out.toString();
    }

    /** A season-file json value: ints grouped, floats rounded and grouped, anything
     *  else "0".*/
    private static String formatJson(JsonElement el) {
        // Anything PyJson.isNum rejects prints as "0", so a missing stat shows as zero instead of
        // breaking the row.
        if (!PyJson.isNum(el)) return "0";
        // Float JSON numbers take Py.commaRound, and integer ones go through PyJson.bigInt and
        // Py.comma, so large integer counts are not passed through a double.
        if (PyJson.isFloat(el.getAsJsonPrimitive())) return Py.commaRound(el.getAsDouble());
        return Py.comma(PyJson.bigInt(el.getAsJsonPrimitive()));
    }

    /** "name n, name n" from the first three entries of a count map; "-" when the map
     *  is missing or empty.*/
    private static String fav(JsonObject map, String key) {
        // Entries are taken in the JSON object's own key order, not sorted by count, so the order
        // in which the season file lists keys decides which three appear.
        List<String> bits = new ArrayList<>();
        JsonObject o = PyJson.objOf(map, key);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // Caps the list at three entries.
            if (bits.size() >= 3) break;
            JsonElement el = e.getValue();
            // Integer numbers use Py.comma of PyJson.bigInt, float numbers use Py.commaRepr, and
            // non-numbers fall back to PyJson.pyStr.
            String value = PyJson.isNum(el) && !PyJson.isFloat(el.getAsJsonPrimitive())
                ? Py.comma(PyJson.bigInt(el.getAsJsonPrimitive()))
                : PyJson.isNum(el) ? Py.commaRepr(el.getAsDouble()) : PyJson.pyStr(el);
            // Underscores in the key become spaces, so a "cave_spider" entry is shown as "cave
            // spider" followed by its formatted count.
            bits.add(e.getKey().replace('_', ' ') + " " + value);
        }
        // The joined text passes through Py.escape once, as a whole. The "-" placeholder covers
        // both a missing map and an empty one.
        return Py.escape(bits.isEmpty() ? "-" : String.join(", ", bits));
    }

    /** Render a full page from the edition HTML's `<article>` inner part and the
     *  back-issue archive list.*/
    public static String index(Settings settings, JsonObject facts, String articleHtml,
            List<Map.Entry<String, String>> archive, LocalDate now, boolean voiced) {
        // Each archive entry pairs a date key with that issue's article HTML and becomes one
        // collapsible details block, in the order the list gives.
        StringBuilder archHtml = new StringBuilder();
        for (Map.Entry<String, String> entry : archive) {
            // The summary's subtitle is the issue's first h2 as plain text, and the span is
            // skipped when there is none.
            String subtitle = headline(entry.getValue());
            // The day label and the headline go through Py.escape, but the archived article HTML
            // is inserted unchanged inside its article element.
            archHtml.append("<details><summary>")
                .append(Py.escape(archiveLabel(entry.getKey(), settings.paper().british())))
                .append(subtitle.isEmpty()
                    ? "" : " <span class=\"hl\">" + Py.escape(subtitle) + "</span>")
                .append("</summary><article>").append(entry.getValue())
                .append("</article></details>");
        }
        // An empty archive shows a "None yet." note instead of an empty run of details blocks.
        String pastIssues = archHtml.length() == 0
            ? "<p class=\"foot\">None yet.</p>" : archHtml.toString();
        // The eyebrow line: the server, the owner, the tagline, and the facts-only note.
        List<String> credits = new ArrayList<>();
        // The eyebrow parts appear in this order: server label, owner, tagline when non-empty,
        // then the fixed facts-only note, joined by middle dots.
        credits.add(Py.escape(serverLabel(settings)));
        if (StylePrompt.hasOwner(settings)) {
            credits.add("owner: " + Py.escape(StylePrompt.owner(settings)));
        }
        String tagline = StylePrompt.taglineClause(settings);
        if (!tagline.isEmpty()) credits.add(Py.escape(tagline));
        // The nowrap span keeps the fixed note on one line when the eyebrow wraps.
        credits.add("<span style=\"white-space:nowrap\">in-game facts only</span>");
        String playersLink = "<p><a href=\"" + PLAYERS_FILE + "\" style=\"font-family:var(--display);"
            + "font-size:18px\">Player Cards: everyone's season stats&nbsp;\u2192</a></p>";
        // The escaped name is for the h1. head() receives the raw name because it applies
        // Py.escape to the title itself, which avoids escaping the title twice.
        String name = Py.escape(settings.paper().name());
        // The "</style></head>" after head() closes what head left open. ownerCard may add
        // nothing, and the footer text follows the voiced flag.
        return head(settings.paper().name(), PAGE_CSS)
            + "</style></head><body><main class=\"wrap\">\n"
            + "<header><span class=\"eyebrow\">" + String.join(" \u00b7 ", credits)
            + "</span><h1>" + name + "</h1>" + playersLink + "</header>\n"
            + "<article>" + articleHtml + "</article>\n"
            + ownerCard(settings, facts) + "\n"
            + "<h2 style=\"color:var(--fg);font-size:20px\">Back issues</h2>\n"
            + pastIssues + "\n"
            + "<p class=\"foot\">" + (voiced ? AI_FOOTER : PLAIN_FOOTER)
                + " Updated " + Py.monthDay(now, settings.paper().british()) + ".</p>\n"
            + "</main></body></html>";
    }

    /** The first `<h2>` of an edition, as plain text for the archive summary.*/
    static String headline(String htmlArticle) {
        // Scans the blocks that GameEdition.BLOCK matches, in document order, and uses the first
        // one whose group 1 is h2; group 2 is turned into text through GameEdition.txt.
        Matcher m = GameEdition.BLOCK.matcher(htmlArticle);
        while (m.find()) {
            if (m.group(1).equals("h2")) {
                String text = GameEdition.txt(m.group(2));
                // When Py.len(text) is at most 80, the text is returned whole. Otherwise the cut
                // from Py.head(text, 79) is trimmed back to its last space if that space lies past
                // index 40, then an ellipsis is added: a last space at index 55 keeps the first 55
                // characters, while one at index 30 keeps the whole cut.
                if (Py.len(text) <= 80) return text;
                String cut = Py.head(text, 79);
                int sp = cut.lastIndexOf(' ');
                return (sp > 40 ? cut.substring(0, sp) : cut) + "\u2026";
            }
        }
        // No h2 in the article: index then shows the summary without a subtitle span.
        return "";
    }

    /** A "YYYY-MM-DD" archive key as a day label; anything unparseable prints as-is.*/
    static String archiveLabel(String key, boolean british) {
        // LocalDate.parse accepts only the ISO year-month-day form. Its parse exception is a
        // DateTimeException, so any other key falls through to the catch and is printed raw.
        try {
            return Py.dayLabel(LocalDate.parse(key), british);
        } catch (DateTimeException ex) {
            return key;
        }
    }

    // ==================================================================
    // The Player Cards page.

    /** The cards' stat table: [key, label, badge-title]. The last row counts the
     *  server's themed mob and is absent when none is set.*/
    static List<String[]> cardStats(Settings settings) {
        // The order here is the order of ranking, titles, quiet badges and the stat rows on every
        // card. Element 0 is the key in Card.v, element 1 the row and badge label, and element 2
        // the gold title. The list is a mutable copy so the themed row can be appended.
        List<String[]> stats = new ArrayList<>(List.of(
            new String[]{"play_h", "hours played", "No-Life Champion"},
            new String[]{"deaths", "deaths", "Professional Respawner"},
            new String[]{"mob_kills", "mob kills", "Mob Exterminator"},
            new String[]{"player_kills", "player kills", "PvP Menace"},
            new String[]{"blocks_mined", "blocks mined", "Human Tunnel Bore"},
            new String[]{"diamond_ore", "diamond ore mined", "Diamond Magnet"},
            new String[]{"debris", "ancient debris", "Netherite Hunter"},
            new String[]{"jumps", "jumps", "Bunny Hop Champion"},
            new String[]{"foot_km", "km on foot", "Marathon Runner"},
            new String[]{"horse_km", "km by horse", "Certified Horse Enjoyer"},
            new String[]{"boat_km", "km by boat", "Captain of the Seas"},
            new String[]{"elytra_km", "km flown", "Sky Menace"},
            new String[]{"trades", "villager trades", "Villager CEO"},
            new String[]{"bred", "animals bred", "Professional Matchmaker"},
            new String[]{"fish", "fish caught", "Fish Whisperer"},
            new String[]{"eggs", "eggs thrown", "Egg Lord"},
            new String[]{"cake", "cake slices", "Cake Goblin"}));
        // This uses the plural form from StylePrompt.animals for the label, while cardRows looks
        // up kills with StylePrompt.animal.
        String mob = StylePrompt.animals(settings);
        if (!mob.isEmpty()) {
            // The key stays "chickens" whatever the mob is. With mob "sheep", the row reads "sheep
            // killed" and the title "Wanted by the Sheep"; charAt(0) is reached only for a
            // non-empty mob.
            stats.add(new String[]{"chickens", mob + " killed",
                "Wanted by the " + Character.toUpperCase(mob.charAt(0)) + mob.substring(1)});
        }
        return stats;
    }

    /** Stats shown with one decimal while below 100.*/
    private static final Set<String> FLOAT_KEYS = Set.of(
        "play_h", "foot_km", "horse_km", "boat_km", "elytra_km");
    public static final String SURVEY_FILE = "survey.html";

    /** One player's metrics plus their rank in every stat (null = off the board). */
    static final class Card {
        /**
         * The stats-map key. It serves as the visible name, the anchor id, and the value compared
         * case-insensitively against the owner.
         */
        final String name;
        /**
         * Metric values in page units, keyed by the stat keys of cardStats, filled by cardRows
         * before any ranking.
         */
        final Map<String, Double> v = new LinkedHashMap<>();
        /**
         * Season rank per stat key. It is null when the value is not positive, or for the
         * hidden-hours owner's play_h.
         */
        final Map<String, Integer> rank = new LinkedHashMap<>();
        /** Per-hour leaderboard rank per stat (the title awards): ranked only
         *  for players with 2+ hours, so a one-night account can't hold a crown. */
        final Map<String, Integer> trank = new LinkedHashMap<>();
        /**
         * The source row, kept so that cards can list the top kills and most-mined entries.
         */
        final StatsReader.Row raw;

        Card(String name, StatsReader.Row raw) {
            this.name = name;
            this.raw = raw;
        }

        /**
         * A missing key reads as 0.0, so every ranking and display check treats absent stats as
         * zero.
         */
        double get(String key) {
            return v.getOrDefault(key, 0.0);
        }
    }

    /** One card per player with 10+ minutes played: metrics in page units (km, hours),
     *  plus a season rank and a per-hour rank for each stat. "chickens" counts kills of
     *  the server's themed mob, 0 when none is set.*/
    static List<Card> cardRows(Settings settings, Map<String, StatsReader.Row> stats) {
        // Every metric is computed first; ranking starts only once the whole list of cards exists.
        List<Card> cards = new ArrayList<>();
        // The singular mob key that indexes r.killed, separate from the plural label that
        // cardStats uses.
        String mob = StylePrompt.animal(settings);
        for (Map.Entry<String, StatsReader.Row> e : stats.entrySet()) {
            StatsReader.Row r = e.getValue();
            // Players under 10 minutes get no card and are left out of every ranking, so a
            // 9.5-minute player does not count toward the "out of N players" total.
            if (r.d("play_min") < 10.0) continue;
            Card card = new Card(e.getKey(), r);
            // Minutes become hours: 150 minutes gives 2.5.
            card.v.put("play_h", r.d("play_min") / 60.0);
            for (String k : new String[]{"deaths", "mob_kills", "player_kills", "blocks_mined"}) {
                card.v.put(k, r.d(k));
            }
            // Both diamond ore variants count as one stat.
            card.v.put("diamond_ore",
                r.d("mined_diamond_ore") + r.d("mined_deepslate_diamond_ore"));
            card.v.put("debris", r.d("mined_ancient_debris"));
            card.v.put("jumps", r.d("jumps"));
            // Walking and sprinting metres combine into one foot distance: 3,000 plus 1,500 gives
            // 4.5 km.
            card.v.put("foot_km", (r.d("walk_m") + r.d("sprint_m")) / 1_000.0);
            card.v.put("horse_km", r.d("horse_m") / 1_000.0);
            card.v.put("boat_km", r.d("boat_m") / 1_000.0);
            card.v.put("elytra_km", r.d("elytra_m") / 1_000.0);
            for (String k : new String[]{"trades", "bred", "fish", "eggs", "cake"}) {
                card.v.put(k, r.d(k));
            }
            // Left at 0.0 when no themed mob is set; cardStats then has no "chickens" row, so this
            // value is never ranked or shown.
            card.v.put("chickens",
                mob.isEmpty() ? 0.0 : r.killed.getOrDefault(mob, 0L));
            cards.add(card);
        }
        // Each stat of cardStats is ranked on its own, over all cards. Keys outside that list get
        // no entries in rank or trank.
        for (String[] stat : cardStats(settings)) {
            String key = stat[0];
            // Private owner hours never rank, but the owner's other stats still do.
            boolean hoursHidden = key.equals("play_h");
            // A descending set of distinct values. Equal values collapse into one entry, which
            // gives dense ranks.
            TreeSet<Double> ranked = new TreeSet<>(Comparator.reverseOrder());
            for (Card c : cards) {
                // Only positive values enter, so a zero never takes a place.
                if (c.get(key) > 0 && !(hoursHidden && hoursHidden(settings, c)))
                    ranked.add(Py.round(c.get(key), 3));
            }
            for (Card c : cards) {
                // The rank is the number of distinct larger values plus one, because in a
                // reverse-ordered set headSet(v) holds the values above v. For deaths 40, 40 and
                // 12, the set is {40, 12}: both 40s rank #1 and the 12 ranks #2, not #3. The
                // lookup uses the same Py.round(…, 3) as the insertion so the values match.
                double v = Py.round(c.get(key), 3);
                c.rank.put(key,
                    v > 0 && !(hoursHidden && hoursHidden(settings, c))
                        ? ranked.headSet(v).size() + 1 : null);
            }
            // Title leaderboard: the same metric per HOUR played, 2+ hours only.
            TreeSet<Double> rates = new TreeSet<>(Comparator.reverseOrder());
            // Per-hour ranking needs at least 2 hours and a positive value. hoursHidden is applied
            // for every key here, so the hidden-hours owner gets no per-hour rank in any stat.
            for (Card c : cards) {
                if (c.get("play_h") >= 2.0 && c.get(key) > 0
                        && !hoursHidden(settings, c))
                    rates.add(Py.round(rate(c, key), 6));
            }
            for (Card c : cards) {
                if (c.get("play_h") >= 2.0 && c.get(key) > 0
                        && !hoursHidden(settings, c)) {
                    // The same dense ranking as the season ranks, applied to the rates after
                    // Py.round(…, 6).
                    c.trank.put(key, rates.headSet(
                        Py.round(rate(c, key), 6)).size() + 1);
                } else {
                    // The null is stored explicitly, so trank ends up with an entry for every stat
                    // key.
                    c.trank.put(key, null);
                }
            }
        }
        return cards;
    }

    /** True for the owner's card when the owner keeps their hours private: those hours
     *  then stay out of the hours ranking and the card gets no per-hour ranks at all.*/
    private static boolean hoursHidden(Settings s, Card c) {
        // All three must hold: an owner name is configured, hoursOk is off, and this card's name
        // equals the owner ignoring case.
        String owner = StylePrompt.owner(s);
        return !owner.isEmpty()
            && !s.owner().hoursOk()
            && c.name.equalsIgnoreCase(owner);
    }

    /** Per-hour rate for the title leaderboard ("hours played" is already its own rate). */
    private static double rate(Card c, String key) {
        // Hours are returned unchanged because dividing hours by hours would give 1 for everyone;
        // 40 hours ranks as 40. Callers reach this only at 2 or more hours, so the division never
        // sees zero.
        return key.equals("play_h") ? c.get(key) : c.get(key) / c.get("play_h");
    }

    /**
     * Only the five distance and hours keys below 100 take Py.comma1. So foot_km 12.34 takes
     * Py.comma1, while 250.0 km and every count such as deaths take Py.commaRound.
     */
    private static String num(String key, double value) {
        if (FLOAT_KEYS.contains(key) && value < 100.0) return Py.comma1(value);
        return Py.commaRound(value);
    }

    /** Top 5 entries of an int-count map, named (underscores to spaces) and grouped.*/
    private static String top(Map<String, Long> items) {
        // A copy sorted by count, largest first. List.sort is stable, so equal counts keep the
        // map's iteration order.
        List<Map.Entry<String, Long>> entries = new ArrayList<>(items.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<String> out = new ArrayList<>();
        // At most five entries; each name is escaped on its own, after underscores become spaces.
        for (int i = 0; i < Math.min(5, entries.size()); i++) {
            out.add(Py.escape(entries.get(i).getKey().replace('_', ' ')) + " "
                + Py.comma(entries.get(i).getValue().longValue()));
        }
        // An empty map shows "-".
        return out.isEmpty() ? "-" : String.join(", ", out);
    }

    /** The card articles: a hidden-hours owner card first, then by hours played, most
     *  first. Per-hour leaders get gold titles; everyone else gets their best per-hour
     *  ranks as quiet badges. */
    static String cards(Settings settings, List<Card> rows) {
        // cardStats is called again here and gives the same stat order that cardRows ranked with.
        List<String[]> stats = cardStats(settings);
        List<Card> ordered = new ArrayList<>(rows);
        // Boolean false sorts before true, so the hidden-hours owner's card comes first. Then the
        // negated hours put the most hours first: 20 hours before 5 hours.
        ordered.sort(Comparator
            .comparing((Card c) -> !hoursHidden(settings, c))
            .thenComparing(c -> -c.get("play_h")));
        String owner = StylePrompt.owner(settings);
        StringBuilder out = new StringBuilder();
        for (Card c : ordered) {
            // isOwner marks and links the owner's card whether or not hours are private; hideHours
            // adds the privacy rules on top.
            boolean isOwner = !owner.isEmpty() && c.name.equalsIgnoreCase(owner);
            // When the owner keeps hours private, the hours title, the hours row and
            // the fresh-spawn badge are all left off their card.
            boolean hideHours = isOwner && !settings.owner().hoursOk();
            List<String> titles = new ArrayList<>();
            for (String[] stat : stats) {
                // Integer.valueOf(1).equals also handles a null rank. A player can hold several
                // titles at once, one for each stat where their per-hour rank is 1.
                if (Integer.valueOf(1).equals(c.trank.get(stat[0]))
                        && !(hideHours && stat[0].equals("play_h"))) {
                    titles.add(stat[2]);
                }
            }
            StringBuilder badges = new StringBuilder();
            if (!titles.isEmpty()) {
                for (String title : titles) {
                    badges.append("<span class=\"badge\">")
                        .append(Py.escape(title)).append("</span>");
                }
            } else {
                // No per-hour crown yet: show the top-3 per-hour ranks, else the best two.
                List<Object[]> bestBit = new ArrayList<>();
                List<Object[]> rated = new ArrayList<>();
                for (String[] stat : stats) {
                    Integer rk = c.trank.get(stat[0]);
                    if (rk == null || (hideHours && stat[0].equals("play_h")))
                        continue;
                    rated.add(new Object[]{rk, stat[1]});
                    if (rk <= 3) bestBit.add(new Object[]{rk, stat[1]});
                }
                // Sorted by rank, then by label, so equal ranks list alphabetically.
                Comparator<Object[]> byRank = Comparator
                    .comparing((Object[] o) -> (Integer) o[0])
                    .thenComparing(o -> (String) o[1]);
                bestBit.sort(byRank);
                rated.sort(byRank);
                // For per-hour ranks deaths #5, jumps #2 and fish #3, the badges show jumps #2 and
                // fish #3. If the only ranks were #5 and #7, the two best of rated would show
                // instead.
                List<Object[]> shown = !bestBit.isEmpty()
                    ? bestBit : rated.subList(0, Math.min(2, rated.size()));
                for (Object[] s : shown) {
                    badges.append("<span class=\"badge quiet\">#").append(s[0])
                        .append(" in ").append(Py.escape((String) s[1]))
                        .append(" per hour</span>");
                }
                // A player with no per-hour rank gets a fresh-player badge. The hidden-hours owner
                // never has per-hour ranks, so the hideHours check is what keeps this badge off
                // their card.
                if (shown.isEmpty() && !hideHours) {
                    badges.append("<span class=\"badge quiet\">"
                        + (StylePrompt.chickenTheme(settings)
                            ? "Fresh hatchling" : "Fresh spawn") + "</span>");
                }
            }
            StringBuilder dl = new StringBuilder();
            for (String[] stat : stats) {
                String key = stat[0];
                // Hours, deaths and mob kills show even at zero; other stats show only when
                // positive.
                boolean showZero = key.equals("deaths") || key.equals("mob_kills")
                    || key.equals("play_h");
                // The negated comparison also skips negative values, not only zeros.
                if (!(c.get(key) > 0) && !showZero) continue;
                // private hours are left off the card entirely
                if (hideHours && key.equals("play_h")) continue;
                Integer rk = c.rank.get(key);
                // the server-wide rank follows the value
                dl.append("<div><dt>").append(Py.escape(stat[1])).append("</dt><dd>")
                    .append(num(key, c.get(key)));
                // The season rank is appended after the value when present, and first place gets
                // the extra "one" class that the players CSS colours gold.
                if (rk != null) {
                    dl.append(" <span class=\"rk")
                        .append(rk == 1 ? " one" : "")
                        .append("\">#").append(rk).append("</span>");
                }
                dl.append("</dd></div>");
            }
            // The owner's card links to the full owner file.
            String linkToOwner = isOwner ? "<p><a href=\"" + OWNER_FILE
                + "\">Read the full classified owner file&nbsp;\u2192</a></p>" : "";
            // The id uses the same Py.escape(name) form as the jump links that players builds, so
            // the anchors match.
            out.append("<article class=\"pc\" id=\"").append(Py.escape(c.name)).append("\"><h2>")
                .append(Py.escape(c.name))
                // tags the owner's card
                .append(isOwner ? " <span class=\"own\">owner</span>" : "")
                .append("</h2><div class=\"badges\">")
                .append(badges).append("</div>")
                .append("<dl>").append(dl).append("</dl>")
                .append("<p><strong>Top kills:</strong> ").append(top(c.raw.killed))
                .append("<br><strong>Most mined:</strong> ").append(top(c.raw.mined))
                .append("</p>").append(linkToOwner).append("</article>");
        }
        return out.toString();
    }

    /** The Player Cards page; with no qualifying players it says no cards exist yet.*/
    public static String players(Settings settings,
            Map<String, StatsReader.Row> stats, LocalDate day) {
        // Cards and ranks are computed once, and the same list feeds the jump links, the intro
        // count and cards().
        List<Card> rows = cardRows(settings, stats);
        List<Card> ordered = new ArrayList<>(rows);
        // The jump links are ordered by Py.lower of the name, while cards() orders the articles by
        // hours, so the two orders differ.
        ordered.sort(Comparator.comparing(c -> Py.lower(c.name)));
        StringBuilder jump = new StringBuilder();
        for (Card c : ordered) {
            jump.append("<a href=\"#").append(Py.escape(c.name)).append("\">")
                .append(Py.escape(c.name)).append("</a>");
        }
        // The count is of cards, that is of players with 10 or more minutes: one card reads "1
        // player" and three read "3 players".
        String intro = rows.isEmpty()
            ? "No cards yet: a player gets one after 10 minutes on the server."
            : "Every player's season so far. The small <b>#</b> next to each "
                + "number is that player's place on the server out of "
                + (rows.size() == 1 ? "1 player" : rows.size() + " players")
                + " (season totals). Gold titles go to whoever does the most "
                + "of something <em>per hour played</em> (2+ hours), so newer "
                + "players can win too.";
        // Besides the card styles, this text closes the style and head that head() left open and
        // opens the main wrapper.
        String playerExtra = """

            .pc dl{display:grid;grid-template-columns:repeat(auto-fill,minmax(190px,1fr));gap:8px 16px;margin:0}
            .pc dl div{display:flex;justify-content:space-between;gap:8px;border-bottom:1px dashed var(--line);padding-bottom:3px;min-width:0}
            .pc dt{color:var(--muted);font-size:14px} .pc dd{margin:0;font-family:var(--data);white-space:nowrap}
            .rk{font-size:12px;color:var(--muted)} .rk.one{color:var(--gold);font-weight:600}
            .badges{display:flex;flex-wrap:wrap;gap:6px} .badge{font-family:var(--display);font-size:14px;border:2px solid var(--gold);color:var(--gold);padding:1px 8px}
            .badge.quiet{border-color:var(--line);color:var(--muted)} .own{font-family:var(--data);font-size:12px;color:var(--muted);text-transform:uppercase;letter-spacing:.1em}
            nav.jump{display:flex;flex-wrap:wrap;gap:0 14px;font-family:var(--data);font-size:14px} nav.jump a{padding:8px 0}
            .pc{scroll-margin-top:12px}
            </style></head><body><main class="wrap">
            """;
        String name = Py.escape(settings.paper().name());
        // The raw paper name goes into the title because head() escapes it; the escaped copy is
        // used in the body.
        return head("Player Cards \u00b7 " + settings.paper().name(), PAGE_CSS + playerExtra)
            + "<p><a href=\"./\">\u2190&nbsp;back to " + name + "</a></p>\n"
            + "<header style=\"display:grid;gap:8px\"><span class=\"eyebrow\">" + name
            + " \u00b7 whole-season stats \u00b7 updated every morning \u00b7 "
            + "<span style=\"white-space:nowrap\">in-game facts only</span></span>\n"
            + "<h1>Player Cards</h1><p>" + intro
            + " In game, type <code>/stats</code> for your live numbers.</p></header>\n"
            + "<nav class=\"jump\">" + jump + "</nav>\n"
            + cards(settings, rows) + "\n"
            + "<p class=\"foot\">Built from the server's own stats files. Updated "
            + Py.monthDay(day, settings.paper().british()) + ".</p>\n"
            + "</main></body></html>";
    }

    /**
     * The group order here is the order of the page sections. The kinds are raw kind ids, which
     * survey turns into display names through Kinds.display before matching rows.
     */
    static final List<Map.Entry<String, List<String>>> SURVEY_GROUPS = List.of(
        Map.entry("Homes & bases", List.of("house", "base", "tower")),
        Map.entry("Farms", List.of("farm", "auto_farm", "greenhouse", "wheat_farm",
            "carrot_farm", "potato_farm", "melon_farm", "pumpkin_farm", "sugar_cane_farm",
            "cactus_farm", "bamboo_farm", "kelp_farm", "tree_farm", "mushroom_farm",
            "flower_farm", "berry_farm", "nether_wart_farm", "bonemeal_farm", "chicken_farm",
            "cow_farm", "wool_farm", "animal_pen", "bee_farm", "fishing_farm")),
        Map.entry("Mob farms", List.of("mob_farm", "slime_farm", "spider_farm", "zombie_farm",
            "skeleton_farm", "creeper_farm", "witch_farm", "enderman_farm", "guardian_farm",
            "blaze_farm", "gold_farm", "hoglin_farm", "raid_farm", "iron_farm")),
        Map.entry("Villagers & trading", List.of("trading_hall", "villager_breeder")),
        Map.entry("Rooms & workshops", List.of("library", "enchanting_room", "brewing_room",
            "smelter", "storage", "redstone", "item_collector")),
        Map.entry("Public works", List.of("bridge", "road", "rail_line", "wall", "nether_portal")),
        Map.entry("Decoration & landmarks", List.of("decoration", "garden", "lighthouse", "ship")));

    /** The Town Survey page: every registered build, grouped by the display name of its
     *  kind; unknown kinds fall under decoration and landmarks.*/
    public static String survey(Settings settings, JsonObject facts, LocalDate day) {
        // Maps display names to group titles, so each survey row's kind must already be in display
        // form to find its group. If two kinds share a display name, the later group wins.
        Map<String, String> kindGroup = new HashMap<>();
        for (Map.Entry<String, List<String>> group : SURVEY_GROUPS) {
            for (String kind : group.getValue()) {
                kindGroup.put(Kinds.display(kind), group.getKey());
            }
        }
        // Insertion order follows SURVEY_GROUPS, with one builder per group, so sections print in
        // that order.
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> group : SURVEY_GROUPS) {
            groups.put(group.getKey(), new StringBuilder());
        }
        int total = 0;
        // Each entry of the facts' survey array becomes one list item.
        for (JsonElement item : PyJson.arr(facts.get("survey"))) {
            JsonObject row = PyJson.obj(item);
            String kind = PyJson.pyStr(row.get("kind"));
            List<String> builders = new ArrayList<>();
            for (JsonElement b : PyJson.arr(row.get("builders"))) {
                builders.add(PyJson.pyStr(b));
            }
            List<String> contents = new ArrayList<>();
            for (JsonElement f : PyJson.arr(row.get("features"))) {
                JsonObject feature = PyJson.obj(f);
                // Each feature reads as its n value (through Fallback.truncL and Py.comma), then
                // "of", plus " for " and "for" when that key exists, so a feature with all three
                // fields gives a phrase like "4 beds for guests".
                contents.add(Py.comma(Fallback.truncL(feature.get("n"))) + " "
                    + PyJson.pyStr(feature.get("of"))
                    + (feature.has("for") ? " for " + PyJson.pyStr(feature.get("for")) : ""));
            }
            // A kind that is in no group goes under decoration and landmarks.
            StringBuilder cell = groups.get(
                kindGroup.getOrDefault(kind, "Decoration & landmarks"));
            // The quoted name appears only when "name" is a JSON primitive. The heading text is
            // escaped as a whole, after the permit number, name and kind are joined with an em
            // dash.
            cell.append("<li><strong>")
                .append(Py.escape("Permit #" + Fallback.truncL(row.get("permit"))
                    + (row.get("name") instanceof JsonPrimitive p
                        ? " \"" + p.getAsString() + "\"" : "") + " \u2014 " + kind))
                .append("</strong><br>")
                .append(Py.escape("Builders: " + String.join(", ", builders))).append("<br>")
                .append(contents.isEmpty() ? "" : Py.escape("Inside: "
                    + String.join(", ", contents)) + "<br>")
                .append(Py.escape(Py.comma(Fallback.truncL(row.get("blocks_total"))) + " blocks"))
                .append("</li>\n");
            // Counts every row, whatever its group, for the subtitle.
            total++;
        }
        // Its first character is upper-cased for the subtitle when the register has builds.
        String commission = StylePrompt.commission(settings);
        StringBuilder page = new StringBuilder(head(
            "Town Survey \u00b7 " + settings.paper().name(), PAGE_CSS));
        // Adds one rule, then closes the style and head that head() left open.
        page.append("""

            article li{margin-bottom:8px}
            </style></head><body><main class="wrap">
            """);
        String name = Py.escape(settings.paper().name());
        // Back link above the header.
        page.append("<p><a href=\"./\">\u2190&nbsp;back to ").append(name).append("</a></p>\n");
        page.append("<header style=\"display:grid;gap:8px\"><span class=\"eyebrow\">")
            .append(name).append(" \u00b7 ")
            .append(Py.escape(settings.construction().title())).append(" \u00b7 ")
            .append(Py.escape(Py.dayLabel(day, settings.paper().british()))).append("</span>\n");
        // Zero builds give the empty-register line; otherwise the count is pluralised, so 1 gives
        // "1 build" and 7 gives "7 builds".
        String subtitle = total == 0 ? "The register is empty."
            : Character.toUpperCase(commission.charAt(0)) + commission.substring(1)
                + "'s first full survey of the town: " + total
                + (total == 1 ? " build" : " builds")
                + " on the register, by kind. Never where they are.";
        page.append("<h1>Town Survey</h1><p>").append(Py.escape(subtitle)).append("</p></header>\n");
        // Empty groups are left out.
        for (Map.Entry<String, StringBuilder> group : groups.entrySet()) {
            // Groups that received no rows are skipped, so the page lists only kinds present in
            // the register.
            if (group.getValue().length() > 0) {
                page.append("<article><h2>").append(Py.escape(group.getKey()))
                    .append("</h2><ul>\n").append(group.getValue()).append("</ul></article>\n");
            }
        }
        return page.append("<p class=\"foot\">The register as it stood on the opening day.</p>\n"
            + "</main></body></html>").toString();
    }

    // ==================================================================
    // The owner debrief page.

    /** The owner debrief page, or null when no owner is set or the owner has no stats.
     *  Hours appear only when the owner allows them.*/
    public static String owner(Settings settings, Map<String, StatsReader.Row> stats, LocalDate day) {
        // No owner configured: no page.
        if (!StylePrompt.hasOwner(settings)) return null;
        // The configured spelling of the owner, replaced below by the stats key that matches it.
        String boss = StylePrompt.owner(settings);
        Settings.Owner owner = settings.owner();
        StatsReader.Row bossRow = null;
        // Matching ignores case, and the matching key's own spelling is used for display. If
        // several keys match, the last one in the map's iteration order wins.
        for (Map.Entry<String, StatsReader.Row> e : stats.entrySet()) {
            if (e.getKey().equalsIgnoreCase(boss)) {
                bossRow = e.getValue();
                boss = e.getKey();
            }
        }
        // A configured owner with no stats row also yields null, so no owner page is made.
        if (bossRow == null) return null;
        Map<String, Long> used = bossRow.used;
        Map<String, Long> killed = bossRow.killed;
        Map<String, Long> crafted = bossRow.crafted;

        // The headline figures are read once here, because the KPI tiles and the later sections
        // reuse them.
        double deaths = bossRow.d("deaths");
        double playerKills = bossRow.d("player_kills");
        double eggs = bossRow.d("eggs");
        double diaOre = bossRow.d("mined_diamond_ore") + bossRow.d("mined_deepslate_diamond_ore");
        // Minutes to whole hours for the clause below; it appears only when the owner allows
        // hours.
        String hours = Py.fixed0(bossRow.d("play_min") / 60.0);
        // With hoursOk off, this clause is empty, so the deaths tile and the deaths row leave
        // hours out.
        String hoursClause = owner.hoursOk() ? " in " + hours + " hours" : "";

        String name = Py.escape(boss);
        String server = Py.escape(settings.paper().name());
        String animal = StylePrompt.animal(settings);
        String mobs = StylePrompt.animals(settings);
        // Slang wording is chosen only when StylePrompt.slangMax returns exactly 3.
        boolean slang = StylePrompt.slangMax(settings) == 3;

        StringBuilder h = new StringBuilder();
        // The raw owner name goes into the title because head() escapes it; the body uses the
        // escaped name.
        h.append(head(boss + " Debrief \u00b7 " + settings.paper().name(), OWNER_CSS));
        // Closes the style and head left open by head() and opens the main wrapper.
        String ownerExtra = """

            .kpis{display:grid;grid-template-columns:repeat(auto-fit,minmax(150px,1fr));gap:12px} .kpi{background:var(--surface);border:2px solid var(--line);padding:14px;display:grid;gap:4px;min-width:0}
            .kpi .v{font-family:var(--display);font-size:clamp(22px,7vw,30px);color:var(--diamond)} .kpi .l{font-size:14px;color:var(--muted)} a{color:var(--diamond)}
            </style></head><body><main class="wrap">
            """;
        h.append(ownerExtra);

        h.append("<p><a href=\"./\">\u2190&nbsp;back to ").append(server).append("</a></p>\n");
        h.append("<header style=\"display:grid;gap:10px\"><span class=\"eyebrow\">")
            .append(Py.escape(settings.paper().serverName()))
            .append(" \u00b7 Server owner file \u00b7 Clearance: everyone with this link</span>\n");
        h.append("<h1>Operative Debrief: ").append(name)
            .append("</h1><div><span class=\"stamp\">CLASSIFIED</span></div>\n");
        // The intro wording follows the slang flag, and both versions end with the day label.
        h.append(slang
            ? "<p><em>chat is this real?</em> yes. Every number below is recalculated from the "
                + "server every morning. No cap. Last updated "
            : "<p><em>Is this real?</em> Yes. Every number below is recalculated from the "
                + "server every morning. We checked. Last updated ")
            .append(Py.dayLabel(day, settings.paper().british())).append(".</p></header>\n");

        // Headline numbers; the hours clause appears only when the owner allows it.
        h.append("<section class=\"kpis\"><div class=\"kpi\"><span class=\"v\">")
            .append(formatCount(deaths)).append("</span><span class=\"l\">deaths")
            .append(hoursClause).append("</span></div>\n");
        // used.get may return null; the formatCount(Long) overload turns that into 0.
        h.append("<div class=\"kpi\"><span class=\"v\">")
            .append(formatCount(used.get("diamond_pickaxe")))
            .append("</span><span class=\"l\">diamond pickaxe swings</span></div>\n");
        h.append("<div class=\"kpi\"><span class=\"v\">").append(formatCount(eggs))
            .append("</span><span class=\"l\">eggs thrown</span></div>\n");
        h.append("<div class=\"kpi\"><span class=\"v\">")
            .append(formatCount(bossRow.d("trades")))
            .append("</span><span class=\"l\">villager trades</span></div></section>\n\n");

        // Dossier: character sheet, combat, economy, travel, verdict.
        int n = 0;
        // Opens the first numbered section; its heading uses the owner's configured pronoun
        // phrases.
        h.append(card(++n, "Character sheet ("
                + owner.subjIs() + (slang ? " literally " + owner.obj() : " the boss") + ")"))
            .append("<div class=\"tbl\"><table><tbody>\n");
        h.append("<tr><th>Rank</th><td>Server owner and Operator. Built the server, "
                + "runs the server. ").append(slang
                ? "Main character energy." : "The star of every story.").append("</td></tr>\n");
        // The sum of all five diamond tools' uses decides whether the signature-tools row appears.
        long diamondTools = 0;
        for (String t : new String[]{"diamond_pickaxe", "diamond_axe", "diamond_shovel",
                "diamond_sword", "diamond_hoe"}) {
            diamondTools += used.getOrDefault(t, 0L);
        }
        if (diamondTools > 0) {
            h.append("<tr><th>Signature tools</th><td>Diamond everything. Nobody else "
                + "stands a chance").append(slang ? " fr." : ".").append("</td></tr>\n");
        }
        // Five or fewer deaths gets the legend line; six or more gets the comeback line.
        h.append("<tr><th>Deaths</th><td><b>").append(formatCount(deaths))
            .append(hoursClause).append(".</b> ")
            .append(deaths <= 5
                ? "Simply does NOT die. " + (slang ? "+10,000 aura." : "A legend.")
                : (slang ? "The aura took some hits. Comeback arc loading."
                    : "The legend took some hits. A comeback is expected."))
            .append("</td></tr>\n");
        h.append("<tr><th>Player kills</th><td class=\"n\">")
            .append(formatCount(playerKills)).append("</td></tr></tbody></table></div></section>\n\n");

        // row(label, Long) drops null and zero counts, so only tools that were used appear. The
        // egg row uses the String overload so its value can be bold.
        StringBuilder weapons = new StringBuilder()
            .append(row("Diamond pickaxe", used.get("diamond_pickaxe")))
            .append(row("Diamond axe", used.get("diamond_axe")))
            .append(row("Diamond shovel", used.get("diamond_shovel")))
            .append(row("Diamond sword", used.get("diamond_sword")))
            .append(row("Diamond hoe (a <em>diamond hoe</em>? "
                + (slang ? "diabolical flex)" : "pure showing off)"), used.get("diamond_hoe")))
            .append(row("Bow", used.get("bow")))
            .append(eggs > 0 ? row("<b>Eggs thrown \uD83E\uDD5A</b>", "<b>"
                + formatCount(eggs) + "</b>") : "");
        // The whole weapons section is skipped when no row was produced.
        if (weapons.length() > 0) {
            h.append(card(++n, slang ? "Weapon stats ("
                + owner.subjIs() + " cooking)" : "Weapon stats (tools of the trade)")).append('\n');
            if (used.getOrDefault("diamond_pickaxe", 0L) > 0) {
                h.append("<p>The diamond pickaxe has been swung <b>")
                    .append(formatCount(used.get("diamond_pickaxe")))
                    .append(" times</b>. That pickaxe has seen things. It deserves therapy.</p>\n");
            }
            h.append("<div class=\"tbl\"><table><thead><tr><th>Tool</th><th>Uses</th></tr></thead><tbody>\n")
                .append(weapons).append("</tbody></table></div>\n");
            // Hatch estimate: one chick per eight eggs thrown, set against chickens killed.
            if (eggs >= 8 && killed.getOrDefault("chicken", 0L) > 0) {
                h.append("<p>Each egg has a 1-in-8 chance to hatch, so roughly ")
                    .append(formatCount(eggs / 8.0))
                    .append(" baby chickens entered this world because of " + owner.obj()
                        + "\u2026 and <b>")
                    .append(formatCount(killed.get("chicken")))
                    .append(" chickens were later killed</b>. " + cap(owner.subj())
                        + " created them. " + cap(owner.subj()) + " deleted them. "
                        + (slang ? "It's giving villain origin story."
                            : "Every villain has an origin story.") + "</p>");
            }
            // Closes the section that card() opened.
            h.append("</section>\n\n");
        }

        // Kill feed: selected mobs, then player kills.
        StringBuilder defeats = new StringBuilder()
            .append(row("Silverfish (a farm, or it&#39;s personal)", killed.get("silverfish")))
            .append(row(slang ? "Chickens (cooked from birth, literally)" : "Chickens (doomed from birth)",
                killed.get("chicken")))
            .append(row("Zombies", killed.get("zombie")))
            .append(row("Skeletons", killed.get("skeleton")))
            .append(row("Spiders", killed.get("spider")))
            .append(row("Pillagers", killed.get("pillager")))
            .append(row("Creepers", killed.get("creeper")))
            .append(playerKills > 0 ? row("<b>Real players</b>", "<b>"
                + formatCount(playerKills) + "</b>") : "");
        if (defeats.length() > 0) {
            h.append(card(++n, "Kill feed \uD83D\uDC80"))
                .append("<div class=\"tbl\"><table><thead><tr><th>Target</th><th>Confirmed</th></tr></thead><tbody>\n")
                .append(defeats).append("</tbody></table></div></section>\n\n");
        }

        // Each line pairs a count (boxed as Double) with the rest of its text. The crafted counts
        // are cast to double so that every first element has the same type for the check below.
        StringBuilder econ = new StringBuilder();
        for (Object[] line : new Object[][]{
            {bossRow.d("trades"), " villager trades.</b> The villagers know " + owner.obj()
                + ". They're scared of " + owner.obj() + "."},
            {(double) crafted.getOrDefault("gold_nugget", 0L), " gold nuggets crafted.</b> "
                + "There's a gold farm. There's always a gold farm."},
            {(double) crafted.getOrDefault("golden_carrot", 0L), " golden carrots.</b> "
                + (slang ? "Eating good." : "Eating well. Very, very well.")},
            {(double) crafted.getOrDefault("iron_ingot", 0L), " iron ingots.</b> "
                + "Industrial era."},
            {(double) crafted.getOrDefault("spruce_planks", 0L), " spruce planks.</b> "
                + "Something BIG got built."},
            {bossRow.d("mined_ancient_debris"), " ancient debris.</b> "
                + (slang ? "Netherite arc loading\u2026" : "Netherite upgrade coming soon\u2026")}}) {
            // Only positive counts produce a line, and the section is written only if at least one
            // line exists.
            if ((Double) line[0] > 0) {
                econ.append("<li><b>").append(formatCount((Double) line[0]))
                    .append(line[1]).append("</li>\n");
            }
        }
        if (econ.length() > 0) {
            h.append(card(++n, slang ? "Economy (CEO mindset)" : "Economy (big business)"))
                .append("<ul>\n").append(econ).append("</ul></section>\n\n");
        }

        // Server legends: the configured owner-lore lines, trimmed, blank ones skipped.
        // With no lines the whole card is left out.
        List<String> lore = new ArrayList<>();
        // Lore lines come from settings, are trimmed and escaped, and null or blank lines are
        // dropped.
        if (settings.owner().lore() != null) {
            for (String line : settings.owner().lore()) {
                if (line != null && !line.isBlank()) lore.add(line.trim());
            }
        }
        if (!lore.isEmpty()) {
            h.append(card(++n, "Server legends")).append("<ul>");
            for (String line : lore) h.append("<li>").append(Py.escape(line)).append("</li>");
            h.append("</ul></section>\n\n");
        }

        // The travel log is always written, even when every distance is zero.
        h.append(card(++n, "Travel log \uD83D\uDC34")).append("<div class=\"tbl\"><table><tbody>\n");
        // The marathon remark needs at least 42,195 m. 100,000 m shows as 100 km and about 2.37
        // marathons, before Py.fixed0 formats it.
        h.append("<tr><th>Horse</th><td class=\"n\">")
            .append(Py.fixed0(bossRow.d("horse_m") / 1000.0)).append(" km</td><td>")
            .append(bossRow.d("horse_m") >= 42_195
                ? "That horse has done " + Py.fixed0(bossRow.d("horse_m") / 42_195.0)
                    + " marathons. Give it a raise." : "")
            .append("</td></tr>\n");
        h.append("<tr><th>Boat</th><td class=\"n\">").append(Py.fixed0(bossRow.d("boat_m") / 1000.0))
            .append(" km</td><td></td></tr>\n");
        // Under 100 m of elytra flight counts as having no wings yet.
        h.append("<tr><th>Elytra</th><td class=\"n\">")
            .append(Py.fixed0(bossRow.d("elytra_m") / 1000.0)).append(" km</td><td>")
            .append(bossRow.d("elytra_m") < 100
                ? "No wings yet. The End is waiting."
                : cap(owner.subj()) + " " + owner.has() + " wings now. Nobody is safe.")
            .append("</td></tr></tbody></table></div></section>\n\n");

        // The cheating and griefing rows are fixed text, present on every owner page.
        h.append(card(++n, "Threat assessment")).append("<div class=\"tbl\"><table><tbody>\n");
        h.append("<tr><th>Cheating</th><td class=\"grass\"><b>None.</b> "
            + (slang ? "Plays it legit." : "Plays fair.") + "</td></tr>\n");
        h.append("<tr><th>Griefing</th><td class=\"grass\"><b>None.</b> "
            + (slang ? "Not an opp." : "A friend to all.") + "</td></tr>\n");
        // Kills are looked up by the singular mob key, but the row is labelled with the plural
        // form. The same flag also controls the extra verdict line below.
        boolean hasAnimal = !animal.isEmpty() && killed.getOrDefault(animal, 0L) > 0;
        if (hasAnimal) {
            h.append("<tr><th>Danger to ").append(Py.escape(mobs)).append("</th><td class=\"red\"><b>EXTREME</b> ")
                .append(StylePrompt.chicken(settings) ? "\uD83D\uDC14 " : "")
                .append("(").append(formatCount(killed.get(animal))).append(" and counting)</td></tr>\n");
        }
        if (killed.getOrDefault("silverfish", 0L) > 0) {
            h.append("<tr><th>Danger to silverfish</th><td class=\"red\">"
                + "<b>Extinction-level</b> (").append(formatCount(killed.get("silverfish")))
                .append(")</td></tr>");
        }
        h.append("</tbody></table></div></section>\n\n");

        // The verdict always has the cleared line, plus the mob line when hasAnimal holds.
        h.append(card(++n, "Final verdict")).append("<ol>\n");
        h.append("<li>\u2705 <b>Cleared.</b> "
            + (slang ? "Plays legit and the aura is real." : "Plays fair, and the legend is real.")
            + "</li>\n");
        if (hasAnimal) {
            h.append("<li>" + (StylePrompt.chicken(settings) ? "\uD83D\uDC14 " : "")
                + "Someone check on the ").append(Py.escape(mobs)).append(".</li>");
        }
        h.append("</ol></section>\n");
        // Prefix "the" unless the label already starts with an article or possessive.
        String who = serverLabel(settings);
        // A case-insensitive match on a leading article or possessive followed by a space. "Our
        // Realm" is kept as it is, while "Oakridge server" becomes "the Oakridge server".
        if (!who.matches("(?i)(our|the|a|an|my) .*")) who = "the " + who;
        h.append("<p class=\"foot\">This file rebuilds itself every morning from ").append(Py.escape(who))
            .append(slang ? ". Go outside sometimes. GG.</p>\n" : ". Go outside sometimes. Good game.</p>\n");
        h.append("</main></body></html>");
        return h.toString();
    }

    /**
     * Opens a section and its numbered heading but does not close the section; every caller
     * appends its own "</section>". %02d pads the number, so 1 prints as 01.
     */
    private static String card(int n, String heading) {
        return String.format(Locale.ROOT,
            "<section class=\"card\"><h2><span class=\"no\">%02d</span>%s</h2>", n, heading);
    }

    /**
     * Null, zero and negative counts give an empty string, which is how the tables drop unused
     * rows.
     */
    private static String row(String label, Long value) {
        return value != null && value > 0 ? row(label, formatCount(value)) : "";
    }

    /**
     * The label and value are inserted without escaping, so callers pass ready HTML such as the em
     * and b tags.
     */
    private static String row(String label, String valueHtml) {
        return "<tr><td>" + label + "</td><td class=\"n\">" + valueHtml + "</td></tr>";
    }

    /**
     * A null count, such as an absent map entry, prints as 0.
     */
    private static String formatCount(Long value) {
        return Py.commaRound(value == null ? 0.0 : value);
    }

    private static String formatCount(double value) {
        return Py.commaRound(value);
    }

    /**
     * An empty string is returned unchanged, which avoids charAt(0) on an empty pronoun.
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
