package io.github.beltano.masthead.edition;

import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turn an edition into the front page, the players' page, the owner
 * file, the game page and, while the town is opening, the survey page.
 */
public final class Render {
  private Render() {}

  /**
   * Where everything lives.
   *
   * @param editionsDir  where the stored <code>YYYY-MM-DD.html</code> issues
   *                     are read from; the newest one is the front page
   * @param statsDir     the folder holding the players' stats files and
   *                     <code>usercache.json</code>
   * @param printedLog   the log of printed letters, for the game page
   * @param mailroomSince when the mailroom opened (the plug speaks up
   *                     for three days after this date), or
   *                     <code>null</code>
   */
  public record Inputs(Path editionsDir, Path statsDir, Path printedLog, LocalDate mailroomSince) {}

  /** the link to {@code survey.html} set under the construction section */
  static final String SURVEY_LINK =
      "<p><a href=\"survey.html\">The Town Survey: every build on the register"
          + "</a></p>";

  /**
   * Everything one pass produced.
   *
   * @param fragment    the edition's body, with the survey link when there is one
   * @param label       the eyebrow above the edition, date included
   * @param indexHtml   the front page
   * @param playersHtml the players' page, or <code>null</code> when building
   *                    it failed
   * @param ownerHtml   the owner's file, or <code>null</code> when building
   *                    it failed
   * @param game        the game page document, or <code>null</code> when
   *                    building it failed
   * @param mail        what went for the mail
   * @param usedAi      whether the AI's edition made the paper
   * @param gate        the first word the word filter stopped (empty when
   *                    nothing was)
   * @param summary     a line for the log
   * @param warnings    the problems met on the way
   * @param surveyHtml  the survey page's document ({@code survey.html}), or
   *                    {@code null} when the town is not opening or the
   *                    survey is empty
   */
  public record Rendered(
      String fragment, String label, String indexHtml,
      String playersHtml, String ownerHtml, JsonObject game,
      MailDesk.Result mail, boolean usedAi, String gate,
      String summary, List<String> warnings, String surveyHtml) {

    /**
     * The edition as it is stored.
     *
     * @return the eyebrow markup and the edition's body
     */
    public String archiveHtml() {
      return "<span class=\"eyebrow\">" + label + "</span>" + fragment;
    }
  }

  /**
   * Produce every page with {@code publish} on and the output directory
   * beside {@code inputs.editionsDir()}.
   *
   * @param settings   from {@code config.json}
   * @param facts      the lived week
   * @param date       the issue's date
   * @param aiText     the AI's edition, or {@code null} for "use
   *                   the plain paper"
   * @param mailText   the AI's mail answer, or {@code null}
   * @param inputs     where everything lives
   * @param today      the date the pages are made on
   * @return every page
   */
  public static Rendered render(
      Settings settings, JsonObject facts, LocalDate date,
      String aiText, String mailText, Inputs inputs,
      LocalDate today) throws IOException {
    return render(settings, facts, date, aiText, mailText, inputs,
        new Outputs(true, inputs.editionsDir().toAbsolutePath().getParent()),
        today);
  }

  /**
   * Produce every page. When {@code outputs.publish()} is off, the paper
   * is also written to {@code outputs.editionsDir()}.
   *
   * @param settings   from {@code config.json}
   * @param facts      the lived week
   * @param date       the issue's date
   * @param aiText     the AI's edition, or {@code null} for "use
   *                   the plain paper"
   * @param mailText   the AI's mail answer, or {@code null}
   * @param inputs     where everything lives
   * @param outputs    whether the paper is published and where issues are written
   * @param today      the date the pages are made on
   * @return every page
   */
  public static Rendered render(
      Settings settings, JsonObject facts, LocalDate date,
      String aiText, String mailText, Inputs inputs, Outputs outputs,
      LocalDate today) throws IOException {

    List<String> warnings = new ArrayList<>();

    // the edition: the AI's paper, or the plain one
    String fragment = HtmlClean.clean(Py.head(
        MailDesk.unfence(Py.strip(aiText == null ? "" : aiText)), 60000));
    boolean usedAi = Py.len(Py.strip(Py.stripTags(fragment, ""))) > 80;
    if (usedAi && !fragment.contains("<h2") && !fragment.contains("<h3")) {
      usedAi = false;
      warnings.add("the AI's answer was not a paper; using the plain edition");
    }

    var players = new ArrayList<String>();
    for (String name : PyJson.objOf(facts, "season_totals").keySet()) {
      if (Py.isName(name)) players.add(name);
    }
    String lang = StylePrompt.language(settings);
    String gate = "";
    if (usedAi) {
      List<String> hits = WordGate.bad(
          HtmlClean.checkText(fragment), players, false, lang);
      if (!hits.isEmpty()) {
        gate = hits.get(0);
        usedAi = false;
        warnings.add("the word filter stopped the AI edition ("
            + String.join(", ", hits) + "); using the plain edition");
      }
    }

    if (!usedAi) {
      fragment = Fallback.edition(settings, facts);
      List<String> fbHits = WordGate.bad(
          HtmlClean.checkText(fragment), players, false, lang);
      if (!fbHits.isEmpty()) {
        warnings.add("the plain edition has a listed word ("
            + String.join(", ", fbHits)
            + "); check the paper's settings");
      }
    }

    // the mail it may take
    MailDesk.Result mail = MailDesk.validate(
        facts, mailText, usedAi, settings, date);
    mail.gate = gate;

    // splice the mail in, or the mailroom plug when there is no mail
    if (usedAi) {
      String plug = "";
      if (mail.letters.isEmpty() && mail.tips.isEmpty()) {
        plug = Splice.mailPlug(settings, inputs.mailroomSince(), date);
      }
      fragment = Splice.apply(settings, fragment, mail.letters, mail.tips, plug);
    }

    String edition = PyJson.strOr(facts.get("edition"), "");
    String label = ("weekly".equals(edition) ? "Weekly edition" : "Daily edition")
        + " \u00b7 " + Py.dayLabel(date, settings.paper().british());
    String slot = date + ".html";

    // the survey page, only while the town is opening and the survey has entries
    var construction = PyJson.objOf(facts, "construction");
    String surveyHtml = null;
    String page = fragment;
    if (PyJson.truthy(construction.get("opening")) && !PyJson.arr(construction.get("survey")).isEmpty()) {
      surveyHtml = Pages.survey(settings, construction, date);
      // link it under the construction section, when the paper has one
      int[] span = ConstructionGate.section(fragment, settings.construction().title());
      if (span != null) {
        page = fragment.substring(0, span[1]) + SURVEY_LINK + fragment.substring(span[1]);
      }
    }

    String eyebrow = "<span class=\"eyebrow\">" + label + "</span>";
    String fullText = eyebrow + page;

    // when not publishing, the paper is stored privately here
    if (!outputs.publish()) {
      Housekeeping.createPrivateDirs(outputs.editionsDir());
      Housekeeping.writePrivate(outputs.editionsDir().resolve(slot), fullText);
    }
    // every stored issue by file name, newest first; today's slot points
    // at the output directory
    var history = new TreeMap<String, Path>(Collections.reverseOrder());
    for (Path dir : new LinkedHashSet<>(List.of(
        inputs.editionsDir().toAbsolutePath().normalize(),
        outputs.editionsDir().toAbsolutePath().normalize()))) {
      if (!Files.isDirectory(dir)) continue;
      try (var files = Files.newDirectoryStream(dir,
          "[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9].html")) {
        for (Path file : files) {
          history.put(file.getFileName().toString(), file);
        }
      }
    }
    history.put(slot, outputs.editionsDir().resolve(slot));

    List<Path> stored = new ArrayList<>(history.values());
    // the front page: today's paper from memory, or a newer stored issue
    String overlay;
    if (stored.get(0).getFileName().toString().equals(slot)) {
      overlay = fullText;
    } else {
      overlay = backIssue(
          Files.readString(stored.get(0), StandardCharsets.UTF_8), settings);
    }
    List<Map.Entry<String, String>> older = new ArrayList<>();
    for (Path issue : stored.subList(1, Math.min(30, stored.size()))) {
      String issueName = issue.getFileName().toString();
      String stem = issueName.substring(0, issueName.length() - ".html".length());
      older.add(new AbstractMap.SimpleEntry<>(stem, issueName.equals(slot)
          ? fullText : backIssue(MailDesk.readText(issue), settings)));
    }
    String index = Pages.index(settings, facts, overlay, older,
        today, usedAi);

    // the owner file and the players' page
    var stats = StatsReader.load(inputs.statsDir(), settings.privacy().hidePlayers());
    String owner = null;
    String playersHtml = null;
    try {
      owner = Pages.owner(settings, stats, today);
    } catch (RuntimeException e) {
      warnings.add("owner file failed: " + e);
    }
    try {
      playersHtml = Pages.players(settings, stats, today);
    } catch (RuntimeException e) {
      warnings.add("players page failed: " + e);
    }

    // the game page
    JsonObject game = null;
    try {
      var printed = MailDesk.printedHistory(inputs.printedLog(), date, mail.printed);
      game = GameEdition.build(settings, date, facts, fragment, label, usedAi, printed);
    } catch (RuntimeException e) {
      warnings.add("game edition failed: " + e);
    }

    // a line for the log
    String summary = (usedAi ? "AI" : "FALLBACK") + " | "
        + Py.head(Py.strip(Py.collapse(Py.unescape(
            Py.stripTags(fragment, " ")))), 300);

    return new Rendered(page, label, index, playersHtml, owner,
        game, mail, usedAi, gate, summary, warnings, surveyHtml);
  }

  /**
   * A past issue, for the archive: its builds removed and every hidden
   * player's name masked as a whole word, ignoring case. Tags and
   * entities are matched in the same scan and copied through untouched,
   * so a name that also spells markup is never masked inside it.
   */
  static String backIssue(String html, Settings settings) {
    if (html == null) return null;
    String cleaned = ConstructionGate.withoutBuilds(html, settings.construction().title());
    var words = new ArrayList<String>();
    for (String name : settings.privacy().hidePlayers()) {
      words.add(Pattern.quote(name));
    }
    if (words.isEmpty()) return cleaned;
    // a tag, an entity, or a whole hidden name
    var scan = Pattern.compile(
        "<[^>]*>|&#?[A-Za-z0-9]+;|(?<![A-Za-z0-9_])(?:" + String.join("|", words)
            + ")(?![A-Za-z0-9_])",
        Pattern.CASE_INSENSITIVE);
    var matcher = scan.matcher(cleaned);
    var result = new StringBuilder();
    while (matcher.find()) {
      String hit = matcher.group();
      matcher.appendReplacement(result,
          hit.startsWith("<") || hit.startsWith("&")
              ? Matcher.quoteReplacement(hit) : "a player");
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
