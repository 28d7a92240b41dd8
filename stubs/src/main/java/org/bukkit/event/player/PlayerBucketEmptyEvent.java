// Stands in for the Paper server API: a player empties a bucket into the world.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private final Material bucket;
    private boolean cancel;

    public PlayerBucketEmptyEvent(Player who, Block block, Material bucket) {
        super(who);
        this.block = block;
        this.bucket = bucket;
    }

    /** The block the liquid goes into. */
    public Block getBlock() { return block; }
    public Material getBucket() { return bucket; }
    @Override public boolean isCancelled() { return cancel; }
}
