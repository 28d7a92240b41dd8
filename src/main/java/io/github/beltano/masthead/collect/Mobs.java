/*
 * Builds a map from each server mob type's registry id to a sorted set of labels. The labels are
 * "monster" for enemy classes, plus whichever of the zombies, skeletons and raiders entity tags
 * contain that id. The public fromServer adapts Bukkit's EntityType enum through types() and wires
 * a live tag lookup into the injectable fromServer. That method runs read() and turns any runtime
 * or linkage failure into one GameNotes report and the empty NONE map. Entity classes sit behind
 * suppliers, so they load only inside read(), where failures are caught.
 */
package io.github.beltano.masthead.collect;

import io.github.beltano.masthead.pipeline.GameNotes;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

public final class Mobs {
    private Mobs() {}

    /** Answer used when the mob map cannot be built. */
    public static final Map<String, Set<String>> NONE = Map.of();

    /**
     * The live server's mobs: every registered type with an entity class, keyed by its
     * registry id ("ghast"), with the "monster" tag for enemies and the server's own
     * entity_types tags from TAGS.
     */
    public static Map<String, Set<String>> fromServer() {
        // The lookup calls Bukkit.getTag afresh every time it is applied, and read() applies it
        // once per tag name for each Mob type, so three registry queries per mob.
        return fromServer(types(EntityType.values()),
                name -> ids(Bukkit.getTag("entity_types", NamespacedKey.minecraft(name), EntityType.class)));
    }

    /**
     * fromServer with both Bukkit touchpoints injected. Any failure is reported once through
     * GameNotes and answered with NONE.
     */
    static Map<String, Set<String>> fromServer(Map<String, Supplier<Class<?>>> types,
                                               Function<String, Set<String>> tagLookup) {
        try {
            // Class loading happens inside read() through the suppliers, which is why linkage
            // errors can surface here and are caught along with runtime ones.
            return read(types, tagLookup);
        } catch (RuntimeException | LinkageError e) { // class-init failures ride LinkageError
            GameNotes.broken("recognising new mob farms", e);
            // Whatever read() had collected before the failure is discarded; callers get only the
            // shared empty map.
            return NONE;
        }
    }

    /** Registry ids ("ghast") of a tag's entries; a null tag is empty. */
    public static Set<String> ids(Tag<EntityType> tag) {
        // A TreeSet keeps the ids in sorted order and drops duplicates.
        Set<String> out = new TreeSet<>();
        if (tag != null)
            for (EntityType t : tag.getValues()) out.add(t.getKey().getKey());
        return out;
    }

    /**
     * The entries read() needs, adapted to the enum: id -> the class the constant binds,
     * in id order. Types without an entity class are skipped. Suppliers, so a class is only
     * loaded when read() asks for it.
     */
    public static Map<String, Supplier<Class<?>>> types(EntityType[] values) {
        Map<String, Supplier<Class<?>>> out = new TreeMap<>();
        for (EntityType t : values)
            if (t.getEntityClass() != null) out.put(t.getKey().getKey(), t::getEntityClass);
        return out;
    }

    public static final List<String> TAGS = List.of("zombies", "skeletons", "raiders");

    /**
     * Keeps only Mob types; each gets "monster" if it is an Enemy, plus every name in TAGS
     * whose lookup contains its id.
     */
    public static Map<String, Set<String>> read(Map<String, Supplier<Class<?>>> types,
                                                Function<String, Set<String>> tagLookup) {
        Map<String, Set<String>> out = new TreeMap<>();
        for (var e : types.entrySet()) {
            Class<?> cls = e.getValue().get();
            // Types whose class is not a Mob get no entry at all, not an empty label set.
            if (!Mob.class.isAssignableFrom(cls)) continue;
            Set<String> tags = new TreeSet<>();
            if (Enemy.class.isAssignableFrom(cls)) tags.add("monster");
            for (String tag : TAGS)
                if (tagLookup.apply(tag).contains(e.getKey())) tags.add(tag);
            out.put(e.getKey(), tags);
        }
        return out;
    }
}
