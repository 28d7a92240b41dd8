/*
 * Derives the functional features of a build from three count maps: block id to count, villagers
 * per profession, and spawners per mob. The static tables are filled once at class load, and `of`
 * walks them in insertion order, so its output order is fixed: trading stations, then villagers,
 * then spawners, then volume features, crops and machine parts. `shown` filters that list for an
 * edition, `counted` turns an id and a count into a phrase through WORDS, and `json` writes out at
 * most MAX entries. All counting goes through `n` and `sum`, which treat negative counts as zero
 * and cap totals at Integer.MAX_VALUE.
 */
package io.github.beltano.masthead.construction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Functional features of a build, counted from its block palette, its villagers and its spawners.
 */
public final class Features {

    private Features() {}

    /**
     * Upper bound on how many features `json` emits.
     */
    public static final int MAX = 8;

    /** A built feature and its count. */
    public record F(String id, int n) {}

    // ── Vocabulary tables ────────────────────────────────────────────────────

    /** Workstation block id → villager profession. */
    static final Map<String, String> STATION = new LinkedHashMap<>();
    static {
        // Only the first two columns reach STATION. The LinkedHashMap keeps this row order, which
        // fixes the order of trading features and per-profession villager features in `of`.
        String[][] pro = {
                {"lectern", "librarian", "lecterns"},
                {"blast_furnace", "armorer", "blast furnaces"},
                {"smoker", "butcher", "smokers"},
                {"composter", "farmer", "composters"},
                {"barrel", "fisherman", "barrels"},
                {"cartography_table", "cartographer", "cartography tables"},
                {"fletching_table", "fletcher", "fletching tables"},
                {"grindstone", "weaponsmith", "grindstones"},
                {"loom", "shepherd", "looms"},
                {"smithing_table", "toolsmith", "smithing tables"},
                {"stonecutter", "mason", "stonecutters"},
                {"cauldron", "leatherworker", "cauldrons"},
                {"brewing_stand", "cleric", "brewing stands"}};
        for (String[] row : pro) STATION.put(row[0], row[1]);
    }

    /** A shared workstation alone does not declare a living node; need an attributed villager. */
    static final Set<String> SHARED = Set.of("barrel", "composter", "brewing_stand", "cauldron");

    /**
     * Each listed mob gets its own spawner feature; spawners of any other mob are pooled into the
     * plain "spawners" feature.
     */
    static final List<String> SPAWNER_MOBS = List.of("zombie", "skeleton", "spider", "cave_spider", "blaze",
            "silverfish", "magma_cube");

    /**
     * Filled by the static block below. CROPS is an unmodifiable view rather than a copy, so it
     * still shows entries added after its declaration.
     */
    private static final Map<String, List<String>> CROP_KEYS = new LinkedHashMap<>();
    /** Read-only {@code crop id -> list of block ids} that count for that crop. */
    public static final Map<String, List<String>> CROPS = java.util.Collections.unmodifiableMap(CROP_KEYS);

    /** feature id → {counted phrase, alternative phrase or null}. */
    private static final Map<String, String[]> W = new LinkedHashMap<>();
    /**
     * Like CROPS, this is a view over W, so it holds every entry the static block adds. Index 0 is
     * the phrase read by `counted`.
     */
    public static final Map<String, String[]> WORDS = Collections.unmodifiableMap(W);
    static {
        for (String[] row : new String[][]{
                {"lecterns", "librarian"}, {"blast furnaces", "armorer"}, {"smokers", "butcher"},
                {"composters", "farmer"}, {"barrels", "fisherman"}, {"cartography tables", "cartographer"},
                {"fletching tables", "fletcher"}, {"grindstones", "weaponsmith"}, {"looms", "shepherd"},
                {"smithing tables", "toolsmith"}, {"stonecutters", "mason"}, {"cauldrons", "leatherworker"},
                {"brewing stands", "cleric"}}) {
            // For example, librarian gives "librarian_trading" mapped to {"lecterns", "librarian
            // trading"}.
            W.put(row[1] + "_trading", new String[]{row[0], row[1] + " trading"});
        }
        for (String[] row : new String[][]{
                {"lecterns", "librarian"}, {"blast furnaces", "armorer"}, {"smokers", "butcher"},
                {"composters", "farmer"}, {"barrels", "fisherman"}, {"cartography tables", "cartographer"},
                {"fletching tables", "fletcher"}, {"grindstones", "weaponsmith"}, {"looms", "shepherd"},
                {"smithing tables", "toolsmith"}, {"stonecutters", "mason"}, {"cauldrons", "leatherworker"},
                {"brewing stands", "cleric"}}) {
            W.put(row[1] + "_villagers", new String[]{row[1] + " villagers", null});
        }
        W.put("villagers", new String[]{"villagers", null});
        // For example, cave_spider becomes "cave_spider_spawners" with the phrase "cave spider
        // spawners".
        for (String s : SPAWNER_MOBS) W.put(s + "_spawners", new String[]{s.replace('_', ' ') + " spawners", null});
        W.put("spawners", new String[]{"spawners", null});
        // Volume features
        W.put("bookshelves", new String[]{"bookshelves", null});
        W.put("enchanting_tables", new String[]{"enchanting tables", null});
        W.put("brewing_stands", new String[]{"brewing stands", null});
        W.put("furnaces", new String[]{"furnaces", "smelting"});
        W.put("storage", new String[]{"chests and barrels", null});
        W.put("beds", new String[]{"beds", null});
        W.put("beacons", new String[]{"beacons", null});
        W.put("bells", new String[]{"bells", null});
        // The portal feature is phrased as obsidian blocks because `of` counts plain obsidian for
        // it.
        W.put("nether_portal", new String[]{"obsidian blocks", "nether portal"});
        for (String[] row : new String[][]{
                {"wheat", "wheat crops", "wheat"}, {"carrots", "carrot crops", "carrots"},
                {"potatoes", "potato crops", "potatoes"}, {"beetroots", "beetroot crops", "beetroots"},
                {"melons", "melon stems", "melon_stem attached_melon_stem"},
                {"pumpkins", "pumpkin stems", "pumpkin_stem attached_pumpkin_stem"},
                {"sugar_cane", "sugar cane", "sugar_cane"}, {"cactus", "cactus", "cactus"},
                {"bamboo", "bamboo", "bamboo bamboo_sapling"}, {"kelp", "kelp", "kelp kelp_plant"},
                {"sweet_berries", "sweet berry bushes", "sweet_berry_bush"},
                {"nether_wart", "nether wart", "nether_wart"}, {"cocoa", "cocoa pods", "cocoa"},
                {"mushrooms", "mushrooms", "brown_mushroom red_mushroom"}}) {
            W.put(row[0], new String[]{row[1], null});
            // The third column, split on spaces, lists the block ids summed for the crop; "melons"
            // counts both melon_stem and attached_melon_stem.
            CROP_KEYS.put(row[0], List.of(row[2].split(" ")));
        }
        W.put("machine_parts", new String[]{"observers and pistons", null});
    }

    /** Features hidden, along with spawners, in editions other than full and basic. */
    static final Set<String> HINTS = Set.of("storage", "beacons", "cactus", "bamboo", "mushrooms", "nether_wart", "kelp", "cocoa");

    /** Ids shown singular for a count of one, besides villagers and spawners. */
    private static final Set<String> ONE = Set.of("enchanting_tables", "brewing_stands", "beacons", "bells");

    /** The display set — what's actually rendered for a given Edition. */
    public static List<F> shown(List<F> all, String edition) {
        // "full" keeps everything and "basic" shows nothing. Any other edition string drops HINTS
        // ids and every id ending in "spawners", both per-mob and pooled.
        return switch (edition) {
            case "full" -> all;
            case "basic" -> List.of();
            default -> all.stream()
                    .filter(f -> !HINTS.contains(f.id()) && !f.id().endsWith("spawners")).toList();
        };
    }

    /** Count-aware feature phrase: the plural phrase minus its last letter for a single villager, spawner or ONE feature. */
    public static String counted(String id, int count) {
        // The id must be a key of WORDS; for any other id, get returns null and indexing it throws
        // a NullPointerException. Every id that `of` produces has an entry.
        String pl = WORDS.get(id)[0];
        boolean singular = (id.endsWith("villagers") || id.endsWith("spawners")
                || ONE.contains(id)) && count == 1;
        // Drops the final letter: "librarian villagers" with count 1 becomes "librarian villager",
        // and "enchanting tables" becomes "enchanting table". Trading ids and "bookshelves" keep
        // their plural whatever the count.
        return singular ? pl.substring(0, pl.length() - 1) : pl;
    }

    // ── Construction ─────────────────────────────────────────────────────────

    /**
     * Extract the feature set. {@code counts} = block id → count; {@code villConc} = villagers per
     * profession; {@code spawners} = spawners per mob.
     */
    public static List<F> of(Map<String, Integer> counts, Map<String, Integer> villConc, Map<String, Integer> spawners) {
        List<F> out = new ArrayList<>();
        int smelt = n(counts, "furnace", "smoker", "blast_furnace");
        // When this is true, smokers and blast furnaces count as part of a smelting setup rather
        // than as trading stations.
        boolean main = smelter(counts);
        boolean hadBarrel = false, hadBrew = false;

        for (var e : STATION.entrySet()) {
            String stnId = e.getKey(), prof = e.getValue();
            // Cauldrons are summed by suffix, so every id ending in "cauldron" counts, not only
            // the plain id.
            int cnt = stnId.equals("cauldron") ? cauldrons(counts) : n(counts, stnId);
            boolean ambient = stnId.equals("smoker") || stnId.equals("blast_furnace");
            // A station counts as trading only with at least 3 blocks. Smokers and blast furnaces
            // are excluded when a smelter is present. Shared stations also need at least one
            // villager of that profession. Smokers and blast furnaces need 12 or more blocks or
            // such a villager. Example: 5 smokers, no butcher and no smelter fails; 12 smokers
            // passes.
            boolean real = (cnt >= 3 && (!main || !ambient))
                    && (!SHARED.contains(stnId) || villConc.getOrDefault(prof, 0) > 0)
                    && (!ambient || cnt >= 12 || villConc.getOrDefault(prof, 0) > 0);
            if (real) {
                out.add(new F(prof + "_trading", cnt));
                // These flags keep barrels out of storage and brewing stands out of their own
                // feature once they have counted as trading.
                if (stnId.equals("barrel")) hadBarrel = true;
                if (stnId.equals("brewing_stand")) hadBrew = true;
            }
        }

        // Villagers per station profession, then all villagers of other professions together.
        int unAss = villConc.entrySet().stream()
                .filter(en -> en.getValue() > 0 && !STATION.containsValue(en.getKey()))
                .mapToInt(Map.Entry::getValue).sum();
        // Each station profession with at least one villager gets its own entry. unAss above adds
        // up positive counts of professions not in STATION.
        for (String p : STATION.values()) add(out, p + "_villagers", villConc.getOrDefault(p, 0), 1);
        add(out, "villagers", unAss, 1);

        // Spawners are pooled in the same way as villagers: listed mobs separately, all others
        // together.
        int unSp = spawners.entrySet().stream().filter(en -> en.getValue() > 0 && !SPAWNER_MOBS.contains(en.getKey()))
                .mapToInt(Map.Entry::getValue).sum();
        for (String m : SPAWNER_MOBS) add(out, m + "_spawners", spawners.getOrDefault(m, 0), 1);
        add(out, "spawners", unSp, 1);

        // The last argument of `add` is the minimum count for the feature to appear.
        add(out, "bookshelves", n(counts, "bookshelf", "chiseled_bookshelf"), 4);
        add(out, "enchanting_tables", n(counts, "enchanting_table"), 1);
        if (!hadBrew) add(out, "brewing_stands", n(counts, "brewing_stand"), 1);
        // No threshold is applied here because `smelter` already requires at least 8 smelting
        // blocks.
        if (main) out.add(new F("furnaces", smelt));
        // Barrels join storage only when they did not count as fisherman trading. Example: 10
        // chests plus 6 barrels reach the minimum of 16.
        add(out, "storage", n(counts, "chest", "trapped_chest") + (hadBarrel ? 0 : n(counts, "barrel")), 16);
        add(out, "beds", beds(counts), 3);
        add(out, "beacons", n(counts, "beacon"), 1);
        add(out, "bells", n(counts, "bell"), 1);
        add(out, "nether_portal", n(counts, "obsidian"), 10);
        // Each crop needs at least 8 of its block ids summed together.
        for (var crop : CROP_KEYS.entrySet()) add(out, crop.getKey(), n(counts, crop.getValue().toArray(new String[0])), 8);
        add(out, "machine_parts", n(counts, "observer", "piston", "sticky_piston"), 8);
        return out;
    }

    /** At least 8 smelting blocks, led by plain furnaces or matched by as many hoppers. */
    public static boolean smelter(Map<String, Integer> c) {
        int s = n(c, "furnace", "smoker", "blast_furnace");
        // Example: 4 furnaces, 5 smokers and 0 blast furnaces give s = 9. Furnaces do not lead,
        // since 4 < 5, so at least 9 hoppers are needed.
        return s >= 8 && (n(c, "furnace") >= Math.max(n(c, "smoker"), n(c, "blast_furnace")) || n(c, "hopper") >= s);
    }

    /** The first {@link #MAX} features as {"feature","n"} objects. */
    public static JsonArray json(List<F> shown) {
        JsonArray a = new JsonArray();
        // Keeps the first MAX features in list order, so the order produced by `of` decides which
        // ones survive.
        shown.subList(0, Math.min(MAX, shown.size())).forEach(f -> {
            JsonObject o = new JsonObject();
            o.addProperty("feature", f.id());
            o.addProperty("n", f.n());
            a.add(o);
        });
        return a;
    }

    // ── Counting helpers ─────────────────────────────────────────────────────

    /** Saturating count sum (summed in a long, capped at Integer.MAX_VALUE). */
    public static int n(Map<String, Integer> counts, String... ids) {
        long t = 0;
        // Missing ids count as zero and negative counts are clamped to zero.
        for (String id : ids) t += Math.max(0, counts.getOrDefault(id, 0));
        // The long sum cannot overflow: two counts of Integer.MAX_VALUE yield Integer.MAX_VALUE
        // rather than a negative number.
        return (int) Math.min(Integer.MAX_VALUE, t);
    }

    /**
     * Sums every id ending in "_bed", so all bed variants count together.
     */
    static int beds(Map<String, Integer> c) { return sum(c, "_bed"); }
    static int cauldrons(Map<String, Integer> c) { return sum(c, "cauldron"); }
    static int chests(Map<String, Integer> c) { return n(c, "chest", "trapped_chest"); }

    /**
     * Scans every key in the map, unlike `n`, which looks up fixed ids.
     */
    private static int sum(Map<String, Integer> c, String suffix) {
        long t = 0;
        for (var en : c.entrySet()) if (en.getKey().endsWith(suffix)) t += Math.max(0, en.getValue());
        return (int) Math.min(Integer.MAX_VALUE, t);
    }

    /**
     * A feature is added only when its count reaches min, so a count of zero is never listed.
     */
    private static void add(List<F> out, String id, int n, int min) {
        if (n >= min) out.add(new F(id, n));
    }
}
