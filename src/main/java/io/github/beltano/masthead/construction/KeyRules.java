package io.github.beltano.masthead.construction;

import java.util.Set;

/**
 * The vocabulary of block keys, in one place: each key's class and flags, plus the smaller questions
 * asked about single keys.
 */
public final class KeyRules {
    // The block tags the classification reads; callers pass the subset a key carries.
    public static final Set<String> TAGS = Set.of(
            "saplings",
            "logs",
            "crops",
            "flowers",
            "leaves",
            "base_stone_overworld",
            "base_stone_nether",
            "dirt",
            "nylium",
            "terracotta",
            "beds",
            "doors",
            "stairs",
            "slabs",
            "fences",
            "fence_gates",
            "rails",
            "shulker_boxes",
            "replaceable");

    /**
     * Classes fill the low four bits, so every class value must stay within 0 to 15 for cls(int)
     * to read it back; the flag bits start at 1 << 4.
     */
    public static final byte IGNORE = 0;
    public static final byte LOG = 1;
    public static final byte PLANT = 2;
    public static final byte GROWN = 3;
    public static final byte EARTH = 4;
    public static final byte BUILT = 5;

    /** What else a key means, bit by bit, packed above its class in the low four bits. */
    public static final int UTILITY = 1 << 4;
    public static final int GROUND = 1 << 5;
    public static final int REDSTONE = 1 << 6;
    public static final int STICKY = 1 << 7;
    public static final int MACHINE = 1 << 8;
    public static final int HOPPER = 1 << 9;
    public static final int BED = 1 << 10;
    public static final int HOME = 1 << 11;
    public static final int DOOR = 1 << 12;
    public static final int STAIRSLAB = 1 << 13;
    public static final int FENCE = 1 << 14;
    public static final int CROP = 1 << 15;
    public static final int GLASS = 1 << 16;
    public static final int RAIL = 1 << 17;
    /** Too valuable or too common in stashes to be used for a name. */
    public static final int NEVER_NAME = 1 << 18;

    /** A key's class and flags together. See {@link #cls(int)}. */
    public static int info(String key, Set<String> slabs) {
        // A key gets exactly one class but may carry many flags. With no tags, "hopper" is BUILT 5
        // | MACHINE 256 | HOPPER 512 | NEVER_NAME 262144 = 262917.
        return cls(key, slabs) | flags(key, slabs);
    }

    /** The class half of {@link #info}. */
    public static byte cls(int info) {
        // Masks off the flags, so 262917 gives back 5 (BUILT).
        return (byte) (info & 0x0F);
    }

    /** Whether an {@link #info} value is built ground that is not a utility block. */
    public static boolean naturalGround(int info) {
        // "farmland" passes this test. "dirt" fails it because of its UTILITY flag and is only let
        // through by groundBreak.
        return cls(info) == BUILT && (info & GROUND) != 0 && (info & UTILITY) == 0;
    }

    private static final Set<String> NATURAL_UTILITY = Set.of("dirt", "coarse_dirt", "rooted_dirt", "mud");

    /** {@link #naturalGround}, plus the utility blocks that also occur naturally. */
    public static boolean groundBreak(String key, int info) {
        // && binds tighter than ||. Of the utility blocks, only the four NATURAL_UTILITY keys
        // count, so "cobblestone" and "netherrack" stay false.
        return naturalGround(info) || cls(info) == BUILT && NATURAL_UTILITY.contains(key);
    }

    /**
     * What a block is made of, from its key and the tags it carries. Non-redstone torches are ignored
     * like air.
     */
    static byte cls(String key, Set<String> ores) {
        // This is true for every key ending in "torch" except the "redstone_" ones. Those fall
        // through and are flagged REDSTONE.
        boolean flower = key.endsWith("torch") && !key.startsWith("redstone_");
        // The first test that matches decides the class, so this order matters. A key in
        // IGNORE_KEYS or tagged saplings is IGNORE even if it also carries a later tag.
        if (IGNORE_KEYS.contains(key) || flower
                || ores.contains("saplings")
                || key.endsWith("_concrete_powder")) return IGNORE;
        // Logs are caught by tag or by suffix, before any plant or stone test.
        if (ores.contains("logs") || key.endsWith("_log") || key.endsWith("_wood")
                || key.endsWith("_hyphae")) return LOG;
        // The two GROWN lists are tested before the tag tests. A listed key stays GROWN whatever
        // crops, flowers or leaves tags it carries.
        if (GROWN_BUILT.contains(key) || GROWN_PLANT.contains(key)) return GROWN;
        if (ores.contains("crops") || ores.contains("flowers") || ores.contains("leaves")
                || PLANT_KEYS.contains(key)) return PLANT;
        // Any key ending in "_ore" counts as EARTH, whatever its tags.
        if (ores.contains("base_stone_overworld") || ores.contains("base_stone_nether")
                || key.endsWith("_ore") || EARTH_KEYS.contains(key)) return EARTH;
        // Everything left is BUILT, including dirt, nylium and terracotta. For this code, ground
        // is a flag, not a class.
        return BUILT;
    }

    /**
     * These keys are IGNORE regardless of tags, including sand, gravel and tnt.
     */
    private static final Set<String> IGNORE_KEYS = Set.of(
            "air",
            "cave_air",
            "void_air",
            "water",
            "lava",
            "bubble_column",
            "fire",
            "soul_fire",
            "scaffolding",
            "ladder",
            "snow",
            "cobweb",
            "tripwire",
            "sand",
            "red_sand",
            "gravel",
            "tnt");
    /**
     * Both GROWN lists give class GROWN; only grownAs tells them apart. A key listed in both would
     * count as BUILT there.
     */
    private static final Set<String> GROWN_BUILT = Set.of(
            "melon",
            "pumpkin",
            "kelp",
            "kelp_plant",
            "brown_mushroom",
            "red_mushroom",
            "amethyst_cluster",
            "small_amethyst_bud",
            "medium_amethyst_bud",
            "large_amethyst_bud");
    private static final Set<String> GROWN_PLANT = Set.of(
            "twisting_vines",
            "twisting_vines_plant",
            "weeping_vines",
            "weeping_vines_plant",
            "cave_vines",
            "cave_vines_plant",
            "chorus_plant",
            "chorus_flower",
            "sugar_cane",
            "bamboo",
            "cactus");
    /**
     * This is a subset of GROWN_PLANT, so a stacking plant is always GROWN.
     */
    private static final Set<String> STACKING = Set.of("sugar_cane", "bamboo", "cactus");
    private static final Set<String> PLANT_KEYS = Set.of(
            "cocoa",
            "nether_wart",
            "sweet_berry_bush",
            "bamboo_sapling",
            "short_grass",
            "tall_grass",
            "fern",
            "large_fern",
            "vine",
            "melon_stem",
            "pumpkin_stem",
            "attached_melon_stem",
            "attached_pumpkin_stem");
    private static final Set<String> EARTH_KEYS = Set.of("clay", "ice", "end_stone", "soul_soil");
    /** Cheap filler blocks; they also count as ground. */
    private static final Set<String> UTILITY_KEYS = Set.of(
            "dirt",
            "coarse_dirt",
            "rooted_dirt",
            "mud",
            "cobblestone",
            "cobbled_deepslate",
            "netherrack",
            "cobblestone_slab",
            "cobblestone_stairs");
    private static final Set<String> GROUND_KEYS = Set.of(
            "farmland",
            "dirt_path",
            "terracotta",
            "sandstone",
            "red_sandstone",
            "snow_block",
            "packed_ice",
            "blue_ice",
            "calcite",
            "smooth_basalt",
            "dripstone_block",
            "magma_block",
            "obsidian",
            "bedrock",
            "amethyst_block",
            "budding_amethyst",
            "brown_mushroom_block",
            "red_mushroom_block",
            "mushroom_stem",
            "prismarine",
            "sculk");
    /**
     * The two redstone torches here are the only torches cls does not ignore.
     */
    private static final Set<String> REDSTONE_KEYS = Set.of(
            "redstone_wire",
            "repeater",
            "comparator",
            "observer",
            "piston",
            "sticky_piston",
            "dispenser",
            "dropper",
            "redstone_torch",
            "redstone_wall_torch",
            "crafter",
            "sculk_sensor",
            "calibrated_sculk_sensor");
    /** Blocks that do work in a machine. */
    private static final Set<String> MACHINE_KEYS = Set.of(
            "hopper", "observer", "piston", "sticky_piston", "dispenser", "composter", "crafter");
    /** Living-room blocks: workstations and storage. */
    private static final Set<String> HOME_KEYS = Set.of(
            "crafting_table",
            "furnace",
            "smoker",
            "blast_furnace",
            "chest",
            "barrel");
    private static final Set<String> CROP_KEYS = Set.of(
            "nether_wart",
            "sugar_cane",
            "bamboo",
            "bamboo_sapling",
            "cactus",
            "cocoa",
            "sweet_berry_bush",
            "kelp");

    /** Keys never used to name a structure: valuables, storage and obsidian. */
    private static final Set<String> NEVER_KEYS = Set.of(
            "diamond_block",
            "emerald_block",
            "gold_block",
            "iron_block",
            "netherite_block",
            "lapis_block",
            "redstone_block",
            "beacon",
            "ancient_debris",
            "chest",
            "trapped_chest",
            "barrel",
            "ender_chest",
            "hopper",
            "vault",
            "decorated_pot",
            "obsidian",
            "crying_obsidian");

    /** Plants that occupy two blocks; beds and doors are recognised by their tags instead. */
    private static final Set<String> TWO_PART_KEYS = Set.of(
            "sunflower",
            "lilac",
            "rose_bush",
            "peony",
            "tall_grass",
            "large_fern",
            "pitcher_plant",
            "small_dripleaf",
            "pitcher_crop");

    /** Blocks that can serve as a golem's head. */
    private static final Set<String> HEADS = Set.of(
            "carved_pumpkin",
            "jack_o_lantern",
            "wither_skeleton_skull",
            "wither_skeleton_wall_skull");

    /** The flag bits of a key, from the key and the tags it carries. Doors count as home too. */
    static int flags(String key, Set<String> slabs) {
        // Each test ORs in its own bits, so flags accumulate. "observer" gets REDSTONE | MACHINE =
        // 64 + 256 = 320. The highest bit, 1 << 18, fits in an int.
        int flags = 0;
        // A utility block is always ground as well.
        if (UTILITY_KEYS.contains(key)) flags |= UTILITY | GROUND;
        // The parameter holds the key's tags from TAGS.
        if (slabs.contains("dirt") || slabs.contains("nylium") || slabs.contains("terracotta")
                || GROUND_KEYS.contains(key)) flags |= GROUND;
        if (REDSTONE_KEYS.contains(key)) flags |= REDSTONE;
        if (key.equals("slime_block") || key.equals("honey_block")) flags |= STICKY;
        if (MACHINE_KEYS.contains(key)) flags |= MACHINE;
        if (key.equals("hopper")) flags |= HOPPER;
        if (slabs.contains("beds")) flags |= BED;
        if (slabs.contains("doors")) flags |= DOOR | HOME;
        if (HOME_KEYS.contains(key)) flags |= HOME;
        if (slabs.contains("stairs") || slabs.contains("slabs")) flags |= STAIRSLAB;
        if (slabs.contains("fences") || slabs.contains("fence_gates")) flags |= FENCE;
        if (slabs.contains("crops") || CROP_KEYS.contains(key)) flags |= CROP;
        // This is a substring match, so any key containing "glass" (panes, stained and tinted
        // variants) is flagged.
        if (key.contains("glass")) flags |= GLASS;
        if (slabs.contains("rails")) flags |= RAIL;
        // && binds tighter than ||, so the raw_ test needs both the prefix and the suffix, as in
        // "raw_iron_block".
        if (NEVER_KEYS.contains(key)
                || slabs.contains("shulker_boxes")
                || key.startsWith("raw_") && key.endsWith("_block")) flags |= NEVER_NAME;
        return flags;
    }

    /** The class a grown block counts as: built for the solid growths, plant otherwise. */
    public static byte grownAs(String key) {
        // This returns PLANT for any key not in GROWN_BUILT, even one that is not grown at all.
        return GROWN_BUILT.contains(key) ? BUILT : PLANT;
    }

    /** Plants that grow by stacking on themselves. */
    public static boolean stacking(String key) {
        return STACKING.contains(key);
    }

    /** Whether an object occupies two blocks: a bed, a door, a tall plant. */
    public static boolean twoPart(String key, Set<String> slabs) {
        return slabs.contains("beds") || slabs.contains("doors") || TWO_PART_KEYS.contains(key);
    }

    public static boolean head(String key) {
        return HEADS.contains(key);
    }

    /** Golem body blocks: 1 snow, 2 iron, 3 soul sand or soil (wither); 0 for anything else. */
    public static byte body(String key) {
        // A result of 0 means the key cannot be part of a golem body.
        return switch (key) {
            case "snow_block" -> 1;
            case "iron_block" -> 2;
            case "soul_sand", "soul_soil" -> 3;
            default -> 0;
        };
    }

    /** The key a block is counted under, folding variants of one plant together. */
    public static String keyAs(String key) {
        // After folding, "bamboo" and "bamboo_sapling" are counted under one key. Keys not listed
        // come back unchanged.
        return switch (key) {
            case "attached_melon_stem" -> "melon_stem";
            case "attached_pumpkin_stem" -> "pumpkin_stem";
            case "bamboo" -> "bamboo_sapling";
            default -> key;
        };
    }

    /** Blocks that may be placed into directly. */
    private static final Set<String> REPLACEABLE_KEYS = Set.of(
            "air",
            "cave_air",
            "void_air",
            "water",
            "lava",
            "short_grass",
            "tall_grass",
            "fern",
            "large_fern",
            "snow",
            "vine",
            "dead_bush",
            "seagrass",
            "tall_seagrass",
            "fire",
            "soul_fire",
            "glow_lichen",
            "light");

    /** Whether a block may be overwritten by placing another. */
    public static boolean replaceable(String key, Set<String> slabs) {
        // Either the tag or the fixed list is enough on its own.
        return slabs.contains("replaceable") || REPLACEABLE_KEYS.contains(key);
    }
}
