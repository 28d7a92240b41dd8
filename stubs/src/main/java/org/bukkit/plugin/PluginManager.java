// Stands in for the Paper server API: registers listeners, delivers events, disables plugins.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers of this event's class and its superclasses, by priority. */
    void callEvent(Event event);

    /** Calls onDisable, cancels the plugin's tasks and drops its listeners. */
    void disablePlugin(Plugin plugin);
}
