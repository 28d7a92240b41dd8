// Stands in for the Paper server API: a farm animal or pet.
package org.bukkit.entity;

public interface Animals extends Mob {
}
