/*
 * Checks Awards.pick and Stats directly, with no server: a PvP kill against an extra award offered
 * for another player, rows whose kill counts were rebased or whose stats are unknown, and the
 * load-and-delta path. That path moves renamed stat ids and sets aside a stat that went down. Each
 * test builds its inputs in memory or in a temporary folder and compares the resulting JSON or
 * rows.
 */
package io.github.beltano.masthead.facts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the awards and the stats comparison rest on. */
class AwardsStatsTest {

    @TempDir Path dir;

    @Test
    void pvpCreditsTheKillerAndAnExtraNamingAnotherPlayerIsDropped() {
        Events ev = new Events();
        // Each pvp entry holds the victim first and the killer second; the killer takes golden_egg
        // and the victim headless_chicken.
        ev.pvp.add(new String[] {"Ann", "Bob"});   // Bob killed Ann
        // The extra offers golden_egg to Cy with a reason naming bob in lower case, and it is
        // dropped, so the name is matched regardless of case.
        JsonObject a = Awards.pick(Map.of(), ev, Set.of("Ann", "Bob", "Cy"), List.of(),
                List.of(new Awards.Extra("golden_egg", "Cy", 500, "built a tower for bob")), Map.of());
        assertEquals("{\"winner\":\"Bob\",\"reasons\":[\"took down Ann in PvP\"],\"runners_up\":[]}",
                a.get("golden_egg").toString());
        assertEquals("Ann", a.getAsJsonObject("headless_chicken").get("winner").getAsString());
    }

    @Test
    void rebasedKillsAndUnknownStatsScoreNothing() {
        // One row's kill counts were rebased and marks deaths unknown: that holds for every player.
        Stats.Row rebased = new Stats.Row();
        rebased.rebased.add("killed");
        rebased.unknown.add("deaths");
        Stats.Row other = new Stats.Row();
        other.maps.put("killed", new LinkedHashMap<>(Map.of("cat", 2L)));
        other.nums.put("deaths", 9L);
        // The empty result means neither Bob's two cat kills nor his nine deaths earn anything,
        // because Ann's row rules both stats out for everyone.
        assertEquals("{}", Awards.pick(Map.of("Ann", rebased, "Bob", other), new Events(), Set.of("Ann", "Bob"),
                List.of()).toString());
    }

    @Test
    void renamesMoveBeforeComparingAndACategoryThatWentDownIsUnknown() throws Exception {
        String uuid = "00000000-0000-0000-0000-000000000001";
        Path now = Files.createDirectories(dir.resolve("now")), before = Files.createDirectories(dir.resolve("before"));
        Files.writeString(now.resolve("usercache.json"), "[{\"uuid\":\"" + uuid + "\",\"name\":\"Ann\"}]");
        Files.writeString(now.resolve(uuid + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":72000,"
                + "\"minecraft:deaths\":1},\"minecraft:mined\":{\"minecraft:dirt_path\":12}},\"DataVersion\":4189}");
        // The older file counts dirt paths under their old id, and has more deaths than today's.
        Files.writeString(before.resolve(uuid + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":36000,"
                + "\"minecraft:deaths\":5},\"minecraft:mined\":{\"minecraft:grass_path\":10}},\"DataVersion\":3700}");
        Map<String, Stats.Row> current = Stats.load(now);
        List<String> log = new ArrayList<>();
        // The older folder has no usercache, yet its row comes back under Ann, so it is loaded
        // against today's rows; each adjustment is reported through log, and delta subtracts the
        // old row from today's.
        Stats.Row d = Stats.delta(current, Stats.load(before, current, log::add), k -> false).get("Ann");
        assertEquals(List.of("rebased custom 3700→4189: 1 players", "moved known renames: 1 players"), log);
        // 12 dirt paths today minus the 10 counted under the old id gives 2, which only works once
        // the rename has been moved.
        assertEquals(2L, d.nums.get("blocks_mined"));
        // Deaths fell from 5 to 1, so the difference is not trusted and the stat is marked
        // unknown.
        assertTrue(d.unknown.contains("deaths"));
        assertFalse(d.unknown.contains("blocks_mined") || d.unknown.contains("play_min"));
        // Units: cm distances are metres, times and anything about beds are held, damage is in tenths.
        assertEquals(List.of(Stats.Unit.METRES, Stats.Unit.HELD, Stats.Unit.HELD, Stats.Unit.TENTHS, Stats.Unit.COUNT,
                        Stats.Unit.NEW),
                Stream.of("walk_one_cm", "play_time", "sleep_in_bed", "damage_taken", "jump", "new_thing")
                        .map(Stats::unit).toList());
    }
}
