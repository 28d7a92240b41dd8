/*
 * Drives the plug-in end to end through StandInServer by typing console lines that join players,
 * run commands as them, kill them or run ticks. It then waits for the expected chat or log line,
 * or for files under plugins/Masthead. Tests that need a writer start AiService and point the
 * config at it, and some start a Receiver for the push URL. The server, AiService and Receiver
 * live in fields and are stopped after each test if started. The helpers boot with edited config
 * text, run ticks until a file holds a text, and publish with masthead now.
 */
package io.github.beltano.masthead.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.github.beltano.masthead.TestServers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiService;
import standin.push.Receiver;
import standin.server.StandInServer;

/** The paper in game, the mailroom, the recorder and blotter, and privacy, as the stand-in server runs the plug-in. */
class InGameTest {

    private static final Duration WAIT = Duration.ofSeconds(60);

    @TempDir Path dir;
    StandInServer server;
    HttpServer ai;
    Receiver receiver;
    final LocalDate today = LocalDate.now();

    @AfterEach
    void stop() {
        // Each may be null when a test never started it.
        if (server != null) server.stop();
        if (ai != null) ai.stop(0);
        if (receiver != null) receiver.stop();
    }

    /**
     * Created if missing so a test can seed files before the server boots.
     */
    private Path data() throws IOException {
        return Files.createDirectories(dir.resolve("plugins").resolve("Masthead"));
    }

    /**
     * Boots with the bundled config.yml on a free local web port, the edition due at 23:59 (so
     * today's window holds what happens now), and each "from", "to" pair replaced.
     */
    private Path boot(String... replace) throws IOException {
        server = TestServers.boot(dir, TestServers.config(TestServers.freePort(), replace)
                .replace("time: \"05:30\"", "time: \"23:59\""));
        return data();
    }

    /** The writer replacements for the stand-in AI, started here. */
    private String[] aiWriter(String... more) throws IOException {
        ai = AiService.start(0);
        // Pairs of from and to: the writer's mode, base URL and model change from their empty
        // defaults to AiService on its local port, and extra pairs follow.
        List<String> all = new ArrayList<>(List.of("mode: none", "mode: openai-compatible",
                "base-url: \"\"", "base-url: \"http://127.0.0.1:" + ai.getAddress().getPort() + "/v1\"",
                "model: \"\"", "model: stand-in"));
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }

    /** Runs the timers for the ticks given and waits until the file holds the text. */
    private void written(int ticks, Path file, String text) throws Exception {
        server.runTicks(ticks);
        // Polls every 20 ms up to 500 times, about ten seconds, since the text may land after
        // runTicks returns.
        for (int i = 0; i < 500 && !(Files.isRegularFile(file) && Files.readString(file).contains(text)); i++) Thread.sleep(20);
    }

    /** Publishes today's paper with masthead now and returns the result line. */
    private String now() {
        server.line("masthead now");
        // Blocks until the result line for today's edition appears and returns it, so callers can
        // check details such as the writer used.
        return server.waitFor("[Masthead] edition " + today + ": ", WAIT);
    }

    @Test
    void newsGivesTheQrMapAndOneBookAndAwardsFollowTheEdition() throws Exception {
        Path data = boot("public-url: \"\"", "public-url: \"http://127.0.0.1/paper/\"");
        server.line("join Ann");
        server.line("as Ann awards");
        server.waitFor("[Ann] No awards yet today. Go do something legendary (or something dumb).", WAIT);
        server.line("as Ann news qr");
        String map = server.waitFor("[Ann] (received 1 filled_map \"The Daily Block (QR)\"", WAIT);
        // A map showing no dark pixels would carry no code, so the received line must not report 0
        // dark.
        assertFalse(map.contains(" showing 0 dark"), map);

        server.line("advance Ann story/mine_diamond");
        // The 700 ticks let the advancement reach today's events file before publishing, and the
        // Play of the Day below rests on it.
        written(700, data.resolve("events").resolve(today + ".jsonl"), "\"adv\"");
        now();
        server.line("as Ann awards");
        server.waitFor("[Ann] Play of the Day: Ann", WAIT);
        server.line("as Ann news paper");
        server.waitFor("[Ann] (received 1 written_book titled \"The Daily Block\" by Daily Block staff", WAIT);
        server.line("as Ann news book");
        // A second copy on the same day is refused.
        server.waitFor("[Ann] You already have today's paper.", WAIT);
    }

    @Test
    void theDeskPrintsThreeLettersAndTellsTheirWriters() throws Exception {
        receiver = Receiver.start(0);
        // Lowering join-delay-seconds from 3 to 1 lets the notice on rejoin arrive within the 40
        // ticks run below.
        Path data = boot(aiWriter("ntfy-url: \"\"", "ntfy-url: \"http://127.0.0.1:" + receiver.port() + "/masthead\"",
                "join-delay-seconds: 3", "join-delay-seconds: 1"));
        String[] names = {"Ann", "Bob", "Cat", "Dan"};
        List<String> letters = List.of("The creeper ate my porch again", "Who keeps taking my carrots",
                "The sunset from the hill is great", "More fishing news please");
        for (int i = 0; i < names.length; i++) {
            server.line("join " + names[i]);
            server.line("as " + names[i] + " letter " + letters.get(i));
        }
        now();
        String edition = Files.readString(data.resolve("editions").resolve(today + ".html"));
        // Four letters go in and exactly three appear in the edition, matching the three entries
        // in today.json's printed list.
        assertEquals(3, letters.stream().filter(edition::contains).count(), edition);
        JsonArray printed = JsonParser.parseString(Files.readString(data.resolve("today.json"))).getAsJsonObject()
                .getAsJsonArray("printed");
        assertEquals(3, printed.size(), printed::toString);
        // The first printed writer quits and rejoins, and the notice arrives on that join.
        String writer = printed.get(0).getAsJsonObject().get("name").getAsString();
        server.line("quit " + writer);
        server.line("join " + writer);
        server.runTicks(40);
        server.waitFor("[" + writer + "] \u2709 The editor answered your letter in the " + today + " The Daily Block!", WAIT);
    }

    @Test
    void aSameDayReRunPrintsTheDaysLettersAndTipAgain() throws Exception {
        receiver = Receiver.start(0);
        Path data = boot(aiWriter("ntfy-url: \"\"", "ntfy-url: \"http://127.0.0.1:" + receiver.port() + "/masthead\""));
        server.line("join Ann");
        server.line("join Bob");
        server.line("join Cat");
        server.line("as Ann letter The creeper ate my porch again");
        server.line("as Bob letter Who keeps taking my carrots");
        server.line("as Cat letter tip The mayor hides gold under the well");
        List<String> sent = List.of("The creeper ate my porch again", "Who keeps taking my carrots",
                "The mayor hides gold under the well");
        // Publishing twice on one day must print the same two letters and the tip each time, so
        // the first run does not use them up.
        for (int run = 1; run <= 2; run++) {
            now();
            String edition = Files.readString(data.resolve("editions").resolve(today + ".html"));
            assertEquals(3, sent.stream().filter(edition::contains).count(), "run " + run + ": " + edition);
            assertEquals(3, JsonParser.parseString(Files.readString(data.resolve("today.json"))).getAsJsonObject()
                    .getAsJsonArray("printed").size(), "run " + run);
        }
    }

    @Test
    void recorderAndBlotterFeedTheNextPaper() throws Exception {
        Path data = boot();
        server.line("join Ann");
        server.line("join Bob");
        server.line("place Bob chest 2 64 2");
        server.runTicks(6001); // the blotter learns who is online every five minutes
        server.line("open Ann 2 64 2");
        server.line("close Ann");
        server.line("die Bob death.attack.lava");
        server.line("advance Ann story/mine_diamond");
        server.line("hit Ann Bob egg");
        server.line("hit Bob Ann snowball");
        // The 1250 ticks plus polling give the blotter time to record the chest Ann opened.
        written(1250, data.resolve("blotter").resolve(today + ".jsonl"), "opened_container");
        now();
        JsonObject facts = JsonParser.parseString(Files.readString(data.resolve("data").resolve(today + ".json")))
                .getAsJsonObject();
        assertEquals("[\"Bob tried to swim in lava\"]", facts.get("deaths").toString());
        assertTrue(facts.get("advancements").toString().contains("[\"Ann\",\"Diamonds!\"]"), facts::toString);
        String blotter = facts.get("police_blotter").toString();
        // Ann opening Bob's chest is recorded with Bob, its placer, as the one it was done to.
        for (String entry : List.of("\"what\":\"egged\",\"by\":\"Ann\",\"to\":\"Bob\"",
                "\"what\":\"snowballed\",\"by\":\"Bob\",\"to\":\"Ann\"", "\"what\":\"opened_container\",\"by\":\"Ann\",\"to\":\"Bob\""))
            assertTrue(blotter.contains(entry), blotter);
    }

    @Test
    void hiddenRenamedPlayersNeverMentionedWordsAndOldFilesStayOut() throws Exception {
        Path data = data();
        // Hidey played before on the account that is now called Shade.
        UUID shade = UUID.nameUUIDFromBytes("OfflinePlayer:Shade".getBytes(StandardCharsets.UTF_8));
        // The hidden list keys Hidey's name to the UUID derived from the name Shade, so the join
        // under Shade is recognised as the same hidden account.
        Files.writeString(data.resolve("state.yml"), "hidden-uuids:\n  " + shade + ":\n  - Hidey\n");
        // Kept for privacy.retention-days (10): the day at the limit stays, the one before goes.
        Path reports = Files.createDirectories(data.resolve("data"));
        // Files 11 and 10 days old sit either side of the ten-day retention set below.
        Path old = reports.resolve(today.minusDays(11) + ".json"), kept = reports.resolve(today.minusDays(10) + ".json");
        Path oldStats = Files.createDirectories(data.resolve("stats").resolve(today.minusDays(11).toString()));
        for (Path file : List.of(old, kept)) Files.writeString(file, "{}");
        // Hides Hidey, bans the word lava, keeps ten days, and adds paper as another name for the
        // news command.
        boot(aiWriter("hide-players: []", "hide-players: [Hidey]", "never-mention: []", "never-mention: [lava]",
                "retention-days: 40", "retention-days: 10", "news: []", "news: [paper]"));
        server.line("join Ann");
        server.line("join Shade");
        server.waitFor("hidden player Hidey is now called Shade; still hidden.", WAIT);
        // The extra name from commands.news answers as /news does.
        server.line("as Ann paper");
        server.waitFor("[Ann] No paper yet today. It comes out every morning at 23:59.", WAIT);

        // One death names lava and the other the hidden player's current name; neither word may
        // reach the pages checked below.
        server.line("die Ann death.attack.lava");
        server.line("die Shade death.attack.drown");
        written(700, data.resolve("events").resolve(today + ".jsonl"), "Shade drowned");
        // The result line names the writer used, here the AI.
        assertTrue(now().contains(": AI |"));
        assertTrue(Files.readString(data.resolve("editions").resolve(today + ".html")).contains("Ann"));
        for (Path page : List.of(data.resolve("editions").resolve(today + ".html"), data.resolve("today.json"),
                data.resolve("web").resolve("index.html"), data.resolve("web").resolve("players.html"))) {
            String text = Files.readString(page).toLowerCase(Locale.ROOT);
            for (String word : List.of("shade", "hidey", "lava")) assertFalse(text.contains(word), page + ": " + word);
        }
        // Publishing also prunes: the report and stats folder 11 days old are gone, and the one at
        // 10 days stays.
        assertFalse(Files.exists(old) || Files.exists(oldStats));
        assertTrue(Files.exists(kept));
    }
}
