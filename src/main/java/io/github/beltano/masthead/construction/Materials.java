/*
 * Builds lookup tables for the block materials of the running server, most of them parallel arrays
 * indexed by Material ordinal. build reads the server's block tags and the known-blocks resource,
 * joins them per block key through infos and names, turns each key's name set into an info int
 * with KeyRules, and fills class, flag, alias and key-name arrays from that int. It also computes
 * the mob farm additions from the server's mob tags, logs one start line, and fills entity names
 * and summon sizes indexed by the ordinals of their own enums. anchorProblems checks an info map
 * of the same shape against a fixed list of expected roles.
 */
package io.github.beltano.masthead.construction;

import io.github.beltano.masthead.collect.Mobs;
import io.github.beltano.masthead.facts.Stats;
import io.github.beltano.masthead.pipeline.GameNotes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.data.type.Bed;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;

final class Materials {

  /**
   * Every array here is indexed by Material ordinal except summonHeight and summonBody, which are
   * indexed by spawn reason ordinal; rows for legacy or non-block materials keep their zero or
   * false defaults.
   */
  byte[] cls, grownAs, body, summonHeight, summonBody;
  boolean[] stacking, crafted, bed, twoPart, head, replaceable, ground;
  /**
   * Starts as the identity for every ordinal and is redirected only when KeyRules.keyAs names a
   * key that is itself a block in this table.
   */
  int[] keyAs;
  /**
   * Stays -1 when the server has no respawn_anchor block.
   */
  int anchorOrd = -1;
  /**
   * keyByOrdinal is null for ordinals without a block key; entityNames holds lower-case enum names
   * by EntityType ordinal.
   */
  String[] keyByOrdinal, entityNames;
  Map<String, Integer> keyInfo;
  /**
   * Empty until build replaces it, so an instance made any other way reports no additions.
   */
  Map<String, List<String>> mobAdds = Map.of();

  /**
   * Builds the per-material class and flag arrays, the key tables and the spawn fields from the live
   * Material and EntityType lists, and logs the start line.
   */
  static Materials build(Logger log) {
    // The linked map keeps the order of KeyRules.TAGS, and a tag the server lacks is left out, so
    // it simply never matches any key.
    Map<String, Tag<Material>> tags = new LinkedHashMap<>();
    for (String t : KeyRules.TAGS) {
      Tag<Material> tag = Bukkit.getTag(Tag.REGISTRY_BLOCKS, NamespacedKey.minecraft(t), Material.class);
      if (tag != null) {
        tags.put(t, tag);
      }
    }
    Material[] values = Material.values();
    int n = values.length;
    Materials out = new Materials();
    out.cls = new byte[n];
    out.grownAs = new byte[n];
    out.body = new byte[n];
    out.stacking = new boolean[n];
    out.crafted = new boolean[n];
    out.bed = new boolean[n];
    out.twoPart = new boolean[n];
    out.head = new boolean[n];
    out.replaceable = new boolean[n];
    out.ground = new boolean[n];
    out.keyAs = new int[n];
    out.keyByOrdinal = new String[n];
    Map<String, Material> byKey = new LinkedHashMap<>();
    // A one-element array, because the bed lambda below must update the count and a lambda cannot
    // assign a captured local.
    int[] beds = {0};
    for (Material m : values) {
      out.keyAs[m.ordinal()] = m.ordinal();
      // Only modern block materials get a key, so legacy and item-only ordinals keep an empty row
      // in every array.
      if (!m.isLegacy()) {
        if (m.isBlock()) {
          byKey.put(m.getKey().getKey(), m);
        }
      }
    }
    // Tags of each block key, and whether its block data is a bed (counted for the start line).
    Map<String, Set<String>> infos = infos(byKey.keySet(), key -> {
      Set<String> on = new HashSet<>();
      for (Map.Entry<String, Tag<Material>> e : tags.entrySet()) {
        if (e.getValue().isTagged(byKey.get(key))) {
          on.add(e.getKey());
        }
      }
      return on;
    }, key -> {
      // Building block data can throw for some keys; infos catches that per key so one failure
      // does not stop the build.
      boolean b = byKey.get(key).createBlockData() instanceof Bed;
      if (b) {
        beds[0]++;
      }
      return b;
    }, known());
    Map<String, Integer> infoByKey = new HashMap<>();
    Map<String, Integer> anchorByKey = new HashMap<>();
    Map<String, Set<String>> mob = Mobs.fromServer();
    // The farm additions must exist before the start line, which reports how many each group got.
    out.mobAdds = mobAdds(mob);
    log.info(startLine(mob, out.mobAdds, beds[0]));
    for (Map.Entry<String, Set<String>> en : infos.entrySet()) {
      String key = en.getKey();
      Set<String> t = en.getValue();
      int ord = byKey.get(key).ordinal();
      // The info int comes from the key and its full name set, which already includes the derived
      // "beds" and "known-blocks:ground" names.
      int info = KeyRules.info(key, t);
      infoByKey.put(key, info);
      anchorByKey.put(key, ord);
      out.keyByOrdinal[ord] = key;
      byte c = KeyRules.cls(info);
      out.cls[ord] = c;
      // grownAs is filled only for class 3 keys; every other row keeps 0.
      if (c == 3) {
        out.grownAs[ord] = KeyRules.grownAs(key);
      }
      out.stacking[ord] = KeyRules.stacking(key);
      // The same test names uses for "known-blocks:ground" when the known file has no fact: class
      // 5 with the 0x20 ground bit clear.
      out.crafted[ord] = c == 5 && (info & 0x20) == 0;
      out.bed[ord] = (info & 0x400) != 0;
      out.twoPart[ord] = KeyRules.twoPart(key, t);
      out.head[ord] = KeyRules.head(key);
      out.replaceable[ord] = KeyRules.replaceable(key, t);
      out.ground[ord] = KeyRules.groundBreak(key, info);
      out.body[ord] = KeyRules.body(key);
      if (key.equals("respawn_anchor")) {
        out.anchorOrd = ord;
      }
    }
    // Aliases are resolved in a second pass, once every key has its ordinal, because a key may
    // point at one met later. Example: if KeyRules.keyAs("a") returns "b" and b is a block,
    // keyAs[ord(a)] becomes ord(b); if it returns a key not in the table, the identity stays.
    for (Map.Entry<String, Integer> en : anchorByKey.entrySet()) {
      Integer alias = anchorByKey.get(KeyRules.keyAs(en.getKey()));
      if (alias != null) {
        out.keyAs[en.getValue()] = alias;
      }
    }
    out.keyInfo = Map.copyOf(infoByKey);
    EntityType[] ets = EntityType.values();
    out.entityNames = new String[ets.length];
    for (EntityType et : ets) {
      out.entityNames[et.ordinal()] = et.name().toLowerCase(Locale.ROOT);
    }
    // Both summon arrays are sized from the live reason enum, so reasons this server lacks need no
    // slot.
    int reasons = CreatureSpawnEvent.SpawnReason.values().length;
    out.summonHeight = new byte[reasons];
    out.summonBody = new byte[reasons];
    summon(out, "BUILD_SNOWMAN", 3, 1);
    summon(out, "BUILD_IRONGOLEM", 3, 2);
    summon(out, "BUILD_WITHER", 3, 3);
    summon(out, "BUILD_COPPERGOLEM", 1, 0);
    return out;
  }

  // Known block keys and the role each must have in the live table.
  static final String[][] ANCHORS = {{"grass_block", "ground"}, {"stone", "stone"}, {"netherrack", "stone"},
      {"crimson_nylium", "ground"}, {"white_terracotta", "ground"}, {"red_bed", "bed"}, {"oak_door", "door"},
      {"oak_stairs", "stairs or slab"}, {"oak_slab", "stairs or slab"}, {"oak_fence", "fence"},
      {"oak_fence_gate", "fence"}, {"rail", "rail"}, {"shulker_box", "never named"}, {"oak_sapling", "ignored"},
      {"crimson_stem", "log"}, {"wheat", "crop"}, {"poppy", "plant"}, {"oak_leaves", "plant"}, {"bush", "plant"},
      {"red_shrub", "plant"}, {"icicle", "ground"}};
  static final String UNKNOWN = "Blocks Masthead does not know are counted, but breaking them is not reported as damage to a build: ";

  /** Checks each anchor against the live table. Empty is good; a line names every anchor whose role does not match. */
  static List<String> anchorProblems(Map<String, Integer> info) {
    // A key missing from the map is not reported; only a present key with the wrong role is.
    // Example: if stone's info had class 2, the list gains "stone is not stone".
    List<String> bad = new ArrayList<>();
    for (String[] a : ANCHORS) {
      Integer got = info.get(a[0]);
      if (got != null && !is(got, a[1])) {
        bad.add(a[0] + " is not " + a[1]);
      }
    }
    return bad;
  }

  /**
   * Any role string not matched by a case falls to the default, which in ANCHORS only "never
   * named" does.
   */
  private static boolean is(int info, String role) {
    return switch (role) {
      case "ground" -> (info & 0x20) != 0;
      case "stone" -> KeyRules.cls(info) == 4;
      case "plant" -> KeyRules.cls(info) == 2;
      case "log" -> KeyRules.cls(info) == 1;
      case "ignored" -> KeyRules.cls(info) == 0;
      case "bed" -> (info & 0x400) != 0;
      case "door" -> (info & 0x1000) != 0;
      case "stairs or slab" -> (info & 0x2000) != 0;
      case "fence" -> (info & 0x4000) != 0;
      case "rail" -> (info & 0x20000) != 0;
      case "crop" -> (info & 0x8000) != 0;
      default -> (info & 0x40000) != 0; // "never named"
    };
  }

  // What a key trains under: its tags plus two derived ones. "beds" comes from the block state.
  // "known-blocks:ground" comes from the known file's columns when the key is listed there
  // without "?", otherwise from the key's own class and ground bit.
  static Set<String> names(String key, Set<String> tags, boolean isBed, Map<String, String> known) {
    // The caller's tag set is copied, so adding the derived names leaves it unchanged.
    Set<String> out = new HashSet<>(tags);
    if (isBed) {
      out.add("beds");
    }
    String fact = known.get(key);
    // Info is computed before "known-blocks:ground" is added, so the derived name never feeds its
    // own test.
    int info = KeyRules.info(key, out);
    // A listed fact wins over the class rule. Example: the line "stone ground # note" cuts to
    // "stone ground", splits into [stone, ground] and contains "ground", so the name is added; a
    // line starting with "?" falls back to the class 5, ground-bit-clear test.
    boolean supportishGround = fact == null || fact.startsWith("?")
        ? KeyRules.cls(info) == 5 && (info & 0x20) == 0
        : List.of(fact.split("#", 2)[0].trim().split("\\s+")).contains("ground");
    if (supportishGround) {
      out.add("known-blocks:ground");
    }
    return out;
  }

  /** The curated set: block key -> its whole line from the known-blocks file ("?" marks gaps). */
  static Map<String, String> known() {
    Map<String, String> m = new HashMap<>();
    for (String line : Stats.resource("/known-blocks.txt").split("\n")) {
      if (!line.isBlank() && !line.startsWith("#")) {
        // The key is the first word; a leading "?" is stripped from it.
        String id = line.strip().split("[\\s#]", 2)[0];
        m.put(id.replaceFirst("^\\?", ""), line.strip());
      }
    }
    return m;
  }

  /** key -> tags, the bed-ness read once, the keys the known file does not cover reported. */
  static Map<String, Set<String>> infos(Collection<String> keys, Function<String, Set<String>> tagsOf,
      Predicate<String> bed, Map<String, String> known) {
    Map<String, Set<String>> tagsByKey = new LinkedHashMap<>();
    List<String> dark = new ArrayList<>();
    // Once false, no further key is tested and every remaining key counts as not a bed.
    boolean ok = true;
    for (String key : keys) {
      boolean isBed = false;
      if (ok) {
        try {
          isBed = bed.test(key);
        } catch (RuntimeException e) {
          GameNotes.broken("bed counting", e);
        } catch (LinkageError e) {
          // Stop testing for beds for the remaining keys.
          ok = false;
          GameNotes.broken("bed counting", e);
        }
      }
      // Names are always computed, even after bed testing has stopped.
      Set<String> t = names(key, tagsOf.apply(key), isBed, known);
      tagsByKey.put(key, t);
      String fact = known.get(key);
      // Keys the file lists only with "?" or not at all, yet which still earn
      // "known-blocks:ground" from their own class, are gathered for one warning.
      if ((fact == null || fact.startsWith("?")) && t.contains("known-blocks:ground")) {
        dark.add(key);
      }
    }
    // One grouped line instead of one per key.
    GameNotes.list(UNKNOWN, dark, ".");
    return tagsByKey;
  }

  /** Mob farm groups and the mob tag each one adds from. */
  static final String[][] LEARNED = {{"zombie_farm", "zombies"}, {"skeleton_farm", "skeletons"},
      {"raid_farm", "raiders"}};

  static Map<String, List<String>> mobAdds(Map<String, Set<String>> mobs) {
    java.util.HashSet<String> known = new java.util.HashSet<>();
    // Every mob already named in any KindDesk.MOB_KIND group is excluded, so only mobs no group
    // covers are added.
    KindDesk.MOB_KIND.values().forEach(known::addAll);
    Map<String, List<String>> out = new HashMap<>();
    for (String[] g : LEARNED) {
      // A mob qualifies when its tags hold both "monster" and the group's tag; sorting keeps the
      // list order stable, groups with no adds are left out, and the copy is immutable.
      List<String> adds = mobs.entrySet().stream()
          .filter(e -> e.getValue().contains("monster") && e.getValue().contains(g[1]) && !known.contains(e.getKey()))
          .map(Map.Entry::getKey).sorted().toList();
      if (!adds.isEmpty()) {
        out.put(g[0], adds);
      }
    }
    return Map.copyOf(out);
  }

  /** The one startup line: observed counts, nothing remembered. */
  static String startLine(Map<String, Set<String>> mobs, Map<String, List<String>> adds, int beds) {
    List<String> groups = new ArrayList<>();
    for (String[] g : LEARNED) {
      // Every group appears even without adds. Example: "construction: 80 mobs, 40 monsters; mob
      // farm adds: zombie_farm 0, skeleton_farm 1, raid_farm 0; 5 bed-shaped blocks".
      groups.add(g[0] + " " + adds.getOrDefault(g[0], List.of()).size());
    }
    return "construction: " + mobs.size() + " mobs, "
        + mobs.values().stream().filter(t -> t.contains("monster")).count() + " monsters; mob farm adds: "
        + String.join(", ", groups) + "; " + beds + " bed-shaped blocks";
  }

  /**
   * h goes to summonHeight and body to summonBody at that reason's ordinal.
   */
  private static void summon(Materials m, String reason, int h, int body) {
    try {
      int ord = CreatureSpawnEvent.SpawnReason.valueOf(reason).ordinal();
      m.summonHeight[ord] = (byte) h;
      m.summonBody[ord] = (byte) body;
    } catch (IllegalArgumentException ignored) {
      // The spawn reason does not exist on this server; it is left unset.
    }
  }
}
