/*
 * Reads player-to-player events from daily blotter JSON lines and keeps those inside a time window
 * between two roster players. It folds them into Entry totals per kind, pair and detail. read
 * cancels items a player both took and left via netOut, scores each survivor by kind and volume,
 * and keeps the 25 heaviest. merge can fold in further entries under the same limit, and toJson
 * writes entries out.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Player-to-player interactions read from the server blotter, aggregated per kind and pair
 * and ranked by interest.
 */
final class BlotterFacts {

  private BlotterFacts() {}

  /**
   * One aggregated interaction: exactly one of items and n carries the amount, chosen by the
   * container flag, and weight stays 0 until read scores it.
   */
  static final class Entry {
    final String what, by, to, x;
    final LinkedHashMap<String, Long> items; // per-item totals for container kinds
    long n; // event count for everything else
    double weight;

    Entry(String what, String by, String to, String x, boolean container) {
      this.what = what;
      this.by = by;
      this.to = to;
      this.x = x;
      this.items = container ? new LinkedHashMap<>() : null;
    }

    /**
     * Sums every item, giving 0 for entries that count with n.
     */
    long itemTotal() {
      if (items == null) return 0;
      long t = 0;
      for (long v : items.values()) t += v;
      return t;
    }

    JsonObject toJson() {
      JsonObject o = new JsonObject();
      o.addProperty("what", what);
      o.addProperty("by", by);
      o.addProperty("to", to);
      // Container entries write their item map and omit n and x, since their detail lives in the
      // item keys.
      if (items != null) o.add("items", Stats.mapJson(items));
      else {
        o.addProperty("n", n);
        if (!x.isEmpty()) o.addProperty("x", x);
      }
      return o;
    }
  }

  /** Interest score per event kind. */
  static final Map<String, Integer> KINDS = new LinkedHashMap<>();

  static {
    // Besides setting base weight, membership here filters read: events of any other kind are
    // dropped.
    KINDS.put("killed_pet", 100);
    KINDS.put("broke_bed", 90);
    KINDS.put("broke_container", 70);
    KINDS.put("took_from", 70);
    KINDS.put("left_in", 45); // netted against took_from in netOut
    KINDS.put("rode_horse", 50);
    KINDS.put("reeled_in", 40);
    KINDS.put("leashed_pet", 35);
    KINDS.put("hit_pet", 30);
    KINDS.put("egged", 30);
    KINDS.put("snowballed", 20);
    KINDS.put("opened_container", 15);
    KINDS.put("bonked", 10);
    KINDS.put("broke_build", 8);
  }

  /** Kinds aggregated per item rather than as a plain count. */
  private static final Set<String> ITEM_KINDS = Set.of("took_from", "left_in");

  /** Gather yesterday+today+tomorrow from the blotter, keeping events inside the time window. */
  static List<Entry> read(
      Path compiled, LocalDate target, long secFrom, long secToExcl, Set<String> roster) {
    LinkedHashMap<String, Entry> agg = new LinkedHashMap<>();
    for (LocalDate d :
        List.of(target.minusDays(1), target, target.plusDays(1))) {
      for (String line :
          Py.lines(
              compiled.resolve("blotter").resolve(d + ".jsonl"), 8 * 1024 * 1024, 200_000)) {
        JsonElement je = Py.parse(line);
        if (je == null || !je.isJsonObject()) continue;
        JsonObject o = je.getAsJsonObject();
        Double tDbl = FactsBuilder.dbl(o.get("t"));
        String k = FactsBuilder.str(o.get("k")), a = FactsBuilder.str(o.get("a")),
            b = FactsBuilder.str(o.get("b")), x = FactsBuilder.str(o.get("x"));
        Double nDbl = FactsBuilder.dbl(o.get("n"));
        // Lines missing the time, kind, either player or the count are skipped, while x may be
        // absent.
        if (tDbl == null || k == null || a == null || b == null || nDbl == null) continue;
        long n = nDbl.longValue();
        if (!(secFrom <= tDbl && tDbl < secToExcl)) continue;
        // Self-events, players off the roster and non-positive counts are dropped.
        if (!KINDS.containsKey(k) || a.equals(b) || !roster.contains(a) || !roster.contains(b) || n <= 0)
          continue;
        // normalise the detail to lowercase [a-z0-9_], at most 40 chars.
        String xs = Py.head((x == null ? "" : x.toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9_]", ""), 40);
        // Example: a detail "Oak_Log!" becomes "oak_log". Took and left events share one entry per
        // kind and pair, keyed with an empty trailing detail that netOut rebuilds, and they total
        // each detail separately.
        if (ITEM_KINDS.contains(k)) {
          Entry ent =
              agg.computeIfAbsent(
                  k + "\t" + a + "\t" + b + "\t", kk -> new Entry(k, a, b, "", true));
          ent.items.merge(xs, n, Long::sum);
        } else {
          // Other kinds keep the detail in the key, so each distinct detail becomes its own entry
          // with its own count.
          Entry ent =
              agg.computeIfAbsent(
                  k + "\t" + a + "\t" + b + "\t" + xs, kk -> new Entry(k, a, b, xs, false));
          ent.n += n;
        }
      }
    }
    // Netting runs before ranking so that fully returned items never reach it.
    netOut(agg);

    List<Entry> out = new ArrayList<>();
    for (Entry e : agg.values()) {
      // Bonks below 5 are dropped.
      if (e.what.equals("bonked") && e.n < 5) continue;
      // surviving item entries keep only their top 6 items by count
      long c;
      if (e.items != null) {
        if (e.items.isEmpty()) continue; // fully netted out
        List<Map.Entry<String, Long>> top = new ArrayList<>(e.items.entrySet());
        top.sort((p, q) -> Long.compare(q.getValue(), p.getValue()));
        e.items.clear();
        // Only the six largest items survive, and the weight uses the total of those six.
        top.subList(0, Math.min(6, top.size())).forEach(p -> e.items.put(p.getKey(), p.getValue()));
        c = e.itemTotal();
      } else c = e.n;
      // Example: took_from with 20 items weighs 70 + 20 / 4 = 75; counts cap at 64, so volume adds
      // at most 16.
      e.weight = KINDS.get(e.what) + Math.min(c, 64) / 4.0;
      out.add(e);
    }
    out.sort((a, b) -> Double.compare(b.weight, a.weight));
    // The returned list is a view of the sorted list and holds at most 25 entries.
    return out.subList(0, Math.min(25, out.size()));
  }

  /** Net took_from/left_in per (by,to,item). */
  static void netOut(Map<String, Entry> agg) {
    for (Entry took : agg.values()) {
      if (!took.what.equals("took_from")) continue;
      // The matching left_in key has the same by and to and an empty detail, the format read
      // builds.
      Entry left = agg.get("left_in\t" + took.by + "\t" + took.to + "\t");
      if (left == null) continue;
      for (String item : List.copyOf(took.items.keySet())) {
        Long o = left.items.get(item);
        if (o == null) continue;
        // Example: 10 dirt taken and 4 left leaves 6 taken and clears the dirt from the left side.
        long net = Math.min(took.items.get(item), o);
        took.items.merge(item, -net, Long::sum);
        left.items.merge(item, -net, Long::sum);
      }
      // Items reduced to zero are removed, which can leave an entry empty for read to drop.
      took.items.values().removeIf(v -> v <= 0);
      left.items.values().removeIf(v -> v <= 0);
    }
  }

  /** Mix extra entries in, dropping mined_at entries for claimed (by, to) pairs. */
  static List<Entry> merge(List<Entry> base, List<Entry> extra, Set<String> claimed) {
    List<Entry> out = new ArrayList<>();
    for (Entry e : base) {
      // Claimed pairs are keyed as by and to joined by a tab.
      if (e.what.equals("mined_at") && claimed.contains(e.by + "\t" + e.to)) continue;
      out.add(e);
    }
    out.addAll(extra);
    // Extra entries are ranked by the weight they already carry, with no rescoring here.
    out.sort((a, b) -> Double.compare(b.weight, a.weight));
    return out.subList(0, Math.min(25, out.size()));
  }

  static JsonArray toJson(List<Entry> entries) {
    JsonArray a = new JsonArray();
    entries.forEach(e -> a.add(e.toJson()));
    return a;
  }
}
