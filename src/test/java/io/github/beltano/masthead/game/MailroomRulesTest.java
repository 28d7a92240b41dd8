/*
 * Tests the mailroom's submission rules and the server log filter without a running server. A
 * Mailroom is built over a temporary folder with fixed settings, and each submission's replies are
 * collected as plain text joined by " | ", so a refusal or a pair of messages compares as one
 * string. The tests cover the order of refusals, the pause per account, one letter per player per
 * day, and a daily cap recounted from the day's file after a restart. They also check which
 * command lines LetterLogFilter hides.
 */
package io.github.beltano.masthead.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.beltano.masthead.config.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mailroom's gates and day rules, called directly, and the log filter that keeps letters out of the log. */
class MailroomRulesTest {

    private static final String SEALED = "Sealed and dropped in the mailbox. If the editor picks it, it runs in tomorrow's paper.";
    private static final String ENOUGH = "That's enough mail from you for today. Try again tomorrow!";

    @TempDir File data;

    /** A mailroom over the data folder, with the player Hidey hidden and the mailroom open or closed. */
    private Mailroom mailroom(boolean open) {
        Settings d = Settings.defaults();
        // Hidey is hidden, and the first Features argument opens or closes the mailroom.
        Settings s = new Settings(d.paper(), d.tone(), d.owner(), new Settings.Privacy(List.of("Hidey"), List.of()),
                d.schedule(), d.writer(), d.web(), new Settings.Features(open, true, true, true, 3, ""), d.alerts());
        // Runnable::run makes any task handed over run at once on the calling thread, so the file
        // is written before the next assertion.
        return new Mailroom(data, Logger.getLogger("mailroom"), Runnable::run, () -> s, null);
    }

    /** What the player is told about one submission, each message joined by " | ". */
    private static String send(Mailroom mailroom, String name, UUID id, String kind, String text) {
        List<String> said = new ArrayList<>();
        // Every message sent back is kept in order as plain text, without colour or styling.
        mailroom.submit(name, id, kind, text, c -> said.add(PlainTextComponentSerializer.plainText().serialize(c)));
        return String.join(" | ", said);
    }

    private static String send(Mailroom mailroom, String name, String kind, String text) {
        // A fresh random UUID per call means no pause tied to an earlier account applies, while
        // rules that go by name still do.
        return send(mailroom, name, UUID.randomUUID(), kind, text);
    }

    @Test
    void eachGateRefusesWithItsReasonAndStoresNothing() {
        // A closed mailroom answers before the hidden-player gate.
        assertEquals(Mailroom.CLOSED, send(mailroom(false), "Hidey", "letter", "The creeper ate my porch"));
        Mailroom open = mailroom(true);
        // HIDEY in capitals is still refused, so the hidden check ignores case.
        assertEquals(Mailroom.HIDDEN, send(open, "HIDEY", "letter", "The creeper ate my porch"));
        // Length counts the cleaned text: invisible characters don't make a letter long enough.
        assertEquals("That letter is a little short. Write a sentence!", send(open, "Ann", "letter", "ok\u200b\u200b\u200b"));
        // 201 characters is one past the limit.
        assertEquals("That's over 200 characters. The editor has a short attention span.",
                send(open, "Ann", "letter", "a".repeat(201)));
        assertEquals("No phone numbers in the mail. Game stuff only.", send(open, "Ann", "tip", "call 555 12-34 now"));
        for (String linkish : List.of("add me @steve", "my shop is at steve.com", "join discord . gg/abc"))
            assertEquals("No links, emails or @handles in the mail. Game stuff only.", send(open, "Ann", "letter", linkish));
        // No refused submission leaves a trace: today's file was never created.
        assertFalse(new File(data, "mailroom/" + LocalDate.now() + ".jsonl").exists());
    }

    @Test
    void aSecondLetterReplacesTodaysAndTheDailyCapSurvivesARestart() throws Exception {
        Mailroom mailroom = mailroom(true);
        UUID ann = UUID.randomUUID();
        assertEquals(SEALED, send(mailroom, "Ann", ann, "letter", "The creeper ate my porch again"));
        // The same UUID straight after is told to wait, and this letter is not stored.
        assertEquals("The mail carrier just left. Try again in a minute.", send(mailroom, "Ann", ann, "letter", "And my fence"));
        String replaced = SEALED + " | Your new letter replaced today's. The editor only reads one per customer.";
        // A new UUID avoids the pause, but Ann already has a letter today, so this one replaces it
        // and a second message says so.
        assertEquals(replaced, send(mailroom, "Ann", "letter", "The creeper ate my fence too"));
        // A tip is its own kind, so it replaces nothing.
        assertTrue(send(mailroom, "Ann", "tip", "Bob hides his diamonds by spawn").startsWith("Your tip is in the editor's mailbox."));

        // After a restart today's file is recounted: the letter still replaces, and three more lines reach the cap of six.
        mailroom = mailroom(true);
        assertEquals(replaced, send(mailroom, "Ann", "letter", "Please print my porch story"));
        for (int i = 0; i < 2; i++) send(mailroom, "Ann", "tip", "Cows are loose near spawn again");
        assertEquals(ENOUGH, send(mailroom, "Ann", "tip", "One more tip about the cows"));
        assertEquals(SEALED, send(mailroom, "Bob", "letter", "Who keeps taking my carrots"));
        Path file = data.toPath().resolve("mailroom").resolve(LocalDate.now() + ".jsonl");
        // Seven lines are Ann's six, with each replaced letter still on file, plus Bob's one, so
        // replacing adds a line rather than removing the old one.
        assertEquals(7, Files.readAllLines(file).size());
    }

    @Test
    void theServerLogLosesLetterTextButKeepsEveryOtherCommandLine() {
        // Command names that carry letters, and the names of the news command.
        Set<String> letter = Set.of("letter", "mail"), news = Set.of("news", "paper");
        // Hidden: letter and mail commands with text, in any case or with a namespace prefix, and
        // news or paper followed by write or letter and text.
        for (String command : List.of("/letter The creeper ate my porch", "/MAIL tip Bob hides diamonds",
                "/masthead:letter Dear editor,\nmore", "/paper write Hello editor", "/news Letter hi"))
            assertTrue(LetterLogFilter.hides("Ann issued server command: " + command, letter, news), command);
        // Kept: commands with no letter text, other news subcommands, and other commands even when
        // their text says letter.
        for (String command : List.of("/letter", "/news write", "/news qr", "/stats Bob", "/say letter hi"))
            assertFalse(LetterLogFilter.hides("Ann issued server command: " + command, letter, news), command);
        // Only lines reporting an issued command are hidden.
        assertFalse(LetterLogFilter.hides("Ann lost connection: /letter hi", letter, news));
        // The root logger's filter sees the event, whose message is formatted from its parameters.
        LetterLogFilter filter = new LetterLogFilter(letter, news);
        // DENY drops the event from the log, while NEUTRAL leaves the decision to the other
        // filters.
        assertEquals(Filter.Result.DENY, filter.filter(Log4jLogEvent.newBuilder()
                .setMessage(new ParameterizedMessage("{} issued server command: {}", "Ann", "/mail hi editor")).build()));
        assertEquals(Filter.Result.NEUTRAL, filter.filter(Log4jLogEvent.newBuilder()
                .setMessage(new ParameterizedMessage("{} issued server command: {}", "Ann", "/news")).build()));
    }
}
