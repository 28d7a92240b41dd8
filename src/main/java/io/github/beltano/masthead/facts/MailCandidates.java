/*
 * Gathers the mailbag candidates for an edition from the letters the Mailroom stores in
 * mailroom/<date>.jsonl. The editor desk's own reader, MailDesk.candidates, picks the last few days'
 * letters by players on the roster, one per author and kind, skipping ids already ruled on
 * (mailbag-done.txt). Letters the desk could not rule on are carried (mailbag-carry.txt) and come
 * first, even once they are older than the desk's window. A same-day re-run sees again the letters
 * that day's saved ruling (desk/<date>.json) names, so the edition job can reuse that ruling.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.edition.MailDesk;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/** The letters and tips the editor desk sees for one edition. */
final class MailCandidates {

    /** A mail id: its day, then eight hex digits. */
    private static final Pattern ID = Pattern.compile("\\d{4}-\\d\\d-\\d\\d-[0-9a-f]{8}");

    private MailCandidates() {}

    /** Candidates as MailDesk reads them: {id, from, kind, text, wb?}, oldest first, capped. */
    static JsonArray read(Path dataFolder, LocalDate edition, Set<String> players) {
        Path mail = dataFolder.resolve("mailroom");
        Path done = dataFolder.resolve("mailbag-done.txt");
        // The ids that day's saved ruling names stay candidates, so a same-day re-run can reuse it.
        String ruling = Py.readCapped(dataFolder.resolve("desk").resolve(edition + ".json"), 1 << 20);
        List<String> again = ruling == null ? List.of()
                : ID.matcher(ruling).results().map(MatchResult::group).toList();
        // Carried ids are whitespace-separated, dated first, and sort oldest first.
        TreeSet<String> carried = new TreeSet<>();
        String carry = Py.readCapped(dataFolder.resolve("mailbag-carry.txt"), 1 << 20);
        if (carry != null) {
            for (String id : carry.split("\\s+")) {
                if (ID.matcher(id).matches()) carried.add(id);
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
            for (JsonElement c : MailDesk.candidates(mail, done, date, players, again)) {
                if (carried.contains(c.getAsJsonObject().get("id").getAsString())) add(out, slots, c.getAsJsonObject());
            }
        }
        for (JsonElement c : MailDesk.candidates(mail, done, edition, players, again)) add(out, slots, c.getAsJsonObject());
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
