package io.github.beltano.masthead.pipeline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * state.yml under a root directory. Writes are atomic (write a sibling, move it over) and
 * serialised by {@link #LOCK}; the last written text is kept in memory per root and served
 * to later loads.
 */
public final class State {

    private State() {}

    /** Held across a read-modify-write. */
    public static final Object LOCK = new Object();

    /**
     * The file's content per normalised root; filled from disk on first load, replaced on
     * every save.
     */
    private static final Map<Path, String> MEMORY = new HashMap<>();

    /**
     * The current state: memory once known, otherwise whatever is on disk. Returns a fresh
     * object either way.
     */
    public static YamlConfiguration load(Path root) {
        // The monitor is reentrant, so setAll can call load while already holding it.
        synchronized (LOCK) {
            YamlConfiguration config = new YamlConfiguration();
            try {
                config.loadFromString(text(root));
            } catch (InvalidConfigurationException torn) {
                // damaged text: an empty state
            }
            return config;
        }
    }

    /** The remembered text if there is one, otherwise the file as found. */
    private static String text(Path root) {
        // The file is read once per root. Later edits to state.yml on disk are not seen by this
        // process until it restarts.
        return MEMORY.computeIfAbsent(root.toAbsolutePath().normalize(),
                dir -> YamlConfiguration.loadConfiguration(dir.resolve("state.yml").toFile()).saveToString());
    }

    /** @return false when the write failed */
    public static boolean set(Path root, String key, Object value) {
        return setAll(root, Collections.singletonMap(key, value));
    }

    /**
     * Every listed key, one write. Null values unset theirs.
     */
    public static boolean setAll(Path root, Map<String, Object> pairs) {
        synchronized (LOCK) {
            Path file = root.resolve("state.yml");
            YamlConfiguration config = load(root);
            // Applied to a copy loaded under the same lock, so no concurrent set is lost between
            // load and save.
            pairs.forEach(config::set);
            String text = config.saveToString();
            // Memory is updated before the write. If the write fails, later loads still return the
            // new values while disk holds the old, and false is returned.
            MEMORY.put(root.toAbsolutePath().normalize(), text);
            try {
                Files.createDirectories(root);
                Path tmp = root.resolve("state.yml.new");
                Files.writeString(tmp, text, StandardCharsets.UTF_8);
                Housekeeping.privateFile(tmp);
                // Readers of state.yml see either the old whole file or the new one.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                return true;
            } catch (IOException unwritable) {
                return false;
            }
        }
    }
}
