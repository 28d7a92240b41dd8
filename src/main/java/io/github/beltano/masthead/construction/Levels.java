package io.github.beltano.masthead.construction;

import io.github.beltano.masthead.config.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiPredicate;

/** Per-player construction sharing levels. */
public final class Levels {
    private Levels() {}

    /** A player's level: explicit setting, else `public` if opted in, else the default level. */
    static String level(String explicit, String name, Settings.Construction cfg) {
        // An explicit level wins even over an opt-in.
        if (explicit != null) return explicit;
        if (name != null)
            for (var optedIn : cfg.optedIn()) if (optedIn.equalsIgnoreCase(name)) return "public";
        return cfg.defaultLevel();
    }

    /**
     * Whether a player may be named: they must have an entry in the saved prefs, have noticed them,
     * and be at the {@code public} level.
     */
    public static BiPredicate<String, String> nameable(Path outdir, Settings.Construction cfg) {
        return nameable(outdir, cfg, null);
    }

    /**
     * As above, as of the covered day: with {@code yesterday} given, the notice must date from
     * before it, as the Projector's credits require.
     */
    public static BiPredicate<String, String> nameable(Path outdir, Settings.Construction cfg, String yesterday) {
        Prefs prefs;
        try {
            // A missing file throws an IOException here, so it counts as unreadable.
            prefs = Prefs.read(Files.readString(outdir.resolve("construction").resolve("players.json"),
                    StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException broken) {
            return (site, name) -> false; // unreadable prefs: nobody is nameable
        }
        // The prefs are read once, when the predicate is made. Later changes to the file are not
        // seen.
        return (site, name) -> {
            // A null site is never nameable. name is used only for the opt-in check.
            var p = site == null ? null : prefs.players.get(site);
            return p != null && p.noticed != null && (yesterday == null || p.noticed.compareTo(yesterday) < 0)
                    && "public".equals(level(p.level, name, cfg));
        };
    }
}
