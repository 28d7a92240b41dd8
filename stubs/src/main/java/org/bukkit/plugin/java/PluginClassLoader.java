// Stands in for the Paper server API: the class loader of one plugin, which makes and runs its main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

/**
 * Looks in the plugin's own jar (or classes folder) first, then in the server's class path, so a
 * plugin whose classes are also on the server's class path still gets its own copies.
 */
public final class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Server server;
    private final PluginMeta meta;
    private final File dataFolder;
    private JavaPlugin plugin;

    public PluginClassLoader(ClassLoader parent, URL[] urls, Server server, PluginMeta meta, File dataFolder) {
        super(urls, parent);
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
    }

    /** Loads the main class and makes the plugin. */
    public JavaPlugin createPlugin(String mainClass) throws ReflectiveOperationException {
        return Class.forName(mainClass, true, this).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    }

    synchronized void initialize(JavaPlugin javaPlugin) {
        if (plugin != null) throw new IllegalArgumentException("Plugin already initialized!");
        plugin = javaPlugin;
        javaPlugin.init(server, meta, dataFolder, this);
    }

    public JavaPlugin getPlugin() { return plugin; }

    /** Marks the plugin enabled and calls onEnable. */
    public void enable() { plugin.setEnabled(true); }

    /** Marks the plugin disabled and calls onDisable; nothing when it isn't enabled. */
    public void disable() { plugin.setEnabled(false); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith("java.")) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    // the server's
                }
            }
            if (c == null) c = getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
