/*
 * Builds a plain-HTML edition straight from the gathered data object, one section after another.
 * The sections are: the paper's name with a note on why there is no prose, who was on, a
 * per-player stat table sorted by minutes, capped kill-feed and achievement lists screened by
 * WordGate, building totals, construction entries, the two standing awards, the owner's season
 * totals and server health. Most sections appear only when their data is present; the two award
 * sections always print, with a "Nobody earned it today." fallback. Text taken from the data
 * passes through Py.escape before it enters the HTML. The helpers turn construction entries into
 * one sentence each, and truncL reduces any JSON value to a whole number, with non-numbers
 * counting as 0.
 */
package io.github.beltano.masthead.edition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.construction.Kinds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The plain-HTML edition printed when there is no written paper. Every line comes straight from
 * the gathered facts; nothing is invented.
 */
public final class Fallback {
    private Fallback() {}

    /**
     * Appends each section to one StringBuilder in a fixed order, so the printed order of sections
     * is exactly the order of the blocks below.
     */
    public static String edition(Settings settings, JsonObject data) {
        // brand the paper; say plainly why the prose is missing
        List<String> namePatterns = new ArrayList<>();
        // Collects the keys of season_totals that pass Py.isName; they are handed to WordGate.bad
        // with the configured language, and a line is kept only when that call returns an empty
        // result.
        for (String uuid : PyJson.objOf(data, "season_totals").keySet()) {
            if (Py.isName(uuid)) {
                namePatterns.add(uuid);
            }
        }
        String language = StylePrompt.language(settings);
        Predicate<String> good = w ->
                WordGate.bad(w, namePatterns, false, language).isEmpty();

        StringBuilder out = new StringBuilder();
        out.append("<h2>").append(Py.escape(settings.paper().name())).append("</h2>");
        // Only the writer mode "none" gets the short note; every other mode, including one that
        // failed to produce a paper, gets the longer explanation.
        String noWriter = settings.writer().mode().equals("none")
                ? "(Just the facts today.)"
                : "(No robot-written paper today, so here are just the facts.)";
        out.append("<p><em>").append(noWriter).append("</em></p>");

        List<String> onToday = new ArrayList<>();
        // Each entry of players_on is stringified with PyJson.pyStr; an empty or absent list
        // prints the "Nobody" sentence instead of names.
        for (JsonElement player : PyJson.arr(data.get("players_on"))) {
            onToday.add(PyJson.pyStr(player));
        }
        out.append("<h3>Who pulled up</h3><p>")
                .append(onToday.isEmpty() ? "Nobody. The villagers had the server to themselves."
                        : Py.escape(String.join(", ", onToday)))
                .append("</p>");

        JsonObject today = PyJson.objOf(data, "today");
        if (!today.isEmpty()) {
            // most minutes played first
            List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(today.entrySet());
            // Comparing e2 before e1 sorts in descending order, so a player with 90 minutes is
            // listed above one with 30.
            entries.sort((Comparator<Map.Entry<String, JsonElement>>) (e1, e2) ->
                    Double.compare(
                            PyJson.dbl(PyJson.obj(e2.getValue()).get("play_min")),
                            PyJson.dbl(PyJson.obj(e1.getValue()).get("play_min"))));
            StringBuilder rows = new StringBuilder();
            for (Map.Entry<String, JsonElement> playerEntry : entries) {
                JsonObject s = PyJson.obj(playerEntry.getValue());
                rows.append("<tr><td>").append(Py.escape(playerEntry.getKey())).append("</td>");
                // The four columns follow the header order below; a missing stat prints "-", and a
                // present one is truncated, so 12.7 minutes shows as 12.
                for (String key : List.of("play_min", "mob_kills", "blocks_mined", "deaths")) {
                    rows.append("<td>")
                            .append(s.has(key) ? trunc(s.get(key)) : "-")
                            .append("</td>");
                }
                rows.append("</tr>");
            }
            out.append("<h3>Highlights</h3>"
                    + "<table><thead><tr><th>Player</th><th>Minutes</th><th>Mob kills</th>"
                    + "<th>Blocks mined</th><th>Deaths</th></tr></thead><tbody>")
                    .append(rows)
                    .append("</tbody></table>");
        }

        if (PyJson.truthy(data.get("deaths"))) {
            out.append("<h3>Kill feed</h3><ul>");
            int shown = 0;
            for (JsonElement ev : PyJson.arr(data.get("deaths"))) {
                // shown counts every death examined, including ones the word check rejects, so
                // only the first 15 entries are considered. If one of those 15 is rejected, just
                // 14 are printed.
                if (shown++ >= 15) break;
                if (!good.test(PyJson.pyStr(ev))) {
                    continue;
                }
                out.append("<li>").append(Py.escape(PyJson.pyStr(ev))).append("</li>");
            }
            out.append("</ul>");
        }
        if (PyJson.truthy(data.get("advancements"))) {
            out.append("<h3>Achievements unlocked</h3><ul>");
            int shown = 0;
            for (JsonElement item : PyJson.arr(data.get("advancements"))) {
                // As with the kill feed, the cap of 20 counts items skipped below, so fewer than
                // 20 may print.
                if (shown++ >= 20) break;
                JsonArray pair = PyJson.arr(item);
                // Each item is read as a pair: element 0 is printed as the label, and only element
                // 1 is run through the word check; items shorter than two elements are skipped.
                if (pair.size() < 2 || !good.test(PyJson.pyStr(pair.get(1)))) {
                    continue;
                }
                out.append("<li>").append(Py.escape(PyJson.pyStr(pair.get(0))))
                        .append(": ").append(Py.escape(PyJson.pyStr(pair.get(1))))
                        .append("</li>");
            }
            out.append("</ul>");
        }
        JsonObject building = PyJson.objOf(data, "building");
        if (!building.isEmpty()) {
            // The server-wide total goes through truncL and then Py.comma, so a missing
            // blocks_today prints as 0.
            out.append("<h3>Building Report</h3>")
                    .append("<p>")
                    .append(Py.escape("Blocks placed on the server: "
                            + Py.comma(truncL(building.get("blocks_today"))) + "."))
                    .append("</p><ul>");
            for (JsonElement builderItem : PyJson.arr(building.get("builders"))) {
                JsonObject builder = PyJson.obj(builderItem);
                List<String> whats = new ArrayList<>();
                for (JsonElement material : PyJson.arr(builder.get("materials"))) {
                    // Each builder's materials list contributes only its "what" field, joined in
                    // list order inside parentheses.
                    whats.add(PyJson.pyStr(PyJson.obj(material).get("what")));
                }
                out.append("<li>").append(Py.escape(PyJson.pyStr(builder.get("name")) + ": "
                        + Py.comma(truncL(builder.get("blocks_today"))) + " blocks"
                        + (whats.isEmpty() ? "" : " (" + String.join(", ", whats) + ")")))
                        .append("</li>");
            }
            out.append("</ul>");
        }
        // The section is appended only when the key exists; construction() may still return an
        // empty string when it has no lines to write.
        if (data.has("construction")) {
            out.append(construction(settings, PyJson.objOf(data, "construction")));
        }
        JsonObject server = PyJson.objOf(data, "server");
        JsonObject awards = PyJson.objOf(data, "awards");
        // the two standing awards, under the paper's own titles
        for (String[] award : new String[][]{
                {"golden_egg", settings.paper().goodAward()},
                {"headless_chicken", settings.paper().badAward()}}) {
            JsonElement held = awards.get(award[0]);
            out.append("<h3>").append(Py.escape(award[1])).append("</h3><p>");
            // An award counts as held only when the value is truthy and a JSON object; anything
            // else prints the "Nobody earned it today." line.
            if (PyJson.truthy(held) && held.isJsonObject()) {
                List<String> reasons = new ArrayList<>();
                for (JsonElement reason : PyJson.arr(held.getAsJsonObject().get("reasons"))) {
                    reasons.add(PyJson.pyStr(reason));
                }
                out.append(Py.escape(PyJson.pyStr(held.getAsJsonObject().get("winner")) + ": "
                        + String.join("; ", reasons)));
            } else {
                out.append("Nobody earned it today.");
            }
            out.append("</p>");
        }
        // the owner's season totals, surfaced as the Owner's Debrief
        JsonObject season = PyJson.objOf(PyJson.objOf(data, "owner"), "season");
        if (!season.isEmpty() && StylePrompt.hasOwner(settings)) {
            // The apostrophe is written as an entity because this literal is not passed through
            // Py.escape.
            out.append("<h3>Owner&#39;s Debrief: ").append(Py.escape(StylePrompt.owner(settings)))
                    .append("</h3>")
                    .append("<p>")
                    .append(Py.escape("Season so far: " + trunc(season.get("deaths")) + " deaths, "
                            + Py.comma(truncL(season.get("mob_kills"))) + " mob kills, "
                            + Py.comma(truncL(season.get("jumps"))) + " jumps, "
                            + Py.comma(truncL(season.get("eggs"))) + " eggs thrown, "
                            + Py.comma(truncL(season.get("trades"))) + " villager trades."))
                    .append("</p>");
        }
        // The section appears when either TPS figure exists; q prints "?" for the missing one, so
        // data with only tps_avg shows "lowest ?".
        if (server.has("tps_avg") || server.has("tps_min")) {
            out.append("<h3>Server health</h3><p>")
                    .append(Py.escape("TPS avg " + q(server.get("tps_avg"))
                            + ", lowest " + q(server.get("tps_min"))
                            + (server.has("backup") ? "; backup: " + q(server.get("backup")) : "")))
                    .append("</p>");
        }
        return out.toString();
    }

    /**
     * Writes the construction heading, an optional opening announcement and one line per
     * recognised entry. Only lines actually written are counted, so the whole block, heading
     * included, is dropped when nothing qualifies.
     */
    static String construction(Settings settings, JsonObject construction) {
        // one line per construction entry, written without the model
        StringBuilder out = new StringBuilder()
                .append("<h3>").append(Py.escape(settings.construction().title())).append("</h3><ul>");
        int written = 0;
        if (PyJson.truthy(construction.get("opening"))) {
            written++;
            String commission = StylePrompt.commission(settings);
            long surveyBuilds = truncL(construction.get("survey_builds"));
            out.append("<li>")
                    .append(Py.escape(Character.toUpperCase(commission.charAt(0))
                            + commission.substring(1) + " is now open."
                            + (surveyBuilds > 0
                            ? " Its first full survey of the town registered "
                            + Py.comma(surveyBuilds) + (surveyBuilds == 1 ? " build" : " builds")
                            + ", all listed on the Town Survey page." : "")))
                    .append("</li>");
        }
        for (JsonElement entry : PyJson.arr(construction.get("entries"))) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonObject e = entry.getAsJsonObject();
            // entryLine gives null for an unknown tag; such entries get no feature list, are not
            // written and do not count toward written.
            String lead = entryLine(e);
            if (lead != null) {
                lead += inside(e);
            }
            if (lead != null) {
                out.append("<li>").append(Py.escape(lead)).append("</li>");
                written++;
            }
        }
        return written == 0 ? "" : out.append("</ul>").toString();
    }

    /**
     * Builds the parts shared by every tag (builder list, permit sign, block total, existing flag,
     * kind with article), then picks the sentence by tag. A permit of 12 named Mill gives the sign
     * Permit #12 "Mill"; a missing permit number gives Permit #0.
     */
    static String entryLine(JsonObject e) {
        String tag = PyJson.pyStr(e.get("tag"));
        String kind = PyJson.pyStr(e.get("kind"));
        List<String> builders = new ArrayList<>();
        for (JsonElement builder : PyJson.arr(e.get("builders"))) {
            builders.add(PyJson.pyStr(builder));
        }
        String who = String.join(", ", builders);
        String sign = "Permit #" + truncL(e.get("permit"));
        if (e.get("name") != null && !e.get("name").isJsonNull()) {
            sign += " \"" + PyJson.pyStr(e.get("name")) + "\"";
        }
        long blocks = truncL(e.get("blocks_total"));
        boolean existing = PyJson.truthy(e.get("existing"));
        String article = kindArticle(kind);

        switch (tag) {
            case "survey":
                return "ON THE REGISTER: " + sign + ", " + who + ": " + article + " of "
                        + Py.comma(blocks) + " blocks, standing before the Commission opened.";
            case "permit":
                // existing marks an addition to a standing build; a new permit instead describes
                // the kind and, when materials are listed, names the first material's "what".
                return existing
                        ? "PERMIT FILED (ADDITION): " + sign + ", " + who + ": "
                                + Py.comma(blocks) + " blocks added."
                        : "PERMIT FILED: " + sign + ", " + who
                                + ". What the Commission believes is " + article + ": "
                                + Py.comma(blocks) + " blocks"
                                + (PyJson.arr(e.get("materials")).isEmpty() ? ""
                                : ", mostly " + PyJson.pyStr(PyJson.obj(PyJson.arr(e.get("materials")).get(0)).get("what")))
                                + ".";
            case "new_resident":
                return "PERMIT FILED (NEW RESIDENT): " + sign + ", " + who
                        + " broke ground on a first home: " + Py.comma(blocks) + " blocks.";
            case "rebuild":
                return "PERMIT RE-FILED: " + sign + " (" + who + ") is back under construction: "
                        + Py.comma(blocks) + " blocks.";
            case "progress":
                // The wording changes with existing: for example "DAY 3: Permit #12 (...) passed
                // 500 blocks: 620 in all." for a new build, or "has added ... added in all." for
                // an existing one.
                return "DAY " + truncL(e.get("day")) + ": " + sign + " (" + who + ") "
                        + (existing ? "has added " : "passed ") + Py.comma(truncL(e.get("milestone_blocks")))
                        + " blocks: " + Py.comma(blocks) + (existing ? " added in all." : " in all.");
            case "ribbon":
                return "RIBBON CUTTING: " + sign + " (" + who + ") is finished: "
                        + Py.comma(blocks) + " blocks.";
            case "incident": {
                JsonObject o = PyJson.objOf(e, "incident");
                String cause;
                // Known causes map to their phrases; any other or missing cause is reported as "an
                // explosion".
                switch (PyJson.pyStr(o.get("cause"))) {
                    case "creeper": cause = "a creeper"; break;
                    case "tnt":     cause = "TNT"; break;
                    case "fire":    cause = "a fire"; break;
                    case "wither":  cause = "a wither"; break;
                    default:        cause = "an explosion";
                }
                return "INCIDENT REPORT: " + cause + " removed " + Py.comma(truncL(o.get("blocks")))
                        + " blocks from " + sign + " (" + who + ").";
            }
            case "public_works": {
                List<String> parts = new ArrayList<>();
                // Underscores in part keys become spaces, so {"road_blocks": 40} reads "40 road
                // blocks"; with no parts the sentence falls back to the total block count.
                for (Map.Entry<String, JsonElement> part : PyJson.objOf(e, "parts").entrySet()) {
                    parts.add(truncL(part.getValue()) + " " + part.getKey().replace('_', ' '));
                }
                return "PUBLIC WORKS: " + sign + " (" + who + "): "
                        + (parts.isEmpty() ? Py.comma(blocks) + " blocks" : String.join(", ", parts))
                        + ".";
            }
            case "demolition":
                return "DEMOLITION NOTICE: " + sign + " (" + who
                        + ") was taken down by its builder" + (builders.size() > 1 ? "s." : ".");
            case "renovation":
                return "RENOVATION: " + sign + " (" + who + ") was renovated.";
            default:
                return null;
        }
    }

    /**
     * Each feature contributes its count, its "of" text and an optional "for" clause:
     * {"n":2,"of":"beds","for":"guests"} yields " Inside: 2 beds for guests.". No features gives
     * an empty string.
     */
    static String inside(JsonObject e) {
        List<String> items = new ArrayList<>();
        for (JsonElement feature : PyJson.arr(e.get("features"))) {
            JsonObject f = PyJson.obj(feature);
            items.add(Py.comma(truncL(f.get("n"))) + " " + PyJson.pyStr(f.get("of"))
                    + (f.has("for") ? " for " + PyJson.pyStr(f.get("for")) : ""));
        }
        return items.isEmpty() ? "" : " Inside: " + String.join(", ", items) + ".";
    }

    /**
     * Chooses "an" only when the display text begins with a lowercase vowel from "aeiou"; any
     * other first character gets "a".
     */
    private static String kindArticle(String kind) {
        String display = Kinds.display(kind);
        return ("aeiou".indexOf(display.charAt(0)) >= 0 ? "an " : "a ") + display;
    }

    /** A missing field is "?", anything else stringifies. */
    private static String q(JsonElement value) {
        // Only a key absent from the object (Java null) gives "?"; an explicit JSON null is handed
        // to PyJson.pyStr.
        return value == null ? "?" : PyJson.pyStr(value);
    }

    /**
     * A JSON value as a whole number: an integer JSON number keeps its exact integer value, a float
     * truncates toward zero, and anything that is not a number is 0.
     */
    static long truncL(JsonElement value) {
        // Non-numbers, including null and strings, count as 0.
        if (!PyJson.isNum(value)) {
            return 0;
        }
        // Floats truncate toward zero through the cast, so 3.9 gives 3 and -2.5 gives -2; integers
        // go through the exact big-integer value before conversion to long.
        return PyJson.isFloat(value.getAsJsonPrimitive())
                ? (long) value.getAsDouble()
                : PyJson.bigInt(value.getAsJsonPrimitive()).longValue();
    }

    /** A stat value truncated to a whole number, as text. */
    private static String trunc(JsonElement value) {
        // Shares truncL's rules, so a missing stat prints as "0".
        return String.valueOf(truncL(value));
    }
}
