// Stand-in for a Paper server's maps: numbered map views whose renderers draw on a 128 by 128 canvas.
package standin.server;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

final class Maps {
    private Maps() {}

    static final class View implements MapView {
        private final int id;
        private final List<MapRenderer> renderers = new ArrayList<>();
        /**
         * Scale and both tracking flags are only stored; nothing here reads them, unlike the game,
         * where they change the map drawn.
         */
        private Scale scale = Scale.FAR;
        private boolean tracking = true;
        private boolean unlimited;
        /**
         * All renderers and players draw on this one canvas, where Paper keeps a separate canvas
         * for each renderer.
         */
        private final Canvas canvas = new Canvas();

        View(int id) { this.id = id; }

        @Override public int getId() { return id; }
        @Override public synchronized List<MapRenderer> getRenderers() { return List.copyOf(renderers); }
        @Override public synchronized void addRenderer(MapRenderer renderer) {
            if (!renderers.contains(renderer)) {
                renderers.add(renderer);
                renderer.initialize(this);
            }
        }
        @Override public synchronized boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
        @Override public void setScale(Scale scale) { this.scale = scale; }
        @Override public void setTrackingPosition(boolean trackingPosition) { this.tracking = trackingPosition; }
        @Override public void setUnlimitedTracking(boolean unlimited) { this.unlimited = unlimited; }

        /** Runs the renderers for a player holding the map, as the game does each frame; the canvas it shows. */
        Canvas render(Player player) {
            for (MapRenderer r : getRenderers()) r.render(this, canvas, player);
            return canvas;
        }
    }

    static final class Canvas implements MapCanvas {
        private final Color[] pixels = new Color[128 * 128];

        @Override public void setPixelColor(int x, int y, Color color) {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
        }

        /** Pixels drawn darker than mid grey. */
        int dark() {
            int n = 0;
            for (Color c : pixels) if (c != null && c.getRed() + c.getGreen() + c.getBlue() < 3 * 128) n++;
            return n;
        }
    }
}
