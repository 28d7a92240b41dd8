// Stands in for the Paper server API: a player writes on a sign.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private boolean cancel;

    public SignChangeEvent(Block block, Player player, List<Component> lines) {
        super(block);
        this.player = player;
        this.lines = lines;
    }

    public Player getPlayer() { return player; }
    public List<Component> lines() { return lines; }
    /**
     * Always false here, since this stub has no setCancelled, unlike Paper's event.
     */
    @Override public boolean isCancelled() { return cancel; }
}
