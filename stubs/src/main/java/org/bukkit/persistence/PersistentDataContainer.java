// Stands in for the Paper server API: a plugin's values by key on an item or block.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when the key is absent or holds another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
