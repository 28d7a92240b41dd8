// Stand-in for a Paper server's reading of a plugin's plugin.yml.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** name, main, version, the commands (description, usage, aliases, permission) and the permissions' defaults. */
record PluginDescription(String getName, String getMainClass, String getVersion,
        Map<String, CommandSpec> commands, Map<String, String> permissionDefaults) implements PluginMeta {

    record CommandSpec(String description, String usage, List<String> aliases, String permission) {}

    static PluginDescription read(InputStream in) throws IOException {
        Object doc = new Yaml(new SafeConstructor(new LoaderOptions()))
            .load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        if (!(doc instanceof Map<?, ?> yml)) throw new IOException("plugin.yml is not a map");
        String name = text(yml.get("name"));
        String main = text(yml.get("main"));
        // Unlike Bukkit, this does not reject a main class in the org.bukkit namespace.
        if (name == null || main == null) throw new IOException("plugin.yml needs name and main");
        if (!name.matches("[A-Za-z0-9 _.-]+")) throw new IOException("plugin.yml name '" + name + "' is invalid");
        Map<String, CommandSpec> commands = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> all) {
            for (Map.Entry<?, ?> e : all.entrySet()) {
                Map<?, ?> c = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                List<String> aliases = new ArrayList<>();
                if (c.get("aliases") instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a)));
                else if (c.get("aliases") != null) aliases.add(String.valueOf(c.get("aliases")));
                commands.put(String.valueOf(e.getKey()), new CommandSpec(text(c.get("description")),
                    text(c.get("usage")), aliases, text(c.get("permission"))));
            }
        }
        Map<String, String> defaults = new LinkedHashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> all) {
            for (Map.Entry<?, ?> e : all.entrySet()) {
                Object d = e.getValue() instanceof Map<?, ?> p ? p.get("default") : null;
                // Any default is kept as lowercased text, where Bukkit maps it to a permission
                // default and rejects unknown values.
                defaults.put(String.valueOf(e.getKey()), d == null ? "op" : String.valueOf(d).toLowerCase());
            }
        }
        // A missing version becomes an empty string here, while Bukkit refuses such a plugin.yml.
        return new PluginDescription(name, main, yml.get("version") == null ? "" : String.valueOf(yml.get("version")),
            commands, defaults);
    }

    private static String text(Object o) { return o == null ? null : String.valueOf(o); }
}
