package io.github.beltano.masthead.writer;

import java.time.Duration;

/**
 * The writer used when no AI writer is configured: every write fails.
 */
public final class NoWriter implements Writer {

    @Override public String name() { return "none"; }

    @Override
    public String write(String system, String user, Duration timeout) {
        // Always throws, unchecked, whatever the arguments or timeout.
        throw new UnsupportedOperationException("no AI writer configured (writer.mode: none)");
    }
}
