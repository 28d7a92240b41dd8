// Stand-in for a Paper server's blocks: block data by material, and block states (plain, tile, container, chest).
package standin.server;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bed;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Maps a material to its default block data and to a snapshot class (plain, tile, container or
 * chest), and finds the partner block of beds and two-high blocks; the kind of each material comes
 * only from fixed name sets and name suffixes.
 */
final class Blocks {
    private Blocks() {}

    private static final Set<String> TALL = Set.of("sunflower", "lilac", "rose_bush", "peony", "tall_grass",
        "large_fern", "tall_seagrass", "pitcher_plant");
    private static final Set<String> FACING = Set.of("hopper", "chest", "trapped_chest", "ender_chest", "furnace",
        "blast_furnace", "smoker", "dispenser", "dropper", "observer", "piston", "sticky_piston", "barrel", "ladder",
        "wall_torch", "redstone_wall_torch", "carved_pumpkin", "jack_o_lantern", "repeater", "comparator", "lever",
        "oak_wall_sign", "wither_skeleton_wall_skull");
    private static final Set<String> CHESTS = Set.of("chest", "trapped_chest");
    private static final Set<String> CONTAINERS = Set.of("barrel", "hopper", "furnace", "blast_furnace", "smoker",
        "dispenser", "dropper", "crafter");
    private static final Set<String> TILES = Set.of("ender_chest", "beacon", "spawner", "decorated_pot", "vault",
        "enchanting_table", "comparator");

    record Plain(Material getMaterial) implements BlockData {}
    record Facing(Material getMaterial, BlockFace getFacing) implements Directional {}
    record Half(Material getMaterial, Bisected.Half getHalf) implements Bisected {}
    record HalfFacing(Material getMaterial, Bisected.Half getHalf, BlockFace getFacing) implements Bisected, Directional {}
    record BedPart(Material getMaterial, BlockFace getFacing, Bed.Part getPart) implements Bed {}

    private static String key(Material m) { return m.getKey().getKey(); }

    static boolean isBed(Material m) { return key(m).endsWith("_bed"); }

    /** Doors, stairs and tall plants: a bottom and a top half. */
    static boolean isTall(Material m) { return key(m).endsWith("_door") || TALL.contains(key(m)); }

    /** The block's data as placed: beds by their foot, tall blocks by their bottom, hoppers facing down. */
    static BlockData create(Material m) {
        String k = key(m);
        if (isBed(m)) return new BedPart(m, BlockFace.NORTH, Bed.Part.FOOT);
        if (k.endsWith("_door") || k.endsWith("_stairs")) return new HalfFacing(m, Bisected.Half.BOTTOM, BlockFace.NORTH);
        if (TALL.contains(k)) return new Half(m, Bisected.Half.BOTTOM);
        if (k.equals("hopper")) return new Facing(m, BlockFace.DOWN);
        // Shulker boxes get NORTH here, unlike the game, whose default shulker box state faces UP.
        if (FACING.contains(k) || k.endsWith("_fence_gate") || k.endsWith("shulker_box")) return new Facing(m, BlockFace.NORTH);
        return new Plain(m);
    }

    /** The other half's data of a two-block block. */
    static BlockData otherHalf(BlockData d) {
        if (d instanceof BedPart b) return new BedPart(b.getMaterial(), b.getFacing(), b.getPart() == Bed.Part.FOOT ? Bed.Part.HEAD : Bed.Part.FOOT);
        if (d instanceof HalfFacing h) return new HalfFacing(h.getMaterial(), flip(h.getHalf()), h.getFacing());
        if (d instanceof Half h) return new Half(h.getMaterial(), flip(h.getHalf()));
        return d;
    }

    private static Bisected.Half flip(Bisected.Half h) { return h == Bisected.Half.TOP ? Bisected.Half.BOTTOM : Bisected.Half.TOP; }

    /** Where the other half of a two-block block is, or null. */
    static Block otherHalfOf(Block b) {
        BlockData d = b.getBlockData();
        if (d instanceof BedPart bed) return b.getRelative(bed.getPart() == Bed.Part.FOOT ? bed.getFacing() : bed.getFacing().getOppositeFace());
        if (d instanceof Bisected half && isTall(d.getMaterial())) return b.getRelative(half.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
        return null;
    }

    static boolean isChest(Material m) { return CHESTS.contains(key(m)); }
    static boolean isContainer(Material m) { return isChest(m) || CONTAINERS.contains(key(m)) || key(m).endsWith("shulker_box"); }
    static boolean isTile(Material m) {
        return isContainer(m) || TILES.contains(key(m)) || isBed(m) || key(m).endsWith("_sign") || key(m).endsWith("_skull");
    }

    /** Slots of a container. */
    static int size(Material m) {
        return switch (key(m)) {
            case "hopper" -> 5;
            case "furnace", "blast_furnace", "smoker" -> 3;
            case "dispenser", "dropper", "crafter" -> 9;
            default -> 27;
        };
    }

    /** A snapshot of the block as it is now. */
    static BlockState state(StandInBlock block) {
        Material type = block.getType();
        if (isChest(type)) return new ChestState(block);
        if (isContainer(type)) return new ContainerState(block);
        if (isTile(type)) return new Tile(block);
        return new State(block);
    }

    static class State implements BlockState {
        final StandInBlock block;
        final Material type;
        final BlockData data;

        State(StandInBlock block) {
            this.block = block;
            this.type = block.getType();
            this.data = block.getBlockData();
        }

        @Override public Material getType() { return type; }
        @Override public Block getBlock() { return block; }

        /** Without force, only while the block is still of this type. */
        @Override public boolean update(boolean force, boolean applyPhysics) {
            // The applyPhysics argument is ignored in this stub, unlike Paper, which updates
            // neighbouring blocks when it is true.
            if (!force && block.getType() != type) return false;
            if (block.getType() != type || !block.getBlockData().equals(data)) block.set(data);
            return true;
        }
    }

    static class Tile extends State implements TileState {
        private final Items.Data data;

        Tile(StandInBlock block) {
            super(block);
            this.data = block.record().pdc().copy();
        }

        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            block.record().setPdc(data.copy());
            return true;
        }
    }

    static class ContainerState extends Tile implements Container {
        ContainerState(StandInBlock block) { super(block); }

        /** The block's own (live) inventory. */
        @Override public Inventory getInventory() { return block.record().inventory(); }
    }

    /**
     * The inventory is always this one block's own, 27 slots by size(), unlike Paper, where a
     * chest in a double chest returns the combined 54-slot inventory from getInventory.
     */
    static final class ChestState extends ContainerState implements Chest {
        ChestState(StandInBlock block) { super(block); }
    }
}
