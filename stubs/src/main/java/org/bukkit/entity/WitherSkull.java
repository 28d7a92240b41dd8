// Stands in for the Paper server API: a wither's skull shot.
package org.bukkit.entity;

public interface WitherSkull extends Projectile {
}
