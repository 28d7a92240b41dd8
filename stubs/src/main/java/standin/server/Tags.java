// Stand-in for a Paper server's block and entity-type tags, filled from the materials and types it carries.
package standin.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.entity.EntityType;

final class Tags {
    private Tags() {}

    record Named<T extends Keyed>(NamespacedKey getKey, Set<T> getValues) implements Tag<T> {
        @Override public boolean isTagged(T item) { return getValues.contains(item); }
    }

    private static final Map<String, Set<Material>> BLOCKS = new LinkedHashMap<>();
    private static final Map<String, Set<EntityType>> ENTITIES = new LinkedHashMap<>();

    private static void blocks(String tag, Predicate<String> keys) {
        Set<Material> members = new LinkedHashSet<>();
        for (Material m : Material.values()) if (m.isBlock() && keys.test(m.getKey().getKey())) members.add(m);
        BLOCKS.put(tag, Set.copyOf(members));
    }

    private static void blocks(String tag, String keys) { blocks(tag, Set.of(keys.split(" "))::contains); }

    private static void entities(String tag, String keys) {
        Set<EntityType> members = new LinkedHashSet<>();
        for (String k : keys.split(" ")) members.add(Entities.type(k));
        ENTITIES.put(tag, Set.copyOf(members));
    }

    static {
        blocks("saplings", k -> k.endsWith("_sapling") && !k.equals("bamboo_sapling"));
        blocks("logs", k -> k.endsWith("_log") || k.endsWith("_wood") || k.equals("crimson_stem") || k.equals("warped_stem"));
        blocks("crops", "wheat carrots potatoes beetroots melon_stem pumpkin_stem torchflower_crop pitcher_crop");
        blocks("flowers", "dandelion poppy blue_orchid allium azure_bluet red_tulip oxeye_daisy cornflower lily_of_the_valley"
            + " wither_rose torchflower sunflower lilac rose_bush peony pitcher_plant cherry_leaves");
        blocks("leaves", k -> k.endsWith("_leaves"));
        blocks("base_stone_overworld", "stone granite diorite andesite tuff deepslate");
        blocks("base_stone_nether", "netherrack basalt blackstone");
        blocks("dirt", "dirt grass_block podzol coarse_dirt mycelium rooted_dirt moss_block mud");
        blocks("nylium", "crimson_nylium warped_nylium");
        blocks("terracotta", k -> k.endsWith("terracotta"));
        blocks("beds", k -> k.endsWith("_bed"));
        blocks("doors", k -> k.endsWith("_door"));
        blocks("stairs", k -> k.endsWith("_stairs"));
        blocks("slabs", k -> k.endsWith("_slab"));
        blocks("fences", k -> k.endsWith("_fence"));
        blocks("fence_gates", k -> k.endsWith("_fence_gate"));
        blocks("rails", "rail powered_rail detector_rail activator_rail");
        blocks("shulker_boxes", k -> k.endsWith("shulker_box"));
        blocks("replaceable", "air cave_air void_air water lava short_grass fern dead_bush seagrass tall_seagrass"
            + " fire soul_fire snow vine glow_lichen tall_grass large_fern bubble_column");
        entities("zombies", "zombie husk drowned zombie_villager zombified_piglin");
        entities("skeletons", "skeleton stray wither_skeleton bogged");
        entities("raiders", "pillager vindicator evoker ravager witch");
    }

    /** The tag of that registry ("blocks" or "entity_types") and key, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Keyed> Tag<T> get(String registry, NamespacedKey key, Class<T> type) {
        // Any namespace other than minecraft gives null here, whereas a server also returns tags
        // that data packs define in other namespaces.
        if (!key.getNamespace().equals(NamespacedKey.MINECRAFT)) return null;
        Map<String, ? extends Set<?>> registryTags = switch (registry) {
            case Tag.REGISTRY_BLOCKS -> type == Material.class ? BLOCKS : null;
            case Tag.REGISTRY_ENTITY_TYPES -> type == EntityType.class ? ENTITIES : null;
            // Only the tags filled in the static block exist, and only for blocks and entity
            // types; a wrong class or another registry gives null here, where the server throws
            // IllegalArgumentException.
            default -> null;
        };
        if (registryTags == null || !registryTags.containsKey(key.getKey())) return null;
        return new Named<>(key, (Set<T>) registryTags.get(key.getKey()));
    }
}
