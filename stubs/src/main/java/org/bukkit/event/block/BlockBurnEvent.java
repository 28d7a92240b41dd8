// Stands in for the Paper server API: fire destroys a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBurnEvent extends BlockEvent implements Cancellable {
    private boolean cancel;

    public BlockBurnEvent(Block block) { super(block); }

    @Override public boolean isCancelled() { return cancel; }
}
