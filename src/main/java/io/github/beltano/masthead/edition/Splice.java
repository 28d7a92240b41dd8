package io.github.beltano.masthead.edition;

import io.github.beltano.masthead.config.Settings;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Folding the mail into the paper, and the plug that tells the town
 * the mailroom exists.
 */
public final class Splice {
  private Splice() {}

  /** the heading above the mail inside the paper */
  public static final String LETTERS_HEADING = "\ud83d\udcec Letters to the Editor";

  private static final Pattern H3 = Pattern.compile("<h3>(.*?)</h3>", Pattern.DOTALL);

  /**
   * Fold the mail into the paper, keyed on the paper's bad award
   * heading and, when the watch is on, its title.
   *
   * @param settings from {@code config.json}
   * @param editionHtml the edition
   * @param items the letters, validated
   * @param tips the tips, validated
   * @param plug a line for the mailroom, or empty
   * @return the edition with the mail spliced in (or the plug
   *   appended), or the edition untouched
   */
  public static String apply(Settings settings, String editionHtml,
                      List<String> items, List<String> tips, String plug) {
    String award = awardKey(settings.paper().badAward());
    String watch = StylePrompt.watchOn(settings) ? StylePrompt.watchTitle(settings) : null;
    return apply(editionHtml, items, tips, plug, award, watch);
  }

  /**
   * Set the mail under its own heading: after the section whose heading
   * holds the bad award key, else before the watch section, else after
   * the "Front page" section, else at the end. Without mail, the plug
   * is appended instead.
   *
   * @param editionHtml the edition fragment
   * @param items       the letters
   * @param tips        the tips
   * @param plug        a line for the mailroom; empty adds nothing
   * @param badAward    the bad award's key
   * @param watch       the {@code h3} title to go before when the bad
   *                    award is not there, or null
   * @return the edition with the mail spliced in (or the plug
   *   appended), or the edition untouched
   */
  public static String apply(String editionHtml, List<String> items, List<String> tips,
                      String plug, String badAward, String watch) {
    if (!items.isEmpty() || !tips.isEmpty()) {
      Integer at = null;
      if (badAward != null && !badAward.isEmpty()) {
        at = endOf(editionHtml, badAward);
      }
      if (at == null && watch != null) {
        at = startOf(editionHtml, watch);
      }
      if (at == null) at = endOf(editionHtml, "Front page");
      if (at == null) at = editionHtml.length();
      editionHtml = editionHtml.substring(0, at)
          + "<h3>" + LETTERS_HEADING + "</h3>"
          + String.join("", items) + String.join("", tips)
          + editionHtml.substring(at);
    } else if (plug != null && !plug.isEmpty()) {
      editionHtml += "<p><em>" + Py.escape(plug, false) + "</em></p>";
    }
    return editionHtml;
  }

  /**
   * The key to find the bad award's heading by: the heading without its
   * leading non-letters, cut to its first two words.
   *
   * @param heading the {@code paper.bad_award} heading
   * @return the first two words joined by a space, the only word, or
   *   empty
   */
  static String awardKey(String heading) {
    if (heading == null) return "";
    int at = 0;
    while (at < heading.length()) {
      int cp = heading.codePointAt(at);
      if (Character.isLetterOrDigit(cp)) break;
      at += Character.charCount(cp);
    }
    var words = heading.substring(at).trim().split(" +");
    return words.length >= 2 ? words[0] + " " + words[1] : words[0];
  }

  private record Heading(int pos, String text) {}

  /** every h3's position and text, in document order */
  private static List<Heading> h3s(String html) {
    var found = new ArrayList<Heading>();
    var matcher = H3.matcher(html);
    while (matcher.find()) {
      found.add(new Heading(matcher.start(), Py.stripTags(matcher.group(1), "")));
    }
    return found;
  }

  /** past the end of the section whose heading carries the mark */
  private static Integer endOf(String html, String fragment) {
    var found = h3s(html);
    for (int i = 0; i < found.size(); i++) {
      if (found.get(i).text().contains(fragment)) {
        return i + 1 < found.size() ? found.get(i + 1).pos() : html.length();
      }
    }
    return null;
  }

  /** the position of the section whose heading carries the mark */
  private static Integer startOf(String html, String fragment) {
    for (var h : h3s(html)) {
      if (h.text().contains(fragment)) return h.pos();
    }
    return null;
  }

  /**
   * The line for the town's mailroom: an announcement in the first
   * three days, then a reminder on Mondays.
   *
   * @param settings from {@code config.json}
   * @param since when the mailroom opened, or null
   * @param day the date
   * @return the line for the mailroom, or empty
   */
  public static String mailPlug(Settings settings, LocalDate since, LocalDate day) {
    if (since == null) {
      return "";
    }
    long days = ChronoUnit.DAYS.between(since, day);
    if (days >= 0 && days < 3) {
      return "\ud83d\udcec" + " New: " + settings.paper().name()
          + " now takes letters. Type /letter in game to write to the editor.";
    }
    return day.getDayOfWeek() == DayOfWeek.MONDAY
        ? "\ud83d\udcec" + " The mailroom is open: type /letter in game."
        : "";
  }
}
