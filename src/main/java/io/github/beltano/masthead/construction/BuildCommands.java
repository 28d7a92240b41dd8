/*
 * Turns a player's /news build subcommands into requests filed with Construction, after checking
 * the feature switch, the hide list and a three-second per-player cooldown. Per-player state is
 * kept in three maps keyed by UUID: the last accepted command time, a pending forget prompt, and
 * the privacy level last typed. Once a level is typed, it takes precedence over what Construction
 * reports in the status line. Site actions attach the player's world and a cube key built from
 * block coordinates divided by four, unless the game mode or vanish status rules the position out.
 * Proposed build names are checked against hidden, online and cached offline player names, and tab
 * completion covers the same subcommands, including multi-word kinds.
 */
package io.github.beltano.masthead.construction;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.game.KnownNames;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * The owner's {@code /news build} family. Every action is handed to
 * {@link Construction} as a {@link RawLine} request.
 *
 * <p>Abuse rules live here, and are small and explicit: a cooldown on every
 * command, a 60-second confirmation gate on {@code forget}, and a "type one of"
 * gate on {@code kind}.
 */
final class BuildCommands {

    /** The subcommands, for tab completion. */
    static final List<String> SUBS = List.of("private", "public", "secret",
        "unsecret", "name", "kind", "done", "forget");

    private static void say(Player p, String text) {
        p.sendMessage(Component.text(text, NamedTextColor.GOLD));
    }

    private final Construction construction;
    /**
     * Each accepted command stamps its time here before the subcommand is checked, so a refused
     * name or unknown subcommand still starts the wait.
     */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /**
     * Holds the time of an unconfirmed forget prompt; any later forget removes it, so a prompt can
     * be confirmed at most once.
     */
    private final Map<UUID, Long> forgetAsked = new HashMap<>();

    /** What a player last asked for, for the status line. */
    private final Map<UUID, String> typedLevel = new HashMap<>();

    /** Known offline player names, for the name check. */
    Supplier<Collection<String>> offline;

    /**
     * Snapshot of offline names and the millisecond time it was loaded; both are null or zero
     * until the first name check.
     */
    private Set<String> offlineCache;
    private long offlineAt;

    BuildCommands(Construction construction) {
        this.construction = construction;
        // The default source asks KnownNames on each reload; the field is package-visible, so it
        // can be swapped for another supplier.
        this.offline = () -> KnownNames.get(construction.plugin());
    }

    void command(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return;
        }
        Settings s = construction.settings();
        if (!s.features().construction()) {
            say(p, "Construction news is off on this server.");
            return;
        }
        // Only the player's name is lower-cased before the lookup, so a match depends on the set
        // passed in holding lower-case names.
        if (neverRecorded(Construction.lower(s.privacy().hidePlayers()), p.getName())) {
            say(p, "Your builds are never in this paper.");
            return;
        }
        UUID uuid = p.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = cooldown.get(uuid);
        // A rejected command returns before the stamp is updated. For example, a command at 10000
        // ms is accepted, a retry at 12500 ms is refused, and a retry at 13000 ms is accepted.
        if (last != null && now - last < 3000) {
            say(p, "Slow down. Try /news build again in a few seconds.");
            return;
        }
        cooldown.put(uuid, now);
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        // Joins the remaining arguments with single spaces. For example, args ["kind","a","b"]
        // give rest "a b".
        String rest = args.length > 1
            ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).strip() : "";
        switch (sub) {
            case "" -> status(p, s);
            case "private" -> {
                level(p, "private");
                say(p, "Done. The paper won't describe your builds."
                    + " Shared builds you helped on are left out too.");
            }
            case "public" -> {
                level(p, "public");
                say(p, "Done. The paper may describe your builds (never where).");
            }
            case "secret" -> {
                site(p, "secret", null);
                say(p, "Got it. The paper won't mention that build.");
            }
            case "unsecret" -> {
                site(p, "unsecret", null);
                say(p, "That build can be in the paper again.");
            }
            case "done" -> {
                site(p, "done", null);
                say(p, "Ribbon cutting scheduled. Someone find the big scissors.");
            }
            case "kind" -> {
                // Spaces become underscores to match the stored kind keys, so "a b" is looked up
                // as "a_b". The word clear is accepted besides the keys.
                String word = rest.toLowerCase(Locale.ROOT).replace(' ', '_');
                if (word.equals("clear") || Kinds.ALL.contains(word)) {
                    site(p, "kind", word);
                    say(p, word.equals("clear")
                        ? "Filed. The Commission goes back to guessing."
                        : "Filed. The Commission will stop guessing.");
                } else {
                    say(p, "Kinds: " + String.join(", ", kindWords()) + ", or clear.");
                }
            }
            case "name" -> {
                // Clear is handled before the name rules, so it works even when names are
                // disabled.
                if (rest.equalsIgnoreCase("clear")) {
                    site(p, "name_clear", null);
                    say(p, "Filed. If you helped build it, its name comes off"
                        + " at the next paper.");
                    return;
                }
                // With names turned off in settings, name stays null and every name is refused. A
                // null result from the check is likewise treated as a refusal.
                String name = s.construction().names()
                    ? NameRules.check(rest, knownNames(s), "clean") : null;
                if (name == null) {
                    say(p, "That name can't be used.");
                    return;
                }
                site(p, "name", name);
                say(p, "Name filed. The Commission will review the paperwork.");
            }
            case "forget" -> { // confirmation gate: a second "confirm" within 60 seconds
                // Removing first means an expired or consumed prompt never lingers. For example,
                // forget at 0 and confirm at 45000 erase the records, while confirm at 61000 only
                // starts a fresh prompt.
                Long asked = forgetAsked.remove(uuid);
                if (rest.equalsIgnoreCase("confirm") && asked != null
                    && now - asked <= 60000) {
                    // Recording private here makes the status line show private and skip the
                    // status lines at once.
                    typedLevel.put(uuid, "private");
                    construction.forget(uuid);
                    say(p, "Done. Note: the paper can no longer tell if someone"
                        + " breaks those builds.");
                } else {
                    forgetAsked.put(uuid, now);
                    say(p, "This erases your building records and makes your"
                        + " builds private. Type /news build forget confirm"
                        + " within 60 seconds.");
                }
            }
            default -> say(p, "/news build [private | public | secret | unsecret"
                + " | name <name> | name clear | kind <kind> | done | forget]");
        }
    }

    // ---- helpers ----

    private void status(Player p, Settings s) {
        UUID uuid = p.getUniqueId();
        // A level typed since this object was created wins; Construction's stored level is only
        // the fallback.
        say(p, "Your builds: "
            + typedLevel.getOrDefault(uuid, construction.level(uuid, p.getName())) + "."
            + (construction.noticedOrSent(uuid)
                ? ""
                : " (The paper writes about nobody's builds until they have had the notice.)"));
        // A typed private level hides the lines entirely, without asking Construction.
        List<String> lines = "private".equals(typedLevel.get(uuid))
            ? List.<String>of()
            : construction.statusLines(uuid);
        if (lines.isEmpty()) {
            say(p, "Nothing about your builds is in line for the paper.");
        } else {
            lines.forEach(line -> say(p, line));
        }
        say(p, "A build nobody builds on for "
            + s.construction().forgetAfterDays() + " days is forgotten;"
            + " after that the paper can't tell if someone breaks it.");
    }

    private void level(Player p, String lvl) {
        typedLevel.put(p.getUniqueId(), lvl);
        // Level requests carry no world, cube or value.
        construction.request(RawLine.request(p.getUniqueId(), lvl, null, null, null, null));
    }

    /**
     * Files an action against the cube the player stands in. Outside survival
     * and adventure, or while vanished, the position is left out.
     */
    private void site(Player p, String action, String value) {
        boolean vanished = false;
        if (p.hasMetadata("vanished")) {
            // Any true value among the vanished metadata entries counts as vanished.
            for (MetadataValue v : p.getMetadata("vanished")) {
                if (v.asBoolean()) {
                    vanished = true;
                }
            }
        }
        // The action is still filed, only without world and cube.
        if (!positionOk(p.getGameMode(), vanished)) {
            construction.request(RawLine.request(p.getUniqueId(), action, null, null, value, null));
            return;
        }
        Location l = p.getLocation();
        // An arithmetic shift by two floors toward negative infinity, so block x 7 gives 1 and
        // block x -1 gives -1, keeping each cube four blocks wide on both sides of zero.
        long cube = SiteIndex.cubeKey(l.getBlockX() >> 2, l.getBlockY() >> 2, l.getBlockZ() >> 2);
        construction.request(RawLine.request(p.getUniqueId(), action,
            l.getWorld().getUID(), cube, value, null));
    }

    /** The names a build name may not use: hidden, online and known offline players. */
    private Set<String> knownNames(Settings s) {
        // Copies the hide list, so adding online and offline names leaves the settings set
        // untouched.
        Set<String> names = new HashSet<>(s.privacy().hidePlayers());
        for (Player p : Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }
        names.addAll(offlineNames(System.currentTimeMillis()));
        return names;
    }

    /** The offline player names, cached for ten minutes and reloaded while empty. */
    Set<String> offlineNames(long now) {
        // An empty snapshot is reloaded on every call; otherwise reload happens once more than
        // 600000 ms have passed, e.g. at 600001 ms after the last load.
        if (offlineCache == null || offlineCache.isEmpty() || now - offlineAt > 600_000) {
            // Set.copyOf gives an unmodifiable snapshot in which duplicate names collapse.
            offlineCache = Set.copyOf(offline.get());
            offlineAt = now;
        }
        return offlineCache;
    }

    /** The kind keys as the owner types them, with spaces for underscores. */
    static List<String> kindWords() {
        // The reverse of the underscore mapping in command, so suggestions read as the owner would
        // type them.
        return Kinds.ALL.stream().map(w -> w.replace('_', ' ')).toList();
    }

    /** Whether a player name sits on the (lower-cased) hide list. */
    static boolean neverRecorded(Set<String> hidden, String playerName) {
        return hidden.contains(playerName.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether a position can carry a build. Only survival and adventure do,
     * and only while not vanished.
     */
    static boolean positionOk(GameMode mode, boolean vanished) {
        return (mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE) && !vanished;
    }

    // ---- tab completion ----

    List<String> tabComplete(String[] args) {
        if (args.length == 1) {
            // Case-insensitive prefix match of the first argument against the subcommand list.
            return SUBS.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("name")) {
            return "clear".startsWith(args[1].toLowerCase(Locale.ROOT)) ? List.of("clear") : List.of();
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("kind")) {
            // All words after kind are matched together, because kind words may contain spaces.
            String joined = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))
                .toLowerCase(Locale.ROOT);
            // The client replaces only the last argument, so each suggestion is cut at where that
            // argument starts. For example, args ["kind","a","b"] give joined "a b" and from 2, so
            // the candidate "a bc" is offered as "bc".
            int from = joined.length() - args[args.length - 1].toLowerCase(Locale.ROOT).length();
            return Stream.concat(kindWords().stream(), Stream.of("clear"))
                .filter(k -> k.startsWith(joined)).map(k -> k.substring(from)).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("forget")) {
            // Suggests the word confirm whenever it matches what has been typed so far.
            return "confirm".startsWith(args[1].toLowerCase(Locale.ROOT)) ? List.of("confirm") : List.of();
        }
        return List.of();
    }
}
