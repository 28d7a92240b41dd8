// Stands in for the Paper server API: an iron, snow or copper golem.
package org.bukkit.entity;

public interface Golem extends Mob {
}
