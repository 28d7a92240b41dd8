// Stands in for the Paper server API: a metadata value another plugin set on an entity.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
