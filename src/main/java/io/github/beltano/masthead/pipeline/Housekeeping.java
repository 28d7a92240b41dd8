package io.github.beltano.masthead.pipeline;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.collect.StatsSnapshot;
import io.github.beltano.masthead.edition.PyJson;
import io.github.beltano.masthead.facts.FactsBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Keeps what generation leaves behind: private modes on files and directories, retention
 * sweeps, and the scrub of stored concern reports.
 */
public final class Housekeeping {

    private Housekeeping() {}

    /**
     * Owner-only modes: files read and write, directories add search.
     */
    static final Set<PosixFilePermission> FILE = PosixFilePermissions.fromString("rw-------");
    static final Set<PosixFilePermission> DIR = PosixFilePermissions.fromString("rwx------");

    /**
     * Atomically replace a file with text: write a private sibling, then move it into place.
     */
    public static void writePrivate(Path file, String text) throws IOException {
        // Keeping the sibling in the same directory lets the final move be a rename within one
        // filesystem.
        Path tmp = file.resolveSibling(file.getFileName() + ".new");
        // A leftover sibling from an interrupted write would make createFile fail.
        Files.deleteIfExists(tmp);
        try {
            // Created with the private mode already set, so the text is never readable under a
            // wider mode.
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(FILE));
        } catch (UnsupportedOperationException notPosix) {
            Files.createFile(tmp);
        }
        // No CREATE option: the sibling must still exist from the step above.
        Files.writeString(tmp, text, StandardCharsets.UTF_8,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        // Readers see either the old whole file or the new one. Where an atomic move is
        // unsupported this throws and the sibling stays behind.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Create a file private from birth; an existing file or a non-POSIX filesystem is left alone.
     */
    public static void createPrivate(Path file) throws IOException {
        try {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(FILE));
        } catch (FileAlreadyExistsException kept) {
            // an existing file keeps its mode
        } catch (UnsupportedOperationException notPosix) {
            // non-POSIX filesystem: nothing is created
        }
    }

    /** Create the directories private from birth. */
    public static void createPrivateDirs(Path dir) throws IOException {
        // Only directories created here get the mode; existing ones keep theirs.
        try {
            Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(DIR));
        } catch (UnsupportedOperationException notPosix) {
            Files.createDirectories(dir);
        }
    }

    /** Tighten one file; a missing file, a symlink or a non-POSIX filesystem is silently moot. */
    public static void privateFile(Path file) {
        try {
            // NOFOLLOW_LINKS keeps a symlink's target, wherever it points, from being changed.
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                Files.setPosixFilePermissions(file, FILE);
            }
        } catch (UnsupportedOperationException | IOException | SecurityException ignored) {
            // moot
        }
    }

    /**
     * Directory counterpart of privateFile, with the same silent cases.
     */
    public static void privateDir(Path dir) {
        try {
            if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
                Files.setPosixFilePermissions(dir, DIR);
            }
        } catch (UnsupportedOperationException | IOException | SecurityException ignored) {
            // moot
        }
    }

    // subtrees of the root that get private modes
    static final List<String> DIRS = List.of(
            "data", "stats", "mailroom", "events", "blotter", "health", "desk", "concern",
            "concern-new", "concern-outbox", "preview");

    /**
     * Top-level files of the root only; each is tightened alone, never walked.
     */
    static final List<String> FILES = List.of(
            "config.yml", "state.yml", "mailbag.json", "mailbag-done.txt", "mailbag-printed.jsonl",
            "mailbag-carry.txt", "notified.txt", "ip-players.txt", "today.json", "last-edition.json",
            "web-access.log", "writer-stderr.log", "concern-sent.txt");

    /** Private modes on the known subtrees and files of the root. */
    public static void tighten(Path root, Path imageRoot) {
        // editions, web and the image root keep their modes
        List<Path> skip = new ArrayList<>(List.of(root.resolve("editions"), root.resolve("web")));
        // Skip entries are compared after normalising, so relative and absolute forms both match.
        if (imageRoot != null) {
            skip.add(imageRoot.toAbsolutePath().normalize());
        }
        for (String dir : DIRS) {
            tightenTree(root.resolve(dir), skip, 0);
        }
        for (String file : FILES) {
            privateFile(root.resolve(file));
        }
    }

    /**
     * Depth 0 is the named subtree. Directories down to depth 3 are tightened and listed. Entries
     * at depth 4 are handled only if they are regular files; deeper directories are neither
     * changed nor entered.
     */
    private static void tightenTree(Path dir, List<Path> skip, int depth) {
        Path here = dir.toAbsolutePath().normalize();
        for (Path under : skip) {
            // Path.startsWith compares whole name elements, so skipping "web" does not skip a
            // sibling named "web2".
            if (here.startsWith(under.toAbsolutePath().normalize())) {
                return;
            }
        }
        // A symlink is neither a regular file nor a directory here, so it is left alone and never
        // followed.
        if (Files.isRegularFile(dir, LinkOption.NOFOLLOW_LINKS)) {
            privateFile(dir);
        } else if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) && depth <= 3) {
            // Tightened before listing; the owner keeps read and search, so the listing still
            // works.
            privateDir(dir);
            try (Stream<Path> list = Files.list(dir)) {
                Iterator<Path> entries = list.iterator();
                while (entries.hasNext()) {
                    tightenTree(entries.next(), skip, depth + 1);
                }
            } catch (IOException warned) {
                // unlistable directory: its entries keep their modes
            }
        }
    }

    /**
     * Drop reports older than {@code days} days, and any partial stats tree from before today.
     *
     * @return how many things were removed, for the log line
     */
    public static int prune(Path root, LocalDate today, int days) {
        // With today 2024-05-10 and days 30 the cutoff is "2024-04-10": that day's report is kept
        // and earlier ones go. Days 0 removes everything before today.
        String cutoff = today.minusDays(days).toString();
        int removed = 0;

        Path dataDir = root.resolve("data");
        if (Files.isDirectory(dataDir, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> entries = Files.list(dataDir)) {
                Iterator<Path> iter = entries.iterator();
                while (iter.hasNext()) {
                    Path file = iter.next();
                    String name = file.getFileName().toString();
                    // YYYY-MM-DD.json: string order is date order
                    if (name.matches("\\d{4}-\\d\\d-\\d\\d\\.json") && name.substring(0, 10).compareTo(cutoff) < 0 && Files.deleteIfExists(file)) {
                        removed++;
                    }
                }
            } catch (IOException warned) {
                // nothing expires this time
            }
        }

        Path statsDir = root.resolve("stats");
        if (Files.isDirectory(statsDir, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> entries = Files.list(statsDir)) {
                Iterator<Path> iter = entries.iterator();
                while (iter.hasNext()) {
                    Path tree = iter.next();
                    String name = tree.getFileName().toString();
                    // stats/<date> shares retention with the report
                    boolean dailyExpired = name.matches("\\d{4}-\\d\\d-\\d\\d") && name.compareTo(cutoff) < 0;
                    // stats/.<date>.partial-<pid> from before today is an abandoned collection
                    boolean abandoned = name.matches("\\.\\d{4}-\\d\\d-\\d\\d\\.partial-\\d+") && name.substring(1, 11).compareTo(today.toString()) < 0;
                    if (dailyExpired || abandoned) {
                        StatsSnapshot.deleteTree(tree);
                        // Counts one per tree, however many files it held.
                        removed++;
                    }
                }
            } catch (IOException warned) {
                // retried on the next prune
            }
        }
        return removed;
    }

    /**
     * Rewrite the daily reports in data/ through {@link FactsBuilder#rewriteRedacted}, and
     * reduce each concern entry in mailbag.json to its {@code id} and {@code name} keys,
     * dropping entries that are not objects.
     *
     * @return how many files were rewritten
     */
    public static int scrubOld(Path root) {
        int rewritten = 0;
        Path data = root.resolve("data");
        if (Files.isDirectory(data, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> entries = Files.list(data)) {
                Iterator<Path> iter = entries.iterator();
                while (iter.hasNext()) {
                    Path file = iter.next();
                    String name = file.getFileName().toString();
                    if (name.matches("\\d{4}-\\d\\d-\\d\\d\\.json")
                            && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                            && FactsBuilder.rewriteRedacted(file)) {
                        rewritten++;
                    }
                }
            } catch (IOException warned) {
                // left for the next pass
            }
        }

        // the live mailbag, likewise; a damaged or oversized one is left alone
        Path mailbag = root.resolve("mailbag.json");
        try {
            // 4194304 bytes is 4 MiB; a larger mailbag is never read.
            if (Files.isRegularFile(mailbag, LinkOption.NOFOLLOW_LINKS) && Files.size(mailbag) < 4194304L) {
                boolean dirty = false;
                JsonArray concern = new JsonArray();
                JsonElement parsed = JsonParser.parseString(Files.readString(mailbag, StandardCharsets.UTF_8));
                // A mailbag that is not an object, or has no array under "concern", is never
                // rewritten.
                if (parsed.isJsonObject() && parsed.getAsJsonObject().get("concern") instanceof JsonArray old) {
                    for (JsonElement element : old) {
                        if (!element.isJsonObject()) {
                            dirty = true;
                            continue;
                        }
                        JsonObject report = element.getAsJsonObject();
                        JsonObject stripped = new JsonObject();
                        if (report.has("id")) {
                            stripped.add("id", report.get("id"));
                        }
                        if (report.has("name")) {
                            stripped.add("name", report.get("name"));
                        }
                        // {"id":7,"name":"x","text":"…"} has 3 keys against 2 kept, so it is
                        // dirty. A mailbag whose entries already hold only id and name is left
                        // unwritten.
                        dirty |= report.size() != stripped.size();
                        concern.add(stripped);
                    }
                    if (dirty) {
                        // Only "concern" is replaced; every other key of the mailbag stays as
                        // parsed.
                        parsed.getAsJsonObject().add("concern", concern);
                        writePrivate(mailbag, PyJson.dumps(parsed.getAsJsonObject(), false));
                        rewritten++;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // left as it is
        }
        return rewritten;
    }
}
