// Stands in for the Paper server API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
    Block getBlock();
    /** Writes the snapshot back; without force, only while the block is still of this type. */
    boolean update(boolean force, boolean applyPhysics);
}
