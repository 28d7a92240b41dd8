// Stands in for the Paper server API: what a mob holds and wears.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();
}
