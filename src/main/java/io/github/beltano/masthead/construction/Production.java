package io.github.beltano.masthead.construction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Per-site production aggregation.
 *
 * <p>Deposit attribution. A deposit joins a site when it is inside the site's chunk footprint
 * padded by one chunk on every side. A material deposited in K sites increments each of their
 * counts: the production figure is users-of-stuff, not units-conserved.
 *
 * <p>Each world gets a watch entry: a sorted long[] of "footprint plus pad" chunk keys mapping to
 * the site ids counted there, built from a {@link SiteIndex}.
 *
 * <p>Counters are keyed {@code (siteId << 20) | statId}; {@link #names} maps stat id to name.
 */
final class Production {

    final String[] names;

    /** Sorted chunk keys plus the site ids counted at each key; alias sites excluded. */
    record Watch(long[] keys, int[][] sites) {}

    /** Current bucket. */
    private HashMap<Long, int[]> counts = new HashMap<>();

    Production(String[] names) {
        this.names = names;
    }

    /**
     * x fills the high 32 bits and z the low 32. z is masked so a negative z cannot sign-extend
     * over x. For example, chunk(1, -1) is 0x00000001FFFFFFFF. Keys sort by x, then by the low
     * word.
     */
    static long chunk(int x, int z) {
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    /** Counts one deposit at chunk ({@code cumX}, {@code cumZ}) for {@code statId}. No-op off any site. */
    void count(Map<UUID, Watch> watches, UUID world, int cumX, int cumZ, int statId) {
        Watch watch = watches.get(world);
        if (watch == null) return;
        // Binary search needs keys in ascending long order, which watch() gets from iterating a
        // TreeMap.
        int i = Arrays.binarySearch(watch.keys, chunk(cumX, cumZ));
        if (i < 0) return;
        for (int site : watch.sites[i]) {
            // statId must lie in 0..2^20-1, or it spills into the site bits. For example, site 3
            // with stat 5 gives 3*1048576+5 = 3145733.
            counts.computeIfAbsent(((long) site << 20) | statId, k -> new int[1])[0]++;
        }
    }

    /** Detaches the current bucket and starts a fresh one. */
    HashMap<Long, int[]> swap() {
        // Counts made after this call land in the new map, so the returned bucket can be read
        // without further changes from count().
        HashMap<Long, int[]> closed = counts;
        counts = new HashMap<>();
        return closed;
    }

    /** Renders a flushed bucket to its product line, or "" when nothing countable landed. */
    static String line(Map<Long, int[]> bucket, String[] names) {
        TreeMap<Integer, JsonObject> bySite = new TreeMap<>();
        for (var e : bucket.entrySet()) {
            // The unsigned shift and 20-bit mask undo the packing in count().
            int site = (int) (e.getKey() >>> 20);
            int statId = (int) (e.getKey() & 0xFFFFFL);
            String stat = statId < names.length ? names[statId] : null;
            // Stat ids with no name and non-positive counts are left out of the line.
            if (stat == null || e.getValue()[0] <= 0) continue;
            bySite.computeIfAbsent(site, s -> new JsonObject()).addProperty(stat, e.getValue()[0]);
        }
        if (bySite.isEmpty()) return "";
        JsonObject f = new JsonObject();
        for (var e : bySite.entrySet()) {
            JsonObject d = new JsonObject();
            d.add("d", e.getValue());
            f.add(String.valueOf(e.getKey()), d);
        }
        JsonObject line = new JsonObject();
        line.addProperty("k", "f");
        line.add("f", f);
        // The trailing newline makes this one NDJSON record.
        return new Gson().toJson(line) + "\n";
    }

    /** Builds the immutable watch map for one snapshot. */
    static Map<UUID, Watch> watch(SiteIndex snap) {
        Map<UUID, Watch> out = new HashMap<>();
        for (var we : snap.worlds.entrySet()) {
            // The world's value indexes cubes, and worlds pointing past the list get no watch.
            if (we.getValue() >= snap.cubes.size()) continue;
            TreeMap<Long, TreeSet<Integer>> direct = new TreeMap<>();
            TreeMap<Long, TreeSet<Integer>> padded = new TreeMap<>();
            for (var ce : snap.cubes.get(we.getValue()).entrySet()) {
                SiteIndex.Cube cube = ce.getValue();
                SiteIndex.Site site = cube.site > 0 && cube.n() > 0
                        ? snap.sites.get(cube.site) : null;
                if (site == null || site.aliasOf != null) continue;
                // The arithmetic shift floors, so 5 >> 2 is 1 and -1 >> 2 is -1. Negative
                // coordinates map to the chunk below rather than toward zero.
                int cx = SiteIndex.sx(ce.getKey()) >> 2, cz = SiteIndex.sz(ce.getKey()) >> 2;
                direct.computeIfAbsent(chunk(cx, cz), k -> new TreeSet<>()).add(site.id);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        padded.computeIfAbsent(chunk(cx + dx, cz + dz), k -> new TreeSet<>()).add(site.id);
            }
            // Only direct sites count at a footprint chunk, even if a neighbour's pad also covers
            // it.
            padded.keySet().removeAll(direct.keySet()); // exact footprint wins over the pad
            padded.putAll(direct);
            // A world with no counted cubes gets no entry, so count() returns at once there.
            if (padded.isEmpty()) continue;
            long[] keys = new long[padded.size()];
            int[][] sites = new int[padded.size()][];
            int i = 0;
            for (var e : padded.entrySet()) {
                keys[i] = e.getKey();
                // The TreeSet gives distinct ascending ids, so a deposit counts at most once per
                // site.
                sites[i++] = e.getValue().stream().mapToInt(Integer::intValue).toArray();
            }
            out.put(UUID.fromString(we.getKey()), new Watch(keys, sites));
        }
        return Map.copyOf(out);
    }

    /** Adds a day's production into a trailing series: date -> (stat -> count). */
    static TreeMap<String, TreeMap<String, Integer>> add(
            TreeMap<String, TreeMap<String, Integer>> series,
            String date, Map<String, Integer> day) {
        if (day == null || day.isEmpty()) return series;
        if (series == null) series = new TreeMap<>();
        TreeMap<String, Integer> dst = series.computeIfAbsent(date, k -> new TreeMap<>());
        for (var e : day.entrySet())
            if (e.getValue() > 0) dst.merge(e.getKey(), e.getValue(), Production::sum);
        return series;
    }

    static int sum(int a, int b) {
        // Saturates instead of wrapping. Integer.MAX_VALUE + 1 stays Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) a + b);
    }

    /** Trims any series to the calendar-7d window ending {@code today}; null once empty. */
    static TreeMap<String, TreeMap<String, Integer>> keep7(
            TreeMap<String, TreeMap<String, Integer>> series, LocalDate today) {
        if (series == null) return null;
        // ISO date strings sort like dates, and headMap excludes its bound. For today the 10th,
        // days before the 4th go, keeping the 4th through the 10th. Later dates are not trimmed.
        series.headMap(today.minusDays(6).toString()).clear();
        return series.isEmpty() ? null : series;
    }

    /** Adds every day of {@code from} into {@code into}. */
    static TreeMap<String, TreeMap<String, Integer>> merge(
            TreeMap<String, TreeMap<String, Integer>> into,
            TreeMap<String, TreeMap<String, Integer>> from) {
        // into may be null, and add() creates the series on the first non-empty day.
        if (from != null) for (var day : from.entrySet()) into = add(into, day.getKey(), day.getValue());
        return into;
    }

    /** The series totalled highest-first (ties by stat name), top {@code limit}. */
    static List<Map.Entry<String, Integer>> top(TreeMap<String, TreeMap<String, Integer>> series, int limit) {
        TreeMap<String, Integer> totals = new TreeMap<>();
        if (series != null)
            for (var day : series.values())
                for (var s : day.entrySet()) totals.merge(s.getKey(), s.getValue(), Production::sum);
        List<Map.Entry<String, Integer>> out = new ArrayList<>(totals.entrySet());
        // Sorts by higher total first, with equal totals in ascending stat-name order.
        out.sort((a, b) -> a.getValue().equals(b.getValue())
                ? a.getKey().compareTo(b.getKey()) : Integer.compare(b.getValue(), a.getValue()));
        // limit must not be negative. The result is a view onto the sorted list.
        return out.subList(0, Math.min(limit, out.size()));
    }
}
