// Stands in for the Paper server API: a thrown egg.
package org.bukkit.entity;

public interface Egg extends Projectile {
}
