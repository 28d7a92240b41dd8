/*
 * Checks that Concerns pushes each reported letter only once, that it keeps a letter it could not
 * push in a queue on disk, and that it sends that letter again on retry. It also checks that
 * recentNames returns the names from a seven-day window. Each test builds Settings from the
 * defaults with only the alert URL changed. Building a second Concerns over the same temporary
 * folder acts as a restart.
 */
package io.github.beltano.masthead.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.beltano.masthead.config.Settings;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.push.Receiver;

class ConcernsTest {

    private static final Logger LOG = Logger.getLogger("ConcernsTest");

    @TempDir Path data;

    /**
     * Copies every part of the default settings except the Alerts record, which gets the given
     * push URL and an empty second field; recentNamesCoverSevenDays passes an empty URL.
     */
    private static Settings alerts(String ntfyUrl) {
        Settings d = Settings.defaults();
        return new Settings(d.paper(), d.tone(), d.owner(), d.privacy(), d.schedule(), d.writer(), d.web(),
                d.features(), new Settings.Alerts(ntfyUrl, ""));
    }

    /**
     * Each call makes a new Concerns on the same folder, so a later instance reads what an earlier
     * one stored; the factory builds a Notifier for each Alerts value it is given.
     */
    private Concerns concerns() {
        return new Concerns(data, LOG, a -> new Notifier(a, LOG));
    }

    @Test
    void pushedOnceQueuedWhenDownAndRetried() throws Exception {
        // Starting a receiver and stopping it at once leaves a port with no listener, so any push
        // sent to it fails.
        Receiver gone = Receiver.start(0);
        gone.stop();
        Receiver receiver = Receiver.start(0);
        try {
            Settings up = alerts("http://127.0.0.1:" + receiver.port() + "/masthead");
            Concerns concerns = concerns();
            // The id starts with today's date, so the letter counts as current.
            Concerns.Letter letter = new Concerns.Letter(LocalDate.now() + "-0000000a", "Alex_1", "worried words", "i feel alone");
            // intake, the desk and bookkeeping each report the same letter
            for (int i = 0; i < 3; i++) concerns.report(up, letter);
            // Three reports of the same letter produce a single push.
            assertEquals(1, receiver.received().size());
            assertTrue(receiver.received().get(0).text().contains("Alex_1"));
            assertTrue(receiver.received().get(0).text().contains("i feel alone"));

            concerns.report(alerts("http://127.0.0.1:" + gone.port() + "/masthead"),
                    new Concerns.Letter(LocalDate.now() + "-0000000b", "Sam", "worried words", "nobody would care"));
            // The push to the dead port fails, so the letter stays queued instead of being lost.
            assertEquals(1, concerns.waiting());
            // the queue outlives a restart, and a retry through a working channel empties it
            Concerns restarted = concerns();
            assertEquals(1, restarted.waiting());
            restarted.retry(up);
            assertEquals(0, restarted.waiting());
            assertEquals(2, receiver.received().size());
            assertTrue(receiver.received().get(1).text().contains("nobody would care"));
        } finally {
            receiver.stop();
        }
    }

    @Test
    void recentNamesCoverSevenDays() {
        Concerns concerns = concerns();
        LocalDate today = LocalDate.of(2025, 5, 14);
        Settings none = alerts("");
        // With today fixed, this letter is eight days old and falls outside the window, while the
        // next one, seven days old, is inside it.
        concerns.report(none, new Concerns.Letter("2025-05-06-0000000a", "Old", "worried words", "x"));
        concerns.report(none, new Concerns.Letter("2025-05-07-0000000b", "Edge", "worried words", "x"));
        concerns.report(none, new Concerns.Letter("2025-05-14-0000000c", "Today", "worried words", "x"));
        concerns.report(none, new Concerns.Letter("2025-05-14-0000000d", "Today", "worried words", "y"));
        // Both of today's letters carry the same name, yet it is listed once, after the older
        // name.
        assertEquals(List.of("Edge", "Today"), concerns.recentNames(today));
    }
}
