// Stands in for the Paper server API: the wither.
package org.bukkit.entity;

public interface Wither extends Monster {
}
