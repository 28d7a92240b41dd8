package io.github.beltano.masthead.collect;

import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;

import org.bukkit.Bukkit;

/**
 * Daily copy of the server's per-player stats files, plus usercache.json, into
 * a dated snapshot directory.
 */
public final class StatsSnapshot {

    private StatsSnapshot() {}

    /** Asks the server to save online players, so their current counters are
     *  on disk before the stats files are read. Any failure is ignored. */
    public static void saveOnlinePlayers() {
        try {
            // Any Throwable is ignored, so the snapshot still runs with whatever is already on
            // disk.
            Bukkit.getServer().savePlayers();
        } catch (Throwable t) {
            // a failed save only leaves the snapshot a little stale
        }
    }

    /** Locate the live stats directory, or null if none is found. */
    public static Path statsFolder() {
        File dir = Bukkit.getWorlds().get(0).getWorldFolder().getAbsoluteFile();
        // Walk up from the first world's folder to the server root (identified by
        // server.properties), trying "players/stats" and "stats" at each level.
        while (dir != null) {
            // At each level "players/stats" is tried before "stats".
            for (String rel : new String[]{"players/stats", "stats"}) {
                File s = new File(dir, rel);
                if (s.isDirectory()) {
                    return s.toPath();
                }
            }
            if (new File(dir, "server.properties").isFile()) {
                break; // server root, and neither layout here: give up
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    /**
     * Snapshot the stats files and usercache into {@code destRoot/stats/<day>}.
     * Returns the number of player files copied. The copy is staged in a hidden
     * partial directory and then moved into place atomically; on failure the
     * staged directory is removed and the exception rethrown.
     */
    public static int copy(Path statsDir, Path serverDir, Path destRoot, LocalDate day)
            throws IOException {
        Path statsRoot = destRoot.resolve("stats");
        Path dest = statsRoot.resolve(day.toString());
        Housekeeping.createPrivateDirs(statsRoot);
        // The leading dot and nanoTime keep repeated runs for the same day from sharing a staging
        // directory.
        Path staged = statsRoot.resolve("." + day + ".partial-" + System.nanoTime());
        try {
            int n = copyInto(statsDir, serverDir, staged);
            // If an atomic move is not supported, the IOException it throws removes the staged
            // copy below.
            Files.move(staged, dest, StandardCopyOption.ATOMIC_MOVE);
            return n;
        } catch (IOException e) {
            deleteTree(staged);
            throw e;
        }
    }

    /** Copy the live stats dir + usercache into a target directory, creating it.
     *  Only regular (non-symlink) uuid-named json files of at most 4 MiB are
     *  copied, at most 2000 of them; a missing stats dir copies none. */
    public static int copyInto(Path statsDir, Path serverDir, Path target) throws IOException {
        Files.createDirectories(target);
        int n = 0;
        if (statsDir != null && Files.isDirectory(statsDir)) {
            try (var s = Files.list(statsDir)) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    String name = f.getFileName().toString();
                    // A uuid string is 36 characters; 4194304 bytes is 4 MiB.
                    if (name.matches("[0-9a-f-]{36}\\.json")
                            && Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)
                            && Files.size(f) <= 4194304L) {
                        Files.copy(f, target.resolve(name),
                                StandardCopyOption.REPLACE_EXISTING);
                        // Counts only copied files and stops right after the 2000th.
                        if (++n >= 2000) break;
                    }
                }
            }
        }
        Path usercache = serverDir.resolve("usercache.json");
        // Usercache must be strictly under 4 MiB, while a stats file may be exactly 4 MiB.
        if (Files.isRegularFile(usercache, LinkOption.NOFOLLOW_LINKS)
                && Files.size(usercache) < 4194304L) {
            Files.copy(usercache, target.resolve("usercache.json"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return n;
    }

    /** Recursive delete; symlinks are deleted, not followed. */
    public static void deleteTree(Path dir) throws IOException {
        // A symlink to a directory fails this check, so the link itself is deleted; a missing path
        // is a no-op.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(dir);
            return;
        }
        try (var s = Files.list(dir)) {
            for (Path child : (Iterable<Path>) s::iterator) deleteTree(child);
        }
        // The directory is removed only after all its children, since a non-empty directory cannot
        // be deleted.
        Files.deleteIfExists(dir);
    }
}
