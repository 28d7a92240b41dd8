package io.github.beltano.masthead.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.TestServers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** The rules the recorder, blotter and stats snapshot collect by. */
class CollectRulesTest {

    @TempDir Path dir;
    StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Runs the timers for the ticks given and waits until the file holds the text. */
    private void written(int ticks, Path file, String text) throws Exception {
        server.runTicks(ticks);
        for (int i = 0; i < 500 && !(Files.isRegularFile(file) && Files.readString(file).contains(text)); i++) Thread.sleep(20);
    }

    @Test
    void deathKeysReadInTheirBaseFormAndRawTitlesFallBackToTheId() {
        assertEquals("death.attack.arrow", DeathText.base("death.attack.arrow.item"));
        assertEquals("death.attack.explosion", DeathText.base("death.attack.explosion.player.item"));
        assertEquals("death.attack.badRespawnPoint", DeathText.base("death.attack.badRespawnPoint.message"));
        // Three parts are the base already, and only the three marks are stripped.
        assertEquals("death.attack.player", DeathText.base("death.attack.player"));
        assertEquals("death.fell.accident.generic", DeathText.base("death.fell.accident.generic"));
        // An advancement title the server can't translate shows its raw key: the id's last part is used.
        assertEquals("Mine Stone", DeathText.title(Component.translatable("advancements.story.mine_stone.title"),
                "minecraft:story/mine_stone", PlainTextComponentSerializer.plainText()::serialize));
        assertEquals("Stone Age", DeathText.title(Component.text("Stone Age"), "minecraft:story/mine_stone",
                PlainTextComponentSerializer.plainText()::serialize));
        // A weapon named Sword reads as its type once, also where the type name holds the custom name.
        assertEquals("Ann was slain by Bob using [Diamond Sword]", DeathText.replaceTyped(
                "Ann was slain by Bob using [Sword]", "Ann", List.<String[]>of(new String[] {"Sword", "Diamond Sword"})));
    }

    @Test
    void deathsAreMarkedHuntedAndTheBlotterCountsOnlyOtherPlayersThings() throws Exception {
        server = TestServers.boot(dir, TestServers.config(TestServers.freePort()));
        Path data = dir.resolve("plugins").resolve("Masthead");
        server.line("join Ann");
        server.line("join Bob");
        server.line("place Bob chest 2 64 2");
        server.line("place Bob chest 6 64 2");
        server.line("place Bob hopper 6 65 2"); // feeds the chest below: a farm, not a stash
        server.line("place Ann red_bed 10 64 10");
        server.line("sleep Ann 10 64 10");
        server.runTicks(6001); // the blotter learns names and spawn points every five minutes
        for (String line : List.of("give Bob cobblestone 10", "open Bob 2 64 2", "put Bob cobblestone 10", "close Bob",
                "open Ann 6 64 2", "close Ann", "sleep Ann 10 64 10", "give Ann dirt 5", "open Ann 2 64 2", "put Ann dirt 3",
                "take Ann dirt 1", "take Ann cobblestone 4", "close Ann", "sleep Bob 10 64 10",
                "die Ann death.attack.mob zombie", "die Ann death.attack.lava"))
            server.line(line);
        Path blotter = data.resolve("blotter").resolve(LocalDate.now() + ".jsonl"),
                events = data.resolve("events").resolve(LocalDate.now() + ".jsonl");
        written(1250, blotter, "slept_in_bed");
        written(0, events, "death.attack.lava");

        // Only Ann in Bob's plain chest and Bob in Ann's bed count; items count by how much changed hands.
        assertEquals(List.of("opened_container Ann Bob chest 1", "took_from Ann Bob cobblestone 4", "left_in Ann Bob dirt 2",
                "slept_in_bed Bob Ann  1"), counted(blotter));
        // A mob that targets the victim marks the death hunted; the next death, with no mob after them, is not.
        List<JsonObject> deaths = Files.readAllLines(events).stream().map(l -> JsonParser.parseString(l).getAsJsonObject())
                .filter(o -> o.get("k").getAsString().equals("death")).toList();
        assertEquals(2, deaths.size(), deaths::toString);
        assertTrue(deaths.get(0).has("hunted") && deaths.get(0).get("killer").getAsString().isEmpty(), deaths::toString);
        assertEquals("death.attack.lava", deaths.get(1).get("dk").getAsString());
        assertFalse(deaths.get(1).has("hunted"), deaths::toString);
    }

    @Test
    void petsCountOnlyWhenAnotherPlayerOwnsThemAndReelingInCountsOnlyPlayers() throws Exception {
        server = TestServers.boot(dir, TestServers.config(TestServers.freePort()));
        server.line("join Ann");
        server.line("join Bob");
        String wolf = tame("Bob", "wolf"), horse = tame("Bob", "horse");
        for (String line : List.of("hit Ann " + wolf + " punch", "leash Ann " + wolf, "mount Ann " + horse, "fish Ann Bob",
                "fish Ann zombie", "fish Bob Bob", "hit Bob " + wolf + " punch", "leash Bob " + wolf, "mount Bob " + horse,
                "kill Bob " + horse, "kill Ann " + wolf))
            server.line(line);
        Path blotter = dir.resolve("plugins").resolve("Masthead").resolve("blotter").resolve(LocalDate.now() + ".jsonl");
        written(1250, blotter, "killed_pet");

        // The owner is the one wronged and the pet's type the detail; Bob doing the same to his own pets, or reeling in
        // himself, counts nothing. Ann's killing blow is a hit too.
        assertEquals(List.of("hit_pet Ann Bob wolf 2", "leashed_pet Ann Bob wolf 1", "rode_horse Ann Bob horse 1",
                "reeled_in Ann Bob  1", "killed_pet Ann Bob wolf 1"), counted(blotter));
    }

    /** Tames a new pet for the player and returns its id. */
    private String tame(String name, String mob) {
        server.line("tame " + name + " " + mob);
        String line = server.waitFor(", id ", Duration.ofSeconds(5));
        return line.substring(line.indexOf(", id ") + 5, line.indexOf(", id ") + 41);
    }

    /** The blotter's lines as kind, actor, target, detail and count. */
    private static List<String> counted(Path blotter) throws Exception {
        return Files.readAllLines(blotter).stream().map(l -> JsonParser.parseString(l).getAsJsonObject())
                .map(o -> String.join(" ", o.get("k").getAsString(), o.get("a").getAsString(), o.get("b").getAsString(),
                        o.get("x").getAsString(), o.get("n").getAsString())).toList();
    }

    @Test
    void theStatsFolderIsFoundAtTheWorldOrTheServerRootAndNoHigher() throws Exception {
        Path root = dir.resolve("server");
        server = StandInServer.boot(root);
        Path world = root.resolve("world");
        assertEquals(world.resolve("stats"), StatsSnapshot.statsFolder());
        // The newer layout, players/stats, comes first at each level.
        Files.createDirectories(world.resolve("players").resolve("stats"));
        assertEquals(world.resolve("players").resolve("stats"), StatsSnapshot.statsFolder());
        StatsSnapshot.deleteTree(world);
        Files.createDirectories(root.resolve("stats"));
        assertEquals(root.resolve("stats"), StatsSnapshot.statsFolder());
        // server.properties marks the root: a stats folder above it is not the server's.
        Files.delete(root.resolve("stats"));
        Files.createDirectories(dir.resolve("stats"));
        assertNull(StatsSnapshot.statsFolder());
    }
}
