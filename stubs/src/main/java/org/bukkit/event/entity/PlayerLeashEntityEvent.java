// Stands in for the Paper server API: a player puts a lead on an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerLeashEntityEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Player player;
    private boolean cancel;

    public PlayerLeashEntityEvent(Entity what, Player leasher) {
        this.entity = what;
        this.player = leasher;
    }

    public Entity getEntity() { return entity; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancel; }
}
