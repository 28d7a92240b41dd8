/*
 * Builds the desk output for one edition from a day's fold result. `project` first decides which
 * sites may print and withdraws milestones above a site's counted total. It then ranks story
 * candidates by tag priority. On the opening edition it instead mixes survey listings and tracked
 * sites by interest. Permit numbers are assigned before any entry is written, because entries, the
 * register and the tracker all read them. When `save` is true the same pass writes permits,
 * mentions, featured dates, critic dates and the register back into the site index and prefs. The
 * result bundles the wire JSON, desk alerts and per-player status lines.
 */
package io.github.beltano.masthead.construction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Turns the day's fold into the desk file's {@code construction} block, the blotter, the
 * {@code drop_mined_at} rows, award reasons, ops counts, desk alerts and per-player status lines.
 */
final class Projector {

    /** The desk file, the desk-only alerts, and per-player status lines. */
    record Result(JsonObject out, JsonObject alerts, Map<String, List<String>> status) {}

    // Higher is picked first.
    private static final Map<String, Integer> PRIORITY = Map.of(
            "new_resident", 100, "ribbon", 95, "incident", 80,
            "permit", 70, "rebuild", 70, "public_works", 65, "progress", 60,
            "demolition", 55, "renovation", 30);

    /** Tags a site may still get when it was in the paper in the last three days. */
    private static final Set<String> REPEATABLE = Set.of("ribbon", "incident", "progress", "demolition", "rebuild");

    /** Entries printed on the opening edition. */
    static final int OPENING_STORIES = 5;

    /** Most rows kept in the survey register. */
    static final int MAX_SURVEY_ROWS = 300;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Projector() {}

    /** A run without survey builds. */
    static Result project(SiteIndex index, Prefs prefs, Fold.Result res, Fold.Cfg cfg,
                          boolean code, boolean save) {
        // Empty builds and dimensions leave the opening survey with tracked-site listings only;
        // the fresh notes list is mutable because `listings` appends drop notes to it.
        return project(index, prefs, res, cfg, code, save, List.of(), Map.of(), new ArrayList<>());
    }

    /** {@code notes} collects the reasons survey builds were dropped or left unnamed. */
    static Result project(SiteIndex index, Prefs prefs, Fold.Result res, Fold.Cfg cfg,
                          boolean code, boolean save, List<Survey.Build> builds,
                          Map<String, String> dimensions, List<String> notes) {
        // These date strings are compared with `compareTo` throughout, so their text order has to
        // follow calendar order.
        String today = cfg.date().toString();
        String threeDaysAgo = cfg.date().minusDays(3).toString();
        String yesterday = cfg.date().minusDays(1).toString();

        Settings.Construction C = cfg.c();
        // Every key of `res.out` gets an entry here, which later unboxing `printable.get` calls
        // rely on.
        Map<Integer, Boolean> printable = new HashMap<>();
        for (var e : res.out.entrySet()) {
            SiteIndex.Site site = index.sites.get(e.getKey());
            Fold.Out out = e.getValue();
            // Printability is decided before any milestone is withdrawn, so a withdrawal never
            // changes whether a site prints.
            printable.put(e.getKey(), printable(site, out, prefs, C, yesterday));
            // a milestone above the counted total is withdrawn
            if (site != null && out.milestoneToday > 0
                    && blocksTotal(site, out, prefs, cfg) < out.milestoneToday) {
                // This runs even when `save` is false, so the site and fold state change on a dry
                // run too. Example: a 5,000-block milestone on a site whose counted total is 4,800
                // is removed, and the site can no longer get a progress tag today.
                site.milestones.remove(Integer.valueOf(out.milestoneToday));
                out.milestoneToday = 0;
            }
        }
        // Candidates sorted by priority, earliest permit breaking ties.
        List<Cand> cands = new ArrayList<>();
        for (var e : res.out.entrySet()) {
            // A printable site is known to exist in the index, so the lookup below cannot yield
            // null here.
            if (!printable.get(e.getKey())) continue;
            SiteIndex.Site site = index.sites.get(e.getKey());
            Fold.Out out = e.getValue();
            // True when the site was mentioned in the three days before today; `tag` is then
            // limited to repeatable tags, so a site just in the paper cannot get a fresh
            // permit-style story.
            boolean familyRecent = false;
            for (SiteIndex.Mention m : site.mentions)
                if (m.d.compareTo(threeDaysAgo) >= 0 && m.d.compareTo(today) < 0) familyRecent = true;
            String t = tag(site, out, prefs, C.minBlocks(), familyRecent);
            if (t == null) continue;
            // `tag` only returns keys of `PRIORITY`, so this lookup never unboxes null.
            int pri = PRIORITY.get(t);
            // a crew featured in the last three days is pushed back once
            for (String u : site.crew) {
                Prefs.P p = prefs.players.get(u);
                if (p != null && p.featured.stream()
                        .anyMatch(d -> d.compareTo(threeDaysAgo) >= 0 && d.compareTo(today) < 0)) {
                    // The penalty applies once per site however many crew were featured. Example:
                    // a permit story drops from 70 to 40, and a progress story drops from 60 to
                    // 30, level with renovation.
                    pri -= 30;
                    break;
                }
            }
            cands.add(new Cand(site, out, t, pri));
        }
        // Highest priority first, then lowest permit with permitless sites last, then lowest site
        // id, which makes the order fully determined.
        cands.sort(Comparator.comparingInt((Cand c) -> -c.pri)
                .thenComparingInt(c -> c.site.permit == null ? Integer.MAX_VALUE : c.site.permit)
                .thenComparingInt(c -> c.site.id));

        // The edition is the opening one until a saved run records `prefs.opened`.
        boolean opening = prefs.opened == null;
        // Survey listings are only built for the opening edition; later editions pass an empty
        // list, which also keeps the survey block and register out of the output.
        List<Listing> survey = opening ? listings(index, prefs, res, cfg, printable, builds, dimensions, notes)
                                       : List.of();

        // One entry per crew member per edition.
        List<Cand> chosen = new ArrayList<>();
        Set<String> featuredToday = new HashSet<>();
        // Greedy pass in priority order: a candidate is skipped when any crew member already has
        // an entry today, and the pass stops at the configured maximum.
        if (!opening) {
            for (Cand c : cands) {
                if (chosen.size() >= C.maxEntries()) break;
                if (c.site.crew.stream().anyMatch(featuredToday::contains)) continue;
                featuredToday.addAll(c.site.crew);
                chosen.add(c);
            }
        } else {
            // Sites absorbed into a kept survey build are collected so they are not offered a
            // second time as tracked candidates.
            Set<Integer> surveyed = new HashSet<>();
            for (Listing l : survey)
                if (l.build != null) surveyed.addAll(l.sites);
            List<Cand> pool = new ArrayList<>();
            for (Listing l : survey)
                if (l.build != null) pool.add(new Cand(null, null, "survey", interest(l), l));
            for (Cand c : cands)
                if (!surveyed.contains(c.site.id)) pool.add(new Cand(c.site, c.out, c.tag,
                        interest(listing(c.site, c.out, prefs, cfg))));
            // `List.sort` is stable, so equal interest keeps survey builds ahead of tracked sites
            // and tracked sites in their priority order.
            pool.sort(Comparator.comparingInt(c -> -c.pri));
            // interest order; the first pass takes one entry per kind, the second fills the rest
            Set<String> kindDone = new HashSet<>();
            // Example with five slots and a pool of house, house, farm: pass 0 takes the first
            // house and the farm, and pass 1 adds the second house. `chosen.contains` uses record
            // equality, which keeps pass 1 from taking a candidate twice.
            for (int pass = 0; pass < 2; pass++)
                for (Cand c : pool) {
                    // A survey listing's kind is already the shown kind, while a tracked site's
                    // kind is its stored kind.
                    String k = c.listing != null ? c.listing.kind : c.site.kind;
                    if (chosen.size() >= OPENING_STORIES || chosen.contains(c)
                            || c.crew().stream().anyMatch(featuredToday::contains)
                            || pass == 0 && kindDone.contains(k)) continue;
                    featuredToday.addAll(c.crew());
                    kindDone.add(k);
                    chosen.add(c);
                }
        }

        // Permit numbers: a site keeps the one it holds, a survey build reuses its stored one or the
        // lowest held by its sites, everything else draws from the counter.
        int countStart = prefs.nextPermit;
        Map<Integer, Integer> permits = new HashMap<>();
        // Sites that already hold a permit keep it.
        for (SiteIndex.Site s : index.sites.values()) if (s.permit != null) permits.put(s.id, s.permit);
        for (Listing l : survey) {
            // A survey build starts from its stored permit, and a tracked-site listing starts from
            // null. Example: a build stored as 12 whose sites hold 7 and 9 ends with 7.
            Integer num = l.build == null ? null : prefs.surveyPermits.get(l.build.id());
            for (int sid : l.sites) if (permits.containsKey(sid) && (num == null || permits.get(sid) < num))
                num = permits.get(sid);
            // Listings with no stored or held number draw in listing order, that is builds first,
            // then tracked sites.
            if (num == null) num = countStart++;
            l.permit = num;
            // `putIfAbsent` gives the listing's number only to its sites that had none; sites
            // holding a permit keep theirs.
            for (int sid : l.sites) permits.putIfAbsent(sid, num);
        }
        // Chosen tracked sites still without a number draw after every survey listing, in chosen
        // order.
        for (Cand c : chosen)
            if (c.site != null && !permits.containsKey(c.site.id)) permits.put(c.site.id, countStart++);

        JsonArray entries = new JsonArray();
        JsonArray reasons = new JsonArray();
        for (Cand c : chosen) {
            if (c.listing != null) {
                entries.add(surveyEntry(c.listing, res, cfg));
                // A survey entry has no site state to update, but its crew is still marked
                // featured on a saved run.
                if (save) c.listing.crew.forEach(u -> featured(prefs, u, today));
                continue;
            }
            SiteIndex.Site s = c.site;
            Fold.Out out = c.out;
            JsonObject e = new JsonObject();
            e.addProperty("tag", c.tag);
            // Every chosen tracked site has a permit by now, so this is never null.
            e.addProperty("permit", permits.get(s.id));
            e.addProperty("name", printName(s, today));
            e.add("builders", names(s.crew, res.names));
            e.add("new_builders", names(out.newCrew, res.names));
            e.addProperty("kind", Kinds.shown(s.kind, C.detail()));
            e.addProperty("confidence", out.confidence);
            // Only new builds can be megaprojects: at least 2,000 blocks and at least three
            // building days.
            if (!s.existing) e.addProperty("megaproject", out.m.n() >= 2000 && s.days >= 3);
            e.addProperty("day", Math.max(1, s.days));
            int totalBlocks = blocksTotal(s, out, prefs, cfg);
            // Today's crew blocks are capped at the counted total, so withheld blocks cannot make
            // today exceed the whole.
            e.addProperty("blocks_today", Math.min(blocksToday(s, out), totalBlocks));
            e.addProperty("blocks_total", totalBlocks);
            if (!s.existing && s.days > 1) e.addProperty("size", Kinds.size(out.m.n()));
            if (!s.existing && !Kinds.FLAT.contains(s.kind))
                e.addProperty("height", Kinds.height(out.m.h()));
            // Materials are picked from the site's material counts against the fold's block total.
            Families.Pick mp = Families.pick(s.mats, out.m.n(), cfg.keyInfo());
            e.add("materials", mats(mp.materials()));
            if (mp.odd() != null) e.add("odd_material", mat(mp.odd()));
            JsonObject parts = parts(s, cfg);
            // parts print for works kinds and any public works story
            if (parts.size() > 0 && (c.tag.equals("public_works") || Kinds.WORKS.contains(s.kind)))
                e.add("parts", parts);
            // A tracked site supplies only its materials; the other two inputs to `Features.of`
            // are empty here, unlike for survey builds.
            JsonArray feats = Features.json(Features.shown(Features.of(s.mats, Map.of(), Map.of()), C.detail()));
            if (feats.size() > 0 && !c.tag.equals("renovation") && !c.tag.equals("demolition"))
                e.add("features", feats);

            // Only progress entries carry the milestone, and `angle` keys off this property.
            if (c.tag.equals("progress")) e.addProperty("milestone_blocks", out.milestoneToday);
            if (c.tag.equals("incident")) {
                JsonObject inc = new JsonObject();
                inc.addProperty("cause", out.incidentCause);
                inc.addProperty("blocks", out.incidentBlocks);
                inc.addProperty("self", out.incidentSelf);
                e.add("incident", inc);
            }
            if (s.existing) e.addProperty("existing", true);
            // `angle` reads the materials, builders, size, parts, milestone and incident
            // properties, so it must run after all of them are added.
            e.addProperty("angle", angle(s, e, c.tag));
            // The count is taken before today's mention is appended below.
            e.addProperty("times_in_paper", s.mentions.size());
            entries.add(e);

            // Award reasons are collected for every printed tracked site, whether or not the run
            // is saved.
            awardReasons(reasons, s, out, c.tag, res.names, C.detail());
            if (save) {
                // The permit is persisted only for sites that actually print, except for sites
                // covered by survey listings, which are persisted further down.
                s.permit = permits.get(s.id);
                SiteIndex.Mention mn = new SiteIndex.Mention();
                mn.d = today;
                mn.tag = c.tag;
                mn.angle = e.get("angle").getAsString();
                s.mentions.add(mn);
                while (s.mentions.size() > 10) s.mentions.remove(0);
                // These flags keep a ribbon or demolition from being reported again and end a
                // rebuild run.
                if (c.tag.equals("ribbon")) s.doneReported = true;
                if (c.tag.equals("rebuild")) s.rebuild = false;
                if (c.tag.equals("demolition")) s.demolitionReported = true;
                for (String u : s.crew) featured(prefs, u, today);
            }
        }

        // Every survey listing's sites and build permits are stored, including those not chosen
        // for print, so the numbers stay stable on later runs.
        if (save) {
            prefs.nextPermit = countStart;
            for (Listing l : survey) {
                // Listing site ids all come from the index, so this lookup finds a site.
                for (int sid : l.sites) index.sites.get(sid).permit = permits.get(sid);
                if (l.build != null) prefs.surveyPermits.put(l.build.id(), l.permit);
            }
        }

        JsonObject construction = new JsonObject();
        construction.addProperty("opening", opening);
        List<Prefs.Row> rows = opening ? register(survey) : List.of();
        if (opening && save) {
            // Recording the opening date makes every later saved run a regular edition.
            prefs.opened = today;
            prefs.register = rows;
        }
        construction.add("entries", entries);
        // Survey rows come from the register rows, so they are capped at `MAX_SURVEY_ROWS` and in
        // permit order.
        if (!survey.isEmpty()) construction.add("survey", surveyRows(rows, res.names, C.surveyNames(), C.detail()));
        if (code) {
            // The tracker runs after permits are assigned because it only takes sites holding a
            // number, and on a saved run it stamps critic dates.
            JsonArray tracker = tracker(index, res, prefs, cfg, printable, permits, save);
            if (tracker.size() > 0) construction.add("tracker", tracker);
        }

        JsonObject wire = new JsonObject();
        wire.addProperty("version", 1);
        wire.add("construction", construction);
        JsonArray blotter = new JsonArray();
        // Each blotter entry becomes a broke-build record with who broke it, whose build it was,
        // the count and the extra field.
        for (Fold.Blot b : res.blotter) {
            JsonObject o = new JsonObject();
            o.addProperty("what", "broke_build");
            o.addProperty("by", b.by());
            o.addProperty("to", b.to());
            o.addProperty("n", b.n());
            o.addProperty("x", b.x());
            blotter.add(o);
        }
        wire.add("blotter", blotter);
        JsonArray dropMined = new JsonArray();
        // Each inner list is copied as a JSON array of strings, preserving order.
        for (List<String> row : res.dropMinedAt) {
            JsonArray a = new JsonArray();
            row.forEach(a::add);
            dropMined.add(a);
        }
        wire.add("drop_mined_at", dropMined);
        wire.add("award_reasons", reasons);

        JsonObject ops = new JsonObject();
        ops.addProperty("sites", index.sites.size());
        ops.addProperty("lines", res.lines);
        int seeded = 0;
        JsonObject slime = new JsonObject();
        // Sites are counted as seeded one by one; slime percentages are listed by site id only
        // when above zero.
        for (var e : res.out.entrySet()) {
            if (e.getValue().seeded) seeded++;
            if (e.getValue().m != null && e.getValue().m.slimePct() > 0)
                slime.addProperty(String.valueOf(e.getKey()), e.getValue().m.slimePct());
        }
        ops.addProperty("slime_seeded", seeded);
        ops.add("slime_pct", slime);
        wire.add("ops", ops);

        JsonObject alerts = new JsonObject();
        // alerts of kind 2 sort last; three at most
        var shown = new ArrayList<>(res.alerts);
        // The sort is stable, so non-kind-2 alerts keep their order ahead of the kind-2 ones
        // before the list is cut to three.
        shown.sort(Comparator.comparingInt(w -> w.kind() == 2 ? 1 : 0));
        JsonArray alertArr = new JsonArray();
        // The location, when present, is appended to the alert text after a space.
        shown.stream().limit(3).forEach(w -> alertArr.add(w.where() == null ? w.text() : w.text() + " " + w.where()));
        JsonArray nameArr = new JsonArray();
        List<String> nameText = new ArrayList<>(res.newNames);
        nameText.addAll(res.clearedNames);
        nameText.stream().limit(5).forEach(nameArr::add);
        // New and cleared names share the five slots. For example, 8 names with at most 5 new give
        // 5 lines plus "and 3 more cleared names"; with more than 5 new, the line says "more names".
        if (nameText.size() > 5) nameArr.add("and " + (nameText.size() - 5)
                + (res.newNames.size() > 5 ? " more names" : " more cleared names"));
        if (alertArr.size() > 0) alerts.add("alerts", alertArr);
        if (nameArr.size() > 0) alerts.add("names", nameArr);
        if (!notes.isEmpty()) {
            JsonArray sv = new JsonArray();
            // Example: 13 notes print the first ten plus "survey: and 3 more rows dropped".
            notes.stream().limit(10).forEach(sv::add);
            if (notes.size() > 10) sv.add("survey: and " + (notes.size() - 10) + " more rows dropped");
            alerts.add("survey", sv);
        }

        // Status lines are built from the index after the saved updates above, so permits drawn in
        // this run show up in them.
        return new Result(wire, alerts, status(index, res, today));
    }

    /**
     * A site prints when it has a crew, no secret, is not suppressed or left out, is live or being
     * demolished this run, and every crew member may be named.
     */
    static boolean printable(SiteIndex.Site s, Fold.Out out, Prefs prefs, Settings.Construction C, String yesterday) {
        // A null site is unprintable. A retired site prints only in the run it is being
        // demolished.
        boolean p = s != null && !s.crew.isEmpty() && s.secretBy.isEmpty() && out.suppressed == null
                && !out.leftOut
                && (!s.retired || out.demolitionNow);
        // One unnameable crew member keeps the whole site out.
        if (p) for (String u : s.crew) if (!nameable(u, prefs, C, yesterday)) p = false;
        return p;
    }

    /** Noticed before {@code yesterday} and not private. */
    static boolean nameable(String u, Prefs prefs, Settings.Construction C, String yesterday) {
        // A missing player or one never noticed cannot be named.
        Prefs.P p = prefs.players.get(u);
        // The notice must be strictly before yesterday. For example, a player noticed two days ago
        // passes, while one noticed yesterday does not. Players at the private level are excluded.
        return p != null && p.noticed != null && p.noticed.compareTo(yesterday) < 0
                && !"private".equals(prefs.level(u, C));
    }

    /** Records a feature on {@code today}, keeping the last ten. */
    private static void featured(Prefs prefs, String u, String today) {
        // Setting `hadSite` stops this player from counting as a first-time builder in later
        // `new_resident` checks.
        Prefs.P p = prefs.get(u);
        p.hadSite = true;
        p.featured.add(today);
        while (p.featured.size() > 10) p.featured.remove(0);
    }

    /**
     * One listing per printable survey build, absorbing the tracked sites it mostly covers, then one
     * per printable tracked site no build absorbed. Dropped builds are noted in {@code survey}.
     */
    private static List<Listing> listings(SiteIndex index, Prefs prefs, Fold.Result res,
                                          Fold.Cfg cfg, Map<Integer, Boolean> printable,
                                          List<Survey.Build> builds, Map<String, String> dims, List<String> survey) {
        // The same strict-before-yesterday cutoff used by `nameable` is applied to survey
        // builders.
        String yesterday = cfg.date().minusDays(1).toString();
        // Index from dimension to chunk key to the indexes of the builds touching that chunk, so
        // each cube only checks nearby builds.
        Map<String, Map<Long, List<Integer>>> byChunk = new HashMap<>();
        for (int b = 0; b < builds.size(); b++)
            for (long c : builds.get(b).chunks())
                byChunk.computeIfAbsent(builds.get(b).dim(), k -> new HashMap<>())
                       .computeIfAbsent(c, k -> new ArrayList<>()).add(b);

        // cube counts per live site, and how many of them fall inside each build
        Map<Integer, Integer> colSize = new HashMap<>();
        Map<Integer, Map<Integer, Integer>> colHits = new HashMap<>();
        // Worlds whose index has no cube map are skipped.
        for (var e : index.worlds.entrySet()) {
            if (e.getValue() >= index.cubes.size()) continue;
            // A world without a known dimension matches no build, but its cubes still count toward
            // site sizes.
            String dim = dims.get(e.getKey());
            Map<Long, List<Integer>> dimIdx = byChunk.getOrDefault(dim, Map.of());
            for (var c : index.cubes.get(e.getValue()).entrySet()) {
                // Cubes not assigned to a site are ignored.
                if (c.getValue().site <= 0) continue;
                long key = c.getKey();
                // A cube covers heights `y0` to `y0 + 3`; its x and z are shifted right by two to
                // find the chunk key.
                int sx = SiteIndex.sx(key), sz = SiteIndex.sz(key), y0 = SiteIndex.sy(key) * 4;
                // Counts are keyed by the site id `Fold.live` returns, so cubes of linked sites
                // add up on one site.
                int live = Fold.live(index, c.getValue().site);
                colSize.merge(live, 1, Integer::sum);
                // A build is hit when the cube's height range overlaps the build's inclusive
                // range.
                for (int b : dimIdx.getOrDefault(Survey.chunk(sx >> 2, sz >> 2), List.of()))
                    if (y0 + 3 >= builds.get(b).yMin() && y0 <= builds.get(b).yMax())
                        colHits.computeIfAbsent(live, k -> new HashMap<>()).merge(b, 1, Integer::sum);
            }
        }
        // a site is claimed by the build holding more than half its cubes
        List<TreeSet<Integer>> claims = new ArrayList<>();
        for (int b = 0; b < builds.size(); b++) claims.add(new TreeSet<>());
        // Every site with hits also has a size entry, so `colSize.get` below never unboxes null.
        for (var e : colHits.entrySet()) {
            Map.Entry<Integer, Integer> best = null;   // ties -> lowest build index
            for (var h : e.getValue().entrySet())
                if (best == null || h.getValue() > best.getValue()
                    || h.getValue().equals(best.getValue()) && h.getKey() < best.getKey()) best = h;
            // Strictly more than half is needed. Example: a 10-cube site with 6 cubes in one build
            // is claimed, but with exactly 5 it is not.
            if (best != null && best.getValue() * 2 > colSize.get(e.getKey()))
                claims.get(best.getKey()).add(e.getKey());
        }

        // Maps world index to dimension for the pending-secret checks.
        Map<Integer, String> dimOf = new HashMap<>();
        for (var e : index.worlds.entrySet()) dimOf.put(e.getValue(), dims.get(e.getKey()));
        List<Listing> out = new ArrayList<>();
        Set<Integer> absorbed = new HashSet<>();
        for (int b = 0; b < builds.size(); b++) {
            Survey.Build build = builds.get(b);
            Listing l = new Listing();
            String drop = null;
            // Every builder is checked even after one fails; unmapped, unnameable or hidden names
            // drop the build.
            for (String u : build.builders()) {
                String shown = res.names.get(u);
                if (shown == null || !nameable(u, prefs, cfg.c(), yesterday)
                        || cfg.hidden().contains(shown.toLowerCase(Locale.ROOT)))
                    drop = "a builder the paper may not name";
                else if (!l.crew.contains(u)) l.crew.add(u);
            }
            // Any tracked site with at least one cube in the build can veto it, not only the sites
            // it claims.
            for (var e : colHits.entrySet()) {
                SiteIndex.Site st = index.sites.get(e.getKey());
                if (st != null && e.getValue().containsKey(b)
                        && vetoes(st, res.out.get(st.id), prefs, res, cfg, yesterday))
                    drop = "holds a tracked build the paper may not print";
            }
            // This check runs last among the drop reasons, so a secret overrides any earlier
            // reason in the note.
            if (heldSecretIn(index, build, dimOf)) drop = "holds a secret build";
            // Claims are held in `TreeSet`s, so sites are absorbed in ascending id order. Retired
            // sites and sites taken by an earlier build are skipped, and absorbed crews join the
            // build's crew.
            for (int sid : claims.get(b)) {
                SiteIndex.Site st = index.sites.get(sid);
                if (st == null || st.retired || absorbed.contains(sid)) continue;
                l.sites.add(sid);
                for (String u : st.crew) if (!l.crew.contains(u)) l.crew.add(u);
            }
            // The six-builder limit counts absorbed crews too.
            if (drop == null && l.crew.size() > 6) drop = "more than 6 builders";
            if (drop != null) {
                survey.add("survey: " + build.id() + " dropped (" + drop + ")");
                continue;
            }
            // Sites are marked absorbed only when the build is kept, so a dropped build's sites
            // can still appear on their own.
            absorbed.addAll(l.sites);
            l.build = build;
            l.kind = Kinds.shown(build.kind(), cfg.c().detail());
            l.features = Features.shown(Features.of(build.blocks(), build.villagers(), build.spawners()),
                    cfg.c().detail());
            l.total = build.total();
            // A build name is checked against every known player name and every hidden name; null
            // from the check means the name is withheld and a note is added.
            if (build.name() != null && cfg.c().surveyNames()) {
                Set<String> gate = new HashSet<>(res.names.values());
                gate.addAll(cfg.hidden());
                l.name = NameRules.check(build.name(), gate, "clean");
                if (l.name == null) survey.add("survey: " + build.id() + " name not used");
            }
            out.add(l);
        }
        // Every printable, non-retired tracked site not absorbed becomes its own listing, whatever
        // tag it would get.
        for (var e : res.out.entrySet()) {
            SiteIndex.Site st = index.sites.get(e.getKey());
            if (!printable.get(e.getKey()) || st.retired || absorbed.contains(st.id)) continue;
            out.add(listing(st, e.getValue(), prefs, cfg));
        }
        return out;
    }

    /** Whether a pending secret chunk lies in or beside the build's footprint. */
    private static boolean heldSecretIn(SiteIndex index, Survey.Build build, Map<Integer, String> dims) {
        // Each pending secret is tested against the build's dimension and against a height margin
        // of four around its cube. Example: with a build minimum of 100, a cube at 92 is skipped
        // because 92 + 7 = 99, while one at 93 is kept.
        for (SiteIndex.Pending p : index.pending) {
            int cx = SiteIndex.sx(p.c), y0 = SiteIndex.sy(p.c) * 4, cz = SiteIndex.sz(p.c);
            if (!build.dim().equals(dims.get(p.w)) || y0 + 7 < build.yMin() || y0 - 4 > build.yMax()) continue;
            // The 3×3 block of neighbouring cubes is tested; `cx + dx >> 2` parses as `(cx + dx)
            // >> 2`, since `+` binds tighter than shifts.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                if (build.chunks().contains(Survey.chunk(cx + dx >> 2, cz + dz >> 2))) return true;
        }
        return false;
    }

    /** Removes register rows whose survey build now holds a secret or pending secret site. */
    static void dropSecretSurveys(SiteIndex index, Prefs prefs, List<Survey.Build> builds,
                                  Map<String, String> dims) {
        // Only the stored register is changed; with no rows there is nothing to remove.
        if (prefs.register == null || prefs.register.isEmpty()) return;
        Map<Integer, String> dimOf = new HashMap<>();
        for (var e : index.worlds.entrySet()) dimOf.put(e.getValue(), dims.get(e.getKey()));
        // {world, cube key} of every cube belonging to a secret site
        List<long[]> locks = new ArrayList<>();
        for (int w = 0; w < index.cubes.size(); w++)
            for (var e : index.cubes.get(w).entrySet()) {
                // Cube owners are resolved through `Fold.live`, so a cube of a site linked to a
                // secret site counts as secret.
                SiteIndex.Site st = e.getValue().site > 0
                        ? index.sites.get(Fold.live(index, e.getValue().site)) : null;
                if (st != null && !st.secretBy.isEmpty()) locks.add(new long[]{w, e.getKey()});
            }
        for (Survey.Build build : builds) {
            // Builds never given a permit have no register row to remove.
            Integer permit = prefs.surveyPermits.get(build.id());
            if (permit == null) continue;
            boolean barred = heldSecretIn(index, build, dimOf);
            // Secret cubes must lie inside the build's chunks and height range exactly, with no
            // neighbour margin, unlike pending secrets.
            for (long[] p : locks) {
                int y0 = SiteIndex.sy(p[1]) * 4;
                if (build.dim().equals(dimOf.get((int) p[0])) && y0 + 3 >= build.yMin() && y0 <= build.yMax()
                        && build.chunks().contains(Survey.chunk(SiteIndex.sx(p[1]) >> 2, SiteIndex.sz(p[1]) >> 2)))
                    barred = true;
            }
            // Register rows are removed by permit number.
            if (barred) prefs.register.removeIf(r -> r.permit == permit);
        }
    }

    /** Whether a tracked site inside a survey build keeps the build out of print. */
    private static boolean vetoes(SiteIndex.Site st, Fold.Out out, Prefs prefs,
                                  Fold.Result res, Fold.Cfg cfg, String yesterday) {
        // `out` may be null for a site absent from the fold, in which case only the secret check
        // applies.
        if (!st.secretBy.isEmpty() || out != null && out.leftOut) return true;
        for (String u : st.crew) if (!nameable(u, prefs, cfg.c(), yesterday)) return true;
        // Every player recorded on the site is checked, not just the crew; the fold's name map
        // wins over the stored name.
        for (var w : st.players.entrySet()) {
            String shown = res.names.getOrDefault(w.getKey(), w.getValue().name);
            if (shown != null && cfg.hidden().contains(shown.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** A tracked site's listing view. */
    private static Listing listing(SiteIndex.Site s, Fold.Out out, Prefs prefs, Fold.Cfg cfg) {
        // A tracked-site listing has no build, which later marks its register row as not existing.
        Listing l = new Listing();
        l.sites.add(s.id);
        l.crew.addAll(s.crew);
        l.kind = Kinds.shown(s.kind, cfg.c().detail());
        l.features = Features.shown(Features.of(s.mats, Map.of(), Map.of()), cfg.c().detail());
        // The total uses the counted total, so blocks from non-counting players are left out.
        l.total = blocksTotal(s, out, prefs, cfg);
        return l;
    }

    private static int interest(Listing l) {
        // Example: 6,000 blocks give 12, three features give 9, and a kind in `PARENT` adds 10,
        // for 31. Totals above 10,000 and features beyond eight add nothing more.
        return Math.min(l.total, 10_000) / 500 + 3 * Math.min(l.features.size(), 8)
                + (Kinds.PARENT.containsKey(l.kind) ? 10 : 0);
    }

    /**
     * Survey entries always report high confidence and omit the site-only fields such as day, size
     * and angle.
     */
    private static JsonObject surveyEntry(Listing l, Fold.Result res, Fold.Cfg cfg) {
        JsonObject e = new JsonObject();
        e.addProperty("tag", "survey");
        e.addProperty("permit", l.permit);
        if (l.name != null) e.addProperty("name", l.name);
        e.add("builders", names(l.crew, res.names));
        e.addProperty("kind", l.kind);
        e.addProperty("confidence", "high");
        e.addProperty("blocks_total", l.total);
        // Materials come from the build's own block counts rather than a tracked site's.
        Families.Pick mp = Families.pick(l.build.blocks(), l.total, cfg.keyInfo());
        if (!mp.materials().isEmpty()) e.add("materials", mats(mp.materials()));
        JsonArray feats = Features.json(l.features);
        if (feats.size() > 0) e.add("features", feats);
        return e;
    }

    /** Listings as register rows, in permit order, at most {@link #MAX_SURVEY_ROWS}. */
    private static List<Prefs.Row> register(List<Listing> survey) {
        // Sorting needs every listing to have its permit, so `register` must run after permit
        // assignment in `project`.
        List<Listing> sorted = new ArrayList<>(survey);
        sorted.sort(Comparator.comparingInt(l -> l.permit));
        List<Prefs.Row> rows = new ArrayList<>();
        for (Listing l : sorted.subList(0, Math.min(MAX_SURVEY_ROWS, sorted.size()))) {
            Prefs.Row r = new Prefs.Row();
            r.permit = l.permit;
            r.builders.addAll(l.crew);
            r.kind = l.kind;
            r.features.addAll(l.features);
            r.blocksTotal = l.total;
            // Only survey builds are marked existing; tracked-site rows are not.
            r.existing = l.build != null;
            r.name = l.name;
            rows.add(r);
        }
        return rows;
    }

    /** Register rows as survey lines; rows with a builder lacking a name are skipped. */
    static JsonArray surveyRows(List<Prefs.Row> rows, Map<String, String> names,
                                boolean withNames, String detail) {
        JsonArray rowsOut = new JsonArray();
        for (Prefs.Row r : rows) {
            // A row is skipped unless every builder has a name in the map.
            if (!names.keySet().containsAll(r.builders)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("permit", r.permit);
            // A stored row name is printed only when survey names are enabled.
            if (withNames && r.name != null) o.addProperty("name", r.name);
            o.add("builders", names(r.builders, names));
            o.addProperty("kind", Kinds.shown(r.kind, detail));
            JsonArray feats = Features.json(Features.shown(r.features, detail));
            if (feats.size() > 0) o.add("features", feats);
            o.addProperty("blocks_total", r.blocksTotal);
            if (r.existing) o.addProperty("existing", true);
            rowsOut.add(o);
        }
        return rowsOut;
    }

    /** The story kind a build qualifies for today, or null. */
    static String tag(SiteIndex.Site s, Fold.Out out, Prefs prefs, int minBlocks) {
        // The plain overload allows every tag.
        return tag(s, out, prefs, minBlocks, false);
    }

    /**
     * @param repeatableOnly only {@link #REPEATABLE} tags may be returned
     */
    static String tag(SiteIndex.Site s, Fold.Out out, Prefs prefs, int minBlocks, boolean repeatableOnly) {
        String verdict = null;
        // A retired site can only get a demolition story, and only with a permit and a demolition
        // this run.
        if (s.retired)
            return out.demolitionNow && s.permit != null ? "demolition" : null;
        boolean works = Kinds.WORKS.contains(s.kind);
        // A site without a permit always gets one of three primary verdicts, chosen by whether it
        // is a first home or a works kind.
        if (s.permit == null) {
            // A first home is a new house with zero for `hp()`, at least one bed, and a crew
            // member with no record or no earlier site.
            boolean firstHome = s.kind.equals("house") && !s.existing
                    && out.m.hp() == 0 && out.m.bed() >= 1
                    && s.crew.stream().anyMatch(u -> prefs.players.get(u) == null || !prefs.players.get(u).hadSite);
            verdict = firstHome ? "new_resident" : works ? "public_works" : "permit";
        }
        List<String> secondary = new ArrayList<>();
        if (s.done && !s.doneReported && out.m.n() >= minBlocks) secondary.add("ribbon");
        if (out.incidentCause != null) secondary.add("incident");
        if (s.permit != null) {
            if (s.rebuild && out.m.n() >= minBlocks) secondary.add("rebuild");
            // Public works needs a permit as a secondary tag; a permitless works site already got
            // it as its primary verdict.
            if (works && (out.created || out.partsToday >= 20)) secondary.add("public_works");
            if (out.milestoneToday > 0) secondary.add("progress");
            if ("renovated".equals(out.status)) secondary.add("renovation");
        }
        // With `repeatableOnly`, every non-repeatable primary verdict (new_resident, public_works,
        // permit) is discarded.
        if (repeatableOnly && verdict != null && !REPEATABLE.contains(verdict)) verdict = null;
        for (String t : secondary) {
            if (repeatableOnly && !REPEATABLE.contains(t)) continue;
            // Only a strictly higher priority replaces the verdict. Example: a permitless site
            // with an incident goes from permit (70) to incident (80), and a ribbon (95) still
            // loses to new_resident (100).
            if (verdict == null || PRIORITY.get(t) > PRIORITY.get(verdict)) verdict = t;
        }
        return verdict;
    }

    /** The site's name once it is in effect before {@code today}, or null. */
    private static String printName(SiteIndex.Site s, String today) {
        // The name must take effect strictly before today, matching the status line that says a
        // name starting today appears from the next edition.
        return s.name != null && s.nameFrom != null && s.nameFrom.compareTo(today) < 0 ? s.name : null;
    }

    /** Mapped names, sorted case-insensitively; unmapped ids are dropped. */
    private static JsonArray names(List<String> uuids, Map<String, String> names) {
        List<String> n = new ArrayList<>();
        // Ids missing from the map are silently left out, so the array can be shorter than the
        // crew.
        for (String u : uuids) if (names.containsKey(u)) n.add(names.get(u));
        n.sort(String.CASE_INSENSITIVE_ORDER);
        JsonArray a = new JsonArray();
        n.forEach(a::add);
        return a;
    }

    /** Crew always count; others only when public and noticed before yesterday. */
    private static boolean counts(SiteIndex.Site s, String u, Prefs prefs, Fold.Cfg cfg) {
        // Crew always count, even if they could not be named.
        if (s.crew.contains(u)) return true;
        Prefs.P p = prefs.players.get(u);
        return p != null && p.noticed != null
            && p.noticed.compareTo(cfg.date().minusDays(1).toString()) < 0
            && "public".equals(prefs.level(u, cfg.c()));
    }

    private static int blocksToday(SiteIndex.Site s, Fold.Out out) {
        int n = 0;
        // Only crew members' net blocks today are summed, and a net loss reports as zero.
        for (var e : out.netBy.entrySet()) if (s.crew.contains(e.getKey())) n += e.getValue();
        return Math.max(0, n);
    }

    /** The site's blocks less what non-counting players added, floored at zero. */
    private static int blocksTotal(SiteIndex.Site s, Fold.Out out, Prefs prefs, Fold.Cfg cfg) {
        // Example: 1,000 blocks, with one non-counting player at +150 and another at −40,
        // withholds 150 and gives 850; negative nets are never withheld.
        int withheld = 0;
        for (var e : s.players.entrySet())
            if (!counts(s, e.getKey(), prefs, cfg)) withheld += Math.max(0, e.getValue().net);
        return Math.max(0, out.m.n() - withheld);
    }

    private static JsonArray mats(List<Families.Mat> mats) {
        JsonArray a = new JsonArray();
        for (Families.Mat m : mats) a.add(mat(m));
        return a;
    }

    private static JsonObject mat(Families.Mat m) {
        JsonObject o = new JsonObject();
        o.addProperty("what", m.what());
        o.addProperty("blocks", m.blocks());
        return o;
    }

    /**
     * Material counts at or below zero are skipped. The `LinkedHashMap` keeps parts in the order
     * they are first met in the site's materials.
     */
    private static JsonObject parts(SiteIndex.Site s, Fold.Cfg cfg) {
        // pistons covers piston + sticky_piston; all crop blocks merge into one count
        Map<String, Integer> mapped = new LinkedHashMap<>();
        s.mats.forEach((k, v) -> {
            int n = Math.max(0, v);
            if (n == 0) return;
            String part = switch (k) {
                case "piston", "sticky_piston" -> "pistons";
                case "observer" -> "observers";
                case "repeater" -> "repeaters";
                case "comparator" -> "comparators";
                case "redstone_wire" -> "redstone_dust";
                case "dispenser" -> "dispensers";
                // Any other key counts only when its `cfg.info` value has that bit set, otherwise
                // it is not a part.
                default -> (cfg.info(k) & 0x8000) != 0 ? "crops" : null;
            };
            if (part != null) mapped.merge(part, n, Integer::sum);
        });
        JsonObject o = new JsonObject();
        mapped.forEach(o::addProperty);
        return o;
    }

    /** Angles in the order they are tried. */
    private static final List<String> ANGLES = List.of("materials", "crew", "size", "day", "parts");

    /** The first available angle not used in the site's last three mentions. */
    private static String angle(SiteIndex.Site s, JsonObject e, String tag) {
        // Milestone and incident entries always use their own angle, whatever was used before.
        if (e.has("milestone_blocks")) return "milestone";
        if (e.has("incident")) return "incident";
        Set<String> recent = new HashSet<>();
        // The last three mentions are read before today's is appended, so they are the three
        // previous stories.
        for (int i = Math.max(0, s.mentions.size() - 3); i < s.mentions.size(); i++)
            recent.add(s.mentions.get(i).angle);
        for (String a : ANGLES) {
            boolean available = switch (a) {
                // Tracked entries always carry a materials array, so this lookup is not null.
                case "materials" -> e.getAsJsonArray("materials").size() > 0;
                case "crew" -> e.getAsJsonArray("builders").size() > 1;
                case "size" -> e.has("size");
                case "parts" -> e.has("parts");
                default -> true;
            };
            // Example: if the last three angles were materials, crew and size, the result is day.
            if (available && !recent.contains(a)) return a;
        }
        // Reached only when every available angle was used recently, as day is always available.
        return "day";
    }

    private static void awardReasons(JsonArray reasons, SiteIndex.Site s, Fold.Out out, String tag,
                                     Map<String, String> names, String detail) {
        // The build kind is named only when confidence is high; otherwise the text says "project".
        String noun = "high".equals(out.confidence) ? Kinds.display(Kinds.shown(s.kind, detail)) : "project";
        switch (tag) {
            case "ribbon" -> {
                // The filer wins if still on the crew, otherwise the first crew member; printable
                // sites always have a crew, so there is a first member.
                String winner = names.get(s.doneBy != null && s.crew.contains(s.doneBy) ? s.doneBy : s.crew.get(0));
                reason(reasons, "golden_egg", winner, 40,
                        "finished their " + noun + " after " + Math.max(1, s.days)
                        + " days of building");
            }
            case "progress" -> {
                // Milestones under 5,000 blocks give no award; larger ones give each crew member
                // an award.
                if (out.milestoneToday < 5_000) break;
                for (String u : s.crew)
                    reason(reasons, "golden_egg", names.get(u), 30,
                            (s.existing ? "added " : "passed ") + out.milestoneToday + " blocks"
                            + (s.existing ? " to" : " on") + " one build");
            }
            case "new_resident" -> {
                // The first-home test is repeated because the tag alone does not hold the house
                // and bed facts.
                if (s.kind.equals("house") && !s.existing && out.m.hp() == 0 && out.m.bed() >= 1)
                    for (String u : s.crew) reason(reasons, "golden_egg", names.get(u), 20, "built a first home");
            }
            case "incident" -> {
                // Only self-inflicted incidents with a known player and at least 20 own TNT blocks
                // earn the award.
                if (out.incidentSelf && out.incidentBy != null && out.selfTnt >= 20)
                    reason(reasons, "headless_chicken", names.get(out.incidentBy), 35,
                            "blew up part of their own " + noun + " with TNT");
            }
            default -> {}
        }
    }

    private static void reason(JsonArray reasons, String award, String name, int score, String reason) {
        // Players without a mapped name get no reason row.
        if (name == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("award", award);
        o.addProperty("name", name);
        o.addProperty("score", score);
        o.addProperty("text", reason);
        reasons.add(o);
    }

    /**
     * Up to eight printable permitted sites active in the last week, in permit order; the one whose
     * crew was least recently reviewed carries the critic's details.
     */
    private static JsonArray tracker(SiteIndex index, Fold.Result res, Prefs prefs, Fold.Cfg cfg,
                                     Map<Integer, Boolean> printable, Map<Integer, Integer> permits, boolean save) {
        // The tracker pool includes only printable, non-retired sites with a permit and a history
        // day after the week cutoff with at least 16 blocks.
        String today = cfg.date().toString();
        String weekAgo = cfg.date().minusDays(7).toString();
        List<SiteIndex.Site> pool = new ArrayList<>();
        for (var e : res.out.entrySet()) {
            SiteIndex.Site s = index.sites.get(e.getKey());
            if (!printable.get(e.getKey()) || s.retired || !permits.containsKey(s.id)) continue;
            if (s.history.stream().anyMatch(h -> h.d.compareTo(weekAgo) > 0 && h.n >= 16)) pool.add(s);
        }
        // Cut to the eight lowest permits.
        pool.sort(Comparator.comparingInt(s -> permits.get(s.id)));
        if (pool.size() > 8) pool = pool.subList(0, 8);
        // a site's last review is its crew's latest; the earliest wins, ties to the lower permit
        SiteIndex.Site last = null;
        String lastDate = null;
        for (SiteIndex.Site s : pool) {
            // The empty string sorts before any date, so a never-reviewed crew is picked first.
            String d = "";   // never reviewed sorts before any date
            for (String u : s.crew) {
                Prefs.P p = prefs.players.get(u);
                String c = p != null && p.critic != null ? p.critic : "";
                if (c.compareTo(d) > 0) d = c;
            }
            // A strict less-than keeps the earlier site on ties, and the pool is in permit order,
            // so ties go to the lower permit; `lastDate` is only read once `last` is set.
            if (last == null || d.compareTo(lastDate) < 0) { last = s; lastDate = d; }
        }
        JsonArray out = new JsonArray();
        for (SiteIndex.Site s : pool) {
            Fold.Out fold = res.out.get(s.id);
            JsonObject e = new JsonObject();
            e.addProperty("permit", permits.get(s.id));
            e.addProperty("name", printName(s, today));
            e.add("builders", names(s.crew, res.names));
            e.addProperty("kind", Kinds.shown(s.kind, cfg.c().detail()));
            e.addProperty("day", Math.max(1, s.days));
            // The counted total is used, as in entries, so withheld blocks are excluded.
            e.addProperty("blocks_total", blocksTotal(s, fold, prefs, cfg));
            if (s.existing) e.addProperty("existing", true);
            if (s == last) {
                e.addProperty("critic", true);
                e.addProperty("confidence", fold.confidence);
                Families.Pick mp = Families.pick(s.mats, fold.m.n(), cfg.keyInfo());
                e.add("materials", mats(mp.materials()));
                if (mp.odd() != null) e.add("odd_material", mat(mp.odd()));
                if (!s.existing && s.days > 1) e.addProperty("size", Kinds.size(fold.m.n()));
                if (!s.existing && !Kinds.FLAT.contains(s.kind))
                    e.addProperty("height", Kinds.height(fold.m.h()));
                int week = 0;
                // Only positive history counts after the week cutoff are summed, and the sum is
                // capped at the counted total.
                for (SiteIndex.Hist h : s.history) if (h.d.compareTo(weekAgo) > 0) week += Math.max(0, h.n);
                e.addProperty("blocks_week", Math.min(week, blocksTotal(s, fold, prefs, cfg)));
                // On a saved run the critic's crew is stamped today, which pushes them behind
                // others next time.
                if (save) for (String u : s.crew) prefs.get(u).critic = today;
            }
            out.add(e);
        }
        return out;
    }

    /** Per-player status lines for the sites they crew, at most five each. */
    private static Map<String, List<String>> status(SiteIndex index, Fold.Result res, String today) {
        Map<String, List<String>> byPlayer = new HashMap<>();
        for (SiteIndex.Site s : index.sites.values()) {
            // Linked, retired and kindless sites get no status line.
            if (s.aliasOf != null || s.retired || s.kind == null) continue;
            Fold.Out out = res.out.get(s.id);
            // Sites absent from today's fold fall back to their stored net count.
            int n = out == null ? s.net : out.m.n();
            // The count uses grouping separators under `Locale.ROOT`, for example 12,345. A name
            // starting today or later is flagged as printing from the next edition.
            StringBuilder line = new StringBuilder()
                    .append(s.permit == null ? "No permit yet" : "Permit #" + s.permit)
                    .append(s.name != null ? " \"" + s.name + "\""
                            + (s.nameFrom != null && s.nameFrom.compareTo(today) >= 0
                                ? " (in the paper from the next one)" : "") : "")
                    .append(": ").append(article(Kinds.display(s.kind))).append(", day ").append(Math.max(1, s.days))
                    .append(", ").append(String.format(Locale.ROOT, "%,d", n)).append(" blocks")
                    .append(s.secretBy.isEmpty() ? "" : ", secret")
                    .append('.');
            if (s.done && s.doneBy != null)
                line.append(" Ribbon cutting filed by ").append(res.names.getOrDefault(s.doneBy, "a builder"))
                    .append('.');
            for (String u : s.crew) {
                List<String> lines = byPlayer.computeIfAbsent(u, k -> new ArrayList<>());
                // Each player keeps only the first five lines, in the order the index yields
                // sites.
                if (lines.size() < 5) lines.add(line.toString());
            }
        }
        Map<String, List<String>> frozen = new HashMap<>();
        byPlayer.forEach((k, v) -> frozen.put(k, List.copyOf(v)));
        // Both the map and every list are unmodifiable copies.
        return Map.copyOf(frozen);
    }

    static String article(String word) {
        // Only a lowercase vowel as the first letter gives "an"; for example "igloo" gives "an
        // igloo".
        return ("aeiou".indexOf(word.charAt(0)) >= 0 ? "an " : "a ") + word;
    }

    /**
     * Record equality over all components is what `chosen.contains` relies on in the opening
     * selection.
     */
    private record Cand(SiteIndex.Site site, Fold.Out out, String tag, int pri, Listing listing) {
        Cand(SiteIndex.Site site, Fold.Out out, String tag, int pri) { this(site, out, tag, pri, null); }
        /**
         * Survey candidates take their crew from the listing, because they have no site.
         */
        List<String> crew() { return listing != null ? listing.crew : site.crew; }
    }

    /** A survey build with the sites it absorbed, or a single tracked site. */
    private static final class Listing {
        /**
         * Null for a tracked-site listing, which is how survey builds are told apart.
         */
        Survey.Build build;
        final List<Integer> sites = new ArrayList<>();
        final List<String> crew = new ArrayList<>();
        String kind, name;
        List<Features.F> features;
        /**
         * The permit stays zero until `project` assigns it.
         */
        int total, permit;
    }
}
