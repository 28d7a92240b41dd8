/*
 * Tests checks of generated text against FACTS. MailDesk.validate prints desk replies whose
 * figures appear in the facts and holds the rest with a reason. WordGate.bad and WordGate.floor
 * report listed words. FactCheck.problems returns the figures in a draft that the facts lack.
 */
package io.github.beltano.masthead.edition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.config.Settings;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EditionChecksTest {

    private static final LocalDate DAY = LocalDate.of(2025, 5, 14);

    /**
     * The facts hold only the figures 1250 and 340, plus two letter candidates whose ids end in a
     * and b.
     */
    private static final JsonObject FACTS = JsonParser.parseString("""
            {"date":"2025-05-14","season_totals":{"Alex":{"mined":1250},"Bea":{"mined":340}},
             "today":{"Bea":{"mined":340}},
             "mailbag_candidates":[
              {"id":"2025-05-14-0000000a","from":"Alex","kind":"letter","text":"How much did I mine?"},
              {"id":"2025-05-14-0000000b","from":"Bea","kind":"letter","text":"How much did I mine?"}]}
            """).getAsJsonObject();

    @Test
    void deskRepliesPrintOnlyFiguresFromTheFacts() {
        // The reply for b claims 4,321, a figure absent from the facts; the one for a uses Alex's
        // 1,250.
        String desk = """
                {"printed":[
                 {"id":"2025-05-14-0000000a","quote":"How much did I mine?","reply_html":"<p>You mined 1,250 blocks this season.</p>"},
                 {"id":"2025-05-14-0000000b","quote":"How much did I mine?","reply_html":"<p>You mined 4,321 blocks this season.</p>"}],
                 "held":[],"concern":[]}""";
        MailDesk.Result result = MailDesk.validate(FACTS, desk, true, "clean", DAY);
        // Printed entries carry the id, the sender from the candidate's "from" field and its kind,
        // but not the reply text.
        assertEquals(List.of(Map.of("id", "2025-05-14-0000000a", "name", "Alex", "kind", "letter")), result.printed);
        assertEquals(List.of(Map.of("id", "2025-05-14-0000000b", "reason", "check: number not in the data")), result.held);
    }

    @Test
    void wordGateLetsCleanTextThroughAndFindsAListedWord() {
        // The blanked patterns split nothing, so only a text that is a listed word alone is found.
        assertEquals(List.of(), WordGate.bad("What a lovely build, well done!", List.of("Bea"), true, "clean"));
        assertEquals(List.of(), WordGate.floor("What a lovely build, well done!", List.of("Bea")));
        assertEquals(List.of("shit"), WordGate.bad("shit", List.of(), false, "clean"));
        // The same word passes at the "strong" level that it fails at "clean".
        assertEquals(List.of(), WordGate.bad("shit", List.of(), false, "strong"));
    }

    @Test
    void draftChecksFlagOnlyAMadeUpFigure() {
        String draft = "<h2>A Quiet Day</h2><h3>Front page</h3><p>Alex mined %s blocks and Bea mined 340.</p>";
        Settings settings = Settings.defaults();
        assertEquals(List.of(), FactCheck.problems(FACTS, draft.formatted("1,250"), DAY, settings));
        // A made-up figure comes back with its commas removed, so "9,876" is reported as "9876",
        // while "1,250" matches Alex's 1250.
        assertEquals(List.of("9876"), FactCheck.problems(FACTS, draft.formatted("9,876"), DAY, settings));
    }
}
