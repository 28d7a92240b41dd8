// Stands in for the Paper server API: one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    BlockData getBlockData();
    BlockState getState();
    Block getRelative(BlockFace face);
    World getWorld();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
}
