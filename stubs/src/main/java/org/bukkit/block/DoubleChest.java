// Stands in for the Paper server API: two chests side by side, sharing one inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final InventoryHolder left;
    private final InventoryHolder right;
    private final Inventory inventory;

    public DoubleChest(InventoryHolder left, InventoryHolder right, Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    public InventoryHolder getLeftSide(boolean useSnapshot) { return left; }
    public InventoryHolder getRightSide(boolean useSnapshot) { return right; }
    @Override public Inventory getInventory() { return inventory; }
}
