// Stands in for the Paper server API: the 128 by 128 pixels of a map.
package org.bukkit.map;

import java.awt.Color;

public interface MapCanvas {
    void setPixelColor(int x, int y, Color color);
}
