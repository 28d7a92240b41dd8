// Stands in for the Paper server API: a creeper.
package org.bukkit.entity;

public interface Creeper extends Monster {
}
