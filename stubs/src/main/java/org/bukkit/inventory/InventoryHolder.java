// Stands in for the Paper server API: whatever owns an inventory (a player, a chest).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
