// Stands in for the Paper server API: a living entity dies.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private final DamageSource damageSource;
    private boolean cancel;

    public EntityDeathEvent(LivingEntity entity, DamageSource damageSource) {
        super(entity);
        this.damageSource = damageSource;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public DamageSource getDamageSource() { return damageSource; }
    /**
     * Always false: this stub has no setCancelled, unlike Paper's event.
     */
    @Override public boolean isCancelled() { return cancel; }
}
