// Stands in for the Paper server API: makes the item meta that suits each material.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A fresh meta for the material (a BookMeta for a written book, a MapMeta for a filled map). */
    ItemMeta getItemMeta(Material material);
}
