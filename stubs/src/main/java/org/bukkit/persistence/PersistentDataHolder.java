// Stands in for the Paper server API: something that carries a plugin's data (an item, a chest).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
