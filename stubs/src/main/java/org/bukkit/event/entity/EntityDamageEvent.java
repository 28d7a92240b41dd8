// Stands in for the Paper server API: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final double damage;
    private boolean cancel;

    public EntityDamageEvent(Entity damagee, double damage) {
        super(damagee);
        this.damage = damage;
    }

    /** The damage after armour and effects; the stand-in's entities have none. */
    public double getFinalDamage() { return damage; }
    @Override public boolean isCancelled() { return cancel; }
}
