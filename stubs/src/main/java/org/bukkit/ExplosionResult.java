// Stands in for the Paper server API: what an explosion does to the blocks it hits.
package org.bukkit;

public enum ExplosionResult { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
