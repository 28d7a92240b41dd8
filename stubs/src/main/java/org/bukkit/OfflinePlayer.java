// Stands in for the Paper server API: a player the server knows, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Location getRespawnLocation(boolean loadLocationAndValidate);
}
