// Stands in for the Paper server API: what dealt some damage.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    /** The entity responsible (the shooter of an arrow), or null. */
    Entity getCausingEntity();
    /** The entity that hit (the arrow itself), or null. */
    Entity getDirectEntity();
}
