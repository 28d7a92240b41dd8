// Stands in for the Paper server API: a configuration section kept in memory, with comments per key.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values and comments by key, in file order. A path's parts are separated by '.'. Reads through
 * get(path), getString(path), getStringList(path), contains(path) and isX(path) fall back to the
 * root's defaults; get(path, def), getX(path, def), contains(path, true) and isSet(path) don't.
 */
public class MemorySection implements ConfigurationSection {
    /**
     * Fixed at '.' in this stub, unlike Bukkit, where the root configuration's options can set
     * another path separator.
     */
    private static final char SEPARATOR = '.';

    /** A value and the comments above it and beside it. */
    private static final class Entry {
        Object data;
        List<String> comments = List.of();
        List<String> inlineComments = List.of();

        Entry(Object data) { this.data = data; }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** Only the root's is used. */
    private ConfigurationSection defaults;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent == root ? key : parent.path + SEPARATOR + key;
    }

    /** The values a read without its own default falls back to; null for none. */
    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }

    /** Drops every value (loading starts over). */
    protected void clear() { map.clear(); }

    private Object getDefault(String key) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(path.isEmpty() ? key : path + SEPARATOR + key);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        keys(out, this, deep);
        return out;
    }

    private void keys(Set<String> out, MemorySection section, boolean deep) {
        for (Map.Entry<String, Entry> e : section.map.entrySet()) {
            out.add(relative(section, e.getKey()));
            if (deep && e.getValue().data instanceof MemorySection child) keys(out, child, true);
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        values(out, this, deep);
        return out;
    }

    private void values(Map<String, Object> out, MemorySection section, boolean deep) {
        for (Map.Entry<String, Entry> e : section.map.entrySet()) {
            out.put(relative(section, e.getKey()), e.getValue().data);
            if (deep && e.getValue().data instanceof MemorySection child) values(out, child, true);
        }
    }

    /** The path of a section's key as seen from this section. */
    private String relative(MemorySection section, String key) {
        if (section == this) return key;
        String prefix = path.isEmpty() ? section.path : section.path.substring(path.length() + 1);
        return prefix + SEPARATOR + key;
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override public boolean isSet(String path) { return get(path, null) != null; }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf(SEPARATOR, start)) != -1; start = dot + 1) {
            Entry e = section.map.get(path.substring(start, dot));
            // Only sections already set are walked, so a read never changes the tree; Bukkit walks
            // through getConfigurationSection, which creates an empty section for a part that is
            // found only in the defaults.
            if (e == null || !(e.data instanceof MemorySection child)) return def;
            section = child;
        }
        Entry e = section.map.get(path.substring(start));
        return e == null ? def : e.data;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf(SEPARATOR, start)) != -1; start = dot + 1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            if (sub == null) {
                if (value == null) return; // nothing to remove
                section = (MemorySection) section.createSection(node);
            } else {
                section = (MemorySection) sub;
            }
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else {
            Entry e = section.map.get(key);
            if (e == null) section.map.put(key, new Entry(value));
            else e.data = value;
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf(SEPARATOR, start)) != -1; start = dot + 1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            section = (MemorySection) (sub == null ? section.createSection(node) : sub);
        }
        String key = path.substring(start);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, new Entry(result));
        return result;
    }

    @Override public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /** Strings, numbers, booleans and characters of the list (or of the default's) as text; other entries are left out. */
    @Override public List<String> getStringList(String path) {
        Object def = getDefault(path);
        List<?> list = get(path, def instanceof List<?> l ? l : null) instanceof List<?> l ? l : null;
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override public boolean isList(String path) { return get(path) instanceof List; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** A section of this configuration; one that exists only in the defaults is created empty. */
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private Entry entry(String path) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf(SEPARATOR, start)) != -1; start = dot + 1) {
            Entry e = section.map.get(path.substring(start, dot));
            if (e == null || !(e.data instanceof MemorySection child)) return null;
            section = child;
        }
        return section.map.get(path.substring(start));
    }

    /** Comment lines above the key, without '#'; a null line is a blank line. */
    @Override public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.comments;
    }

    @Override public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.inlineComments;
    }

    /** Does nothing for a key that isn't set. */
    @Override public void setComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.comments = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override public void setInlineComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.inlineComments = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
