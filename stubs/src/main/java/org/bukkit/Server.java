// Stands in for the Paper server API: the running server, implemented by the host.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares the server calls that the host implements. These are only a small part of the methods
 * that Bukkit's Server has.
 */
public interface Server {
    String getName();
    String getVersion();
    String getMinecraftVersion();
    Logger getLogger();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    CommandMap getCommandMap();
    PluginCommand getPluginCommand(String name);
    Collection<? extends Player> getOnlinePlayers();
    OfflinePlayer[] getOfflinePlayers();
    OfflinePlayer getOfflinePlayerIfCached(String name);
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    List<World> getWorlds();
    File getWorldContainer();
    MapView getMap(int id);
    MapView createMap(World world);
    <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz);
    int getCurrentTick();
    double[] getTPS();
    void savePlayers();
    BlockData createBlockData(Material material);
    ItemFactory getItemFactory();
}
