/*
 * Boots a server with the plug-in from a config.yml built by TestServers, drives it with console
 * lines, waits for the plug-in's log or chat text, then checks the files it wrote and, in one
 * test, its web page. The fields dir, server, receiver and port are the state each test shares
 * with its helpers. config() must run before port is read, and stop() shuts down whatever a test
 * started.
 */
package io.github.beltano.masthead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.push.Receiver;
import standin.server.StandInServer;

/** Each command family through the plug-in as the stand-in server loads it. */
class MastheadTest {

    /**
     * Upper bound for each waitFor, so a slow boot or edition still passes while a missing line
     * fails the test.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);

    @TempDir Path dir;
    StandInServer server;
    Receiver receiver;
    /**
     * Set only by config(), so it holds the web port only once config() has run.
     */
    int port;
    /**
     * Fixed when the test instance is made; the edition files and log lines the tests expect are
     * all named by this date.
     */
    final LocalDate today = LocalDate.now();

    @AfterEach
    void stop() {
        // Both checks matter because a test may end before boot, and only the letters test starts
        // a receiver.
        if (server != null) server.stop();
        if (receiver != null) receiver.stop();
    }

    /** The bundled config.yml on a free local web port, with each "from", "to" pair replaced in turn. */
    private String config(String... replace) throws IOException {
        // Setting port here lets boot(config()) fix the port before the HTTP test reads it.
        port = TestServers.freePort();
        return TestServers.config(port, replace);
    }

    /** Boots the server with that config.yml in place and returns the plug-in's data folder. */
    private Path boot(String config) throws IOException {
        server = TestServers.boot(dir, config);
        // The same folder TestServers.boot created and wrote config.yml into.
        return dir.resolve("plugins").resolve("Masthead");
    }

    /** Publishes today's paper with masthead now. */
    private void now() {
        server.line("masthead now");
        // Waits on the text up to the colon only, so any edition summary after it matches.
        server.waitFor("[Masthead] edition " + today + ": ", WAIT);
    }

    @Test
    void brokenConfigIdlesUntilAGoodReloadStartsIt() throws Exception {
        String good = config();
        // An unclosed flow sequence makes the YAML unreadable, which keeps the plug-in idle from
        // boot.
        Path data = boot(good.replace("time: \"05:30\"", "time: [05:30"));
        server.waitFor("ERROR]: [Masthead] config.yml has a mistake on or above line ", WAIT);
        server.line("masthead status");
        server.waitFor("Fix it and run /masthead reload. Masthead stays off until then.", WAIT);
        server.line("join Ann");
        server.line("as Ann news");
        server.waitFor("[Ann] The paper is off for now.", WAIT);

        // The fixed file must be in place before reload, since reload reads config.yml afresh.
        Files.writeString(data.resolve("config.yml"), good);
        server.line("masthead reload");
        server.waitFor("[Masthead] The Daily Block ready: writer none, web builtin, edition at 05:30", WAIT);
        server.waitFor("]: Reloaded. Settings OK.", WAIT);
        server.line("masthead status");
        server.waitFor("]: The Daily Block: writer none, web builtin, next edition 05:30, last never", WAIT);
    }

    @Test
    void nowPublishesThePlainEditionIntoTheBuiltInWebServer() throws Exception {
        Path data = boot(config());
        now();
        for (Path file : List.of(data.resolve("editions").resolve(today + ".html"), data.resolve("today.json")))
            assertTrue(Files.isRegularFile(file), file::toString);
        try (HttpClient http = HttpClient.newHttpClient()) {
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The page must match the published file byte for byte, not merely contain the title.
            assertEquals(Files.readString(data.resolve("web").resolve("index.html")), page.body());
            assertTrue(page.body().contains("The Daily Block"));
        }
    }

    @Test
    void newsAndStatsAnswerAPlayer() throws Exception {
        boot(config());
        server.line("join Ann");
        server.line("join Bob");
        // Bob dies before quitting, so his saved stats later show Deaths 1.
        server.line("die Bob death.attack.lava");
        server.line("quit Bob");
        server.line("as Ann news");
        server.waitFor("[Ann] No paper yet today. It comes out every morning at 05:30.", WAIT);
        now();
        server.line("as Ann news");
        server.waitFor("[Ann] \u2605 The Daily Block just landed!", WAIT);
        // Bob is offline: his saved stats file is read
        server.line("as Ann stats Bob");
        server.waitFor("[Ann] Bob's season stats (as of their last logout)", WAIT);
        server.waitFor("Deaths 1", WAIT);
    }

    @Test
    void lettersAreStoredAndWorriedOnesGoToTheOwnerOnly() throws Exception {
        receiver = Receiver.start(0);
        // Two from, to pairs: the mode switches from none to exchange, and the empty ntfy URL
        // points to the receiver's local port.
        Path data = boot(config("mode: none", "mode: exchange",
                "ntfy-url: \"\"", "ntfy-url: \"http://127.0.0.1:" + receiver.port() + "/masthead\""));
        server.line("join Ann");
        server.line("join Bob");
        server.line("as Ann letter The creeper ate my porch again");
        server.waitFor("[Ann] Sealed and dropped in the mailbox.", WAIT);
        server.line("as Bob letter nobody would care if I left");
        server.waitFor("[Bob] Got it. This one stays private: it won't be printed.", WAIT);
        List<String> stored = Files.readAllLines(data.resolve("mailroom").resolve(today + ".jsonl"));
        assertEquals(2, stored.size(), stored::toString);
        assertTrue(stored.get(0).endsWith("\"name\":\"Ann\",\"kind\":\"letter\",\"text\":\"The creeper ate my porch again\"}"));
        // flagged, so the editor desk never prints it
        assertTrue(stored.get(1).endsWith("\"text\":\"nobody would care if I left\",\"wb\":true}"), stored::toString);
        // Polls every 20 ms up to 500 times, about ten seconds, and stops at the first message
        // received.
        for (int i = 0; i < 500 && receiver.received().isEmpty(); i++) Thread.sleep(20);
        // Exactly one push: Ann's letter is stored but sends nothing to the owner.
        assertEquals(1, receiver.received().size());
        assertTrue(receiver.received().get(0).text().contains("Bob wrote (worried words):\n\"nobody would care if I left\""));
        server.line("masthead status");
        server.waitFor("]: Worried letters (last 7 days, never printed): 1. The names went to the owner's alert channel.", WAIT);
    }

    @Test
    void theDailyEditionRunsOnceWhenItsTimeHasPassed() throws Exception {
        Path data = boot(config("time: \"05:30\"", "time: \"00:00\""));
        server.runTicks(420); // the catch-up timer's first pass comes 400 ticks after start
        server.waitFor("[Masthead] edition " + today + ": ", WAIT);
        server.runTicks(1300); // two more passes find the day done
        String state = Files.readString(data.resolve("state.yml"));
        // Both a single attempt and today's date must appear, so the later timer passes neither
        // retried nor moved the date.
        assertTrue(state.contains("edition-attempts: 1\n") && state.contains("last-edition: '" + today + "'"), state);
        // Counted over the whole output, so a second publish on any timer pass fails the test.
        assertEquals(1, server.output().stream().filter(l -> l.contains("[Masthead] edition " + today + ": ")).count());
        assertTrue(Files.isRegularFile(data.resolve("editions").resolve(today + ".html")));
    }
}
