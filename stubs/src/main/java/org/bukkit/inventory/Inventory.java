// Stands in for the Paper server API: slots of items.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    /** The slots, empty ones null. */
    ItemStack[] getContents();

    /** Adds the items where they fit; what didn't fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** The holder; with useSnapshot false, the live block state of a block's inventory. */
    InventoryHolder getHolder(boolean useSnapshot);
}
