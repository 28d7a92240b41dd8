/*
 * Tests three things: Housekeeping.scrubOld, which rewrites files under a data root to remove
 * letter text and reader names; Housekeeping.tighten, which narrows POSIX permissions on known
 * places; and Attempts, which decides whether an edition try runs and turns a failure into a
 * one-line reason. The helpers write files under the temporary root and read their modes back as
 * strings such as "rw-------", so the permission checks need a POSIX file system.
 */
package io.github.beltano.masthead.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up sweep over the data folder, and the spacing of an edition's tries. */
class HousekeepingTest {

    @TempDir Path root;

    /**
     * Creates any missing parent folders first, so nested paths such as stats/…/a/b/f.json can be
     * written in one call.
     */
    private Path write(String file, String text) throws IOException {
        Path p = root.resolve(file);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    private static String mode(Path p) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(p));
    }

    @Test
    void scrubOldTakesLettersAndReaderNamesOutOfOlderFiles() throws Exception {
        // This dated report holds both things scrubOld removes, the mailbag candidates and the
        // circulation's who list, while the readers count must survive.
        Path old = write("data/2025-05-13.json", "{\"date\":\"2025-05-13\",\"mailbag_candidates\":[{\"from\":\"Bea\"}],"
                + "\"circulation\":{\"readers\":3,\"who\":[\"Bea\"]}}");
        String clean = "{\"date\":\"2025-05-14\",\"circulation\":null}", other = "{\"mailbag_candidates\":[]}";
        Path done = write("data/2025-05-14.json", clean), notes = write("data/notes.json", other);
        // The concern entries lose their text, and the bare number 3 is dropped entirely.
        Path mailbag = write("mailbag.json", "{\"date\":\"x\",\"concern\":[{\"id\":7,\"name\":\"Bob\",\"text\":\"sad\"},3]}");

        // Two files are rewritten, the older report and the mailbag.
        assertEquals(2, Housekeeping.scrubOld(root));
        assertEquals("{\"date\":\"2025-05-13\",\"circulation\":{\"readers\":3}}", Files.readString(old).replaceAll("\\s", ""));
        // Only dated reports are rewritten, and only when they hold something to take out.
        assertEquals(List.of(clean, other), List.of(Files.readString(done), Files.readString(notes)));
        // Concern reports keep their id and name only; the mailbag's other keys stay, and it is private.
        assertEquals("{\"date\": \"x\", \"concern\": [{\"id\": 7, \"name\": \"Bob\"}]}", Files.readString(mailbag));
        assertEquals("rw-------", mode(mailbag));
        // A second sweep finds nothing left to take out and rewrites no file.
        assertEquals(0, Housekeeping.scrubOld(root));
    }

    @Test
    void tightenMakesTheKnownPlacesPrivateAndLeavesTheRest(@TempDir Path elsewhere) throws Exception {
        // These must end up owner-only: a dated data report, a stats file and its folder two
        // levels under a dated stats folder, config.yml, and the data folder.
        List<Path> tight = List.of(write("data/2025-05-13.json", "{}"), write("stats/2025-05-13/a/b/f.json", "{}"),
                write("config.yml", ""), root.resolve("data"), root.resolve("stats/2025-05-13/a/b"));
        Path outside = Files.writeString(elsewhere.resolve("outside.txt"), "");
        List<Path> kept = List.of(write("web/index.html", ""), write("preview/site/index.html", ""),
                write("notes.txt", ""), write("stats/2025-05-13/a/b/c/g.json", "{}"), outside);
        // Links inside the root point at a file outside it, whose mode must stay as it was.
        for (String link : List.of("data/link.json", "today.json")) Files.createSymbolicLink(root.resolve(link), outside);
        try (Stream<Path> all = Stream.concat(Files.walk(root), Stream.of(outside))) {
            // Every real entry is first set to open modes so the result does not depend on the
            // umask; links are skipped because setting permissions through a link would change its
            // target.
            for (Path p : all.filter(p -> !Files.isSymbolicLink(p)).toList())
                Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(Files.isDirectory(p) ? "rwxr-xr-x" : "rw-r--r--"));
        }
        // The second argument is the image root, and its files keep their modes.
        Housekeeping.tighten(root, root.resolve("preview").resolve("site"));
        for (Path p : tight) assertEquals(Files.isDirectory(p) ? "rwx------" : "rw-------", mode(p), p::toString);
        // The web folder, the image root, unknown files, entries below four levels and links' targets keep theirs.
        for (Path p : kept) assertEquals("rw-r--r--", mode(p), p::toString);
    }

    @Test
    void failedTriesWaitTenMinutesFromTheLastStartAndKeepOneLineReasons() {
        // The last try started at 1000 with two tries already counted, so the boundary is 600
        // later: 1599 still waits and 1600 runs.
        assertEquals(Attempts.Next.WAIT, Attempts.next("2025-05-14", "2025-05-13", "2025-05-14", 2, 1000, 1599));
        assertEquals(Attempts.Next.RUN, Attempts.next("2025-05-14", "2025-05-13", "2025-05-14", 2, 1000, 1600));
        // The carriage return, newline and tab collapse into one space, the trailing space is
        // trimmed, and the simple class name comes first.
        assertEquals("IOException: disk full", Attempts.reason(new IOException("disk\r\n\tfull ")));
        // A 300-character message is cut so the whole reason is 160 characters long.
        assertEquals(160, Attempts.reason(new IOException("x".repeat(300))).length());
    }
}
