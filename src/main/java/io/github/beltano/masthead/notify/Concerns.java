package io.github.beltano.masthead.notify;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Worried letters, pushed to the owner once each and never printed.
 *
 * <p>On disk, under the data folder: {@code concern/<id>.json} keeps each reported letter for
 * seven days (the edition's tidy-up prunes it); {@code concern-outbox/<id>.json} holds a push
 * that failed until a retry gets it through; {@code concern-sent.txt} lists the ids pushed.
 * Each file is written whole in {@code concern-new/} and then moved into place. Letter text and
 * names never reach the log.
 */
public final class Concerns {

    /** A worried letter: its mailroom id ({@code YYYY-MM-DD-xxxxxxxx}), writer, why, and words. */
    public record Letter(String id, String name, String note, String text) {}

    /** The letter ids, as the files are named and the day-file pruning recognises them. */
    private static final String ID = "\\d{4}-\\d\\d-\\d\\d-[0-9a-f]{8,}";
    /** Days of letters recentNames looks back over, and of ids concern-sent.txt keeps. */
    static final int DAYS = 7;

    private final Path root;
    private final Logger log;
    private final Function<Settings.Alerts, ? extends Push> pushes;
    /** Queued pushes; read on the main thread without waiting for a push in progress. */
    private volatile int waiting;

    public Concerns(Path dataFolder, Logger log, Function<Settings.Alerts, ? extends Push> pushes) {
        this.root = dataFolder;
        this.log = log;
        this.pushes = pushes;
        // The queue outlives a restart; its count is taken from disk once here.
        waiting = ids(root.resolve("concern-outbox")).size();
    }

    /**
     * Keep a worried letter and push it to the owner, once per letter id however often it is
     * reported. A failed push is queued for {@link #retry}; with no ntfy or Discord channel the
     * letter is only kept.
     */
    public synchronized void report(Settings settings, Letter letter) {
        try {
            if (Files.exists(root.resolve("concern").resolve(letter.id() + ".json"))) return;
            JsonObject record = new JsonObject();
            record.addProperty("id", letter.id());
            record.addProperty("name", letter.name() == null ? "" : letter.name());
            record.addProperty("note", letter.note() == null ? "" : letter.note());
            record.addProperty("text", letter.text() == null ? "" : letter.text());
            put("concern", letter.id(), record.toString());
            Push push = pushes.apply(settings.alerts());
            if (!(push.hasNtfy() || push.hasDiscord())) return;
            if (send(push, settings, record)) sent(letter.id());
            else {
                put("concern-outbox", letter.id(), record.toString());
                waiting = ids(root.resolve("concern-outbox")).size();
                log.warning("A worried-letter alert could not be sent; it waits for the next try.");
            }
        } catch (IOException | RuntimeException e) {
            log.warning("worried letter: " + e.getClass().getSimpleName());
        }
    }

    /** The number of alerts waiting to be sent. */
    public int waiting() { return waiting; }

    /** Try the queued alerts again through the current channels; the first failure stops the round. */
    public synchronized void retry(Settings settings) {
        Path outbox = root.resolve("concern-outbox");
        try {
            Push push = pushes.apply(settings.alerts());
            if (!(push.hasNtfy() || push.hasDiscord())) return;
            Set<String> done = sentIds();
            for (String id : ids(outbox)) {
                Path file = outbox.resolve(id + ".json");
                // One already pushed (a stop between push and clean-up) is not pushed again.
                if (!done.contains(id)) {
                    if (!send(push, settings, JsonParser.parseString(Files.readString(file)).getAsJsonObject())) break;
                    sent(id);
                }
                Files.deleteIfExists(file);
            }
        } catch (IOException | RuntimeException e) {
            log.warning("worried-letter retry: " + e.getClass().getSimpleName());
        }
        waiting = ids(outbox).size();
    }

    /** Names on the letters reported from seven days before {@code today} on, each once. */
    public List<String> recentNames(LocalDate today) {
        String cutoff = today.minusDays(DAYS).toString();
        Set<String> names = new LinkedHashSet<>();
        Path dir = root.resolve("concern");
        for (String id : ids(dir)) {
            if (id.substring(0, 10).compareTo(cutoff) < 0) continue;
            try {
                JsonObject record = JsonParser.parseString(Files.readString(dir.resolve(id + ".json"))).getAsJsonObject();
                String name = safeName(record.has("name") ? record.get("name").getAsString() : "");
                if (!name.isEmpty()) names.add(name);
            } catch (IOException | RuntimeException e) {
                // an unreadable record names no one
            }
        }
        return new ArrayList<>(names);
    }

    /** A player name as shown in status and pushes: name characters only, at most 17. */
    public static String safeName(String name) {
        String safe = name == null ? "" : name.replaceAll("[^.A-Za-z0-9_]", "");
        return safe.length() > 17 ? safe.substring(0, 17) : safe;
    }

    /** True when no push channel carries the names, so they are shown only in game. */
    public static boolean namesInGame(Settings.Alerts alerts) {
        return !(alerts.ntfyOk() || alerts.discordOk());
    }

    private static boolean send(Push push, Settings settings, JsonObject record) {
        String name = safeName(record.get("name").getAsString());
        return push.send(settings.paper().name() + ": a worried letter",
                (name.isEmpty() ? "A player" : name) + " wrote (" + record.get("note").getAsString() + "):\n\""
                        + record.get("text").getAsString() + "\"\nIt won't be printed.",
                "high", List.of("warning"));
    }

    /** Write one file whole: staged private in concern-new, then moved into its folder. */
    private void put(String folder, String id, String json) throws IOException {
        Path staging = root.resolve("concern-new");
        Path dir = root.resolve(folder);
        Housekeeping.createPrivateDirs(staging);
        Housekeeping.createPrivateDirs(dir);
        Housekeeping.writePrivate(staging.resolve(id + ".json"), json);
        Files.move(staging.resolve(id + ".json"), dir.resolve(id + ".json"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Record a pushed id; ids older than seven days are dropped as the file is rewritten. */
    private void sent(String id) throws IOException {
        String cutoff = LocalDate.now().minusDays(DAYS).toString();
        List<String> keep = new ArrayList<>();
        for (String old : sentIds()) if (old.substring(0, 10).compareTo(cutoff) >= 0) keep.add(old);
        keep.add(id);
        Housekeeping.writePrivate(root.resolve("concern-sent.txt"), String.join("\n", keep) + "\n");
    }

    private Set<String> sentIds() throws IOException {
        Path file = root.resolve("concern-sent.txt");
        Set<String> ids = new LinkedHashSet<>();
        if (!Files.isRegularFile(file)) return ids;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) if (line.strip().matches(ID)) ids.add(line.strip());
        return ids;
    }

    /** The letter ids of a folder's {@code <id>.json} files, in name order (oldest day first). */
    private static List<String> ids(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.matches(ID + "\\.json"))
                    .map(name -> name.substring(0, name.length() - 5))
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
