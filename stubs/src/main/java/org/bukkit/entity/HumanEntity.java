// Stands in for the Paper server API: a human (a player).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {
    @Override PlayerInventory getInventory();
    GameMode getGameMode();
}
