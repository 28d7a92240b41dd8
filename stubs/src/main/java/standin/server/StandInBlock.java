// Stand-in for a Paper server's block: a position in a world, read live.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

record StandInBlock(StandInWorld world, int getX, int getY, int getZ) implements Block {

    StandInWorld.Record record() { return world.record(getX, getY, getZ); }

    void set(BlockData data) { world.set(getX, getY, getZ, data); }

    @Override public Material getType() { return record().data().getMaterial(); }
    @Override public BlockData getBlockData() { return record().data(); }
    @Override public BlockState getState() { return Blocks.state(this); }
    @Override public Block getRelative(BlockFace face) {
        return world.getBlockAt(getX + face.getModX(), getY + face.getModY(), getZ + face.getModZ());
    }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, getX, getY, getZ); }
}
