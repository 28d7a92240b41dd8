// Stands in for the Paper server API: what an explosion does to the blocks it hits.
package org.bukkit;

public enum ExplosionResult { DESTROY, DESTROY_WITH_DECAY }
