// Stands in for the Paper server API: a player places a block that takes more than one space (a bed, a door).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    /** The first state is the block clicked into place; it is also the one reported as placed. */
    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, Player player) {
        super(states.get(0).getBlock(), states.get(0), clicked, player);
        this.states = List.copyOf(states);
    }

    public List<BlockState> getReplacedBlockStates() { return states; }
}
