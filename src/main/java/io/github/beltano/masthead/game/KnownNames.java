package io.github.beltano.masthead.game;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/* The names of all players the server knows, read off the caller's thread through
   Bukkit.getOfflinePlayers() and cached for up to ten minutes. */
public final class KnownNames {

    private KnownNames() {}

    private static volatile List<String> names = List.of();
    private static volatile long readAt;
    private static final AtomicBoolean reading = new AtomicBoolean();

    /* The cached names; starts a refresh when they are older than MAX_AGE_MS. */
    public static List<String> get(Plugin plugin) {
        // readAt starts at 0, so the first call refreshes. The call still returns the old list at
        // once, empty on the first call.
        if (System.currentTimeMillis() - readAt > MAX_AGE_MS) {
            refresh(plugin);
        }
        return names;
    }

    /* Reads the names on an async task, with at most one read in flight. */
    public static void refresh(Plugin plugin) {
        // Only the caller that flips the flag schedules a read.
        if (!reading.compareAndSet(false, true)) {
            return;
        }
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    List<String> fresh = new ArrayList<>();
                    // Players with no known name are left out.
                    for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                        String name = player.getName();
                        if (name != null) {
                            fresh.add(name);
                        }
                    }
                    // names is set before readAt. A failed read leaves readAt old, so the next
                    // get() tries again.
                    names = List.copyOf(fresh);
                    readAt = System.currentTimeMillis();
                } catch (RuntimeException | LinkageError e) {
                    plugin.getLogger().warning("could not read the player names: " + e);
                } finally {
                    // Cleared even after a failure, or no later refresh could ever start.
                    reading.set(false);
                }
            });
        } catch (RuntimeException e) {
            reading.set(false); // no task, so nothing will ever clear the flag for us
        }
    }

    private static final long MAX_AGE_MS = 10 * 60 * 1000L;
}
