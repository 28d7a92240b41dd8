// Stands in for the Paper server API: an item lying in the world.
package org.bukkit.entity;

public interface Item extends Entity {
}
