package io.github.beltano.masthead.construction;

import io.github.beltano.masthead.config.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The preference document, data class only.
 */
final class Prefs {
  static final int VERSION = 1;
  int version = VERSION;
  int nextPermit = 1;
  /** Last date opened. */
  String opened;

  /** survey key -> permit number. */
  TreeMap<String, Integer> surveyPermits = new TreeMap<>();

  /** The register rows, file order. */
  List<Row> register;

  String surveyLost;

  TreeMap<String, P> players = new TreeMap<>();

  /** Lowercase names whose stored "public" level is reset to the default on the next read. */
  List<String> optedApplied = new ArrayList<>();

  /** Per-player preferences. */
  static final class P {
    String name;
    /** null = default */
    String level;
    String noticed;
    boolean hadSite;

    /** category names */
    List<String> featured = new ArrayList<>();
    String critic;
    boolean secretNext;
  }

  /** One register row. */
  static final class Row {
    int permit;
    List<String> builders = new ArrayList<>();

    String kind;
    List<Features.F> features = new ArrayList<>();
    int blocksTotal;
    boolean existing;

    String name;
  }

  /** The entry for a player, created on demand. */
  P get(String key) {
    // Creates and stores an entry even when only reading. Use level() to avoid that.
    return players.computeIfAbsent(key, k -> new P());
  }

  /** The player's level, or the configured default when there is no entry. */
  String level(String key, Settings.Construction cfg) {
    P p = players.get(key);
    return p == null ? cfg.defaultLevel() : Levels.level(p.level, p.name, cfg);
  }

  static Prefs read(String json) throws IOException {
    Prefs p = SiteIndex.GSON.fromJson(json, Prefs.class);
    // Null or empty JSON yields a null object and is reported the same way as a wrong version.
    if (p == null || p.version != VERSION) {
      throw new IOException("version");
    }
    // pending resets of a stored "public" level, applied once and then cleared
    if (!p.optedApplied.isEmpty()) {
      for (P pp : p.players.values()) {
        if ("public".equals(pp.level) && pp.name != null
          && p.optedApplied.contains(pp.name.toLowerCase(Locale.ROOT))) {
          pp.level = null;
        }
      }
      p.optedApplied.clear();
    }
    return p;
  }

  String write() {
    return SiteIndex.GSON.toJson(this);
  }

  /** Deep copy through JSON. */
  Prefs copy() throws IOException {
    // The round trip goes through read, so a copy also applies and clears pending optedApplied
    // resets and fails on a version mismatch.
    return read(write());
  }
}
