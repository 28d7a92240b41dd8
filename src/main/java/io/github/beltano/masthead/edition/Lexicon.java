/*
 * Loads a YAML vocabulary of game, read and slang terms once, when the class initialises, and uses
 * it in two ways: to build the daily prompt palette from a day's JSON data, and to check a draft
 * against word gates (tier, slang caps and bare tags, resting words, removed words, and
 * unsupported claims). terms merges the shipped list with the server's remove and add settings,
 * and gateTerms lays server-added terms over shipped ones for the gates. A term is offered, and a
 * claim is accepted, only when its needs clauses find backing: match tests player keys and day
 * tests day keys against the data. recentWords links the palette and the gates, so that words from
 * recent editions rest in both. The only shared state is the shipped list and the review settings,
 * both fixed by the static initialiser.
 */
package io.github.beltano.masthead.edition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Shared game and slang vocabulary. One list, loaded from lexicon.yml, feeds
 * the prompt palette and every word-level gate (tier, slang, rest, claim).
 */
public final class Lexicon {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private Lexicon() {
    }

    /**
     * A lexicon term. {@code forms} are the spellings the gates match;
     * {@code owner} marks terms added through the server's tone.lexicon.add.
     */
    public record Term(String term, List<String> forms, String kind, String tier, String means, List<Map<String, Object>> needs,
                       boolean never, boolean claim, LocalDate freshUntil, boolean rests, boolean owner) {
    }

    /** The day's palette, sectioned for the prompt. */
    public record Palette(List<String> game, List<String> reads, List<String> slang, List<String> avoid, int slangMax) {
    }

    /**
     * The kinds parse accepts. The palette's switch treats any kind other than game or read as
     * slang.
     */
    static final List<String> KINDS = List.of("game", "slang", "read");
    /**
     * Needs keys tested player by player in match. parse rejects a clause key that is in neither
     * this set nor DAY_KEYS.
     */
    static final Set<String> PLAYER_KEYS = Set.of("stat", "zero", "killed", "mined", "used", "crafted", "advancement");
    /**
     * Needs keys tested once against the whole day's data in day. A clause may mix these keys with
     * player keys.
     */
    static final Set<String> DAY_KEYS = Set.of("death", "mob-death", "pvp", "blotter", "race", "fumble", "recent", "lore", "building", "tps", "leaders");

    /**
     * Terms in file order. That order decides which term shippedTermFor, isClaim and the gate
     * reports reach first.
     */
    public static final List<Term> SHIPPED;
    /** Date the shipped list was last reviewed. */
    public static final LocalDate REVIEWED;
    /**
     * Read from review-every-days. reviewNote speaks up only once today is past REVIEWED plus this
     * many days.
     */
    public static final int REVIEW_DAYS;

    static {
        // A missing resource or a failed read becomes an IllegalStateException, so class
        // initialisation fails and every later use of Lexicon fails with it.
        try (InputStream in = Lexicon.class.getResourceAsStream("/lexicon.yml")) {
            if (in == null) {
                throw new IllegalStateException("lexicon.yml is missing from the jar");
            }
            // The bytes are decoded as UTF-8. load rejects a document whose root is not a mapping.
            Map<String, Object> doc = load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            SHIPPED = parse(doc);
            REVIEWED = toDate(doc.get("reviewed"));
            // If review-every-days is absent or not a number, a runtime exception escapes here;
            // the catch below handles only IOException.
            REVIEW_DAYS = ((Number) doc.get("review-every-days")).intValue();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> load(String text) {
        // SafeConstructor limits the YAML to standard types such as maps, lists, strings, numbers
        // and dates. This is why toDate must accept java.util.Date as well as text.
        Object value = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("lexicon: not a map");
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Term> parse(Map<String, Object> doc) {
        List<Term> out = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) doc.get("terms")) {
            // String.valueOf turns a missing term into the text "null" rather than throwing. The
            // validation below then reports that name.
            String term = String.valueOf(entry.get("term"));
            List<String> forms = new ArrayList<>();
            // When forms is missing or not a list, the term itself becomes its only form. The
            // gates match only forms, never the bare term name.
            if (entry.get("forms") instanceof List<?> f) {
                for (Object form : f) {
                    forms.add(String.valueOf(form));
                }
            } else {
                forms.add(term);
            }
            String kind = String.valueOf(entry.get("kind"));
            String tier = String.valueOf(entry.get("tier"));
            // Any entry with an unknown kind, a tier not in Settings.AUDIENCES, or no means aborts
            // the whole load. No partial list is produced.
            if (!KINDS.contains(kind) || !Settings.AUDIENCES.contains(tier) || entry.get("means") == null) {
                throw new IllegalArgumentException("lexicon: bad term " + term);
            }
            Object needs = entry.get("needs");
            // needs may be the string "never", a single clause map, or a list of clause maps. A
            // "never" term keeps no clauses, and backers bars it outright.
            boolean never = "never".equals(needs);
            List<Map<String, Object>> parsed = new ArrayList<>();
            if (needs instanceof Map<?, ?> m) {
                // The cast to Map is checked, so a list element that is not a mapping throws
                // ClassCastException and aborts the load.
                parsed.add((Map<String, Object>) m);
            } else if (needs instanceof List<?> list) {
                for (Object n : list) {
                    parsed.add((Map<String, Object>) n);
                }
            } else if (needs != null && !never) {
                throw new IllegalArgumentException("lexicon: bad needs for " + term);
            }
            // Only the key names are validated here. The shape of each value is trusted and cast
            // later, in match and day.
            for (Map<String, Object> clause : parsed) {
                for (String key : clause.keySet()) {
                    if (!PLAYER_KEYS.contains(key) && !DAY_KEYS.contains(key)) {
                        throw new IllegalArgumentException("lexicon: unknown needs key " + key);
                    }
                }
            }
            Object fresh = entry.get("fresh-until");
            // fresh-until is optional. A null date makes freshness report the term as evergreen.
            LocalDate freshUntil = fresh == null ? null : toDate(fresh);
            // rests is true for every slang and read term; a game term rests only when the entry
            // says rests: true. claim counts only a literal boolean true. Shipped terms are never
            // owner terms.
            out.add(new Term(term, List.copyOf(forms), kind, tier, String.valueOf(entry.get("means")), List.copyOf(parsed),
                    never, Boolean.TRUE.equals(entry.get("claim")), freshUntil,
                    !kind.equals("game") || Boolean.TRUE.equals(entry.get("rests")), false));
        }
        return List.copyOf(out);
    }

    static LocalDate toDate(Object value) {
        // A Date is read in UTC to get its calendar day. Anything else must be ISO text, or
        // LocalDate.parse throws.
        return value instanceof Date d ? LocalDate.ofInstant(d.toInstant(), ZoneOffset.UTC)
                : LocalDate.parse(String.valueOf(value));
    }

    /** Shipped terms minus tone.lexicon.remove, plus the accepted tone.lexicon.add terms. */
    public static List<Term> terms(Settings settings) {
        // Removal ignores case and matches either a term's name or any of its forms. Naming one
        // spelling of a term drops the whole term.
        Set<String> remove = new HashSet<>();
        for (String r : settings.tone().lexiconRemove()) {
            remove.add(r.toLowerCase(Locale.ROOT));
        }
        List<Term> out = new ArrayList<>();
        // Holds the lowercased names of the kept shipped terms. An added term that reuses one of
        // those names is refused, while a removed term's name is free to be added again.
        Set<String> seen = new HashSet<>();
        for (Term t : SHIPPED) {
            boolean hit = remove.contains(t.term().toLowerCase(Locale.ROOT));
            for (String form : t.forms()) {
                hit |= remove.contains(form.toLowerCase(Locale.ROOT));
            }
            if (!hit) {
                out.add(t);
                seen.add(t.term().toLowerCase(Locale.ROOT));
            }
        }
        // An added term is accepted only if its term and means together pass the floor for its own
        // tier and the swear check for the server's language, and its name carries no claim form.
        // seen.add comes last in the && chain, so a rejected entry does not reserve its name for a
        // later duplicate.
        for (var add : settings.tone().lexiconAdd()) {
            String phrase = add.term() + " " + add.means();
            if (floorOk(phrase, add.tier()) && swearOk(phrase, settings.tone().language())
                    && !isClaim(add.term()) && seen.add(add.term().toLowerCase(Locale.ROOT))) {
                // Added terms get one form (the term itself), no needs (so backers always offers
                // them), no claim flag and no freshness date. Only slang additions rest.
                out.add(new Term(add.term(), List.of(add.term()), add.kind(), add.tier(), add.means(),
                        List.of(), false, false, null, add.kind().equals("slang"), true));
            }
        }
        // Kept shipped terms come first, in file order, followed by the accepted additions in
        // settings order.
        return out;
    }

    /**
     * The term set the word gates enforce: every shipped term, with a
     * server-added term of the same name overlaid onto it, followed by the
     * remaining server-added terms.
     */
    static List<Term> gateTerms(Settings settings) {
        // Since terms refuses an addition whose name a kept shipped term holds, the overlay below
        // happens only when a shipped term was removed and then added again under the same name.
        List<Term> out = new ArrayList<>();
        LinkedHashMap<String, Term> customView = new LinkedHashMap<>(); // server-added terms by name
        for (Term t : terms(settings)) {
            if (t.owner()) {
                customView.put(t.term().toLowerCase(Locale.ROOT), t);
            }
        }
        // The loop runs over SHIPPED, not terms, so removed shipped terms still reach the gates
        // and their tier and slang limits still apply.
        for (Term s : SHIPPED) {
            Term eff = customView.remove(s.term().toLowerCase(Locale.ROOT));
            if (eff == null) {
                out.add(s);
                continue;
            }
            // rank is the ladder index, and the later rung is kept. For example, shipped at index
            // 2 and added at index 0 gives the shipped tier.
            String tier = rank(Settings.AUDIENCES, s.tier()) > rank(Settings.AUDIENCES, eff.tier()) ? s.tier() : eff.tier(); // gated at the stricter tier
            // The added kind, means, needs and rests replace the shipped ones, but the shipped
            // forms stay, so every spelling of the term is still caught.
            out.add(new Term(eff.term(), s.forms(), eff.kind(), tier, eff.means(), eff.needs(),
                    false, false, null, eff.rests(), true)); // keeps the shipped forms; never a claim
        }
        // Values keep the order terms produced them in, because a LinkedHashMap is used.
        out.addAll(customView.values()); // added terms with no shipped counterpart
        return out;
    }

    /** Shipped non-game terms missing from this server's term list. */
    static List<Term> removedTerms(Settings settings) {
        // A shipped term that was removed and then added again under its name counts as present,
        // so it is not reported as removed.
        Set<String> present = new HashSet<>();
        for (Term t : terms(settings)) {
            present.add(t.term().toLowerCase(Locale.ROOT));
        }
        List<Term> out = new ArrayList<>();
        for (Term t : SHIPPED) {
            // Game terms are never listed, so only slang and read terms can show up as removed.
            if (!t.kind().equals("game") && !present.contains(t.term().toLowerCase(Locale.ROOT))) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Returns the shipped term {@code word} names, ignoring case: the term
     * itself first, else the term one of whose forms it is; otherwise
     * {@code null}.
     */
    public static String shippedTermFor(String word) {
        // The word is stripped and lowercased. The exact-name pass runs first, so if one term's
        // form equals another term's name, that other term wins.
        String w = word.strip().toLowerCase(Locale.ROOT);
        for (Term t : SHIPPED) {
            if (t.term().toLowerCase(Locale.ROOT).equals(w)) {
                return t.term();
            }
        }
        for (Term t : SHIPPED) {
            if (t.forms().stream().anyMatch(f -> f.toLowerCase(Locale.ROOT).equals(w))) {
                return t.term();
            }
        }
        return null;
    }

    /** Whether text passes the word floor, the dated-word check and the swear check for its tier. */
    public static boolean floorOk(String text, String entryTier) {
        // The WordGate checks are given no names, and the swear check uses the language that the
        // entry's tier maps to.
        return WordGate.floor(text, List.of()).isEmpty()
                && WordGate.dated(text, List.of()).isEmpty()
                && swearOk(text, tierLanguage(entryTier));
    }

    /** all-ages -> clean, teens -> pg13, anything else -> strong. */
    public static String tierLanguage(String tier) {
        return "all-ages".equals(tier) ? "clean" : "teens".equals(tier) ? "pg13" : "strong";
    }

    public static boolean swearOk(String text, String language) {
        // Passes only when WordGate.bad reports nothing for this language, with no names supplied.
        return WordGate.bad(text, List.of(), false, language).isEmpty();
    }

    /** Whether the word carries any form of a shipped claim term. */
    public static boolean isClaim(String word) {
        // The word is tokenised once with no names. The first form of any claim term that hasForm
        // finds in those tokens is enough to answer true.
        List<String> tokens = WordGate.tokens(word, List.of());
        for (Term t : SHIPPED) {
            if (t.claim()) {
                for (String form : t.forms()) {
                    if (WordGate.hasForm(tokens, form)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Text as the lexicon compares it: lowercased, with everything but letters and digits taken
     * out, so "The End?" and "the end" agree and a name of symbols alone gives "".
     */
    public static String norm(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /** Shipped case-insensitive term-or-form match. */
    public static boolean isShipped(String word) {
        // A single pass tests, without case, either a term's name or any of its forms. Unlike
        // shippedTermFor, the word is not stripped first.
        String lower = word.toLowerCase(Locale.ROOT);
        for (Term t : SHIPPED) {
            if (t.term().toLowerCase(Locale.ROOT).equals(lower)
                    || t.forms().stream().anyMatch(f -> f.toLowerCase(Locale.ROOT).equals(lower))) {
                return true;
            }
        }
        return false;
    }

    /** evergreen/current/fading/expired, from the term's fresh-until date. */
    public static String freshness(Term term, LocalDate today) {
        // A term is current through its fresh-until day, fading for the year after, and expired
        // once today is later than that date plus one year. On exactly that date it is still
        // fading.
        if (term.freshUntil() == null) {
            return "evergreen";
        }
        if (!today.isAfter(term.freshUntil())) {
            return "current";
        }
        return today.isAfter(term.freshUntil().plusYears(1)) ? "expired" : "fading";
    }

    /** The audit's note when shipped slang is overdue for review, else empty. */
    public static String reviewNote(LocalDate today) {
        // On the last day of the review period itself this is still empty. The note appears only
        // from the day after.
        if (!today.isAfter(REVIEWED.plusDays(REVIEW_DAYS))) {
            return "";
        }
        return "Masthead's slang list was last checked on " + REVIEWED
                + ". Slang goes stale fast: look for a plugin update, or drop words with tone.lexicon.remove.";
    }

    static int rank(List<String> ladder, String tier) {
        // An unknown tier (indexOf gives -1) ranks 0, the same as the first rung.
        return Math.max(0, ladder.indexOf(tier));
    }

    /** Build the what-we-can-say section for one day's data. */
    public static Palette palette(Settings settings, JsonObject data) {
        // Builds the palette in stages: settle the slang level, drop terms the audience, freshness
        // or slang setting rule out, drop terms with no backing in the data, send recently used
        // resting terms to avoid, sort the rest into sections, then apply the caps.
        Settings.Tone tone = settings.tone();
        LocalDate today = date(data);
        String slang = tone.slang();
        // Only the heavy level is lowered for a low-fit voice. Light and off are left as they are.
        if (slangFit(tone.effectiveVoice()).equals("low") && slang.equals("heavy")) {
            slang = "light"; // a low-fit voice gets at most light slang
        }
        int audience = rank(Settings.AUDIENCES, tone.audience());
        // On a first edition, means text is reworded below and match reads season_totals instead
        // of today.
        boolean firstEdition = PyJson.truthy(data.get("first_edition"));
        Set<String> recent = recentWords(settings, data);
        List<String> game = new ArrayList<>();
        List<String> ownerGame = new ArrayList<>();
        List<String> claimGame = new ArrayList<>();
        List<String> slangWith = new ArrayList<>(); // slang with needs
        List<String> slangWithout = new ArrayList<>();
        List<String> reads = new ArrayList<>();
        List<String> avoid = new ArrayList<>();
        for (Term t : terms(settings)) {
            // Never terms, and terms above the server's audience rung, are dropped before any
            // other test.
            if (t.never() || rank(Settings.AUDIENCES, t.tier()) > audience) {
                continue;
            }
            String fresh = freshness(t, today);
            // && binds tighter than ||, so this reads: expired, or fading without heavy slang, or
            // slang while slang is off. Fading terms survive only at the heavy level.
            if (fresh.equals("expired") || fresh.equals("fading") && !slang.equals("heavy")
                    || t.kind().equals("slang") && slang.equals("off")) {
                continue;
            }
            // An empty list means the data gives no backing. A term with no needs gets "*", which
            // passes.
            List<String> backers = backers(t, data);
            if (backers.isEmpty()) {
                continue;
            }
            // A resting term seen in recent editions goes only to avoid, quoted, and is not
            // offered in any section.
            if (t.rests() && recent.contains(t.term().toLowerCase(Locale.ROOT))) {
                avoid.add("\"" + t.term() + "\"");
            } else {
                // Each " today" not followed by "'s" becomes " this season". This matches first
                // editions, where match backs terms from season totals.
                String means = firstEdition ? t.means().replaceAll(" today(?!'s)", " this season") : t.means();
                switch (t.kind()) {
                    // Game lines are split three ways so that owner terms come first and claim
                    // terms skip the 12-line cap below.
                    case "game" -> (t.owner() ? ownerGame : t.claim() ? claimGame : game)
                            .add("- " + t.term() + ": " + means);
                    // A read line shows at most two backing lines, joined by "; ".
                    case "read" -> reads.add("- " + t.term() + " (" + means + "): "
                            + String.join("; ", backers.subList(0, Math.min(2, backers.size()))));
                    // Slang with needs is kept apart so the cap below fills from it first, ahead
                    // of slang that always passes.
                    default -> (t.needs().isEmpty() ? slangWithout : slangWith)
                            .add("- " + t.term() + ": " + means);
                }
            }
        }
        // Caps rotate daily so no word squats the list.
        int removed = slang.equals("heavy") ? 10 : 6;
        int offset = Math.floorMod(today.toEpochDay(), 997);
        // Math.max(1, ...) avoids taking a remainder by zero when the list is empty. At the light
        // level (6 slots), 5 lines with needs leave room for just 1 without.
        List<String> slangLines = cap(slangWith, removed, offset % Math.max(1, slangWith.size()));
        // What remains can be zero, in which case cap adds nothing. It cannot go negative, because
        // cap returns at most removed lines.
        slangLines.addAll(cap(slangWithout, removed - slangLines.size(),
                offset % Math.max(1, slangWithout.size())));
        // Swear phrases are put on the avoid list only when the language setting is not clean.
        if (!"clean".equals(tone.language())) {
            for (String phrase : SWEAR_PHRASES) {
                if (recent.contains(phrase)) {
                    avoid.add("\"" + phrase + "\"");
                }
            }
        }
        for (String phrase : RESTING_PHRASES) {
            if (recent.contains(phrase)) {
                avoid.add("\"" + phrase + "\"");
            }
        }
        // recentWords keeps CONTRAST in its exact spelling, so this membership test works.
        if (recent.contains(CONTRAST)) {
            avoid.add("the \"" + CONTRAST + "\" shape");
        }
        // Room by slang level: heavy 3, light 2, off 0. This becomes the palette's slangMax.
        int roomK = slang.equals("heavy") ? 3 : slang.equals("light") ? 2 : 0;
        // Owner game terms are placed ahead of the others so the 12-line cap, which does not
        // rotate, keeps them. Claim lines are appended after the cap and are never cut. Reads are
        // capped at 3.
        ownerGame.addAll(game);
        List<String> gameLines = cap(ownerGame, 12, 0);
        gameLines.addAll(claimGame);
        return new Palette(gameLines, cap(reads, 3, 0), slangLines, avoid, roomK);
    }

    /**
     * The "not a X, that's a Y" shape, matched case-insensitively and
     * allowing a curly apostrophe.
     */
    public static final String CONTRAST = "not a X, that's a Y";

    /**
     * Matches "not", an optional "just", an article, 1 to 40 characters without sentence
     * punctuation, one or more punctuation marks, an optional "that's", "it is" or similar, an
     * optional "just", and an article followed by a space. For example, "not a fight, that's a "
     * matches.
     */
    private static final Pattern CONTRAST_SHAPE = Pattern.compile("(?i)(?<![a-z])not (?:just )?(?:a|an|the) [^.,;:!?—–]{1,40}?[,.;:!—–-]+\\s*(?:(?:that|it|this)(?:'s|’s| is| was)\\s+)?(?:just )?(?:a|an|the) ");

    public static int contrasts(String text) {
        // Counts non-overlapping matches in the text as returned by Py.collapse.
        return (int) CONTRAST_SHAPE.matcher(Py.collapse(text)).results().count();
    }

    /** Item names such as cooked chicken, blanked before slang matching. */
    private static final Pattern ITEM_WORDS = Pattern.compile("(?i)(?<![a-z])cooked[ _](?:chicken|beef|porkchops?|mutton|rabbit|cod|salmon)(?![a-z])");

    /** Tokens for slang matching, with item names blanked out. */
    static List<String> slangTokens(String text, Collection<String> names) {
        // Item names are replaced with spaces first, so words inside them are not read as slang
        // forms.
        return WordGate.tokens(ITEM_WORDS.matcher(text).replaceAll(" "), names);
    }

    /** Resting terms and phrases the draft leaned on. */
    public static List<String> usedWords(Settings settings, String draft, Collection<String> names) {
        // Returns lowercased term names, the stock phrases as written, and CONTRAST. recentWords
        // uses this list when the data carries no recent_words. gateTerms is used, so removed
        // shipped terms and added terms are both counted.
        List<String> tokens = slangTokens(draft, names);
        List<String> out = new ArrayList<>();
        for (Term t : gateTerms(settings)) {
            if (t.rests() && t.forms().stream().anyMatch(f -> WordGate.hasPhrase(tokens, f))) {
                out.add(t.term().toLowerCase(Locale.ROOT));
            }
        }
        for (String p : SWEAR_PHRASES) {
            if (WordGate.hasPhrase(tokens, p)) {
                out.add(p);
            }
        }
        for (String p : RESTING_PHRASES) {
            if (WordGate.hasPhrase(tokens, p)) {
                out.add(p);
            }
        }
        if (contrasts(draft) > 0) {
            out.add(CONTRAST);
        }
        return out;
    }

    /** Terms whose tier is above the server's audience. */
    public static List<String> tierProblems(Settings settings, String draft, Collection<String> names) {
        // The ceiling is the server audience's rung. Any gate term on a later rung whose form
        // appears in the draft yields one "tier" entry.
        int ceiling = rank(Settings.AUDIENCES, settings.tone().audience());
        List<String> tokens = slangTokens(draft, names);
        List<String> out = new ArrayList<>();
        for (Term t : gateTerms(settings)) { // overlaid terms carry the stricter tier
            if (rank(Settings.AUDIENCES, t.tier()) > ceiling
                    && t.forms().stream().anyMatch(f -> WordGate.hasPhrase(tokens, f))) {
                out.add("tier (\"" + t.term() + "\")");
            }
        }
        return out;
    }

    public static List<String> slangProblems(Settings settings, String draft, Collection<String> names) {
        // With no day data, slangProblems gives no GG allowance, because the allowance needs the
        // day's palette.
        return slangProblems(settings, null, draft, names);
    }

    /**
     * Slang problems: more distinct slang terms across the draft than the
     * cap allows, two or more slang terms in one section, or slang used as
     * a bare tag (a sentence of three words or fewer with no names and no
     * digits). When the day's palette offers GG, one GG tag is let through.
     */
    public static List<String> slangProblems(Settings settings, JsonObject data, String draft, Collection<String> names) {
        // Only slang-kind gate terms count toward the caps and tags.
        List<Term> weights = gateTerms(settings).stream().filter(t -> t.kind().equals("slang")).toList();
        // Building the whole day's palette tells whether GG is offered today. If it is, the first
        // bare GG tag is excused.
        boolean shoutOnly = data != null && palette(settings, data).slang().stream().anyMatch(l -> l.startsWith("- GG:"));
        Set<String> counted = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        // Splitting on "<h3", without case, starts each section at a heading. Text before the
        // first heading forms its own section.
        for (String section : draft.split("(?i)<h3")) {
            // Each section is passed through HtmlClean.checkText before it is tokenised.
            String text = HtmlClean.checkText(section);
            List<String> tokens = slangTokens(text, names);
            List<String> these = new ArrayList<>();
            for (Term t : weights) {
                if (t.forms().stream().anyMatch(f -> WordGate.hasPhrase(tokens, f))) {
                    these.add(t.term().toLowerCase(Locale.ROOT));
                }
            }
            // Two distinct slang terms in one section are already a problem, whatever the overall
            // cap.
            if (these.size() >= 2) {
                out.add("slang (" + these.size() + " in one section: " + String.join(", ", these) + ")");
            }
            // The LinkedHashSet counts each term once across all sections and keeps first-seen
            // order for the report.
            counted.addAll(these);
            // The bare tag: a sentence of at most three words, with no names
            // and no digits, that carries a slang word.
            for (String sentence : WordGate.sentences(text)) {
                List<String> spoken = WordGate.rawTokens(sentence);
                // The sentence is skipped unless it has at most three raw tokens, names no one,
                // and has no token containing a digit.
                if (spoken.size() > 3 || !WordGate.namesExact(sentence, names).isEmpty()
                        || spoken.stream().anyMatch(s -> s.matches(".*[0-9].*"))) {
                    continue;
                }
                List<String> sentenceTokens = slangTokens(sentence, names);
                for (Term t : weights) {
                    if (t.forms().stream().noneMatch(f -> WordGate.hasPhrase(sentenceTokens, f))) {
                        continue;
                    }
                    // The flag is cleared after use, so only the first GG tag in the whole draft
                    // is excused.
                    if (t.term().equals("GG") && shoutOnly) {
                        shoutOnly = false; // one offered GG tag is allowed
                        continue;
                    }
                    // Every slang term found in a bare-tag sentence is reported, so one term used
                    // as a tag in several sentences is reported once per sentence.
                    out.add("slang tag (\"" + t.term().toLowerCase(Locale.ROOT) + "\")");
                }
            }
        }
        // The overall cap counts distinct terms across the whole draft.
        int cap = StylePrompt.slangMax(settings);
        // StylePrompt.slangMax gives the cap. An over-cap report is put at the front of the list.
        if (counted.size() > cap) {
            out.add(0, "slang (" + counted.size() + " over " + cap + ": " + String.join(", ", counted) + ")");
        }
        return out;
    }

    /**
     * Resting slang (used in recent editions) and shipped slang removed for
     * this server, wherever the draft uses them.
     */
    public static List<String> restProblems(Settings settings, JsonObject data, String draft, Collection<String> names) {
        // Uses terms, not gateTerms, so removed shipped terms do not show here as resting; the
        // second loop reports them as removed.
        List<String> tokens = slangTokens(draft, names);
        List<String> out = new ArrayList<>();
        Set<String> rest = recentWords(settings, data);
        for (Term t : terms(settings)) { // effective set honours remove
            // Only slang is reported as resting here, even though read terms also rest in the
            // palette.
            if (t.kind().equals("slang") && rest.contains(t.term().toLowerCase(Locale.ROOT))
                    && t.forms().stream().anyMatch(f -> WordGate.hasPhrase(tokens, f))) {
                out.add("slang (resting: " + t.term().toLowerCase(Locale.ROOT) + ")");
            }
        }
        for (Term t : removedTerms(settings)) { // shipped slang missing for this server
            // removedTerms covers read terms as well as slang, and any of a term's shipped forms
            // counts.
            if (t.forms().stream().anyMatch(f -> WordGate.hasPhrase(tokens, f))) {
                out.add("removed (\"" + t.term() + "\")");
            }
        }
        return out;
    }

    /** The removed terms as quoted phrases. */
    public static List<String> removedWords(Settings settings) {
        List<String> out = new ArrayList<>();
        for (Term t : removedTerms(settings)) {
            out.add("\"" + t.term() + "\"");
        }
        return out;
    }

    /**
     * The words held against this edition: the data's recent_words when
     * present, else the words used in the recent editions' text.
     */
    static Set<String> recentWords(Settings settings, JsonObject data) {
        Set<String> out = new HashSet<>();
        // Supplied recent_words are lowercased, except CONTRAST, which is stored in its exact
        // spelling so that contains(CONTRAST) elsewhere finds it whatever case it arrived in.
        if (data.has("recent_words")) {
            for (String word : strings(data.get("recent_words"))) {
                out.add(word.equalsIgnoreCase(CONTRAST) ? CONTRAST : word.toLowerCase(Locale.ROOT));
            }
        } else {
            // Without recent_words, the recent editions are joined into one text and scanned by
            // usedWords, using the player names found in the data.
            out.addAll(usedWords(settings, String.join(" ", strings(data.get("recent_editions"))), names(data)));
        }
        return out;
    }

    /** Swear phrases that rest once used. */
    static final List<String> SWEAR_PHRASES = List.of("as hell", "hell of a");

    /** Stock phrases that rest once used. */
    static final List<String> RESTING_PHRASES = List.of("shaped number", "grey", "gray",
            "commitment", "that's the paper", "that's the news", "feed your", "looks a lot like", "look a lot like");

    /** The newsroom voice is a low fit for slang; every other voice is high. */
    static String slangFit(String voice) {
        // Any voice other than "newsroom", including an unknown one, is treated as a high fit.
        return voice.equals("newsroom") ? "low" : "high";
    }

    /**
     * Takes min(n, size) items, starting at offset and wrapping around. Example: [a, b, c, d] with
     * n 2 and offset 3 gives d, a. An empty list or n of 0 or less gives an empty list.
     */
    static List<String> cap(List<String> items, int n, int offset) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < Math.min(n, items.size()); k++) {
            out.add(items.get((offset + k) % items.size()));
        }
        return out;
    }

    /** The lines that back a term before the palette may offer it. */
    public static List<String> backers(Term t, JsonObject data) {
        // The palette passes later=false, so the kill leaderboard never backs a pvp clause here.
        return backers(t, data, false);
    }

    /**
     * The lines backing {@code t}, or empty when it must be barred. A clause
     * needs every key in it; a term passes through any of its clauses.
     * {@code later} lets the kill leaderboard back a pvp clause on a first
     * edition or when there are cold cases.
     */
    static List<String> backers(Term t, JsonObject data, boolean later) {
        // Never terms are barred here as well as in the palette, so gate callers that reach
        // backers directly get the same answer.
        if (t.never()) {
            return List.of();
        }
        if (t.needs().isEmpty()) {
            return List.of("*"); // no needs: always offerable
        }
        // A LinkedHashSet removes backing lines repeated across clauses and keeps first-seen
        // order.
        LinkedHashSet<String> out = new LinkedHashSet<>();

        for (Map<String, Object> clause : t.needs()) {
            out.addAll(match(clause, data, later));
        }
        return new ArrayList<>(out);
    }

    /**
     * One clause's backing: empty when a day key fails, "*" when it has
     * only day keys, else one line per player meeting every player key.
     */
    @SuppressWarnings("unchecked")
    static List<String> match(Map<String, Object> clause, JsonObject data, boolean later) {
        // Day keys are tested first. One failing day key voids the clause, so no per-player work
        // is done.
        for (var trigger : clause.entrySet()) {
            if (DAY_KEYS.contains(trigger.getKey()) && !day(trigger.getKey(), trigger.getValue(), data, later)) {
                return List.of();
            }
        }

        if (clause.keySet().stream().noneMatch(PLAYER_KEYS::contains)) {
            return List.of("*"); // only day keys: no players to name
        }
        List<String> out = new ArrayList<>();

        // Each entry maps a player name to that player's stats object. On a first edition, season
        // totals are used instead of today's numbers.
        JsonObject players = PyJson.truthy(data.get("first_edition")) ? PyJson.objOf(data, "season_totals") : PyJson.objOf(data, "today");
        for (var player : players.entrySet()) {
            JsonObject attainment = PyJson.obj(player.getValue());
            List<String> mets = new ArrayList<>();
            boolean ok = true;
            // A player backs the clause only if every player key in it is met. mets gathers the
            // evidence that is shown.
            for (var key : clause.entrySet()) {
                if (!PLAYER_KEYS.contains(key.getKey())) {
                    continue;
                }
                switch (key.getKey()) {
                    case "stat" -> {
                        // stat maps a stat name to a minimum, and a missing stat counts as 0.
                        // Example: {x_y: 3} against a value of 4 adds "x y 4".
                        for (var stat : ((Map<String, Object>) key.getValue()).entrySet()) {
                            double value = num(attainment.get(stat.getKey()));
                            if (value >= ((Number) stat.getValue()).doubleValue()) {
                                mets.add(stat.getKey().replace('_', ' ') + " " + fmt(value));
                            } else {
                                ok = false;
                            }
                        }
                    }
                    case "zero" -> {
                        for (Object stat : (List<?>) key.getValue()) {
                            // The stat must be present and equal to 0. A stat the player's object
                            // lacks fails rather than counting as zero.
                            if (attainment.has(String.valueOf(stat)) && num(attainment.get(String.valueOf(stat))) == 0) {
                                mets.add(stat + " 0");
                            } else {
                                ok = false;
                            }
                        }
                    }
                    case "advancement" -> {
                        String title = null;
                        // Scans the day's [player, title] pairs for this player with a title
                        // listed in the clause. The last matching pair supplies the title shown.
                        for (JsonElement a : PyJson.arr(data.get("advancements"))) {
                            JsonArray pair = PyJson.arr(a);
                            if (pair.size() == 2 && player.getKey().equals(PyJson.strOr(pair.get(0), "")) && ((List<?>) key.getValue()).contains(PyJson.strOr(pair.get(1), ""))) {
                                title = PyJson.strOr(pair.get(1), "");
                            }
                        }
                        if (title == null) {
                            ok = false;
                        } else {
                            mets.add("\"" + title + "\"");
                        }
                    }
                    default -> {
                        // killed, mined, used and crafted each read a nested tally under the
                        // player. Example: {mined: {stone: 64}} with a tally of 100 adds "stone
                        // broken 100".
                        JsonObject tally = PyJson.objOf(attainment, key.getKey());
                        for (var stat : ((Map<String, Object>) key.getValue()).entrySet()) {
                            double value = num(tally.get(stat.getKey()));
                            if (value >= ((Number) stat.getValue()).doubleValue()) {
                                mets.add(stat.getKey().replace('_', ' ') + " " + VERB.get(key.getKey()) + " " + fmt(value));
                            } else {
                                ok = false;
                            }
                        }
                    }
                }
                // After the first failed key, the player is abandoned. A failing stat inside one
                // key's map still lets that key's loop finish.
                if (!ok) {
                    break;
                }
            }
            if (ok) {
                // Lines take the form "name: evidence". claimNames recovers the name from the text
                // before ": ".
                out.add(player.getKey() + ": " + String.join(", ", mets));
            }
        }

        return out;
    }

    static boolean day(String key, Object value, JsonObject data, boolean later) {
        List<String> deaths = strings(data.get("deaths"));
        switch (key) {
            // Passes when any death line matches any listed word, using deathHas.
            case "death" -> {
                for (String line : deaths) {
                    for (Object word : (List<?>) value) {
                        if (deathHas(line, String.valueOf(word))) {
                            return true;
                        }
                    }
                }

                return false;
            }
            case "mob-death" -> {
                Set<String> players = names(data);
                for (String line : deaths) {
                    // The killer is the first word after the last " by ". It must be capitalised
                    // and not a player's name. Example: "X was slain by Zombie" passes when no
                    // player is named Zombie.
                    int cause = line.lastIndexOf(" by ");
                    if (cause < 0) {
                        continue;
                    }
                    String killer = line.substring(cause + 4).split(" ")[0];
                    if (!killer.isEmpty() && Character.isUpperCase(killer.charAt(0)) && !players.contains(killer)) {
                        return true;
                    }
                }

                return false;
            }
            case "pvp" -> {
                // Passes on any recorded duel, or on any player with at least one player kill
                // today.
                if (!PyJson.arr(data.get("pvp")).isEmpty()) {
                    return true;
                }

                for (var entry : PyJson.objOf(data, "today").entrySet()) {
                    if (num(PyJson.obj(entry.getValue()).get("player_kills")) >= 1) {
                        return true;
                    }
                }

                // Only on the later path, and only on a first edition or when cold cases exist, a
                // leaderboard with a positive top kill count also backs pvp.
                if (later && (PyJson.truthy(data.get("first_edition")) || !PyJson.arr(data.get("cold_cases")).isEmpty())
                        && day("leaders", List.of("player_kills"), data, true)) {
                    return true; // the kill leaderboard backs pvp here
                }

                return false;
            }
            case "blotter" -> {
                // One (by, to) pair must commit every listed act.
                Map<String, Set<String>> charges = new HashMap<>();
                for (JsonElement entry : PyJson.arr(data.get("police_blotter"))) {
                    JsonObject set = PyJson.obj(entry);
                    charges.computeIfAbsent(PyJson.strOr(set.get("by"), "") + "\t" + PyJson.strOr(set.get("to"), ""), k -> new HashSet<>())
                            .add(PyJson.strOr(set.get("what"), ""));
                }
                for (Set<String> committed : charges.values()) {
                    boolean all = true;
                    for (Object wanted : (List<?>) value) {
                        all &= committed.contains(String.valueOf(wanted));
                    }
                    if (all) {
                        return true;
                    }
                }
                return false;
            }
            case "race" -> {
                for (var entry : PyJson.objOf(data, "leaders_today").entrySet()) {
                    // Passes when any board where higher is better has at least two entries today.
                    if (!LOWER_BETTER.contains(entry.getKey()) && PyJson.arr(entry.getValue()).size() >= 2) {
                        return true;
                    }
                }

                return false;
            }
            case "fumble" -> {
                // A fumble means the overall leader of a board finished today but was not first
                // today. first is called only on boards already known to be non-empty.
                JsonObject climbs = PyJson.objOf(data, "leaders");
                for (var entry : PyJson.objOf(data, "leaders_today").entrySet()) {
                    if (LOWER_BETTER.contains(entry.getKey())) {
                        continue;
                    }

                    JsonArray raced = PyJson.arr(entry.getValue());
                    JsonArray climbed = PyJson.arr(climbs.get(entry.getKey()));
                    if (raced.size() >= 2 && !climbed.isEmpty()) {
                        String leader = first(climbed);
                        if (leader.equals(first(raced))) {
                            continue; // the same player leads both boards
                        }

                        for (JsonElement finisher : raced) {
                            if (PyJson.arr(finisher).size() > 0 && leader.equals(PyJson.strOr(PyJson.arr(finisher).get(0), ""))) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
            case "recent" -> {
                return !strings(data.get("recent_editions")).isEmpty();
            }
            case "lore" -> {
                return !strings(PyJson.objOf(data, "owner").get("lore")).isEmpty();
            }
            case "building" -> {
                return !PyJson.arr(PyJson.objOf(data, "building").get("builders")).isEmpty();
            }
            case "tps" -> {
                // Passes only when the server's average tps is present and numeric.
                return PyJson.isNum(PyJson.objOf(data, "server").get("tps_avg"));
            }
            case "leaders" -> {
                for (Object stat : (List<?>) value) {
                    JsonArray climb = PyJson.arr(PyJson.objOf(data, "leaders").get(String.valueOf(stat)));
                    // Passes when a listed board's top entry is a [name, value] pair with a value
                    // above 0.
                    if (!climb.isEmpty() && PyJson.arr(climb.get(0)).size() == 2 && num(PyJson.arr(climb.get(0)).get(1)) > 0) {
                        return true;
                    }
                }

                return false;
            }
            default -> {
                // Unknown keys fail. parse already limits keys to the two known sets.
                return false;
            }
        }
    }

    /** A capitalised mob name must follow " by "; any other word matches as a substring. */
    static boolean deathHas(String line, String derived) {
        // A word that is one capital followed by lowercase letters is read as a mob name. It must
        // follow " by " and be followed by the end of the line, "." or "!", or using, while or
        // whilst. Example: "Creeper" matches "by Creeper while" but not "by Creepers". The match
        // ignores case.
        if (MOB_NAME.matcher(derived).matches()) {
            return Pattern.compile("(?i) by " + Pattern.quote(derived) + "(?:$|[.!]| using | while | whilst )").matcher(line).find();
        }
        return line.toLowerCase(Locale.ROOT).contains(derived.toLowerCase(Locale.ROOT));
    }

    /**
     * Boards where a lower number is better. race and fumble skip them.
     */
    static final Set<String> LOWER_BETTER = Set.of("deaths", "damage_taken");
    /** Verb shown in backing lines, per tally key. */
    static final Map<String, String> VERB = Map.of("killed", "killed", "mined", "broken", "used", "used", "crafted", "crafted");
    private static final Pattern MOB_NAME = Pattern.compile("[A-Z][a-z]+");

    /** Idioms blanked before claim matching. */
    static final Pattern IDIOMS = Pattern.compile("(?i)(?<![a-z])(?:clutch(?:es)? of|one[ -]shot at)(?![a-z])");

    /**
     * Claim problems: a claim term used in the draft fails unless its form
     * appears in text the writer was given, or every sentence carrying it
     * names a player its backing names.
     */
    public static List<String> claimProblems(Settings settings, JsonObject data, String draft, Collection<String> names) {
        // Idioms are blanked first so phrases like "clutches of" are not read as claims.
        String body = IDIOMS.matcher(draft).replaceAll(" ");
        List<String> tokens = WordGate.tokens(body, names);
        List<List<String>> held = new ArrayList<>();
        // Tokens of the text the writer was given. A claim form found there is excused, because it
        // was handed over rather than invented.
        for (String line : heldText(settings, data)) {
            held.add(WordGate.tokens(line, names));
        }

        List<String> sentences = WordGate.sentences(body);
        List<String> out = new ArrayList<>();
        // Only claim terms are checked, and only the first form found in the draft is considered
        // and reported.
        for (Term t : SHIPPED) {
            if (!t.claim()) {
                continue;
            }
            String form = null;
            for (String f : t.forms()) {
                if (WordGate.hasForm(tokens, f)) {
                    form = f;
                    break;
                }
            }
            final String found = form;
            if (form == null || held.stream().anyMatch(h -> WordGate.hasForm(h, found))) {
                continue; // not used, or its form was in the given text
            }

            Set<String> cast = claimNames(t, data);
            // null means some backed clause has no key that names players, so there is nobody to
            // check the sentence against.
            if (cast == null) {
                continue; // backing that names nobody to check
            }

            // An empty cast starts as unnamed, so a used claim whose backing names nobody is
            // always reported.
            boolean named = !cast.isEmpty();
            // owned adds a check on who did what to whom. paired allows leaning on the previous
            // sentence's name only when every clause is blotter or fumble.
            boolean owned = t.needs().stream().anyMatch(c -> c.containsKey("pvp"));
            boolean paired = t.needs().stream().allMatch(c -> c.containsKey("blotter") || c.containsKey("fumble"));
            // Every sentence that uses the claim must pass. One failing sentence is enough to
            // report the term.
            for (int k = 0; k < sentences.size(); k++) {
                String s = sentences.get(k);
                List<String> claims = WordGate.tokens(s, names);
                if (t.forms().stream().noneMatch(f -> WordGate.hasForm(claims, f))) {
                    continue;
                }

                // Blotter and fumble claims may also lean on the previous sentence's name when this one names nobody.
                boolean pairAnchored = paired && k > 0 && WordGate.namesExact(s, names).isEmpty() && !WordGate.namesExact(sentences.get(k - 1), cast).isEmpty();
                // Such a sentence must name someone in the cast, unless it names no one itself and
                // the previous sentence names a cast member.
                if (WordGate.namesExact(s, cast).isEmpty() && !pairAnchored) {
                    named = false;
                } else if (owned && !pvpWay(s, t, data, names)) {
                    named = false;
                }
            }

            if (!named) {
                out.add("claim (\"" + found + "\")");
            }
        }

        return out;
    }

    /**
     * Whether the pvp record supports the roles the sentence gives the
     * names nearest the term: a passive verb before it or a "by" within
     * three words after it swaps which side is read as which.
     */
    static boolean pvpWay(String sentence, Term term, JsonObject data, Collection<String> names) {
        // leader holds duel targets, today's killers and, when allowed, leaderboard names.
        // pairEver holds attackers. pairs holds "attacker<TAB>target" keys.
        Set<String> pairEver = new HashSet<>();
        Set<String> leader = new HashSet<>();
        Set<String> attested = new HashSet<>(); // every name either side may take
        Set<String> pairs = new HashSet<>(); // recorded pvp pairs
        for (JsonElement entry : PyJson.arr(data.get("pvp"))) {
            JsonArray duel = PyJson.arr(entry);
            if (duel.size() != 2) {
                continue;
            }
            String attacker = WordGate.nameKey(PyJson.strOr(duel.get(0), ""));
            String target = WordGate.nameKey(PyJson.strOr(duel.get(1), ""));
            leader.add(target);
            pairEver.add(attacker);
            attested.add(attacker);
            attested.add(target);
            pairs.add(attacker + "\t" + target);
        }

        for (var entry : PyJson.objOf(data, "today").entrySet()) {
            if (num(PyJson.obj(entry.getValue()).get("player_kills")) >= 1) {
                String key = WordGate.nameKey(entry.getKey());
                leader.add(key);
                attested.add(key);
            }
        }

        // The leaderboard is added under the same condition day uses for its later pvp path.
        if (PyJson.truthy(data.get("first_edition")) || !PyJson.arr(data.get("cold_cases")).isEmpty()) {
            for (JsonElement top : PyJson.arr(PyJson.objOf(data, "leaders").get("player_kills"))) {
                if (PyJson.arr(top).size() == 2) {
                    leader.add(WordGate.nameKey(PyJson.strOr(PyJson.arr(top).get(0), "")));
                }
            }
        }

        attested.addAll(leader);
        // Every supplied name is attested, so any name near the term is considered, even one with
        // no pvp record.
        for (String h : names) {
            attested.add(WordGate.nameKey(h));
        }

        List<String> words = WordGate.rawTokens(sentence);
        int termAt = -1;
        // The term is placed at the first raw token matching the first word of any form.
        for (int k = 0; k < words.size() && termAt < 0; k++) {
            for (String form : term.forms()) {
                if (WordGate.hasForm(List.of(words.get(k)), form.trim().split("\\s+")[0])) {
                    termAt = k;
                    break;
                }
            }
        }

        if (termAt < 0) {
            // If the term cannot be placed in the raw tokens, the sentence is let through.
            return true;
        }

        String gap = null;
        String frame = null;
        // gap is the nearest attested name before the term.
        for (int k = termAt - 1; k >= 0 && gap == null; k--) {
            if (attested.contains(words.get(k))) {
                gap = words.get(k);
            }
        }
        // A "by" within three words after the term, before any name, marks a passive frame.
        boolean framed = false;
        // The scan stops at the first attested word or three words past the term, whichever comes
        // first.
        for (int k = termAt + 1; k < words.size() && k <= termAt + 3 && !attested.contains(words.get(k)); k++) {
            if (words.get(k).equals("by")) {
                framed = true;
                break;
            }
        }
        for (int k = termAt + 1; k < words.size() && frame == null; k++) {
            if (attested.contains(words.get(k))) {
                frame = words.get(k);
            }
        }

        // Active reading: victim is the name before the term and grantor the name after. Passive
        // by verb: the name before is the grantor and there is no victim. With "by" after the
        // term: victim is the name after and grantor the name before.
        boolean passive = framed || termAt > 0 && PASSIVE.contains(words.get(termAt - 1));
        String victim = passive ? framed ? frame : null : gap;
        String grantor = passive ? gap : frame;
        if (victim == null && grantor == null) {
            return false; // no name around the term at all
        }

        // The victim must be in leader. Example: active "p1 ... term ... p2" gives victim p1 and
        // grantor p2, which then needs a recorded pair "p2<TAB>p1".
        if (victim != null && !leader.contains(victim)) {
            return false;
        }

        if (grantor != null) {
            // With no victim, the grantor must merely have attacked someone at some point.
            return victim != null ? pairs.contains(grantor + "\t" + victim) : pairEver.contains(grantor);
        }

        return true;
    }

    private static final Set<String> PASSIVE = Set.of("got", "get", "gets", "getting", "was", "were", "been", "be", "is");

    /** Blanks the paper's fixed titles out of the body. */
    public static String withoutTitles(Settings settings, String body) {
        // The paper name and both awards are always included. The desk title is added when the
        // settings have an owner, and the construction title when construction is configured.
        List<String> titles = new ArrayList<>(List.of(settings.paper().name(), settings.paper().goodAward(), settings.paper().badAward()));
        if (StylePrompt.hasOwner(settings)) {
            titles.add(settings.owner().deskTitle());
        }
        if (settings.construction() != null) {
            titles.add(settings.construction().title());
        }
        for (String title : titles) {
            // Symbols are trimmed from both ends of each title. Null or blank titles are skipped,
            // so nothing is replaced with an empty pattern.
            String strip = title == null ? "" : title.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
            if (!strip.isBlank()) {
                // Each title is removed as a literal, ignoring case, and replaced by a space so
                // the words on either side stay apart.
                body = Pattern.compile(Pattern.quote(strip), Pattern.CASE_INSENSITIVE).matcher(body).replaceAll(" ");
            }
        }

        return body;
    }

    /** The text the writer was given: deaths, lore, advancement titles and construction names. */
    static List<String> heldText(Settings settings, JsonObject data) {
        // settings may be null, in which case the owner lore in the settings is skipped.
        List<String> out = new ArrayList<>(strings(data.get("deaths")));
        if (settings != null && StylePrompt.hasOwner(settings)) {
            out.addAll(settings.owner().lore());
        }

        out.addAll(strings(PyJson.objOf(data, "owner").get("lore")));
        for (JsonElement a : PyJson.arr(data.get("advancements"))) {
            JsonArray pair = PyJson.arr(a);
            // Only advancement pairs whose title is a string are added.
            if (pair.size() == 2 && PyJson.isStr(pair.get(1))) {
                out.add(pair.get(1).getAsString());
            }
        }

        buildNames(data.get("construction"), out); // construction names count as given text
        return out;
    }

    /** Name/kind strings in a construction summary, whatever the caller's tree shape is. */
    private static void buildNames(JsonElement node, List<String> out) {
        // Walks arrays and objects to any depth. String values under name or kind are collected,
        // other values are descended into, and primitives are ignored.
        if (node == null) {
            return;
        }

        if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) {
                buildNames(child, out);
            }
        } else if (node.isJsonObject()) {
            for (var entry : node.getAsJsonObject().entrySet()) {
                if ((entry.getKey().equals("name") || entry.getKey().equals("kind")) && PyJson.isStr(entry.getValue())) {
                    out.add(entry.getValue().getAsString());
                } else {
                    buildNames(entry.getValue(), out);
                }
            }
        }
    }

    /**
     * The players a claim term's backing names, or null when a backing
     * clause has no key that names players.
     */
    static Set<String> claimNames(Term t, JsonObject data) {
        // Never terms name nobody. Clauses with no backing today are skipped, so only a backed
        // clause can return null.
        Set<String> out = new LinkedHashSet<>();
        if (t.never()) {
            return out;
        }
        for (Map<String, Object> clause : t.needs()) {
            List<String> backers = match(clause, data, true);
            if (backers.isEmpty()) {
                continue;
            }

            if (clause.keySet().stream().anyMatch(PLAYER_KEYS::contains)) {
                for (String line : backers) {
                    // match builds lines as "name: evidence", so the name is the text before the
                    // first ": ".
                    out.add(line.substring(0, Math.max(0, line.indexOf(": "))));
                }
            } else if (clause.containsKey("death")) {
                for (String line : strings(data.get("deaths"))) {
                    for (Object wanted : (List<?>) clause.get("death")) {
                        if (deathHas(line, String.valueOf(wanted))) {
                            // The first word of a matching death line is taken as the player's
                            // name.
                            out.add(line.split(" ", 2)[0]);
                        }
                    }
                }
            } else if (clause.containsKey("fumble")) {
                JsonObject climbs = PyJson.objOf(data, "leaders");
                for (var entry : PyJson.objOf(data, "leaders_today").entrySet()) {
                    JsonArray raced = PyJson.arr(entry.getValue());
                    JsonArray climbed = PyJson.arr(climbs.get(entry.getKey()));
                    // Uses the same fumble rule as day. Only the overall leader who finished
                    // behind today is named.
                    if (!LOWER_BETTER.contains(entry.getKey()) && raced.size() >= 2 && !climbed.isEmpty() && !first(climbed).equals(first(raced))) {
                        for (JsonElement finisher : raced) {
                            if (PyJson.arr(finisher).size() > 0 && first(climbed).equals(PyJson.strOr(PyJson.arr(finisher).get(0), ""))) {
                                out.add(first(climbed));
                            }
                        }
                    }
                }
            } else if (clause.containsKey("blotter")) { // the "by" side of each pair committing every listed act
                Map<String, Set<String>> charges = new HashMap<>();
                for (JsonElement entry : PyJson.arr(data.get("police_blotter"))) {
                    JsonObject set = PyJson.obj(entry);
                    charges.computeIfAbsent(PyJson.strOr(set.get("by"), "") + "\t" + PyJson.strOr(set.get("to"), ""), k -> new HashSet<>())
                            .add(PyJson.strOr(set.get("what"), ""));
                }

                for (var charge : charges.entrySet()) {
                    if (((List<?>) clause.get("blotter")).stream().allMatch(wanted -> charge.getValue().contains(String.valueOf(wanted)))) {
                        // The split uses limit -1, so an empty "by" side still produces an
                        // element.
                        out.add(charge.getKey().split("\t", -1)[0]);
                    }
                }
            } else if (clause.containsKey("pvp")) {
                // Both sides of every recorded duel, today's killers and, when allowed,
                // leaderboard names all count for pvp.
                for (JsonElement entry : PyJson.arr(data.get("pvp"))) {
                    for (JsonElement side : PyJson.arr(entry)) {
                        if (PyJson.isStr(side)) {
                            out.add(side.getAsString());
                        }
                    }
                }

                for (var entry : PyJson.objOf(data, "today").entrySet()) {
                    if (num(PyJson.obj(entry.getValue()).get("player_kills")) >= 1) {
                        out.add(entry.getKey());
                    }
                }

                if (PyJson.truthy(data.get("first_edition")) || !PyJson.arr(data.get("cold_cases")).isEmpty()) {
                    for (JsonElement top : PyJson.arr(PyJson.objOf(data, "leaders").get("player_kills"))) {
                        if (PyJson.arr(top).size() == 2) {
                            out.add(PyJson.strOr(PyJson.arr(top).get(0), ""));
                        }
                    }
                }
            } else {
                // A backed clause made only of other day keys returns null at once, discarding any
                // names gathered from earlier clauses.
                return null;
            }
        }

        return out;
    }

    static LocalDate date(JsonObject data) {
        try {
            // A missing or malformed date falls back to a fixed default, so freshness checks and
            // rotation still have a day to work with.
            return LocalDate.parse(PyJson.strOr(data.get("date"), ""));
        } catch (RuntimeException e) {
            return LocalDate.of(2026, 1, 1);
        }
    }

    static Set<String> names(JsonObject data) {
        // The union of season and today keys, so a player present in either counts as a name.
        Set<String> out = new HashSet<>(PyJson.objOf(data, "season_totals").keySet());
        out.addAll(PyJson.objOf(data, "today").keySet());
        return out;
    }

    static List<String> strings(JsonElement element) {
        List<String> out = new ArrayList<>();
        // Elements that are not strings are dropped silently.
        for (JsonElement e : PyJson.arr(element)) {
            if (PyJson.isStr(e)) {
                out.add(e.getAsString());
            }
        }

        return out;
    }

    static String first(JsonArray climb) {
        // The caller must pass a non-empty board. The result is the top entry's first element, or
        // "" when that entry is empty.
        JsonArray top = PyJson.arr(climb.get(0));
        return top.isEmpty() ? "" : PyJson.strOr(top.get(0), "");
    }

    static double num(JsonElement element) {
        // Missing or non-numeric values count as 0, so absent stats never meet a positive minimum.
        return PyJson.isNum(element) ? PyJson.dbl(element) : 0;
    }

    static String fmt(double value) {
        // Whole values below 1e15 print as grouped integers, so 1234.0 gives "1,234". Other values
        // use Double's default text, so 2.5 gives "2.5".
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.format(Locale.ROOT, "%,d", (long) value) : String.valueOf(value);
    }
}
