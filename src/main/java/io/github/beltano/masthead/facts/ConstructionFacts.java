/*
 * Turns a parsed JSON facts object into a validated construction object, plus blotter entries,
 * freshness pairs and award reasons. read loads and parses a file and hands the object to filter.
 * filter sends each raw entry, tracker row and survey row through entry, row or surveyRow. Each of
 * those checks its required fields, then passes every remaining key to value, which keeps,
 * rewrites or rejects it. The shared helpers count, str, names and player enforce number ranges,
 * string types, sorted builder lists and membership among current players. Every rejected field,
 * row or overflow appends a key to the one dropped list that all these calls share.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.beltano.masthead.construction.Families;
import io.github.beltano.masthead.construction.Features;
import io.github.beltano.masthead.construction.Kinds;
import io.github.beltano.masthead.construction.NameRules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Reads the construction facts file and keeps only fields that pass validation: known tags and kinds, current
 *  players, whitelisted words and bounded counts. Everything rejected is recorded by key in the dropped list. */
public final class ConstructionFacts {

    private ConstructionFacts() {}

    /**
     * construction is null when filter finds no activity. dropMinedAt holds each accepted pair as
     * its two strings joined by a tab. dropped may name the same key many times, once per
     * rejection.
     */
    public record Result(JsonObject construction, List<BlotterFacts.Entry> blotter,
                         Set<String> dropMinedAt, List<Awards.Extra> awardReasons, List<String> dropped) {}

    static final Set<String> TAGS = Set.of("new_resident", "survey", "permit", "rebuild", "progress",
                                           "ribbon", "incident", "public_works", "demolition", "renovation");
    static final Set<String> KINDS = Set.copyOf(Kinds.ALL);
    /** Display names of every structure kind; a blotter entry must cite one of them. */
    static final Set<String> KIND_DISPLAY = Set.copyOf(
            Kinds.ALL.stream().map(Kinds::display).toList());

    private static final Set<String> CONFIDENCE = Set.of("low", "medium", "high");
    private static final Set<String> SIZE = Set.of("compact", "medium", "large", "huge");
    private static final Set<String> HEIGHT = Set.of("low", "tall", "very_tall", "towering");
    private static final Set<String> CAUSE = Set.of("creeper", "tnt", "fire", "explosion", "wither");
    private static final Set<String> ANGLE = Set.of("materials", "crew", "size", "day",
                                                    "parts", "milestone", "incident");
    private static final Set<String> PARTS = Set.of("pistons", "observers", "repeaters", "comparators",
                                                    "redstone_dust", "dispensers", "crops");
    /**
     * milestone_blocks must equal one of these values exactly: 2500 is kept, while 3000 is
     * dropped.
     */
    private static final Set<Integer> MILESTONES = Set.of(1000, 2500, 5000, 10000, 25000, 50000);
    /**
     * Keys with no case of their own in value reach its default branch and are kept only if listed
     * here and holding a valid count.
     */
    private static final Set<String> COUNTS = Set.of("day", "blocks_today", "blocks_total", "blocks_week", "times_in_paper");
    /**
     * An entry key outside this set is recorded in dropped and never reaches value.
     */
    private static final Set<String> ENTRY_KEYS = Set.of("tag", "permit", "name", "builders", "new_builders", "kind",
            "confidence", "megaproject", "day", "blocks_today", "blocks_total", "size", "height",
            "materials", "odd_material", "parts", "features",
            "milestone_blocks", "incident", "existing", "angle", "times_in_paper");
    /**
     * A tracker row also accepts CRITIC_KEYS, but only when its critic flag is true.
     */
    private static final Set<String> ROW_KEYS = Set.of("permit", "name", "builders", "kind", "day", "blocks_total", "existing", "critic");
    // The opening survey carries only these fields: no size, height, day or materials.
    private static final Set<String> SURVEY_KEYS = Set.of("permit", "name", "builders", "kind", "features", "blocks_total", "existing");
    // Minimum entry cap on an opening night.
    static final int OPENING_STORIES = 5;
    /**
     * Once this many survey rows are kept, the next raw row records "survey" and ends the loop.
     */
    static final int SURVEY_ROWS = 300;
    private static final Set<String> CRITIC_KEYS = Set.of("confidence", "materials", "odd_material", "size", "height", "blocks_week");
    // Keys naming a position, place, extent or time are never accepted.
    static final Pattern BANNED_KEY = Pattern.compile(
            "(?i)^(x|y|z|cx|cy|cz|chunk|cell|cube|region|world|dim(ension)?|biome|pos|loc|location|bounds?|min|max|"
            + "center|centroid|dist(ance)?|dir(ection)?|bearing|near|neighbou?rs?|length|width|depth|area|"
            + "light|time|date|t|id|site|uuid)$");
    /**
     * An optional leading dot, then 3 to 16 letters, digits or underscores; ".Al_1" matches, "Al"
     * does not.
     */
    private static final Pattern NAME = Pattern.compile("\\.?[A-Za-z0-9_]{3,16}");
    /**
     * Material words: lowercase letters and spaces only, 2 to 30 characters.
     */
    private static final Pattern WHAT = Pattern.compile("[a-z ]{2,30}");
    // An award reason is a short phrase of letters, digits, spaces and simple punctuation.
    private static final Pattern AWARD_TEXT = Pattern.compile("[A-Za-z0-9 ,'-]{1,80}");

    /**
     * A null path, unreadable text, a parse failure or a non-object root all give a Result with
     * null construction, empty collections and an empty dropped list. The text is read with a
     * limit of 1024 * 1024 passed to Py.readCapped.
     */
    public static Result read(Path path, Set<String> players, Set<String> excludedNames,
                              boolean withTracker, int maxEntries) {
        List<String> dropped = new ArrayList<>();
        String text = path == null ? null : Py.readCapped(path, 1024 * 1024);
        JsonElement parsed = text == null ? null : Py.parse(text);
        if (parsed == null || !parsed.isJsonObject()) {
            return new Result(null, List.of(), Set.of(), List.of(), dropped);
        }
        return filter(parsed.getAsJsonObject(), players, excludedNames, withTracker, maxEntries, dropped);
    }

    public static Result filter(JsonObject root, Set<String> players, Set<String> excludedNames,
                                boolean withTracker, int maxEntries, List<String> dropped) {
        // Excluded names are lowercased here, and player lowercases each candidate before the
        // lookup, so exclusion ignores case. Membership in players does not ignore case.
        Set<String> excluded = new HashSet<>();
        for (String name : excludedNames) { excluded.add(name.toLowerCase(Locale.ROOT)); }
        // A missing or non-object construction is treated as empty, so opening is false and
        // construction ends up null.
        JsonObject raw = root.get("construction") instanceof JsonObject o ? o : new JsonObject();
        for (var key : raw.keySet()) {
            // Unknown keys under construction are recorded but never copied.
            if (!Set.of("opening", "entries", "tracker", "survey").contains(key)) { dropped.add(key); }
        }
        JsonObject construction = new JsonObject();
        boolean opening = raw.get("opening") instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean();
        construction.addProperty("opening", opening);
        JsonArray entries = new JsonArray();
        for (JsonElement raw_entry : arr(raw.get("entries"))) {
            // The cap is max(maxEntries, 5) on an opening night and maxEntries otherwise;
            // maxEntries 3 on an opening night still allows 5 entries. Only kept entries count
            // toward it, and "entries" is recorded only when a raw entry remains after the cap is
            // reached.
            if (entries.size() >= Math.max(maxEntries, opening ? OPENING_STORIES : 0)) { dropped.add("entries"); break; }
            JsonObject entry = entry(raw_entry, players, excluded, dropped);
            if (entry != null) { entries.add(entry); }
        }
        construction.add("entries", entries);
        JsonArray tracker = new JsonArray();
        if (withTracker) {
            for (JsonElement raw_row : arr(raw.get("tracker"))) {
                // The tracker stops at 8 kept rows; extra rows add nothing to dropped.
                if (tracker.size() >= 8) { break; }
                JsonObject row = row(raw_row, players, excluded, dropped);
                if (row != null) { tracker.add(row); }
            }
        } else if (raw.has("tracker")) { dropped.add("tracker"); }
        // The tracker key appears only when at least one row survived.
        if (tracker.size() > 0) { construction.add("tracker", tracker); }
        // The opening survey is read only on an opening night; otherwise any survey is dropped.
        JsonArray survey = new JsonArray();
        if (opening) {
            for (JsonElement raw_row : arr(raw.get("survey"))) {
                if (survey.size() >= SURVEY_ROWS) { dropped.add("survey"); break; }
                JsonObject row = surveyRow(raw_row, players, excluded, dropped);
                if (row != null) { survey.add(row); }
            }
        } else if (raw.has("survey")) { dropped.add("survey"); }
        if (survey.size() > 0) {
            construction.add("survey", survey);
            // Number of survey rows kept.
            construction.addProperty("survey_builds", survey.size());
        }
        List<BlotterFacts.Entry> blotter = new ArrayList<>();
        for (JsonElement raw_entry : arr(root.get("blotter"))) {
            if (!(raw_entry instanceof JsonObject o)) { continue; }
            String by = str(o.get("by"));
            String to = str(o.get("to"));
            String material = str(o.get("x"));
            Integer count = count(o.get("n"));
            // A blotter entry needs what "broke_build", two different current players as by and
            // to, a count n of at least 1, and an x that is a kind display name. Non-object items
            // are skipped without being recorded.
            if ("broke_build".equals(str(o.get("what"))) && player(by, players, excluded)
                    && player(to, players, excluded) && !by.equals(to) && count != null && count >= 1
                    && material != null && KIND_DISPLAY.contains(material)) {
                var entry = new BlotterFacts.Entry("broke_build", by, to, material, false);
                entry.n = count;
                // The weight is the base weight for broke_build plus min(n, 64) / 4. n = 10 adds
                // 2.5, and n = 100 adds 16.0, the same as n = 64.
                entry.weight = BlotterFacts.KINDS.get("broke_build") + Math.min(count, 64) / 4.0;
                blotter.add(entry);
            } else { dropped.add("blotter"); }
        }
        // Pairs of two strings, stored tab-joined.
        Set<String> freshness = new HashSet<>();
        // Items that are not two-string arrays are skipped silently.
        for (JsonElement raw_pair : arr(root.get("drop_mined_at"))) {
            JsonArray pair = arr(raw_pair);
            if (pair.size() == 2 && str(pair.get(0)) != null && str(pair.get(1)) != null) {
                freshness.add(str(pair.get(0)) + "\t" + str(pair.get(1)));
            }
        }
        List<Awards.Extra> reasons = new ArrayList<>();
        for (JsonElement raw_reason : arr(root.get("award_reasons"))) {
            if (!(raw_reason instanceof JsonObject reason)) { continue; }
            String award = str(reason.get("award"));
            String user = str(reason.get("name"));
            String text = str(reason.get("text"));
            Integer score = count(reason.get("score"));
            // A reason scoring above 50 is rejected.
            if (award != null && Set.of("golden_egg", "headless_chicken").contains(award) && player(user, players, excluded)
                    && score != null && score <= 50 && text != null && AWARD_TEXT.matcher(text).matches()) {
                // Unlike blotter items, an award reason that fails any check is recorded as
                // "award_reasons".
                reasons.add(new Awards.Extra(award, user, score, text));
            } else { dropped.add("award_reasons"); }
        }
        // No construction at all when it isn't an opening night and no entry or tracker row survived.
        boolean hasActivity = opening || entries.size() > 0 || tracker.size() > 0;
        // hasActivity ignores the survey, but a survey exists only when opening is true, so kept
        // survey rows always come with a non-null construction.
        return new Result(hasActivity ? construction : null, blotter, freshness, reasons, dropped);
    }

    /**
     * Returns null after recording "entry" when tag, kind, permit (1 to 999999) or builders (1 to
     * 6 sorted current players) fail. Otherwise it builds a new object from the fields that value
     * accepts.
     */
    private static JsonObject entry(JsonElement element, Set<String> players, Set<String> excluded,
                                    List<String> dropped) {
        if (!(element instanceof JsonObject raw)) { return null; }
        String tag = str(raw.get("tag"));
        String kind = str(raw.get("kind"));
        Integer permit = count(raw.get("permit"));
        JsonArray builders = names(raw.get("builders"), players, excluded, 1);
        if (tag == null || !TAGS.contains(tag) || permit == null || permit < 1 || permit > 999999 || builders == null || kind == null || !KINDS.contains(kind)) {
            dropped.add("entry");
            return null;
        }
        boolean existing = bool(raw.get("existing"));
        if (existing && "new_resident".equals(tag)) {
            // An existing build cannot be welcomed as a new resident.
            dropped.add("entry");
            return null;
        }
        // The builders check above means value will also accept builders, so c always holds a
        // builders array for the crew test below.
        var c = new JsonObject();
        for (var field : raw.entrySet()) {
            String key = field.getKey();
            JsonElement value = field.getValue();
            if (!ENTRY_KEYS.contains(key) || BANNED_KEY.matcher(key).matches()) { dropped.add(key); continue; }
            JsonElement kept = value(key, value, kind, players, excluded);
            if (kept == null) { dropped.add(key); } else { c.add(key, kept); }
        }
        // An existing build keeps no size, height or megaproject; a day-1 build keeps no size.
        if (existing) {
            for (String exact : List.of("size", "height", "megaproject")) {
                if (c.remove(exact) != null) { dropped.add(exact); }
            }
        }
        // A day of exactly 1 removes any size that survived the field loop.
        Integer day = count(c.get("day"));
        if (day != null && day == 1 && c.remove("size") != null) { dropped.add("size"); }
        // An angle whose subject didn't survive falls back to "day".
        String angle = str(c.get("angle"));
        // An angle that failed value is absent here, so it is treated as fitting. For example,
        // "crew" with one builder becomes "day", and the size rule below then removes size and
        // height.
        boolean fits = angle == null || switch (angle) {
            case "materials" -> c.has("materials") && !c.getAsJsonArray("materials").isEmpty();
            case "crew" -> c.getAsJsonArray("builders").size() >= 2;
            case "milestone" -> c.has("milestone_blocks");
            case "day" -> true;
            default -> c.has(angle);   // size / parts / incident
        };
        if (!fits) { c.addProperty("angle", "day"); }
        // Only a size angle keeps size and height.
        if (!"size".equals(str(c.get("angle")))) { c.remove("size"); c.remove("height"); }
        // Off a materials angle, parts or features take the place of materials.
        if (!"materials".equals(str(c.get("angle"))) && (c.has("parts") || c.has("features"))) {
            // With angle "day" and both parts and materials present, materials is removed; with
            // angle "materials", both are kept.
            c.remove("materials");
        }
        return c;
    }

    /**
     * Requires a kind, a permit of at least 1 and valid builders, or records "tracker". A permit
     * above 999999 passes this check but is then dropped as a field by value.
     */
    private static JsonObject row(JsonElement element, Set<String> players, Set<String> excluded,
                                  List<String> dropped) {
        if (!(element instanceof JsonObject raw)) { return null; }
        String kind = str(raw.get("kind"));
        Integer permit = count(raw.get("permit"));
        if (permit == null || permit < 1 || kind == null || !KINDS.contains(kind)
                || names(raw.get("builders"), players, excluded, 1) == null) {
            dropped.add("tracker");
            return null;
        }
        // Flags that are missing or non-boolean count as false.
        boolean critic = bool(raw.get("critic"));
        boolean existing = bool(raw.get("existing"));
        var c = new JsonObject();
        for (var field : raw.entrySet()) {
            String key = field.getKey();
            // Per-field isolation: one bad field drops that field, not the whole row.
            if (((ROW_KEYS.contains(key) || (critic && CRITIC_KEYS.contains(key))))
                    && !BANNED_KEY.matcher(key).matches()
                    && !(existing && (key.equals("size") || key.equals("height")))) {
                JsonElement value = value(key, field.getValue(), kind, players, excluded);
                if (value == null) { dropped.add(key); } else { c.add(key, value); }
            } else { dropped.add(key); }
        }
        Integer day = count(c.get("day"));
        // As in entry, a day-1 row loses any kept size.
        if (day != null && day == 1 && c.remove("size") != null) { dropped.add("size"); }
        return c;
    }

    // A survey row names the builders, the permit, the kind and a block count; it carries no size, height, day or
    // materials.
    private static JsonObject surveyRow(JsonElement element, Set<String> players, Set<String> excluded,
                                        List<String> dropped) {
        // Unlike entry and row, a non-object item here is recorded as "survey".
        if (!(element instanceof JsonObject raw)) { dropped.add("survey"); return null; }
        String kind = str(raw.get("kind"));
        Integer permit = count(raw.get("permit"));
        // Beyond the tracker checks, a survey row needs a permit of at most 999999 and a valid
        // blocks_total count.
        if (permit == null || permit < 1 || permit > 999999 || kind == null || !KINDS.contains(kind)
                || names(raw.get("builders"), players, excluded, 1) == null || count(raw.get("blocks_total")) == null) {
            dropped.add("survey");
            return null;
        }
        var c = new JsonObject();
        for (var field : raw.entrySet()) {
            String key = field.getKey();
            // Any key outside SURVEY_KEYS, or any value that value rejects, records that key.
            JsonElement value = SURVEY_KEYS.contains(key) && !BANNED_KEY.matcher(key).matches()
                    ? value(key, field.getValue(), kind, players, excluded) : null;
            if (value == null) { dropped.add(key); } else { c.add(key, value); }
        }
        return c;
    }

    /**
     * Returns the element to keep, which may be the original, a rewritten copy or a subset, or
     * null to drop the key. The caller validates tag beforehand, so tag passes through unchanged.
     */
    private static JsonElement value(String key, JsonElement value, String kind,
                                     Set<String> players, Set<String> excluded) {
        return switch (key) {
            case "tag" -> value;
            // The kind is replaced by its display name.
            case "kind" -> new JsonPrimitive(Kinds.display(kind));
            case "permit" -> { Integer n = count(value); yield n != null && n >= 1 && n <= 999999 ? value : null; }
            case "name" -> {
                if (value == null || value.isJsonNull()) { yield value; }
                String name = str(value);
                // A name is kept only if NameRules.check, run against players plus excluded names
                // in "clean" mode, returns it unchanged. A JSON null name is kept as it is.
                Set<String> closed = new HashSet<>(players);
                closed.addAll(excluded);
                yield name != null && name.equals(NameRules.check(name, closed, "clean")) ? value : null;
            }
            case "builders" -> names(value, players, excluded, 1);
            case "new_builders" -> names(value, players, excluded, 0);
            case "critic", "existing", "opening", "megaproject" -> value instanceof JsonPrimitive p && p.isBoolean() ? value : null;
            case "confidence" -> oneOf(CONFIDENCE, value) ? value : null;
            case "size" -> oneOf(SIZE, value) ? value : null;
            // Height is also dropped for kinds listed in Kinds.FLAT.
            case "height" -> oneOf(HEIGHT, value) && !Kinds.FLAT.contains(kind) ? value : null;
            case "angle" -> oneOf(ANGLE, value) ? value : null;
            case "milestone_blocks" -> { Integer n = count(value); yield n != null && MILESTONES.contains(n) ? value : null; }
            case "materials" -> {
                JsonArray rows = new JsonArray();
                // One bad material rejects the whole list, and so do more than 3 rows. A non-array
                // becomes an empty list through arr, but the isJsonArray test below still rejects
                // it.
                for (JsonElement raw : arr(value)) {
                    JsonObject material = mat(raw);
                    if (material == null) { yield null; }
                    rows.add(material);
                }
                yield rows.size() <= 3 && value.isJsonArray() ? rows : null;
            }
            case "odd_material" -> mat(value);
            case "parts" -> {
                if (value instanceof JsonObject raw) {
                    JsonObject parts = new JsonObject();
                    for (var item : raw.entrySet()) {
                        if (PARTS.contains(item.getKey()) && count(item.getValue()) != null) {
                            parts.add(item.getKey(), item.getValue());
                        }
                    }
                    // Any unknown part name or invalid count makes the sizes differ, which rejects
                    // the whole parts object.
                    yield parts.size() == raw.size() ? parts : null;
                }
                yield null;
            }
            // Signature features: up to eight {feature, n} pairs, rewritten as {n, of, for}.
            case "features" -> {
                if (value instanceof JsonArray raw && !raw.isEmpty() && raw.size() <= 8) {
                    JsonArray features = new JsonArray();
                    for (JsonElement item : raw) {
                        // Each item must be an object with exactly two keys whose feature appears
                        // in Features.WORDS. A missing info makes n null, so the yield happens
                        // before info[1] is read. One bad item rejects the whole list.
                        String[] info = item instanceof JsonObject fo && fo.size() == 2
                                ? Features.WORDS.get(str(fo.get("feature"))) : null;
                        Integer n = info == null ? null : count(((JsonObject) item).get("n"));
                        if (n == null || n < 1) { yield null; }
                        JsonObject feature = new JsonObject();
                        feature.addProperty("n", n);
                        // The "of" text comes from Features.counted, given the feature word and
                        // its count.
                        feature.addProperty("of", Features.counted(str(((JsonObject) item).get("feature")), n));
                        if (info[1] != null) { feature.addProperty("for", info[1]); }
                        features.add(feature);
                    }
                    yield features;
                }
                yield null;
            }
            // An incident is exactly a cause word, a block count and a self flag.
            case "incident" -> value instanceof JsonObject raw && raw.size() == 3
                    && oneOf(CAUSE, raw.get("cause")) && count(raw.get("blocks")) != null
                    && raw.get("self") instanceof JsonPrimitive p && p.isBoolean() ? raw : null;
            // Any other key survives only if COUNTS lists it and its value is a valid count.
            default -> COUNTS.contains(key) && count(value) != null ? value : null;
        };
    }

    /**
     * Requiring exactly two keys, a string what and a counted blocks means the object holds only
     * what and blocks. The word must also match WHAT and pass Families.allowed.
     */
    private static JsonObject mat(JsonElement raw) {
        if (!(raw instanceof JsonObject object) || object.size() != 2) { return null; }
        String what = str(object.get("what"));
        return what != null && WHAT.matcher(what).matches() && Families.allowed(what)
                && count(object.get("blocks")) != null ? object : null;
    }

    private static JsonArray names(JsonElement raw, Set<String> players, Set<String> excluded, int minimum) {
        // The builder list allows between minimum and 6 names. On success the original array is
        // returned, not a copy.
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() < minimum || raw.getAsJsonArray().size() > 6) { return null; }
        JsonArray result = raw.getAsJsonArray();
        String previous = null;
        for (JsonElement value : result) {
            String name = str(value);
            if (!player(name, players, excluded)) { return null; }
            // Names must be in ascending case-insensitive order, and equal neighbours are allowed:
            // ["Al", "bob"] passes, while ["bob", "Al"] is rejected.
            if (previous != null && String.CASE_INSENSITIVE_ORDER.compare(previous, name) > 0) { return null; }
            previous = name;
        }
        return result;
    }

    private static boolean player(String name, Set<String> players, Set<String> excluded) {
        // The name must match NAME, appear in players with exact case, and be absent from the
        // lowercased exclusions.
        return name != null && NAME.matcher(name).matches() && players.contains(name)
                && !excluded.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * For example, 3.0 gives 3, while 2.5, -1 and 2e7 give null. The upper bound keeps the cast
     * within int range.
     */
    private static Integer count(JsonElement raw) {
        if (!(raw instanceof JsonPrimitive p) || !p.isNumber()) { return null; }
        double number = p.getAsDouble();
        // Only whole numbers from 0 to 10,000,000 count.
        return number != Math.rint(number) || number < 0 || number > 10000000
                ? null : (int) number;
    }

    /**
     * A missing, non-boolean or false value all give false.
     */
    private static boolean bool(JsonElement raw) { return raw instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean(); }
    private static String str(JsonElement raw) { return raw instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null; }
    /** Whether raw is a string among words; Set.of's contains would throw on the null a non-string gives. */
    private static boolean oneOf(Set<String> words, JsonElement raw) { String s = str(raw); return s != null && words.contains(s); }
    /**
     * A missing or non-array element gives a fresh empty array, so callers' loops simply run zero
     * times.
     */
    private static JsonArray arr(JsonElement raw) { return raw == null || !raw.isJsonArray() ? new JsonArray() : raw.getAsJsonArray(); }

    /** Convenience for isolated tests. */
    static Result filter(String json, Set<String> players, Set<String> excluded,
                         boolean first, int maxEntries) {
        // Unlike read, malformed or non-object JSON throws from Gson here instead of returning an
        // empty Result.
        return filter(JsonParser.parseString(json).getAsJsonObject(),
                players, excluded, first, maxEntries, new ArrayList<>());
    }
}
