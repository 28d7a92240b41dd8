package io.github.beltano.masthead.edition;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Word lists and the text matching built on them: profanity, names in text and floor talk.
 *
 * <p>Everything here is pure string work, kept in one flat class.
 */
public final class WordGate {
  private WordGate() {}

  // Tiered stoplist: SEVERE always applies, the milder tiers depend on the profanity level.
  public static final Set<String> SEVERE = Set.copyOf(List.of(
      "fuck", "fucking", "fucker", "fucked", "fucks", "shit", "shitty", "bitch", "bitches",
      "cunt", "cunts", "dick", "dicks", "pussy", "whore", "slut", "porn", "nude", "nudes",
      "", "sexy", "rape", "raped", "nigger", "niggers", "nigga", "niggas", "faggot",
      "faggots", "", "fags", "retard", "retarded", "retards", "", "tranny",
      "trannies", "dyke", "dykes", "kike", "kikes", "chink", "chinks", "spic", "spics",
      "homo", "homos", "tard", "tards", "schizo", "schizos", "autist", "autists", "tism",
      "midget", "midgets", "cripple", "cripples", "wanker", "wankers", "twat", "twats",
      "bellend", "bellends", "tosser", "tossers", "bollocks", "arsehole", "arseholes"));

  // The severe words plus a few more that only count in mail mode.
  public static final Set<String> MAIL;

  static {
    Set<String> m = new HashSet<>(SEVERE);
    m.addAll(List.of(
        "cock", "", "arse", "asshole", "bastard",
        "stfu", "idiot", "ugly", "", "worthless", "pathetic"));
    MAIL = Set.copyOf(m);
  }

  static final List<String> MAIL_PHRASES =
      List.of("nobody likes", "no one likes", "noone likes", "no friends", "like a girl");

  // The softer set, stripped only at `profanity = clean`.
  public static final Set<String> MILD = Set.copyOf(List.of(
      "damn", "dammit", "damnit", "hell", "crap", "crappy", "", "asshole", "bastard",
      "dumbass", "badass", "jackass", "smartass", "fatass", "kickass", "asshat", "asswipe",
      "ahole", "", "hella", "helluva", "suck", "sucks", "sucked", "sucky", "arse",
      "bugger"));
  // Also stripped at `clean`, but matched as exact tokens only.
  static final Set<String> MILD_EXACT = Set.of("asses");

  public static final Set<String> STRONG_ACRONYMS = Set.copyOf(List.of(
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", ""));
  public static final Set<String> STRONG_OK = Set.of(
      "fuck", "fucking", "fucker", "fucked", "fucks", "shit", "shitty");

  // matched as a stem anywhere inside a token, each letter allowed to repeat
  static final List<String> STEMS_SEVERE = List.of("bitch");
  static final List<String> STEMS_STRONG = List.of("fuck", "shit", "piss", "motherf");
  static final List<String> STEMS_MILD = List.of("damn", "goddam");

  private static final String LOOK_FROM = "";
  private static final String LOOK_TO = "";

  private static final Pattern MARKS = Pattern.compile("");
  private static final Pattern FORMAT = Pattern.compile("");
  private static final Pattern NON_WORD = blank("");
  private static final Pattern NON_WORD_U = blank("");
  private static final Pattern LEET_TOKEN = blank("");
  private static final Pattern HYPHENED = blank("");
  private static final Pattern STARRED = blank("");
  // compiled once per stem
  private static final Map<String, Pattern> STEM_PATTERNS = new ConcurrentHashMap<>();

  /** A blanked pattern stands for nothing: it matches no text, so it splits, finds and cuts
   *  nothing (an empty pattern would match everywhere). */
  private static Pattern blank(String regex) {
    return Pattern.compile(regex.isEmpty() ? "(?!)" : regex);
  }

  public static Set<String> wordList(boolean mailMode, String profanityLevel) {
    Set<String> words = new HashSet<>(mailMode ? MAIL : SEVERE);
    if ("clean".equals(profanityLevel)) {
      words.addAll(MILD);
    }
    if (!"strong".equals(profanityLevel)) {
      words.addAll(STRONG_ACRONYMS);
    } else {
      words.removeAll(STRONG_OK);
    }
    return words;
  }

  static List<String> stems(String profanityLevel) {
    List<String> stems = new ArrayList<>(STEMS_SEVERE);
    if (!"strong".equals(profanityLevel)) {
      stems.addAll(STEMS_STRONG);
    }
    if ("clean".equals(profanityLevel)) {
      stems.addAll(STEMS_MILD);
    }
    return stems;
  }

  // --- normalisation ----------------------------------------------------

  static String norm(String text) {
    String folded = Normalizer.normalize(FORMAT.matcher(text).replaceAll(""),
        Normalizer.Form.NFKD);
    String stripped = Py.lower(MARKS.matcher(folded).replaceAll(""));
    StringBuilder out = null;
    for (int i = 0; i < stripped.length(); i++) {
      int at = LOOK_FROM.indexOf(stripped.charAt(i));
      if (at >= 0) {
        if (out == null) {
          out = new StringBuilder(stripped);
        }
        out.setCharAt(i, LOOK_TO.charAt(at));
      }
    }
    return out == null ? stripped : out.toString();
  }

  static String leet(String token) {
    // `!` and `|` between two word characters read as i ("f!ck", "sh|t"); elsewhere they are
    // punctuation and become spaces.
    String t = bangs(token, true);
    StringBuilder out = new StringBuilder(t.length());
    for (int k = 0; k < t.length(); k++) {
      char ch = t.charAt(k);
      switch (ch) {
        case '@' -> out.append('a');
        case '$' -> out.append('s');
        case '5' -> out.append('s');
        case '1' -> out.append('i');
        case '3' -> out.append('e');
        case '0' -> out.append('o');
        case '7' -> out.append('t');
        case '4' -> out.append('a');
        default -> out.append(ch);
      }
    }
    return out.toString();
  }

  private static String bangs(String t, boolean asI) {
    if (t.indexOf('!') < 0 && t.indexOf('|') < 0) {
      return t;
    }
    StringBuilder out = new StringBuilder(t.length());
    int k = 0;
    while (k < t.length()) {
      char ch = t.charAt(k);
      if (ch != '!' && ch != '|') {
        out.append(ch);
        k++;
        continue;
      }
      int s = k;
      while (k < t.length() && (t.charAt(k) == '!' || t.charAt(k) == '|')) {
        k++;
      }
      // a run between two word characters is leet; anywhere else it is punctuation
      boolean between = s > 0 && k < t.length()
          && wordChar(t.charAt(s - 1)) && wordChar(t.charAt(k));
      for (int j = s; j < k; j++) {
        out.append(between ? (asI ? 'i' : t.charAt(j)) : ' ');
      }
    }
    return out.toString();
  }

  private static boolean wordChar(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '$' || ch == '@';
  }

  /** Bad vocabulary in text: whole words, stretches, stems, mail-mode phrases and the `*` rule. */
  public static List<String> bad(String text, Collection<String> names, boolean mailMode,
      String profanityLevel) {
    Set<String> words = wordList(mailMode, profanityLevel);
    List<String> stems = stems(profanityLevel);
    TreeSet<String> found = new TreeSet<>();
    List<String> toks = tokens(text, names);
    // rejoin the two halves of each HYPHENED match into one token
    Matcher hy = HYPHENED.matcher(withoutNames(text, names));
    while (hy.find()) {
      toks.add(hy.group(1) + hy.group(2));
    }
    boolean clean = "clean".equals(profanityLevel);
    for (String tok : toks) {
      if (tok.isEmpty()) {
        continue;
      }
      if (clean && MILD_EXACT.contains(tok)) {
        found.add(tok);
      }
      for (String word : words) {
        if (stretched(tok, word)) {
          found.add(word);
        }
      }
      for (String stem : stems) {
        if (stemPattern(stem).matcher(tok).find()) {
          found.add(stem);
        }
      }
    }
    if (mailMode) {
      for (String p : MAIL_PHRASES) {
        if (hasPhrase(toks, p)) {
          found.add(p);
        }
      }
    }
    // masked profanity: a `*` standing in for letters
    Matcher star = STARRED.matcher(withoutNames(text, names));
    while (star.find()) {
      String run = star.group();
      for (String word : words) {
        if (fits(run, word, false)) {
          found.add(word);
        }
      }
      for (String stem : stems) {
        if (fits(run, stem, true)) {
          found.add(stem);
        }
      }
    }
    return new ArrayList<>(found);
  }

  private static Pattern stemPattern(String stem) {
    return STEM_PATTERNS.computeIfAbsent(stem, key -> {
      StringBuilder regex = new StringBuilder();
      for (char cp : key.toCharArray()) {
        regex.append(Pattern.quote(String.valueOf(cp))).append('+');
      }
      return Pattern.compile(regex.toString());
    });
  }

  /** Whether `*`-masked run fits word, each star standing for one letter. Without needStar the
   *  lengths must be equal; with it the word may sit anywhere in run and must cover a star. */
  static boolean fits(String run, String word, boolean needStar) {
    if (!needStar) {
      if (run.length() != word.length()) {
        return false;
      }
      for (int i = 0; i < word.length(); i++) {
        char ch = run.charAt(i);
        if (ch != '*' && ch != word.charAt(i)) {
          return false;
        }
      }
      return true;
    }
    for (int start = 0; start + word.length() <= run.length(); start++) {
      boolean stars = false;
      int j = 0;
      while (j < word.length()) {
        char ch = run.charAt(start + j);
        if (ch == '*') {
          stars = true;
        } else if (ch != word.charAt(j)) {
          break;
        }
        j++;
      }
      if (j == word.length() && stars) {
        return true;
      }
    }
    return false;
  }

  // --- tokens & names ---------------------------------------------------

  static String withoutNames(String text, Collection<String> names) {
    String out = norm(text);
    List<String> byLength = new ArrayList<>(names);
    byLength.sort((a, b) -> Integer.compare(Py.len(b), Py.len(a))); // longest first
    for (String name : byLength) {
      out = Pattern.compile("" + Pattern.quote(Py.lower(name)) + "").matcher(out)
          .replaceAll(" ");
    }
    return out;
  }

  public static List<String> namesIn(String text, Collection<String> names) {
    String leet = leet(norm(text));
    Set<String> toks = new HashSet<>(List.of(NON_WORD_U.split(leet, -1)));
    // adjacency that punctuation hides ("too-groomer") otherwise breaks a long name
    String flat = NON_WORD.matcher(leet).replaceAll("");
    List<String> hit = new ArrayList<>();
    for (String name : names) {
      String low = Py.lower(name);
      int i = 0;
      while (i < low.length() && low.charAt(i) == '.') {
        i++;
      }
      String key = leet(low.substring(i)); // strip dot prefixes, unmask leet ("als0-ran" → "also-ran")
      String collapsed = key.replace("_", "");
      if (toks.contains(key) || toks.contains(collapsed) || toks.contains(key + "")
          || toks.contains(collapsed + "")
          || (Py.len(collapsed) >= 5 && flat.contains(collapsed))) {
        hit.add(name);
      }
    }
    return hit;
  }

  /** Which of names the text mentions as a whole word. */
  public static List<String> namesExact(String text, Collection<String> names) {
    Set<String> toks = new HashSet<>(rawTokens(text));
    List<String> hit = new ArrayList<>();
    for (String name : names) {
      String key = nameKey(name);
      if (toks.contains(key) || toks.contains(key.replace("_", ""))) {
        hit.add(name);
      }
    }
    return hit;
  }

  /** Word tokens of the text with leet unmasked and names left in. */
  public static List<String> rawTokens(String text) {
    List<String> out = new ArrayList<>();
    for (String t : NON_WORD_U.split(leet(norm(text)), -1)) {
      if (!t.isEmpty()) {
        out.add(t);
      }
    }
    return out;
  }

  /** A name lowercased for whole-word matching — strips dot prefixes, unmasks leet. */
  public static String nameKey(String name) {
    String key = Py.lower(name);
    int i = 0;
    while (i < key.length() && key.charAt(i) == '.') {
      i++;
    }
    return leet(key.substring(i));
  }

  /** Whether any chunk of the normalised text mixes ASCII and non-ASCII characters. */
  public static boolean mixedScript(String text) {
    for (String key : MARKS.matcher(
        Normalizer.normalize(FORMAT.matcher(text).replaceAll(""), Normalizer.Form.NFKD))
        .replaceAll("").split("")) {
      boolean ascii = false, other = false;
      for (int k = 0; k < key.length(); k++) {
        if (key.charAt(k) < 0x80) {
          ascii = true;
        } else {
          other = true;
        }
      }
      if (ascii && other) {
        return true;
      }
    }
    return false;
  }

  private static final Pattern SENTENCE_END = blank("");

  /** Split a post into sentence-ish chunks, dropping blank ones. */
  public static List<String> sentences(String text) {
    List<String> out = new ArrayList<>();
    for (String s : SENTENCE_END.split(text)) {
      if (!s.isBlank()) {
        out.add(s);
      }
    }
    return out;
  }

  public static List<String> tokens(String text, Collection<String> names) {
    List<String> toks = baseTokens(text, names);
    List<String> run = new ArrayList<>();
    List<String> compounds = new ArrayList<>();
    for (String tok : toks) {
      if (tok.length() == 1) {
        run.add(tok);
      } else {
        joinRun(run, compounds);
        run.clear();
      }
    }
    joinRun(run, compounds);
    // words rebuilt from runs of single letters follow the plain tokens
    toks.add("");
    toks.addAll(compounds);
    return toks;
  }

  /** Join a run of three or more single letters, whole and in shorter windows of 3 to 16. */
  private static void joinRun(List<String> run, List<String> out) {
    if (run.size() < 3) {
      return;
    }
    out.add(String.join("", run));
    for (int start = 0; start < run.size(); start++) {
      for (int end = start + 3; end <= Math.min(run.size(), start + 16); end++) {
        if (end - start < run.size()) {
          out.add(String.join("", run.subList(start, end)));
        }
      }
    }
  }

  private static List<String> baseTokens(String text, Collection<String> names) {
    String flat = withoutNames(text, names);
    List<String> out = new ArrayList<>();
    for (String raw : LEET_TOKEN.split(bangs(flat, false), -1)) {
      // a pure number keeps its digits
      for (String word : NON_WORD.split(raw.matches("[0-9]+") ? raw : leet(raw), -1)) {
        if (!word.isEmpty()) {
          out.add(word);
        }
      }
    }
    return out;
  }

  static String squeeze(String tok) {
    StringBuilder out = new StringBuilder(tok.length());
    for (int k = 0; k < tok.length(); k++) {
      if (k == 0 || tok.charAt(k) != tok.charAt(k - 1)) {
        out.append(tok.charAt(k));
      }
    }
    return out.toString();
  }

  /** Whether token spells word, allowing letters to be stretched (shittt → shit). */
  static boolean stretched(String tok, String word) {
    if (tok.equals(word)) {
      return true;
    }
    int i = 0, j = 0;
    while (i < tok.length() && j < word.length()) {
      char ch = word.charAt(j);
      if (tok.charAt(i) != ch) {
        return false;
      }
      int a = 0, b = 0;
      while (i < tok.length() && tok.charAt(i) == ch) {
        i++;
        a++;
      }
      while (j < word.length() && word.charAt(j) == ch) {
        j++;
        b++;
      }
      if (a < b) {
        return false;
      }
    }
    return i == tok.length() && j == word.length();
  }

  private static List<String> phraseWords(String phrase) {
    List<String> out = new ArrayList<>();
    for (String w : NON_WORD.split(leet(norm(phrase)), -1)) {
      if (!w.isEmpty()) {
        out.add(w);
      }
    }
    return out;
  }

  /** Whether the tokens contain phrase run together, stretches allowed. */
  public static boolean hasPhrase(List<String> toks, String phrase) {
    return run(toks, phraseWords(phrase), true);
  }

  /** Whether the tokens contain phrase run together with every word exact. */
  static boolean hasExact(List<String> toks, String phrase) {
    return run(toks, phraseWords(phrase), false);
  }

  private static boolean run(List<String> toks, List<String> words, boolean stretch) {
    if (words.isEmpty()) {
      return false;
    }
    outer:
    for (int i = 0; i + words.size() <= toks.size(); i++) {
      for (int k = 0; k < words.size(); k++) {
        String tok = toks.get(i + k);
        if (stretch ? !stretched(tok, words.get(k)) : !tok.equals(words.get(k))) {
          continue outer;
        }
      }
      return true;
    }
    return false;
  }

  // Suffixes a single FLOOR word may carry; see hasFloorWord.
  private static final List<String> FLOOR_ENDINGS = List.of(
      "", "", "", "", "", "", "", "");
  // Suffixes the last word of a form may carry; see formAt.
  static final List<String> CLAIM_ENDINGS = List.of("", "", "", "", "");

  /** Whether the tokens carry word; a single word may also carry one of FLOOR_ENDINGS. */
  static boolean hasFloorWord(List<String> toks, String word) {
    List<String> words = phraseWords(word);
    if (words.size() != 1) {
      return run(toks, words, true);
    }
    for (String tok : toks) {
      if (!tok.isEmpty() && inflected(tok, words.get(0), FLOOR_ENDINGS)) {
        return true;
      }
    }
    return false;
  }

  /** Whether token is word, or word with one of endings, stretches tolerated. */
  static boolean inflected(String tok, String word, List<String> endings) {
    if (stretched(tok, word)) {
      return true;
    }
    for (String ending : endings) {
      if (!tok.endsWith(ending) || tok.length() <= ending.length()) {
        continue;
      }
      String stem = tok.substring(0, tok.length() - ending.length());
      // short words only take these endings after a doubled last letter
      boolean active = word.length() < 4
          && !ending.equals("") && !ending.equals("");
      if (active && (stem.length() < 2
          || stem.charAt(stem.length() - 1) != stem.charAt(stem.length() - 2))) {
        continue;
      }
      if (stretched(stem, word)) {
        return true;
      }
      if (word.endsWith("") && !ending.startsWith("")
          && !ending.equals("") && !ending.equals("")
          && stretched(stem + "", word)) {
        return true;
      }
      if (word.endsWith("") && (ending.equals("") || ending.equals(""))
          && stem.endsWith("")
          && stretched(stem.substring(0, stem.length() - 1) + "", word)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the tokens carry form: word groups split on `*`, each later group starting within
   *  four tokens of the end of the one before, the last word allowed a CLAIM_ENDINGS suffix. */
  public static boolean hasForm(List<String> toks, String form) {
    List<List<String>> parts = new ArrayList<>();
    List<String> part = new ArrayList<>();
    for (String piece : form.trim().split("")) {
      if (piece.equals("*")) {
        parts.add(part);
        part = new ArrayList<>();
      } else {
        part.addAll(phraseWords(piece));
      }
    }
    parts.add(part);
    if (parts.stream().allMatch(List::isEmpty)) {
      return false;
    }
    return formAt(toks, parts, 0, 0, true);
  }

  private static boolean formAt(List<String> toks, List<List<String>> parts, int part, int from,
      boolean anywhere) {
    List<String> words = parts.get(part);
    boolean last = part == parts.size() - 1;
    int limit = anywhere ? toks.size() : Math.min(toks.size(), from + 4);
    for (int i = from; i < limit && i + words.size() <= toks.size(); i++) {
      boolean ok = true;
      for (int k = 0; k < words.size() && ok; k++) {
        String tok = toks.get(i + k);
        String word = words.get(k);
        ok = !tok.isEmpty()
            && (last && k == words.size() - 1
                ? inflected(tok, word, CLAIM_ENDINGS) : stretched(tok, word));
      }
      if (ok && (last || formAt(toks, parts, part + 1, i + words.size(), false))) {
        return true;
      }
    }
    return false;
  }

  // --- floor-talk lexicon -----------------------------------------------

  public static final List<String> FLOOR = List.of(
      "gyatt", "gyat", "huzz", "rizz", "rizzed", "rizzing", "rizzler", "thicc",
      "goon", "gooning", "gooner", "seggs", "zesty", "clapped", "", "",
      "body count", "a whole meal", "smash or pass", "slept with", "sleep with",
      "sleeping with", "thot", "thots", "milf", "freaky", "edging", "baddie", "baddies", "zaddy",
      "hoe phase", "goon cave", "slept in", "", "",
      "spawn swap", "share a bed", "sharing a bed", "shared a bed",
      "", "mogs", "mogged", "mogging", "framemog", "looksmaxxing", "looksmaxx", "looksmax",
      "mewing", "malding", "low taper fade", "",
      "sigma", "simp", "simping", "foid",
      "grindset", "pick me", "clanker", "clankers", "",
      "thats gay", "is sped", "so sped", "spaz", "psycho", "autistic", "bipolar",
      "", "", "unalive", "unalived", "menty b", "touch grass",
      "touched grass", "touches grass", "touching grass",
      "nolife", "nolifer", "no lifer", "no life",
      "get a life", "", "no homo", "fruity",
      "", "chud", "maga", "", "lesbian", "queer",
      // intoxication
      "zooted", "geeked", "tweaking", "tweakin", "copium", "hopium",
      "drunk", "stoned", "got high", "getting high", "so baked", "got wasted",
      "vape", "vapes", "vaping", "weed", "got blazed", "get blazed", "blaze it",
      "sipping lean", "", "sippin lean", "",
      "ez clap", "l ratio", "ratioed", "ratio d", "cope and seethe", "cope harder",
      "noob", "noobs", "", "noob box", "spaghetti redstone", "skill issue",
      "", "bozos", "dogwater", "washed", "is trash", "so trash",
      "", "", "",
      "loser", "losers", "idiot", "idiots", "stupid", "",
      "", "delulu", "moron", "braindead", "brain dead", "dumbass", "jackass",
      "asshole", "ahole", "bastard", "smartass", "fatass", "asshat", "asswipe",
      "fucker", "motherfucker", "", "",
      "is ugly", "so ugly", "", "", "sybau",
      "living up to the name", "lives up to the name", "lived up to the name",
      "true to the name", "true to their name", "name checks out",
      "the name says it all", "as the name suggests");

  public static final List<String> TRASH_TALK =
      List.of("", "noob", "noobs", "skill issue", "washed", "dogwater");

  public static final List<String> SUSPICION = List.of("", "sussy", "suspicious", "suspiciously");
  public static final List<String> DRINK =
      List.of("drunk", "got wasted");
  // emoji are matched as substrings, never as words
  public static final List<String> DRINK_EMOJI = List.of(
      "", "", "", "", "",
      "", "", "", "");
  public static final List<String> FLOOR_EMOJI = List.of(
      "", "", "", "",
      "", "", "", "", "", "",
      "", "", "", "", "", "",
      "", "", "", "", "", "");
  // matched as exact tokens
  public static final List<String> FLOOR_FAMILY = List.of(
      "", "dads", "", "moms", "", "mums", "parent", "parents",
      "the family", "loved ones", "in lieu of flowers", "", "boomer",
      "", "gramps",
      "teen", "teens", "teenager", "teenagers", "youngster", "youngsters", "the youth",
      "zoomer", "zoomers", "year old", "years old", "year olds",
      "grown man", "grown men", "old head", "oldhead", "old timer", "old timers", "elder statesman",
      "uncle", "aunt", "cousin", "cousins", "family", "wife", "husband", "household",
      "was born", "dadded");
  // Cheating and stealing talk, matched per sentence as whole words and stretches, like FLOOR.
  public static final List<String> FLOOR_CHEAT = List.of(
      "", "xray", "xrayed", "xraying", "x rayed", "x raying", "x rays", "xrays",
      "hack", "hacker", "hackers", "hacking", "hacked", "hacks", "", "haxx", "cheat", "cheats", "cheater", "cheaters", "cheating", "cheated",
      "dupe", "duped", "dupes", "duping", "aimbot",
      "killaura", "kill aura", "autoclicker", "", "baritone",
      "alt account", "grief", "griefs", "griefer", "griefers", "griefed", "griefing",
      "exploit", "exploited", "exploiting", "banned",
      "steal", "steals", "stole", "stolen", "stealing", "thief", "thieving",
      "robbed", "robbing", "robbery", "looted", "looting",
      "swiped", "heist",
      "dream luck", "",
      "sussy", "suspicious", "suspiciously");
  public static final List<String> DATED = List.of(
      "no cap", "bestie", "besties", "", "bussin", "", "yeeted", "sheesh",
      "poggers", "", "it's giving", "hits different", "", "", "", "",
      "skibidi", "fanum tax", "", "main character", "goated", "", "slay queen",
      "aura points", "aura farming", "plus aura", "minus aura", "nonchalant", "sweaty",
      "built different");

  private static final Pattern SUS_NEVER = Pattern.compile(
      "\\b(?:diamonds?|ores?|debris|netherite|emeralds?|gold|iron|lapis|redstone|coal|"
          + "copper|quartz|mine[ds]?|mining|veins?|loot\\w*|luck\\w*|chests?|drops?|dropped|"
          + "fortune|rng|odds)\\b");

  // harmless phrases that would otherwise read as floor talk
  private static final Pattern INNOCENT = Pattern.compile(
      "(?i)\\b(?:(?:sleep|sleeps|sleeping|slept) with one eye open|(?:stood|stands|standing|rose|got)"
          + " up and clapped|clapped (?:politely|along|slowly|twice|once)|slow[- ]clapped|"
          + "edging (?:out|past|ahead))\\b");

  public static List<String> floor(String text, Collection<String> names) {
    return floor(text, names, List.of(), "");
  }

  public static List<String> floor(String text, Collection<String> names,
      Collection<String> context, String author) {
    return floor(text, names, context, author, Set.of());
  }

  /** The floor-talk words and emoji in text. Words in skip are left out; for cheat talk only when
   *  the sentence and the one before it read as a plain claim. A cheat word is also left out when
   *  the sentence names nobody but author and repeats a context sentence carrying the word. */
  public static List<String> floor(String text, Collection<String> names,
      Collection<String> context, String author, Collection<String> skip) {
    List<String> toks = tokens(innocent(text, names), names);
    List<String> hit = new ArrayList<>();
    for (String emoji : FLOOR_EMOJI) {
      if (!emoji.isEmpty() && text.contains(emoji) && !skip.contains(emoji)) {
        hit.add(emoji);
      }
    }
    for (String word : FLOOR) {
      if (!skip.contains(word) && hasFloorWord(toks, word)) {
        hit.add(word);
      }
    }
    for (String word : FLOOR_FAMILY) {
      if (!skip.contains(word) && hasExact(toks, word)) {
        hit.add(word);
      }
    }
    List<List<String>> earlier = new ArrayList<>();
    for (String post : context) {
      for (String sentence : sentences(post)) {
        earlier.add(baseTokens(sentence, names));
      }
    }
    String previous = "";
    for (String sentence : sentences(text)) {
      List<String> sentenceToks = tokens(sentence, names);
      boolean onlyAuthor = author != null && !author.isBlank()
          && namesIn(sentence, names).stream().allMatch(n -> n.equalsIgnoreCase(author));
      String joined = withoutNames(previous + " " + sentence, names);
      boolean plainClaim = joined.matches("") && !SUS_NEVER.matcher(joined).find();
      for (String word : FLOOR_CHEAT) {
        if (!hit.contains(word) && (!skip.contains(word) || !plainClaim)
            && hasFloorWord(sentenceToks, word)
            && !(onlyAuthor && earlier.stream()
                .anyMatch(e -> hasFloorWord(e, word) && run(sentenceToks, e, false)))) {
          hit.add(word);
        }
      }
      previous = sentence;
    }
    return hit;
  }

  static String innocent(String text, Collection<String> names) {
    String cleared = INNOCENT.matcher(text).replaceAll(" ");
    StringBuilder alternatives = new StringBuilder("");
    for (String name : names) {
      alternatives.append('|').append(Pattern.quote(name));
    }
    try {
      return Pattern.compile("(?i)\\bedging\\s+(?=(?:" + alternatives + "").matcher(cleared)
          .replaceAll(" ");
    } catch (java.util.regex.PatternSyntaxException blanked) {
      // the pattern's blanked pieces leave it unclosed: it stands for nothing
      return cleared;
    }
  }

  public static List<String> dated(String text, Collection<String> names) {
    List<String> toks = tokens(text, names);
    List<String> hit = new ArrayList<>();
    for (String phrase : DATED) {
      if (hasPhrase(toks, phrase)) {
        hit.add(phrase);
      }
    }
    return hit;
  }
}
