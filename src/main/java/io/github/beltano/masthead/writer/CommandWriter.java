package io.github.beltano.masthead.writer;

import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands the context to an external program and takes the paper from its standard output.
 * The program's stdin gets the system and user text joined, then EOF; stdout is the paper
 * (capped); stderr is appended to a size-rotated log file; and the process tree is killed
 * when the timeout runs out. A non-zero exit is a failure.
 */
public final class CommandWriter implements Writer {

    /** 200 KiB of stdout at most; more is an error. */
    public static final int MAX_STDOUT = 200 * 1024;

    /** Stderr is kept for diagnosis but can neither fill the disk nor bloat memory. */
    static final int MAX_STDERR_PER_RUN = 64 * 1024;
    static final long MAX_LOG_BYTES = 1024 * 1024;

    private final List<String> command;
    private final Path stderrLog;

    /** {@code stderrLog} null = drain and discard. */
    public CommandWriter(List<String> command, Path stderrLog) {
        if (command == null || command.isEmpty() || command.get(0).isBlank()) {
            throw new IllegalArgumentException("writer.command is empty");
        }
        // The copy keeps later changes to the caller's list from affecting runs; List.copyOf also
        // rejects null elements.
        this.command = List.copyOf(command);
        this.stderrLog = stderrLog;
    }

    @Override
    public String name() {
        // Only the executable's file name is shown, e.g. "/usr/bin/tool" gives "command (tool)".
        return "command (" + Path.of(command.get(0)).getFileName() + ')';
    }

    @Override
    public String write(String system, String user, Duration timeout) throws Exception {
        byte[] context = Writer.join(system, user).getBytes(StandardCharsets.UTF_8);
        var pb = new ProcessBuilder(command);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        var p = pb.start();
        // Drain both output streams from the start so a full pipe buffer cannot block the
        // process; each copy is bounded by its cap.
        var out = new Capture(p.getInputStream(), MAX_STDOUT);
        var err = new Capture(p.getErrorStream(), MAX_STDERR_PER_RUN);
        var outT = java.lang.Thread.ofPlatform().daemon().name("masthead-cmd-out").start(out);
        var errT = java.lang.Thread.ofPlatform().daemon().name("masthead-cmd-err").start(err);
        // Stdin is written on its own thread so the timeout stays in force: a command that never
        // reads would otherwise block this thread on a full pipe.
        java.lang.Thread inT = java.lang.Thread.ofPlatform().daemon().name("masthead-cmd-in").start(() -> {
            // A command that exits without reading its context breaks the pipe; its exit
            // code tells the story.
            try (var stdin = p.getOutputStream()) {
                stdin.write(context);
            } catch (IOException writeFailed) {
                // ignored
            }
        });
        boolean finished;
        try {
            // The wait is at least 1 ms, so a zero or sub-millisecond timeout still gives the
            // process a moment to finish.
            finished = p.waitFor(Math.max(1, timeout.toMillis()), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            killTree(p);
            throw e;
        }
        if (!finished) {
            killTree(p);
        }
        // Bounded joins: descendants holding a pipe open must not stall us.
        inT.join(2_000);
        outT.join(5_000);
        errT.join(5_000);
        // A killed run is logged with exit=-1.
        logStderr(err, finished ? p.exitValue() : -1);
        if (!finished) {
            throw new java.util.concurrent.TimeoutException(
                    "writer command timed out after " + timeout.toSeconds() + "s (killed)");
        }
        int code = p.exitValue();
        if (code != 0) {
            throw new IOException("writer command exited with code " + code
                    + " (stderr in " + stderrLog + ')');
        }
        // Overflow is checked only after a zero exit, so a failing command reports its exit code
        // rather than its output size.
        if (out.overflow.get()) {
            throw new IOException("writer command printed more than " + MAX_STDOUT + " bytes");
        }
        String paper = out.buf.toString(StandardCharsets.UTF_8);
        if (paper.isBlank()) {
            throw new IOException("writer command printed nothing");
        }
        return paper;
    }

    /** Drains without retaining past the cap; never blocks its pipe. */
    static final class Capture implements Runnable {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final AtomicBoolean overflow = new AtomicBoolean();
        private final InputStream in;
        private final int cap;

        Capture(InputStream in, int cap) {
            this.in = in;
            this.cap = cap;
        }

        @Override
        public void run() {
            byte[] b = new byte[8192];
            try (in) {
                int n;
                while ((n = in.read(b)) > 0) {
                    // Reading continues past the cap so the child never blocks on a full pipe.
                    // Example: cap 10 with 8 bytes held and a 5-byte read keeps 2 bytes and sets
                    // overflow.
                    int room = cap - buf.size();
                    if (room > 0) {
                        buf.write(b, 0, Math.min(room, n));
                    }
                    if (n > room) {
                        overflow.set(true);
                    }
                }
            } catch (IOException endOfStream) {
                // pipe broke; what was read is what we have
            }
        }
    }

    /** Kills the process and all its descendants, then waits briefly for the process to exit. */
    static void killTree(Process p) {
        // Enumerate first because the parent's descendants can no longer be listed once it has been killed.
        var descendants = p.descendants().toList();
        p.destroyForcibly();
        for (var descendant : descendants) {
            descendant.destroyForcibly();
        }
        try {
            // The interrupt flag is restored instead of throwing, so the caller's own exception or
            // rethrow still surfaces.
            p.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Appends the run's stderr to one file, rotated to ".1" once it passes MAX_LOG_BYTES. */
    private void logStderr(Capture err, int exitCode) {
        if (stderrLog == null) {
            return;
        }
        try {
            Files.createDirectories(stderrLog.toAbsolutePath().getParent());
            // Rotation is checked before the append, so the live file can pass 1 MiB by one run's
            // entry, and only one old generation is kept.
            if (Files.exists(stderrLog) && Files.size(stderrLog) > MAX_LOG_BYTES) {
                Files.move(stderrLog, stderrLog.resolveSibling(stderrLog.getFileName() + ".1"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            String header = "=== " + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    + " " + command.get(0) + " exit=" + exitCode
                    + (err.overflow.get() ? " (stderr truncated)" : "") + '\n';
            Housekeeping.createPrivate(stderrLog);
            Files.write(stderrLog, (header + err.buf.toString(StandardCharsets.UTF_8) + '\n').getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // diagnostics are best-effort
        }
    }
}
