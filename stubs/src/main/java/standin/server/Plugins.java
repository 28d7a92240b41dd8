// Stand-in for a Paper server's plugin manager: loads plugins, registers their listeners, delivers events.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

final class Plugins implements PluginManager {
    private final StandInServer server;
    private final List<PluginClassLoader> loaders = new ArrayList<>();

    Plugins(StandInServer server) { this.server = server; }

    /** The plugin.yml of a jar or classes folder. */
    static PluginDescription describe(Path plugin) throws IOException {
        // Only plugin.yml is read here, although Paper also accepts a jar described by a
        // paper-plugin.yml.
        if (Files.isDirectory(plugin)) {
            try (InputStream in = Files.newInputStream(plugin.resolve("plugin.yml"))) {
                return PluginDescription.read(in);
            }
        }
        try (ZipFile jar = new ZipFile(plugin.toFile())) {
            var entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new IOException(plugin + " has no plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                return PluginDescription.read(in);
            }
        }
    }

    /** Makes the plugin's main class (the server's own classes are its parent's) and declares its commands. */
    JavaPlugin load(Path plugin) throws IOException, ReflectiveOperationException {
        // No check rejects a second plugin with the same name, which Bukkit refuses as ambiguous.
        PluginDescription description = describe(plugin);
        File dataFolder = server.pluginsFolder().resolve(description.getName()).toFile();
        PluginClassLoader loader = new PluginClassLoader(getClass().getClassLoader(),
            new URL[] {plugin.toUri().toURL()}, server, description, dataFolder);
        JavaPlugin made = loader.createPlugin(description.getMainClass());
        loaders.add(loader);
        String prefix = description.getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, PluginDescription.CommandSpec> e : description.commands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), made);
            PluginDescription.CommandSpec spec = e.getValue();
            if (spec.description() != null) command.setDescription(spec.description());
            if (spec.usage() != null) command.setUsage(spec.usage());
            command.setAliases(new ArrayList<>(spec.aliases()));
            command.setPermission(spec.permission());
            server.getCommandMap().register(prefix, command);
        }
        return made;
    }

    List<JavaPlugin> plugins() {
        List<JavaPlugin> out = new ArrayList<>();
        for (PluginClassLoader l : loaders) out.add(l.getPlugin());
        return out;
    }

    /** The default of a permission a plugin declares ("op" when none does). */
    String permissionDefault(String permission) {
        for (PluginClassLoader l : loaders) {
            // The first loaded plugin that declares the permission gives its default, rather than
            // a permission registered with the manager as in Bukkit.
            String d = ((PluginDescription) l.getPlugin().getPluginMeta()).permissionDefaults().get(permission);
            if (d != null) return d;
        }
        return "op";
    }

    void enable(JavaPlugin plugin) {
        server.console().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            loader(plugin).enable();
        } catch (Throwable t) {
            server.console().error("Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    private PluginClassLoader loader(Plugin plugin) {
        return (PluginClassLoader) plugin.getClass().getClassLoader();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException in this case, while this stub throws
        // IllegalStateException instead.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.console().warn(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                    + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            HandlerList.register(new RegisteredListener(listener, plugin,
                method.getParameterTypes()[0].asSubclass(Event.class), method, handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** Handlers of the event's class and its superclasses, LOWEST first; a handler's failure is logged. */
    @Override
    public void callEvent(Event event) {
        List<RegisteredListener> handlers = new ArrayList<>();
        // Handlers sit in one global list that is filtered by event class, where Bukkit reads each
        // event class's own HandlerList.
        for (RegisteredListener h : HandlerList.getRegisteredListeners()) {
            if (h.handles(event.getClass()) && h.getPlugin().isEnabled()) handlers.add(h);
        }
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
        for (RegisteredListener h : handlers) {
            try {
                h.callEvent(event);
            } catch (InvocationTargetException e) {
                server.console().error("Could not pass event " + event.getEventName() + " to "
                    + h.getPlugin().getName() + " v" + h.getPlugin().getPluginMeta().getVersion(), e.getCause());
            } catch (IllegalAccessException e) {
                server.console().error("Could not pass event " + event.getEventName() + " to " + h.getPlugin().getName(), e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.console().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            loader(plugin).disable();
        } catch (Throwable t) {
            server.console().error("Error occurred (in the plugin loader) while disabling " + plugin.getName()
                + " (Is it up to date?)", t);
        }
        // Services the plugin registered are not unregistered here, as Paper does when it disables
        // a plugin.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    void closeLoaders() {
        for (PluginClassLoader l : loaders) {
            try {
                l.close();
            } catch (IOException ignored) {
                // the jar stays open until exit
            }
        }
    }
}
