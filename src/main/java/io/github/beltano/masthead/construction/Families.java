package io.github.beltano.masthead.construction;

import io.github.beltano.masthead.edition.ConstructionWords;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Map block ids onto material <em>families</em> ready for display.
 *
 * <p>Display names of families pass the {@link ConstructionWords} gate in {@link #allowed}.
 */
public final class Families {

    private Families() {}

    // ------------------------------------------------------------------ data
    private static final Set<String> KNOWN_WOODS = Set.of("oak", "spruce", "birch", "acacia", "dark_oak");
    private static final List<String> SUFFIXES = List.of(
            "planks","log","wood","hyphae","leaves","stairs","slab","fence_gate","fence",
            "trapdoor","door","wall_hanging_sign","hanging_sign","wall_sign","sign","button",
            "pressure_plate","wall");

    /** Shape suffixes that mark a wood block; such ids only count as a named wood family. */
    private static final Set<String> WOOD_SUFFIXES = Set.of("planks", "log", "wood", "hyphae", "leaves");

    /** Ids whose family is resolved even when the 0x40000 bit of their flags is not set. */
    private static final Pattern HINT = Pattern.compile(String.join("|",
            // sand/sandstone, snow/ice, mud, mangrove/cherry/bamboo/pale-oak woods
            "sand|red_sand|.*sandstone.*|snow_block|snow|ice|packed_ice|blue_ice|mud|packed_mud|mud_brick.*|mangrove_.*|cherry_.*|bamboo_.*|pale_oak_.*",
            // jungle wood, moss, coral, sponge
            "jungle_.*|moss_block|moss_carpet|.*coral.*|sponge|wet_sponge",
            // fungi, ocean life, dripstone, plants
            ".*mushroom.*|mycelium|sea_pickle|cave_vines.*|pointed_dripstone|dripstone_block|spore_blossom|cactus|dead_bush|podzol",
            // ocean/sculk
            "prismarine.*|dark_prismarine.*|sea_lantern|sculk.*|reinforced_deepslate",
            // nether materials
            "netherrack|.*nether.*|blackstone.*|polished_blackstone.*|.*basalt.*|crimson_.*|warped_.*|soul_sand|soul_soil|warped_wart_block|shroomlight|magma_block",
            // end materials
            "end_stone.*|purpur.*|chorus.*",
            // obsidian
            "obsidian|crying_obsidian"));

    /** Stone/decor bases — gate families that aren't woods. */
    private static final Set<String> BASES = Set.of(
            "stone","cobblestone","stone brick","brick","andesite","diorite","granite","copper",
            "dirt","gravel","torch","lantern","ladder","bookshelf","hay block","rail","iron bars","piston",
            "observer","repeater","comparator","redstone lamp","bed");

    /**
     * Anchored at the start and needing the trailing underscore, so only a leading colour word is
     * dropped: "red_nether_bricks" ends as "nether brick".
     */
    private static final Pattern COLOR = Pattern.compile(
            "^(?:light_blue|light_gray|white|orange|magenta|yellow|lime|pink|gray|cyan|purple|blue|brown|green|red|black)_");
    /**
     * Needs a trailing space, so it only applies after family() has turned underscores into
     * spaces.
     */
    private static final Pattern SAFE_PREFIX = Pattern.compile(
            "^(?:polished|smooth|chiseled|cut|waxed|weathered|exposed|oxidized|sticky) ");

    /** Notable blocks surfaced on their own when there are at least 32 of them. */
    static final Map<String, String> ODD = new LinkedHashMap<>();
    static {
        for (var id : List.of("hay_block","slime_block","honey_block","pumpkin","carved_pumpkin","jack_o_lantern",
                "melon","bookshelf","bone_block","dried_kelp_block","target")) {
            // Display names use spaces. "hay block" equals its BASES entry, which lets pick() skip
            // an ODD block whose family was already picked.
            ODD.put(id, id.equals("hay_block") ? "hay block" : id.replace('_', ' '));
        }
    }

    /**
     * Only lowercase letters and spaces, 2 to 30 characters; digits, underscores or capitals fail
     * allowed().
     */
    private static final Pattern DISPLAY = Pattern.compile("[a-z ]{2,30}");
    private static final Pattern WORDS;
    private static final Pattern CASE_WORDS;
    static {
        WORDS = ConstructionWords.regex(allWords(), false);
        CASE_WORDS = ConstructionWords.regex(ConstructionWords.CASE_SENSITIVE, true);
    }

    private static List<String> allWords() {
        List<String> all = new java.util.ArrayList<>(ConstructionWords.gateWords());
        all.addAll(ConstructionWords.SECTION_ONLY);
        all.addAll(ConstructionWords.GATE_C);
        return all;
    }

    /** Tier-1 gate over a material display name. */
    public static boolean allowed(String display) {
        // Null is rejected. The word patterns use find(), so a listed word anywhere in the name
        // rejects it.
        return display != null && DISPLAY.matcher(display).matches()
                && !WORDS.matcher(display).find() && !CASE_WORDS.matcher(display).find();
    }

    // ------------------------------------------------------------------ family()
    /**
     * The material family a blockId belongs to, by stripping its shape suffix (planks/log/stairs…).
     * Returns a human display name that passes {@link #allowed}, else {@code null}.
     *
     * @param mix     flag bits of this id
     * @param inVocab predicate: is a planks/log base a real wood in this vocabulary?
     */
    public static String family(String blockId, int mix, Predicate<String> inVocab) {
        final String name = blockId;
        // Checked before the flag gate, so any id containing "amethyst" resolves whatever its
        // flags, without passing BASES or allowed().
        if (name.contains("amethyst")) return "amethyst";
        if ((mix & 0x40000) == 0 && !HINT.matcher(name).matches()) return null;
        // These four fixed families return before suffix stripping and skip allowed(). Their order
        // matters: an id holding both "terracotta" and "glass" becomes terracotta. A carpet counts
        // as wool only with a leading colour, so "moss_carpet" falls through.
        if (name.endsWith("_concrete") || name.endsWith("_concrete_powder")) return "concrete";
        if (name.endsWith("_wool") || (name.endsWith("_carpet") && COLOR.matcher(name).find())) return "wool";
        if (name.contains("terracotta")) return "terracotta";
        if (name.contains("glass")) return "glass";
        // "stripped_oak_log" resolves like "oak_log".
        final String base = name.startsWith("stripped_") ? name.substring("stripped_".length()) : name;
        String root = base; String suf = "";
        // First match wins, so a longer suffix must come before its tail. If "sign" came before
        // "wall_sign", "oak_wall_sign" would give root "oak_wall".
        for (final String s : SUFFIXES) {
            if (base.endsWith("_" + s)) { root = base.substring(0, base.length() - s.length() - 1); suf = s; break; }
        }
        // For example, "dark_oak_stairs" gives "dark oak".
        if (KNOWN_WOODS.contains(root)) return root.replace('_', ' '); // a named wood → itself
        // Any other wood shape, or a root whose planks or log id the predicate accepts, yields no
        // family rather than falling through to the stone bases.
        if (WOOD_SUFFIXES.contains(suf) || inVocab.test(root + "_planks") || inVocab.test(root + "_log")) return null; // wood variant whose family isn't named
        String r = root;
        // "stone_bricks" becomes "stone_brick", which reads "stone brick" as in BASES.
        if (r.endsWith("_bricks")) r = r.substring(0, r.length() - 1);
        if (r.equals("bricks")) r = "brick";
        r = COLOR.matcher(r).replaceFirst("").replace('_', ' ');
        String prev = null;
        // Repeats until nothing changes, peeling stacked prefixes: "waxed exposed cut copper"
        // becomes "exposed cut copper", then "cut copper", then "copper".
        while (!r.equals(prev)) { prev = r; r = SAFE_PREFIX.matcher(r).replaceFirst(""); }
        // After stripping safe prefixes, correct copper_block → copper
        if (r.equals("copper block")) r = "copper";
        // Only BASES names reach the caller, and they must still pass allowed().
        return BASES.contains(r) && allowed(r) ? r : null;
    }

    // ------------------------------------------------------------------ pick
    public record Mat(String what, int blocks) {}
    public record Pick(List<Mat> materials, Mat odd) {}

    /** The families actually used, then notable non-family blocks (ODD). */
    public static Pick pick(Map<String, Integer> palette, int total, Map<String, Integer> perId) {
        // accumulate block counts per family
        LinkedHashMap<String, Integer> fam = new LinkedHashMap<>();
        for (final var e : palette.entrySet()) {
            // Negative counts are treated as zero and skipped.
            final int c = Math.max(0, e.getValue());
            if (c == 0) continue;
            // An id missing from perId gets flags 5, which lack the 0x40000 bit, so it resolves
            // only through HINT or "amethyst". A root counts as wood when its planks or log id is
            // a perId key.
            final String f = family(e.getKey(), perId.getOrDefault(e.getKey(), 5), perId::containsKey);
            if (f != null) fam.merge(f, c, Integer::sum);
        }
        // sort: count desc, then name asc
        List<Map.Entry<String,Integer>> famList = new java.util.ArrayList<>(fam.entrySet());
        // Ties fall back to name order, so the result does not depend on palette order.
        famList.sort((a2, b2) -> b2.getValue().equals(a2.getValue())
                ? a2.getKey().compareTo(b2.getKey())
                : Integer.compare(b2.getValue(), a2.getValue()));
        final List<Mat> picked = new java.util.ArrayList<>();
        for (final var e : famList) {
            // At most three families are kept, largest first.
            if (picked.size() == 3) break;
            // A family needs at least a twentieth of total, multiplied in long so it cannot
            // overflow. With total 1000, 50 blocks qualify and 49 do not. A non-positive total
            // picks nothing.
            if (e.getValue() * 20L >= total && total > 0) {
                picked.add(new Mat(e.getKey(), e.getValue()));
            }
        }
        Mat odd = null;
        for (final var o : ODD.entrySet()) {
            final int c = Math.max(0, palette.getOrDefault(o.getKey(), 0));
            // Needs at least 32 blocks and must not already be a picked family. The strict
            // greater-than keeps the earlier ODD entry on ties.
            if (c >= 32 && picked.stream().noneMatch(m -> m.what().equals(o.getValue()))
                    && (odd == null || c > odd.blocks()))
                odd = new Mat(o.getValue(), c);
        }
        return new Pick(picked, odd);
    }

    /**
     * Number of ungated raw families ({@link #rawFamily}) holding at least a twentieth of {@code total}.
     */
    public static int count(Map<String, Integer> palette, int total, Map<String, Integer> perId) {
        LinkedHashMap<String, Integer> fam = new LinkedHashMap<>();
        for (final var e : palette.entrySet()) {
            final int c = Math.max(0, e.getValue());
            if (c > 0) fam.merge(rawFamily(e.getKey()), c, Integer::sum);
        }
        int n = 0;
        // Same twentieth rule as pick(), but over raw families, with no flags, HINT or gate.
        for (final int c : fam.values())
            if (c * 20L >= total && total > 0) n++;
        return n;
    }

    /**
     * The ungated family of one block id: without a {@code stripped_} prefix and its shape suffix, or else
     * without a trailing {@code s}.
     */
    private static String rawFamily(String blockId) {
        final String base = blockId.startsWith("stripped_") ? blockId.substring("stripped_".length()) : blockId;
        for (final String s : SUFFIXES)
            if (base.endsWith("_" + s)) return base.substring(0, base.length() - s.length() - 1);
        // The fallback drops one trailing "s": "bricks" gives "brick".
        return base.endsWith("s") ? base.substring(0, base.length() - 1) : base;
    }
}
