// Stands in for the Paper server API: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    String getName();
    PluginMeta getPluginMeta();
    File getDataFolder();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
}
