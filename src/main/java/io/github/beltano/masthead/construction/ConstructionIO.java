package io.github.beltano.masthead.construction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;

/** The disk plumbing for construction: the raw folder, the snapshot files, and the background worker
    folding runs on. */
final class ConstructionIO {
    /** A fold's state. A fold RUNNING can be cancelled; one COMMITTING is past the point of no return
        and may only be briefly, boundedly waited for. Whoever flips the state first wins the race. */
    static final int RUNNING = 0, COMMITTING = 1, CANCELLED = 2;

    /**
     * Group 1 is the file's date. Year, month and day are zero-padded and in that order, so
     * comparing the names as strings gives date order, which the pruning and the edition cutoff
     * rely on.
     */
    private static final Pattern RAW = Pattern.compile("(\\d{4}-\\d\\d-\\d\\d)\\.jsonl");
    // Dated output files in out/ and alerts/.
    private static final Pattern DATED = Pattern.compile("(\\d{4}-\\d\\d-\\d\\d)\\.json");

    final Path dir;
    private final Logger log;

    /* One daemon worker thread that runs every construction task in order. */
    final ExecutorService exec;

    ConstructionIO(Path dir, Logger log) {
        this.dir = dir;
        this.log = log;
        // A daemon thread, so the worker alone never keeps the JVM alive.
        this.exec = Executors.newSingleThreadExecutor((Runnable r) -> {
            Thread t = new Thread(r, "Masthead-construction");
            t.setDaemon(true);
            return t;
        });
    }

    interface Task { void run() throws Exception; }

    // Names of tasks currently failing: only the transition is logged, never the streak.
    private final Set<String> failing = new HashSet<>();

    /**
     * A task failing again while already in failing logs nothing; the first success after a
     * failure logs once. failing is touched only inside tasks, which the single worker runs one at
     * a time. Submitting after shutdown is dropped silently.
     */
    void submit(String name, Task t) {
        try {
            exec.execute(() -> {
                try { t.run(); if (failing.remove(name)) log.info("construction: " + name + " working again"); }
                catch (Exception e) { if (failing.add(name)) log.warning("construction: " + name
                        + " failed (" + e.getClass().getSimpleName() + ")"); }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    private Path raw() { return dir.resolve("raw"); }
    private Path file(String n) { return dir.resolve(n); }

    /* Shut the worker down. If a fold is still running after millis it is cancelled; one already
       committing is waited for up to committing more. */
    boolean drain(long millis, long committing) throws InterruptedException {
        exec.shutdown();
        if (exec.awaitTermination(millis, TimeUnit.MILLISECONDS)) return true;
        // Read once, because the worker nulls the field when the fold ends.
        AtomicInteger s = running;
        boolean done = false;
        // A RUNNING fold is cancelled and not waited for, so false comes back. One already
        // CANCELLED is not waited for either. A COMMITTING one gets up to committing more
        // milliseconds.
        if (s != null && !s.compareAndSet(RUNNING, CANCELLED) && s.get() == COMMITTING)
            done = exec.awaitTermination(committing, TimeUnit.MILLISECONDS);
        return s == null || done;
    }

    /** Append raw lines to the file of the given day. */
    void appendRaw(String line, LocalDate day) throws IOException {
        if (line.isEmpty()) return;
        mkdirs(raw());
        Path f = raw().resolve(day + ".jsonl");
        // Checked before writing, so permissions are tightened only on the call that creates the
        // file.
        boolean fresh = !Files.exists(f);
        /* A file not ending in a newline would glue the next append onto its last line. */
        if (!fresh && !endsWithNewline(f)) line = "\n" + line;
        Files.writeString(f, line, StandardCharsets.UTF_8, CREATE, APPEND);
        if (fresh) Housekeeping.privateFile(f);
        rawStats();
    }

    private static boolean endsWithNewline(Path f) throws IOException {
        try (SeekableByteChannel ch = Files.newByteChannel(f, READ)) {
            long size = ch.size();
            // An empty file counts as ending in a newline, so nothing is prepended to its first
            // line.
            if (size == 0) return true;
            ByteBuffer b = ByteBuffer.allocate(1);
            ch.position(size - 1).read(b);
            return b.get(0) == '\n';
        }
    }

    /** Append one already-serialized request line. */
    void appendRequest(String line) throws IOException {
        mkdirs(dir);
        Path f = file("requests.jsonl");
        boolean fresh = !Files.exists(f);
        /* A last line with no newline would otherwise swallow this append. */
        if (!fresh && !endsWithNewline(f)) line = "\n" + line;
        Files.writeString(f, line, StandardCharsets.UTF_8, CREATE, APPEND);
        if (fresh) Housekeeping.privateFile(f);
    }

    private void mkdirs(Path d) throws IOException {
        if (Files.isDirectory(d)) return;
        Files.createDirectories(d);
        /* createDirectories may have made dir as well, so both are made private. */
        Housekeeping.privateDir(dir);
        Housekeeping.privateDir(d);
    }

    // ---------- Running the fold -------------------------------------------

    long waitMs = 60_000, commitWaitMs = 30_000;

    /** Test-only: how long to hold a finished fold before it commits. */
    volatile long testSleepBeforeCommitMs;

    /** Test-only: a pause inside the commit, while COMMITTING. */
    volatile long testSleepInCommitMs;

    /** The running fold's clock, registered so shutdown may cancel it. Null when none runs. */
    volatile AtomicInteger running;

    // Rebuilt after a published fold has written its snapshots.
    volatile Map<UUID, Production.Watch> watch = Map.of();
    volatile Map<String, String> dims = Map.of();

    volatile Map<String, List<String>> status = Map.of();
    volatile Map<String, String> levels = Map.of();

    volatile int rawFiles, sites, lastEntries, lastAlerts;
    /**
     * lastFoldMs stays -1 until a published fold completes.
     */
    volatile long rawBytes, lastFoldMs = -1;

    /** Run one fold on the worker and wait for it: up to waitMs while it runs, then, if it has already
        begun committing, up to commitWaitMs more. A fold still running at the deadline is cancelled.
        Returns the written file, or null with the reason added to notes. */
    Path analyze(Job j, List<String> notes) {
        Future<Path> f;
        // running is set inside the task, so it only ever names the fold actually on the worker.
        // Tasks run one at a time, so at most one fold is registered; finally clears it even when
        // the fold throws.
        try { f = exec.submit(() -> { running = j.state(); try { return fold(j); } finally { running = null; } }); }
        catch (RejectedExecutionException shutDown) { notes.add("construction: skipped (stopping)"); return null; }
        try {
            try { return f.get(waitMs, TimeUnit.MILLISECONDS); }
            catch (TimeoutException slow) {
                // Winning this flip means the fold throws Skip at its next file check or at the
                // commit flip, and nothing is written. Losing it means the fold is already
                // COMMITTING, so a bounded second wait follows.
                if (j.state().compareAndSet(RUNNING, CANCELLED)) {
                    notes.add("construction: skipped (timeout)");
                    return null;
                }
                // A fold drain cancelled ends here with a Skip, reported below as "skipped
                // (timeout)".
                try { return f.get(commitWaitMs, TimeUnit.MILLISECONDS); }
                catch (TimeoutException apply) {
                    /* Only the waiting stops; the commit itself carries on. */
                    notes.add("construction: skipped (slow commit)");
                    return null;
                }
            }
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof Skip)
                notes.add("construction: skipped (" + c.getMessage() + ")");
            else {
                log.warning("construction: fold failed (" + c.getClass().getSimpleName() + ")");
                notes.add("construction: skipped (" + c.getClass().getSimpleName() + ")");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            notes.add("construction: skipped (stopping)");
        }
        return null;
    }

    Path fold(Job job) throws Exception {
        long t0 = System.nanoTime();

        /* Swept first, and a failing sweep only logs: it never aborts the fold. */
        try { sweepAged(job.today(), job.c().forgetAfterDays()); }
        catch (IOException | RuntimeException e) {
            log.warning("construction: age sweep failed (" + e.getClass().getSimpleName() + ")"); }

        String today = job.date().toString();

        String sitesRaw = read(file("sites.json")), prefsRaw = read(file("players.json"));
        /* A file of another version skips the section and is never overwritten. */
        checkVersion(sitesRaw, "sites.json", 1);
        checkVersion(prefsRaw, "players.json", 1);
        SiteIndex sites = sitesRaw == null ? new SiteIndex() : SiteIndex.read(sitesRaw);

        // This compares the edition date, not today: folding the same edition twice is a
        // recompute.
        boolean recompute = today.equals(sites.lastEdition);
        /* The offsets before this fold, used when pruning raw files after the commit. */
        Map<String, Long> foldedBefore = new TreeMap<>(sites.folded);
        List<RawLine.Request> requests = new ArrayList<>();
        Map<Integer, KindDesk.Ask> ai = job.ai();
        Prefs p;
        if (recompute) {
            /* Re-running today's edition folds from the .prev snapshots and requests, so raw lines
               already folded into the current snapshots are not applied twice. */
            ai = KindDesk.today(sites, today, job.ai(), job.cards() != null);
            String sitesPrevRaw = read(file("sites.prev.json")), prefsPrevRaw = read(file("players.prev.json"));
            checkVersion(sitesPrevRaw, "sites.prev.json", 1);
            checkVersion(prefsPrevRaw, "players.prev.json", 1);
            sites = sitesPrevRaw == null ? new SiteIndex() : SiteIndex.read(sitesPrevRaw);
            p = prefsPrevRaw == null ? new Prefs() : Prefs.read(prefsPrevRaw);
            requests(file("requests.prev.jsonl"), requests);
        } else {
            p = prefsRaw == null ? new Prefs() : Prefs.read(prefsRaw);
        }

        // Read after the .prev journal, so older requests come first.
        requests(file("requests.jsonl"), requests);

        Fold.Cfg cfg = new Fold.Cfg(job.c(),
                job.hidden(), job.date(),
                job.keyInfo(), job.slimeSeeds(), ai, job.mobAdds());
        Fold.Replay replay = new Fold.Replay(sites, p, requests, cfg);
        // On a recompute these are the .prev offsets, so raw lines the earlier fold today already
        // read are read again, this time against the older state they were not yet applied to.
        TreeMap<String, Long> folded = new TreeMap<>(sites.folded);
        for (Map.Entry<String, Path> e : rawFiles().entrySet()) {
            /* Raw files after the edition's date are left for a later fold. */
            if (e.getKey().compareTo(today) > 0) continue;
            /* A cancelled or interrupted fold stops between files, before anything is written. */
            if (job.state().get() != RUNNING || Thread.interrupted()) throw new Skip("timeout");
            replay.file(e.getKey());
            // A day with no offset yet starts at byte 0; the offset after its last complete line
            // becomes the new cursor.
            folded.put(e.getKey(), readLines(e.getValue(), folded.getOrDefault(e.getKey(), 0L), replay::add));
        }
        /* Drop the offsets of raw files that no longer exist. */
        folded.keySet().removeIf(name -> !Files.exists(raw().resolve(name + ".jsonl")));
        Fold.Result result = replay.finish();

        List<KindDesk.Card> cards = job.cards() == null ? null
                : KindDesk.cards(sites, p, result, cfg);
        List<String> warnings = new ArrayList<>();
        List<Survey.Build> survey = List.of();
        if (cards == null && p.opened == null) {
            Path surveyStore = file("survey.json");
            try {
                // 1_048_576 bytes is 1 MiB. A file that is missing or not a regular file,
                // including a symlink, gives null from read, and that null is what Survey.parse
                // receives.
                if (Files.isRegularFile(surveyStore, LinkOption.NOFOLLOW_LINKS)
                        && Files.size(surveyStore) > 1_048_576L) warnings.add("survey: survey.json is over 1 MB; no survey");
                else survey = Survey.parse(read(surveyStore), warnings);
            } catch (IOException first) {
                warnings.add("survey: survey.json is not readable; no survey");
            }
        } else if (cards == null && p.register != null
                && p.register.stream().anyMatch(d -> p.surveyPermits.containsValue(d.permit))) {
            /* Registered rows hold survey permits, so the survey is re-read for them to follow secrets. */
            List<String> saved = new ArrayList<>();
            List<Survey.Build> stable = null;
            try {
                Path current = file("survey.json");
                String loaded = !Files.isRegularFile(current, LinkOption.NOFOLLOW_LINKS)
                        || Files.size(current) > 1_048_576L ? null : read(current);
                if (loaded != null) stable = Survey.parse(loaded, saved);
                /* A "no survey" warning means the file itself could not be used. */
                if (saved.stream().anyMatch(n -> n.endsWith("no survey"))) stable = null;
            } catch (IOException unavailable) { stable = null; }
            if (stable != null) {
                Projector.dropSecretSurveys(sites, p, stable, dims);
                p.surveyLost = null;
            } else if (p.surveyLost == null) {
                p.surveyLost = today;
                warnings.add("survey: survey.json is gone or unreadable, so Town Survey rows can no "
                        + "longer follow secrets typed inside them; put the file back to fix this");
            }
        }
        // proj is null on a card pass, which returns before any use of proj below.
        Projector.Result proj = cards != null ? null
                : Projector.project(sites, p, result, cfg,
                job.date().getDayOfWeek() == DayOfWeek.SUNDAY,
                job.c().print(), survey, dims, warnings);

        sites.lastEdition = today;
        sites.folded = folded;

        /* Only the fold that wins the state race commits; one that lost it writes nothing. */
        if (testSleepBeforeCommitMs > 0) Thread.sleep(testSleepBeforeCommitMs);
        // Apart from the age sweep, nothing on disk changes before this flip, so a fold that loses
        // it leaves every file as it was.
        if (!job.state().compareAndSet(RUNNING, COMMITTING)) throw new Skip("timeout");

        /* A card collection pass changes no construction state and writes no file. */
        if (cards != null) { job.cards().addAll(cards); return null; }

        Path outDir = file("out"), alertsDir = file("alerts");
        mkdirs(outDir);
        // A preview leaves the snapshots, journals, watch and statistics untouched.
        if (!job.publish()) {
            /* A preview writes only out/preview.json and logs its warnings. */
            Path preview = outDir.resolve("preview.json");
            write(preview, proj.out().toString());
            for (String w : warnings) log.info("preview " + w);
            return preview;
        }
        if (!recompute) {
            /* Only the first fold of an edition copies the snapshots to .prev. */
            copyOrDelete(file("sites.json"), file("sites.prev.json"));
            copyOrDelete(file("players.json"), file("players.prev.json"));
        }
        write(file("sites.json"), sites.write());
        write(file("players.json"), p.write());

        if (testSleepInCommitMs > 0) Thread.sleep(testSleepInCommitMs);

        Path req = file("requests.jsonl"), reqPrev = file("requests.prev.jsonl");
        if (!recompute) {
            /* The first fold of an edition rotates the request journal to .prev. */
            Files.deleteIfExists(reqPrev);
            if (Files.exists(req)) Files.move(req, reqPrev, ATOMIC_MOVE);
            pruneFolded(job.today(), sites.folded, foldedBefore);
        } else if (Files.exists(req)) {
            /* A recompute appends the journal to .prev instead. */
            Files.write(reqPrev, Files.readAllBytes(req), CREATE, APPEND);
            Housekeeping.privateFile(reqPrev);
            Files.delete(req);
        }

        // A failing rebuild keeps the previous watch and does not fail the fold, whose files are
        // already written.
        try { watch = Production.watch(sites); }
        catch (RuntimeException e) { log.warning("construction: production watch not rebuilt ("
                + e.getClass().getSimpleName() + ")"); }

        Path out = outDir.resolve(today + ".json");
        write(out, proj.out().toString());
        Path alertsOut = alertsDir.resolve(today + ".json");
        // An empty alert set removes any alerts file left from an earlier run of the same edition.
        if (proj.alerts().size() > 0) { mkdirs(alertsDir); write(alertsOut, proj.alerts().toString()); }
        else
            Files.deleteIfExists(alertsOut);
        status = proj.status();
        levels = levels(p);
        // this.sites is the count field; the local sites shadows it.
        this.sites = sites.sites.size();
        JsonObject progJson = proj.out().getAsJsonObject("construction");
        lastEntries = progJson != null && progJson.has("entries") ? progJson.getAsJsonArray("entries").size() : 0;
        lastAlerts = proj.alerts().has("alerts") ? proj.alerts().getAsJsonArray("alerts").size() : 0;
        // Nanoseconds to milliseconds, e.g. 2_500_000_000 ns gives 2500 ms.
        lastFoldMs = (System.nanoTime() - t0) / 1_000_000;
        rawStats();
        return out;
    }

    // ---------- Reading -----------------------------------------------------

    /** A file of another version skips the section with a named warning. -1 (no readable version)
        is let through. */
    private void checkVersion(String raw, String name, int want) throws Skip {
        if (raw == null) return;
        int got = SiteIndex.version(raw);
        if (got != -1 && got != want) {
            log.warning("construction: " + name + " version " + got
                    + " not supported by this jar; section skipped");
            throw new Skip("version");
        }
    }

    private static Map<String, String> levels(Prefs p) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Prefs.P> e : p.players.entrySet())
            if (e.getValue().level != null) out.put(e.getKey(), e.getValue().level);
        // An immutable copy, since the field is read from other threads.
        return Map.copyOf(out);
    }

    /** Feed each complete line at or beyond start to sink, never one still being written. Only bytes
        followed by LF become cursor progress, so a torn tail remains for the next pass. */
    static long readLines(Path f, long start, Consumer<RawLine.Line> sink) throws IOException {
        // Lines RawLine.parse rejects are skipped but still advance the cursor. For a file holding
        // "a\nb" read from 0, "a" is fed and 2 is returned; "b" waits until its newline arrives.
        long size = Files.size(f), complete = start;
        if (size <= start) return complete;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(f))) {
            in.skipNBytes(start);
            long offset = start;
            int b;
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            while ((b = in.read()) != -1) {
                offset++;
                if (b == '\n') {
                    RawLine.Line parsed = RawLine.parse(line.toString(StandardCharsets.UTF_8));
                    if (parsed != null) sink.accept(parsed);
                    line.reset();
                    complete = offset;
                } else
                    line.write(b);
            }
        }
        return complete;
    }

    /** The journal as it stands (or .prev); lines that do not parse are skipped. */
    private static void requests(Path f, List<RawLine.Request> out) throws IOException {
        if (!Files.isRegularFile(f)) return;
        for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            RawLine.Request r = RawLine.parseRequest(l);
            if (r != null) out.add(r);
        }
    }

    private TreeMap<String, Path> rawFiles() throws IOException {
        TreeMap<String, Path> out = new TreeMap<>();
        // A raw folder that is a symlink counts as empty.
        if (!Files.isDirectory(raw(), LinkOption.NOFOLLOW_LINKS)) return out;
        try (Stream<Path> s = Files.list(raw())) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Matcher m = RAW.matcher(f.getFileName().toString());
                if (m.matches() && Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) out.put(m.group(1), f);
            }
        }
        return out;
    }

    /** Delete raw files at least three days old that both the new and the previous snapshot have
        folded to their full size. A file missing from either counts as -1, so it is kept. */
    private void pruneFolded(LocalDate today, Map<String, Long> folded, Map<String, Long> foldedBefore) throws IOException {
        // Names at or before today minus 3 are eligible; with today on day 10, files of day 7 and
        // earlier. Both offsets must match because a recompute restarts from the .prev offsets,
        // and a file only the new snapshot covers would still be needed then.
        String keep = today.minusDays(3).toString();
        for (Map.Entry<String, Path> e : rawFiles().entrySet()) {
            if (e.getKey().compareTo(keep) > 0) continue;
            long size = Files.size(e.getValue());
            if (folded.getOrDefault(e.getKey(), -1L) == size && foldedBefore.getOrDefault(e.getKey(), -1L) == size)
                Files.delete(e.getValue());
        }
    }

    /** Delete raw files a week old, snapshots and request journals untouched for forgetAfterDays,
        dated outputs beyond their windows, and a preview older than fourteen days. */
    void sweepAged(LocalDate today, int forgetAfterDays) throws IOException {
        /* Nothing to sweep before construction has written anything; the folder is never created here. */
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
        int rawDeleted = 0, otherDeleted = 0;
        String keep = today.minusDays(7).toString();
        for (Map.Entry<String, Path> e : rawFiles().entrySet())
            if (e.getKey().compareTo(keep) <= 0) {
                Files.delete(e.getValue());
                rawDeleted++;
            }
        // Snapshots and journals age by last-modified time, not by the date in their name.
        FileTime cutoff = FileTime.from(Instant.now().minus(forgetAfterDays, ChronoUnit.DAYS));
        // players.json and players.prev.json are not in this list, so age never removes them here.
        for (String name : List.of("sites.json", "sites.prev.json", "requests.jsonl", "requests.prev.jsonl")) {
            Path f = file(name);
            if (!Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) continue;
            if (Files.getLastModifiedTime(f).compareTo(cutoff) > 0) continue;
            Files.delete(f);
            otherDeleted++;
            /* Without sites.json nothing is watched. */
            if (name.equals("sites.json")) watch = Map.of();
        }

        int gone =
                otherDeleted
                        + pruneDated(file("out"), today.minusDays(14))
                        + pruneDated(file("alerts"), today.minusDays(7));
        Path preview = file("out").resolve("preview.json");
        if (Files.isRegularFile(preview)
                && Files.getLastModifiedTime(preview).compareTo(FileTime.from(Instant.now().minus(14, ChronoUnit.DAYS))) <= 0) {
            Files.delete(preview);
            gone++;
        }
        if (rawDeleted + gone > 0) log.info("construction: age sweep removed "
                + rawDeleted + " raw file(s) and " + gone + " other file(s)");
        rawStats();
    }

    private static int pruneDated(Path dir, LocalDate keepAfter) throws IOException {
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return 0;
        int n = 0;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Matcher m = DATED.matcher(f.getFileName().toString());
                if (m.matches() && m.group(1).compareTo(keepAfter.toString()) < 0) {
                    Files.delete(f);
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * An IOException part way leaves the counts gathered up to that point.
     */
    void rawStats() {
        int c = 0;
        long b = 0;
        try {
            for (Path p : rawFiles().values()) {
                c++;
                b += Files.size(p);
            }
        } catch (IOException ignored) {}
        rawFiles = c;
        rawBytes = b;
    }

    // ---------- Module lifecycle ---------------------------------------------

    /** Player ids noticed in players.json or by a request still in the journals. Also seeds levels. */
    Set<UUID> loadNoticed() {
        Set<UUID> out = new HashSet<>();
        try {
            String raw = read(file("players.json"));
            // Unlike checkVersion, a file with no readable version (-1) is ignored here.
            if (raw != null && SiteIndex.version(raw) == 1) {
                Prefs p = Prefs.read(raw);
                for (Map.Entry<String, Prefs.P> e : p.players.entrySet())
                    if (e.getValue().noticed != null) out.add(UUID.fromString(e.getKey()));
                levels = levels(p);
            }
        } catch (IOException | RuntimeException e) {
            log.warning("construction: players.json unreadable (" + e.getClass().getSimpleName() + ")");
        }
        // .prev is read before the current journal, matching the order the fold reads them in.
        for (String f : List.of("requests.prev.jsonl", "requests.jsonl")) {
            List<RawLine.Request> rows = new ArrayList<>();
            try { requests(file(f), rows); } catch (IOException ignored) { /* advisory */ }
            for (RawLine.Request r : rows) if (r.op().equals("noticed")) out.add(r.player());
        }
        return out;
    }

    /** Rebuild the production watch from sites.json; empty when it is missing or of another version. */
    void loadWatch() throws IOException {
        String raw = read(file("sites.json"));
        watch = raw != null && SiteIndex.version(raw) == 1
                ? Production.watch(SiteIndex.read(raw))
                : Map.of();
    }

    /** Strip one player from every raw file, request journal and snapshot pair, then record the
        forget request. */
    void forget(UUID player) throws IOException {
        String id = player.toString();
        for (Path f : rawFiles().values()) blank(f, id, false);
        for (String f : List.of("requests.jsonl", "requests.prev.jsonl")) blank(file(f), id, true);
        forgetIn("sites.json", "players.json", id);
        forgetIn("sites.prev.json", "players.prev.json", id);
        /* The forget request is appended last. */
        appendRequest(RawLine.request(player, "forget", null, null, null, null));
        /* Built fresh because the map is read without a lock. */
        Map<String, List<String>> clear = new HashMap<>(status);
        clear.remove(id);
        status = Map.copyOf(clear);
        rawStats();
    }

    /** Strip the player from one snapshot pair; skipped when either file is of another version. */
    private void forgetIn(String siteName, String prefsName, String player) throws IOException {
        String rs = read(file(siteName)), rp = read(file(prefsName));
        // Unlike checkVersion, a file with no readable version (-1) also skips the pair. A missing
        // file stays missing, because only files that were read get written.
        if ((rs != null && SiteIndex.version(rs) != 1)
                || (rp != null && SiteIndex.version(rp) != 1))
            return;
        SiteIndex sites = rs == null ? new SiteIndex() : SiteIndex.read(rs);
        Prefs p = rp == null ? new Prefs() : Prefs.read(rp);
        Fold.forget(sites, p, player);
        if (rs != null) write(file(siteName), sites.write());
        if (rp != null) write(file(prefsName), p.write());
    }

    /* Blanks the player's lines in place with spaces, never removing them, so line count and
       byte offsets stay the same. */
    private static void blank(Path f, String id, boolean requests) throws IOException {
        if (!Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) return;
        String raw = Files.readString(f, StandardCharsets.UTF_8);
        if (!raw.contains(id)) return;
        String key = "\"by\":\"" + id + "\"";
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length();) {
            int nl = raw.indexOf('\n', i);
            int end = nl < 0 ? raw.length() : nl;
            String line = raw.substring(i, end);
            if (line.contains(id)) line = blankLine(line, id, key, requests);
            out.append(line);
            if (nl >= 0) out.append('\n');
            // This steps past the newline. Without one, i goes past the end and the loop stops, so
            // a trailing newline is never followed by an extra empty line.
            i = end + 1;
        }
        write(f, out.toString());
    }

    /**
     * For the by-field the key is 6 + 36 + 1 = 43 characters and "\"by\":null" is 9, so 34 spaces
     * of padding follow.
     */
    private static String blankLine(String line, String id, String key, boolean requests) {
        try {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            String p = o.has("p") && o.get("p").isJsonPrimitive() ? o.get("p").getAsString() : null;
            // In a journal only the player's own requests are blanked, and "noticed" ones are
            // kept.
            if (requests) return id.equals(p) && !"noticed".equals(str(o, "op")) ? spaces(line) : line;
            // A "p" line of the player is blanked whole; an "x" line only loses its by-field; any
            // other line that mentions the id stays as it is.
            if ("p".equals(str(o, "k")) && id.equals(p)) return spaces(line);
            /* Only the quoted by-field is replaced, padded to keep the line length. */
            return "x".equals(str(o, "k")) && line.contains(key)
                    ? line.replace(key, "\"by\":null" + " ".repeat(key.length() - "\"by\":null".length()))
                    : line;
        } catch (RuntimeException e) {
            return spaces(line); // an unparseable line is blanked whole
        }
    }

    /** A wholly blanked line keeps its UTF-8 byte length, so later byte offsets hold. */
    private static String spaces(String line) {
        return " ".repeat(line.getBytes(StandardCharsets.UTF_8).length);
    }

    private static String str(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Delete the raw files, the site snapshots and the request journals. */
    void reset() throws IOException {
        for (Path f : rawFiles().values()) Files.delete(f);
        for (String f : List.of("sites.json", "sites.prev.json", "requests.jsonl", "requests.prev.jsonl"))
            Files.deleteIfExists(file(f));
        watch = Map.of();
        status = Map.of();
        sites = 0;
        rawStats();
    }

    /** Clear a landmark name from the site snapshots and blank the name and sign requests for it.
        Returns how many were cleared in sites.json and the request journals. Raw lines are left in
        place. */
    int clearName(String oldName) throws IOException {
        int n = 0;
        for (String f : List.of("sites.json", "sites.prev.json")) {
            String raw = read(file(f));
            if (raw == null || SiteIndex.version(raw) != 1) continue;
            SiteIndex sites = SiteIndex.read(raw);
            int changed = 0;
            for (SiteIndex.Site s : sites.sites.values()) {
                if (s.name != null && s.name.equalsIgnoreCase(oldName)) {
                    s.name = s.nameBy = s.nameFrom = null;
                    changed++;
                }
            }
            if (changed > 0) {
                write(file(f), sites.write());
            }
            if (f.equals("sites.json")) {
                n += changed;
            }
        }
        for (String f : List.of("requests.jsonl", "requests.prev.jsonl")) {
            Path rp = file(f);
            if (!Files.isRegularFile(rp)) continue;
            List<String> kept = new ArrayList<>();
            boolean changed = false;
            for (String line : Files.readAllLines(rp, StandardCharsets.UTF_8)) {
                RawLine.Request r = RawLine.parseRequest(line);
                if (r != null
                        && (r.op().equals("name") || r.op().equals("sign"))
                        && r.value() != null
                        && r.value().strip().replaceAll("\\s+", " ").equalsIgnoreCase(oldName)) {
                    changed = true;
                    n++;
                    kept.add(" ".repeat(line.length())); // blanked in place, keeping line positions
                } else {
                    kept.add(line);
                }
            }
            if (changed) {
                // Lines are rejoined with LF plus a final LF, so a journal that had no trailing
                // newline gains one.
                write(rp, String.join("\n", kept) + "\n");
            }
        }
        return n;
    }

    /**
     * Returns null for a missing file, a directory or a symlink.
     */
    private static String read(Path f) throws IOException {
        return Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS) ? Files.readString(f, StandardCharsets.UTF_8) : null;
    }

    /** Writes through "name.new", so a crash mid-write leaves the old file whole. */
    static void write(Path p, String content) throws IOException {
        Path tmp = p.resolveSibling(p.getFileName() + ".new");
        Files.writeString(tmp, content, StandardCharsets.UTF_8, CREATE, TRUNCATE_EXISTING);
        // Permissions are set on the temporary file before the move, so the final name never
        // carries the default ones.
        Housekeeping.privateFile(tmp);
        Files.move(tmp, p, REPLACE_EXISTING, ATOMIC_MOVE);
    }

    /** Copies current over prev, or removes prev when there is no current. */
    private static void copyOrDelete(Path current, Path prev) throws IOException {
        if (Files.isRegularFile(current)) {
            Files.copy(current, prev, REPLACE_EXISTING);
            Housekeeping.privateFile(prev);
        } else {
            Files.deleteIfExists(prev);
        }
    }

    /** Input to one fold. date is the edition being folded; today drives the age sweep and pruning. */
    record Job(LocalDate date, boolean publish, Settings.Construction c,
               Set<String> hidden, Map<String, Integer> keyInfo, LocalDate today, AtomicInteger state,
                Map<String, Long> slimeSeeds, Map<Integer, KindDesk.Ask> ai, List<KindDesk.Card> cards,
                Map<String, List<String>> mobAdds) {
        /**
         * The short form has no slime seeds and no asks, and cards is null, so it never makes a
         * card collection pass.
         */
        Job(LocalDate date, boolean publish, Settings.Construction c,
            Set<String> hidden, Map<String, Integer> keyInfo, LocalDate today, AtomicInteger state) {
            this(date, publish, c, hidden, keyInfo, today, state, Map.of(), Map.of(), null, Map.of());
        }
    }
    /** Skips the construction section with a short reason; carries no stack trace. */
    static final class Skip extends Exception {
        /**
         * Suppression and stack trace capture are turned off; only the message is carried.
         */
        Skip(String why) { super(why, null, false, false); }
    }
}
