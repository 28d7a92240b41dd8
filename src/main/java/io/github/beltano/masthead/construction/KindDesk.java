/*
 * Picks the day's builds that are due an opinion on what kind of build they are, turns each into a
 * JSON card, sends them all in one call to a Writer, and keeps only the answers that the build's
 * own blocks and deaths support. Data moves from cards(), which filters and orders sites from the
 * fold result, through shown() and card(), which build the JSON and the counts the rules test.
 * ask() sends rules() and user(), and read() maps each answer back to a card and checks it with
 * fits(). due(), today() and same() compare an opinion stored on a SiteIndex.Site with the build's
 * current shape. Answers are matched to cards by letter ids taken from list position, so read()
 * must get the same cards in the same order that user() sent.
 */
package io.github.beltano.masthead.construction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.beltano.masthead.writer.Writer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Holds no state of its own: every method is static, and past opinions live only in the ai* fields
 * of SiteIndex.Site that the callers store.
 */
public final class KindDesk {

  private KindDesk() {}

  /**
   * Caps the cards sent in one call. It also keeps id() within two-letter ids: card 29, the last,
   * is "AD".
   */
  static final int MAX_CARDS = 30;

  /** The clerk's standing orders; the {mob_kind} slots are filled in by {@link #rules}. */
  static final String RULES =
      """
      You are the classification clerk for a Minecraft server newspaper. For each player build below, decide what it is.

      What the data is: counts of blocks players PLACED at each build (net of removals), the height in blocks, the footprint, and a few counters. The data cannot see blocks that were dug out or that existed before (natural stone, caves, water), living mobs, villagers or spawners. A build's tall visible part may sit beside its working part. "pct_placed_blocks_in_slime_chunks" covers placed blocks only. "notable_blocks" (only when there are any) adds the telling blocks that are not among the 25 materials shown: job blocks, bookshelves, crops, glass, beds, rails, furnaces, chests and machine parts. "mobs_died_here_7d" (only when there were any) counts mob and animal deaths AT this build or right next to it in the last 7 days: it shows what it farms.

      Pick exactly one kind per build from this list (no other words, never "unknown"). Pick the most specific kind the blocks and deaths show (a melon farm, not an auto farm, when melon stems are there; a spider farm when spiders die there); a specific kind they don't show is replaced by its general kind:
      - house: one builder's home, even with workshops, furnaces and chests inside
      - base: a shared base built by 3 or more builders; one builder's home is a house
      - storage: a storage room or item sorter, mostly chests or barrels
      - tower: a tall, narrow build
      - castle: a big walled build with towers or battlements, often around a courtyard or a farm
      - library: a room of bookshelves (24 or more)
      - greenhouse: a glass building (30 or more glass blocks or panes) with crops or plants growing inside
      - enchanting_room: a room built around an enchanting table
      - brewing_room: a room built around brewing stands
      - smelter: a bank of 8 or more furnaces, mostly plain furnaces or fed by hoppers (many blast furnaces or smokers without hoppers are job blocks)
      - trading_hall: villagers in cells with their job blocks (3 or more of one kind: lecterns, blast furnaces, smokers, grindstones...), for trading
      - villager_breeder: beds and food where villagers breed
      - nether_portal: an obsidian portal frame (10 or more obsidian) and what is built around it
      - bridge: a walkway over air or water
      - road: a path on the ground
      - rail_line: a long minecart line (32 or more rails)
      - wall: a long wall or fence line
      - garden: flowers and plants grown for looks
      - decoration: a small decoration or landscaping
      - lighthouse: a tall tower with a light at the top
      - ship: a ship or boat built as a model
      - redstone: a redstone machine or flying machine that is not a farm
      - item_collector: hoppers and water that gather items for another build
      - farm: crops planted and harvested by hand, of several kinds or none clearly most
      - auto_farm: a crop farm that harvests itself (pistons, observers, water, hoppers), of several kinds or none clearly most
      - wheat_farm: a farm mostly of wheat
      - carrot_farm: a farm mostly of carrots
      - potato_farm: a farm mostly of potatoes
      - melon_farm: a farm mostly of melon stems
      - pumpkin_farm: a farm mostly of pumpkin stems
      - sugar_cane_farm: a farm mostly of sugar cane
      - cactus_farm: a farm mostly of cactus
      - bamboo_farm: a farm mostly of bamboo
      - kelp_farm: a farm mostly of kelp
      - tree_farm: saplings grown and cut for wood
      - mushroom_farm: a farm mostly of mushrooms
      - flower_farm: flowers grown in bulk for dye
      - berry_farm: a farm mostly of sweet berry bushes
      - nether_wart_farm: a farm mostly of nether wart
      - bonemeal_farm: composters fed by a farm (hoppers, observers or dispensers), making bone meal
      - slime_farm: a farm for slimes
      - mob_farm: a farm for hostile mobs (spawning floors, a drop or kill area) with no one mob clearly most
      - spider_farm: a farm for spiders or cave spiders
      - zombie_farm: a farm for {zombie_farm}
      - skeleton_farm: a farm for {skeleton_farm}
      - creeper_farm: a farm for creepers
      - witch_farm: a farm for witches
      - enderman_farm: a farm for endermen
      - guardian_farm: a farm for guardians
      - blaze_farm: a farm for blazes
      - gold_farm: a farm for zombified piglins, for gold
      - hoglin_farm: a farm for hoglins
      - raid_farm: a farm for raids ({raid_farm})
      - iron_farm: villagers and a zombie making iron golems
      - chicken_farm: chickens bred, and often cooked, by a machine
      - cow_farm: cows bred for beef and leather
      - wool_farm: sheep kept and sheared for wool
      - animal_pen: fenced farm animals
      - bee_farm: beehives or bee nests with flowers
      - fishing_farm: a spot built for fishing without moving

      Answer with JSON only, one object: {"A": {"kind": "...", "second": "...", "confidence": "high|medium|low"}, "B": ...}
      "second" is your next best kind from the same list.\
      """;

  /** One build as the clerk sees it, with the counts the rules check. */
  record Card(
      int site,
      int net,
      int crew,
      int h,
      int crops,
      int hoppers,
      int parts,
      int chests,
      int hives,
      List<String> top5,
      String prod,
      JsonObject shown,
      Map<String, Integer> blocks,
      int plants) {}

  /** What the last opinion was, and what the build looked like then. */
  record Ask(
      String kind,
      String confidence, // high | medium | low
      int net,
      List<String> top5,
      String prod,
      int list) {
    /** Defaults {@code list} to 4. */
    Ask(String kind, String confidence, int net, List<String> top5, String prod) {
      // An Ask made here counts as a full list, so due() will not re-ask it for its list alone,
      // and today() keeps it even when fullListOnly is set.
      this(kind, confidence, net, top5, prod, 4);
    }
  }

  // ── the clerk's standing orders ──

  static String rules(Map<String, List<String>> extraMobs) {
    // Each mob kind's species list fills that kind's {kind} slot in RULES. Only zombie_farm,
    // skeleton_farm and raid_farm have slots, so the other keys replace nothing.
    String r = RULES;
    for (String kind : MOB_KIND.keySet()) {
      // Underscores become spaces for the prompt, so zombie_villager is shown as "zombie
      // villager".
      List<String> mobs = mobs(kind, extraMobs).stream().map(m -> m.replace('_', ' ')).toList();
      // With no learned extras, skeleton_farm reads "skeleton, stray or bogged". One species is
      // shown alone, and an empty list leaves the slot empty.
      String list =
          mobs.size() < 2
              ? String.join("", mobs)
              : String.join(", ", mobs.subList(0, mobs.size() - 1))
                  + " or "
                  + mobs.get(mobs.size() - 1);
      r = r.replace("{" + kind + "}", list);
    }
    return r;
  }

  // ── the desk ──

  /** The day's printable builds that are due an opinion, as the clerk will see them. */
  static List<Card> cards(
      SiteIndex idx, Prefs prefs, Fold.Result agg, Fold.Cfg cfg) {
    // The day before the run date, as an ISO text, passed to Projector.printable.
    String walk = cfg.date().minusDays(1).toString();
    List<SiteIndex.Site> live = new ArrayList<>();
    Set<Integer> fresh = new HashSet<>();
    for (var e : agg.out.entrySet()) {
      SiteIndex.Site s = idx.sites.get(e.getKey());
      Fold.Out o = e.getValue();
      // Skips ids missing from the index, sites whose kind is already set, and retired sites.
      if (s != null && s.kindSet == null && !s.retired
          && Projector.printable(s, o, prefs, cfg.c(), walk)) {
        // Only builds with no opinion, a changed shape or a stale opinion are asked again.
        if (!due(s, o.m.n(), cfg.date())) continue;
        live.add(s);
        // A build that Projector.tag marks goes to the front of the queue.
        if (Projector.tag(s, o, prefs, cfg.c().minBlocks()) != null) fresh.add(s.id);
      }
    }
    // Fresh finds first, then latest growth, then by id.
    live.sort(Comparator.<SiteIndex.Site>comparingInt(s -> fresh.contains(s.id) ? 0 : 1)
        .thenComparing((SiteIndex.Site s) -> String.valueOf(s.lastGrowth), Comparator.reverseOrder())
        .thenComparingInt(s -> s.id));
    List<Card> out = new ArrayList<>();
    // Due builds past the cap get no card now. Nothing is stored for them, so they stay due and
    // compete again on the next run.
    for (SiteIndex.Site s : live.subList(0, Math.min(MAX_CARDS, live.size()))) {
      // The lookup cannot miss, because every site in live came from the keys of agg.out.
      JsonObject shown = shown(s, agg.out.get(s.id), cfg.keyInfo());
      out.add(card(s.id, shown, cfg.keyInfo()));
    }
    return out;
  }

  /**
   * Whether a printable build needs a fresh opinion this run: never asked, net changed by more
   * than a quarter, two or more of the asked top materials gone, a different leading death, or
   * the opinion has aged out (1 day when low, else 14 days).
   */
  static boolean due(SiteIndex.Site s, int net, LocalDate today) {
    // No stored opinion, a partial list, or an incomplete record means re-ask. The net test works
    // in whole numbers and in long to avoid overflow. With aiNet 400, a net of 500 gives 400 > 400
    // and is not due, but 501 gives 404 > 400 and is due. With aiNet 0, any change is due.
    if (s.aiKind == null || s.aiAsked == null || s.aiTop5 == null || s.aiList < 4
        || Math.abs(net - s.aiNet) * 4L > s.aiNet
        || s.aiTop5.size() - overlap(top5(s.mats), s.aiTop5) >= 2) return true;
    String prod = KindDesk.prod(top8(s.mobsDied));
    // Only the part of a stored prod before its first '|' is compared.
    String asked = s.aiProd == null ? "" : s.aiProd.replaceFirst("\\|.*", "");
    if (!prod.equals(asked)) return true;
    // A low opinion asked on day D is due again from D+1, and any other opinion from D+14. aiAsked
    // must parse as an ISO date or the parse throws.
    int staleDays = "low".equals(s.aiConf) ? 1 : 14;
    return !LocalDate.parse(s.aiAsked).plusDays(staleDays).isAfter(today);
  }

  /**
   * The kinds asked on the given day, overlaid with the fresh answers. {@code fullListOnly} keeps
   * only opinions whose list is at least 4.
   */
  static Map<Integer, Ask> today(
      SiteIndex idx, String day, Map<Integer, Ask> fresh, boolean fullListOnly) {
    // Collects the stored opinions whose asked day equals the given day text exactly.
    Map<Integer, Ask> out = new HashMap<>();
    for (SiteIndex.Site s : idx.sites.values()) {
      if (s.aiKind != null && s.aiTop5 != null && day.equals(s.aiAsked)
          && (!fullListOnly || s.aiList >= 4))
        out.put(
            s.id,
            new Ask(
                s.aiKind,
                s.aiConf == null ? "low" : s.aiConf,
                s.aiNet,
                s.aiTop5,
                s.aiProd == null ? "" : s.aiProd,
                s.aiList));
    }
    // Fresh answers are added last, so they replace a stored opinion for the same site.
    out.putAll(fresh);
    return out;
  }

  /** The same build iff its net moved by at most a quarter and its top materials largely overlap. */
  static boolean same(Ask ask, int net, Map<String, Integer> blocks) {
    // The net test is the inclusive mirror of due(). The overlap needs three shared materials, or
    // all of them when fewer than three were asked: with 5 asked it needs 3, and with 2 asked it
    // needs both.
    return Math.abs(net - ask.net()) * 4L <= ask.net() && overlap(top5(blocks), ask.top5()) >= Math.min(3, ask.top5().size());
  }

  /** Whether a confident answer is a mob kind backed by the deaths seen there. */
  static boolean shownByDeaths(Ask ask, Map<String, List<String>> extraMobs) {
    // An empty prod means the leading species had fewer than 16 deaths. It matches no built-in
    // species, so the answer is not counted as shown.
    return !"low".equals(ask.confidence()) && mobs(ask.kind(), extraMobs).contains(ask.prod());
  }

  // ── the card ──

  static JsonObject shown(SiteIndex.Site s, Fold.Out agg) {
    // With no key info, every block past the 25 is judged by notable() with mask 0.
    return shown(s, agg, Map.of());
  }

  /** Blocks past the 25 materials shown are checked against their key info for notability. */
  static JsonObject shown(SiteIndex.Site s, Fold.Out agg, Map<String, Integer> keyInfo) {
    Kinds.M m = agg.m;
    JsonObject f = new JsonObject();
    f.addProperty("net_blocks", m.n());
    // Height appears only when the y range is set. If it is missing, card() reads 0 and the tower,
    // castle and lighthouse tests fail.
    if (s.yMin <= s.yMax) f.addProperty("height_blocks", s.yMax - s.yMin + 1);
    f.add("footprint_blocks", pair(m.l(), m.w()));
    // Integer division, so an m.a() of 40 gives 2.
    f.addProperty("occupied_4x4_columns", m.a() / 16);
    f.addProperty("dimension", agg.seeded ? "overworld" : "nether or end");
    f.addProperty("builders", s.crew.size());
    f.addProperty("building_days", s.days);
    f.addProperty("pct_placed_blocks_in_slime_chunks", m.slimePct());
    f.addProperty("blocks_placed_over_air_or_fluid", s.air);
    f.addProperty("water_buckets_poured", s.wb);
    // The 25 heaviest materials.
    JsonObject mats = new JsonObject();
    // sorted() drops zero and negative counts, so blocks with more removed than placed are never
    // shown. The 25 heaviest are kept, with ties broken by name.
    for (var en : sorted(s.mats)) {
      if (mats.size() < 25) mats.addProperty(en.getKey(), en.getValue());
    }
    f.add("materials_net", mats);

    // Telling blocks that did not make the 25.
    JsonObject notable = new JsonObject();
    // A second pass over the same order skips the shown 25. Blocks with no key info take mask 0.
    for (var en : sorted(s.mats)) {
      if (mats.has(en.getKey())) continue;
      if (notable(en.getKey(), keyInfo.getOrDefault(en.getKey(), 0))) notable.addProperty(en.getKey(), en.getValue());
    }
    if (notable.size() > 0) f.add("notable_blocks", notable);

    var kills = top8(s.mobsDied);
    // The key exists only when there were deaths. card() and clearlyMost() test whether it is
    // present.
    if (kills.size() > 0) f.add("mobs_died_here_7d", kills);
    return f;
  }

  /** The eight species that died most at the build. */
  static JsonObject top8(TreeMap<String, TreeMap<String, Integer>> died) {
    JsonObject out = new JsonObject();
    // Keeps the order Production.top returns. Gson keeps insertion order, and prod() treats the
    // first entry as the leader.
    for (var e : Production.top(died, 8)) out.addProperty(e.getKey(), e.getValue());
    return out;
  }

  /** The leading species if at least 16 of it died, else empty. */
  static String prod(JsonObject died) {
    // Only the first entry is checked. With 16 spiders first it returns "spider", but with 15 it
    // returns empty, whatever follows.
    Iterator<Map.Entry<String, JsonElement>> it = died.entrySet().iterator();
    if (it.hasNext()) {
      var e = it.next();
      return e.getValue().getAsInt() >= 16 ? e.getKey() : "";
    }
    return "";
  }

  /**
   * Turns a shown card into the counts fits() tests. keyMass supplies each block's flag mask, and
   * blocks missing from it take 5.
   */
  static Card card(int site, JsonObject shown, Map<String, Integer> keyMass) {
    int crops = 0;
    int plants = 0;
    List<String> top5 = new ArrayList<>();
    Map<String, Integer> blocks = new HashMap<>();
    for (var e : shown.getAsJsonObject("materials_net").entrySet()) {
      // materials_net is already in heaviest-first order, so the first five keys are the build's
      // top five.
      if (top5.size() < 5) top5.add(e.getKey());
      blocks.put(e.getKey(), e.getValue().getAsInt());
    }
    // The notable tail counts too.
    if (shown.get("notable_blocks") instanceof JsonObject nb)
      for (var e : nb.entrySet()) blocks.putIfAbsent(e.getKey(), e.getValue().getAsInt());
    for (var e : blocks.entrySet()) {
      int b = keyMass.getOrDefault(e.getKey(), 5);
      // Negative net counts are clamped to 0. Each block adds to crops or to plants, never both,
      // with crops checked first.
      int n = Math.max(0, e.getValue());
      if ((b & 0x8000) != 0) crops += n;
      else if (KeyRules.cls(b) == 2) plants += n;
    }
    // A missing height reads as 0.
    int h = shown.has("height_blocks") ? shown.get("height_blocks").getAsInt() : 0;
    String prod = shown.has("mobs_died_here_7d") ? prod(shown.getAsJsonObject("mobs_died_here_7d")) : "";
    // Chests count both Features.chests and barrels. top5 and blocks are copied into unmodifiable
    // collections.
    return new Card(
        site,
        shown.get("net_blocks").getAsInt(),
        shown.get("builders").getAsInt(),
        h,
        crops,
        Features.n(blocks, "hopper"),
        Features.n(blocks, "observer", "piston", "sticky_piston"),
        Features.chests(blocks) + Features.n(blocks, "barrel"),
        Features.n(blocks, "beehive", "bee_nest"),
        List.copyOf(top5),
        prod,
        shown,
        Map.copyOf(blocks),
        plants);
  }

  /** Job blocks, furniture and machine parts worth showing even outside the 25. */
  static final Set<String> NOTABLE =
      Set.of(
          "lectern",
          "blast_furnace",
          "smoker",
          "furnace",
          "composter",
          "barrel",
          "cartography_table",
          "fletching_table",
          "grindstone",
          "loom",
          "smithing_table",
          "stonecutter",
          "brewing_stand",
          "bookshelf",
          "chiseled_bookshelf",
          "enchanting_table",
          "chest",
          "beacon",
          "bell",
          "obsidian",
          "hopper",
          "observer",
          "piston",
          "sticky_piston",
          "dispenser",
          "beehive",
          "bee_nest",
          "brown_mushroom",
          "red_mushroom",
          "kelp",
          "kelp_plant");

  /** Whether a block tells what a build is, by name or by its key flags. */
  static boolean notable(String name, int kindMask) {
    // A block is notable by its exact name, by its name ending in _chest, _bed, rail or cauldron,
    // by containing glass, by being a sapling, or by its key mask bits and class. The "rail"
    // suffix matches plain rail as well as the other rail types.
    return NOTABLE.contains(name)
        || name.endsWith("_chest")
        || (kindMask & 0x38400) != 0
        || KeyRules.cls(kindMask) == 2
        || name.endsWith("_bed")
        || name.contains("glass")
        || name.endsWith("rail")
        || name.endsWith("cauldron")
        || sapling(name);
  }

  /** Saplings, propagules and azaleas, but not bamboo saplings. */
  private static boolean sapling(String name) {
    // bamboo_sapling is left out. The azalea suffix matches both azalea and flowering_azalea.
    return (name.endsWith("_sapling") && !name.equals("bamboo_sapling"))
        || name.endsWith("_propagule") || name.endsWith("azalea");
  }

  // ── the ask ──

  /** One call for the day's desk; a model that cannot answer leaves every build to the rules. */
  static Map<Integer, Ask> ask(
      Writer writer, List<Card> cards, Duration timeout, List<String> log, Map<String, List<String>> extraMobs) {
    // An empty desk makes no call.
    if (cards.isEmpty()) return Map.of();
    String answer;
    // Any Throwable, Errors included, falls back to the rules for the whole desk. The log names
    // only the exception class.
    try {
      answer = writer.write(rules(extraMobs), user(cards.stream().map(Card::shown).toList()), timeout);
    } catch (Throwable t) {
      log.add("build kinds: AI unavailable (" + t.getClass().getSimpleName() + "); rules used");
      return Map.of();
    }
    Map<Integer, Ask> out = read(answer, cards, extraMobs);
    // Builds left without an answer are missing from the map, and the log says how many.
    if (out.size() < cards.size())
      log.add("build kinds: AI named " + out.size() + " of " + cards.size() + " builds; rules used for the rest");
    return out;
  }

  /**
   * Reads the clerk's answer. Each build takes the first of its kind, second and parent kind that
   * is a known kind and fits the build's evidence; only the kind itself keeps its confidence.
   */
  static Map<Integer, Ask> read(
      String raw, List<Card> cards, Map<String, List<String>> extraMobs) {
    Map<Integer, Ask> out = new HashMap<>();
    // Parses only the text between the first '{' and the last '}', so prose or fences around the
    // JSON are ignored. A null answer, or one without braces, gives an empty map.
    int open = raw == null ? -1 : raw.indexOf('{');
    int close = raw == null ? -1 : raw.lastIndexOf('}');
    if (open < 0 || close <= open) return out;
    JsonObject json;
    try {
      // A non-object top level makes getAsJsonObject throw an IllegalStateException, a
      // RuntimeException, so it ends up as an empty map too.
      json = JsonParser.parseString(raw.substring(open, close + 1)).getAsJsonObject();
    } catch (RuntimeException e) {
      return out;
    }
    for (int i = 0; i < cards.size(); i++) {
      // id(i) is the id user() gave the i-th card. A missing or non-object entry leaves that build
      // to the rules.
      if (!(json.get(id(i)) instanceof JsonObject o)) continue;
      KindDesk.Card card = cards.get(i);
      String kind = str(o, "kind");
      String conf = str(o, "confidence");
      String second = str(o, "second");
      // The parent is looked up only for the named kind and may be null.
      String parent = kind == null ? null : Kinds.PARENT.get(kind);
      // When the deaths back the named mob kind, its parent comes before the second guess.
      boolean corroborated = kind != null && mobs(kind, extraMobs).contains(card.prod());
      // Suppose the clerk names wheat_farm with high confidence and farm as second, while the card
      // has 5 wheat blocks and 20 crops. wheat_farm fails the test of 8 or more, farm passes, and
      // farm is kept with confidence low.
      String[] ladder = corroborated
          ? new String[] {kind, parent, second}
          : new String[] {kind, second, parent};
      for (String candidate : ladder) {
        // Unknown kinds and kinds the evidence does not support are skipped. If none of the three
        // passes, the build gets no entry.
        if (candidate == null || !Kinds.ALL.contains(candidate) || !fits(candidate, card, extraMobs)) continue;
        out.put(
            card.site(),
            new KindDesk.Ask(
                candidate,
                candidate.equals(kind) && ("high".equals(conf) || "medium".equals(conf)) ? conf : "low",
                card.net(),
                card.top5(),
                card.prod()));
        break;
      }
    }
    return out;
  }

  // ── evidence for specific kinds ──

  private static final Map<String, String> CROP_KIND =
      Map.ofEntries(
          Map.entry("wheat_farm", "wheat"),
          Map.entry("carrot_farm", "carrots"),
          Map.entry("potato_farm", "potatoes"),
          Map.entry("melon_farm", "melons"),
          Map.entry("pumpkin_farm", "pumpkins"),
          Map.entry("sugar_cane_farm", "sugar_cane"),
          Map.entry("cactus_farm", "cactus"),
          Map.entry("bamboo_farm", "bamboo"),
          Map.entry("kelp_farm", "kelp"),
          Map.entry("berry_farm", "sweet_berries"),
          Map.entry("nether_wart_farm", "nether_wart"),
          Map.entry("mushroom_farm", "mushrooms"));

  /** Mob kind -> the species whose deaths show it. */
  static final Map<String, List<String>> MOB_KIND =
      Map.ofEntries(
          Map.entry("spider_farm", List.of("spider", "cave_spider")),
          Map.entry("zombie_farm", List.of("zombie", "husk", "drowned", "zombie_villager")),
          Map.entry("skeleton_farm", List.of("skeleton", "stray", "bogged")),
          Map.entry("creeper_farm", List.of("creeper")),
          Map.entry("witch_farm", List.of("witch")),
          Map.entry("enderman_farm", List.of("enderman")),
          Map.entry("guardian_farm", List.of("guardian")),
          Map.entry("blaze_farm", List.of("blaze")),
          Map.entry("gold_farm", List.of("zombified_piglin")),
          Map.entry("hoglin_farm", List.of("hoglin")),
          Map.entry("raid_farm", List.of("pillager", "vindicator", "evoker", "ravager")));

  /** The species for a mob kind, with any learned extras. */
  static List<String> mobs(String kind, Map<String, List<String>> learned) {
    // Learned extras follow the built-in species, and duplicates are kept. learned must not be
    // null.
    List<String> out = new ArrayList<>(MOB_KIND.getOrDefault(kind, List.of()));
    out.addAll(learned.getOrDefault(kind, List.of()));
    return out;
  }

  /** Does the build carry the evidence for this kind? */
  static boolean fits(String kind, Card c, Map<String, List<String>> learned) {
    Map<String, Integer> b = c.blocks();
    if (CROP_KIND.containsKey(kind)) {
      // A crop kind needs 8 or more of that crop's blocks. Each CROP_KIND value must be a key of
      // Features.CROPS, because its lookup is used without a null check.
      return Features.n(b, Features.CROPS.get(CROP_KIND.get(kind)).toArray(new String[0])) >= 8;
    }
    // Mob kinds are shown by deaths, not by blocks.
    if (MOB_KIND.containsKey(kind)) {
      // Needs the leading species, at 16 or more deaths, to belong to this kind, and the kind's
      // species to clearly outnumber the rest.
      return mobs(kind, learned).contains(c.prod()) && clearlyMost(mobs(kind, learned), c.shown());
    }
    return switch (kind) {
      case "base" -> c.crew() >= 3;
      case "farm" -> c.crops() >= 16;
      // One observer and one hopper are enough even with no crops, and so are 16 crops alone.
      case "auto_farm" -> c.crops() >= 16 || (c.parts() > 0 && (c.hoppers() > 0 || c.crops() > 0));
      case "storage" -> c.chests() >= 16;
      case "tower" -> c.h() >= 20;
      // Needs both a height of 12 or more and at least 1000 net blocks.
      case "castle" -> c.h() >= 12 && c.net() >= 1000;
      case "lighthouse" -> c.h() >= 12;
      case "bee_farm" -> c.hives() >= 2;
      case "tree_farm" -> sum(b, KindDesk::sapling) >= 8;
      case "flower_farm" -> c.plants() >= 16;
      // Needs a composter plus at least two hoppers, pistons, observers or dispensers between
      // them.
      case "bonemeal_farm" -> Features.n(b, "composter") >= 1 && c.hoppers() + c.parts() + Features.n(b, "dispenser") >= 2;
      case "library" -> Features.n(b, "bookshelf", "chiseled_bookshelf") >= 24;
      case "enchanting_room" -> Features.n(b, "enchanting_table") >= 1;
      case "brewing_room" -> Features.n(b, "brewing_stand") >= 1;
      case "smelter" -> Features.smelter(b);
      // Glass counts every block name containing glass, panes included.
      case "greenhouse" -> sum(b, k -> k.contains("glass")) >= 30 && c.crops() + c.plants() >= 16;
      case "nether_portal" -> Features.n(b, "obsidian") >= 10;
      case "rail_line" -> sum(b, k -> k.endsWith("rail")) >= 32;
      default -> true; // kinds with no block test always fit
    };
  }

  /** The kind's species must reach at least twice the most-dying other species. */
  private static boolean clearlyMost(List<String> mobs, JsonObject shown) {
    // mine adds up all of the kind's species, while theirs is the single largest other species.
    // For example, 40 spiders and 10 cave spiders make 50 against 30 zombies, and 50 < 60 fails.
    // Against 25 zombies it passes.
    long mine = 0;
    long theirs = 0;
    if (shown.get("mobs_died_here_7d") instanceof JsonObject died) {
      for (var e : died.entrySet()) {
        if (mobs.contains(e.getKey())) mine += e.getValue().getAsInt();
        else theirs = Math.max(theirs, e.getValue().getAsInt());
      }
    }
    return mine >= 2 * theirs;
  }

  private static int sum(Map<String, Integer> b, Predicate<String> p) {
    // Clamps negative counts to 0, adds them in long, and caps the total at Integer.MAX_VALUE.
    long out = 0;
    for (var e : b.entrySet())
      if (p.test(e.getKey())) out += Math.max(0, e.getValue());
    return (int) Math.min(Integer.MAX_VALUE, out);
  }

  /** The whole prompt the day's cards are sent with. */
  public static String prompt(List<JsonObject> cards, Map<String, List<String>> extraMobs) {
    // Gives the same rules and user text that ask() sends, joined by Writer.join.
    return Writer.join(rules(extraMobs), user(cards));
  }

  /**
   * Each card gets its letter id first, then its shown fields, and goes into one JSON array after
   * a BUILDS: header.
   */
  private static String user(List<JsonObject> cards) {
    JsonArray arr = new JsonArray();
    for (int i = 0; i < cards.size(); i++) {
      JsonObject c = new JsonObject();
      c.addProperty("id", id(i));
      for (var e : cards.get(i).entrySet()) c.add(e.getKey(), e.getValue());
      arr.add(c);
    }
    return "BUILDS:\n" + arr;
  }

  /**
   * 0 gives A, 25 gives Z, 26 gives AA and 29 gives AD. MAX_CARDS keeps i under 30.
   */
  static String id(int i) {
    return i < 26 ? String.valueOf((char) ('A' + i)) : ("A" + (char) ('A' + i - 26));
  }

  /**
   * Uses the same order as materials_net, so it matches the five names card() takes for the same
   * blocks.
   */
  static List<String> top5(Map<String, Integer> mats) {
    List<String> out = new ArrayList<>();
    for (var e : sorted(mats)) if (out.size() < 5) out.add(e.getKey());
    return out;
  }

  /**
   * Heaviest first, with ties in ascending name order and zero or negative counts dropped. For
   * example, oak_log 90, dirt 40, stone 40 and sand 0 give oak_log, dirt, stone.
   */
  private static List<Map.Entry<String, Integer>> sorted(Map<String, Integer> mats) {
    List<Map.Entry<String, Integer>> l = new ArrayList<>();
    for (var e : mats.entrySet()) if (e.getValue() > 0) l.add(e);
    l.sort(
        (a, b) ->
            a.getValue().equals(b.getValue())
                ? a.getKey().compareTo(b.getKey())
                : Integer.compare(b.getValue(), a.getValue()));
    return l;
  }

  /**
   * Counts the entries of a that appear in b. A name repeated in a counts each time.
   */
  private static int overlap(List<String> a, List<String> b) {
    int n = 0;
    for (String x : a) if (b.contains(x)) n++;
    return n;
  }

  /**
   * The footprint as a two-element array, in the order l then w.
   */
  private static JsonArray pair(int a, int b) {
    JsonArray arr = new JsonArray();
    arr.add(a);
    arr.add(b);
    return arr;
  }

  private static String str(JsonObject o, String k) {
    // Only JSON strings count. Numbers, booleans and null give null, and text is stripped and
    // lowercased in Locale.ROOT, so " Wheat_Farm " becomes wheat_farm.
    return o.get(k) instanceof JsonPrimitive p && p.isString()
        ? p.getAsString().strip().toLowerCase(Locale.ROOT)
        : null;
  }
}
