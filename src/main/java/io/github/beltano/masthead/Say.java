/*
 * Sends one-line chat messages to a command sender, each in a single named color, and reads the
 * plugin's version from its metadata. The helpers differ only in the color they pass, and none
 * keeps any state.
 */
package io.github.beltano.masthead;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Colored chat helpers. */
final class Say {
    private Say() {}

    /**
     * Each color helper builds one literal text component, so the message is shown as given and is
     * not parsed for formatting codes.
     */
    static void gray(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.GRAY));
    }

    static void green(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.GREEN));
    }

    static void red(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.RED));
    }

    static void yellow(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.YELLOW));
    }

    static void gold(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.GOLD));
    }

    static void aqua(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.AQUA));
    }

    /** The running plugin version from its metadata. */
    static String version(JavaPlugin plugin) {
        return plugin.getPluginMeta().getVersion();
    }
}
