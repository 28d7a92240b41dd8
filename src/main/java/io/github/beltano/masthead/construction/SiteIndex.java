/*
 * Holds the whole construction index in memory and moves it to and from one JSON text. Worlds map
 * names to small ids, each id indexes a map of cubes keyed by a packed cube position, sites are
 * keyed by id, and pending entries form a list. read() and write() walk the top level by hand and
 * handle the cube index field by field, while pending entries and sites go through a shared Gson
 * that maps camelCase fields to lower_case_with_underscores names such as last_growth. copy() is a
 * write followed by a read, so a copy holds only what write() emits.
 */
package io.github.beltano.masthead.construction;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The construction index as one JSON document: worlds, the per-world cube index keyed by packed long,
 * pending candidates and sites. Versioned; read() refuses any other version.
 */
final class SiteIndex {

    /**
     * write() puts this first. read() throws on any other number, and version() lets a caller
     * check it without a full parse.
     */
    static final int VERSION = 1;

    // --- on disk -------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    String lastEdition;
    /**
     * Starts at 1 because Cube.site uses 0 for no site.
     */
    int nextSite = 1;
    TreeMap<String, Long> folded = new TreeMap<>();
    /**
     * Insertion order is kept, so ids handed out by world() are written in ascending order.
     */
    LinkedHashMap<String, Integer> worlds = new LinkedHashMap<>();   // world name -> small int id

    /**
     * There must be a map at every world id, so world() and read() append empty maps to keep this
     * list at least as long as worlds.
     */
    List<HashMap<Long, Cube>> cubes = new ArrayList<>();                     // indexed by world id
    TreeMap<Integer, Site> sites = new TreeMap<>();                          // keyed by site id
    /**
     * Written only when non-empty; a missing key on read leaves the list empty.
     */
    List<Pending> pending = new ArrayList<>();

    static final class Pending {
        String p;
        int w;
        long c;
        String d;
    }

    // --- the cell index ------------------------------------------------------------------------------------------------------------------------------------------------

    static final class Cube {          // 4³ cells
        int site;                      // 0 = no site, else a site id
        String own;
        int b, l, p;
        String t;
        int pb;                        // only written for cubes with no site
        int u;                         // only written for cubes with no site
        /**
         * Written in key order and only when non-empty, so an empty map comes back as null after a
         * round trip.
         */
        HashMap<String, Integer> o;

        /**
         * The sum of the three counts that the "n" array carries.
         */
        int n() {
            return b + l + p;
        }
    }

    static final class Site {
        int id;
        Integer permit, oldPermit;
        int world;                     // world id
        String created, lastGrowth;
        int days;
        Integer aliasOf;

        /**
         * Starts as an empty range, with the minimum above the maximum. Gson builds Site through
         * its no-argument constructor, so these and the list initializers survive a read when
         * their keys are absent.
         */
        int yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;
        LinkedHashMap<String, Who> players = new LinkedHashMap<>();
        List<String> crew = new ArrayList<>();
        TreeMap<String, Integer> mats = new TreeMap<>();
        int air;
        int wb;
        int net, peakNet, clamped;
        boolean existing, apart;
        int crewBroke, crewBrokeOwn;
        boolean harmed;
        List<Hist> history = new ArrayList<>();

        String kind;
        String kindPending;
        String kindSet;
        String aiKind;
        String aiConf;
        String aiAsked;
        int aiNet;
        List<String> aiTop5;
        int aiList;
        String aiProd;
        TreeMap<String, TreeMap<String, Integer>> mobsDied;
        int kindStreak;
        List<Integer> milestones = new ArrayList<>();
        String name;
        String nameBy, nameFrom;
        boolean done;
        String doneBy;
        boolean doneReported;
        List<String> secretBy = new ArrayList<>();
        List<Mention> mentions = new ArrayList<>();
        boolean retired;
        String retiredOn;
        int lowFolds;
        boolean demolitionDue;
        boolean demolitionReported;
        boolean rebuild;
    }

    static final class Mention {
        String d;
        String tag;
        String angle;
    }

    static final class Who {
        String name;
        int placed, real, broken;
        int net;
    }

    static final class Hist {
        String d;
        int pl, br, n;
    }

    // --- persistence ----------------------------------------------------------------------------------------------------------------------------------------------------

    static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();

    /** Packs a cube position: x in 24 bits from bit 34, z in 24 bits from bit 10, y in the low 10 bits. */
    static long cubeKey(int cx, int cy, int cz) {
        // Each coordinate is masked to its width so a negative value cannot spill into a higher
        // field. x and z cover -8388608..8388607 and y covers -512..511, and values outside these
        // ranges wrap. For example, cubeKey(-1, 2, 3) puts 0xFFFFFF at bit 34, 3 << 10 = 3072 in
        // the middle and 2 in the low bits.
        return (((long) cx & 0xFFFFFFL) << 34) | (((long) cz & 0xFFFFFFL) << 10) | (cy & 0x3FFL);
    }
    /**
     * Shifting left 6 moves bit 57, the top of the x field, into the sign bit, and the arithmetic
     * shift right by 40 brings the field down with its sign, so the key above gives -1.
     */
    static int sx(long k) { return (int) (k << 6 >> 40); }   // sign-extended
    /**
     * Shifting left 30 moves bit 33 to the top, and shifting right 40 leaves bits 10..33 with
     * their sign.
     */
    static int sz(long k) { return (int) ((k << 30) >> 40); }
    /**
     * A y of -1 is stored as 1023 and reads back as -1.
     */
    static int sy(long k) { return (int) ((k << 54) >> 54); }

    /** Cube of a cell, from its section position and the sub-cube index within the section. */
    static long cubeOf(int sx, int sy, int sz, int secIdx) {
        // A section is 4 cubes per axis. For sx=1, sy=0, sz=-1 and secIdx=39 (binary 100111), the
        // sub-cube is x 3, z 1, y 2, which gives cube (7, 2, -3).
        return cubeKey(sx * 4 + (secIdx & 3), sy * 4 + ((secIdx >> 4) & 3), sz * 4 + ((secIdx >> 2) & 3));
    }

    /** World name → small int id for packed cell keys. Appends a new id (and its cube map) on first sight. */
    int world(String name) {
        Integer id = worlds.get(name);
        // Ids are the current map size, 0, 1, 2 and so on. The cube list grows in the same step,
        // so cubes.get(id) is valid for each new id.
        if (id == null) { id = worlds.size(); worlds.put(name, id); cubes.add(new HashMap<>()); }
        return id;
    }

    /** The "version" field of a document, or -1 if it is missing or the text cannot be read. */
    static int version(String json) {
        // Only the top-level object is scanned, other values are skipped, and the scan stops at
        // the first "version" key.
        try (var r = new com.google.gson.stream.JsonReader(new java.io.StringReader(json))) {
            r.beginObject();
            while (r.hasNext()) {
                if (r.nextName().equals("version")) return r.nextInt();
                r.skipValue();
            }
            return -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Parses a document by streaming; the cube index is read by hand, pending entries and sites through GSON. */
    static SiteIndex read(String json) throws IOException {
        SiteIndex index = new SiteIndex();
        try (JsonReader r = new JsonReader(new StringReader(json))) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "version" -> {
                        // Throwing here ends the whole parse, so no partly read index is returned.
                        if (r.nextInt() != VERSION) throw new IOException("version");
                    }
                    // write() emits a JSON null when lastEdition is unset, and nextString() throws
                    // on null, so null tokens are routed through nul().
                    case "last_edition" -> index.lastEdition = r.peek() == JsonToken.NULL ? nul(r) : r.nextString();
                    case "next_site" -> index.nextSite = r.nextInt();
                    case "folded" -> {
                        r.beginObject();
                        while (r.hasNext()) index.folded.put(r.nextName(), r.nextLong());
                        r.endObject();
                    }
                    case "worlds" -> {
                        r.beginObject();
                        while (r.hasNext()) {
                            String name = r.nextName();
                            int id = r.nextInt();
                            // Ids are taken from the file as written. After the object, cubes is
                            // padded with empty maps up to the number of worlds.
                            index.worlds.put(name, id);
                        }
                        r.endObject();
                        while (index.cubes.size() < index.worlds.size()) index.cubes.add(new HashMap<>());
                    }
                    case "cubes" -> {
                        r.beginObject();
                        while (r.hasNext()) {
                            // Padding lets a world id beyond the current size get its own map even
                            // when "worlds" has not been read yet.
                            int w = Integer.parseInt(r.nextName());
                            while (index.cubes.size() <= w) index.cubes.add(new HashMap<>());
                            HashMap<Long, Cube> map = index.cubes.get(w);
                            r.beginObject();
                            while (r.hasNext()) {
                                // Packed cube keys are stored as decimal strings because JSON
                                // names must be strings.
                                long key = Long.parseLong(r.nextName());
                                Cube cube = new Cube();
                                r.beginObject();
                                // Fields missing from the object keep Java defaults: 0 for site
                                // and the counts, null for own, t and o.
                                while (r.hasNext()) {
                                    switch (r.nextName()) {
                                        case "site" -> cube.site = r.nextInt();
                                        case "own" -> cube.own = r.peek() == JsonToken.NULL ? nul(r) : r.nextString();
                                        // The array must hold exactly three integers; a shorter
                                        // one fails in nextInt() and a longer one fails in
                                        // endArray().
                                        case "n" -> {
                                            r.beginArray();
                                            cube.b = r.nextInt();
                                            cube.l = r.nextInt();
                                            cube.p = r.nextInt();
                                            r.endArray();
                                        }
                                        case "t" -> cube.t = r.peek() == JsonToken.NULL ? nul(r) : r.nextString();
                                        case "pb" -> cube.pb = r.nextInt();
                                        case "u" -> cube.u = r.nextInt();
                                        case "o" -> {
                                            cube.o = new HashMap<>();
                                            r.beginObject();
                                            while (r.hasNext()) cube.o.put(r.nextName(), r.nextInt());
                                            r.endObject();
                                        }
                                        default -> r.skipValue();
                                    }
                                }
                                r.endObject();
                                map.put(key, cube);
                            }
                            r.endObject();
                        }
                        r.endObject();
                    }
                    case "pending" -> {
                        r.beginArray();
                        while (r.hasNext()) index.pending.add(GSON.fromJson(r, Pending.class));
                        r.endArray();
                    }
                    case "sites" -> {
                        r.beginObject();
                        while (r.hasNext()) {
                            // The name is discarded. The site's own id field decides its key, and
                            // a later site with the same id replaces an earlier one.
                            r.nextName();
                            Site site = GSON.fromJson(r, Site.class);
                            index.sites.put(site.id, site);
                        }
                        r.endObject();
                    }
                    // Unrecognised top-level keys are skipped rather than stopping the read.
                    default -> r.skipValue();
                }
            }
            r.endObject();
        }
        return index;
    }

    /**
     * Consumes a JSON null and yields null, so each nullable string case fits in one expression.
     */
    private static String nul(JsonReader r) throws IOException {
        r.nextNull();
        return null;
    }

    /** Writes the whole document; cubes and their per-block counts in key order. */
    String write() throws IOException {
        StringWriter out = new StringWriter();
        try (JsonWriter w = new JsonWriter(out)) {
            w.beginObject();
            w.name("version").value(VERSION);
            // JsonWriter writes a null value as a JSON null, which read() accepts.
            w.name("last_edition").value(lastEdition);
            w.name("next_site").value(nextSite);
            w.name("folded").beginObject();
            for (Map.Entry<String, Long> e : folded.entrySet()) w.name(e.getKey()).value(e.getValue());
            w.endObject();
            w.name("worlds").beginObject();
            for (Map.Entry<String, Integer> e : worlds.entrySet()) w.name(e.getKey()).value(e.getValue());
            w.endObject();
            w.name("cubes").beginObject();
            // Each cube map is written under its list index, which read() takes as the world id.
            for (int i = 0; i < cubes.size(); i++) {
                w.name(String.valueOf(i)).beginObject();
                // The TreeMap copy sorts keys as signed longs, so the output order does not depend
                // on HashMap iteration.
                for (Map.Entry<Long, Cube> e : new TreeMap<>(cubes.get(i)).entrySet()) {
                    Cube c = e.getValue();
                    w.name(String.valueOf(e.getKey())).beginObject();
                    w.name("site").value(c.site);
                    w.name("own").value(c.own);
                    w.name("n").beginArray().value(c.b).value(c.l).value(c.p).endArray();
                    w.name("t").value(c.t);
                    // pb and u are omitted for cubes that belong to a site and for zero values.
                    // read() then leaves them at 0, so a site cube's values do not survive a round
                    // trip.
                    if (c.site == 0 && c.pb != 0) w.name("pb").value(c.pb);
                    if (c.site == 0 && c.u != 0) w.name("u").value(c.u);
                    if (c.o != null && !c.o.isEmpty()) {
                        w.name("o").beginObject();
                        for (Map.Entry<String, Integer> oe : new TreeMap<>(c.o).entrySet()) {
                            w.name(oe.getKey()).value(oe.getValue());
                        }
                        w.endObject();
                    }
                    w.endObject();
                }
                w.endObject();
            }
            w.endObject();
            if (!pending.isEmpty()) {
                w.name("pending").beginArray();
                // Gson writes into the same writer at its current position, and with default
                // settings it omits null fields.
                for (Pending p : pending) GSON.toJson(p, Pending.class, w);
                w.endArray();
            }
            w.name("sites").beginObject();
            for (Site site : sites.values()) {
                // The name is the id in decimal; read() ignores it.
                w.name(String.valueOf(site.id));
                GSON.toJson(site, Site.class, w);
            }
            w.endObject();
            w.endObject();
        }
        return out.toString();
    }

    /** A deep copy, by a write and read round trip. */
    SiteIndex copy() throws IOException {
        // Every object in the copy is parsed fresh from text, so nothing is shared with this
        // index, and the cost grows with the whole document.
        return read(write());
    }
}
