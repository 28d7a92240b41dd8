// Stands in for the Paper server API: a loaded world, which holds blocks and entities.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();
    String getName();
    long getSeed();
    Environment getEnvironment();
    boolean isBedWorks();
    boolean isRespawnAnchorWorks();
    int getMinHeight();
    Block getBlockAt(int x, int y, int z);
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Item dropItem(Location location, ItemStack item);
    File getWorldFolder();

    enum Environment { NORMAL, NETHER, THE_END }
}
