/*
 * Converts the per-player stats returned by Stats.load into Row objects keyed by uuid, keeping the
 * order Stats.load yields through LinkedHashMap. Another load variant removes excluded uuids
 * without regard to case, and names builds a uuid-to-name lookup from usercache.json in the same
 * directory. Nothing is cached, so each call reads the files again.
 */
package io.github.beltano.masthead.edition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.facts.Stats;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads each player's stats through {@link io.github.beltano.masthead.facts.Stats#load} and
 * exposes them in the shape the renderers read: a plain {@code v/killed/mined/used/crafted}
 * record. Every call reads from disk again.
 */
public final class StatsReader {
    private StatsReader() {}

    /** A player's cumulative ledger: scalar stats plus the keyed maps the detectors consult. */
    public static final class Row {
        /**
         * Values are kept as the Number objects read, so isFloat can tell doubles from whole
         * counts.
         */
        public final Map<String, Number> v = new LinkedHashMap<>(); // stat values; floats stay
        public final Map<String, Long> killed = new LinkedHashMap<>();
        public final Map<String, Long> mined = new LinkedHashMap<>();
        public final Map<String, Long> used = new LinkedHashMap<>();
        public final Map<String, Long> crafted = new LinkedHashMap<>();

        /**
         * A missing stat reads as 0.0 rather than failing.
         */
        public double d(String key) {
            Number n = v.get(key);
            return n == null ? 0.0 : n.doubleValue();
        }

        /** True when the stored value is a floating-point number. */
        public boolean isFloat(String key) {
            // Only a stored Double counts; any integer-typed Number gives false, as does a missing
            // key.
            return v.get(key) instanceof Double;
        }
    }

    /** Reads stats rows, skipping players whose uuid appears in {@code exclude} (ignoring case). */
    public static Map<String, Row> load(Path statsDir, Collection<String> exclude) {
        // Both sides are lowercased with Locale.ROOT, so an excluded uuid written in upper case
        // still removes the row.
        Map<String, Row> rows = load(statsDir);
        Set<String> banned = new HashSet<>();
        for (String e : exclude) banned.add(e.toLowerCase(Locale.ROOT));
        rows.keySet().removeIf(uuid -> banned.contains(uuid.toLowerCase(Locale.ROOT)));
        return rows;
    }

    /**
     * Maps each uuid in the directory's usercache.json to its player name. A missing cache gives an
     * empty map; a broken one keeps whatever was read before the failure.
     */
    public static Map<String, String> names(Path statsDir) {
        // Entries whose name fails Py.isName or whose uuid is not a JSON string are skipped. A
        // top-level value that is not an array throws, is caught below, and leaves the map empty.
        Map<String, String> names = new LinkedHashMap<>();
        try {
            String content = MailDesk.readText(statsDir.resolve("usercache.json"));
            if (content != null) {
                for (JsonElement element : PyJson.loads(content).getAsJsonArray()) {
                    if (!element.isJsonObject()) continue;
                    JsonObject entry = element.getAsJsonObject();
                    String name = PyJson.strOr(entry.get("name"), "");
                    if (Py.isName(name) && PyJson.isStr(entry.get("uuid"))) {
                        // A uuid listed twice keeps the name from its later entry.
                        names.put(entry.get("uuid").getAsString(), name);   // the last name wins
                    }
                }
            }
        } catch (RuntimeException e) {
            // an unreadable cache leaves the names read so far
        }
        return names;
    }

    /** Reads every player's stats from {@code statsDir}, keyed by UUID. */
    public static Map<String, Row> load(Path statsDir) {
        final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
        // Delegates to the shared reader and maps its values into this consumer's shape.
        Stats.load(statsDir).forEach((uuid, s) -> {
            Row r = new Row();
            r.v.putAll(s.nums);
            r.killed.putAll(s.maps.get("killed"));
            r.mined.putAll(s.maps.get("mined"));
            r.used.putAll(s.maps.get("used"));
            r.crafted.putAll(s.maps.get("crafted"));
            rows.put(uuid, r);
        });
        return rows;
    }
}
