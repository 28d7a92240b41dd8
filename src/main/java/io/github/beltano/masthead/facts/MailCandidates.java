/*
 * Gathers the mailbag candidates for an edition from the letters the Mailroom stores in
 * mailroom/<date>.jsonl. The editor desk's own reader, MailDesk.candidates, picks the last few days'
 * letters by players on the roster, one per author and kind, skipping ids already ruled on
 * (mailbag-done.txt). Letters the desk could not rule on are carried (mailbag-carry.txt) and come
 * first, even once they are older than the desk's window. A same-day re-run sees again the letters
 * that day's saved ruling (desk/<date>.json) covers, so the edition job can reuse that ruling.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.edition.MailDesk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/** The letters and tips the editor desk sees for one edition. */
final class MailCandidates {

    private MailCandidates() {}

    /** Candidates as MailDesk reads them: {id, from, kind, text, wb?}, oldest first, capped. */
    static JsonArray read(Path dataFolder, LocalDate edition, Set<String> players) {
        Path done = dataFolder.resolve("mailbag-done.txt");
        String ruling = Py.readCapped(dataFolder.resolve("desk").resolve(edition + ".json"), 1 << 20);
        String had = Py.readCapped(done, 1 << 20);
        if (ruling == null || had == null) return read(dataFolder, edition, players, done);
        // The desk reads the done ids from a file: it gets a copy without the ones the ruling names.
        Path left = null;
        try {
            left = Files.createTempFile("mailbag-done", ".txt");
            Files.writeString(left, String.join("\n", Arrays.stream(had.split("\\s+"))
                    .filter(id -> !ruling.contains(id)).toList()));
            return read(dataFolder, edition, players, left);
        } catch (IOException e) {
            return read(dataFolder, edition, players, done);
        } finally {
            if (left != null) left.toFile().delete();
        }
    }

    private static JsonArray read(Path dataFolder, LocalDate edition, Set<String> players, Path done) {
        Path mail = dataFolder.resolve("mailroom");
        // Carried ids are whitespace-separated, dated first, and sort oldest first.
        TreeSet<String> carried = new TreeSet<>();
        String carry = Py.readCapped(dataFolder.resolve("mailbag-carry.txt"), 1 << 20);
        if (carry != null) {
            for (String id : carry.split("\\s+")) {
                if (id.matches("\\d{4}-\\d\\d-\\d\\d-[0-9a-f]{8}")) carried.add(id);
            }
        }
        JsonArray out = new JsonArray();
        Set<String> slots = new HashSet<>();
        String window = edition.minusDays(MailDesk.MAIL_DAYS - 1).toString();
        // Carried letters from before the window are looked up in their own day's candidates; the
        // window's own letters come with the edition day's read below.
        for (String day : new TreeSet<>(carried.stream().map(id -> id.substring(0, 10))
                .filter(day -> day.compareTo(window) < 0).toList())) {
            LocalDate date;
            try {
                date = LocalDate.parse(day);
            } catch (RuntimeException bad) {
                continue;
            }
            for (JsonElement c : MailDesk.candidates(mail, done, date, players)) {
                if (carried.contains(c.getAsJsonObject().get("id").getAsString())) add(out, slots, c.getAsJsonObject());
            }
        }
        for (JsonElement c : MailDesk.candidates(mail, done, edition, players)) add(out, slots, c.getAsJsonObject());
        return out;
    }

    /** Adds a candidate unless its author already has one of that kind or the list is full. */
    private static void add(JsonArray out, Set<String> slots, JsonObject c) {
        if (out.size() < MailDesk.MAX_CANDIDATES
                && slots.add(c.get("from").getAsString() + "\u0000" + c.get("kind").getAsString())) {
            out.add(c);
        }
    }
}
