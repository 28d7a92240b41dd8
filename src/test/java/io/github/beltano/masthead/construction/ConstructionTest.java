package io.github.beltano.masthead.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.TestServers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Construction news through the plug-in as the stand-in server runs it. */
class ConstructionTest {

    @TempDir Path dir;
    StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void buildsFoldIntoEntriesAndBuildRequestsReachTheNextFold() throws Exception {
        server = TestServers.boot(dir, TestServers.config(TestServers.freePort()));
        Path data = dir.resolve("plugins").resolve("Masthead"), config = data.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("construction: false", "construction: true")
                .replace("default-level: private", "default-level: public").replace("hide-players: []", "hide-players: [Cyd]"));
        LocalDate today = LocalDate.now();
        // Noticed three days ago, so the paper may name them today.
        Path construction = data.resolve("construction");
        Files.createDirectories(construction);
        StringBuilder notices = new StringBuilder();
        for (String name : List.of("Ada", "Bea", "Cyd"))
            notices.append(RawLine.request(id(name), "noticed", null, null, null, today.minusDays(3).toString()));
        Files.writeString(construction.resolve("requests.jsonl"), notices);
        server.line("masthead reload");
        for (String name : List.of("Ada", "Bea", "Cyd")) server.line("join " + name);
        // A kind of two words completes only the word being typed.
        assertEquals(List.of("farm"), server.getCommandMap().getCommand("news").tabComplete(server.getPlayerExact("Ada"),
                "news", new String[] {"build", "kind", "auto", "fa"}));
        server.line("as Bea news build private");
        server.line("as Ada news build forget");
        // Each builds a 9 by 9 floor and a ring of wall on it, apart from the others; Ada takes two back.
        int x0 = 0;
        for (String name : List.of("Ada", "Bea", "Cyd")) {
            for (int x = x0; x < x0 + 9; x++)
                for (int z = 0; z < 9; z++) {
                    server.line("place " + name + " oak_planks " + x + " 64 " + z);
                    if (x == x0 || z == 0) server.line("place " + name + " glass " + x + " 65 " + z);
                }
            x0 += 100;
        }
        server.line("break Ada 0 65 0");
        server.line("break Ada 1 65 0");

        assertEquals(List.of("Ada"), builders(edition(construction, today)));

        Thread.sleep(3_100); // /news build takes one command per player every 3 seconds
        server.line("as Ada news build forget confirm");
        server.line("as Bea news build name Lantern Rest");
        assertEquals(List.of(), builders(edition(construction, today)));
        assertTrue(Construction.ownerLines(data, today).stream().anyMatch(l -> l.startsWith("New build name: \"Lantern Rest\"")),
                Construction.ownerLines(data, today)::toString);
    }

    @Test
    void lossesCarryTheirCauseAndTheLighterAndSignsAreNameRequestsOnlyWithSignNamesOn() throws Exception {
        server = TestServers.boot(dir, TestServers.config(TestServers.freePort(), "construction: false", "construction: true",
                "hide-players: []", "hide-players: [Cyd]"));
        Path data = dir.resolve("plugins").resolve("Masthead"), config = data.resolve("config.yml"),
                raw = data.resolve("construction").resolve("raw").resolve(LocalDate.now() + ".jsonl");
        for (String name : List.of("Ann", "Bea", "Cyd")) server.line("join " + name);
        // Bea's four columns of three planks, a section apart: Ann's TNT, hidden Cyd's, a creeper and fire take them.
        for (int x = 0; x < 64; x += 16) for (int y = 64; y < 67; y++) server.line("place Bea oak_planks " + x + " " + y + " 0");
        for (String line : List.of("explode 0 65 0 1 tnt Ann", "explode 16 65 0 1 tnt Cyd", "explode 32 65 0 1 creeper",
                "burn 48 64 0", "place Ann oak_sign 80 64 0", "sign Ann 80 64 0 Elm | Barn"))
            server.line(line);
        Files.writeString(config, Files.readString(config).replace("sign-names: false", "sign-names: true"));
        server.line("masthead reload");
        server.line("sign Ann 80 64 0 OAK | | BARN");
        server.runTicks(1200);
        for (int i = 0; i < 500 && !(Files.isRegularFile(raw) && Files.readString(raw).contains("fire")); i++) Thread.sleep(20);

        // Each loss keeps its cause, and only a lighter who could be credited with building answers for the TNT.
        Map<String, Integer> lost = new TreeMap<>();
        for (String line : Files.readAllLines(raw)) {
            var o = JsonParser.parseString(line).getAsJsonObject();
            if (o.get("k").getAsString().equals("x") && o.getAsJsonObject("m").has("oak_planks"))
                lost.put(o.get("cause").getAsString() + " " + o.get("by"), o.getAsJsonObject("m").get("oak_planks").getAsInt());
        }
        assertEquals(Map.of("tnt \"" + id("Ann") + "\"", -3, "tnt null", -3, "creeper null", -3, "fire null", -1), lost);
        // Sign text is joined by single spaces; the sign written before sign-names was on asks nothing.
        List<RawLine.Request> signs = Files.readAllLines(data.resolve("construction").resolve("requests.jsonl")).stream()
                .map(RawLine::parseRequest).filter(r -> r.op().equals("sign")).toList();
        assertEquals(List.of("OAK BARN " + id("Ann")), signs.stream().map(r -> r.value() + " " + r.player()).toList());
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Publishes today's paper and returns the construction file the fold wrote for it. */
    private JsonElement edition(Path construction, LocalDate today) throws Exception {
        server.line("masthead now");
        server.waitFor("edition " + today, Duration.ofSeconds(60));
        return JsonParser.parseString(Files.readString(construction.resolve("out").resolve(today + ".json")));
    }

    private static List<String> builders(JsonElement out) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : out.getAsJsonObject().getAsJsonObject("construction").getAsJsonArray("entries"))
            e.getAsJsonObject().getAsJsonArray("builders").forEach(b -> names.add(b.getAsString()));
        return names;
    }
}
