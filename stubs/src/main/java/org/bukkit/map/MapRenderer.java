// Stands in for the Paper server API: draws onto a map's canvas.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    /** A contextual renderer draws each player their own canvas; otherwise all share one. */
    public MapRenderer(boolean contextual) { this.contextual = contextual; }

    public void initialize(MapView map) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
