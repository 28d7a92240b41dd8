/*
 * Replays one day of recorded block changes onto a persistent index of cubes and sites, then
 * decides what the day means for each site. Replay.add folds each line into per-cube day counts
 * (DC) and edits cube counters and ownership in place. finish hands those counts to rest, which
 * regroups non-empty cubes into connected components, founds or merges sites, sums the counts per
 * site (SD), applies player and site requests, and fills an Out per live site with its kind,
 * status, incident, milestones and alerts. The site index and prefs are mutated throughout, so
 * every line must be added before finish runs, and finish runs once.
 */
package io.github.beltano.masthead.construction;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.construction.SiteIndex.Cube;
import io.github.beltano.masthead.construction.SiteIndex.Hist;
import io.github.beltano.masthead.construction.SiteIndex.Pending;
import io.github.beltano.masthead.construction.SiteIndex.Site;
import io.github.beltano.masthead.construction.SiteIndex.Who;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The replay: folds one day of play onto the site index and decides what that means for each site.
 */
final class Fold {
    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private Fold() {}

    /** Net block counts that mark a milestone for a site. */
    static final int[] MILESTONES = {1000, 2500, 5000, 10000, 25000, 50000};
    /** Low 58 bits of a world-qualified cube key: the cube key itself. */
    private static final long MASK58 = 288230376151711743L;

    /** Settings and lookups for one fold. */
    record Cfg(Settings.Construction c, Set<String> hidden, LocalDate date, Map<String, Integer> keyInfo,
            Map<String, Long> slimeSeeds, Map<Integer, KindDesk.Ask> ai, Map<String, List<String>> mobAdds) {
        /**
         * With this form seed() always returns null because the slime seed map is empty, and the
         * AI and mob maps are empty too.
         */
        Cfg(Settings.Construction c, Set<String> hidden, LocalDate date, Map<String, Integer> keyInfo) {
            this(c, hidden, date, keyInfo, Map.of());
        }

        Cfg(Settings.Construction c, Set<String> hidden, LocalDate date, Map<String, Integer> keyInfo,
                Map<String, Long> slimeSeeds) {
            // Empty AI answers mean the AI branch in rest is never taken, so kinds come only from
            // staff labels, earlier AI kinds kept on the site, or deduction.
            this(c, hidden, date, keyInfo, slimeSeeds, Map.of(), Map.of());
        }

        int info(String key) {
            // Keys missing from keyInfo fall back to the fixed flag value 5, which KeyRules.cls
            // and every bit test then read like a real entry.
            return keyInfo.getOrDefault(key, 5);
        }

        /** The slime seed of a world by its index, or null if none is known. */
        Long seed(SiteIndex index, int world) {
            // Linear scan of the world-name map; the first name whose index matches picks the
            // seed, so a world that is known but has no seed also gives null.
            for (var e : index.worlds.entrySet()) {
                if (e.getValue() == world) return slimeSeeds.get(e.getKey());
            }
            return null;
        }
    }

    /** One fold's contribution to one cube. */
    static final class DC {
        /**
         * Every map starts null and is created on first use by inc, so a cube touched in one way
         * carries only the maps it needs; add and sum accept null. Keys are player ids, except
         * loss (keyed by cause) and mats (keyed by block key, with signed counts).
         */
        HashMap<String, Integer> placed, all, real, add, take, selfBreak, ownTnt, loss, mats;
        HashMap<String, HashMap<String, Integer>> knock;       // breaker -> owner -> owner's blocks they broke
        /**
         * Block-layer placements that did not fit under the 64-per-cube cap; the other layers drop
         * their overflow without counting it.
         */
        int clamped;
        /**
         * yMin and yMax start inverted, so yMin <= yMax holds only once a player line recorded a
         * height range; rest checks exactly that before widening the site's range.
         */
        int yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE, air, wb;
        /**
         * Set when today's fold created the Cube, which keeps the cube out of SD.touchedOld.
         */
        boolean created;
    }

    /** Untracked blocks from one line: its dominant cube, the amount, and the cubes it reached. */
    record Ag(long dom, int ag, long[] refs) {}

    /**
     * Per-site sum of the DC records of all the site's cubes touched today; unlike DC every map
     * exists from the start, so the decision code can call getOrDefault without null checks.
     */
    static final class SD {
        final HashMap<String, Integer> placed = new HashMap<>(), all = new HashMap<>(), real = new HashMap<>(),
                add = new HashMap<>(), take = new HashMap<>(), selfBreak = new HashMap<>(), ownTnt = new HashMap<>(),
                loss = new HashMap<>(), mats = new HashMap<>();
        final HashMap<String, HashMap<String, Integer>> knock = new HashMap<>();
        /** breaker → cubes of THIS site where they broke blocks */
        final HashMap<String, Set<Long>> breakCubes = new HashMap<>();
        /**
         * Cause to {world-qualified cube key, blocks} for the cube that lost the most to that
         * cause; used to place an alert.
         */
        final HashMap<String, long[]> lossAt = new HashMap<>();
        /**
         * touched counts today's cubes on the site and touchedOld those that existed before today;
         * the renovated test needs at least seven in ten to be old.
         */
        int clamped, touched, touchedOld;
    }

    /** A finding that is not printed; {@code where} is an optional location line. */
    record Alert(int kind, String text, String where) {
        /**
         * rest raises kind 1 for a non-crew breaker, 2 for a breaker who also placed, 3 for a
         * co-builder breaking a crew mate's blocks, and 4 for a big loss with no player on record.
         */
        Alert(int kind, String text) { this(kind, text, null); }
    }

    /** One blotter line: breaker name, owner name, blocks broken and the kind label. */
    record Blot(String by, String to, int n, String x) {}

    /** Everything the fold DECIDED about one site, awaiting the final assembly. */
    static final class Out {
        /**
         * Shape and material figures computed by metrics over the site's live cubes after today's
         * fold.
         */
        Kinds.M m;
        /**
         * status ends as "new", "growing", "renovated", "self_demolished" or null; the later tests
         * in rest override the earlier ones.
         */
        String suppressed, confidence, status;
        /**
         * startNet is the site's block count before today (0 for a site founded today) and
         * netToday the signed change against it; milestoneToday is the largest milestone first
         * reached today, or 0.
         */
        int startNet, netToday, crewPlacedToday, partsToday, milestoneToday;
        boolean created, unretired, demolitionNow, leftOut, seeded;
        /**
         * Cause with the most blocks lost today; set only when those losses reach 10 blocks and
         * the site was not left out by an alert.
         */
        String incidentCause;
        int incidentBlocks;
        boolean incidentSelf;
        int selfTnt;
        /**
         * Set only together with incidentSelf, when the single crew member set off the only TNT
         * and TNT was the dominant cause.
         */
        String incidentBy;
        /**
         * Players who joined the crew of an already existing site today; always empty for a site
         * founded today.
         */
        List<String> newCrew = List.of();
        /** player id → today's net blocks on this site */
        LinkedHashMap<String, Integer> netBy = new LinkedHashMap<>();
    }

    static final class Result {
        /**
         * Keyed by site id in a TreeMap, so decisions come out in ascending id order; rest removes
         * the entries of sites it forgets.
         */
        final TreeMap<Integer, Out> out = new TreeMap<>();
        final List<Alert> alerts = new ArrayList<>();
        final List<String> newNames = new ArrayList<>(), clearedNames = new ArrayList<>();
        final List<Blot> blotter = new ArrayList<>();
        /** breaker name and owner name for each break of someone else's blocks */
        final List<List<String>> dropMinedAt = new ArrayList<>();
        /** player id → display name */
        final Map<String, String> names = new HashMap<>();
        /**
         * Counts only lines that reach the counting stage: production lines and lines of forgotten
         * or hidden players are not included.
         */
        int lines;
    }

    /** Run the whole replay over one day's lines. */
    static Result run(SiteIndex index, Prefs prefs, Iterable<RawLine.Line> lines, List<RawLine.Request> requests, Cfg cfg) {
        // The requests are needed up front because forget requests decide which lines add drops.
        var replay = new Replay(index, prefs, requests, cfg);
        for (var line : lines) replay.add(line);
        return replay.finish();
    }

    // ── the fold ─────────────────────────────────────────────────

    /**
     * The replay for one day: lines are added one at a time, then {@link #finish} runs the ending.
     *
     * <p>Single-use: a second call to {@link #finish}, or adding after it, throws.
     */
    static final class Replay {
        private final SiteIndex index;
        private final Prefs prefs;
        private final List<RawLine.Request> requests;
        private final Cfg cfg;
        private final Result result = new Result();
        /**
         * today is the ISO yyyy-mm-dd form, so later string comparisons against other stored dates
         * order them by day.
         */
        private final String today;
        /**
         * Ids with a forget request today; their lines are dropped in add even though the forget
         * itself runs only in rest.
         */
        private final Set<String> forgot = new HashSet<>();
        /**
         * Keyed by the world-qualified cube key (world index above bit 58), so cubes of different
         * worlds never share an entry.
         */
        private final HashMap<Long, DC> dayCounts = new HashMap<>();
        /**
         * Untracked-block records from player lines, consumed when rest sizes components that
         * touch no site.
         */
        private final List<Ag> aggregates = new ArrayList<>();
        /**
         * World-qualified keys of cubes placed by lines flagged apart; rest detaches them from
         * their old site and lets them join only each other.
         */
        private final Set<Long> apart = new HashSet<>();
        /** Shared instances for repeated strings. */
        private final HashMap<String, String> canonical = new HashMap<>();
        /**
         * Guards both add and finish so the index is never folded after the ending has run.
         */
        private boolean finished;
        /** The date production lines are filed under; defaults to the fold date, {@link #file} changes it. */
        private String rawDate;

        Replay(SiteIndex index, Prefs prefs, List<RawLine.Request> requests, Cfg cfg) {
            this.index = index;
            this.prefs = prefs;
            this.requests = requests;
            this.cfg = cfg;
            // rawDate starts equal to the fold date and changes only through file.
            this.today = this.rawDate = cfg.date().toString();
            // Requests are matched by the player id's string form, the same form canon uses for
            // line players.
            for (var rq : requests)
                if (rq.op().equals("forget")) forgot.add(rq.player().toString());
            // Seed names from saved prefs, then from the site records.
            for (var e : prefs.players.entrySet()) if (e.getValue().name != null) result.names.put(e.getKey(), e.getValue().name);
            // Prefs names go in first, site records only fill gaps, and every counted line later
            // overwrites with the name it carries, so the freshest name wins.
            for (var site : index.sites.values())
                for (var w : site.players.entrySet()) result.names.putIfAbsent(w.getKey(), w.getValue().name);
        }

        /** Run the ending and hand back the day's result. Throws on a second call. */
        Result finish() {
            // The ending mutates the index and prefs, so a second run would apply the day twice.
            if (finished) throw new IllegalStateException("fold already finished");
            finished = true;
            // Everything gathered by add is handed over as is; rest mutates the index and prefs
            // and fills result.
            return Fold.rest(index, prefs, requests, cfg, result, today, dayCounts, aggregates, apart);
        }

        /** File the lines added NEXT under {@code rawDate}. */
        void file(String rawDate) { this.rawDate = rawDate; }

        private String canon(String s) {
            // Interns ids, causes and block keys so the many small maps share one String per
            // value; the first instance seen is kept and returned from then on.
            var prior = canonical.putIfAbsent(s, s);
            return prior == null ? s : prior;
        }

        /** Fold one line into the day's counts. */
        void add(RawLine.Line l) {
            // Production lines skip the per-cell counting below: each entry adds its deaths to the
            // named site under rawDate, not the fold date.
            if (finished) throw new IllegalStateException("fold already finished");
            if (l.k() == 'f') {
                // Production lines name their site directly; they are filed under the raw date.
                for (var p : l.f()) {
                    // The line may name a site that has since been merged, so live follows the
                    // alias chain to the site that holds the data.
                    var prodSite = index.sites.get(Fold.live(index, p.site()));
                    // Deaths for a site that no longer exists, or never did, are dropped.
                    if (prodSite == null) continue;
                    prodSite.mobsDied = Production.add(prodSite.mobsDied, rawDate, p.died());
                }
                return;
            }
            // Lines without a player leave player null; every place below that uses player runs
            // only for player lines ('p') or checks for null first.
            var player = l.player() == null ? null : canon(l.player().toString());
            // Lines of forgotten or hidden players are dropped before anything is counted.
            if (l.k() == 'p' && (forgot.contains(player) || cfg.hidden().contains(l.name().toLowerCase(Locale.ROOT)))) return;
            result.lines++;
            // The name on the line replaces any earlier one, so the result carries each player's
            // latest display name.
            if (player != null) result.names.put(player, l.name());
            var wid = index.world(l.world().toString());
            // cubes is that world's map from local cube key to Cube; every change below edits it
            // in place.
            var cubes = index.cubes.get(wid);
            // The cube with the most change on this line takes its materials and aggregates.
            long cubeKeyOf = -1;
            int bestVol = 0;
            // Picks the cell with the largest change: the three absolute axis deltas plus the hand
            // count. Example: d of +5 on axis 0 and -3 on axis 2 with g of 1 gives 9. The strict >
            // keeps the earlier cell on a tie, and cubeKeyOf stays -1 when every cell is zero.
            for (int cell = 0; cell < 64; cell++) {
                int vol = Math.abs(l.d()[cell]) + Math.abs(l.d()[64 + cell]) + Math.abs(l.d()[128 + cell]) + l.g()[cell];
                if (vol > bestVol) { bestVol = vol; cubeKeyOf = SiteIndex.cubeOf(l.cx(), l.sy(), l.cz(), cell); }
            }
            var by = l.by() == null ? null : canon(l.by().toString());
            if (by != null && forgot.contains(by)) by = null;       // a forgotten player is never named as the cause

            // Pass 0 books the hand counts (g) against the block layer; pass 1 books the per-axis deltas (d).
            for (int pass = 0; pass < 2; pass++)
            for (int a = 0; a < 3; a++) for (int cell = 0; cell < 64; cell++) {
                var d = pass == 1 ? l.d()[a * 64 + cell] : a == 0 ? -l.g()[cell] : 0;
                if (d == 0) continue;
                long ck = SiteIndex.cubeOf(l.cx(), l.sy(), l.cz(), cell);
                // World index shifted above the 58-bit cube key: the form dayCounts, apart and the
                // union-find all use.
                long dayCube = (long) wid << 58 | ck;
                var c = cubes.get(ck);
                if (d > 0) {
                    // Only player lines place blocks.
                    if (l.k() != 'p') continue;
                    var day = dayCounts.computeIfAbsent(dayCube, k -> new DC());
                    // A cube is created even if the placement will not fit, and the day record
                    // marks it as created.
                    if (c == null) { c = new Cube(); cubes.put(ck, c); day.created = true; }
                    if (l.apart()) apart.add(dayCube);
                    // Example: c.n() is 60 and d is 10, so fit is 4; on axis 0 the other 6 go to
                    // clamped. Once c.n() reaches 64, fit is 0.
                    int fit = Math.min(d, Math.max(0, 64 - c.n()));   // a cube holds at most 64
                    if (a == 0) {
                        c.b += fit;
                        day.clamped += d - fit;
                        // placed counts the raw block-layer delta, clamped or not; add below
                        // counts only what fit.
                        day.placed = inc(day.placed, player, d);
                    }
                    else if (a == 1) c.l += fit; else c.p += fit;
                    // Ownership goes to the first player whose blocks actually fit, so a placement
                    // fully lost to the cap claims nothing.
                    if (c.own == null && fit > 0) c.own = player;   // the first placer owns the cube
                    // The other-placer tally covers only axes 0 and 1; axis 2 placements by others
                    // are not tracked, so they can only be blamed on the owner.
                    if (a < 2 && fit > 0 && !player.equals(c.own)) {
                        if (c.o == null) c.o = new HashMap<>();
                        c.o.merge(player, fit, Integer::sum);
                    }
                    // c.t stamps the last day the cube changed; rest drops cubes without a site
                    // once this is over a week old.
                    c.t = today;
                    // add counts fitted blocks, so a player's net in rest (add minus take) follows
                    // what the cube really holds.
                    day.add = inc(day.add, player, fit);
                    day.all = inc(day.all, player, d);   // everything placed, clamped or not
                    continue;
                }
                // Removals from a missing cube, or from an axis already at zero, change nothing.
                var down = c == null ? 0 : a == 0 ? c.b : a == 1 ? c.l : c.p;
                if (down <= 0) continue;
                // Capped at what the axis holds: a delta of -10 on a block layer of 4 takes 4.
                int take = Math.min(-d, down);
                if (pass == 0) {
                    // A hand break only takes off blocks the breaker placed.
                    if (l.k() != 'p') continue;
                    // The owner can take any of the cube's blocks; anyone else only up to their
                    // tally, which theirs also lowers. A hand break of someone else's blocks is
                    // ignored here and handled in pass 1.
                    int mine = player.equals(c.own) ? take : theirs(c, player, take);
                    if (mine != 0) {
                        c.b -= mine;
                        c.t = today;
                        var day = dayCounts.computeIfAbsent(dayCube, k -> new DC());
                        day.take = inc(day.take, player, mine);
                        day.selfBreak = inc(day.selfBreak, player, mine);
                        trim(c);
                    }
                    continue;
                }
                // PASS 1: book the removal on its axis, then credit or blame it.
                if (a == 0) c.b -= take; else if (a == 1) c.l -= take; else c.p -= take;
                c.t = today;
                var day = dayCounts.computeIfAbsent(dayCube, k -> new DC());
                // For a player line the whole removal counts as the player's take; the part from
                // their own blocks is selfBreak and the rest is booked against the owner. On a
                // cube with no owner, the rest is booked nowhere.
                if (l.k() == 'p') {
                    day.take = inc(day.take, player, take);
                    if (a < 2) {
                        int mine = player.equals(c.own) ? take : theirs(c, player, take);
                        if (mine > 0) day.selfBreak = inc(day.selfBreak, player, mine);
                        if (take > mine && c.own != null) knock(day, player, c.own, take - mine);
                    }
                } else if (!l.cause().equals("summon")) {
                    // A player behind the damage answers for it; without one it is a loss by cause.
                    if (by != null && a < 2) {
                        int mine = by.equals(c.own) ? take : theirs(c, by, take);
                        if (mine > 0) day.ownTnt = inc(day.ownTnt, by, mine);
                        if (take > mine && c.own != null) knock(day, by, c.own, take - mine);
                    } else if (by == null) {
                        // Only damage with no player behind it becomes a loss, keyed by its cause.
                        day.loss = inc(day.loss, canon(l.cause()), take);
                    }
                }
                // Tallies are trimmed after every removal on axes 0 and 1, so no other placer
                // keeps a tally larger than the cube's block and layer counts.
                if (a < 2) trim(c);
            }
            if (cubeKeyOf < 0) return;   // no cell changed
            // Materials and aggregates go to the dominant cube only, even when the line touched
            // several cubes.
            long dayCube = (long) wid << 58 | cubeKeyOf;
            var day = dayCounts.computeIfAbsent(dayCube, k -> new DC());
            for (var m : l.m().entrySet()) {
                // Material counts are signed and booked for every line kind; the real-block tally
                // below takes only positive counts from lines with a player.
                day.mats = inc(day.mats, canon(m.getKey()), m.getValue());
                // Real blocks: class 5 keys without the 0x10 flag.
                int flags = cfg.info(m.getKey());
                if (player != null && m.getValue() > 0 && KeyRules.cls(flags) == 5 && (flags & 0x10) == 0)
                    day.real = inc(day.real, player, m.getValue());
            }
            if (l.k() == 'p') {
                // A negative y0 means the line recorded no height range; otherwise the section
                // index times 16 plus the offsets gives absolute heights.
                if (l.y0() >= 0) {
                    day.yMin = Math.min(day.yMin, l.sy() * 16 + l.y0());
                    day.yMax = Math.max(day.yMax, l.sy() * 16 + l.y1());
                }
                day.air += l.air();
                day.wb += l.wb();
                // Untracked blocks are kept with the world-qualified keys of every cube they
                // reached, so rest can later tell how much fell on empty or unknown cubes.
                if (l.ag() > 0) {
                    long[] refs = new long[l.agc().size()];
                    for (int i = 0; i < refs.length; i++) {
                        var cc = l.agc().get(i);
                        refs[i] = (long) wid << 58 | SiteIndex.cubeOf(cc[0], cc[1], cc[2], cc[3]);
                    }
                    aggregates.add(new Ag(dayCube, l.ag(), refs));
                }
            }
        }
    }

    /**
     * Creates the map lazily with room for two entries; callers must store the returned map,
     * because the passed-in one may be null.
     */
    private static HashMap<String, Integer> inc(HashMap<String, Integer> m, String k, int v) {
        if (m == null) m = new HashMap<>(2);
        m.merge(k, v, Integer::sum);
        return m;
    }

    /** Records that {@code by} broke {@code v} of {@code own}'s blocks in one cube. */
    private static void knock(DC dc, String by, String own, int v) {
        // Breaker to owner to count; nested maps are made on first use like the flat ones.
        if (dc.knock == null) dc.knock = new HashMap<>(2);
        dc.knock.computeIfAbsent(by, k -> new HashMap<>(2)).merge(own, v, Integer::sum);
    }

    /**
     * The ending, in a fixed order: detach apart cubes, group today's cubes into components and
     * resolve each to a new, merged or existing site, sum the day per site, rebuild crews, apply
     * player requests then site requests, handle pending secrets and the register, decide per
     * site, and finally drop forgotten sites and stale loose cubes. Later steps read what earlier
     * ones wrote: decisions need the final site of every cube and the new crews.
     */
    private static Result rest(SiteIndex index, Prefs prefs, List<RawLine.Request> requests, Cfg cfg, Result result, String today,
        HashMap<Long, DC> dayCellCube, List<Ag> aggs, Set<Long> apart) {
        // 0. cubes placed apart leave their old site; remember it in case they found no new one
        var aloneOf = new HashMap<Long, Integer>();                    // cube key → site it was split out of
        // An apart cube leaves its site unless that site is itself apart; a positive old site id
        // is remembered so the cube can go back if it founds nothing.
        for (long ck : apart) {
            var c = Fold.cube(index, ck);
            if (c != null && !apartSite(index, c.site)) {
                if (c.site > 0) aloneOf.put(ck, c.site);
                c.site = 0;
            }
        }

        // ── sites: connected components ─────────────────────────
        // 1. flood-fill from today's non-empty cubes through existing neighbours up to two cubes away
        var seenParent = new HashMap<Long, Long>();               // cube -> parent (union-find over component)
        var stack = new ArrayDeque<Long>();
        var queued = new HashSet<Long>();
        // Seeds are today's non-empty cubes; queued keeps each cube from entering the queue twice.
        for (var ck : dayCellCube.keySet()) {
            var c = Fold.cube(index, ck);
            if (c != null && c.n() > 0 && queued.add(ck)) stack.add(ck);
        }
        // ArrayDeque.poll takes from the head and add appends to the tail, so the walk goes
        // breadth-first; the order does not change which components form.
        while (!stack.isEmpty()) {
            long ck = stack.poll();
            seenParent.putIfAbsent(ck, ck);
            int wid = (int) (ck >>> 58);
            long local = ck & MASK58;
            var c = index.cubes.get(wid).get(local);
            int x = SiteIndex.sx(local), y = SiteIndex.sy(local), z = SiteIndex.sz(local);
            // Scans the 5 x 5 x 5 block of neighbours around the cube, skipping the cube itself.
            for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                long nk = SiteIndex.cubeKey(x + dx, y + dy, z + dz);
                var n = index.cubes.get(wid).get(nk);
                // Empty cubes still join when they belong to a site, so an emptied cube can keep
                // bridging a build.
                if (n == null || n.n() == 0 && n.site == 0) continue;
                // The largest of the three offsets: 1 for touching neighbours and 2 for those one
                // cube further out.
                int reach = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
                // Cubes two steps away join only when they have the same owner.
                if (reach == 2 && !Objects.equals(n.own, c.own)) continue;
                long neighbour = (long) wid << 58 | nk;   // union-find is keyed world-qualified
                // Cubes placed apart only join each other.
                if (apart.contains(ck) != apart.contains(neighbour)) continue;
                seenParent.putIfAbsent(neighbour, neighbour);
                union(seenParent, ck, neighbour);
                // Only non-empty cubes with no site are expanded from; cubes already on a site
                // join the component but do not spread it, so a walk never crawls through a whole
                // existing site.
                if (n.site == 0 && n.n() > 0 && queued.add(neighbour)) stack.add(neighbour);
            }
        }
        // 2. group components, resolve each to a site
        var comps = new HashMap<Long, List<Long>>();
        // Every cube the walk reached is grouped under its union-find root.
        for (long ck : seenParent.keySet()) comps.computeIfAbsent(find(seenParent, ck), k -> new ArrayList<>()).add(ck);
        var aggsByCube = new HashMap<Long, List<Ag>>();
        // Aggregates are grouped by their dominant cube so each component can collect its own.
        for (var ag : aggs) aggsByCube.computeIfAbsent(ag.dom(), k -> new ArrayList<>()).add(ag);
        var merged = new HashMap<Integer, Integer>();
        var created = new HashSet<Integer>();
        for (var comp : comps.values()) {
            var touched = new TreeSet<Integer>();
            for (long ck : comp) {
                var c = Fold.cube(index, ck);
                // Old site ids are followed to their live site; the TreeSet keeps them in
                // ascending order for the target choice below.
                if (c.site > 0) touched.add(live(index, c.site));
            }
            if (touched.isEmpty()) {
                var ownSums = new HashMap<Long, Double>();
                int n = 0, placedSum = 0;
                double size = 0;
                for (long ck : comp) {
                    var c = Fold.cube(index, ck);
                    n += c.n();
                    // placedSum adds counts carried on the cube from earlier folds (pb) to today's
                    // block-layer placements.
                    placedSum += c.pb + sum(dayCellCube.get(ck) == null ? null : dayCellCube.get(ck).placed);
                    size += c.u;
                }
                // Each aggregate adds the part of its blocks that fell on empty or unknown cubes,
                // both to the component size and to its dominant cube's share.
                for (long ck : comp) for (var ag : aggsByCube.getOrDefault(ck, List.of())) {
                    double s = untrackedShare(index, ag);
                    size += s;
                    ownSums.merge(ck, s, Double::sum);
                }
                // A component with at least 16 blocks founds a new site.
                if (n >= 16) {
                    var s = new Site();
                    s.id = index.nextSite++;
                    // The world index is read from the high bits of the first cube's key; all
                    // cubes of a component share one world.
                    s.world = (int) (comp.get(0) >>> 58);
                    s.created = today;
                    s.lastGrowth = today;
                    // "existing": at least a quarter of what was placed came untracked
                    s.existing = placedSum >= 16 && size * 4 >= placedSum;
                    s.apart = comp.stream().anyMatch(apart::contains);
                    index.sites.put(s.id, s);
                    created.add(s.id);
                    // Cubes of the new site drop their pre-site counters, which now live in the
                    // site's own figures.
                    for (long ck : comp) {
                        var c = Fold.cube(index, ck);
                        c.site = s.id;
                        c.pb = 0;
                        c.u = 0;
                    }
                    continue;
                }
                // Too small for a site: return split-off cubes to their site, else keep counting on the cube.
                for (long ck : comp) {
                    var c = Fold.cube(index, ck);
                    if (aloneOf.containsKey(ck)) c.site = aloneOf.get(ck);
                    else {
                        c.pb += sum(dayCellCube.get(ck) == null ? null : dayCellCube.get(ck).placed);
                        c.u += (int) Math.round(ownSums.getOrDefault(ck, 0.0));
                    }
                }
                continue;
            }
            // The component touches sites: merge them into the first live one that is not apart.
            var targets = new TreeSet<Integer>(touched);
            targets.removeIf(tid -> apartSite(index, tid));
            if (targets.isEmpty()) targets.add(touched.first());
            // The lowest non-retired target wins; if all are retired, the lowest target id.
            int sid = targets.stream().filter(tid -> index.sites.get(tid) != null && !index.sites.get(tid).retired).findFirst().orElse(targets.first());
            // Every other target is folded into the winner and recorded so cubes pointing at it
            // can be redirected afterwards.
            for (int other : targets) if (other != sid) {
                mergeInto(index.sites.get(sid), index.sites.get(other));
                merged.put(other, sid);
            }
            for (long ck : comp) {
                var c = Fold.cube(index, ck);
                var livePrior = c.site > 0 ? live(index, c.site) : 0;
                // A cube of a different apart site stays where it is, even inside this component.
                if (livePrior > 0 && livePrior != sid && apartSite(index, livePrior)) continue;
                c.site = sid;
                c.pb = 0;    // the pre-site counters are used up once the cube joins a site
                c.u = 0;
            }
        }
        // merged sites are aliases now; point every cube at the live site
        if (!merged.isEmpty()) for (var wcubes : index.cubes) for (var c : wcubes.values())
            if (c.site > 0) c.site = live(index, c.site);

        // 3. sum today's cube counts per site
        var perCube = new HashMap<Integer, SD>();
        // Runs after the merges, so each day record lands on its cube's final site.
        for (var e : dayCellCube.entrySet()) {
            var c = Fold.cube(index, e.getKey());
            if (c == null || c.site == 0) continue;  // only cubes that belong to a site count
            var sd = perCube.computeIfAbsent(c.site, i -> new SD());
            var dc = e.getValue();
            sd.touched++;
            if (!dc.created) sd.touchedOld++;  // the cube existed before today
            add(sd.placed, dc.placed);
            add(sd.all, dc.all);
            add(sd.real, dc.real);
            add(sd.add, dc.add);
            add(sd.take, dc.take);
            add(sd.selfBreak, dc.selfBreak);
            add(sd.ownTnt, dc.ownTnt);
            add(sd.loss, dc.loss);
            add(sd.mats, dc.mats);
            // Example: two cubes each lost 12 to fire; the one with the lower key is kept.
            if (dc.loss != null) for (var le : dc.loss.entrySet()) {
                // Keep the cube with the largest loss per cause; ties go to the lower cube key.
                var prior = sd.lossAt.get(le.getKey());
                if (prior == null || le.getValue() > prior[1] || le.getValue() == prior[1] && e.getKey() < prior[0])
                    sd.lossAt.put(le.getKey(), new long[]{e.getKey(), le.getValue()});
            }
            // breakCubes collects every cube where a player broke other players' blocks or their
            // own, for the renovation test.
            if (dc.knock != null) for (var ke : dc.knock.entrySet()) {
                add(sd.knock.computeIfAbsent(ke.getKey(), k -> new HashMap<>()), ke.getValue());
                sd.breakCubes.computeIfAbsent(ke.getKey(), k -> new HashSet<>()).add(e.getKey());
            }
            if (dc.selfBreak != null) for (var tk : dc.selfBreak.keySet())
                sd.breakCubes.computeIfAbsent(tk, k -> new HashSet<>()).add(e.getKey());
            sd.clamped += dc.clamped;
            var s = index.sites.get(c.site);
            // The site's height range only widens, and only from cubes that recorded a range
            // today.
            if (dc.yMin <= dc.yMax) { s.yMin = Math.min(s.yMin, dc.yMin); s.yMax = Math.max(s.yMax, dc.yMax); }
            s.air += dc.air;
            s.wb += dc.wb;
        }
        for (var e : perCube.entrySet()) {
            var s = index.sites.get(e.getKey());
            var sd = e.getValue();
            // Anyone who placed, took or had blocks fit today gets a Who record on the site.
            var champions = new HashSet<>(sd.placed.keySet()); champions.addAll(sd.take.keySet()); champions.addAll(sd.add.keySet());
            for (var ck : champions) {
                var who = s.players.computeIfAbsent(ck, k -> new Who());
                who.name = result.names.getOrDefault(ck, who.name);
                // placed adds everything placed on any axis, clamped or not, while net adds fitted
                // blocks minus taken ones.
                who.placed += sd.all.getOrDefault(ck, 0);
                who.real += sd.real.getOrDefault(ck, 0);
                who.broken += sd.take.getOrDefault(ck, 0);
                who.net += sd.add.getOrDefault(ck, 0) - sd.take.getOrDefault(ck, 0);
            }
            for (var me : sd.mats.entrySet()) s.mats.merge(me.getKey(), me.getValue(), Integer::sum);
            s.clamped += sd.clamped;
        }

        // Recompute the crew of every touched site and note who joined an existing one.
        var newCrewBySite = new HashMap<Integer, List<String>>();
        // Only live sites touched today get a new crew; the rest keep theirs.
        for (var s : index.sites.values()) {
            if (s.aliasOf != null || !perCube.containsKey(s.id)) continue;
            var before = s.crew;
            var crew = crew(s, created.contains(s.id), cfg.hidden());
            var added = new ArrayList<String>();
            // A site founded today reports no newcomers, since everyone on it is new.
            if (!created.contains(s.id)) for (var w : crew) if (!before.contains(w)) added.add(w);
            newCrewBySite.put(s.id, added);
            s.crew = crew;
        }
        for (var rq : requests) {
            var pp = prefs.get(rq.player().toString());
            switch (rq.op()) {
                // Requests run in order, so the last privacy request of the day is the one kept.
                case "public", "private" -> pp.level = rq.op();   // the last request wins
                case "forget" -> forget(index, prefs, rq.player().toString());
                case "noticed" -> {
                    // Dates compare as ISO strings, so the earliest notice date is kept.
                    if (rq.date() != null && (pp.noticed == null || rq.date().compareTo(pp.noticed) < 0)) pp.noticed = rq.date();
                }
                default -> {
                }
            }
        }
        // Site requests: secrets, names, kinds and completion.
        int namesToday = 0;
        for (var rq : requests) {
            var wq = rq.player().toString();
            // Player-level requests were handled above; only site-level ones go on.
            if (!Set.of("secret", "unsecret", "name", "name_clear", "kind", "done", "sign").contains(rq.op())) continue;
            // Signs, and secrets sent with a position, resolve only by that position.
            boolean secretOp = rq.op().equals("secret") || rq.op().equals("unsecret");
            // Signs and positioned secrets resolve only at their position; every other request
            // falls back to the requester's most recently grown build.
            var s = rq.op().equals("sign") ? Fold.at(index, rq.world(), rq.cube(), wq)
                    : secretOp && rq.cube() != null ? Fold.at(index, rq.world(), rq.cube(), wq)
                    : resolve(index, rq, wq);
            // Any earlier pending request of the same player within one cube of this position is
            // dropped for both secret and unsecret, and a new one is filed only for an unresolved
            // secret.
            if (secretOp && rq.cube() != null && rq.world() != null) {
                // A secret that finds no site yet waits as a pending request at its position.
                var wid = index.worlds.get(rq.world().toString());
                // A world not yet known is registered through index.world, so the pending entry
                // gets a usable index.
                if (wid == null) wid = index.world(rq.world().toString());
                int widF = wid;
                index.pending.removeIf(p -> p.p.equals(wq) && p.w == widF && Fold.near(p.c, rq.cube()));
                if (s == null && rq.op().equals("secret")) {
                    var pr = new Pending();
                    pr.p = wq;
                    pr.w = widF;
                    pr.c = rq.cube();
                    pr.d = today;
                    index.pending.add(pr);
                }
            }
            if (s == null) continue;
            switch (rq.op()) {
                case "secret" -> {if (!s.secretBy.contains(wq)) s.secretBy.add(wq);}
                case "unsecret" -> s.secretBy.remove(wq);
                case "name", "sign" -> {
                    boolean signed = rq.op().equals("sign");
                    // Names must be enabled and carry a value; a sign also needs sign names
                    // enabled, an unnamed site and a requester who is not private.
                    if (!cfg.c().names() || rq.value() == null) break;
                    if (signed && (!cfg.c().signNames() || s.name != null || "private".equals(prefs.level(wq, cfg.c())))) break;
                    // A name may not match any known player name or a hidden name.
                    var taken = new HashSet<>(result.names.values());
                    taken.addAll(cfg.hidden());
                    var name = signed ? NameRules.signName(rq.value(), taken) : NameRules.check(rq.value(), taken, "clean");
                    // At most five names are set per fold; a name equal to the current one is not
                    // counted.
                    if (name == null || name.equals(s.name) || namesToday >= 5) break;
                    namesToday++;
                    s.name = name;
                    s.nameBy = wq;
                    // A name filed with an earlier date keeps that date; signs always date from today.
                    boolean backdated = !signed && rq.date() != null && rq.date().compareTo(today) < 0;
                    s.nameFrom = backdated ? rq.date() : today;
                    result.newNames.add("New build name: \"" + name + "\", " + (signed ? "from a sign by " : "filed by ")
                            + result.names.getOrDefault(wq, "a player") + " (" + permitText(s) + ", " + builders(s, result.names) + "). "
                            + (backdated ? "Owner-dated: printed from today. " : "Not printed today; it prints from the next paper. ")
                            + "/masthead construction clear-name " + name + " removes it.");
                }
                case "name_clear" -> {
                    if (s.name == null) break;
                    result.clearedNames.add("Build name cleared: \"" + s.name + "\" (" + permitText(s) + ", " + builders(s, result.names)
                            + ") was filed by " + result.names.getOrDefault(s.nameBy, "a player")
                            + " and cleared by " + result.names.getOrDefault(wq, "a player") + ".");
                    s.name = null;
                    s.nameBy = null;
                    s.nameFrom = null;
                }
                case "kind" -> {
                    if ("clear".equals(rq.value())) s.kindSet = null;
                    else if (Kinds.ALL.contains(rq.value())) s.kindSet = rq.value();
                }
                case "done" -> {
                    // continue moves to the next request, so a reported completion keeps its first
                    // completer.
                    if (s.done && s.doneReported) continue;  // a reported completion stays as it is
                    s.done = true;
                    s.doneBy = wq;
                }
                default -> {
                }
            }
        }

        // Pending secrets expire after forgetAfterDays.
        var pendingCutoff = cfg.date().minusDays(cfg.c().forgetAfterDays()).toString();
        index.pending.removeIf(pr -> pr.d == null || pr.d.compareTo(pendingCutoff) < 0);

        // Attach pending secrets to sites that now exist at their position.
        for (var it = index.pending.iterator(); it.hasNext();) {
            var pp = it.next();
            // A pending entry for a world index the index does not hold is skipped, not dropped.
            var s = pp.w < index.cubes.size() ? Fold.at(index, pp.w, pp.c, pp.p) : null;
            if (s == null) continue;
            if (!s.secretBy.contains(pp.p)) s.secretBy.add(pp.p);
            it.remove();
        }
        if (prefs.register != null) for (var s : index.sites.values()) {
            // Secret sites leave the register; rows from before the opening go by their builders too.
            var liveSite = index.sites.get(live(index, s.id));
            // preOpening is true for a site without an old permit created on or before the opening
            // date, and it is also true whenever surveyLost is set.
            boolean preOpening = s.oldPermit == null && s.created != null && prefs.opened != null && s.created.compareTo(prefs.opened) <= 0 || prefs.surveyLost != null;
            // Alias sites are checked through their live site, so rows under a merged site's
            // permit also leave once the survivor is secret.
            if (liveSite != null && !liveSite.secretBy.isEmpty()) prefs.register.removeIf(r -> Objects.equals(r.permit, s.permit) || Objects.equals(r.permit, s.oldPermit) || preOpening && r.builders != null && r.builders.stream().anyMatch(liveSite.crew::contains));
        }

        // ── decisions per site ────────────────────────────────────
        var sitesCubes = new HashMap<Integer, List<Long>>();
        for (int wid = 0; wid < index.cubes.size(); wid++)
            for (var e : index.cubes.get(wid).entrySet())
                if (e.getValue().site > 0) sitesCubes.computeIfAbsent(e.getValue().site, k -> new ArrayList<>()).add(e.getKey());
        var bigEnough = cfg.c().bigDemolitionBlocks();
        var bigPct = cfg.c().bigDemolitionPercent();
        for (var s : new ArrayList<>(index.sites.values())) {
            if (s.aliasOf != null) continue;
            var dec = new Out();
            result.out.put(s.id, dec);
            // Sites not touched today get an empty SD, so all of today's figures for them read as
            // zero.
            var sd = perCube.getOrDefault(s.id, new SD());
            dec.created = created.contains(s.id);
            dec.newCrew = newCrewBySite.getOrDefault(s.id, List.of());
            var slimeSeed = cfg.seed(index, s.world);
            dec.seeded = slimeSeed != null;
            dec.m = metrics(s, index.cubes.get(s.world), sitesCubes.getOrDefault(s.id, List.of()), cfg, slimeSeed);
            s.mobsDied = Production.keep7(s.mobsDied, cfg.date());   // keep the last seven days of deaths
            // yesterday holds the site's block count after today's lines, as computed by metrics.
            var yesterday = dec.m.n();
            // Example: s.net 500 and a count of 530 give a netToday of 30; a site founded today
            // starts from 0, so its whole count is today's.
            dec.startNet = dec.created ? 0 : s.net;
            dec.netToday = yesterday - dec.startNet;
            s.net = yesterday;
            // Each player's net change on this site today.
            for (var pe : s.players.keySet()) {
                var mine = sd.add.getOrDefault(pe, 0) - sd.take.getOrDefault(pe, 0);
                if (mine != 0) dec.netBy.put(pe, mine);
            }
            int placedYesterday = 0;
            // crewPlacedToday sums crew block-layer placements, while placedYesterday sums crew
            // placements on every axis and drives lastGrowth below.
            for (var pe : s.crew) {
                dec.crewPlacedToday += sd.placed.getOrDefault(pe, 0);
                placedYesterday += sd.all.getOrDefault(pe, 0);
            }
            dec.suppressed = Kinds.suppressed(dec.m, cfg.c().minBlocks());
            // Take the AI's answer if it was asked about the site as it stands now.
            int reKind = 0;
            var ask = cfg.ai().get(s.id);
            // KindDesk.same must confirm the answer was given for the current count and materials;
            // a staff label blocks it entirely. reKind 1 marks a first AI kind or one
            // KindDesk.shownByDeaths backs.
            if (ask != null && s.kindSet == null && KindDesk.same(ask, yesterday, s.mats)) {
                reKind = s.aiKind == null || KindDesk.shownByDeaths(ask, cfg.mobAdds()) ? 1 : 0;
                s.aiKind = ask.kind();
                s.aiConf = ask.confidence();
                s.aiNet = ask.net();
                s.aiTop5 = ask.top5();
                s.aiProd = ask.prod();
                s.aiAsked = today;
                s.aiList = ask.list();
            }
            if ("build".equals(s.kind)) s.kind = null;   // "build" is never kept as a kind
            var deduced = Kinds.kind(dec.m);
            // Priority: staff label, the kind of a retired site, the AI kind, the deduced kind,
            // then the fallback when deduction says "build".
            var ai = s.kindSet != null ? s.kindSet
                    : s.retired && s.kind != null ? s.kind  // a retired build stays what it was
                    : s.aiKind != null ? s.aiKind : !deduced.equals("build") ? deduced : Kinds.fallback(dec.m);
            // A permitted site takes a new kind only after seeing it twice; staff labels and fresh AI answers apply at once.
            boolean flipFlop = false;
            // With no staff label and no fresh AI answer, a site that has a kind and a permit
            // switches only when the same new kind comes up on two folds in a row. Example: kind
            // A, fold 1 says B, so B is pending; fold 2 says B again, so the kind becomes B with a
            // streak of 1 and flipFlop set. An unchanged kind raises the streak; without a permit
            // a change applies at once.
            if (s.kindSet == null && reKind == 0 || ai.equals(s.kind)) {
                if (s.kind != null && (s.permit != null || ai.equals(s.kind))) {
                    if (ai.equals(s.kind)) {
                        s.kindStreak++;
                        s.kindPending = null;
                    } else if (ai.equals(s.kindPending)) {
                        s.kind = ai;
                        s.kindStreak = 1;
                        s.kindPending = null;
                        flipFlop = true;
                    } else s.kindPending = ai;
                } else {
                    flipFlop = s.kind != null;
                    s.kind = ai;
                    s.kindStreak = 1;
                    s.kindPending = null;
                }
            } else {
                flipFlop = s.kind != null;
                s.kind = ai;
                s.kindStreak = 1;
                s.kindPending = null;
            }
            // Any switch today, or a kind still pending, lowers the confidence Kinds.confidence
            // reports.
            dec.confidence = s.kindSet != null ? "high"
                    : Kinds.confidence(dec.m, s.kind, s.aiKind, s.aiConf, s.kindStreak, flipFlop || s.kindPending != null);
            // The crew's breaks of their own blocks today.
            int selfBroke = 0;
            var demolitionCubes = new HashSet<Long>();
            for (var pe : s.crew) {
                selfBroke += sd.selfBreak.getOrDefault(pe, 0);
                if (sd.selfBreak.containsKey(pe)) demolitionCubes.addAll(sd.breakCubes.getOrDefault(pe, Set.of()));
                // crewBroke and crewBrokeOwn run across folds and feed the self-demolition test;
                // crewBroke also takes crew breaks of other players' blocks below.
                s.crewBroke += sd.selfBreak.getOrDefault(pe, 0) + sd.ownTnt.getOrDefault(pe, 0);
                s.crewBrokeOwn += sd.selfBreak.getOrDefault(pe, 0) + sd.ownTnt.getOrDefault(pe, 0);
            }
            // Breaks of other players' blocks: big ones become alerts, small ones may go to the blotter.
            for (var km : sd.knock.entrySet()) {
                var by = km.getKey();
                int v = 0;
                for (var vv : km.getValue().values()) v += vv;
                var crewMember = s.crew.contains(by);
                if (crewMember) s.crewBroke += v;                                  // crew breaks count at any size
                for (var ke : km.getValue().entrySet()) {
                    // Breaks under 20 blocks of one owner make no alert, blotter line or drop
                    // record.
                    if (ke.getValue() < 20) continue;
                    var mine = sd.real.getOrDefault(by, 0);
                    // Example: breaking 50 after placing 25 real blocks on the site today counts
                    // as helping; 24 does not.
                    var helps = mine * 2 >= ke.getValue();              // the breaker placed at least half as much as they broke
                    // Example: with bigDemolitionPercent 10 and a startNet of 1000, breaking 99 is
                    // minor when bigDemolitionBlocks is above 99, since 9900 is below 10000.
                    var minorKnock = ke.getValue() < bigEnough && ke.getValue() * 100L < (long) bigPct * dec.startNet;
                    var attacker = result.names.getOrDefault(by, "someone");
                    var owner = result.names.getOrDefault(ke.getKey(), "someone");
                    // With cross demolition off, only crew members' breaks of other players'
                    // blocks are looked at.
                    if (!crewMember && cfg.c().crossDemolition().equals("off")) continue;
                    result.dropMinedAt.add(List.of(attacker, owner));
                    if (helps) {
                        if (crewMember) {
                            // A crew member who helps has the break counted as crew self-breaking,
                            // for the renovation test.
                            selfBroke += ke.getValue();
                            demolitionCubes.addAll(sd.breakCubes.getOrDefault(by, Set.of()));
                        }
                        if (!minorKnock) {
                            result.alerts.add(new Alert(2, "Building check: " + attacker + " broke about " + round10(ke.getValue())
                                    + " and placed about " + round10(mine) + " blocks on a build " + owner + " made (may be helping). It was not printed."));
                            s.harmed = true;
                        }
                    } else if (crewMember) {
                        if (!minorKnock) {
                            result.alerts.add(new Alert(3, "Building check: " + attacker + " broke about " + round10(ke.getValue())
                                    + " blocks that co-builder " + owner + " placed on a shared build. Could be a redesign, could be a falling-out. It was not printed."));
                            s.harmed = true;
                            dec.leftOut = true;
                        }
                    } else if (!minorKnock) {
                        result.alerts.add(new Alert(1, "Building check: " + attacker + " broke about " + round10(ke.getValue())
                                + " blocks of a build " + owner + " made. " + attacker + " is not listed as a builder there, so this could be an accident, teamwork or griefing. It was not printed. Worth checking before saying anything."));
                        s.harmed = true;
                        dec.leftOut = true;
                    } else if (cfg.c().crossDemolition().equals("blotter")) {
                        s.harmed = true;
                        if (blotterOk(s, ke.getKey(), prefs, cfg)) result.blotter.add(new Blot(attacker, owner, ke.getValue(),
                                Kinds.display(Kinds.shown(s.kind, cfg.c().detail()))));
                    }
                }
            }
            int axeWork = 0;
            String dominant = null;
            int domV = 0;
            for (var le : sd.loss.entrySet()) {
                var blocks = le.getValue();
                // Unlike breaks by players, losses below 20 blocks are always minor here.
                var minorAttack = blocks < bigEnough && (blocks < 20 || blocks * 100L < (long) bigPct * dec.startNet);
                if (!le.getKey().equals("creeper") && !minorAttack) {
                    // A big loss with no player behind it is an alert, not news; creeper losses never are.
                    var place = lossWords(le.getKey());
                    // lossAt has an entry for every cause in sd.loss, since both were filled from
                    // the same cubes.
                    long posAt = sd.lossAt.get(le.getKey())[0];
                    // Positions come from cube coordinates times 4; a site with any secret gets no
                    // position.
                    var pinpoint = !s.secretBy.isEmpty() ? null
                            : permitText(s) + ": " + place + " near " + SiteIndex.sx(posAt) * 4 + " "
                                + SiteIndex.sy(posAt) * 4 + " " + SiteIndex.sz(posAt) * 4;
                    result.alerts.add(new Alert(4, "Building check: about " + round10(blocks) + " blocks of a build ("
                            + permitText(s) + ", " + builders(s, result.names) + ") were " + place
                            + ", with no player on record. It was not printed.", pinpoint));
                    s.harmed = true;
                    dec.leftOut = true;
                } else {
                    axeWork += blocks;
                    if (blocks > domV) {
                        domV = blocks;
                        dominant = le.getKey();
                    }
                }
            }
            // A player's TNT damage to their own blocks counts as the cause "tnt" in the incident
            // total.
            for (var te : sd.ownTnt.entrySet()) {
                axeWork += te.getValue();
                if (te.getValue() > domV) {
                    domV = te.getValue();
                    dominant = "tnt";
                }
            }
            // The incident names its player only if the sole crew member set off the only TNT.
            if (sd.ownTnt.size() == 1 && s.crew.size() == 1 && sd.ownTnt.containsKey(s.crew.get(0))) {
                dec.incidentSelf = true;
                dec.selfTnt = sd.ownTnt.get(dec.incidentBy = s.crew.get(0));
            }
            // Example: 6 blocks burned and 5 blown up give an axeWork of 11, so fire is named as
            // the cause with 11 blocks.
            if (axeWork >= 10 && !dec.leftOut) {
                dec.incidentCause = dominant;
                dec.incidentBlocks = axeWork;
            }
            if (dec.incidentSelf && !"tnt".equals(dominant)) { dec.incidentSelf = false; dec.incidentBy = null; }  // the name only with the TNT that caused it

            // stale holds for a site created before yesterday; the renovated status needs it.
            var stale = !dec.created && s.created != null && LocalDate.parse(s.created).isBefore(cfg.date().minusDays(1));
            // The status tests run in order and later ones override: renovated can replace
            // growing, and self-demolition replaces anything.
            if (dec.created && dec.suppressed == null) dec.status = "new";
            else if (dec.netToday >= 16) dec.status = "growing";
            // renovated: mostly old cubes, heavy crew rebuilding spread over several cubes
            if (stale && sd.touched > 0 && sd.touchedOld * 10 >= sd.touched * 7
                    && dec.crewPlacedToday >= 32 && selfBroke >= 16 && selfBroke * 4 >= dec.crewPlacedToday && demolitionCubes.size() >= 3) dec.status = "renovated";
            // self_demolished: the crew tore down most of a large build
            if (!s.retired && s.peakNet >= 200 && s.crewBroke * 2 >= s.peakNet && yesterday * 4 < s.peakNet) {
                dec.status = "self_demolished";
                s.retired = true;
                s.retiredOn = today;
                // The demolition story is only queued when most crew breaks were their own blocks,
                // nothing harmed the site and it was not told before.
                if (s.crewBrokeOwn * 2 >= s.crewBroke && !s.harmed && !s.demolitionReported) s.demolitionDue = true;
            }
            // MILESTONES is ascending, so when several are reached at once, all are recorded and
            // milestoneToday ends as the largest.
            if (dec.suppressed == null && !s.retired) for (var m : MILESTONES)
                if (yesterday >= m && !s.milestones.contains(m)) {
                    s.milestones.add(m);
                    dec.milestoneToday = m;
                }
            dec.partsToday = partsToday(sd.mats, cfg);
            // A retired site that grows again comes back.
            if (s.retired && !today.equals(s.retiredOn) && dec.netToday >= 16) {
                s.retired = false;
                s.retiredOn = null;
                s.peakNet = yesterday;
                s.lowFolds = 0;
                s.demolitionDue = false;
                s.demolitionReported = false;
                s.crewBroke = 0;
                s.crewBrokeOwn = 0;
                s.harmed = false;
                s.rebuild = s.permit != null;
                dec.unretired = true;
            }
            // A queued demolition is reported on a later fold, and only when the site did not come
            // back and was not harmed; the flag clears either way.
            if (s.demolitionDue && !today.equals(s.retiredOn)) {
                if (!dec.unretired && !s.harmed) dec.demolitionNow = true;
                s.demolitionDue = false;
            }
            // Three folds in a row below a quarter of the peak net retire a site.
            if (!s.retired) {
                // Example: with a peak of 400, a count below 100 on three folds in a row retires
                // the site; any fold at or above a quarter resets the run.
                if (s.peakNet > 0 && yesterday * 4 < s.peakNet) {
                    if (++s.lowFolds >= 3) {
                        s.retired = true;
                        s.retiredOn = today;
                    }
                } else
                    s.lowFolds = 0;
                // The peak is raised after the low test, so today's count cannot lift the peak
                // before it is compared.
                s.peakNet = Math.max(s.peakNet, yesterday);
            }
            // A site founded today also counts as grown when today's block-layer placements reach
            // 16.
            if (placedYesterday >= 16 || dec.created && sum(sd.placed) >= 16) s.lastGrowth = today;
            if (dec.netToday >= 16) s.days++;
            if (sd.touched > 0) {
                var h = new Hist();
                h.d = today;
                h.pl = sum(sd.placed);
                h.br = sum(sd.take);
                h.n = dec.netToday;   // signed
                s.history.add(h);
                // History keeps at most 60 entries, dropping the oldest first.
                if (s.history.size() > 60) s.history.remove(0);
            }
            // A new existing build is secret for crew members whose last forgotten site was secret.
            if (dec.created && s.existing) for (var ce : s.crew) {
                var pp = prefs.players.get(ce);
                if (pp != null && pp.secretNext) {
                    if (!s.secretBy.contains(ce)) s.secretBy.add(ce);
                    pp.secretNext = false;
                }
            }
        }
        // Sites with no growth for forgetAfterDays are dropped, with their cubes.
        var absent = new HashSet<Integer>();
        for (var s : new ArrayList<>(index.sites.values())) {
            if (s.aliasOf != null) continue;
            var last = s.lastGrowth != null ? s.lastGrowth : s.created;
            if (last != null && LocalDate.parse(last).plusDays(cfg.c().forgetAfterDays()).isBefore(cfg.date())) {
                // Players who kept this site secret have their next existing build made secret
                // when it is founded.
                for (var id : s.secretBy) prefs.get(id).secretNext = true;
                index.sites.remove(s.id);
                result.out.remove(s.id);
                absent.add(s.id);
            }
        }
        // Cubes of dropped sites go too, so they cannot found a site again from old counts.
        if (!absent.isEmpty()) for (var wmap : index.cubes) wmap.values().removeIf(c -> absent.contains(c.site));
        // Aliases whose chain now ends at a dropped site are removed as well.
        index.sites.values().removeIf(s -> s.aliasOf != null && index.sites.get(live(index, s.id)) == null);
        // Cubes outside any site go when empty or untouched for a week.
        var horizon = cfg.date().minusDays(7).toString();
        for (var wcubes : index.cubes) wcubes.values().removeIf(c ->
                c.site == 0 && (c.n() == 0 || c.t == null || c.t.compareTo(horizon) < 0));
        // Keep the latest names for the next fold.
        for (var e : result.names.entrySet()) if (prefs.players.containsKey(e.getKey())) prefs.players.get(e.getKey()).name = e.getValue();

        return result;
    }

    /** Blocks added today whose key carries a part flag (0x8140). */
    private static int partsToday(Map<String, Integer> mats, Cfg cfg) {
        int parts = 0;
        for (var me : mats.entrySet()) {
            int f = cfg.info(me.getKey());
            // Only positive counts are added, so blocks broken today lower nothing.
            if (me.getValue() > 0 && (f & 0x8140) != 0) parts += me.getValue();
        }
        return parts;
    }

    /**
     * The crew: players with at least 200 placed blocks or a tenth of all placements, never hidden names.
     * On an existing site with a crew, players outside it count only their real blocks.
     */
    static List<String> crew(Site s, boolean founding, Set<String> hidden) {
        // The pool counts every player's placements, negative ones as zero, including hidden
        // players.
        int pool = 0;
        for (var v : s.players.values()) pool += Math.max(0, v.placed);
        var out = new ArrayList<String>();
        for (var e : s.players.entrySet()) {
            var v = e.getValue();
            if (v.name != null && hidden.contains(v.name.toLowerCase(Locale.ROOT))) continue;
            // Example: with a pool of 1000, a player with 100 qualifies (100 times 10 reaches
            // 1000); 99 needs 200 unless the pool is smaller.
            int mine = founding || s.crew.isEmpty() || s.crew.contains(e.getKey()) ? v.placed : v.real;
            if (mine > 0 && (mine >= 200 || mine * 10L >= pool)) out.add(e.getKey());
        }
        return out;
    }

    /** The crew by name, sorted, for notes. */
    static String builders(Site s, Map<String, String> names) {
        var out = new ArrayList<String>();
        // Names come from the day's name map, then the site record, then "someone".
        for (var id : s.crew) out.add(names.getOrDefault(id, s.players.containsKey(id) ? s.players.get(id).name : "someone"));
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out.isEmpty() ? "no builders listed" : "builders " + String.join(", ", out);
    }

    static String permitText(Site s) {
        return s.permit == null ? "no permit yet" : "Permit #" + s.permit;
    }

    /** How blocks were lost to a cause, in words. */
    static String lossWords(String cause) {
        // Causes without a phrase are shown in parentheses after "lost".
        return switch (cause) {
            case "fire" -> "burned";
            case "tnt" -> "blown up by TNT";
            case "wither" -> "blown up by a wither";
            case "explosion" -> "blown up by an explosion";
            default -> "lost (" + cause + ")";
        };
    }

    /**
     * A blotter line needs a site without secrets whose crew and owner are all public and noticed
     * before yesterday.
     */
    private static boolean blotterOk(Site s, String owner, Prefs prefs, Cfg cfg) {
        // Any secret on the site keeps all blotter lines off it.
        if (!s.secretBy.isEmpty()) return false;
        var involved = new HashSet<>(s.crew);
        involved.add(owner);
        for (var k : involved) {
            var pp = prefs.players.get(k);
            // Every crew member and the owner must be public with a notice date before yesterday;
            // dates compare as ISO strings.
            if (!"public".equals(prefs.level(k, cfg.c())) || pp == null || pp.noticed == null || pp.noticed.compareTo(cfg.date().minusDays(1).toString()) >= 0) return false;
        }
        return true;
    }

    /** Resolve a build by the cube it was done at, else the requester's most recently grown build. */
    private static Site resolve(SiteIndex index, RawLine.Request q, String p) {
        // First a site next to the request's cube with the requester in its crew; otherwise the
        // live crew site with the latest lastGrowth, where a tie goes to the site seen last.
        var s = Fold.at(index, q.world(), q.cube(), p);
        if (s != null) return s;
        Site latest = null;
        for (var x : index.sites.values()) if (x.aliasOf == null && x.crew.contains(p)) {
            if (latest == null || String.valueOf(x.lastGrowth).compareTo(String.valueOf(latest.lastGrowth)) >= 0) latest = x;
        }
        return latest;
    }

    private static Site at(SiteIndex index, UUID world, Long raw, String p) {
        // A request without a world or cube, or naming an unknown world, resolves to nothing.
        if (world == null || raw == null) return null;
        var wid = index.worlds.get(world.toString());
        return wid == null ? null : Fold.at(index, wid, raw, p);
    }

    /** A site next to the cube that has {@code p} in its crew. */
    private static Site at(SiteIndex index, int wid, long raw, String p) {
        // Scans the 3 x 3 x 3 block of cubes around the position and returns the first live site
        // found whose crew includes the player.
        int sx = SiteIndex.sx(raw), sy = SiteIndex.sy(raw), z = SiteIndex.sz(raw);
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int zz = -1; zz <= 1; zz++) {
            var c = index.cubes.get(wid).get(SiteIndex.cubeKey(sx + x, sy + y, z + zz));
            if (c == null || c.site == 0) continue;
            var s = index.sites.get(Fold.live(index, c.site));
            if (s != null && s.crew.contains(p)) return s;
        }
        return null;
    }

    private static boolean near(long a, long b) {
        // True when the two cube keys are at most one cube apart on every axis.
        return Math.abs(SiteIndex.sx(a) - SiteIndex.sx(b)) <= 1 && Math.abs(SiteIndex.sy(a) - SiteIndex.sy(b)) <= 1 && Math.abs(SiteIndex.sz(a) - SiteIndex.sz(b)) <= 1;
    }

    /**
     * Removes a player from cubes, sites, pending secrets and the register, recounts the sites they
     * touched, and resets their prefs to private.
     */
    static void forget(SiteIndex index, Prefs prefs, String p) {
        // from collects every site the player touched; cubes the player owns are removed outright,
        // with all their blocks.
        var from = new HashSet<Integer>();
        for (var wcubes : index.cubes) {
            wcubes.values().removeIf(c -> {
                if (!p.equals(c.own)) return false;
                from.add(c.site);
                return true;
            });
            // On cubes owned by others only the player's tally is removed; the cube keeps its
            // counts.
            for (var c : wcubes.values()) if (c.o != null && c.o.remove(p) != null) {
                from.add(c.site);
                if (c.o.isEmpty()) c.o = null;
            }
        }
        index.pending.removeIf(x -> p.equals(x.p));
        for (var s : new ArrayList<>(index.sites.values())) {
            if (s.players.containsKey(p)) from.add(s.id);
            s.players.remove(p);
            s.crew.remove(p);
            s.secretBy.remove(p);
            if (p.equals(s.doneBy)) s.doneBy = null;
            if (p.equals(s.nameBy)) s.nameBy = null;
        }
        var alive = new HashSet<Integer>();
        // A site with no cube left is removed; aliases stay for now.
        for (var w : index.cubes) for (var c : w.values()) alive.add(c.site);
        index.sites.values().removeIf(s -> s.aliasOf == null && !alive.contains(s.id));
        var n = new HashMap<Integer, Integer>();
        // Net and peak are recounted from the cubes that remain, so the player's blocks no longer
        // count toward them.
        for (var w : index.cubes) for (var c : w.values()) if (from.contains(c.site)) n.merge(c.site, c.n(), Integer::sum);
        for (int sid : from) {
            var s = index.sites.get(sid);
            if (s == null || s.aliasOf != null) continue;
            s.net = s.peakNet = n.getOrDefault(sid, 0);
            s.lowFolds = 0;
            s.mats.clear();
        }
        // Register rows listing the player as a builder are removed.
        if (prefs.register != null) prefs.register.removeIf(r -> r.builders != null && r.builders.contains(p));
        var pp = prefs.get(p);
        pp.level = "private";
        pp.hadSite = false;
        pp.featured.clear();
        pp.critic = null;
    }

    // ── metrics ──────────────────────────────────────────────────

    /** Shape and material figures for a site over its live cubes. */
    private static Kinds.M metrics(Site s, HashMap<Long, Cube> w, List<Long> ks, Cfg cfg, Long slimeSeed) {
        // Only non-empty cubes count toward the figures; an empty site yields zero spans and no
        // slime share.
        int n = 0, blockLayer = 0, x1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, z1 = Integer.MAX_VALUE,
                z2 = Integer.MIN_VALUE, y1 = Integer.MAX_VALUE, y2 = Integer.MIN_VALUE, slimeHits = 0, usedCubes = 0;
        // Footprint by bounding box and by occupied columns.
        var cols = new HashSet<Long>();
        for (long ck : ks) {
            var c = w.get(ck);
            if (c == null || c.n() == 0) continue;
            usedCubes++;
            // Cube coordinates shifted right by two give the 16-block chunk the cube lies in,
            // since a cube is 4 blocks wide.
            if (slimeSeed != null && Kinds.slimeChunk(slimeSeed, SiteIndex.sx(ck) >> 2, SiteIndex.sz(ck) >> 2)) slimeHits++;
            n += c.n();
            blockLayer += c.b;
            int sx = SiteIndex.sx(ck), y = SiteIndex.sy(ck), sz = SiteIndex.sz(ck);
            x1 = Math.min(x1, sx);
            x2 = Math.max(x2, sx);
            z1 = Math.min(z1, sz);
            z2 = Math.max(z2, sz);
            y1 = Math.min(y1, y);
            y2 = Math.max(y2, y);
            // Packs column x and z into one long so each occupied column counts once; each column
            // adds 16 to the footprint.
            cols.add((long) sx << 32 | sz & 0xFFFFFFFFL);
        }
        // Spans are in blocks: cube counts times 4.
        int spanX = n == 0 ? 0 : (x2 - x1 + 1) * 4,
                spanZ = n == 0 ? 0 : (z2 - z1 + 1) * 4;
        // Height from the recorded block range when there is one, else from the cube span.
        int deepestFloor = s.yMax >= s.yMin ? s.yMax - s.yMin + 1 : n == 0 ? 0 : (y2 - y1 + 1) * 4;
        int surface = 0, smoothStone = 0, glass = 0, leaves = 0, logs = 0, terracotta = 0, coloredStone = 0,
                planks = 0, earthen = 0, claywork = 0, clayBlock = 0, goldArt = 0, hay = 0, class2 = 0;
        for (var me : s.mats.entrySet()) {
            // Negative material tallies count as zero.
            int v = Math.max(0, me.getValue());
            int f = cfg.info(me.getKey());
            if (v == 0) continue;
            if ((f & (1 << 4)) != 0) surface += v;
            if ((f & (1 << 11)) != 0) smoothStone += v;
            if ((f & (1 << 12)) != 0) glass += v;
            if ((f & (1 << 10)) != 0) leaves += v;
            if ((f & (1 << 13)) != 0) logs += v;
            if ((f & (1 << 14)) != 0) terracotta += v;
            if ((f & (1 << 15)) != 0) coloredStone += v;
            if ((f & (1 << 6)) != 0) planks += v;
            if ((f & (1 << 8)) != 0) earthen += v;
            if ((f & (1 << 9)) != 0) claywork += v;
            if ((f & (1 << 16)) != 0) clayBlock += v;
            if ((f & (1 << 17)) != 0) goldArt += v;
            if ((f & (1 << 7)) != 0) hay += v;
            // Class 2 keys count only without bit 15.
            if (KeyRules.cls(f) == 2 && (f & (1 << 15)) == 0) class2 += v;
        }
        // With fewer than 4 earthen blocks, leaves are added to the smooth stone total.
        if (earthen < 4) smoothStone += leaves;
        int humans = 0;
        for (var v : s.players.values()) humans += Math.max(0, v.placed);
        // The slime figure is a whole percent of the used cubes: 3 of 8 gives 37.
        return new Kinds.M(n, blockLayer, deepestFloor, Math.max(spanX, spanZ), Math.min(spanX, spanZ), cols.size() * 16,
                Families.count(s.mats, n, cfg.keyInfo()),
                surface, smoothStone, glass, leaves, logs, terracotta, coloredStone, planks, earthen, claywork, clayBlock, goldArt, hay,
                s.air, s.wb, humans, class2, s.clamped, usedCubes == 0 ? 0 : slimeHits * 100 / usedCubes);
    }

    // ── merging ──────────────────────────────────────────────────

    /** Folds site {@code b} into {@code a} and leaves {@code b} as an alias of it. */
    private static void mergeInto(Site a, Site b) {
        // Does nothing when either site is missing, for example when a merge target was already
        // dropped.
        if (a == null || b == null) return;
        for (var e : b.players.entrySet()) {
            var w = a.players.computeIfAbsent(e.getKey(), k -> new Who());
            // The merged player's name comes from b, replacing a's.
            w.name = e.getValue().name;
            w.placed += e.getValue().placed;
            w.real += e.getValue().real;
            w.broken += e.getValue().broken;
            w.net += e.getValue().net;
        }
        for (var m : b.crew) if (!a.crew.contains(m)) a.crew.add(m);
        for (var e : b.mats.entrySet()) a.mats.merge(e.getKey(), e.getValue(), Integer::sum);
        a.air += b.air;
        a.wb += b.wb;
        a.net += b.net;
        a.clamped += b.clamped;
        a.mobsDied = Production.merge(a.mobsDied, b.mobsDied); b.mobsDied = null;
        // A retired b adds nothing to the peak, so a's low-fold test uses only live builds.
        if (!b.retired) a.peakNet += b.peakNet;
        if (b.lastGrowth != null && (a.lastGrowth == null || b.lastGrowth.compareTo(a.lastGrowth) > 0))
            a.lastGrowth = b.lastGrowth;
        a.yMin = Math.min(a.yMin, b.yMin);
        a.yMax = Math.max(a.yMax, b.yMax);
        a.existing |= b.existing;
        a.harmed |= b.harmed;
        a.days = Math.max(a.days, b.days);
        // Histories are merged in date order and capped at 60, dropping the oldest.
        a.history.addAll(b.history);
        a.history.sort((x, y) -> x.d.compareTo(y.d));
        while (a.history.size() > 60) a.history.remove(0);
        // Mentions keep at most 10, dropping the first in list order.
        a.mentions.addAll(b.mentions);
        while (a.mentions.size() > 10) a.mentions.remove(0);
        for (var mi : b.milestones) if (!a.milestones.contains(mi)) a.milestones.add(mi);
        for (var sb : b.secretBy) if (!a.secretBy.contains(sb)) a.secretBy.add(sb);
        // a keeps its own permit and name; b fills them only when a has none.
        if (a.permit == null) a.permit = b.permit;
        if (a.name == null) {
            a.name = b.name;
            a.nameBy = b.nameBy;
            a.nameFrom = b.nameFrom;
        }
        // b stays in the index as an alias; its cubes still carry its id until the caller rewrites
        // them.
        b.aliasOf = a.id;
    }

    /** Takes up to {@code take} of {@code p}'s blocks off the cube's other-placer tally; returns how many were theirs. */
    private static int theirs(Cube c, String p, int take) {
        // Example: a tally of 5 for the player and a take of 8 returns 5 and removes the player.
        if (c.o == null || p == null) return 0;
        int have = c.o.getOrDefault(p, 0);
        int mine = Math.min(take, have);
        if (have > mine) c.o.put(p, have - mine);
        else c.o.remove(p);
        if (c.o.isEmpty()) c.o = null;
        return mine;
    }

    /** Caps the other-placer tallies at what the cube's b and l counts still hold. */
    private static void trim(Cube c) {
        if (c.o == null) return;
        // Example: b of 3 and l of 2 cap every tally at 5, so a tally of 7 becomes 5; tallies of
        // zero or less are removed.
        int surface = c.b + c.l;
        c.o.replaceAll((k, v) -> Math.min(v, surface));
        c.o.values().removeIf(v -> v <= 0);
        if (c.o.isEmpty()) c.o = null;
    }

    /** The part of an aggregate that falls on empty or unknown cubes. */
    private static double untrackedShare(SiteIndex index, Ag a) {
        // Example: an aggregate of 30 reaching 4 cubes, one of them empty or unknown, gives 7.5.
        if (a.refs().length == 0) return 0;
        int missing = 0;
        for (long ref : a.refs()) {
            var c = Fold.cube(index, ref);
            if (c == null || c.n() == 0) missing++;
        }
        return (double) a.ag() * missing / a.refs().length;
    }

    static Cube cube(SiteIndex index, long cubeCode) {
        // The world index sits above bit 58; a world the index does not hold gives null.
        int wid = (int) (cubeCode >>> 58);
        return wid < index.cubes.size() ? index.cubes.get(wid).get(cubeCode & MASK58) : null;
    }

    /** Follows alias links (at most 100) to the live site id. */
    static int live(SiteIndex index, int sid) {
        // The guard stops after 100 steps, so a cycle of aliases ends; the id returned is the last
        // one reached, which may have no site.
        var s = index.sites.get(sid);
        int guard = 0;
        while (s != null && s.aliasOf != null && guard++ < 100) s = index.sites.get(sid = s.aliasOf);
        return sid;
    }

    private static boolean apartSite(SiteIndex index, int sid) {
        // Site id 0 means no site and is never apart.
        var s = sid > 0 ? index.sites.get(live(index, sid)) : null;
        return s != null && s.apart;
    }

    private static long find(HashMap<Long, Long> p, long x) {
        // Walks parent links to the root; every key passed in must already be in the map.
        long r = x;
        while (p.get(r) != r) r = p.get(r);
        // path compression
        while (p.get(x) != r) {
            long nx = p.get(x);
            p.put(x, r);
            x = nx;
        }
        return r;
    }

    private static void union(HashMap<Long, Long> p, long a, long b) {
        long ra = find(p, a);
        long rb = find(p, b);
        // The root of a is linked under the root of b.
        if (ra != rb) p.put(ra, rb);
    }

    private static void add(Map<String, Integer> into, Map<String, Integer> from) {
        // A null source adds nothing, which is how DC maps never created are skipped.
        if (from == null) return;
        for (var e : from.entrySet()) into.merge(e.getKey(), e.getValue(), Integer::sum);
    }

    static int sum(Map<String, Integer> m) {
        int t = 0;
        if (m != null) for (var v : m.values()) t += v;
        return t;
    }

    /** Rounds to the nearest ten, never below ten. */
    static int round10(int blocks) {
        // Example: 34 gives 30, 35 gives 40 (3.5 rounds up), and 3 gives 10.
        return Math.max(10, Math.round(blocks / 10f) * 10);
    }

}
