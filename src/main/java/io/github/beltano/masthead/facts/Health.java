/*
 * Builds the "server" section of the facts: the TPS samples Recorder writes once a minute to
 * health/<date>.jsonl, averaged over the edition's window with their lowest value, plus the
 * figures of the owner's extra health file when one is configured, and the Paper build.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Server health over one edition's window. */
final class Health {

    private Health() {}

    /**
     * The "server" section: tps_avg and tps_min (one decimal) when the window holds any sample, the
     * extra file's figures, and paper_build when the build string is known. Empty when none of them
     * is there.
     */
    static JsonObject read(Path dataFolder, LocalDate edition, long tStart, long tEnd,
                           Path extraFile, String paperBuild) {
        JsonObject server = new JsonObject();
        double sum = 0, min = Double.MAX_VALUE;
        int samples = 0;
        // Files are dated by when Recorder wrote them, so the day before and after are read too and
        // every sample is judged by its own time.
        for (LocalDate d : List.of(edition.minusDays(1), edition, edition.plusDays(1))) {
            for (String line : Py.lines(dataFolder.resolve("health").resolve(d + ".jsonl"), 8 << 20, 20_000)) {
                JsonElement raw = Py.parse(line);
                if (raw == null || !raw.isJsonObject()) continue;
                Double t = FactsBuilder.dbl(raw.getAsJsonObject().get("t"));
                Double tps = FactsBuilder.dbl(raw.getAsJsonObject().get("tps"));
                // The window is half-open, as for the events.
                if (t == null || tps == null || !(tStart <= t && t < tEnd)) continue;
                sum += tps;
                min = Math.min(min, tps);
                samples++;
            }
        }
        if (samples > 0) {
            server.addProperty("tps_avg", Py.round1(sum / samples));
            server.addProperty("tps_min", Py.round1(min));
        }
        if (paperBuild != null && !paperBuild.isBlank()) server.addProperty("paper_build", paperBuild);
        // The extra file is a JSON object of more figures (a backup line, sizes); the keys above
        // keep their values. A missing or unreadable file adds nothing.
        String extra = extraFile == null ? null : Py.readCapped(extraFile, 64 << 10);
        JsonElement figures = extra == null ? null : Py.parse(extra);
        if (figures != null && figures.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : figures.getAsJsonObject().entrySet()) {
                if (!server.has(e.getKey())) server.add(e.getKey(), e.getValue());
            }
        }
        return server;
    }
}
