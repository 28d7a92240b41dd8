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
