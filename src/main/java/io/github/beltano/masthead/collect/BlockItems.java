/*
 * Collects the lowercase key of each non-legacy, non-air material that is both an item and a
 * block, read straight from the running server.
 */
package io.github.beltano.masthead.collect;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;

// Item == placeable block, straight from the server. One predicate instead of a maintained
// list.
public final class BlockItems {

  private BlockItems() {}

  public static Set<String> fromServer() {
    final Set<String> out = new HashSet<>();
    try {
      for (final Material m : Material.values()) {
        if (!m.isLegacy() && !m.isAir() && m.isItem() && m.isBlock()) {
          out.add(m.getKey().getKey().toLowerCase(Locale.ROOT));
        }
      }
    } catch (RuntimeException | LinkageError e) {
      // A failure while scanning returns an empty set, never a partial one.
      return Set.of();
    }
    return Set.copyOf(out);
  }
}
