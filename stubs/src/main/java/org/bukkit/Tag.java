// Stands in for the Paper server API: a named set of blocks or entity types from the server's registries.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_BLOCKS = "blocks";
    String REGISTRY_ENTITY_TYPES = "entity_types";

    boolean isTagged(T item);
    Set<T> getValues();
}
