package io.github.beltano.masthead.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.github.beltano.masthead.TestServers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiService;
import standin.push.Receiver;
import standin.server.StandInServer;

/** The edition's tries, preview, publishing and owner summary, through the plug-in as the stand-in server runs it. */
class EditionJobTest {

    private static final Duration WAIT = Duration.ofSeconds(60);

    @TempDir Path dir;
    StandInServer server;
    Receiver receiver;
    HttpServer ai;
    final LocalDate today = LocalDate.now();

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        if (receiver != null) receiver.stop();
        if (ai != null) ai.stop(0);
    }

    /** The bundled config.yml on a free local web port, pushing to the receiver, with each "from", "to" pair replaced. */
    private String config(String... replace) throws IOException {
        receiver = Receiver.start(0);
        return TestServers.config(TestServers.freePort(), replace)
                .replace("ntfy-url: \"\"", "ntfy-url: \"http://127.0.0.1:" + receiver.port() + "/masthead\"");
    }

    /** Boots the server with that config.yml in place and returns the plug-in's data folder. */
    private Path boot(String config) throws IOException {
        server = TestServers.boot(dir, config);
        return dir.resolve("plugins").resolve("Masthead");
    }

    /** Runs masthead now or preview and returns the reply. */
    private String run(String command) {
        server.line("masthead " + command);
        return server.waitFor("]: Edition " + today + ": ", WAIT);
    }

    private List<String> titles() {
        return receiver.received().stream().map(Receiver.Message::title).toList();
    }

    /**
     * Boots once per step and waits for its line (none: more catch-up passes), then stops, as if the ten
     * minutes between tries had passed; returns how often the writer was asked.
     */
    private long tries(String config, String... steps) throws Exception {
        Path state = dir.resolve("plugins").resolve("Masthead").resolve("state.yml");
        long asked = 0;
        for (String step : steps) {
            boot(config);
            server.runTicks(440); // the catch-up check's first pass comes 400 ticks after start
            if (step.isEmpty()) server.runTicks(1200);
            else server.waitFor(step, WAIT);
            server.stop(); // waits for the async work, pushes included
            asked += server.output().stream().filter(l -> l.contains("Writing today's edition (writer command)")).count();
            Files.writeString(state, Files.readString(state).replaceAll("edition-attempt-at: \\d+", "edition-attempt-at: 0"));
        }
        return asked;
    }

    @Test
    void failingTriesCountAcrossRestartsThenThePlainTryThenOneAlert() throws Exception {
        String config = config("time: \"05:30\"", "time: \"00:00\"", "mode: none", "mode: command",
                "[claude, -p, --tools, \"\", --strict-mcp-config, --no-session-persistence, --output-format, text]", "[\"false\"]");
        Path data = dir.resolve("plugins").resolve("Masthead");
        // A folder where today's archive page goes: every try fails to publish.
        Files.createDirectories(data.resolve("editions").resolve(today + ".html"));
        // The writer is asked on the three counted tries only: the fourth runs plain. A given-up day is told once.
        assertEquals(3, tries(config, "try 1 of 3 failed", "try 2 of 3 failed", "3 tries failed; publishing the plain edition",
                "the plain edition too", ""));
        String state = Files.readString(data.resolve("state.yml"));
        assertTrue(state.contains("edition-attempts: 4\n") && state.contains("edition-failed-told: '" + today + "'")
                && !state.contains("last-edition:"), state);
        assertEquals(List.of("The Daily Block: today's paper failed"), titles());
        Receiver.Message alert = receiver.received().get(0);
        assertTrue(alert.priority().equals("4") && alert.tags().equals(List.of("warning"))
                && alert.text().contains("Publication target is not a regular file"), alert::toString);
        assertTrue(JsonParser.parseString(Files.readString(data.resolve("last-edition.json"))).getAsJsonObject().get("failed").getAsBoolean());
        Files.delete(data.resolve("editions").resolve(today + ".html"));

        // Another day (a zone where the date differs) counts from one; with the fault gone the plain try publishes.
        String zone = LocalDate.now(ZoneId.of("Etc/GMT-14")).equals(today) ? "Etc/GMT+12" : "Etc/GMT-14";
        LocalDate day = LocalDate.now(ZoneId.of(zone));
        config = config.replace("zone: \"\"", "zone: \"" + zone + "\"");
        Path blocked = Files.createDirectories(data.resolve("editions").resolve(day + ".html"));
        tries(config, "try 1 of 3 failed", "try 2 of 3 failed", "3 tries failed");
        Files.delete(blocked);
        tries(config, "edition " + day + ": PLAIN");
        assertTrue(Files.readString(data.resolve("state.yml")).contains("last-edition: '" + day + "'"));
        JsonObject summary = JsonParser.parseString(Files.readString(data.resolve("last-edition.json"))).getAsJsonObject();
        assertEquals(day.toString(), summary.get("date").getAsString());
        assertTrue(summary.getAsJsonArray("notes").get(0).getAsString().startsWith("today's paper fell back to the plain edition"
                + " after 3 failed tries (IOException: Publication target is not a regular file"), summary::toString);
        assertEquals(List.of("The Daily Block: today's paper failed", "The Daily Block is out"), titles());
    }

    @Test
    void previewIsWrittenUnderPreviewAndNothingIsPublished() throws Exception {
        Path data = boot(config());
        assertTrue(run("preview").endsWith("]: Edition " + today + ": PLAIN preview written to plugins/Masthead/preview/index.html"));
        Path preview = data.resolve("preview");
        for (Path file : List.of(preview.resolve("index.html"), preview.resolve("players.html"),
                preview.resolve("editions").resolve(today + ".html")))
            assertTrue(Files.isRegularFile(file), file::toString);
        // no public page, archive, game copy, summary or kept stats, and the preview's own stats copy is gone
        for (Path file : List.of(data.resolve("web").resolve("index.html"), data.resolve("editions").resolve(today + ".html"),
                data.resolve("today.json"), data.resolve("last-edition.json"), data.resolve("stats").resolve(today.toString()),
                preview.resolve("stats")))
            assertFalse(Files.exists(file), file::toString);
        assertEquals(List.of(), receiver.received());
    }

    @Test
    void folderModePublishesEveryPageIntoTheFolder() throws Exception {
        Path data = dir.resolve("plugins").resolve("Masthead"), site = dir.resolve("plugins").resolve("site");
        // An opened Town Survey register, now empty: the survey page out there is replaced.
        Files.createDirectories(data.resolve("construction"));
        Files.writeString(data.resolve("construction").resolve("players.json"),
                "{\"version\":1,\"opened\":\"" + today.minusDays(1) + "\",\"register\":[]}");
        Files.createDirectories(site);
        Files.writeString(site.resolve("survey.html"), "stale");
        boot(config("mode: builtin", "mode: folder", "folder: \"\"", "folder: \"../site\"", "name: \"\"", "name: \"Ada\""));
        server.line("join Ada"); // the owner has a stats row
        assertTrue(run("now").contains(": PLAIN | "));
        for (String page : List.of("index.html", "players.html", "owner.html", "survey.html",
                "fonts/atkinson-hyperlegible/AtkinsonHyperlegible-Regular.ttf"))
            assertTrue(Files.isRegularFile(site.resolve(page)), page);
        assertNotEquals("stale", Files.readString(site.resolve("survey.html")));
        // the archive and the game's copy stay in the data folder; no builtin web folder
        assertTrue(Files.isRegularFile(data.resolve("editions").resolve(today + ".html")) && !Files.exists(data.resolve("web")));
        assertTrue(Files.readString(data.resolve("today.json")).contains("\"date\": \"" + today + "\""));
    }

    @Test
    void ownerSummaryPushesEachPaperAndTheBudgetOnce() throws Exception {
        ai = AiService.start(0);
        // Priced so that one paper spends the whole dollar.
        Path data = boot(config("mode: none", "mode: openai-compatible",
                "base-url: \"\"", "base-url: \"http://127.0.0.1:" + ai.getAddress().getPort() + "/v1\"", "model: \"\"", "model: \"stand-in\"",
                "price-per-million-input: 0.0", "price-per-million-input: 100000.0", "monthly-budget-usd: 10.0", "monthly-budget-usd: 1.0"));
        assertTrue(run("now").contains(": AI | "));
        JsonObject ledger = JsonParser.parseString(Files.readString(data.resolve("data").resolve("spend.json"))).getAsJsonObject();
        assertTrue(ledger.get("usd").getAsDouble() >= 1 && !ledger.has("pending"), ledger::toString);
        for (int i = 0; i < 2; i++)
            assertTrue(run("now").contains(": PLAIN | "), "over budget, plain");
        assertEquals(List.of("The Daily Block is out", "The Daily Block: AI budget reached", "The Daily Block is out",
                "The Daily Block is out"), titles());
        assertEquals(List.of("moneybag"), receiver.received().get(1).tags());
        JsonObject summary = JsonParser.parseString(Files.readString(data.resolve("last-edition.json"))).getAsJsonObject();
        assertTrue(summary.get("date").getAsString().equals(today.toString()) && !summary.get("ai").getAsBoolean(), summary::toString);
        String note = summary.getAsJsonArray("notes").get(0).getAsString();
        assertTrue(note.startsWith("writer unavailable (IOException: monthly AI budget reached"), note);
        assertTrue(receiver.received().get(3).text().contains("(" + note + ")"));
    }
}
