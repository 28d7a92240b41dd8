/*
 * Turns one minute of accumulated build counts and losses into newline-separated JSON records and
 * reads such records back, and does the same for small request records. write emits one 'p' line
 * per accumulator of each section and one 'x' line per loss, encoding cells and materials
 * sparsely, and skips any section whose world slot is empty. parse reverses that into Line
 * records, also accepting 'f' lines, which write here never produces, and turns every malformed
 * input into null rather than an exception. Section coordinates come from WorldSlots unpacking a
 * long key.
 */
package io.github.beltano.masthead.construction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** JSON line forms: minute record lines, request lines and their parsers. */
final class RawLine {

  private RawLine() {
  }

  /**
   * Order matters: bucket c owns cells c*64 through c*64+63 of the 192-long cell arrays on both
   * the write and the parse side.
   */
  static final String[] CLASS = {"B", "L", "P"}; // keys of the three class buckets in "d"
  /**
   * GSON drops null properties and is used for 'p' and request lines; NULLS keeps them, so 'x'
   * lines always carry cause and by.
   */
  private static final Gson GSON = new Gson();
  private static final Gson NULLS = new GsonBuilder().serializeNulls().create();

  /** One parsed line; which fields are filled depends on the kind 'p', 'x' or 'f'. */
  record Line(char k, UUID player, String name, UUID world, int cx, int sy, int cz,
      int pl, int br, int y0, int y1, int air, int wb, int ag, List<int[]> agc,
      int[] d, Map<String, Integer> m, String cause, UUID by, int[] g, List<Prod> f,
      boolean apart) {
    // apart defaults to false.
    Line(char k, UUID player, String name, UUID world, int cx, int sy, int cz,
        int pl, int br, int y0, int y1, int air, int wb, int ag, List<int[]> agc,
        int[] d, Map<String, Integer> m, String cause, UUID by, int[] g,
        List<Prod> f) {
      // Every parse branch except 'p' uses this shorter constructor, so only 'p' lines can set
      // apart.
      this(k, player, name, world, cx, sy, cz, pl, br, y0, y1, air, wb, ag, agc,
          d, m, cause, by, g, f, false);
    }
  }

  /** One entry of an 'f' line: a site and its positive counts per name. */
  record Prod(int site, Map<String, Integer> died) {
  }

  /**
   * mt.current maps a packed section key to its accumulators; mat is indexed by material ordinal
   * and may hold nulls.
   */
  static String write(MinuteMaps.Minute mt, String[] mat) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Long, MinuteMaps.Acc[]> e : mt.current().entrySet()) {
      long dk = e.getKey();
      UUID world = mt.worlds()[WorldSlots.slot(dk)];
      // A section whose world slot is empty is dropped, so its counts never reach the output.
      if (world == null) {
        continue;
      }
      for (MinuteMaps.Acc a : e.getValue()) {
        JsonObject o = new JsonObject();
        o.addProperty("k", "p");
        o.addProperty("p", a.player.toString());
        o.addProperty("n", a.name);
        o.addProperty("w", world.toString());
        o.add("s", section(dk));
        o.addProperty("pl", a.placed);
        o.addProperty("br", a.broken);
        // When yMin is above yMax the range counts as empty and is omitted; parse then reads -1
        // for both bounds.
        if (a.yMin <= a.yMax) {
          o.addProperty("y0", a.yMin);
          o.addProperty("y1", a.yMax);
        }
        // Zero counts are left out; num in parse reads an absent key back as 0.
        if (a.overAir > 0) {
          o.addProperty("air", a.overAir);
        }
        if (a.water > 0) {
          o.addProperty("wb", a.water);
        }
        if (a.ag > 0) {
          o.addProperty("ag", a.ag);
          JsonArray na = new JsonArray();
          // Example: a section packed as P with sub-cell 5 is stored as P*64+5 and written as [cx,
          // sy, cz, 5]; parse reads four entries and masks the last with 63.
          for (int i = 0; i < a.agn; i++) { // bit-packed: section<<6 | sub
            JsonArray cell = section(a.agc[i] >>> 6);
            cell.add((int) (a.agc[i] & 63));
            na.add(cell);
          }
          o.add("agc", na);
        }
        o.add("d", sub(a.sub));
        // Only nonzero ground entries are written, but "g" is present, possibly empty, whenever
        // gnd is not null.
        if (a.gnd != null) {
          JsonObject og = new JsonObject();
          for (int s = 0; s < 64; s++) {
            if (a.gnd[s] != 0) {
              og.addProperty(String.valueOf(s), a.gnd[s]);
            }
          }
          o.add("g", og);
        }
        o.add("m", mats(a.mats, mat));
        sb.append(GSON.toJson(o)).append('\n');
      }
    }
    // Loss records are written as 'x' lines; cause and by are written even when null.
    for (Map.Entry<MinuteMaps.LossKey, MinuteMaps.Loss> e : mt.losses().entrySet()) {
      long dk = e.getKey().section();
      UUID world = mt.worlds()[WorldSlots.slot(dk)];
      if (world == null) {
        continue;
      }
      MinuteMaps.Loss x = e.getValue();
      JsonObject o = new JsonObject();
      o.addProperty("k", "x");
      o.addProperty("cause", x.cause);
      o.addProperty("by", x.by == null ? null : x.by.toString());
      o.addProperty("w", world.toString());
      o.add("s", section(dk));
      o.add("d", sub(x.sub));
      o.add("m", mats(x.mats, mat));
      sb.append(NULLS.toJson(o)).append('\n');
    }
    return sb.toString();
  }

  /**
   * Written as [cx, sy, cz]; parse reads exactly these three positions.
   */
  private static JsonArray section(long dk) {
    JsonArray a = new JsonArray();
    a.add(WorldSlots.cx(dk));
    a.add(WorldSlots.sy(dk));
    a.add(WorldSlots.cz(dk));
    return a;
  }

  // Sparse cells as a map: position is the volume index 0..63, absent means zero, and
  // empty class objects are dropped whole.
  private static JsonObject sub(short[] a) {
    // Example: a[64+7] = 3 with all else zero gives {"L":{"7":3}}; a null array gives {}.
    JsonObject o = new JsonObject();
    for (int c = 0; c < 3; c++) {
      JsonObject dc = new JsonObject();
      if (a != null) {
        for (int s = 0; s < 64; s++) {
          if (a[c * 64 + s] != 0) {
            dc.addProperty(String.valueOf(s), a[c * 64 + s]);
          }
        }
      }
      if (dc.size() > 0) {
        o.add(CLASS[c], dc);
      }
    }
    return o;
  }

  // Nonzero counts per material key name; ordinals without a name are skipped.
  private static JsonObject mats(Map<Integer, int[]> mats, String[] mat) {
    JsonObject o = new JsonObject();
    if (mats != null) {
      for (Map.Entry<Integer, int[]> me : mats.entrySet()) {
        int ord = me.getKey();
        // Only the first count of each entry is used; a zero count, an out-of-range ordinal or an
        // unnamed ordinal is dropped. Example: two ordinals both named "x" with 2 and 3 give
        // "x":5.
        if (me.getValue()[0] != 0 && ord >= 0 && ord < mat.length && mat[ord] != null) {
          // Two ordinals may share one key name, so the counts are summed per name.
          String key = mat[ord];
          o.addProperty(key, (o.has(key) ? o.get(key).getAsInt() : 0)
              + me.getValue()[0]);
        }
      }
    }
    return o;
  }

  /** Structural parse; returns null on any malformed or unknown line (never throws). */
  static Line parse(String line) {
    if (line == null || line.isBlank()) {
      return null;
    }
    try {
      // A non-object line or a missing "k" throws here and ends as null in the catch below.
      JsonObject o = JsonParser.parseString(line).getAsJsonObject();
      String k = o.get("k").getAsString();
      // Each key of "f" is a site number, and only positive counts under plausible names are kept;
      // the rest of the Line is filler with -1 heights and zeroed arrays.
      if (k.equals("f")) {
        List<Prod> fix = new ArrayList<>();
        for (Map.Entry<String, JsonElement> fe : o.getAsJsonObject("f").entrySet()) {
          JsonObject fo = fe.getValue().getAsJsonObject();
          fix.add(new Prod(Integer.parseInt(fe.getKey()),
              counts(fo.getAsJsonObject("d"))));
        }
        return new Line('f', null, null, null, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, List.of(),
            new int[192], Map.of(), null, null, new int[64], fix);
      }
      JsonArray s = o.getAsJsonArray("s");
      // 3 buckets of 64 cells, the same layout write's sub reads from.
      int[] sub = new int[192];
      // Validate upper bounds too: a corrupted or hand-edited record could encode 64+ and read as a neighbor cell.
      JsonObject ds = o.getAsJsonObject("d");
      for (int c = 0; c < 3; c++) {
        if (ds != null && ds.has(CLASS[c])) {
          for (Map.Entry<String, JsonElement> e : ds.getAsJsonObject(CLASS[c]).entrySet()) {
            // A non-numeric cell key throws NumberFormatException, caught below, so the whole line
            // is skipped.
            int s2 = Integer.parseInt(e.getKey());
            if (s2 < 0 || s2 > 63) {
              return null;
            }
            sub[c * 64 + s2] = e.getValue().getAsInt();
          }
        }
      }
      int[] gnd = new int[64];
      if (o.has("g")) {
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("g").entrySet()) {
          int s2 = Integer.parseInt(e.getKey());
          if (s2 < 0 || s2 > 63) {
            return null;
          }
          // Negative ground counts are clamped to 0 rather than rejecting the line.
          gnd[s2] = Math.max(0, e.getValue().getAsInt());
        }
      }
      Map<String, Integer> mats = new LinkedHashMap<>();
      if (o.has("m")) {
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("m").entrySet()) {
          if (!e.getKey().matches("[a-z0-9_]{1,64}")) {
            continue;                 // not a plausible material name
          }
          mats.put(e.getKey(), e.getValue().getAsInt());
        }
      }
      // A missing "w" or "s" makes these reads throw, so such a line is skipped.
      UUID world = UUID.fromString(o.get("w").getAsString());
      int cx = s.get(0).getAsInt();
      int sy = s.get(1).getAsInt();
      int cz = s.get(2).getAsInt();
      if (k.equals("p")) {
        List<int[]> agv = new ArrayList<>();
        if (o.has("agc")) {
          for (JsonElement el : o.getAsJsonArray("agc")) {
            JsonArray c = el.getAsJsonArray();
            // The fourth entry is masked with 63 so the sub-cell stays in 0..63, as write packs
            // it.
            agv.add(new int[] {c.get(0).getAsInt(), c.get(1).getAsInt(),
                c.get(2).getAsInt(), c.get(3).getAsInt() & 63});
          }
        }
        // apart is true only for a JSON boolean true; a string such as "true" reads as false.
        return new Line('p', UUID.fromString(o.get("p").getAsString()), o.get("n").getAsString(), world, cx, sy, cz,
            num(o, "pl"), num(o, "br"), o.has("y0") ? num(o, "y0") : -1,
            o.has("y1") ? num(o, "y1") : -1, num(o, "air"), num(o, "wb"), num(o, "ag"), agv, sub, mats, null,
            null, gnd, null, o.has("apart") && o.get("apart").isJsonPrimitive()
            && o.get("apart").getAsJsonPrimitive().isBoolean() && o.get("apart").getAsBoolean());
      }
      if (k.equals("x")) { // loss line: cause, optional by, cells and materials
        JsonElement by = o.get("by");
        String cause = o.get("cause").getAsString();
        return new Line('x', null, null, world, cx, sy, cz, 0, 0, -1, -1, 0, 0,
            0, List.of(), sub, mats, cause,
            by == null || by.isJsonNull() ? null : UUID.fromString(by.getAsString()), gnd, null);
      }
      // Any other kind letter is unknown and skipped.
      return null;
    } catch (RuntimeException malformed) {
      return null;                       // a torn or hand-edited line is skipped
    }
  }

  private static Map<String, Integer> counts(JsonObject o) {
    Map<String, Integer> t = new LinkedHashMap<>();
    if (o != null) {
      for (Map.Entry<String, JsonElement> e : o.entrySet()) {
        // A name failing the pattern or a count of zero or less is dropped, but a non-numeric
        // value throws and sinks the whole line to null in parse.
        if (e.getKey().matches("[a-z0-9_]{1,64}") && e.getValue().getAsInt() > 0) {
          t.put(e.getKey(), e.getValue().getAsInt());
        }
      }
    }
    return t;
  }

  private static int num(JsonObject o, String k) {
    return o.has(k) ? o.get(k).getAsInt() : 0;
  }

  /** A request line: the player, the operation and its optional world, cube, value and date. */
  static String request(UUID id, String op, UUID world, Long chunk, String key, String date) {
    // Null optionals are omitted, and parseRequest reads an absent field back as null; here "d"
    // holds the date, not cell counts as in minute lines.
    JsonObject o = new JsonObject();
    o.addProperty("p", id.toString());
    o.addProperty("op", op);
    if (world != null) {
      o.addProperty("w", world.toString());
    }
    if (chunk != null) {
      o.addProperty("c", chunk);
    }
    if (key != null) {
      o.addProperty("v", key);
    }
    if (date != null) {
      o.addProperty("d", date);
    }
    return GSON.toJson(o) + "\n";
  }

  record Request(UUID player, String op, UUID world, Long cube, String value, String date) {
  }

  static Request parseRequest(String line) {
    if (line == null || line.isBlank()) {
      return null;
    }
    try {
      JsonObject o = JsonParser.parseString(line).getAsJsonObject();
      // "p" and "op" are required: if either is missing the read throws and the line yields null.
      return new Request(UUID.fromString(o.get("p").getAsString()), o.get("op").getAsString(),
          o.has("w") ? UUID.fromString(o.get("w").getAsString()) : null,
          o.has("c") ? o.get("c").getAsLong() : null,
          o.has("v") ? o.get("v").getAsString() : null,
          o.has("d") ? o.get("d").getAsString() : null);
    } catch (RuntimeException malformed) {
      return null;                       // a torn request is skipped
    }
  }
}
