// Stands in for the Paper server API: block data of a two-block-tall block (doors, tall flowers).
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    Half getHalf();

    enum Half { TOP, BOTTOM }
}
