// Stands in for the Paper server API: a hostile entity.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
