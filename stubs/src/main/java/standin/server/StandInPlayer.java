// Stand-in for a Paper server's player: where they are, what they hold and have done, and what they are sent.
package standin.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.dialog.Dialog;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;

/**
 * Statistics are kept as the game's stats file holds them ("minecraft:custom" -> "minecraft:play_time"
 * -> ticks), read from world/stats/&lt;uuid&gt;.json at join and written back when players are saved.
 */
final class StandInPlayer implements Player {
    static final int DATA_VERSION = 4440;
    private static final Gson GSON = new GsonBuilder().create();

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private final Map<String, Map<String, Integer>> stats = new TreeMap<>();
    private final Items.Slots inventory;
    private volatile boolean online = true;
    private StandInWorld world;
    private Location location;
    private Location respawn;
    /**
     * Game mode is fixed at survival for the whole life of this player, while on Paper it can be
     * changed.
     */
    private final GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private Player killer;
    Dialog dialog;
    long dialogShownAt;
    int dialogClicks;
    Inventory open;

    StandInPlayer(StandInServer server, String name, StandInWorld world, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = StandInServer.offlineId(name);
        this.world = world;
        // Every join puts the player at x 0.5, z 0.5 just above the grass, not where they last
        // stood as the game would restore.
        this.location = new Location(world, 0.5, StandInWorld.GRASS_Y + 1, 0.5);
        this.playedBefore = playedBefore;
        this.inventory = new Items.Slots(36, () -> this, item -> server.console().print("[" + name + "] ("
            + Describe.received(item, this) + ")"));
        readStats();
    }

    private Path statsFile() { return server.statsFolder().resolve(id + ".json"); }

    private void readStats() {
        Path file = statsFile();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject doc = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!(doc.get("stats") instanceof JsonObject all)) return;
            for (Map.Entry<String, JsonElement> category : all.entrySet()) {
                Map<String, Integer> values = stats.computeIfAbsent(category.getKey(), k -> new TreeMap<>());
                for (Map.Entry<String, JsonElement> v : category.getValue().getAsJsonObject().entrySet()) {
                    values.put(v.getKey(), v.getValue().getAsInt());
                }
            }
        } catch (IOException | RuntimeException e) {
            server.console().warn("Failed to load statistics for " + name + ": " + e);
        }
    }

    /** Writes the stats file the way the game does. */
    void saveStats() {
        JsonObject all = new JsonObject();
        synchronized (stats) {
            stats.forEach((category, values) -> {
                JsonObject o = new JsonObject();
                values.forEach(o::addProperty);
                all.add(category, o);
            });
        }
        JsonObject doc = new JsonObject();
        doc.add("stats", all);
        doc.addProperty("DataVersion", DATA_VERSION);
        try {
            Files.createDirectories(statsFile().getParent());
            Files.writeString(statsFile(), GSON.toJson(doc), StandardCharsets.UTF_8);
        } catch (IOException e) {
            server.console().warn("Failed to save statistics for " + name + ": " + e);
        }
    }

    private void add(String category, String key, int amount) {
        synchronized (stats) {
            stats.computeIfAbsent("minecraft:" + category, k -> new TreeMap<>()).merge("minecraft:" + key, amount, Integer::sum);
        }
    }

    private int get(String category, String key) {
        synchronized (stats) {
            return stats.getOrDefault("minecraft:" + category, Map.of()).getOrDefault("minecraft:" + key, 0);
        }
    }

    void count(Statistic statistic, int amount) { add("custom", statistic.getKey().getKey(), amount); }
    void count(Statistic statistic, Material material, int amount) { add(statistic.getKey().getKey(), material.getKey().getKey(), amount); }
    void count(Statistic statistic, EntityType type, int amount) { add(statistic.getKey().getKey(), type.getKey().getKey(), amount); }

    /** One tick online. */
    void tick() {
        count(Statistic.PLAY_ONE_MINUTE, 1);
        count(Statistic.TOTAL_WORLD_TIME, 1);
    }

    void quit() { online = false; }
    void moveTo(Location to) { location = to.clone(); world = (StandInWorld) to.getWorld(); }
    void killer(Player killer) { this.killer = killer; }
    void respawn() { health = 20; killer = null; }
    void respawnAt(Location at) { respawn = at == null ? null : at.clone(); }
    Items.Slots slots() { return inventory; }

    // Player

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    /**
     * The address is made up on loopback. The port is 50000 plus the low 13 bits of the uuid's
     * hash, so it falls between 50000 and 58191, and the address is null once the player has quit.
     */
    @Override public InetSocketAddress getAddress() { return online ? new InetSocketAddress("127.0.0.1", 50000 + (id.hashCode() & 0x1fff)) : null; }
    /**
     * Metadata is never kept. Every key reads as absent with an empty list, whatever a plugin has
     * set, unlike Bukkit's metadata store.
     */
    @Override public boolean hasMetadata(String key) { return false; }
    @Override public List<MetadataValue> getMetadata(String key) { return List.of(); }

    @Override public int getStatistic(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED) throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        return get("custom", statistic.getKey().getKey());
    }

    @Override public int getStatistic(Statistic statistic, Material material) {
        if (statistic.getType() == Statistic.Type.BLOCK ? !material.isBlock()
                : statistic.getType() != Statistic.Type.ITEM || !material.isItem()) {
            throw new IllegalArgumentException("Wrong parameter type for " + statistic + ": " + material);
        }
        return get(statistic.getKey().getKey(), material.getKey().getKey());
    }

    @Override public int getStatistic(Statistic statistic, EntityType entityType) {
        if (statistic.getType() != Statistic.Type.ENTITY) throw new IllegalArgumentException("Wrong parameter type for " + statistic);
        return get(statistic.getKey().getKey(), entityType.getKey().getKey());
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public double getHealth() { return health; }
    @Override public Player getKiller() { return killer; }
    @Override public EntityEquipment getEquipment() { return inventory::getItemInMainHand; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public Component customName() { return null; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public double getX() { return location.getX(); }
    @Override public double getY() { return location.getY(); }
    @Override public double getZ() { return location.getZ(); }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    /**
     * The flag is ignored and the stored location comes back unchecked, whereas Paper, given true,
     * loads it and checks that the bed or anchor still stands.
     */
    @Override public Location getRespawnLocation(boolean loadLocationAndValidate) { return respawn == null ? null : respawn.clone(); }

    /** Operators have every permission; others those whose declared default is true (or "not op"). */
    @Override public boolean hasPermission(String permission) {
        // Only operator status and the declared default decide the answer. Permissions a plugin
        // grants through attachments are not looked at, as they would be in Bukkit.
        boolean op = server.isOp(id);
        return switch (server.plugins().permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override public void sendMessage(String message) { server.console().print("[" + name + "] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(Describe.plain(message)); }

    @Override public void showDialog(DialogLike dialog) {
        this.dialog = (Dialog) dialog;
        dialogShownAt = System.currentTimeMillis();
        dialogClicks = 0;
        for (String line : Describe.dialog(this.dialog, name)) sendMessage(line);
    }

    @Override public boolean equals(Object o) { return o instanceof StandInPlayer p && p.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
