// Stands in for the Paper server API: an animal a player can tame.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
    AnimalTamer getOwner();
}
