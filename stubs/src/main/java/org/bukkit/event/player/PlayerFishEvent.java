// Stands in for the Paper server API: a player fishes, maybe hooking an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private final Entity caught;
    private final State state;
    private boolean cancel;

    public PlayerFishEvent(Player who, Entity caught, State state) {
        super(who);
        this.caught = caught;
        this.state = state;
    }

    public Entity getCaught() { return caught; }
    public State getState() { return state; }
    @Override public boolean isCancelled() { return cancel; }

    public enum State { CAUGHT_ENTITY }
}
