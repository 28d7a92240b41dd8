package io.github.beltano.masthead.construction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * What a structure was: {@link #kind} picks a kind from its tallies and {@link #confidence} grades it
 * with the same predicate at stricter thresholds.
 */
public final class Kinds {
    private Kinds() {}

    public static final int LIST = 3;

    /** Every kind name. */
    public static final List<String> ALL = List.of(
            "house",
            "base",
            "storage",
            "tower",
            "library",
            "greenhouse",
            "enchanting_room",
            "brewing_room",
            "smelter",
            "trading_hall",
            "villager_breeder",
            "nether_portal",
            "bridge",
            "road",
            "rail_line",
            "wall",
            "garden",
            "decoration",
            "redstone",
            "item_collector",
            "farm",
            "auto_farm",
            "wheat_farm",
            "carrot_farm",
            "potato_farm",
            "melon_farm",
            "pumpkin_farm",
            "sugar_cane_farm",
            "cactus_farm",
            "bamboo_farm",
            "kelp_farm",
            "tree_farm",
            "mushroom_farm",
            "flower_farm",
            "berry_farm",
            "nether_wart_farm",
            "bonemeal_farm",
            "slime_farm",
            "mob_farm",
            "spider_farm",
            "zombie_farm",
            "skeleton_farm",
            "creeper_farm",
            "witch_farm",
            "enderman_farm",
            "guardian_farm",
            "blaze_farm",
            "gold_farm",
            "hoglin_farm",
            "raid_farm",
            "iron_farm",
            "chicken_farm",
            "cow_farm",
            "wool_farm",
            "animal_pen",
            "bee_farm",
            "fishing_farm",
            "lighthouse",
            "ship");

    /** Specialisations of a coarser kind, mapped to that kind. */
    public static final Map<String, String> PARENT = parents();

    /**
     * Every entry maps to a kind with no parent of its own, so a chain is one step long. shown()
     * still walks chains of any length.
     */
    private static Map<String, String> parents() {
        var p = new HashMap<String, String>();
        for (var k : List.of("library", "enchanting_room", "brewing_room")) p.put(k, "house");
        p.put("smelter", "storage");
        p.put("greenhouse", "farm");
        p.put("nether_portal", "decoration");
        p.put("lighthouse", "tower");
        p.put("ship", "decoration");
        p.put("rail_line", "road");
        for (var k : List.of(
                "wheat_farm",
                "carrot_farm",
                "potato_farm",
                "tree_farm",
                "mushroom_farm",
                "berry_farm",
                "nether_wart_farm",
                "bee_farm"))
            p.put(k, "farm");
        for (var k : List.of(
                "melon_farm",
                "pumpkin_farm",
                "sugar_cane_farm",
                "cactus_farm",
                "bamboo_farm",
                "kelp_farm",
                "bonemeal_farm",
                "fishing_farm"))
            p.put(k, "auto_farm");
        p.put("flower_farm", "garden");
        for (var k : List.of(
                "slime_farm",
                "spider_farm",
                "zombie_farm",
                "skeleton_farm",
                "creeper_farm",
                "witch_farm",
                "enderman_farm",
                "guardian_farm",
                "blaze_farm",
                "gold_farm",
                "hoglin_farm",
                "raid_farm",
                "iron_farm")) p.put(k, "mob_farm");
        for (var k : List.of("chicken_farm", "cow_farm", "wool_farm")) p.put(k, "animal_pen");
        // Map.copyOf makes the map unmodifiable.
        return Map.copyOf(p);
    }

    /** Working builds: every farm, redstone, villager breeders and item collectors. */
    public static final Set<String> WORKS = works();

    /**
     * Every "_farm" name in ALL is added, so "auto_farm" and "mob_farm" count as works too.
     */
    private static Set<String> works() {
        var s = new HashSet<>(Set.of("farm", "redstone", "villager_breeder", "item_collector"));
        for (var k : ALL) if (k.endsWith("_farm")) s.add(k);
        return Set.copyOf(s);
    }

    /** Kinds laid out along a line rather than around a place. */
    public static final Set<String> FLAT = Set.of("bridge", "road", "rail_line", "wall");

    /** All the tallies {@link #kind} and {@link #confidence} read, gathered. */
    record M(
            int n,
            int built,
            int h,
            int l,
            int w,
            int a,
            int families,
            int ut,
            int home,
            int dr,
            int bed,
            int ss,
            int fn,
            int crop,
            int rs,
            int mc,
            int hp,
            int gl,
            int rail,
            int sk,
            int air,
            int wb,
            int placements,
            int plants,
            int clamped,
            int slimePct) {}

    /** Why a structure should not be named at all, or null. */
    static String suppressed(M m, int minSize) {
        // The long products avoid int overflow. With n=200, ut=170 gives 17000 >= 17000, so
        // "utility". With n=0 this test is checked before "tiny".
        if (m.ut() * 100L >= 85L * m.n() && m.home() == 0 && m.families() <= 2) return "utility";
        if (m.a() <= 16 && m.h() >= 8 && m.families() <= 2 && m.n() < 200) return "pillar";
        // Clamped blocks must be at least 64 and at least a quarter of n. With n=300, that needs
        // 75.
        if (m.clamped() >= 64 && m.clamped() * 4L >= m.n() && m.sk() >= 16) return "machine";
        // This check comes last, so a small structure that also fits an earlier test reports that
        // reason instead.
        if (m.n() < minSize) return "tiny";
        return null;
    }

    /** What kind a structure is, from its tallies: the first rule that fits. */
    static String kind(M m) {
        return kind(m, 1);
    }

    /** @param scale factor applied to the thresholds; larger is stricter */
    static String kind(M m, double scale) {
        // Many crops, or fewer next to water, make a farm; machines on top of them make it automatic.
        boolean dense = m.crop() >= 32 * scale || (m.wb() >= 1 && m.crop() >= 16 * scale);
        // scale multiplies thresholds, so at 1.5 a dense farm needs 48 crops, or 24 next to water.
        if (dense) return m.mc() >= 4 * scale ? "auto_farm" : "farm";
        // min(90, …) caps the slime threshold: 40 at scale 1, 60 at 1.5. The n and slab tests are
        // not scaled.
        if (m.slimePct() >= Math.min(90, 40 * scale) && m.n() >= 100 && m.ss() >= 0.15 * m.n())
            return "slime_farm";
        // fn > 0 stops a structure with built == 0 from passing on 0 >= 0. With built=50 at scale
        // 1, this needs fn >= 30.
        if (m.fn() >= 0.6 * scale * m.built() && m.fn() > 0 && m.crop() < 8 && m.h() <= 4)
            return "animal_pen";
        if (m.rs() >= 20 * scale || m.rs() >= 0.15 * scale * m.n()) return "redstone";
        // Hoppers and machines without crops of its own.
        if (m.crop() < 16 && m.hp() >= 6 * scale && m.mc() >= 8 * scale) return "auto_farm";
        // With l=8 at scale 1, this needs h >= 20.
        if (m.h() >= 20 * scale && m.h() >= 2.5 * scale * m.l()) return "tower";
        // Long, narrow and low shapes: a span over air, a solid wall, then a road of slabs or rails.
        if (m.l() >= 24 * scale && m.w() <= 8 && m.h() <= 10 && m.air() >= 0.3 * scale * Math.max(1, m.placements()))
            return "bridge";
        if (m.l() >= 24 * scale && m.w() <= 4 && m.h() >= 4 && m.built() >= 0.9 * m.n())
            return "wall";
        if (m.l() >= 24 * scale && m.w() <= 8 && m.h() <= 4 && m.ss() + m.rail() >= 0.5 * scale * m.n())
            return "road";
        // The area and height bounds stay fixed at every scale; only the home count scales.
        if (m.a() >= 25 && m.a() <= 900 && m.h() >= 3 && m.h() <= 32 && m.home() >= 2 * scale && m.dr() >= 1)
            return "house";
        if (m.plants() >= 0.5 * scale * m.n() && m.h() <= 4) return "garden";
        // "build" is the catch-all and is not one of ALL.
        return "build";
    }

    /** A coarser guess by shape and size alone. */
    static String fallback(M m) {
        // n=0 passes this test, so an empty tally gives "garden".
        if (m.plants() * 2 >= m.n()) return "garden";
        if (m.h() >= 20 && m.h() >= 2 * m.l()) return "tower";
        if (m.l() >= 16 && m.w() <= 8 && m.h() <= 10)
            return 3 * m.air() >= Math.max(1, m.placements()) ? "bridge"
                    : m.h() <= 3 ? "road" : "wall";
        return m.n() < 150 ? "decoration" : "house";
    }

    /**
     * How sure a kind is. Low when already decided, when it is the parent kind and the parent was not
     * low, or when it is not what {@link #kind} says; high when it also holds at stricter thresholds
     * with enough support; medium otherwise.
     */
    static String confidence(M m, String k, String parent, String callLevel, int support, boolean decided) {
        // When k is the parent kind, it is low only if callLevel is "low", and kind(m) is not
        // consulted. Otherwise, any mismatch with kind(m) makes it low.
        if (decided || (k.equals(parent) ? "low".equals(callLevel) : !k.equals(kind(m)))) return "low";
        // The strict check reruns kind with every scaled threshold raised by half.
        boolean strict = k.equals(kind(m, 1.5));
        // A house also needs stairs, slabs or glass, a bed, and no hoppers.
        if (k.equals("house")) strict &= (m.ss() > 0 || m.gl() > 0) && m.bed() >= 1 && m.hp() == 0;
        return support >= 2 && strict ? "high" : "medium";
    }

    /** Whether a chunk is a slime chunk for the given world seed. */
    static boolean slimeChunk(long worldSeed, int chunkX, int chunkZ) {
        // The int products wrap before the cast, as in the game's slime-chunk formula. Moving a
        // cast changes which chunks match. ^ binds looser than +, so the XOR applies to the whole
        // sum.
        var rng = new Random(worldSeed
                + (long) (chunkX * chunkX * 0x4c1906)
                + (long) (chunkX * 0x5ac0db)
                + (long) (chunkZ * chunkZ) * 0x4307a7L
                + (long) (chunkZ * 0x5f24f)
                ^ 0x3ad8025fL);
        // About one chunk in ten matches.
        return rng.nextInt(10) == 0;
    }

    /** Size bucket by block count. */
    static String size(int count) {
        // 149 gives compact, 150 gives medium, 1000 gives large, 5000 gives huge.
        return count < 150 ? "compact" : count < 1000 ? "medium" : count < 5000 ? "large" : "huge";
    }

    /** Height bucket. */
    static String height(int h) {
        return h < 8 ? "low" : h < 32 ? "tall" : h < 96 ? "very_tall" : "towering";
    }

    /** Specific kinds that are shown as their parent in {@code standard} mode. */
    static final Set<String> PLACE_HINTS = Set.of(
            "cactus_farm",
            "bamboo_farm",
            "mushroom_farm",
            "nether_wart_farm",
            "kelp_farm",
            "guardian_farm",
            "blaze_farm",
            "witch_farm",
            "enderman_farm",
            "gold_farm",
            "hoglin_farm",
            "spider_farm",
            "zombie_farm",
            "skeleton_farm",
            "raid_farm");

    /**
     * The kind as shown in a verbosity mode: {@code full} keeps it, {@code standard} maps
     * {@link #PLACE_HINTS} to their parent, any other mode maps to the root kind.
     */
    public static String shown(String kind, String mode) {
        // A null kind is returned for any mode. Otherwise mode must not be null.
        if (kind == null || mode.equals("full")) return kind;
        if (mode.equals("standard") && !PLACE_HINTS.contains(kind)) return kind;
        // Every PLACE_HINTS entry has a parent, so this never returns null.
        if (mode.equals("standard")) return PARENT.get(kind);
        while (PARENT.containsKey(kind)) kind = PARENT.get(kind);
        return kind;
    }

    /** The kind's readable form, with spaces for underscores. */
    public static String display(String kind) {
        // "redstone" alone would read as the dust, not a machine
        return kind.equals("redstone") ? "redstone machine" : kind.replace('_', ' ');
    }
}
