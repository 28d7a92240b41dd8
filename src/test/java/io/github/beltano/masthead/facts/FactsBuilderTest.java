/*
 * Builds one edition's facts from a temporary data folder holding two stats snapshots, event,
 * health, blotter, mailroom and web-access logs, the address-to-player list and an extra health
 * file. Settings name an owner, hide one player and put the day boundary at 05:30 UTC.
 * FactsBuilder.build reads the sources for the window ending at that time, returns the facts and
 * writes a copy under data/. The test checks each section's numbers and that the hidden player
 * appears nowhere in either.
 */
package io.github.beltano.masthead.facts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FactsBuilderTest {

    @TempDir Path data;

    /**
     * Lines are joined by newlines with a trailing one, and parent folders are created first, so
     * each .jsonl line is a complete record.
     */
    private void write(String file, String... lines) throws Exception {
        Path p = data.resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, String.join("\n", lines) + "\n");
    }

    /** One stats snapshot: usercache plus a stats file per player, play time in ticks. */
    private void snapshot(String day, long ticks) throws Exception {
        StringBuilder cache = new StringBuilder("[");
        String[] names = {"Alex", "Bea", "Hidey", "Olly"};
        // Player i gets a uuid ending in i and play time ticks × (i+1); deaths are ticks / 36000,
        // so each player has 1 death in the first snapshot and 2 in the second.
        for (int i = 0; i < names.length; i++) {
            String uuid = "00000000-0000-0000-0000-00000000000" + i;
            // A comma goes before every entry but the first, keeping the usercache a valid JSON
            // array.
            cache.append(i == 0 ? "" : ",").append("{\"uuid\":\"").append(uuid).append("\",\"name\":\"").append(names[i]).append("\"}");
            write("stats/" + day + "/" + uuid + ".json", "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":"
                    + ticks * (i + 1) + ",\"minecraft:deaths\":" + ticks / 36000 + "}},\"DataVersion\":4189}");
        }
        write("stats/" + day + "/usercache.json", cache.append("]").toString());
    }

    @Test
    void eachPartFillsItsSectionAndTheHiddenPlayerIsInNone() throws Exception {
        // Window: 2025-05-13 05:30 to 2025-05-14 05:30 UTC; 1747137600 is 2025-05-13 12:00 UTC.
        snapshot("2025-05-13", 36000);
        snapshot("2025-05-14", 72000);
        // Bea's join carries a leading dot and Alex's death names Hidey as killer; the checks
        // below show the first makes no new player and the second is dropped along with the hidden
        // player.
        write("events/2025-05-13.jsonl",
                "{\"t\":1747137600,\"k\":\"join\",\"p\":\"Alex\"}",
                "{\"t\":1747137601,\"k\":\"join\",\"p\":\"Hidey\"}",
                "{\"t\":1747137601,\"k\":\"join\",\"p\":\".Bea\"}",
                "{\"t\":1747137602,\"k\":\"death\",\"p\":\"Alex\",\"msg\":\"Alex was slain by Hidey\",\"killer\":\"Hidey\",\"dk\":\"death.attack.player\",\"v\":2}",
                "{\"t\":1747137603,\"k\":\"death\",\"p\":\"Bea\",\"msg\":\"Bea fell from a high place\",\"killer\":\"\",\"dk\":\"death.fell.accident.generic\",\"v\":2}");
        // The first sample is 25200 seconds, seven hours, before noon, so it falls half an hour
        // before the window opens; only 20.0 and 17.0 count, giving an average of 18.5 and a
        // minimum of 17.0.
        write("health/2025-05-13.jsonl",
                "{\"t\":1747112400,\"tps\":2.0,\"on\":1}",
                "{\"t\":1747137600,\"tps\":20.0,\"on\":2}",
                "{\"t\":1747137660,\"tps\":17.0,\"on\":2}");
        write("health-extra.json", "{\"backup\":\"ok\",\"tps_avg\":1}");
        write("blotter/2025-05-13.jsonl",
                "{\"t\":1747137600,\"k\":\"egged\",\"a\":\"Alex\",\"b\":\"Bea\",\"x\":\"\",\"n\":3}",
                "{\"t\":1747137600,\"k\":\"snowballed\",\"a\":\"Hidey\",\"b\":\"Bea\",\"x\":\"\",\"n\":5}");
        // Both letters fall 62400 seconds after noon, at 05:20, inside the window that closes at
        // 05:30.
        write("mailroom/2025-05-14.jsonl",
                "{\"id\":\"2025-05-14-0000000a\",\"t\":1747200000,\"name\":\"Bea\",\"kind\":\"letter\",\"text\":\"My wheat farm is trash\"}",
                "{\"id\":\"2025-05-14-0000000b\",\"t\":1747200001,\"name\":\"Hidey\",\"kind\":\"letter\",\"text\":\"Print my letter please\"}");
        write("ip-players.txt", "# 2025-05-13", "203.0.113.7 Bea", "203.0.113.8 Hidey", "203.0.113.9 Olly", "0:0:0:0:0:0:0:1 Alex");
        // Counted are Bea's / and /players.html, the 304 with its query, Alex's /index.html from
        // the short loopback form, and Hidey's /: four views by three readers. The font is no
        // page, Olly is the owner, the 404 fails, and the line stamped exactly 05:30 is left out,
        // so the window's end is exclusive.
        write("web-access.log",
                "203.0.113.7 - - [13/May/2025:12:00:00 +0000] \"GET / HTTP/1.1\" 200 5123 \"-\" \"Mozilla/5.0\"",
                "203.0.113.7 - - [13/May/2025:12:00:01 +0000] \"GET /players.html?x=1 HTTP/1.1\" 304 0 \"-\" \"Mozilla/5.0\"",
                "203.0.113.7 - - [13/May/2025:12:00:02 +0000] \"GET /fonts/a.ttf HTTP/1.1\" 200 10 \"-\" \"Mozilla/5.0\"",
                "::1 - - [13/May/2025:12:00:03 +0000] \"GET /index.html HTTP/1.1\" 200 5123 \"-\" \"say \\\"hi\\\"\"",
                "203.0.113.8 - - [13/May/2025:12:00:04 +0000] \"GET / HTTP/1.1\" 200 5123 \"-\" \"-\"",
                "203.0.113.9 - - [13/May/2025:12:00:05 +0000] \"GET / HTTP/1.1\" 200 5123 \"-\" \"-\"",
                "203.0.113.7 - - [13/May/2025:12:00:06 +0000] \"GET /nope.html HTTP/1.1\" 404 - \"-\" \"-\"",
                "203.0.113.7 - - [14/May/2025:05:30:00 +0000] \"GET / HTTP/1.1\" 200 5123 \"-\" \"-\"");

        Settings d = Settings.defaults();
        // Privacy hides "hidey" in lower case while the files say Hidey, so the final check passes
        // only if hiding ignores case; Olly is the owner, whose reads drop out of circulation.
        Settings s = new Settings(d.paper(), d.tone(),
                new Settings.Owner("Olly", "The Owner's Desk", List.of(), true, "they"),
                new Settings.Privacy(List.of("hidey"), List.of(), 40), new Settings.Schedule(LocalTime.of(5, 30), "UTC"),
                d.writer(), d.web(), new Settings.Features(true, true, true, true, 3, "health-extra.json", true, false),
                d.alerts());
        FactsBuilder builder = new FactsBuilder(data, s).paperBuild("1.21.8-60 (MC: 1.21.8)");
        // Building at 05:30 on this day covers the 24 hours ending then, so the files named for
        // the day before supply its events and logs.
        JsonObject facts = builder.build(LocalDate.of(2025, 5, 14), LocalTime.of(5, 30));

        // Health: the two samples in the window and the extra file, whose tps_avg gives way.
        JsonObject server = facts.getAsJsonObject("server");
        assertEquals(18.5, server.get("tps_avg").getAsDouble());
        assertEquals(17.0, server.get("tps_min").getAsDouble());
        assertEquals("ok", server.get("backup").getAsString());
        assertEquals("1.21.8-60 (MC: 1.21.8)", server.get("paper_build").getAsString());
        // Readership: pages only, answered 200/304, inside the window, the owner's address left out;
        // ::1 reads as Recorder's 0:0:0:0:0:0:0:1. The hidden player counts but is never named.
        JsonObject circulation = facts.getAsJsonObject("circulation");
        assertEquals(3, circulation.get("readers").getAsInt());
        assertEquals(4, circulation.get("page_views").getAsInt());
        // Bea read first, yet Alex is listed first, so the names are not kept in the order they
        // read.
        assertEquals("[\"Alex\",\"Bea\"]", circulation.get("who").toString());
        // The letters: the hidden player's is not a candidate.
        assertEquals(1, facts.getAsJsonArray("mailbag_candidates").size());
        assertEquals("Bea", facts.getAsJsonArray("mailbag_candidates").get(0).getAsJsonObject().get("from").getAsString());
        // Events, blotter and stats: the hidden player's lines and rows are gone.
        assertEquals("[\"Bea fell from a high place\"]", facts.get("deaths").toString());
        // Of the two blotter lines only Alex egging Bea survives; the snowball thrown by Hidey
        // goes.
        assertEquals(1, facts.getAsJsonArray("police_blotter").size());
        assertTrue(facts.getAsJsonObject("today").has("Bea"));
        // Bea joining under a leading dot is no new player.
        assertEquals("[]", facts.get("new_players").toString());
        // Lower-casing the whole object catches the hidden name in any case and in any field.
        assertFalse(facts.toString().toLowerCase(Locale.ROOT).contains("hidey"));
        // The written copy leaves out the candidates and circulation's names.
        String copy = Files.readString(data.resolve("data/2025-05-14.json"));
        assertFalse(copy.contains("mailbag_candidates") || copy.contains("\"who\""));
    }
}
