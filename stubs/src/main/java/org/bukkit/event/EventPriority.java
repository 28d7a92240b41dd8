// Stands in for the Paper server API: the order handlers are called in, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority { LOWEST, NORMAL, MONITOR }
