// Stands in for the Paper server API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    Component customName();
    World getWorld();
    Location getLocation();
    double getX();
    double getY();
    double getZ();
}
