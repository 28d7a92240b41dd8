/*
 * Stands in for the AI services Masthead writes through (the Anthropic API, an OpenAI-compatible
 * chat server, an AI command-line client): the writer behind all of them. It reads the prompt it
 * is given and answers the three calls Masthead makes: the paper (a short edition in the HTML the
 * checks take, built from the DATA JSON), the editor desk ("MAIL (JSON):", the letters it is
 * given, printed) and the build clerk ("BUILDS:", a kind for each card). Nothing is canned: every
 * name, number and heading comes from the prompt.
 */
package standin.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in writer: one reply per prompt. */
public final class Replies {

    private Replies() {}

    /** The desk prints at most this many letters, as its rules say. */
    static final int PRINTED = 3;

    /**
     * The reply to a whole prompt (system text, a blank line, then the user text). Throws
     * IllegalArgumentException for a prompt that is none of the three calls.
     */
    public static String answer(String prompt) {
        // The build clerk and the desk are told apart first: neither carries "DATA (JSON):".
        if (prompt.contains("\nBUILDS:\n")) return kinds(prompt);
        if (prompt.contains("\nMAIL (JSON):\n")) return desk(prompt);
        if (prompt.contains("DATA (JSON):\n")) return paper(prompt);
        throw new IllegalArgumentException("the stand-in writes only the paper (DATA (JSON):), the editor desk"
                + " (MAIL (JSON):) and the build kinds (BUILDS:)");
    }

    /** Joins a system text and a user text the way the plug-in's command writer does. */
    public static String join(String system, String user) {
        if (system == null || system.isBlank()) return user == null ? "" : user;
        return system + "\n\n" + (user == null ? "" : user);
    }

    /** Rough token count for the usage figures: four characters a token. */
    static long tokens(String text) {
        return Math.max(1, text.length() / 4);
    }

    // ---------- the paper ----------

    /** The sections the prompt lists, on its "- Sections, each an h3" line. */
    private static final Pattern SECTIONS = Pattern.compile("(?m)^- Sections, each an h3[^\n]*$");
    /** Award headings with the data key they are for ("an h3 "X" (...) for awards.golden_egg.winner"). */
    private static final Pattern AWARD = Pattern.compile("an h3 \"([^\"]+)\" \\([^)]*\\) for awards\\.(\\w+)\\.winner");
    /** The blotter meanings line: "key: meaning; key: meaning". */
    private static final Pattern MEANINGS = Pattern.compile("(?m)^BLOTTER MEANINGS[^:]*: (.*)$");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");
    /** The construction section's heading on the sections line ("X" (only if "construction" is in the data)). */
    private static final Pattern BUILDS_HEADING = Pattern.compile("\"([^\"]+)\" \\(only if \"construction\" is in the data\\)");
    /** The bold label the construction rules give each entry tag ("progress" is DAY <day>). */
    private static final Map<String, String> BUILD_LABELS = Map.of("survey", "ON THE REGISTER", "permit", "PERMIT FILED",
            "new_resident", "PERMIT FILED (NEW RESIDENT)", "rebuild", "PERMIT RE-FILED", "ribbon", "RIBBON CUTTING",
            "incident", "INCIDENT REPORT", "public_works", "PUBLIC WORKS", "demolition", "DEMOLITION NOTICE",
            "renovation", "RENOVATION");

    static String paper(String prompt) {
        JsonObject data = jsonAfter(prompt, "DATA (JSON):\n").getAsJsonObject();
        List<String> sections = new ArrayList<>();
        Matcher line = SECTIONS.matcher(prompt);
        if (line.find()) {
            Matcher q = QUOTED.matcher(line.group());
            while (q.find()) sections.add(q.group(1));
        }

        // Today's players, busiest first by minutes in game.
        JsonObject today = obj(data, "today");
        List<String> names = new ArrayList<>(today.keySet());
        names.sort((a, b) -> Double.compare(number(obj(today, b), "play_min"), number(obj(today, a), "play_min")));
        List<String> on = new ArrayList<>();
        for (JsonElement e : arr(data, "players_on")) if (e.isJsonPrimitive()) on.add(e.getAsString());

        StringBuilder out = new StringBuilder();
        String top = names.isEmpty() ? null : names.get(0);
        String topMinutes = top == null ? null : text(obj(today, top).get("play_min"));
        if (top != null && topMinutes != null) {
            out.append("<h2>").append(esc(top)).append(" puts in ").append(topMinutes).append(" minutes in game</h2>\n");
        } else if (!on.isEmpty()) {
            out.append("<h2>").append(esc(list(on))).append(" on the server today</h2>\n");
        } else {
            out.append("<h2>A quiet day on the server</h2>\n");
        }
        // The deck names who played: the players on, else the players with a row today.
        List<String> played = on.isEmpty() ? names : on;
        out.append("<p><em>").append(played.isEmpty() ? "Nobody logged in, and the paper came out anyway."
                : "On the server today: " + esc(list(played)) + ".").append("</em></p>\n");

        Map<String, String> meanings = meanings(prompt);
        Matcher buildsHeading = BUILDS_HEADING.matcher(prompt);
        String builds = buildsHeading.find() ? buildsHeading.group(1) : null;
        for (String section : sections) {
            String body = section.equals(builds) ? construction(obj(data, "construction")) : switch (section) {
                case "Front page" -> frontPage(today, names, on, data);
                case "Obituaries", "Kill feed" -> items(arr(data, "deaths"), e -> e.isJsonPrimitive() ? esc(e.getAsString()) + "." : null);
                case "Police Blotter" -> items(arr(data, "police_blotter"), e -> blotter(e, meanings));
                case "Achievements unlocked" -> items(arr(data, "advancements"), Replies::advancement);
                case "Weather", "Server health" -> weather(data);
                default -> "";
            };
            if (!body.isEmpty()) out.append("<h3>").append(esc(section)).append("</h3>\n").append(body);
            // The awards come right after "Front page", under the headings the prompt gives.
            if (section.equals("Front page")) out.append(awards(prompt, data));
        }
        if (top != null) out.append("<p>That is the paper. ").append(esc(top)).append(", the front page is yours.</p>\n");
        else out.append("<p>That is the paper. See you in the next one.</p>\n");
        return rewrite(prompt, out.toString());
    }

    /** One paragraph per construction entry, led by its label in bold capitals, from the entry's own fields. */
    private static String construction(JsonObject construction) {
        StringBuilder b = new StringBuilder();
        if (construction.get("opening") instanceof JsonElement open && open.isJsonPrimitive() && open.getAsBoolean()) {
            b.append("<p>The Commission is now open.</p>\n");
        }
        for (JsonElement e : arr(construction, "entries")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String tag = text(o.get("tag"));
            String label = "progress".equals(tag) ? "DAY " + text(o.get("day")) : BUILD_LABELS.get(tag);
            if (label == null) continue;
            List<String> builders = new ArrayList<>();
            for (JsonElement n : arr(o, "builders")) if (n.isJsonPrimitive()) builders.add(n.getAsString());
            String permit = text(o.get("permit")), name = text(o.get("name")), kind = text(o.get("kind"));
            String total = text(o.get("blocks_total"));
            b.append("<p><strong>").append(esc(label)).append("</strong>").append(permit == null ? "" : " Permit #" + permit)
                    .append(name == null ? "" : ", &quot;" + esc(name) + "&quot;")
                    .append(kind == null ? "" : (kind.matches("[aeiou].*") ? ", an " : ", a ") + esc(kind))
                    .append(builders.isEmpty() ? "" : ", for " + esc(list(builders)))
                    .append(total == null ? "" : ": " + total + " blocks in all").append(".</p>\n");
        }
        return b.toString();
    }

    private static String frontPage(JsonObject today, List<String> names, List<String> on, JsonObject data) {
        StringBuilder b = new StringBuilder();
        if (names.isEmpty()) {
            b.append("<p>").append(on.isEmpty() ? "The server had the place to itself today."
                    : esc(list(on)) + " stopped by.").append("</p>\n");
            return b.toString();
        }
        for (String name : names.subList(0, Math.min(4, names.size()))) {
            JsonObject row = obj(today, name);
            List<String> bits = new ArrayList<>();
            String minutes = text(row.get("play_min"));
            if (minutes != null) bits.add(minutes + " minutes in game");
            // Up to two more whole counts from the row, in the data's own words.
            for (Map.Entry<String, JsonElement> stat : row.entrySet()) {
                if (bits.size() >= 3 || stat.getKey().equals("play_min") || stat.getKey().endsWith("_m")) continue;
                String value = text(stat.getValue());
                if (value != null && value.matches("\\d+") && !value.equals("0")) {
                    // Counts of 1,000 or more are written with commas, as the prompt asks.
                    bits.add(String.format(Locale.ROOT, "%,d", Long.parseLong(value)) + " " + stat.getKey().replace('_', ' '));
                }
            }
            if (!bits.isEmpty()) b.append("<p>").append(esc(name)).append(": ").append(esc(String.join(", ", bits))).append(".</p>\n");
        }
        JsonArray fresh = arr(data, "new_players");
        if (!fresh.isEmpty()) {
            List<String> welcome = new ArrayList<>();
            for (JsonElement e : fresh) if (e.isJsonPrimitive()) welcome.add(e.getAsString());
            if (!welcome.isEmpty()) b.append("<p>Welcome to ").append(esc(list(welcome))).append(".</p>\n");
        }
        return b.toString();
    }

    private static String awards(String prompt, JsonObject data) {
        StringBuilder b = new StringBuilder();
        JsonObject awards = obj(data, "awards");
        Matcher m = AWARD.matcher(prompt);
        while (m.find()) {
            JsonObject award = obj(awards, m.group(2));
            String winner = text(award.get("winner"));
            if (winner == null) continue;
            List<String> reasons = new ArrayList<>();
            for (JsonElement r : arr(award, "reasons")) if (r.isJsonPrimitive()) reasons.add(r.getAsString());
            b.append("<h3>").append(esc(m.group(1))).append("</h3>\n<p>").append(esc(winner));
            b.append(reasons.isEmpty() ? "." : ": " + esc(String.join("; ", reasons)) + ".").append("</p>\n");
        }
        return b.toString();
    }

    private static Map<String, String> meanings(String prompt) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = MEANINGS.matcher(prompt);
        if (!m.find()) return out;
        for (String pair : m.group(1).split("; ")) {
            int colon = pair.indexOf(": ");
            if (colon > 0) out.put(pair.substring(0, colon).strip(), pair.substring(colon + 2).replaceAll("\\s*\\(.*$", ""));
        }
        return out;
    }

    /** One blotter entry told with its meaning: a is the "by" player, b the "to" player. */
    private static String blotter(JsonElement e, Map<String, String> meanings) {
        if (!e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        String what = text(o.get("what")), by = text(o.get("by")), to = text(o.get("to"));
        String meaning = meanings.get(what);
        if (what == null || by == null || to == null || meaning == null) return null;
        String told = meaning.replaceFirst("^a ", Matcher.quoteReplacement(by + " "))
                .replaceAll("\\bb\\b", Matcher.quoteReplacement(to));
        StringBuilder b = new StringBuilder(esc(told));
        String x = text(o.get("x"));
        if (x != null) b.append(", ").append(esc(x.replace('_', ' ')));
        String n = text(o.get("n"));
        if (n != null && !n.equals("1")) b.append(", ").append(n).append(" times");
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, JsonElement> item : obj(o, "items").entrySet()) {
            String count = text(item.getValue());
            if (count != null) items.add(count + " " + item.getKey().replace('_', ' '));
        }
        if (!items.isEmpty()) b.append(": ").append(esc(String.join(", ", items)));
        return b.append('.').toString();
    }

    private static String advancement(JsonElement e) {
        if (!e.isJsonArray() || e.getAsJsonArray().size() != 2) return null;
        String who = text(e.getAsJsonArray().get(0)), title = text(e.getAsJsonArray().get(1));
        return who == null || title == null ? null : esc(who) + " got \"" + esc(title) + "\".";
    }

    private static String weather(JsonObject data) {
        JsonObject circulation = obj(data, "circulation");
        String readers = text(circulation.get("readers")), views = text(circulation.get("page_views"));
        StringBuilder b = new StringBuilder("<p>The server kept running for everyone who logged in.</p>\n");
        if (readers != null && views != null && !readers.equals("0")) {
            b.append("<p>Circulation: ").append(readers).append(" readers, ").append(views).append(" page views.</p>\n");
        }
        return b.toString();
    }

    /** A list of the lines made from the entries, or "" when none makes a line. */
    private static String items(JsonArray entries, java.util.function.Function<JsonElement, String> line) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : entries) {
            String text = line.apply(e);
            if (text != null) b.append("<li>").append(text).append("</li>\n");
        }
        return b.isEmpty() ? "" : "<ul>\n" + b + "</ul>\n";
    }

    /** The problems a rewrite prompt quotes ("YOUR PREVIOUS DRAFT HAD THESE PROBLEMS: ..."). */
    private static final Pattern PROBLEMS = Pattern.compile("YOUR PREVIOUS DRAFT HAD THESE PROBLEMS: ([^\n]*)");
    private static final Pattern BLOCK = Pattern.compile("<(p|li)>.*?</\\1>\n?", Pattern.DOTALL);

    /** For a rewrite, the paragraphs and list items carrying a quoted problem or number are left out. */
    private static String rewrite(String prompt, String paper) {
        Matcher problems = PROBLEMS.matcher(prompt);
        String last = null;
        while (problems.find()) last = problems.group(1);
        if (last == null) return paper;
        List<String> bad = new ArrayList<>();
        Matcher q = QUOTED.matcher(last);
        while (q.find()) bad.add(q.group(1).toLowerCase(Locale.ROOT));
        Matcher n = Pattern.compile("(?<![\\w\"])\\d[\\d.,]*(?![\\w\"])").matcher(last.replaceAll("\"[^\"]*\"", ""));
        while (n.find()) bad.add(n.group());
        StringBuilder out = new StringBuilder();
        Matcher block = BLOCK.matcher(paper);
        int at = 0;
        while (block.find()) {
            out.append(paper, at, block.start());
            String lower = block.group().toLowerCase(Locale.ROOT).replace(",", "");
            if (bad.stream().noneMatch(word -> Pattern.compile("(?<![a-z0-9])" + Pattern.quote(word.replace(",", ""))
                    + "(?![a-z0-9])").matcher(lower).find())) out.append(block.group());
            at = block.end();
        }
        // Lists and then headings left with nothing under them go too.
        return out.append(paper.substring(at)).toString().replaceAll("<ul>\n</ul>\n", "")
                .replaceAll("<h3>[^\n]*</h3>\n(?=<h3>|$)", "");
    }

    // ---------- the editor desk ----------

    /** Prints the first letters it is given (the quote word for word), holds the rest. */
    static String desk(String prompt) {
        JsonArray mail = jsonAfter(prompt, "\nMAIL (JSON):\n").getAsJsonArray();
        JsonObject verdict = new JsonObject();
        JsonArray printed = new JsonArray(), held = new JsonArray();
        for (JsonElement e : mail) {
            if (!e.isJsonObject()) continue;
            JsonObject item = e.getAsJsonObject();
            String id = text(item.get("id")), text = text(item.get("text"));
            if (id == null || text == null) continue;
            if (printed.size() >= PRINTED) {
                JsonObject hold = new JsonObject();
                hold.addProperty("id", id);
                hold.addProperty("reason", "other");
                held.add(hold);
                continue;
            }
            boolean tip = "tip".equals(text(item.get("kind")));
            JsonObject pick = new JsonObject();
            pick.addProperty("id", id);
            pick.addProperty("quote", tip ? "" : text);
            String from = text(item.get("from"));
            pick.addProperty("reply_html", tip ? "<p>A reader tells the editor that " + esc(text.strip())
                    + (text.strip().matches("(?s).*[.!?]") ? "" : ".") + "</p>"
                    : "<p>Thank you for writing in" + (from == null ? "" : ", " + esc(from)) + ". The editor read every word.</p>");
            printed.add(pick);
        }
        verdict.add("printed", printed);
        verdict.add("held", held);
        verdict.add("concern", new JsonArray());
        return verdict.toString();
    }

    // ---------- the build clerk ----------

    /** The kind list in the clerk's rules: "- kind: what it is". */
    private static final Pattern KIND = Pattern.compile("(?m)^- ([a-z_]+): (.*)$");

    /**
     * Each card gets the listed kind whose name and description share the most of the card's
     * blocks and mobs (weighted by count); the first listed kind when nothing matches.
     */
    static String kinds(String prompt) {
        Map<String, String> kinds = new LinkedHashMap<>();
        Matcher k = KIND.matcher(prompt.substring(0, prompt.indexOf("\nBUILDS:\n")));
        while (k.find()) kinds.put(k.group(1), (k.group(1).replace('_', ' ') + " " + k.group(2)).toLowerCase(Locale.ROOT));
        if (kinds.isEmpty()) throw new IllegalArgumentException("no kinds listed before BUILDS:");
        JsonArray cards = jsonAfter(prompt, "\nBUILDS:\n").getAsJsonArray();
        JsonObject out = new JsonObject();
        for (JsonElement e : cards) {
            if (!e.isJsonObject()) continue;
            JsonObject card = e.getAsJsonObject();
            String id = text(card.get("id"));
            if (id == null) continue;
            Map<String, Long> evidence = new LinkedHashMap<>();
            for (String key : List.of("materials_net", "notable_blocks", "mobs_died_here_7d")) {
                for (Map.Entry<String, JsonElement> c : obj(card, key).entrySet()) {
                    evidence.merge(c.getKey(), (long) number(card.getAsJsonObject(key), c.getKey()), Long::sum);
                }
            }
            List<Map.Entry<String, Long>> scored = new ArrayList<>();
            for (Map.Entry<String, String> kind : kinds.entrySet()) {
                long score = 0;
                for (Map.Entry<String, Long> block : evidence.entrySet()) {
                    if (mentions(kind.getValue(), block.getKey())) score += Math.max(0, block.getValue());
                }
                scored.add(Map.entry(kind.getKey(), score));
            }
            // A stable sort keeps the list's own order among equal scores.
            scored.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            long best = scored.get(0).getValue();
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", scored.get(0).getKey());
            answer.addProperty("second", scored.size() > 1 ? scored.get(1).getKey() : scored.get(0).getKey());
            answer.addProperty("confidence", best >= 16 ? "high" : best > 0 ? "medium" : "low");
            out.add(id, answer);
        }
        return out.toString();
    }

    /** Whether a kind's text names a block or mob: every word of its name, plurals and stems allowed. */
    private static boolean mentions(String kindText, String block) {
        for (String word : block.split("_")) {
            if (word.length() < 3) continue;
            String stem = word.length() > 5 ? word.substring(0, word.length() - 1) : word;
            if (!Pattern.compile("\\b" + Pattern.quote(stem)).matcher(kindText).find()) return false;
        }
        return true;
    }

    // ---------- JSON and text helpers ----------

    /** The first JSON value after a marker in the prompt. */
    static JsonElement jsonAfter(String prompt, String marker) {
        int at = prompt.indexOf(marker);
        if (at < 0) throw new IllegalArgumentException("no " + marker.strip() + " in the prompt");
        JsonReader reader = new JsonReader(new StringReader(prompt.substring(at + marker.length())));
        return JsonParser.parseReader(reader);
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.get(key) instanceof JsonObject v ? v : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o != null && o.get(key) instanceof JsonArray v ? v : new JsonArray();
    }

    private static double number(JsonObject o, String key) {
        try {
            return o.get(key) != null && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : 0;
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    /** A string or a number exactly as the data wrote it; null for anything else or a negative number. */
    private static String text(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) return null;
        String s = e.getAsString();
        return e.getAsJsonPrimitive().isNumber() && s.startsWith("-") ? null : s;
    }

    /** "A", "A and B", "A, B and C". */
    private static String list(List<String> names) {
        if (names.size() < 2) return String.join("", names);
        return String.join(", ", names.subList(0, names.size() - 1)) + " and " + names.get(names.size() - 1);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#x27;");
    }
}
