/*
 * Picks two awards from a day's evidence: positive reasons feed the golden egg and negative ones
 * the headless chicken. pick gathers scored Reason values into two lists from precomputed extras,
 * advancements, PvP pairs, per-player stats, goofy deaths and blotter entries. add then ranks each
 * list and writes one JSON object per non-empty award. Every source scores on one shared scale, so
 * the thresholds and multipliers below decide which source tends to win.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.collect.DeathText;
import io.github.beltano.masthead.edition.Lexicon;
import io.github.beltano.masthead.edition.StylePrompt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Hand out the golden egg and the headless chicken, each with a winner, its top reasons and
 * up to three runners-up.
 */
final class Awards {

  private Awards() {}

  /**
   * One candidate line for an award: score ranks it, name is the player it credits and text is the
   * phrase shown.
   */
  private record Reason(double score, String name, String text) {}

  /** Precomputed evidence for an award, already scored and worded for a named player. */
  record Extra(String award, String name, double score, String text) {}

  /**
   * Prices for advancements whose normalised title matches in price; titles not listed fall back
   * to their frame.
   */
  static final Map<String, Integer> COOL_ADV = new LinkedHashMap<>();

  static {
    Object[] a = {
      "Hero of the Village", 100, "Free the End", 120, "The End?", 70,
      "Sky's the Limit", 90, "Cover Me in Debris", 100, "Hidden in the Depths", 60,
      "Withering Heights", 110, "Postmortal", 80, "Sniper Duel", 50,
      "Arbalistic", 60, "How Did We Get Here?", 150, "Adventuring Time", 120,
      "A Complete Catalogue", 90, "Diamonds!", 35, "Cover Me with Diamonds", 50,
      "Into Fire", 30, "A Terrible Fortress", 30, "Return to Sender", 70,
      "Uneasy Alliance", 80, "Monsters Hunted", 90, "Two by Two", 60,
      "The Next Generation", 130, "Beaconator", 120, "Bring Home the Beacon", 70,
      "Total Beelocation", 40, "Smithing with Style", 60, "Over-Overkill", 70,
      "Who Needs Rockets?", 50, "What Goes Around Comes Around", 40
    };
    // The array alternates title and price, so stepping by two pairs each title with the number
    // after it.
    for (int i = 0; i < a.length; i += 2) COOL_ADV.put((String) a[i], (int) a[i + 1]);
  }

  /**
   * Penalty per kill for each entity id, applied only when no stats row has rebased kill counts.
   */
  static final Map<String, Integer> SUS_KILLS = new LinkedHashMap<>();

  static {
    Object[] a = {
      "villager", 15, "iron_golem", 20, "cat", 25, "wolf", 25,
      "parrot", 25, "axolotl", 20, "horse", 15, "allay", 30, "fox", 10,
      "bee", 5, "wandering_trader", 10, "snow_golem", 10, "copper_golem", 10,
      "happy_ghast", 15
    };
    for (int i = 0; i < a.length; i += 2) SUS_KILLS.put((String) a[i], (int) a[i + 1]);
  }

  /**
   * Short form with no extras and no goofy-death causes, so only the other sources can score.
   */
  static JsonObject pick(
      Map<String, Stats.Row> stats,
      Events ev,
      Set<String> names,
      List<BlotterFacts.Entry> blot) {
    return pick(stats, ev, names, blot, List.of(), Map.of());
  }

  /**
   * deaths maps a death-key base to its cause wording, and names limits which players can be
   * credited. The result holds golden_egg and headless_chicken only when each got at least one
   * reason.
   */
  static JsonObject pick(
      Map<String, Stats.Row> stats,
      Events ev,
      Set<String> names,
      List<BlotterFacts.Entry> blot,
      List<Extra> extras,
      Map<String, String> deaths) {
    List<Reason> pos = new ArrayList<>(); // golden egg
    List<Reason> neg = new ArrayList<>(); // headless chicken

    for (Extra x : extras) {
      if (!names.contains(x.name())) continue;
      // An extra whose text names another known player as a whole word is dropped rather than
      // credited to x.name().
      if (names.stream().anyMatch(o -> !o.equals(x.name()) && namesIn(x.text(), o))) continue;
      (x.award().equals("golden_egg") ? pos : neg).add(new Reason(x.score(), x.name(), x.text()));
    }

    // Each advancement record holds player, title, frame and id in that order, and its score comes
    // from price.
    for (String[] ad : ev.advancements) {
      if (names.contains(ad[0])) {
        pos.add(
            new Reason(
                price(ad[1], ad[2], ad[3]),
                ad[0],
                "unlocked the achievement [" + ad[1] + "]"));
      }
    }

    // PvP counts, only between two different known players.
    LinkedHashMap<String, Integer> pvpCount = new LinkedHashMap<>();
    for (String[] t : ev.pvp) {
      String vic = t[0], att = t[1];
      if (names.contains(vic) && names.contains(att) && !vic.equals(att)) {
        // Counts per ordered pair joined by a tab, which the loop below splits back apart;
        // self-hits and unknown players are ignored.
        pvpCount.merge(att + "\t" + vic, 1, Integer::sum);
      }
    }
    pvpCount.forEach(
        (key, n) -> {
          String att = key.split("\t")[0], vic = key.split("\t")[1];
          // A pair scores a fixed 50 and 20 however often it happened; the count only changes the
          // wording, e.g. 3 gives " 3 times" and 1 gives nothing.
          String r = n > 1 ? " " + Py.commas(n) + " times" : "";
          pos.add(new Reason(50, att, "took down " + vic + " in PvP" + r));
          neg.add(new Reason(20, vic, "got taken out by their own friend " + att + r));
        });

    // calibration: stats reported as unknown are never scored, and whether any row has
    // rebased kill counts.
    Set<String> unknown = new HashSet<>();
    // A stat listed as unknown in any row is skipped for every player, not only for that row.
    stats.values().forEach(r -> unknown.addAll(r.unknown));
    boolean anyDeath = stats.values().stream().anyMatch(r -> r.rebased.contains("killed"));

    for (var e : stats.entrySet()) {
      String n = e.getKey();
      Stats.Row st = e.getValue();
      // Both ore variants are summed before the threshold: 3 plus 2 reaches 5 and scores 15.
      long dia = st.num("mined_diamond_ore") + st.num("mined_deepslate_diamond_ore");
      if (dia >= 5
          && !unknown.contains("mined_diamond_ore")
          && !unknown.contains("mined_deepslate_diamond_ore"))
        pos.add(new Reason(dia * 3, n, "mined " + Py.commas(dia) + " diamond ore"));
      long debris = st.num("mined_ancient_debris");
      if (debris >= 1 && !unknown.contains("mined_ancient_debris"))
        pos.add(new Reason(debris * 8, n, "dug up " + Py.commas(debris) + " ancient debris"));
      // Worked scale: 500 mob kills scores 50, 2000 blocks mined 10, 20 trades 20 and 1000 m of
      // elytra 5; each needs its threshold met.
      if (st.dbl("mob_kills") >= 50 && !unknown.contains("mob_kills"))
        pos.add(
            new Reason(st.dbl("mob_kills") / 10, n, "killed " + Py.commas((long) st.dbl("mob_kills")) + " mobs"));
      if (st.dbl("blocks_mined") >= 2000 && !unknown.contains("blocks_mined"))
        pos.add(
            new Reason(
                st.dbl("blocks_mined") / 200,
                n,
                "broke " + Py.commas((long) st.dbl("blocks_mined")) + " blocks"));
      if (st.dbl("trades") >= 20 && !unknown.contains("trades"))
        pos.add(new Reason(st.dbl("trades"), n, "made " + Py.commas((long) st.dbl("trades")) + " villager trades"));
      if (st.dbl("elytra_m") >= 1000 && !unknown.contains("elytra_m"))
        pos.add(new Reason(st.dbl("elytra_m") / 200, n, "flew " + Py.commas((long) st.dbl("elytra_m")) + " m with an elytra"));

      // Negative scale: 2 deaths scores 30, 100 eggs 5, 5000 jumps 10 and 3 cake slices 30.
      if (st.dbl("deaths") >= 2 && !unknown.contains("deaths"))
        neg.add(new Reason(st.dbl("deaths") * 15, n, "died " + Py.commas((long) st.dbl("deaths")) + " times"));
      if (st.dbl("eggs") >= 100 && !unknown.contains("eggs"))
        neg.add(new Reason(st.dbl("eggs") / 20, n, "threw " + Py.commas((long) st.dbl("eggs")) + " eggs"));
      if (st.dbl("jumps") >= 5000 && !unknown.contains("jumps"))
        neg.add(new Reason(st.dbl("jumps") / 500, n, "jumped " + Py.commas((long) st.dbl("jumps")) + " times"));
      if (st.dbl("cake") >= 3 && !unknown.contains("cake"))
        neg.add(new Reason(st.dbl("cake") * 10, n, "ate " + Py.commas((long) st.dbl("cake")) + " slices of cake"));

      // Suspicious kills only count when no row has rebased kill counts.
      if (!anyDeath) {
        for (var f : SUS_KILLS.entrySet()) {
          // Example: two cats killed score 2 × 25 = 50 and read "killed 2 cats" through
          // StylePrompt.plural, after underscores become spaces.
          long k = st.map("killed").getOrDefault(f.getKey(), 0L);
          String nm = f.getKey().replace('_', ' ');
          if (k != 0)
            neg.add(
                new Reason(
                    k * f.getValue(),
                    n,
                    "killed " + Py.commas(k) + " " + (k > 1 ? StylePrompt.plural(nm) : nm)));
        }
      }
    }

    // Goofy deaths: the death key's base must map to a goofy cause, and deaths caused by a
    // player or an item don't count.
    for (Events.Death d : ev.deaths) {
      // The victim is the first space-separated word of the death text, so only names without
      // spaces can match.
      String dv = d.text().split(" ", 2)[0];
      if (names.contains(dv) && d.dk() != null && !d.blocked()) {
        String base = DeathText.base(d.dk());
        String cause = deaths.get(base);
        if (cause != null) {
          // The suffix is whatever follows the base, assuming the key begins with it; a suffix
          // mentioning .player or .item excludes the death even when its base has a goofy cause.
          String sfx = d.dk().substring(base.length());
          if (!sfx.contains(".player") && !sfx.contains(".item"))
            neg.add(new Reason(25, dv, "died in a goofy way (" + cause + "): \"" + d.text() + "\""));
        }
      }
    }

    for (BlotterFacts.Entry e : blot) {
      String by = e.by, to = e.to, what = e.what, x = e.x;
      long it = e.itemTotal();
      // Container kinds count through items and the others through n; each is 0 for the other
      // shape, so a threshold on the wrong one never passes.
      long n = e.items == null ? e.n : 0;
      switch (what) {
        case "killed_pet" ->
            neg.add(new Reason(45, by, "killed " + to + "'s " + (x.isEmpty() ? "pet" : x).replace('_', ' ')));
        case "broke_bed" -> neg.add(new Reason(40, by, "broke " + to + "'s bed"));
        case "broke_container" ->
            neg.add(new Reason(30, by, "broke " + to + "'s " + (x.isEmpty() ? "chest" : x).replace('_', ' ')));
        case "took_from" -> {
          // Example: 100 items scores 15 + 64 / 8 = 23 because the total is capped at 64, while 4
          // items gives 15.5.
          if (it >= 4) neg.add(new Reason(15 + Math.min(it, 64) / 8.0, by, "took " + Py.commas(it) + " items from " + to + "'s chest"));
        }
        case "left_in" -> {
          if (it >= 8) pos.add(new Reason(15 + Math.min(it, 64) / 8.0, by, "left " + Py.commas(it) + " items for " + to));
        }
        case "rode_horse" ->
            neg.add(new Reason(15, by, "took " + to + "'s " + (x.isEmpty() ? "horse" : x).replace('_', ' ') + " for a ride"));
        case "reeled_in" -> { if (n >= 3) neg.add(new Reason(12, by, "reeled " + to + " in with a fishing rod " + Py.commas(n) + " times")); }
        // Thirty eggings score 10 + 3 = 13; counts above 100 add nothing more.
        case "egged" -> { if (n >= 10) neg.add(new Reason(10 + Math.min(n, 100) / 10.0, by, "egged " + to + " " + Py.commas(n) + " times")); }
        // Beds slept in, and any kind without a case here, add no reason.
        case "slept_in_bed" -> {}
      }
    }

    JsonObject out = new JsonObject();
    add(out, "golden_egg", pos);
    add(out, "headless_chicken", neg);
    return out;
  }

  /**
   * Example: a minecraft: advancement titled Diamonds! gets 35 from the table, and an unlisted one
   * with frame challenge gets 50. An id without that prefix gets 10 before the table is checked,
   * and a null id gets 10 unless its title is in the table.
   */
  static int price(String title, String frame, String advId) {
    // non-vanilla advancements get a flat price.
    if (advId != null && !advId.startsWith("minecraft:")) return 10;
    for (var e : COOL_ADV.entrySet())
      if (Lexicon.norm(e.getKey()).equals(Lexicon.norm(title))) return e.getValue();
    if (advId == null) return 10;
    // String.valueOf turns a null frame into "null", which falls to the default 10 instead of
    // failing the switch.
    return switch (String.valueOf(frame)) {
      case "challenge" -> 50;
      case "goal" -> 30;
      default -> 10;
    };
  }

  /** Whole-word, case-insensitive hit of a player name in free text. */
  private static boolean namesIn(String text, String name) {
    // Pattern.quote keeps the name's characters literal, and the lookarounds stop a match inside a
    // longer word, so Sam matches "sam," but not Samuel.
    return Pattern.compile("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])")
        .matcher(text).find();
  }

  private static void add(JsonObject o, String award, List<Reason> reasons) {
    // An empty list leaves the award out of the output entirely.
    if (reasons.isEmpty()) return;
    // Sorts by descending score; List.sort is stable, so tied reasons keep the order in which pick
    // gathered them.
    reasons.sort((a, b) -> a.score < b.score ? 1 : a.score > b.score ? -1 : 0);
    String winner = reasons.get(0).name;
    LinkedHashSet<String> rs = new LinkedHashSet<>();
    JsonArray next = new JsonArray();
    for (Reason r : reasons) {
      // All of the winner's reasons go into a linked set, which drops repeated texts; only the
      // first three are written.
      if (r.name.equals(winner)) rs.add(r.text);
      else if (next.size() < 3) {
        JsonArray pr = new JsonArray();
        pr.add(r.name);
        pr.add(r.text);
        next.add(pr);
      }
    }
    JsonObject w = new JsonObject();
    w.addProperty("winner", winner);
    JsonArray reasonsArr = new JsonArray();
    rs.stream().limit(3).forEach(reasonsArr::add);
    w.add("reasons", reasonsArr);
    w.add("runners_up", next);
    o.add(award, w);
  }
}
