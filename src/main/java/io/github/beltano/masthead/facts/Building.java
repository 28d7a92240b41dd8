package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

/**
 * Today's building: blocks each player placed since the earlier snapshot (the per-block
 * "used" deltas), and which material families. Plus the top three builders as leaders.
 */
final class Building {
    static final int MIN_BLOCKS = 64;    // blocks placed today at or above which a builder is named
    static final int MAX_BUILDERS = 8;

    private Building() {}

    /** {@code include} decides whether a builder may be named; builders failing it are left
     *  out of the lists but still count toward the day's total. */
    static JsonObject report(Map<String, Stats.Row> today, Map<String, Stats.Row> total,
                             Set<String> buildables, long playLimitMinutes, BiPredicate<String, String> include) {
        List<JsonObject> builders = new ArrayList<>();
        long blocksToday = 0;
        Map<String, Stats.Row> totalByUuid = new HashMap<>();
        // Rows without a uuid are left out of this index and can only be found by name.
        total.values().forEach(row -> { if (row.uuid != null) totalByUuid.put(row.uuid, row); });
        for (var e : today.entrySet()) {
            // Match rows by uuid when there is one, otherwise by the name key.
            Stats.Row tot = e.getValue().uuid != null ? totalByUuid.get(e.getValue().uuid)
                    : total.get(e.getKey());
            // No earlier row to diff against and more play time than the limit: skip entirely.
            if (tot == null && e.getValue().dbl("play_min") > playLimitMinutes) continue;
            Map<String, Long> usedNow = tot == null ? java.util.Map.of() : tot.map("used");
            long placed = 0;
            Map<String, Long> blocksByFamily = new java.util.HashMap<>();
            for (var u : e.getValue().map("used").entrySet()) {
                if (!buildables.contains(u.getKey())) continue;
                // Clamped at zero so a count lower than in the earlier snapshot never takes blocks
                // away. Without an earlier row, every count is taken in full.
                long delta = Math.max(0, u.getValue() - usedNow.getOrDefault(u.getKey(), 0L));
                placed += delta;
                String family = family(u.getKey());
                // Blocks outside NAMED still count toward placed, so the 5% cut in materials is
                // measured against all of the day's blocks.
                if (family != null && delta > 0) blocksByFamily.merge(family, delta, Long::sum);
            }
            // Added before the MIN_BLOCKS and include checks, so builders who are not named still
            // count toward the day's total.
            blocksToday += placed;
            if (placed < MIN_BLOCKS) continue;
            if (!include.test(e.getValue().uuid, e.getKey())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getKey());
            o.addProperty("blocks_today", placed);
            o.add("materials", materials(blocksByFamily, placed));
            builders.add(o);
        }
        // Null rather than an empty report when nobody is named, even if blocksToday is above
        // zero.
        if (builders.isEmpty()) return null;
        // Descending by blocks, then by name.
        builders.sort(Comparator
                .comparingLong((JsonObject o) -> -o.get("blocks_today").getAsLong())
                .thenComparing(o -> o.get("name").getAsString()));

        JsonObject out = new JsonObject();
        out.addProperty("blocks_today", blocksToday);
        JsonArray top = new JsonArray();
        for (JsonObject b : builders.subList(0, Math.min(MAX_BUILDERS, builders.size()))) top.add(b);
        JsonArray leaders = new JsonArray();
        // Leaders are the first three of the same sorted list, so each also appears in builders.
        for (JsonObject b : builders.subList(0, Math.min(3, builders.size()))) {
            JsonArray pair = new JsonArray();
            pair.add(b.get("name"));
            pair.add(b.get("blocks_today"));
            leaders.add(pair);
        }
        out.add("builders", top);
        out.add("leaders", leaders);
        return out;
    }

    private static JsonArray materials(Map<String, Long> blocksByFamily, long placed) {
        List<Map.Entry<String, Long>> ranked = new ArrayList<>(blocksByFamily.entrySet());
        ranked.sort(Map.Entry.<String, Long>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        JsonArray list = new JsonArray();
        for (var family : ranked) {
            // At most three families, each at least 5% of the day's blocks.
            if (list.size() == 3 || family.getValue() * 20 < placed) break;
            JsonObject o = new JsonObject();
            o.addProperty("what", family.getKey());
            o.addProperty("blocks", family.getValue());
            list.add(o);
        }
        return list;
    }

    // Material families the materials list may name.
    static final Set<String> NAMED = Set.of(
            "oak", "spruce", "birch", "acacia", "dark oak",
            "stone", "cobblestone", "stone brick", "brick", "andesite", "diorite", "granite",
            "concrete", "wool", "carpet", "terracotta", "glass", "quartz", "copper", "dirt",
            "gravel", "torch", "lantern", "ladder", "scaffolding", "bookshelf", "hay",
            "rail", "iron bars", "piston", "observer", "repeater", "comparator", "redstone lamp",
            "bed");

    // Variant prefixes, colors and shape suffixes fold into their block family.
    private static final Pattern PREFIX = Pattern.compile(
            "^(stripped|polished|smooth|chiseled|cut|waxed|weathered|exposed|oxidized|sticky)_");
    private static final Pattern COLOR = Pattern.compile(
            "^(light_blue|light_gray|white|orange|magenta|yellow|lime|pink|gray|cyan|purple|" +
            "blue|brown|green|red|black)_");
    private static final Pattern SUFFIX = Pattern.compile(
            "_(stairs|slab|wall|fence_gate|fence|trapdoor|door|pressure_plate|button|hanging_sign|" +
            "sign|pane|planks|log|wood|block)$");

    /** The human-readable family a block id belongs to, or null when it isn't one of
     *  {@link #NAMED}. */
    static String family(String name) {
        // The suffix is stripped once, before any prefix: "polished_andesite_slab" becomes
        // "polished_andesite", then "andesite".
        var id = SUFFIX.matcher(name).replaceFirst("");
        String previous;
        // "waxed_weathered_cut_copper" loses one prefix per pass and ends as "copper".
        do {   // prefixes can stack, strip them until none is left
            previous = id;
            id = PREFIX.matcher(id).replaceFirst("");
        } while (!id.equals(previous));
        // The color goes before the switch, so "white_stained_glass" becomes "stained_glass" and
        // then "glass".
        id = COLOR.matcher(id).replaceFirst("");
        id = switch (id) {                 // variant families under one human name
            case "stained_glass" -> "glass";
            case "glazed_terracotta" -> "terracotta";
            case "concrete_powder" -> "concrete";
            default -> id;
        };
        // "stone_bricks" becomes "stone_brick", which later reads "stone brick".
        id = id.endsWith("bricks") ? id.substring(0, id.length() - 1) : id;   // bricks -> brick
        // Spoken form: iron_bars -> iron bars.
        id = id.replace('_', ' ');
        return NAMED.contains(id) ? id : null;
    }
}
