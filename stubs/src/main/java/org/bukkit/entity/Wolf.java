// Stands in for the Paper server API: a wolf.
package org.bukkit.entity;

public interface Wolf extends Tameable {
}
