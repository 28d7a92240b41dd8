// Stands in for the Paper server API: a creature spawns, and why.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private final SpawnReason spawnReason;
    private boolean cancel;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return spawnReason; }
    @Override public boolean isCancelled() { return cancel; }

    /**
     * Paper has many more reasons, such as NATURAL and SPAWNER.
     */
    public enum SpawnReason { BUILD_SNOWMAN, BUILD_IRONGOLEM, BUILD_WITHER, BUILD_COPPERGOLEM }
}
