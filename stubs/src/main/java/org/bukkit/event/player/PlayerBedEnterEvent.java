// Stands in for the Paper server API: a player tries to get into a bed.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    private final Block bed;
    private final BedEnterResult bedEnterResult;
    private boolean cancel;

    public PlayerBedEnterEvent(Player who, Block bed, BedEnterResult bedEnterResult) {
        super(who);
        this.bed = bed;
        this.bedEnterResult = bedEnterResult;
    }

    public Block getBed() { return bed; }
    public BedEnterResult getBedEnterResult() { return bedEnterResult; }
    @Override public boolean isCancelled() { return cancel; }

    public enum BedEnterResult { OK }
}
