// Stands in for the Paper server API: a player online on the server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

/**
 * Declares a few of the many methods of Bukkit's Player.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override String getName();
    InetSocketAddress getAddress();
    boolean hasMetadata(String key);
    List<MetadataValue> getMetadata(String key);
    int getStatistic(Statistic statistic);
    int getStatistic(Statistic statistic, Material material);
    int getStatistic(Statistic statistic, EntityType entityType);
}
