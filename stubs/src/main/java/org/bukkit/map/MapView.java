// Stands in for the Paper server API: a map's picture and its renderers.
package org.bukkit.map;

import java.util.List;

public interface MapView {
    int getId();
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
    void setScale(Scale scale);
    void setTrackingPosition(boolean trackingPosition);
    void setUnlimitedTracking(boolean unlimited);

    enum Scale { CLOSEST, FAR }
}
