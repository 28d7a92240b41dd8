// Stands in for the Paper server API: a chest.
package org.bukkit.block;

public interface Chest extends Container {
}
