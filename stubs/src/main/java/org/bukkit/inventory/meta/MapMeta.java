// Stands in for the Paper server API: the meta of a filled map.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();
    MapView getMapView();
    void setMapView(MapView map);
}
