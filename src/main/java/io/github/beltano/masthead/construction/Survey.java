/*
 * Turns the text of a builds file into checked Build records and reports each refusal as one line
 * added to the caller's problems list. parse() first requires a JSON object with a numeric version
 * of 1 and a builds array. It then checks each entry through helpers for chunks, heights, builders
 * and counts, each of which returns null for any bad part. An entry with a null part is dropped
 * whole with a reason, and the rest are kept in file order up to MAX_BUILDS.
 */
package io.github.beltano.masthead.construction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * THE SURVEY: a parse of survey.json, version 1, a list of builds. Every entry is checked in full and
 * refused whole if any part of it is bad.
 */
final class Survey {

    private Survey() {
    }

    static final int MAX_BYTES = 1_048_576;
    /**
     * The limits are on accepted builds, chunk pairs per build, keys per count map, and the size
     * of a single count.
     */
    static final int MAX_BUILDS = 300, MAX_CHUNKS = 1024, MAX_KEYS = 200, MAX_COUNT = 1_000_000;

    static final Set<String> DIMS = Set.of("overworld", "nether", "end");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,16}");
    private static final Pattern KEY = Pattern.compile("[a-z0-9_]{1,40}");

    /** One builder's declaration. `total` is derived from blocks, never read off the file. */
    record Build(String id, String dim, Set<Long> chunks,
                 int yMin, int yMax, List<String> builders, String kind,
                 Map<String, Integer> blocks, Map<String, Integer> villagers, Map<String, Integer> spawners,
                 String name) {
        /**
         * Computed on each call by Features.n over every key of blocks; it is not stored.
         */
        int total() {
            return Features.n(blocks, blocks.keySet().toArray(new String[0]));
        }
    }

    /** Packs a chunk position: x in the high 32 bits, z in the low 32. */
    static long chunk(int cx, int cz) {
        // The mask stops a negative z from sign-extending over the x half, so chunk(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * Parse and check survey.json. Every way the file or an entry can fail comes back as one line
     * in {@code problems}; a refused entry is left out whole.
     */
    static List<Build> parse(String text, List<String> problems) {
        List<Build> out = new ArrayList<>();
        // A null text gives an empty list and records no problem.
        if (text == null) return out;

        JsonObject root;
        try {
            // A syntax error and a root that is not an object both throw and land in the catch.
            root = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            problems.add("survey: survey.json is not readable JSON; no survey");
            return out;
        }
        // The version must be a JSON number equal to 1, so 1 and 1.0 pass but the string "1" does
        // not.
        if (!(root.get("version") instanceof JsonPrimitive v && v.isNumber() && v.getAsDouble() == 1.0)
            || !(root.get("builds") instanceof JsonArray builds)) {
            problems.add("survey: survey.json is not version 1 with a builds list; no survey");
            return out;
        }

        Set<String> ids = new HashSet<>();
        // Counts every element from 1, refused or not, to name rows that have no usable id.
        int row = 0;
        for (JsonElement el : builds) {
            row++;
            // Only accepted builds count toward the cap. The check runs before each further row,
            // so the message appears only if a row remains after 300 are kept.
            if (out.size() >= MAX_BUILDS) {
                problems.add("survey: more than 300 builds; the rest dropped");
                break;
            }
            String id = null;
            String refusal = null;
            Build b = null;
            if (el instanceof JsonObject o) {
                id = str(o.get("id"));
                if (id == null || !ID.matcher(id).matches()) {
                    id = null;
                    refusal = "bad id";
                } else if (!ids.add(id)) {
                    refusal = "id used twice";
                } else {
                    // Every part is parsed first, and the chain below reports only the first
                    // failure, in the order world, chunks, y, builders, kind, counts.
                    String dim = str(o.get("world"));
                    String kind = str(o.get("kind"));
                    Set<Long> cs = chunks(o.get("chunks"));
                    int[] ys = ys(o.get("y"));
                    List<String> who = builders(o.get("builders"));
                    Map<String, Integer> blocks = counts(o.get("blocks"), false);
                    Map<String, Integer> vills = counts(o.get("villagers"), true);
                    Map<String, Integer> spawns = counts(o.get("spawners"), true);
                    if (dim == null || !DIMS.contains(dim)) {
                        refusal = "bad world";
                    } else if (cs == null) {
                        refusal = "bad chunks";
                    } else if (ys == null) {
                        refusal = "bad y";
                    } else if (who == null) {
                        refusal = "bad builders";
                    } else if (kind == null || !Kinds.ALL.contains(kind)) {
                        refusal = "unknown kind";
                    } else if (blocks == null || vills == null || spawns == null) {
                        refusal = "bad counts";
                    } else {
                        String name = str(o.get("name"));
                        // A name that is present but not a string is noted, yet the build is kept
                        // with a null name; an explicit JSON null is silent.
                        if (name == null && o.get("name") != null && !o.get("name").isJsonNull()) {
                            problems.add("survey: " + id + " name not used");
                        }
                        b = new Build(id, dim, cs, ys[0], ys[1], who, kind, blocks, vills, spawns, name);
                    }
                }
            } else {
                refusal = "not an object";
            }
            if (b != null) out.add(b);
            else problems.add("survey: " + (id != null ? id : "row " + row) + " dropped (" + refusal + ")");
        }
        return out;
    }

    /** A non-empty list of [x, z] pairs; null if absent or any pair is bad. */
    private static Set<Long> chunks(JsonElement e) {
        // Repeated pairs collapse in the set, so it may hold fewer entries than the array.
        if (!(e instanceof JsonArray a) || a.isEmpty() || a.size() > MAX_CHUNKS) return null;
        Set<Long> out = new HashSet<>();
        for (JsonElement c : a) {
            if (!(c instanceof JsonArray pair) || pair.size() != 2) return null;
            Integer cx = num(pair.get(0), -2_000_000, 2_000_000);
            Integer cz = num(pair.get(1), -2_000_000, 2_000_000);
            if (cx == null || cz == null) return null;
            out.add(chunk(cx, cz));
        }
        return out;
    }

    private static int[] ys(JsonElement e) {
        if (!(e instanceof JsonArray a) || a.size() != 2) return null;
        Integer lo = num(a.get(0), -2048, 2048), hi = num(a.get(1), -2048, 2048);
        // Both ends must be whole numbers in -2048..2048 with lo not above hi, so a single layer
        // such as [64, 64] passes.
        if (lo == null || hi == null || lo > hi) return null;
        return new int[] {lo, hi};
    }

    /** Builders, deduped. Each must be a UUID in its canonical string form. */
    private static List<String> builders(JsonElement e) {
        // The limit of 6 applies to the raw array, before duplicates are removed.
        if (!(e instanceof JsonArray a) || a.isEmpty() || a.size() > 6) return null;
        List<String> out = new ArrayList<>();
        for (JsonElement el : a) {
            String s = str(el);
            try {
                // UUID.toString() always writes the lowercase 36-character hyphenated form, so
                // uppercase letters or shortened groups parse but compare unequal and are refused.
                if (s == null || !UUID.fromString(s).toString().equals(s)) return null;
            } catch (IllegalArgumentException exc) {
                return null;
            }
            if (!out.contains(s)) out.add(s);
        }
        return out;
    }

    /** Counts: whole numbers from 1 to MAX_COUNT only, keys must match KEY. */
    private static Map<String, Integer> counts(JsonElement e, boolean mayBeAbsent) {
        // When absent or null, the optional counts become an empty immutable map, while blocks is
        // refused.
        if (e == null || e.isJsonNull()) return mayBeAbsent ? Map.of() : null;
        // blocks also needs at least one key; villagers and spawners may be an empty object.
        if (!(e instanceof JsonObject o) || o.size() > MAX_KEYS || (!mayBeAbsent && o.isEmpty())) return null;
        Map<String, Integer> out = new LinkedHashMap<>();
        for (var en : o.entrySet()) {
            Integer n = num(en.getValue(), 1, MAX_COUNT);
            if (!KEY.matcher(en.getKey()).matches() || n == null) return null;
            out.put(en.getKey(), n);
        }
        return out;
    }

    private static Integer num(JsonElement e, int lo, int hi) {
        if (!(e instanceof JsonPrimitive p) || !p.isNumber()) return null;
        double d = p.getAsDouble();
        // Whole values written as decimals, such as 3.0, pass; 2.5 fails the rint test. The bounds
        // keep the cast within int range.
        return (d != Math.rint(d) || d < lo || d > hi) ? null : (int) d;
    }

    private static String str(JsonElement e) {
        // Only JSON strings count; a number, a boolean or an absent element gives null.
        return (e instanceof JsonPrimitive p && p.isString()) ? p.getAsString() : null;
    }
}
