/*
 * Tests what is done to an HTML draft before printing. HtmlClean cuts tags and attributes down to
 * an allowed set and escapes stray text. Salvage.drop removes blocks whose figures are not in the
 * facts, and returns null when a section, the headline or everything would go. ConstructionGate
 * lists problems in and around the construction section, recovers a page by cutting that section
 * whole, and checks that a salvage kept it entire. Facts are Gson objects parsed from JSON
 * strings.
 */
package io.github.beltano.masthead.edition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.config.Settings;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What is done to the AI's draft before it is printed: cleaning, salvage and the construction gate. */
class DraftRulesTest {

    private static final LocalDate DAY = LocalDate.of(2025, 5, 14);

    @Test
    void htmlCleanKeepsOnlyBareAllowedTags() {
        // Traced against the input: attributes are dropped, b and a are unwrapped to their text,
        // and script, iframe and the comment go with their content. img vanishes, leaving two
        // spaces after "link". The div goes while its ul stays, and the unclosed ul, li and em are
        // closed at the end.
        assertEquals("<h2>Big Day</h2><p>Tom &amp; Jerry link  &lt;b&gt;</p><ul><li><em>hi</em></li></ul>",
                HtmlClean.clean("<h2 class=\"x\" onclick=\"evil()\">Big <b>Day</b></h2><script>alert('<p>')</script>"
                        + "<p style=\"c\">Tom &amp; Jerry <a href=\"javascript:x\">link</a> <img src=x onerror=y>"
                        + "<!-- note --><iframe>hidden</iframe> &lt;b&gt;</p><div><ul><li><em>hi"));
        // Text after the last tag is kept, also when it ends in an ampersand and letters.
        assertEquals("<p>Hi</p>Q&amp;A", HtmlClean.clean("<p>Hi</p>Q&A"));
        // A reply keeps paragraphs and emphasis only.
        assertEquals("Head<p>Hi <strong>you</strong>x</p>",
                HtmlClean.cleanReply("<h2>Head</h2><p>Hi <strong>you</strong><table><tr><td>x</td></tr></table></p>"));
    }

    @Test
    void salvageDropsTheBlocksWithMadeUpFiguresAndGivesUpWhenASectionOrTheHeadlineGoes() {
        // Only 1250 (Alex, season) and 340 (Bea, season and today) are real figures.
        JsonObject facts = JsonParser.parseString("{\"date\":\"2025-05-14\","
                + "\"season_totals\":{\"Alex\":{\"mined\":1250},\"Bea\":{\"mined\":340}},\"today\":{\"Bea\":{\"mined\":340}}}")
                .getAsJsonObject();
        Settings settings = Settings.defaults();
        // The three placeholders fill Bea's paragraph, Bea's list item and the weather text.
        String draft = "<h2>A Quiet Day</h2><h3>Front page</h3><p>Alex mined 1,250 blocks this season, the most"
                + " of anyone on the server so far.</p><p>Bea mined %s blocks.</p><ul><li>Bea: %s</li></ul>"
                + "<h3>Weather</h3><p>Sunny %s.</p><h3>Odds and ends</h3><p>The weather was lovely and nobody"
                + " fell into lava at all, which is a first for this little world of ours.</p>";
        // 9,876 and 7,777 are made up, so Bea's paragraph and list go. Front page still has Alex's
        // paragraph and Weather keeps "all day", so no section ends up empty.
        assertEquals("<h2>A Quiet Day</h2><h3>Front page</h3><p>Alex mined 1,250 blocks this season, the most"
                + " of anyone on the server so far.</p><h3>Weather</h3><p>Sunny all day.</p><h3>Odds and ends</h3>"
                + "<p>The weather was lovely and nobody fell into lava at all, which is a first for this little world of ours.</p>",
                Salvage.drop(facts, draft.formatted("9,876", "7,777", "all day"), DAY, settings));
        assertNull(Salvage.drop(facts, draft.formatted("340", "340", "all day"), DAY, settings), "nothing to salvage");
        // 4,444 is the Weather section's only paragraph; dropping it would empty the section.
        assertNull(Salvage.drop(facts, draft.formatted("340", "340", "for 4,444 hours"), DAY, settings), "a section left empty");
        // Even with Bea's paragraph droppable, a made-up figure in the headline makes the whole
        // salvage fail.
        assertNull(Salvage.drop(facts, draft.formatted("9,876", "340", "all day").replace("Quiet", "5,555"), DAY, settings));
    }

    @Test
    void constructionGateScreensPlanningAndZoningAndCutsItWhole() {
        // Ada and Peak appear in season_totals, which is where player names come from; Ada is
        // listed as the builder of Lantern Rest.
        JsonObject facts = JsonParser.parseString("{\"season_totals\":{\"Ada\":{},\"Peak\":{}},"
                + "\"construction\":{\"entries\":[{\"name\":\"Lantern Rest\",\"kind\":\"house\",\"builders\":[\"Ada\"]}]}}")
                .getAsJsonObject();
        Settings d = Settings.defaults();
        Settings.Features f = d.features();
        // Copies the defaults field by field, changing only the last Features argument to true.
        Settings settings = new Settings(d.paper(), d.tone(), d.owner(), d.privacy(), d.schedule(), d.writer(), d.web(),
                new Settings.Features(f.mailroom(), f.blotter(), f.readership(), f.joinMessage(), f.joinDelaySeconds(),
                        f.healthExtraFile(), f.buildingReport(), true), d.alerts(), d.construction());
        String rest = "<h2>Big Day</h2><h3>Front page</h3><p>%s</p>";
        String section = "<h3>Planning &amp; Zoning</h3><p>Ada finished a house by the river, the tallest yet."
                + " Peak helped.</p><h3>Permit tracker</h3><p>One build is open.</p>";
        // The construction section runs from its heading through the Permit tracker heading and
        // paragraph, up to Odds and ends.
        String page = rest.formatted("Bea mined 340 blocks.") + section + "<h3>Odds and ends</h3><p>Quiet.</p>";
        // Gate words in the section are found, a player's name is not; outside it, a sentence naming a builder and a build.
        List<String> problems = ConstructionGate.problems(facts, page, settings);
        // "Peak" in the section is a player's name and is not reported, so only "river" and
        // "tallest" are.
        assertEquals(List.of("construction section (\"river\", \"tallest\")"), problems);
        String mixed = page.replace("Bea mined 340 blocks.", "Ada built a house downtown.");
        assertEquals(List.of("construction section (\"river\", \"tallest\")", "construction mention in \"front page\" (\"downtown\")"),
                ConstructionGate.problems(facts, mixed, settings));
        // Problems only in the section cost the section, its permit tracker included; any other keeps it.
        String cut = rest.formatted("Bea mined 340 blocks.") + "<h3>Odds and ends</h3><p>Quiet.</p>";
        // With problems only inside the section, recover removes everything from the Planning &
        // Zoning heading through the permit tracker, giving exactly the page without it.
        assertEquals(cut, ConstructionGate.recover(problems, page, "Planning & Zoning"));
        // The front-page problem lies outside the section, so no cut can help and recover returns
        // null.
        assertNull(ConstructionGate.recover(ConstructionGate.problems(facts, mixed, settings), mixed, "Planning & Zoning"));
        // A salvage keeps the section whole or drops it whole, never a part of it.
        assertTrue(ConstructionGate.sectionKept(settings, page, cut));
        // Keeping the section heading but losing the tracker paragraph counts as a partial
        // section, so the check fails.
        assertFalse(ConstructionGate.sectionKept(settings, page, page.replace("<p>One build is open.</p>", "")));
    }
}
