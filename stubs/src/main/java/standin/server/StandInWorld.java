// Stand-in for a Paper server's world: a flat overworld whose blocks can be changed, and the entities in it.
package standin.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Untouched blocks are the flat land: bedrock at the bottom, stone up to y 58, dirt to 62, grass
 * at 63, air above. Changed blocks are kept with their data, their plugin data and, for
 * containers, their inventory.
 */
final class StandInWorld implements World {
    static final int GRASS_Y = 63;

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final long seed;
    private final File folder;
    private final Map<List<Integer>, Record> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    /** What one changed block holds. */
    static final class Record {
        private final BlockData data;
        private Items.Data pdc = new Items.Data();
        private Items.Slots inventory;

        Record(BlockData data) { this.data = data; }

        BlockData data() { return data; }
        /** The plugins' data on the block. */
        Items.Data pdc() { return pdc; }
        void setPdc(Items.Data pdc) { this.pdc = pdc; }
        Items.Slots inventory() { return inventory; }
    }

    StandInWorld(StandInServer server, String name, long seed, File folder) {
        this.server = server;
        this.name = name;
        this.seed = seed;
        this.folder = folder;
        // The UID comes from the name alone, so the same name always gives the same UID, unlike
        // Bukkit, which keeps a random UID in the world folder's uid.dat.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Material land(int y) {
        if (y == -64) return Material.BEDROCK;
        if (y < -64) return Material.VOID_AIR;
        if (y <= 58) return Material.STONE;
        if (y < GRASS_Y) return Material.DIRT;
        if (y == GRASS_Y) return Material.GRASS_BLOCK;
        return Material.AIR;
    }

    Record record(int x, int y, int z) {
        Record r = blocks.get(List.of(x, y, z));
        return r != null ? r : new Record(Blocks.create(land(y)));
    }

    /** Puts a block; a new type starts with no plugin data and, for a container, an empty inventory. */
    void set(int x, int y, int z, BlockData data) {
        List<Integer> pos = List.of(x, y, z);
        Record before = record(x, y, z);
        Record after = new Record(data);
        if (before.data().getMaterial() == data.getMaterial()) {
            after.pdc = before.pdc;
            after.inventory = before.inventory;
        } else if (Blocks.isContainer(data.getMaterial())) {
            StandInBlock block = new StandInBlock(this, x, y, z);
            after.inventory = new Items.Slots(Blocks.size(data.getMaterial()), () -> (org.bukkit.inventory.InventoryHolder) block.getState(), null);
        }
        blocks.put(pos, after);
    }

    void addEntity(Entity entity) { entities.add(entity); }
    void removeEntity(Entity entity) { entities.remove(entity); }

    @Override public UUID getUID() { return uid; }
    @Override public String getName() { return name; }
    @Override public long getSeed() { return seed; }
    /**
     * Always NORMAL in this stub, whatever the world's name, where Bukkit gives the environment
     * the world was made with.
     */
    @Override public Environment getEnvironment() { return Environment.NORMAL; }
    @Override public boolean isBedWorks() { return true; }
    @Override public boolean isRespawnAnchorWorks() { return false; }
    @Override public int getMinHeight() { return -64; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public File getWorldFolder() { return folder; }

    /** The world's entities and players of that class. */
    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        for (StandInPlayer p : server.online()) if (p.getWorld() == this && cls.isInstance(p)) out.add(cls.cast(p));
        return out;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        // The stack is only printed to the console here and is never handed to the spawned item,
        // unlike Bukkit, whose dropped Item holds that stack.
        Item dropped = (Item) Entities.spawn(this, EntityType.ITEM, location, e -> { });
        server.console().print("(" + Describe.item(item) + " dropped at " + location.getBlockX() + " "
            + location.getBlockY() + " " + location.getBlockZ() + ")");
        return dropped;
    }

    @Override public boolean equals(Object o) { return o == this; }
    @Override public int hashCode() { return uid.hashCode(); }
    @Override public String toString() { return "StandInWorld{" + name + "}"; }
}
