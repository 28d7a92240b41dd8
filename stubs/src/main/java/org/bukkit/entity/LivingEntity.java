// Stands in for the Paper server API: an entity with health.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    Player getKiller();
    EntityEquipment getEquipment();
}
