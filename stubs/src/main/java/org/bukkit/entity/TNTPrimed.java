// Stands in for the Paper server API: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();
}
