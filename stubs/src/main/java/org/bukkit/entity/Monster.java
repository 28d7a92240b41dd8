// Stands in for the Paper server API: a hostile mob.
package org.bukkit.entity;

public interface Monster extends Mob, Enemy {
}
