// Stands in for the Paper server API: the state of a block (its facing, half, part...).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
