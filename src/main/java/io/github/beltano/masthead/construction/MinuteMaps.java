package io.github.beltano.masthead.construction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Per-minute accumulators of placements, breaks and losses by section, swapped out on flush.
 */
final class MinuteMaps {
  /** Class code -> column: 5 -> 0, 1 -> 1, anything else -> 2. */
  static int ci(byte cls) {
    return cls == 5 ? 0 : cls == 1 ? 1 : 2;
  }

  /** One (player, section, minute) accumulator. Arrays and maps are created lazily. */
  static final class Acc {
    final UUID player;
    final String name;
    int placed, broken;
    /**
     * Starts inverted (15 above 0), so the first noteY sets both ends. yMin > yMax means no
     * placement was noted.
     */
    byte yMin = 15, yMax = 0; // section-local Y range touched
    // three columns of 64 compressed net cells; ground breaks
    short[] sub, gnd;
    /** key ordinal -> net-placed count. */
    HashMap<Integer, int[]> mats;
    /** attributed ground placements: (key<<6 | sc) -> count (lazy). */
    HashMap<Integer, int[]> gp;
    short overAir;
    short water;
    short ag; // placements against a block in another cell
    // up to four distinct against-cells, packed as sectionKey << 6 | sc
    long[] agc;
    byte agn;

    Acc(UUID p, String n) {
      player = p;
      name = n;
    }

    void add(byte cls, int sc, int d, int ord) {
      if (sub == null) {
        // 3 columns × 64 cells. The index is ci(cls) * 64 + sc, so sc must be 0..63.
        sub = new short[192];
      }
      // The compound assignment narrows back to short, so a count beyond the short range wraps.
      sub[ci(cls) * 64 + sc] += d;
      if (mats == null) {
        mats = new HashMap<>();
      }
      mats.computeIfAbsent(ord, k -> new int[1])[0] += d;
    }

    void groundPlaced(int sc, int ord) {
      if (gp == null) {
        gp = new HashMap<>();
      }
      // The key leaves six bits for sc. For example, ord 12 and sc 5 give 12 << 6 | 5 = 773.
      gp.computeIfAbsent((ord << 6) | sc, k -> new int[1])[0]++;
    }

    void noteY(int ly) {
      if (ly < yMin) {
        yMin = (byte) ly;
      }
      if (ly > yMax) {
        yMax = (byte) ly;
      }
    }

    void noteAgainst(long packed) {
      if (agc == null) {
        agc = new long[4];
      }
      // Duplicates are ignored. After four distinct cells, further cells are not recorded, though
      // ag still counts every such placement.
      for (int i = 0; i < agn; i++) {
        if (agc[i] == packed) {
          return;
        }
      }
      if (agn < 4) {
        agc[agn++] = packed;
      }
    }
  }

  /** Blocks lost to one cause, with an optional responsible player, in one section. */
  static final class Loss {
    final String cause;
    final UUID by; // responsible player, if any
    short[] sub = new short[192];
    HashMap<Integer, int[]> mats = new HashMap<>();

    Loss(String cause, UUID by) {
      this.cause = cause;
      this.by = by;
    }

    void add(byte cls, int sc, int ord) {
      // Losses are only ever decremented, so their cells and materials are always zero or
      // negative.
      sub[ci(cls) * 64 + sc]--;
      mats.computeIfAbsent(ord, k -> new int[1])[0]--;
    }
  }

  /** Loss-map key: cause + optional responsible player + section. */
  record LossKey(String cause, UUID by, long section) {}

  /** A flushed minute. */
  record Minute(HashMap<Long, Acc[]> current, HashMap<LossKey, Loss> losses, UUID[] worlds, int cells) {}

  private HashMap<Long, Acc[]> current = new HashMap<>();
  private HashMap<LossKey, Loss> currentLoss = new HashMap<>();
  /** Last-hit cell, reused while the same player stays in the same section. */
  private long lastKey;

  private UUID lastPlayer;
  private Acc lastAcc;
  /** Open cells this minute; past {@link #maxCells} new cells are counted in {@link #overflow}. */
  int cells;

  int maxCells = 20_000;
  int minute;

  /** Events dropped because no new cell could be opened. */
  long overflow;

  /** The accumulator for (player, section), created on demand. */
  Acc acc(UUID player, String name, long secKey) {
    // Fast path. swap, dropPlayer and quit null lastAcc, so it never points into a map that was
    // handed off or pruned.
    if (lastAcc != null && secKey == lastKey && player.equals(lastPlayer)) {
      return lastAcc;
    }
    Acc[] arr = current.get(secKey);
    Acc a = null;
    if (arr != null) {
      for (Acc x : arr) {
        if (x.player.equals(player)) {
          a = x;
          break;
        }
      }
    }
    if (a == null) {
      // The cap applies only when opening a new cell. Existing cells keep accumulating after it is
      // reached, and Acc and Loss entries share the same count.
      if (cells >= maxCells) {
        overflow++;
        return null;
      }
      a = new Acc(player, name);
      // Grows the per-section array by one for each new player. The new array must be put back
      // because the old one is replaced.
      arr = arr == null ? new Acc[1] : Arrays.copyOf(arr, arr.length + 1);
      arr[arr.length - 1] = a;
      current.put(secKey, arr);
      cells++;
    }
    lastKey = secKey;
    lastPlayer = player;
    return lastAcc = a;
  }

  /** The loss burst for (cause, attribution, section), created on demand. */
  Loss loss(String cause, UUID by, long secKey) {
    // Record equality covers all three fields. A null by is its own key, separate from any
    // player's.
    LossKey lk = new LossKey(cause, by, secKey);
    Loss l = currentLoss.get(lk);
    if (l == null) {
      if (cells >= maxCells) {
        overflow++;
        return null;
      }
      l = new Loss(cause, by);
      currentLoss.put(lk, l);
      cells++;
    }
    return l;
  }

  /** A placement: +1 placed, +1 in its cell and material, Y range noted. */
  Acc place(UUID player, String name, int world, int x, int y, int z, byte cls, int ord) {
    // The arithmetic shift floors negative coordinates: y = -1 gives section -1 and local Y 15.
    Acc a = acc(player, name, WorldSlots.sectionKey(world, x >> 4, y >> 4, z >> 4));
    if (a == null) {
      return null;
    }
    a.placed++;
    a.add(cls, WorldSlots.sc(x, y, z), 1, ord);
    a.noteY(y & 15);
    return a;
  }

  /** Notes a placement against a block outside the placed block's 4-block cell. */
  static void against(Acc a, int world, int ax, int ay, int az, int bx, int by, int bz) {
    // >> 2 groups coordinates into 4-block cells. For example, x 5 and x 7 both give 1, so such a
    // pair is not counted.
    if ((bx >> 2) == (ax >> 2) && (by >> 2) == (ay >> 2) && (bz >> 2) == (az >> 2)) {
      return;
    }
    a.ag++;
    a.noteAgainst((WorldSlots.sectionKey(world, bx >> 4, by >> 4, bz >> 4) << 6) | WorldSlots.sc(bx, by, bz));
  }

  /** Reverts a placement: -1 placed, -1 in its cell and material. */
  void unplace(UUID player, String name, int world, int x, int y, int z, byte cls, int ord) {
    Acc a = acc(player, name, WorldSlots.sectionKey(world, x >> 4, y >> 4, z >> 4));
    if (a == null) {
      return;
    }
    // The Y range is not narrowed again on revert.
    a.placed--;
    a.add(cls, WorldSlots.sc(x, y, z), -1, ord);
  }

  /** A break of a recorded block. */
  void breakBlock(UUID player, String name, int world, int x, int y, int z, byte cls, int ord) {
    Acc a = acc(player, name, WorldSlots.sectionKey(world, x >> 4, y >> 4, z >> 4));
    if (a == null) {
      return;
    }
    a.broken++;
    a.add(cls, WorldSlots.sc(x, y, z), -1, ord);
  }

  /** A ground break: cancels a matching attributed ground placement, else counts as ground. */
  void breakGround(UUID player, String name, int world, int x, int y, int z, int ord) {
    Acc a = acc(player, name, WorldSlots.sectionKey(world, x >> 4, y >> 4, z >> 4));
    if (a == null) {
      return;
    }
    a.broken++;
    int sc = WorldSlots.sc(x, y, z);
    // A break first cancels a ground placement this same accumulator recorded for the same
    // material and cell this minute. That is counted as a class 5 removal.
    int[] g = a.gp == null ? null : a.gp.get((ord << 6) | sc);
    if (g != null && g[0] > 0) {
      g[0]--;
      a.add((byte) 5, sc, -1, ord);
      return;
    }
    // Otherwise it is counted in gnd and against the material, and sub is untouched.
    if (a.gnd == null) {
      a.gnd = new short[64];
    }
    a.gnd[sc]++;
    if (a.mats == null) {
      a.mats = new HashMap<>();
    }
    a.mats.computeIfAbsent(ord, k -> new int[1])[0]--;
  }

  /** One lost block within this section to this cause. */
  void lose(String cause, UUID by, int world, int x, int y, int z, byte cls, int ord) {
    Loss l = loss(cause, by, WorldSlots.sectionKey(world, x >> 4, y >> 4, z >> 4));
    if (l != null) {
      l.add(cls, WorldSlots.sc(x, y, z), ord);
    }
  }

  /** Flush: hand the current maps to the caller, start fresh, clear the last-hit cell. */
  Minute swap(UUID[] worlds) {
    // The Minute holds the live maps, which belong to the caller after this. lastKey is not reset,
    // but a null lastAcc disables the fast path.
    var m = new Minute(current, currentLoss, worlds, cells);
    current = new HashMap<>();
    currentLoss = new HashMap<>();
    lastAcc = null;
    lastPlayer = null;
    cells = 0;
    minute++;
    return m;
  }

  /** Drops a player's open cells and the losses attributed to them. */
  void dropPlayer(UUID player) {
    var it = current.entrySet().iterator();
    while (it.hasNext()) {
      var e = it.next();
      // Rebuilds the array without the player and gives their cells back to the cap.
      var arr = java.util.Arrays.stream(e.getValue())
        .filter(a -> !a.player.equals(player)).toArray(Acc[]::new);
      cells -= e.getValue().length - arr.length;
      if (arr.length == 0) {
        it.remove();
      } else {
        e.setValue(arr);
      }
    }
    int before = currentLoss.size();
    // Unattributed losses (by == null) are never removed here.
    currentLoss.keySet().removeIf(k -> player.equals(k.by()));
    cells -= before - currentLoss.size();
    if (player.equals(lastPlayer)) {
      lastAcc = null;
      lastPlayer = null;
    }
  }

  /**
   * Only clears the fast path. The player's cells stay until the next swap.
   */
  void quit(UUID player) {
    if (player.equals(lastPlayer)) {
      lastAcc = null;
      lastPlayer = null;
    }
  }
}
