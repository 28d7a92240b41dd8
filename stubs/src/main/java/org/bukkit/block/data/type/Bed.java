// Stands in for the Paper server API: block data of a bed.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {
    Part getPart();

    enum Part { HEAD, FOOT }
}
