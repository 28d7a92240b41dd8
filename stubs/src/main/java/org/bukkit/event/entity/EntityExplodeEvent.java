// Stands in for the Paper server API: an entity (a creeper, TNT, a wither) explodes.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final List<Block> blocks;
    private final ExplosionResult result;
    private boolean cancel;

    public EntityExplodeEvent(Entity what, List<Block> blocks, ExplosionResult result) {
        super(what);
        this.blocks = blocks;
        this.result = result;
    }

    public List<Block> blockList() { return blocks; }
    public ExplosionResult getExplosionResult() { return result; }
    @Override public boolean isCancelled() { return cancel; }
}
