package io.github.beltano.masthead.writer;

import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes via files, for use with a helper on the host ({@code tools/masthead-exchange.sh}).
 *
 * <pre>
 *   aiDir/requests/   Masthead writes {@code &lt;id&gt;.txt} for the helper
 *   aiDir/responses/  the helper writes {@code &lt;id&gt;.txt} (the answer) or {@code &lt;id&gt;.err} (a failure)
 * </pre>
 *
 * <p>All request and response files are removed once a write finishes, whatever the outcome.
 */
public final class ExchangeWriter implements Writer {
    /**
     * Byte cap on a response file, 204,800 bytes; a larger file is refused without being read.
     */
    static final long MAX_RESPONSE = 200 * 1024; // the model's reply
    private static final SecureRandom RNG = new SecureRandom();

    /** The vocabulary of request/response names (lower-case). */
    public static final Pattern ID = Pattern.compile("[a-z0-9-]{8,64}");

    private final Path aiDir;
    private final Path requests;
    private final Path responses;
    /**
     * The longest single wait between checks for a response.
     */
    private final Duration poll;

    /**
     * By default the responses directory is checked every two seconds.
     */
    public ExchangeWriter(Path aiDir) { this(aiDir, Duration.ofSeconds(2)); }

    ExchangeWriter(Path aiDir, Duration poll) {
        this.aiDir = aiDir;
        this.requests = aiDir.resolve("requests");
        this.responses = aiDir.resolve("responses");
        this.poll = poll;
    }

    @Override public String name() { return "exchange"; }

    @Override
    public String write(String system, String user, Duration timeout) throws Exception {
        makeFolders(aiDir);
        // The name carries the date and the timeout rounded up to whole seconds, so it always
        // matches ID and the patterns clearStale removes.
        String id = requestId(LocalDate.now(), timeout);
        Path req = requests.resolve(id + ".txt");
        Path resp = responses.resolve(id + ".txt");
        Path err = responses.resolve(id + ".err");
        // The request is staged in a private temp file and renamed into place only once complete,
        // so the helper never sees a half-written prompt.
        Path tmp = aiDir.resolve("." + id + ".tmp");
        try {
            // The temp file exists before any prompt text is written into it.
            Housekeeping.createPrivate(tmp);
            Files.writeString(tmp, Writer.join(system, user), StandardCharsets.UTF_8);
            // Read access for the helper is given only after the whole prompt is written.
            shareWithHelper(tmp);
            // When the file system cannot rename atomically, a plain move is used instead.
            try { Files.move(tmp, req, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(tmp, req); }
            // The timeout is counted from when the request is in place, not from the start of the
            // call.
            long deadline = System.nanoTime() + timeout.toNanos();
            while (true) {
                // The helper may say why it could not answer; surface that instead of waiting out the clock.
                if (Files.isRegularFile(err, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("exchange helper reported a failure: " + readCapped(err, 500).strip());
                // An error file is checked first, so if both files exist the failure wins;
                // symlinks are never followed.
                if (Files.isRegularFile(resp, LinkOption.NOFOLLOW_LINKS)) {
                    // The size is checked before reading, so an oversized reply is never loaded
                    // into memory.
                    if (Files.size(resp) > MAX_RESPONSE)
                        throw new IOException("exchange response larger than " + MAX_RESPONSE + " bytes");
                    String ok = Files.readString(resp, StandardCharsets.UTF_8);
                    // A blank answer counts as a failure, not a result.
                    if (ok.isBlank()) throw new IOException("exchange response was empty");
                    return ok;
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) throw new TimeoutException("no exchange response after "
                    + timeout.toSeconds() + "s - is the host helper (tools/masthead-exchange.sh) running?");
                // Sleeps at most one poll interval and at least 1 ms. With a 2 s poll and 300 ms
                // left, it sleeps 300 ms.
                Thread.sleep(Math.min(poll.toMillis(), Math.max(1, remaining / 1_000_000)));
            }
        } finally {
            // Every file of this request goes, on every path.
            for (Path f : new Path[] { tmp, req, resp, err }) Files.deleteIfExists(f);
        }
    }

    /** Creates both exchange directories. */
    public static void makeFolders(Path aiDir) throws IOException {
        // Both calls do nothing when the directory already exists.
        Files.createDirectories(aiDir.resolve("requests"));
        Files.createDirectories(aiDir.resolve("responses"));
    }

    /**
     * Lets the helper read the staged file: gives it the group of {@code requests/} (best-effort)
     * and sets {@code rw-r-----}.
     */
    private void shareWithHelper(Path tmp) throws IOException {
        // No POSIX view: the file stays as it was created.
        PosixFileAttributeView posix = Files.getFileAttributeView(tmp, PosixFileAttributeView.class);
        // Without a POSIX view, neither the group nor the permissions are changed.
        if (posix == null) return;
        // A failed group change is ignored and the permissions are still set. A failed permission
        // change fails the write, and the finally block removes the temp file.
        try { posix.setGroup(Files.readAttributes(requests, PosixFileAttributes.class).group()); }
        catch (IOException unsupported) { /* the group change is best-effort */ }
        posix.setPermissions(PosixFilePermissions.fromString("rw-r-----"));
    }

    /**
     * {@code <date>-t<timeout seconds>-<random>}, all lower-case; the random part is eight random
     * bytes in hex.
     */
    static String requestId(LocalDate date, Duration timeout) {
        // Rounds up and never goes below 1. 2,500 ms gives t3, 1 ms gives t1, and 0 gives t1.
        long secs = Math.max(1, (timeout.toMillis() + 999) / 1000);
        // The ISO date, the digits and lower-case hex use only characters from ID. The shortest
        // name is 30 characters, within its 8 to 64 range.
        return date + "-t" + secs + "-" + HexFormat.of().formatHex(randomBytes());
    }

    /**
     * Removes the exchange's own stale files and returns how many went: request temps in
     * {@code aiDir}, and requests, responses and errors (plus request temps in {@code requests/})
     * in their directories. Only regular files whose names match the exact patterns are
     * touched; symlinks are left alone. Best-effort.
     */
    public static int clearStale(Path aiDir) {
        int n = 0;
        Path ours = aiDir;
        if (Files.isDirectory(ours, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> entries = Files.list(ours)) {
                for (Path leaf : (Iterable<Path>) entries::iterator) {
                    String name = leaf.getFileName().toString();
                    // Matches the "." + id + ".tmp" names that write stages in aiDir.
                    if (!name.matches("\\.[a-z0-9-]{8,64}\\.tmp")) continue;
                    // Symlinks and directories with matching names are skipped.
                    if (!Files.isRegularFile(leaf, LinkOption.NOFOLLOW_LINKS)) continue;
                    if (Files.deleteIfExists(leaf)) n++;
                }
            } catch (IOException ignored) { /* best-effort */ }
        }
        for (String dir : new String[] { "requests", "responses" }) {
            Path d = ours.resolve(dir);
            if (!Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS)) continue;
            try (Stream<Path> entries = Files.list(d)) {
                for (Path leaf : (Iterable<Path>) entries::iterator) {
                    String name = leaf.getFileName().toString();
                    // Temp names count only in requests/.
                    boolean ok = name.matches("[a-z0-9-]{8,64}\\.(txt|err)")
                        || (dir.equals("requests") && name.matches("\\.[a-z0-9-]{8,64}\\.tmp"));
                    // Anything not named like an exchange file is left in place.
                    if (!ok) continue;
                    if (!Files.isRegularFile(leaf, LinkOption.NOFOLLOW_LINKS)) continue;
                    if (Files.deleteIfExists(leaf)) n++;
                }
            } catch (IOException ignored) { /* best-effort */ }
        }
        return n;
    }

    private static byte[] randomBytes() {
        // 8 bytes give 16 hex characters in the name.
        byte[] key = new byte[8];
        RNG.nextBytes(key);
        return key;
    }

    /** Read at most {@code max} bytes - this text is only ever echoed into an error message. */
    private static String readCapped(Path p, int max) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            // A cut through a multi-byte character decodes as a replacement character, not an
            // error.
            return new String(in.readNBytes(max), StandardCharsets.UTF_8);
        }
    }
}
