// Stands in for the Paper server API: an advancement.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    /** Null for advancements that aren't shown (recipes). */
    AdvancementDisplay getDisplay();
}
