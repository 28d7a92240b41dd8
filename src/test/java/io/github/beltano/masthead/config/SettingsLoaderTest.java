/*
 * Tests SettingsLoader in four ways. The config.yml bundled on the class path loads with no
 * problems and matches Settings.defaults() for schedule and writer mode. brokenLine turns a YAML
 * syntax error, a tab indent or an empty file into a message, and gives the empty string for a
 * good file. upgradeFile adds missing keys once, then returns null. load reports bad values
 * through the problem sink and falls back to defaults. Each test collects problems by passing
 * problems::add as the sink, and files go under a JUnit temporary directory.
 */
package io.github.beltano.masthead.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsLoaderTest {

    @TempDir Path dir;

    /**
     * Reads the /config.yml resource as UTF-8 text. getResourceAsStream returns null when the
     * resource is absent, so a missing file fails here with a NullPointerException rather than in
     * an assertion.
     */
    private static String bundled() throws Exception {
        try (InputStream in = SettingsLoaderTest.class.getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void bundledConfigLoadsWithNoProblem() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(bundled());
        List<String> problems = new ArrayList<>();
        Settings s = SettingsLoader.load(config, problems::add, null);
        assertEquals(List.of(), problems);
        assertEquals(Settings.defaults().schedule(), s.schedule());
        assertEquals(Settings.defaults().writer().mode(), s.writer().mode());
        Path file = dir.resolve("config.yml");
        Files.writeString(file, bundled());
        // The bundled text written to disk must parse cleanly, and brokenLine signals that by
        // returning the empty string.
        assertEquals("", SettingsLoader.brokenLine(file));
    }

    @Test
    void brokenFilesAreReportedWithTheirLine() throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "paper:\n  name: \"The Daily Block\"\n  tagline: [unclosed\nschedule:\n  time: \"05:30\"\n");
        assertEquals("config.yml has a mistake on or above line 4. Nothing was changed. Fix it and run /masthead reload.",
            SettingsLoader.brokenLine(file));
        // A tab in the indent gets its own hint naming its line. The second argument to assertTrue
        // prints the full message if the check fails.
        Files.writeString(file, "paper:\n\tname: x\n");
        assertTrue(SettingsLoader.brokenLine(file).contains("line 2 (a TAB: indent with spaces)"),
            SettingsLoader.brokenLine(file));
        Files.writeString(file, "");
        assertTrue(SettingsLoader.brokenLine(file).startsWith("config.yml is empty."));
    }

    @Test
    void anOldFileIsUpgradedWithTheMissingKeys() throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "paper:\n  name: \"The Block Times\"\n");
        // The file holds only paper.name, so the upgrade must report keys it wrote from the
        // bundled text, here at least writer and config-version.
        SettingsLoader.Upgrade up = SettingsLoader.upgradeFile(file, bundled());
        assertTrue(up.added().contains("writer") && up.added().contains("config-version"), up.added().toString());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        List<String> problems = new ArrayList<>();
        // The existing name survives the merge, and the upgraded file loads with no problems.
        assertEquals("The Block Times", SettingsLoader.load(config, problems::add, null).paper().name());
        assertEquals(List.of(), problems);
        // A second upgrade of the same file finds nothing to add and returns null, so running it
        // again is harmless.
        assertEquals(null, SettingsLoader.upgradeFile(file, bundled()));
    }

    @Test
    void badValuesWarnAndFallBackWhileYamlShorthandsAreRead() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("schedule:\n  time: 6:15\n  zone: Mars/Olympus\ntone:\n  spice: nuclear\n  slang: true\n"
            + "web:\n  port: 70000\nprivacy:\n  retention-days: \"30\"\n");
        List<String> problems = new ArrayList<>();
        Settings s = SettingsLoader.load(config, problems::add, null);
        // YAML 1.1 reads an unquoted 6:15 as 375 minutes; a quoted number is still a number.
        assertEquals(new Settings.Schedule(java.time.LocalTime.of(6, 15), ""), s.schedule());
        assertEquals(30, s.privacy().retentionDays());
        // The boolean true given for slang is accepted as "light" and adds no problem line.
        assertEquals("light", s.tone().slang());
        assertEquals(Settings.defaults().tone().spice(), s.tone().spice());
        assertEquals(Settings.defaults().web().port(), s.web().port());
        // The expected order is tone, then schedule, then web. The unset tone.audience adds a
        // notice though the input never names it, while slang: true and the quoted retention-days
        // add none.
        assertEquals(List.of("tone.spice: 'nuclear' isn't one of [mild, medium, spicy, savage]; using medium",
            "tone.audience is not set; using all-ages, the lowest audience that allows your spice and language.",
            "schedule.zone: unknown time zone 'Mars/Olympus'; using the server's",
            "web.port: must be 1-65535; using 8150"), problems);
    }
}
