/*
 * Turns per-player statistics JSON files into Row objects and compares two snapshots of them. load
 * reads a directory of UUID-named files and resolves each one to a player name through
 * usercache.json or a later snapshot. It parses the category maps with row, and when a later Row
 * exists for that name it adjusts keys with move and rebase before derive fills the headline
 * numbers. delta subtracts a prior snapshot from a current one, leaders ranks the top three per
 * number, and toJson, rounded and rows render the results. Unit rules and stat spellings come from
 * LISTS, which is built once from two bundled text resources.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Stats {

    private Stats() {}

    /**
     * key is the output name in Row.nums, id is the stat key inside the custom category, and
     * derive multiplies the raw value by mul; a mul of exactly 1 keeps the number a Long.
     */
    record Stat(String key, String id, double mul) {}

    /**
     * The list order is the insertion order of Row.nums, so it also fixes the key order that delta
     * iterates. The play_min multiplier equals MIN, and cm-based ids use 0.01, so walk_one_cm =
     * 12345 becomes walk_m = 123.45.
     */
    static final List<Stat> STATS = List.of(
        new Stat("play_min", "play_time", 1 / 1200.0),
        new Stat("deaths", "deaths", 1),
        new Stat("mob_kills", "mob_kills", 1),
        new Stat("player_kills", "player_kills", 1),
        new Stat("jumps", "jump", 1),
        new Stat("walk_m", "walk_one_cm", 0.01),
        new Stat("sprint_m", "sprint_one_cm", 0.01),
        new Stat("horse_m", "horse_one_cm", 0.01),
        new Stat("boat_m", "boat_one_cm", 0.01),
        new Stat("elytra_m", "aviate_one_cm", 0.01),
        new Stat("trades", "traded_with_villager", 1),
        new Stat("bred", "animals_bred", 1),
        new Stat("fish", "fish_caught", 1),
        new Stat("cake", "eat_cake_slice", 1),
        new Stat("damage_taken", "damage_taken", 0.1),
        new Stat("nautilus_m", "nautilus_one_cm", 0.01),
        new Stat("happy_ghast_m", "happy_ghast_one_cm", 0.01),
        new Stat("swim_m", "swim_one_cm", 0.01),
        new Stat("minecart_m", "minecart_one_cm", 0.01),
        new Stat("strider_m", "strider_one_cm", 0.01),
        new Stat("raids_won", "raid_win", 1),
        new Stat("raids_started", "raid_trigger", 1),
        new Stat("enchanted", "enchant_item", 1),
        new Stat("bells_rung", "bell_ring", 1),
        new Stat("discs_played", "play_record", 1),
        new Stat("villager_talks", "talked_to_villager", 1)
    );

    static final List<String> ORES = List.of("diamond_ore", "deepslate_diamond_ore",
        "ancient_debris", "emerald_ore", "deepslate_emerald_ore");
    public static final List<String> EGGS = List.of("egg", "blue_egg", "brown_egg");
    /**
     * These are the categories that row copies into Row.maps, in this order, and they are also the
     * order of toJson's output.
     */
    static final List<String> MAPS = List.of("killed", "mined", "used", "crafted", "broken", "killed_by", "custom");
    /**
     * Category short names that row neither maps nor reports in Row.types.
     */
    static final List<String> SKIPPED = List.of("picked_up", "dropped");
    /**
     * rebase always takes these two custom keys from the row being loaded, even when the rest of
     * the category is replaced by the later one.
     */
    private static final List<String> CLOCKS = List.of("play_time", "total_world_time");

    public enum Unit { HELD, NEW, METRES, TENTHS, COUNT }

    record Rename(String cat, String old, String now, boolean reused) {}

    /**
     * Parsed rule tables that are shared by every Row that points at them. custom maps a stat id
     * to its rule tokens, renames lists the old-to-new spellings, and named holds every spelling
     * of a STATS id.
     */
    static final class Lists {
        final Map<String, List<String>> custom = new HashMap<>();
        final List<Rename> renames = new ArrayList<>();
        final Set<String> named = new HashSet<>();

        /**
         * In both texts, anything after '#' is dropped and the rest is split on whitespace. A
         * custom line starting with '?' is ignored, and a rename line needs at least three tokens:
         * category, old and new, with an optional fourth token "reused".
         */
        Lists(String customText, String renameText) {
            for (String line : customText.split("\n")) {
                List<String> f = List.of(line.split("#", 2)[0].trim().split("\\s+"));
                if (!f.get(0).isEmpty() && !f.get(0).startsWith("?")) {
                    // The value is the list of tokens after the id, for example ["DISTANCE"] or
                    // ["hold"], which unit reads.
                    custom.put(f.get(0), f.subList(1, f.size()));
                }
            }
            for (String line : renameText.split("\n")) {
                String[] f = line.split("#", 2)[0].trim().split("\\s+");
                if (f.length >= 3) {
                    renames.add(new Rename(f[0], f[1], f[2], f.length > 3 && f[3].equals("reused")));
                }
            }
            for (Stat s : STATS) {
                named.addAll(spellings("custom", s.id));
            }
            // total_world_time is not in STATS but is read by clock, so it counts as named too.
            named.add("total_world_time");
        }

        /**
         * Returns id first, then each old spelling whose rename targets id in this category, in
         * the order of the rename file. Renames marked reused are left out, so an old name that
         * now means something else is never read as this stat.
         */
        List<String> spellings(String cat, String id) {
            List<String> out = new ArrayList<>(List.of(id));
            for (Rename r : renames) {
                if (r.cat.equals(cat) && r.now.equals(id) && !r.reused) {
                    out.add(r.old);
                }
            }
            return out;
        }
    }

    /**
     * This is built during class initialisation, so a missing or unreadable resource fails the
     * first use of Stats.
     */
    static final Lists LISTS = new Lists(resource("/custom-stats.txt"), resource("/stat-renames.txt"));

    /**
     * Diagnostics filled by load when a non-null Seen is passed. files counts matching file names,
     * unnamed counts files with no resolvable name, layout counts documents that have DataVersion
     * but no stats object, and stats/distances collect unlisted custom ids.
     */
    public static final class Seen {
        public final Set<String> stats = new TreeSet<>();
        public final Set<String> distances = new TreeSet<>();
        public final Set<String> types = new TreeSet<>();
        public int files;
        public int unnamed;
        public int layout;
    }

    public static final class Row {
        /**
         * Derived numbers, filled by derive; values are Long or Double, depending on the Stat
         * multiplier or the subtraction in delta.
         */
        public final LinkedHashMap<String, Number> nums = new LinkedHashMap<>();
        public final LinkedHashMap<String, LinkedHashMap<String, Long>> maps = new LinkedHashMap<>();
        String uuid;
        /**
         * DataVersion of the source document, or 0 when it is missing or not numeric.
         */
        int dv;
        /**
         * Categories that rebase replaced with later data. delta copies them from the prior row
         * and marks the numbers derived from them as unknown.
         */
        final Set<String> rebased = new LinkedHashSet<>();
        /**
         * Keys of nums that leaders must not rank, filled by delta.
         */
        final Set<String> unknown = new TreeSet<>();
        final Set<String> types = new TreeSet<>();
        Lists lists = LISTS;

        long num(String key) {
            Number n = nums.get(key);
            return n == null ? 0 : n.longValue();
        }

        double dbl(String key) {
            Number n = nums.get(key);
            return n == null ? 0.0 : n.doubleValue();
        }

        Map<String, Long> map(String cat) {
            Map<String, Long> m = maps.get(cat);
            return m == null ? Map.of() : m;
        }

        /**
         * Numbers come first, then one object per category. Custom values are scaled to their
         * display unit, for example 25000 cm becomes 250 under walk_m. Only nonzero values are
         * kept, at most five, in map order, under "other_stats".
         */
        JsonObject toJson() {
            JsonObject out = new JsonObject();
            nums.forEach((k, v) -> out.add(k, Py.json(v)));
            maps.forEach((cat, m) -> {
                if (cat.equals("custom")) {
                    JsonObject o = new JsonObject();
                    for (var e : m.entrySet()) {
                        Unit u = unit(e.getKey(), lists);
                        double d = u == Unit.METRES ? 100 : u == Unit.TENTHS ? 10 : 1;
                        long v = Py.round(e.getValue() / d);
                        if (v != 0 && o.size() < 5) {
                            o.addProperty(key(e.getKey(), u), v);
                        }
                    }
                    if (!o.isEmpty()) {
                        out.add("other_stats", o);
                    }
                } else {
                    // Keeps the first fifteen entries in map order and then orders them by BIG:
                    // largest value first, ties by key.
                    List<Map.Entry<String, Long>> top =
                        new ArrayList<>(new ArrayList<>(m.entrySet()).subList(0, Math.min(15, m.size())));
                    top.sort(BIG);
                    LinkedHashMap<String, Long> kept = new LinkedHashMap<>();
                    top.forEach(e -> kept.put(e.getKey(), e.getValue()));
                    out.add(cat.equals("killed_by") ? "killed_by_mob" : cat, mapJson(kept));
                }
            });
            return out;
        }
    }

    /**
     * Writes each entry through Py.json, keeping map order.
     */
    static JsonObject mapJson(Map<String, ? extends Number> m) {
        JsonObject out = new JsonObject();
        m.forEach((k, v) -> out.add(k, Py.json(v)));
        return out;
    }

    public static Unit unit(String name) {
        return unit(name, LISTS);
    }

    /**
     * Words for sleep or bed anywhere in the name, between underscores, always give HELD, even for
     * listed stats. An id absent from the custom list is METRES when it ends in _one_cm and NEW
     * otherwise. So an unlisted damage_x is NEW, while a listed one with no rule token falls
     * through to nameRule and becomes TENTHS.
     */
    static Unit unit(String name, Lists lists) {
        if (("_" + name + "_").matches(".*_(sleep|sleeping|bed|beds)_.*")) {
            return Unit.HELD;
        }
        List<String> r = lists.custom.get(name);
        if (r == null) {
            return name.endsWith("_one_cm") ? Unit.METRES : Unit.NEW;
        }
        if (r.contains("hold")) {
            return Unit.HELD;
        }
        // The first of the four recognised rule tokens on the line wins. Other tokens, apart from
        // hold, are ignored.
        String rule = r.stream()
            .filter(s -> s.equals("DISTANCE") || s.equals("DIVIDE_BY_TEN")
                || s.equals("TIME") || s.equals("DEFAULT"))
            .findFirst().orElse(nameRule(name));
        return switch (rule) {
            case "TIME" -> Unit.HELD;
            case "DISTANCE" -> Unit.METRES;
            case "DIVIDE_BY_TEN" -> Unit.TENTHS;
            default -> Unit.COUNT;
        };
    }

    /**
     * Infers a rule from the name alone. For example, play_time becomes "_play_time_", which
     * contains "_time_", so it gives TIME, while damage_dealt gives DIVIDE_BY_TEN.
     */
    public static String nameRule(String name) {
        return name.endsWith("_one_cm") ? "DISTANCE"
            : name.startsWith("damage_") ? "DIVIDE_BY_TEN"
            : ("_" + name + "_").contains("_time_") ? "TIME" : "DEFAULT";
    }

    /**
     * Only METRES renames the key, for example swim_one_cm to swim_m; other units keep the id.
     */
    static String key(String name, Unit u) {
        return u == Unit.METRES ? name.replaceFirst("_one_cm$", "") + "_m" : name;
    }

    public static LinkedHashMap<String, Row> load(Path dir) {
        return load(dir, null);
    }

    public static LinkedHashMap<String, Row> load(Path dir, Seen seen) {
        return load(dir, Map.of(), LISTS, m -> {}, seen);
    }

    static LinkedHashMap<String, Row> load(Path dir, Map<String, Row> names, Consumer<String> log) {
        return load(dir, names, LISTS, log, null);
    }

    /**
     * names is a later snapshot keyed by player name; its uuids take precedence over
     * usercache.json. Every returned row has gone through derive. log receives one line per rebase
     * kind with its player count, plus a line for moved renames.
     */
    static LinkedHashMap<String, Row> load(Path dir, Map<String, Row> names, Lists lists,
                                           Consumer<String> log, Seen seen) {
        Map<String, String> known = new HashMap<>();
        names.forEach((k, r) -> known.put(r.uuid, k));
        Set<String> played = new HashSet<>();
        Map<String, String> cache = new HashMap<>();
        // The usercache file is passed a limit of 4 << 20 (4,194,304); entries need a string uuid
        // and a name accepted by Py.isName.
        JsonElement uc = Py.parse(orEmpty(Py.readCapped(dir.resolve("usercache.json"), 4 << 20)));
        if (uc != null && uc.isJsonArray()) {
            for (JsonElement el : uc.getAsJsonArray()) {
                if (!el.isJsonObject()) {
                    continue;
                }
                String u = str(el.getAsJsonObject().get("uuid"));
                String n = str(el.getAsJsonObject().get("name"));
                if (u != null && Py.isName(n)) {
                    cache.put(u, n);
                }
            }
        }
        LinkedHashMap<String, Row> out = new LinkedHashMap<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path f : files) {
                String fname = f.getFileName().toString();
                // This accepts names with at least four hyphens that end in .json, for example a
                // dashed UUID plus ".json". Hidden files are skipped.
                if (fname.startsWith(".") || !fname.matches(".*-.*-.*-.*-.*\\.json")) {
                    continue;
                }
                if (seen != null) seen.files++;
                // Drops the five characters of ".json".
                String uuid = fname.substring(0, fname.length() - 5);
                String who = known.getOrDefault(uuid, cache.get(uuid));
                if (who == null) {
                    if (seen != null) seen.unnamed++;
                    continue;
                }
                // a name already taken by a known uuid wins over other files
                if (!known.containsKey(uuid) && played.contains(who)) {
                    continue;
                }
                JsonElement doc = Py.parse(orEmpty(Py.readCapped(f, 8 << 20)));
                if (doc == null || !doc.isJsonObject()) {
                    continue;
                }
                Row row = row(doc.getAsJsonObject(), lists);
                if (seen != null) {
                    if (doc.getAsJsonObject().has("DataVersion")
                            && !(doc.getAsJsonObject().get("stats") instanceof JsonObject)) {
                        seen.layout++;
                    }
                    seen.types.addAll(row.types);
                    // Custom ids with neither a STATS spelling nor a custom-list entry are
                    // reported, with the "minecraft:" prefix restored.
                    for (String id : row.map("custom").keySet()) {
                        if (!lists.named.contains(id) && !lists.custom.containsKey(id)) {
                            (unit(id, lists) == Unit.METRES ? seen.distances : seen.stats)
                                .add("minecraft:" + id);
                        }
                    }
                }
                row.uuid = uuid;
                if (known.containsKey(uuid)) {
                    played.add(who);
                }
                out.put(who, row);
            }
        } catch (IOException ignored) {}
        Map<String, Integer> rebased = new LinkedHashMap<>();
        int moved = 0;
        // For each player that also has a later row, move runs before rebase, so counters under an
        // old spelling are moved to the later row's spelling before the two rows are compared. derive
        // runs last, so nums reflect the adjusted maps.
        for (var e : out.entrySet()) {
            Row r = e.getValue();
            Row later = names.get(e.getKey());
            if (later != null) {
                moved += move(r, later, lists) ? 1 : 0;
                for (String cat : rebase(r, later, lists)) {
                    // Counts players per category and DataVersion pair, for example "rebased mined
                    // 3700→3800".
                    rebased.merge("rebased " + cat + " " + r.dv + "→" + later.dv, 1, Integer::sum);
                }
            }
            derive(r);
        }
        rebased.forEach((m, n) -> log.accept(m + ": " + n + " players"));
        if (moved > 0) {
            log.accept("moved known renames: " + moved + " players");
        }
        return out;
    }

    public static Row read(Path file) {
        return read(file, LISTS);
    }

    /**
     * Returns null when the document does not parse to a JSON object; otherwise it returns a
     * derived Row without uuid, move or rebase.
     */
    static Row read(Path file, Lists lists) {
        JsonElement doc = Py.parse(orEmpty(Py.readCapped(file, 8 << 20)));
        if (doc == null || !doc.isJsonObject()) {
            return null;
        }
        Row row = row(doc.getAsJsonObject(), lists);
        derive(row);
        return row;
    }

    private static Row row(JsonObject doc, Lists lists) {
        Row row = new Row();
        row.lists = lists;
        if (Py.isNumber(doc.get("DataVersion"))) {
            row.dv = doc.get("DataVersion").getAsInt();
        }
        // A missing or non-object stats section gives an empty object, so every MAPS category
        // still gets an empty map.
        JsonObject allStats = doc.get("stats") instanceof JsonObject s ? s : new JsonObject();
        for (String cat : MAPS) {
            LinkedHashMap<String, Long> m = new LinkedHashMap<>();
            category(allStats, cat).forEach(
                (k, v) -> m.put(k.substring(k.lastIndexOf(':') + 1), v));
            row.maps.put(cat, m);
        }
        // Section keys are cut after their first colon to test the category, but the full key is
        // recorded. For example, an unexpected "minecraft:custom_x" lands in types, while
        // "minecraft:dropped" does not.
        for (String k : allStats.keySet()) {
            String short_ = k.substring(k.indexOf(':') + 1);
            if (!MAPS.contains(short_) && !SKIPPED.contains(short_)) {
                row.types.add(k);
            }
        }
        return row;
    }

    /**
     * Rebuilds nums from scratch, so it can run again after the maps change.
     */
    static void derive(Row row) {
        row.nums.clear();
        for (Stat st : STATS) {
            // play_min reads play_time and falls back to total_world_time. Every stat that is
            // absent becomes 0, not missing.
            Long v = st.key.equals("play_min") ? clock(row) : src(row, "custom", st.id, List.of());
            long raw = v == null ? 0 : v;
            row.nums.put(st.key, st.mul == 1 ? (Number) raw : (Number) Double.valueOf(raw * st.mul));
        }
        long mined = 0;
        for (long n : row.map("mined").values()) {
            mined += n;
        }
        row.nums.put("blocks_mined", mined);
        long eggs = 0;
        for (String id : EGGS) {
            // Passing EGGS as skip stops an old spelling that is itself one of the egg ids from
            // being counted a second time under another egg.
            Long n = src(row, "used", id, EGGS);
            if (n != null) {
                eggs += n;
            }
        }
        row.nums.put("eggs", eggs);
        // Each ore is stored separately under mined_<id>, for example mined_ancient_debris.
        for (String ore : ORES) {
            Long raw = src(row, "mined", ore, List.of());
            row.nums.put("mined_" + ore, raw == null ? 0 : raw);
        }
    }

    // first spelling of the stat present in the category, skipping older spellings listed in skip
    private static Long src(Row row, String cat, String id, List<String> skip) {
        Map<String, Long> m = row.map(cat);
        for (String s : row.lists.spellings(cat, id)) {
            if (!s.equals(id) && skip.contains(s)) {
                continue;
            }
            if (m.containsKey(s)) {
                return m.get(s);
            }
        }
        return null;
    }

    private static Long clock(Row row) {
        Long raw = src(row, "custom", "play_time", List.of());
        return raw != null ? raw : src(row, "custom", "total_world_time", List.of());
    }

    /**
     * Handles a rename for which the older row still has the old key and the later row does not.
     * It picks the last rename of that old key whose new spelling the later row has, and moves the
     * value there unless the older row already has that key. For example, with later {new: 5}
     * and older {old: 7}, older becomes {new: 7}.
     */
    static boolean move(Row r, Row later, Lists lists) {
        boolean did = false;
        for (Rename ren : lists.renames) {
            // maps.get rather than map, because the moved value must go into the row's own map,
            // not an immutable empty one.
            Map<String, Long> m = r.maps.get(ren.cat);
            Map<String, Long> pm = later.map(ren.cat);
            if (m == null || !m.containsKey(ren.old) || pm.containsKey(ren.old)) {
                continue;
            }
            String to = null;
            for (Rename r2 : lists.renames) {
                if (r2.cat.equals(ren.cat) && r2.old.equals(ren.old) && pm.containsKey(r2.now)) {
                    to = r2.now;
                }
            }
            if (to != null && !m.containsKey(to)) {
                m.put(to, m.remove(ren.old));
                did = true;
            }
        }
        return did;
    }

    // a category whose counters went down is replaced by the later one, keeping the older row's clocks
    static List<String> rebase(Row r, Row later, Lists lists) {
        List<String> did = new ArrayList<>();
        for (var e : r.maps.entrySet()) {
            String cat = e.getKey();
            Map<String, Long> pm = later.map(cat);
            boolean decreased = false;
            for (var s : e.getValue().entrySet()) {
                // Unnamed custom stats that classify as HELD or NEW are left out of the
                // comparison.
                if (cat.equals("custom") && !lists.named.contains(s.getKey())
                        && List.of(Unit.HELD, Unit.NEW).contains(unit(s.getKey(), lists))) {
                    continue;
                }
                Long o = pm.get(s.getKey());
                decreased |= o == null || o < s.getValue();
            }
            if (!decreased) {
                continue;
            }
            // The replacement starts as a copy of the later map. In custom, each clock takes the
            // older row's value, or is removed when the older row lacks it.
            LinkedHashMap<String, Long> merged = new LinkedHashMap<>(pm);
            if (cat.equals("custom")) {
                for (String c : CLOCKS) {
                    if (e.getValue().containsKey(c)) {
                        merged.put(c, e.getValue().get(c));
                    } else {
                        merged.remove(c);
                    }
                }
            }
            e.setValue(merged);
            r.rebased.add(cat);
            did.add(cat);
        }
        return did;
    }

    /**
     * Maps a derived number back to the category it is computed from, so that delta can tell which
     * numbers a rebased category affects.
     */
    private static String source(String key) {
        return key.equals("eggs") ? "used"
            : (key.equals("blocks_mined") || key.startsWith("mined_")) ? "mined" : "custom";
    }

    /**
     * Produces, for each player in now, the change since prior; a player missing from prior is
     * compared against zeros. bias names the used-category keys to drop. Only players with at
     * least one minute of play_min change are returned.
     */
    static LinkedHashMap<String, Row> delta(Map<String, Row> now, Map<String, Row> prior,
                                            Predicate<String> bias) {
        LinkedHashMap<String, Row> out = new LinkedHashMap<>();
        for (var e : now.entrySet()) {
            Row a = e.getValue();
            Row b = prior.get(e.getKey());
            Row d = new Row();
            d.lists = a.lists;
            if (b != null) {
                d.rebased.addAll(b.rebased);
            }
            for (var ne : a.nums.entrySet()) {
                String k = ne.getKey();
                // Numbers whose source category was rebased in the prior row are not subtracted
                // but listed in unknown, which keeps them out of leaders. play_min is exempt
                // because it is recomputed below.
                if (!k.equals("play_min") && d.rebased.contains(source(k))) {
                    d.unknown.add(k);
                    continue;
                }
                Number x = ne.getValue();
                Number y = b == null ? null : b.nums.get(k);
                if (y == null) {
                    y = 0L;
                }
                // Two Longs subtract exactly; any Double side gives a double difference passed
                // through Py.round1.
                if (x instanceof Long p && y instanceof Long q) {
                    d.nums.put(k, p - q);
                } else {
                    d.nums.put(k, Py.round1(x.doubleValue() - y.doubleValue()));
                }
            }
            Row pb = b == null ? new Row() : b;
            Long na = src(a, "custom", "play_time", List.of());
            Long nb = src(pb, "custom", "play_time", List.of());
            Long wa = src(a, "custom", "total_world_time", List.of());
            Long wb = src(pb, "custom", "total_world_time", List.of());
            // world time is used only when play time is missing on a side and both world times exist
            boolean world = na != null && nb != null || wa == null || wb == null;
            long ta = world ? (na == null ? 0 : na) : (wa == null ? 0 : wa);
            long tb = world ? (nb == null ? 0 : nb) : (wb == null ? 0 : wb);
            // This replaces the play_min computed in the loop above; the key keeps its earlier
            // position in the LinkedHashMap. For example, 72000 ticks now and 36000 before give
            // 60.0 minutes.
            d.nums.put("play_min", Py.round1(ta * MIN - tb * MIN));
            for (var he : a.maps.entrySet()) {
                String cat = he.getKey();
                Map<String, Long> pm = b == null ? Map.of() : b.map(cat);
                List<Map.Entry<String, Long>> rising = new ArrayList<>();
                // Only keys that increased are kept, and the value is the increase. Keys missing
                // from prior count from 0.
                he.getValue().forEach((k, c) -> {
                    if (c - pm.getOrDefault(k, 0L) > 0) {
                        rising.add(Map.entry(k, c - pm.getOrDefault(k, 0L)));
                    }
                });
                if (cat.equals("killed_by")) {
                    rising.removeIf(kv -> kv.getKey().equals("player"));
                }
                if (cat.equals("used")) {
                    rising.removeIf(kv -> bias.test(kv.getKey()));
                }
                LinkedHashMap<String, Long> dm = new LinkedHashMap<>();
                // Custom changes are listed only against an existing prior row, so a first
                // appearance gets an empty custom map.
                if (cat.equals("custom")) {
                    if (b != null) {
                        other(rising, he.getValue(), a.lists)
                            .forEach(kv -> dm.put(kv.getKey(), kv.getValue()));
                    }
                } else {
                    rising.sort(BIG);
                    // up to five entries new since the prior row first, then the largest up to fifteen
                    List<Map.Entry<String, Long>> head =
                        new ArrayList<>(rising.stream()
                            .filter(kv -> !pm.containsKey(kv.getKey())
                                && (!cat.equals("killed") || !kv.getKey().equals("player")))
                            .limit(5).toList());
                    // head.contains compares key and value, so an entry already picked as new is
                    // not added twice. The later putIfAbsent then appends every remaining rising
                    // entry after the top fifteen, so nothing is dropped.
                    for (var kv : rising) {
                        if (head.size() < 15 && !head.contains(kv)) {
                            head.add(kv);
                        }
                    }
                    head.sort(BIG);
                    head.forEach(kv -> dm.put(kv.getKey(), kv.getValue()));
                    rising.forEach(kv -> dm.putIfAbsent(kv.getKey(), kv.getValue()));
                }
                d.maps.put(cat, dm);
            }
            if (d.dbl("play_min") >= 1) {
                out.put(e.getKey(), d);
            }
        }
        return out;
    }

    /**
     * Keeps unnamed custom stats whose unit is not HELD or NEW. Each is ranked by the share of the
     * current total that the change represents (300 of 600 gives 0.5, capped at 1.0), then by the
     * change in display units, descending, then by display key.
     */
    private static List<Map.Entry<String, Long>> other(List<Map.Entry<String, Long>> changes,
                                                       Map<String, Long> day,
                                                       Lists lists) {
        List<Map.Entry<String, Long>> rest = new ArrayList<>();
        for (var kv : changes) {
            if (!lists.named.contains(kv.getKey())
                    && !List.of(Unit.HELD, Unit.NEW).contains(unit(kv.getKey(), lists))) {
                rest.add(kv);
            }
        }
        Map<String, Double> pct = new HashMap<>();
        Map<String, Double> mag = new HashMap<>();
        for (var kv : rest) {
            long cur = kv.getValue();
            // Safe to unbox: every change in the list comes from the day map it is looked up in.
            long dayTot = day.get(kv.getKey());
            pct.put(kv.getKey(), dayTot < cur ? 1.0 : (double) cur / dayTot);
            Unit u = unit(kv.getKey(), lists);
            mag.put(kv.getKey(), cur / (u == Unit.METRES ? 100 : u == Unit.TENTHS ? 10 : 1.0));
        }
        rest.sort(Comparator
            .comparingDouble((Map.Entry<String, Long> kv) -> -pct.get(kv.getKey()))
            .thenComparingDouble(kv -> -mag.get(kv.getKey()))
            .thenComparing(kv -> key(kv.getKey(), unit(kv.getKey(), lists))));
        return rest;
    }

    /**
     * For each number that no row marks unknown, lists up to three [name, rounded value] pairs,
     * largest first. Zero and negative values are left out, and a key with no positive value is
     * omitted. Ties keep map order because the sort is stable.
     */
    static JsonObject leaders(Map<String, Row> rows) {
        Set<String> keys = new TreeSet<>();
        rows.values().forEach(r -> keys.addAll(r.nums.keySet()));
        // An unknown key in any single row removes that key for all rows.
        rows.values().forEach(r -> keys.removeAll(r.unknown));
        JsonObject out = new JsonObject();
        for (String k : keys) {
            List<Map.Entry<String, Number>> ranked = new ArrayList<>();
            rows.forEach((n, r) -> {
                Number v = r.nums.get(k);
                if (v != null && v.doubleValue() > 0) {
                    ranked.add(Map.entry(n, v));
                }
            });
            if (ranked.isEmpty()) {
                continue;
            }
            ranked.sort((a, b) -> Double.compare(b.getValue().doubleValue(),
                a.getValue().doubleValue()));
            JsonArray top = new JsonArray();
            for (var kv : ranked.subList(0, Math.min(3, ranked.size()))) {
                JsonArray pair = new JsonArray();
                pair.add(kv.getKey());
                pair.add(Py.round(kv.getValue()));
                top.add(pair);
            }
            out.add(k, top);
        }
        return out;
    }

    /**
     * Every number is passed through Py.round.
     */
    static JsonObject rounded(Row r) {
        JsonObject out = new JsonObject();
        r.nums.forEach((k, v) -> out.addProperty(k, Py.round(v)));
        return out;
    }

    /**
     * Renders each row with toJson under its player name, in map order.
     */
    static JsonObject rows(Map<String, Row> rows) {
        JsonObject out = new JsonObject();
        rows.forEach((n, r) -> out.add(n, r.toJson()));
        return out;
    }

    /**
     * Reads section "minecraft:" + cat. A missing or non-object section gives an empty map, and
     * only entries that Py.number turns into a Long are kept.
     */
    private static LinkedHashMap<String, Long> category(JsonObject all, String cat) {
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        JsonElement section = all.get("minecraft:" + cat);
        if (section == null || !section.isJsonObject()) {
            return out;
        }
        for (var e : section.getAsJsonObject().entrySet()) {
            if (Py.isNumber(e.getValue()) && Py.number(e.getValue().getAsJsonPrimitive())
                    instanceof Long v) {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    /**
     * Reads a classpath resource as UTF-8 text; an IOException is rethrown unchecked.
     */
    public static String resource(String p) {
        try (InputStream in = Stats.class.getResourceAsStream(p)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the text only for a JSON string primitive; anything else gives null.
     */
    private static String str(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
            ? e.getAsString() : null;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Largest value first; equal values fall back to key order, so the ordering is deterministic.
     */
    private static final Comparator<Map.Entry<String, Long>> BIG =
        Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey());

    // minutes per game tick
    private static final double MIN = 1 / 1200.0;
}
