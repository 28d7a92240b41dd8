// Stands in for the Paper server API: the registered event handlers of every plugin.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** One list for all events; the plugin manager picks the handlers that take an event. */
public final class HandlerList {
    private static final List<RegisteredListener> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {}

    public static void register(RegisteredListener listener) { HANDLERS.add(listener); }

    /** Every registered handler, in registration order. */
    public static List<RegisteredListener> getRegisteredListeners() { return List.copyOf(HANDLERS); }

    public static void unregisterAll(Listener listener) { HANDLERS.removeIf(h -> h.getListener() == listener); }

    public static void unregisterAll(Plugin plugin) { HANDLERS.removeIf(h -> h.getPlugin() == plugin); }
}
