// Stands in for the Paper server API: whatever can launch a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
