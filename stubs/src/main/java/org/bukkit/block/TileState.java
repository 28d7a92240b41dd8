// Stands in for the Paper server API: a block that carries extra data (chests, signs, ...).
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
