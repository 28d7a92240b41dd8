// Stands in for the Paper server API: static access to the running server, which the host sets.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.map.MapView;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set by the host when it starts; a later host (a new run in the same JVM) replaces it. */
    public static void setServer(Server server) { Bukkit.server = server; }

    /** The server's logger; before a server is set, the JDK's global logger. */
    public static Logger getLogger() { return server == null ? Logger.getGlobal() : server.getLogger(); }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static MapView getMap(int id) { return server.getMap(id); }
    public static MapView createMap(World world) { return server.createMap(world); }
    public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return server.getTag(registry, tag, clazz);
    }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static CommandMap getCommandMap() { return server.getCommandMap(); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
}
