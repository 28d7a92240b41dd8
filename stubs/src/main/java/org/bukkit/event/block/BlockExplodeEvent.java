// Stands in for the Paper server API: a block (a bed in the nether, a respawn anchor) explodes.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private final ExplosionResult result;
    private boolean cancel;

    public BlockExplodeEvent(Block what, List<Block> blocks, ExplosionResult result) {
        super(what);
        this.blocks = blocks;
        this.result = result;
    }

    public List<Block> blockList() { return blocks; }
    public ExplosionResult getExplosionResult() { return result; }
    @Override public boolean isCancelled() { return cancel; }
}
