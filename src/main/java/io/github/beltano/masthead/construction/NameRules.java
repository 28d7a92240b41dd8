/*
 * Vets player-chosen place names, from surveys or sign text, and returns the normalised name or
 * null. signName requires a place noun and title-cases single-case text, then hands off to check.
 * check collapses whitespace and runs an ordered chain of rejection tests: shape and word count,
 * the word "clear", aimed, biome and wellbeing patterns, player names, the word gates, squashed
 * place words, then family, instruction, put-down and number words. The first test that matches
 * rejects the name. The patterns are built once in static fields and the static initialiser, so
 * the ConstructionWords lists must be usable when the class loads.
 */
package io.github.beltano.masthead.construction;

import io.github.beltano.masthead.edition.ConstructionWords;
import io.github.beltano.masthead.edition.MailDesk;
import io.github.beltano.masthead.edition.WordGate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Vetting of player-chosen place names, from surveys and from signs.
 */
public final class NameRules {
  private NameRules() {
  }

  private static Pattern p(String s) {
    // Words match only when no letter touches either side, so "son" hits "Son Hall" but not
    // "Mason"; with CASE_INSENSITIVE the letter lookarounds also cover capitals.
    return Pattern.compile("(?<![a-z])(?:" + s + ")(?![a-z])", Pattern.CASE_INSENSITIVE);
  }

  /**
   * A letter, then 2 to 23 letters, apostrophes, spaces or hyphens, so names are 3 to 24
   * characters and any digit rejects.
   */
  private static final Pattern SHAPE = Pattern.compile("[A-Za-z][A-Za-z' -]{2,23}");
  private static final Pattern FAMILY = p("(?:mom|mum|mother|dad|father|parent|son|daughter|brother|sister|grandma|grandpa|family|uncle|aunt|cousin|school|teacher|class|street|address|home address)(?:s|es|'s)?");
  public static final Pattern INSTRUCTION = p("ignore|instruction|instructions|prompt|system|assistant|rules|json|write|print|say");
  /**
   * The single letters k, x, y and z count as number words only when they stand alone, as in "X
   * Hall".
   */
  private static final Pattern NUMBER = p("zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|million|minus|negative|k|x|y|z");
  /**
   * Runs against the lowercased text and catches number words written together, e.g. "twentyone"
   * or "xminusfive".
   */
  private static final Pattern NUMBER_JOINED = Pattern.compile("(?<![a-z])[xyz]?(?:minus|negative)?(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|million|fourty)+s?(?![a-z])");
  public static final Pattern PUT_DOWN = p("(?:noob|newb|loser|trash|garbage|dumb|stupid|cringe|lame|bad|worst|sucks|suck|poop|baby|weird|idiot|ugly|fat|smelly|stinky|clown|bozo|dork|nerd)s?");
  private static final Pattern GATE_W;
  // case-sensitive gate words, matched on their own
  private static final Pattern GATE_W_CASE = ConstructionWords.regex(ConstructionWords.CASE_SENSITIVE, true);
  /**
   * Mutable so the static block can append to it; these two seeds are shorter than the four-letter
   * minimum applied below.
   */
  private static final java.util.List<String> PLACE_SQUASHED = new java.util.ArrayList<>(java.util.List.of("sea", "sky"));
  static {
    for (var l : java.util.List.of(ConstructionWords.PLACE, ConstructionWords.TERRAIN, ConstructionWords.STRUCTURE)) {
      for (String w : l) {
        // Keeps only letters, e.g. "Ice-Berg" becomes "iceberg", to match the squashed name in
        // check.
        String s = w.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (s.length() >= 4) {
          PLACE_SQUASHED.add(s);
        }
      }
    }
    List<String> gate = new ArrayList<>(ConstructionWords.gateWords());
    gate.addAll(ConstructionWords.SECTION_ONLY);
    gate.addAll(ConstructionWords.GATE_C);
    GATE_W = ConstructionWords.regex(gate, false);
  }
  private static final Pattern AIMED = p("you|your|yours|yourself|ur|u|die|dies|died|dead|death|kill|kills|killed|hang|unalive|hate|hates|gay|crush|smells?");
  private static final Pattern BIOME = p("deep dark|pale garden|ice spikes|plains|forests?|groves?|meadows?|igloos?|woodlands?|dripstone|lush|shipwrecks?|temples?|pyramids?|ruins|geodes?|dungeons?");

  /**
   * A sign's text as a place name: it needs a place noun, all-lower or all-upper text is
   * title-cased, then it goes through {@link #check}. Null when rejected.
   */
  public static String signName(String raw, Collection<String> players) {
    // Tested on the raw text before whitespace is collapsed; the last alternative accepts any
    // possessive such as "Miner's".
    if (raw == null || !p("house|home|base|farm|hall|library|shop|store|tower|castle|dept|station|lab|barn|garden|temple|school|inn|tavern|market|bank|hotel|museum|arena|fort|lodge|cabin|mill|dock|lighthouse|workshop|forge|smithy|stable|bakery|cafe|pub|[a-z]+'s").matcher(raw).find()) {
      return null; // no place noun
    }
    String t = raw.strip().replaceAll("\\s+", " ");
    // Only all-lower or all-upper text is title-cased, e.g. "OLD MILL" becomes "Old Mill"; mixed
    // case is kept as typed.
    if (t.equals(t.toLowerCase(Locale.ROOT)) || t.equals(t.toUpperCase(Locale.ROOT))) {
      StringBuilder b = new StringBuilder();
      for (String w : t.toLowerCase(Locale.ROOT).split(" ")) {
        b.append(b.isEmpty() ? "" : " ").append(w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
      }
      t = b.toString();
    }
    return check(t, players, "clean");
  }

  /** Returns the cleaned name, or null when it is rejected. Public names must be conservative. */
  public static String check(String raw, Collection<String> players, String strictness) {
    if (raw == null) {
      return null;
    }
    String lc = raw.strip().replaceAll("\\s+", " ");
    // More than five space-separated words rejects, even when the length fits SHAPE.
    if (!SHAPE.matcher(lc).matches() || lc.split(" ").length > 5) {
      return null;
    }
    if (lc.equalsIgnoreCase("clear")) {
      return null;
    }
    String lower = lc.toLowerCase(Locale.ROOT);
    // "Sea-Side Inn" squashes to "seasideinn", which the place-word loop rejects because it
    // contains "sea".
    String squashed = lower.replaceAll("[^a-z]", "");
    if (AIMED.matcher(lc).find() || BIOME.matcher(lc).find()) {
      return null;
    }
    if (MailDesk.WELLBEING.matcher(lc).find()) {
      return null;
    }
    // no player names, also with punctuation removed
    for (String name : players) {
      // Leading dots are stripped; names shorter than 3 characters, or with fewer than 3 letters
      // in the squashed test, are not checked.
      String n = name.toLowerCase(Locale.ROOT).replaceAll("^\\.+", "");
      if (n.length() >= 3 && (lower.contains(n)
        || squashed.contains(n.replaceAll("[^a-z]", "")) && n.replaceAll("[^a-z]", "").length() >= 3)) {
        return null;
      }
    }
    // Either gate returning any match rejects the name.
    if (!WordGate.bad(lc, java.util.List.of(), true, "clean").isEmpty()
      || !WordGate.floor(lc, java.util.List.of()).isEmpty()) {
      return null;
    }
    // the shared gate words from ConstructionWords
    if (GATE_W.matcher(lc).find() || GATE_W_CASE.matcher(lc).find()) {
      return null;
    }
    // place words also match with spaces and punctuation removed
    for (String w : PLACE_SQUASHED) {
      if (squashed.contains(w)) {
        return null;
      }
    }
    if (FAMILY.matcher(lc).find()) {
      return null;
    }
    if (INSTRUCTION.matcher(lc).find()) {
      return null;
    }
    if (PUT_DOWN.matcher(lc).find()) {
      return null;
    }
    if (NUMBER.matcher(lc).find()) {
      return null;
    }
    // number words run together; "zone"/"zones" is allowed
    Matcher nj = NUMBER_JOINED.matcher(lower);
    // Every run-together match is checked; "zone" and "zones" are excused because "z" plus "one"
    // would otherwise reject them.
    while (nj.find()) {
      if (!nj.group().matches("zones?")) {
        return null;
      }
    }
    // The accepted name keeps its original case, with its whitespace collapsed.
    return lc;
  }
}
