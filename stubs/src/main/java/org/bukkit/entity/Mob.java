// Stands in for the Paper server API: a living entity with a mind of its own.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
}
