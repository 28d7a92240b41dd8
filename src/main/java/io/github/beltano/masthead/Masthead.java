/*
 * Runs a daily newspaper plugin on a Paper server. onLoad checks for the Paper API; onEnable then
 * loads config.yml merged with state.yml overrides and, only when that works, start builds the
 * recorder, blotter, mailroom, in-game command handler, edition job and construction news in that
 * order and sets up its timers. A 30-second timer, maybeRunEdition, reads state.yml and in-memory
 * counters to decide on a counted try, a plain fallback or a final failure notice. runEdition
 * allows one edition at a time through the running flag and hands the work to an async task.
 * /masthead subcommands go through admin, and the settings field is replaced whole by reload,
 * rehide and construction pause.
 */
package io.github.beltano.masthead;

import io.github.beltano.masthead.collect.Blotter;
import io.github.beltano.masthead.collect.Recorder;
import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.construction.Construction;
import io.github.beltano.masthead.game.InGame;
import io.github.beltano.masthead.game.KnownNames;
import io.github.beltano.masthead.game.LetterLogFilter;
import io.github.beltano.masthead.game.Mailroom;
import io.github.beltano.masthead.notify.Concerns;
import io.github.beltano.masthead.notify.Notifier;
import io.github.beltano.masthead.pipeline.EditionJob;
import io.github.beltano.masthead.pipeline.Housekeeping;
import io.github.beltano.masthead.pipeline.State;
import io.github.beltano.masthead.writer.ExchangeWriter;
import io.github.beltano.masthead.writer.Spend;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point: loads the settings, wires the recorder, commands, edition job and
 *  construction news, and runs the daily edition with catch-up tries. The settings field is
 *  volatile so a /masthead reload swaps it whole; readers take one snapshot and keep it. */
public final class Masthead extends JavaPlugin {
    /**
     * Returns whichever snapshot is current at the moment of the call, so a caller that reads it
     * twice may get two different objects across a reload.
     */
    public Settings settings() { return settings; }

    /**
     * Starts as the built-in defaults, so code that reads settings before loadSettings has run, or
     * after a broken boot, gets a complete object. loadSettings, rehide and construction pause
     * replace it.
     */
    private volatile Settings settings = Settings.defaults();
    /// What config.yml says on its own, without the state.yml overrides; set on every load.
    private volatile Settings loaded = Settings.defaults();
    /**
     * Problems that SettingsLoader.load reported during the latest load. The list is cleared at
     * the start of each load, counted in the ready line and listed by reload and status.
     */
    private final List<String> configProblems = new ArrayList<>();
    /// Filled when config.yml can't be read or isn't valid YAML; empty means the file is fine.
    private volatile String configBroken = "";
    /**
     * The components below are created only in start, so they stay null while a broken config
     * keeps the plugin idle.
     */
    private Recorder recorder;
    /**
     * Stays null when features.blotter is off, and every use checks for null first.
     */
    private Blotter blotter;
    /**
     * Built in start and handed to InGame; status reads its held alerts.
     */
    private Mailroom mailroom;
    /**
     * Created in start; it also receives the construction object once that exists.
     */
    private InGame game;
    /**
     * Null until start runs. admin and brokenLine test it to tell whether the plugin has started.
     */
    private EditionJob job;
    /**
     * Created after the job and handed to both the game and the job. reload and rehide push new
     * settings into it through apply.
     */
    private Construction construction;
    /**
     * The queue of worried-letter alerts. It is shared with the mailroom and the edition job and
     * is retried from two places in start.
     */
    private Concerns concerns;
    // the log filter that hides letter and news command lines; removed again on disable
    private Object letterLogFilter;

    // One edition at a time; touched from the catch-up timer, /masthead now and the async run itself.
    private final AtomicBoolean running = new AtomicBoolean();
    /// In-memory copy of today's edition tries, in case state.yml could not be saved.
    private String memTryDate = "";
    /**
     * Count of counted tries started today as this process knows it. maybeRunEdition compares it
     * with state.yml's edition-attempts and uses the larger one.
     */
    private int memTries;
    /**
     * Epoch seconds of the latest try's start, replaced by its failure time when the try fails.
     */
    private long memTryAt;
    /// The day whose paper was published in this process.
    private volatile String memDoneDate = "";
    /// The last day whose final failure was told; the catch-up check runs often and must not
    /// tell the owner again on every pass.
    private volatile String memToldDate = "";
    /// What {@link #start} booted with: restart-needed lines diff against it.
    private Settings started = Settings.defaults();
    /**
     * The config.yml commands lists at start, keyed by command name. reload compares the current
     * lists against these to tell whether a restart is needed.
     */
    private Map<String, List<String>> startedAliases = Map.of();

    /**
     * Key of the state.yml section that maps each player uuid string to the list of names seen for
     * it.
     */
    public static final String HIDDEN_UUIDS = "hidden-uuids";
    /// The help line for an unknown /masthead argument.
    public static final String USAGE =
        "Use: /masthead status [share] | reload | now | preview | selftest | construction";
    /// Whether the server carries the Paper API; onEnable disables the plugin when it doesn't.
    private boolean paper;

    @Override
    public void onLoad() {
        // Probed in onLoad so the severe message appears before enable. onEnable and onDisable
        // then branch on the stored result.
        paper = paperFound();
        if (!paper) {
            getLogger().severe("Masthead needs Paper or Purpur 1.21.8 or newer; this server runs "
                + org.bukkit.Bukkit.getName() + " " + org.bukkit.Bukkit.getVersion()
                + ", so Masthead will not start.");
        }
    }

    /// Probes for a Paper-only class without initializing it.
    private static boolean paperFound() {
        try {
            // Passing false as the initialize flag loads the class without running its static
            // initializer, so the probe has no side effects. LinkageError is caught as well, so a
            // class that is present but can't be linked also counts as missing.
            Class.forName("io.papermc.paper.dialog.Dialog", false, Masthead.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError probed) {
            return false;
        }
    }

    @Override
    public void onEnable() {
        // paper stays false here, so the onDisable that this call triggers returns at once.
        if (!paper) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Writes the bundled config.yml only when the data folder has none, so loadSettings always
        // has a file to inspect.
        saveDefaultConfig();
        // A bad config must not keep the plugin off the server: say what's wrong and stay idle
        // until /masthead reload.
        if (loadSettings()) start();
        else getLogger().severe(brokenLine());
    }

    /**
     * Executor of last resort. start replaces the executor of each own command with InGame, so
     * this runs only for commands not handed over, which is every command while the config is
     * broken.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // only reached while the commands aren't handed to InGame yet (Masthead didn't start)
        if (command.getName().equals("masthead")) admin(sender, args);
        else Say.gray(sender, "The paper is off for now.");
        // Returning true keeps Bukkit from printing the command's usage text from plugin.yml.
        return true;
    }

    /// The refusal line while the edition job never started: the config problem, plus a note
    /// that Masthead stays off.
    private String brokenLine() {
        // Before start, the reply is the problem text plus the stays-off note. Once started, a
        // later broken reload gets only the problem, because loadSettings returns before touching
        // the settings and the job keeps running on them.
        return configBroken + (job == null ? " Masthead stays off until then." : "");
    }

    /**
     * Order matters here. InGame needs the mailroom and blotter, the commands need their executor
     * before aliases and the log filter read their names, and construction must be wired into the
     * game and job before the job starts.
     */
    private void start() {
        Settings current = settings;
        // what this process booted with: a /masthead reload later must not overwrite the diff base
        started = current;
        // Captured together with started, so restartNeeded compares both against the same boot.
        startedAliases = aliases();
        // Readership is fixed here; a later change to it only shows up in the restart-needed list.
        recorder = new Recorder(this, current.features().readership());
        getServer().getPluginManager().registerEvents(recorder, this);
        // Whether the blotter exists is decided once here, and restartNeeded reports any later
        // change to features.blotter.
        if (current.features().blotter()) {
            blotter = new Blotter(this);
            getServer().getPluginManager().registerEvents(blotter, this);
        }
        // Concerns gets a factory rather than one fixed Notifier, so a Notifier is built on demand
        // from whatever argument it is given.
        concerns = new Concerns(getDataFolder().toPath(), getLogger(),
            s -> new Notifier(s, getLogger()));
        // The mailroom and game get a supplier instead of a snapshot. They read the current field
        // on each use and see reloads without being rebuilt.
        mailroom = new Mailroom(this, () -> settings, concerns);
        // this::admin lets InGame hand /masthead back to this class's admin method.
        game = new InGame(this, () -> settings, mailroom, blotter, this::admin);
        // before any command can run
        KnownNames.refresh(this);
        // One executor handles every command; a command missing from plugin.yml is skipped.
        getServer().getPluginManager().registerEvents(game, this);
        // Each name must be declared in plugin.yml; getCommand returns null for one that isn't.
        for (String name : List.of("news", "awards", "stats", "letter", "masthead")) {
            PluginCommand own = getCommand(name);
            // The same InGame object handles both execution and tab completion for every one of
            // these commands.
            if (own != null) { own.setExecutor(game); own.setTabCompleter(game); }
        }
        // Runs after the executors are set, because each alias forwards straight to game.
        registerExtraAliases();
        // Keeps the lines of the letter and news commands (with all their names) out of the server log.
        letterLogFilter = LetterLogFilter.install(commandNames("letter"), commandNames("news"), getLogger());
        job = new EditionJob(this, () -> settings, game, concerns);
        construction = new Construction(this);
        game.construction(construction);
        job.construction(construction);
        // Applies the boot settings, including any state.yml pause and journal names, before the
        // job's first edition.
        construction.apply(current);
        // Rehide at join, before other handlers, so a hidden player's new name is added right away.
        getServer().getPluginManager().registerEvents(new org.bukkit.event.Listener() {
            // LOWEST handlers are called first for PlayerJoinEvent, so the journal and settings
            // are updated before other listeners react to the same join.
            @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
            public void onJoin(org.bukkit.event.player.PlayerJoinEvent event) {
                // A single-entry map of uuid string to current name. rehide swaps the settings
                // only when follow returns a new object.
                rehide(java.util.Map.of(event.getPlayer().getUniqueId().toString(),
                    event.getPlayer().getName()));
            }
        }, this);
        // only published days count as done: a failed run must not end the day's tries
        job.onPublished(this::markDone);
        // Called after onPublished, so the callback is already set when the job starts.
        job.start();
        // Housekeeping off the main thread: it reads and rewrites files.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Path data = getDataFolder().toPath();
            // Clears leftovers in the data folder's ai directory; ExchangeWriter decides which
            // files count as stale.
            ExchangeWriter.clearStale(data.resolve("ai"));
            // privacy scrub of older files that still hold letters and reader names
            int scrubbed = Housekeeping.scrubOld(data);
            if (scrubbed > 0) getLogger().info(
                "Removed letters and reader names from " + scrubbed + " older file(s).");
            // read once, so a reload during this sweep can't mix two configs
            Settings fresh = this.settings;
            // Today's date in the schedule zone and the retention days both come from the one
            // snapshot; Housekeeping.prune decides what is removed.
            Housekeeping.prune(data, LocalDate.now(zone()), fresh.privacy().retentionDays());
            // tighten file permissions, including the web folder when publishing to one
            Housekeeping.tighten(data, fresh.web().mode().equals("folder")
                && !fresh.web().folder().isEmpty() ? data.resolve(fresh.web().folder()).normalize() : null);
            // alerts left waiting from before the restart
            if (concerns.waiting() > 0) concerns.retry(fresh);
        });
        // catch-up check every 30 seconds (see maybeRunEdition), first after 20 seconds
        Bukkit.getScheduler().runTaskTimer(this, this::maybeRunEdition, 400L, 600L);
        // retry waiting alerts every 10 minutes
        Bukkit.getScheduler().runTaskTimerAsynchronously(
            this, () -> { if (concerns.waiting() > 0) concerns.retry(settings); }, 12_000L, 12_000L);
        // Logged on its own line ahead of the summary line.
        getLogger().info(writerLine());
        // With no problems the line ends with the mailroom state. With two problems it adds " (2
        // config problem(s), see above)", which points at the warnings loadSettings already
        // logged.
        getLogger().info(current.paper().name() + " ready: writer " + current.writer().mode()
            + ", web " + current.web().mode() + ", edition at " + current.schedule().time()
            + ", " + mailroomLine()
            + (configProblems.isEmpty() ? "" : " (" + configProblems.size() + " config problem(s), see above)"));
    }

    @Override
    public void onDisable() {
        if (!paper) return; // it never started; nothing was attached
        // A run cut off here keeps its counted try in state.yml, because runEdition records the
        // try before the async work starts. Catch-up after the restart continues from that count.
        if (running.get()) getLogger().warning("The edition was still being written when the "
            + "server stopped; it will try again after the restart.");
        // The null checks cover a boot whose config was broken, where start never ran.
        if (construction != null) construction.stop();
        // put the counters on disk before the plugin unloads
        if (recorder != null) recorder.flushNow();
        if (blotter != null) blotter.flush();
        if (job != null) job.stop();
        LetterLogFilter.remove(letterLogFilter);
        // Cleared so that nothing is left to remove if the plugin is disabled again.
        letterLogFilter = null;
    }

    /// false = config broken (configBroken says so). A boot whose config is broken leaves the
    /// edition job down; the first /masthead reload with a good config starts it.
    private boolean loadSettings() {
        // A non-empty line means config.yml can't be read or isn't YAML. Returning right away
        // leaves settings, loaded and configProblems as they were, so a running plugin keeps its
        // previous configuration.
        configBroken = io.github.beltano.masthead.config.SettingsLoader.brokenLine(getDataFolder().toPath().resolve("config.yml"));
        if (!configBroken.isEmpty()) return false;
        // The upgrade runs before reloadConfig, so the settings merged into the file are part of
        // what getConfig reads next.
        upgradeConfig();
        reloadConfig();
        configProblems.clear();
        // Each problem is stored for status and reload and also logged as a warning straight away.
        loaded = io.github.beltano.masthead.config.SettingsLoader.load(getConfig(), problem -> {
            configProblems.add(problem);
            getLogger().warning("config.yml " + problem);
        });
        // Applies state.yml's hidden-uuid journal and construction pause on top of config.yml.
        // loaded keeps the config-only version, so construction pause and resume can rebuild from
        // it.
        settings = effective(loaded, getDataFolder().toPath());
        // Players already online fold their current names into state.yml through the same
        // journal path the join handler uses.
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            // Runs once per online player, and each call loads state.yml and saves any new name.
            // On a reload this journals players who were added to the hide list while online;
            // otherwise their names would wait until they rejoin.
            settings = follow(settings, getDataFolder().toPath(),
                List.of(java.util.Map.of(p.getUniqueId().toString(), p.getName())), true, getLogger());
        }
        // The refusal is only logged; the writer mode stays as configured.
        if (settings.writer().mode().equals("anthropic")
                && io.github.beltano.masthead.config.SettingsLoader.anthropicRefused()) {
            getLogger().warning(io.github.beltano.masthead.config.SettingsLoader.refusedLine(org.bukkit.Bukkit.getMinecraftVersion()));
        }
        // Each missing piece gets its own warning, so an owner who lacks both sees two lines.
        if (mailroomNeedsChannel()) {
            getLogger().warning("Mailroom is off: it needs an alert channel (alerts.ntfy-url or a private"
                + " alerts.discord-webhook) so worried letters reach a person.");
        }
        if (mailroomNeedsWriter()) {
            getLogger().warning("Mailroom is off: it needs an AI writer (writer.mode anthropic with an"
                + " API key, openai-compatible with a base-url and model, command or exchange),"
                + " because letters are printed only after the AI editor reads them.");
        }
        // Problems with individual values don't fail the load; only an unreadable or non-YAML file
        // does.
        return true;
    }

    /// Adds config.yml settings an older file doesn't have yet, with their comments. The merge
    /// lives in SettingsLoader.upgradeFile; a failed upgrade only logs a warning.
    private void upgradeConfig() {
        // The config.yml bundled in the plugin jar is the template. With no bundled copy there is
        // nothing to upgrade.
        try (var in = getResource("config.yml")) {
            if (in == null) return;
            // Returns null when nothing was added. Otherwise the result lists the added keys and
            // the path of the backup copy.
            var upgrade = io.github.beltano.masthead.config.SettingsLoader.upgradeFile(getDataFolder().toPath().resolve("config.yml"),
                new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            if (upgrade != null) getLogger().info("config.yml: added " + String.join(", ", upgrade.added())
                + " (with their comments). The old file is saved as " + upgrade.backup().getFileName()
                + "; it holds your API key and alert addresses, so delete it once you're happy.");
        } catch (org.bukkit.configuration.InvalidConfigurationException notYaml) {
            // not valid YAML: nothing to merge into
        } catch (IOException | RuntimeException ignored) {
            // Only the exception's class name goes to the log, not its message.
            getLogger().warning("config.yml could not be upgraded (" + ignored.getClass().getSimpleName()
                + "); nothing was changed, defaults apply to missing settings");
        }
    }

    /// config.yml plus the two settings kept in state.yml: renamed hidden players and
    /// construction-paused.
    public static Settings effective(Settings fromConfig, Path data) {
        // Loads state.yml fresh on each call, so the result matches the file's contents at that
        // moment.
        YamlConfiguration state = State.load(data);
        // construction-paused reads as false when the key is absent, which is how resume stores
        // it.
        return hideRenamed(fromConfig, state)
            .constructionPaused(state.getBoolean("construction-paused", false));
    }

    /// state.yml's hidden-uuids journal holds each player's seen names; while any of them is in
    /// privacy.hide-players, all of them are hidden. Only the settings in memory change;
    /// config.yml is never touched.
    static Settings hideRenamed(Settings fromConfig, YamlConfiguration state) {
        // With no journal section there are no renamed hidden players, and the same Settings
        // object comes back. rehide relies on that object identity to detect that nothing changed.
        ConfigurationSection journal = state.getConfigurationSection(HIDDEN_UUIDS);
        if (journal == null) return fromConfig;
        List<String> hidden = fromConfig.privacy().hidePlayers();
        List<String> effective = new ArrayList<>(hidden);
        // getKeys(false) lists only the uuid keys directly under the section.
        for (String uuid : journal.getKeys(false)) {
            List<String> names = journal.getStringList(uuid);
            // Suppose config hides Alex and one uuid's journal holds Alex and Blake: Blake is
            // added, so both names are hidden. A uuid whose names match nothing on the list adds
            // nothing. Matching ignores case, and a name already present in any case is not added
            // twice.
            if (names.stream().anyMatch(n -> has(hidden, n)))
                for (String n : names) if (!has(effective, n)) effective.add(n);
        }
        // Names are only ever added, so equal sizes mean nothing was added and the original object
        // is returned unchanged.
        if (effective.size() == hidden.size()) return fromConfig;
        // Rebuilds the record with only the privacy part replaced; every other part is the same
        // object as in fromConfig.
        return new Settings(fromConfig.paper(), fromConfig.tone(), fromConfig.owner(),
            new Settings.Privacy(List.copyOf(effective), fromConfig.privacy().neverMention(),
                fromConfig.privacy().retentionDays()),
            fromConfig.schedule(), fromConfig.writer(), fromConfig.web(), fromConfig.features(),
            fromConfig.alerts(), fromConfig.construction());
    }

    /**
     * Case-insensitive membership test used for every name comparison in the journal logic.
     */
    private static boolean has(List<String> hidden, String name) { return hidden.stream().anyMatch(name::equalsIgnoreCase); }

    /// Folds uuid -> current name pairs into the hidden-uuids journal for players who are hidden
    /// under this name or any name already in their journal, warns when a hidden player shows up
    /// under a new name, saves the changes when persist is set, and returns the settings with the
    /// journal applied. Only valid uuid strings are taken. Runs under {@link State#LOCK}.
    public static Settings follow(Settings fromConfig, Path data,
                                  List<Map<String, String>> alts, boolean persist, Logger log) {
        // Holding State.LOCK across load, edit and save stops two follow calls from both loading
        // the old file, where the later save would drop the other's names.
        synchronized (State.LOCK) {
            YamlConfiguration state = State.load(data);
            List<String> hidden = fromConfig.privacy().hidePlayers();
            Map<String, Object> edits = new java.util.LinkedHashMap<>();
            // Each map may hold several uuid entries, and every pair is handled on its own.
            for (Map<String, String> names : alts) names.forEach((uuid, name) -> {
                // Only strings of exactly 36 lowercase hex digits and dashes pass; anything else
                // is skipped without a message.
                if (!uuid.matches("[0-9a-f-]{36}")) return;
                List<String> known = new ArrayList<>(state.getStringList(HIDDEN_UUIDS + "." + uuid));
                // Hidden through the journal: some name already recorded for this uuid is on the
                // hide list.
                boolean wasHidden = known.stream().anyMatch(n -> has(hidden, n));
                // A name already recorded in any case needs no work, so repeated joins don't
                // rewrite state.yml.
                if (has(known, name)) return;
                // Players never hidden under any name are not journaled at all.
                if (!wasHidden && !has(hidden, name)) return;
                // hidden only through an earlier name: tell the owner to add the new one
                if (wasHidden && !has(hidden, name))
                    log.warning("hidden player " + known.get(known.size() - 1) + " is now called " + name
                        + "; still hidden. Add " + name + " to privacy.hide-players.");
                // A journal of [Alex] with Alex on the hide list and a join as Blake gives [Alex,
                // Blake] plus the warning. A first join as Alex while Alex is hidden starts the
                // journal as [Alex] with no warning.
                known.add(name);
                // Also written into the loaded copy, so hideRenamed below sees the new names even
                // when persist is false or the save fails.
                state.set(HIDDEN_UUIDS + "." + uuid, known);
                edits.put(HIDDEN_UUIDS + "." + uuid, known);
            });
            // All edits go out in one setAll call, so a follow call writes state.yml at most once
            // however many players it folded.
            if (persist && !edits.isEmpty() && !State.setAll(data, edits)) log.warning("state.yml could not be saved");
            // Returns a new Settings only when the journal added names; otherwise it returns
            // fromConfig itself.
            return hideRenamed(fromConfig, state);
        }
    }

    /// Applies the journal with the given names; swaps the settings and updates construction
    /// only when something changed.
    private void rehide(Map<String, String> alts) {
        // Starts from the current settings, which already carry earlier journal names, so
        // hideRenamed's size check returns that same object when nothing new is hidden.
        Settings updated = follow(settings, getDataFolder().toPath(), List.of(alts), true, getLogger());
        // Identity comparison: an unchanged result skips both the swap and the construction
        // update.
        if (updated == settings) return;
        settings = updated;
        // Construction is told about the swapped settings here, as it is on reload.
        construction.apply(updated);
    }

    /// The two unmet mailroom requirements, separated so each can produce its own plain-words line:
    /// the alert channel and the AI writer (letters are printed only after the editor reads them).
    /// Each is true only when mailroom is wanted and its own piece is missing.
    private boolean mailroomNeedsChannel() {
        // Whether mailroom is wanted comes from the raw getConfig data, while the channel check
        // uses the loaded settings.
        return io.github.beltano.masthead.config.SettingsLoader.mailroomWanted(getConfig()) && !settings.alerts().hasChannel();
    }
    private boolean mailroomNeedsWriter() {
        // The writer counts as missing when noWriterReason returns a non-empty reason. The API key
        // is read from the environment on every call.
        return io.github.beltano.masthead.config.SettingsLoader.mailroomWanted(getConfig())
            && !io.github.beltano.masthead.config.SettingsLoader.noWriterReason(settings.writer(), System.getenv("ANTHROPIC_API_KEY")).isEmpty();
    }

    /// One line on which writer will actually write the paper; see SettingsLoader.writerLine.
    private String writerLine() {
        return io.github.beltano.masthead.config.SettingsLoader.writerLine(settings.writer(), System.getenv("ANTHROPIC_API_KEY"));
    }

    /// The mailroom line, each missing requirement named.
    private String mailroomLine() {
        // Suppose mailroom is wanted, there is no alert channel and the writer is fine: channel is
        // true, writer false, and the line reads "Mailroom: off (needs an alert channel)". When
        // mailroom isn't wanted at all, both checks are false and the plain off line comes back.
        if (settings.features().mailroom()) return "Mailroom: open";
        boolean channel = mailroomNeedsChannel();
        boolean writer = mailroomNeedsWriter();
        if (channel && writer) return "Mailroom: off (needs an alert channel and an AI writer)";
        if (channel) return "Mailroom: off (needs an alert channel)";
        if (writer) return "Mailroom: off (needs an AI writer)";
        return "Mailroom: off";
    }

    /// Registers the extra command names from config.yml's commands section. Each alias carries
    /// the target's permission; "build" aliases run /news build. Invalid or taken names are logged.
    private void registerExtraAliases() {
        // build is not a command of its own: its aliases target /news and get "build" put in front
        // of their arguments.
        for (String name : List.of("news", "letter", "awards", "stats", "masthead", "build")) {
            final boolean build = name.equals("build");
            final PluginCommand target = getCommand(build ? "news" : name);
            if (target == null) continue; // missing from plugin.yml: skip
            for (String configured : getConfig().getStringList("commands." + name)) {
                // " /News " becomes "news"; only one leading slash is removed.
                String label = configured.trim().toLowerCase(Locale.ROOT).replaceFirst("^/", "");
                // A name must be 2 to 32 characters of lowercase letters, digits, underscore or
                // dash. commandNames repeats the same test, so the log filter covers exactly the
                // names accepted here.
                if (!label.matches("[a-z0-9_-]{2,32}")) {
                    getLogger().warning("commands." + name + ": '" + configured + "' isn't a valid command name");
                    continue;
                }
                // Each alias is a separate Command whose execute and tab completion forward to
                // game with the target command. InGame handles it like the canonical name while
                // seeing the alias label.
                Command alias = new Command(label, target.getDescription(), "/" + label, List.of()) {
                    @Override public boolean execute(CommandSender sender, String used, String[] args) {
                        // testPermission sends the refusal to the sender itself, so returning true
                        // avoids a second message.
                        if (!target.testPermission(sender)) return true;
                        return game.onCommand(sender, target, used, build ? withBuild(args) : args);
                    }
                    @Override public List<String> tabComplete(CommandSender sender, String used, String[] args) {
                        // InGame may return null, in which case the command map gets an empty
                        // list.
                        List<String> completions = game.onTabComplete(sender, target, used, build ? withBuild(args) : args);
                        return completions == null ? List.of() : completions;
                    }
                };
                // keep the target's permission on the alias
                alias.setPermission(target.getPermission());
                // register takes the lowercased plugin name as the fallback prefix and returns
                // false when the plain label was already taken.
                if (!Bukkit.getCommandMap().register(getName().toLowerCase(Locale.ROOT), alias))
                    // the label belongs to another plugin: name the prefixed form that still works
                    getLogger().warning("/" + label + " is already taken by another plugin; use /"
                        + getName().toLowerCase(Locale.ROOT) + ":" + label);
            }
        }
    }

    /**
     * Reads the same six lists registerExtraAliases uses, so two maps compare equal only when
     * every list matches in content and order.
     */
    private Map<String, List<String>> aliases() {
        Map<String, List<String>> all = new LinkedHashMap<>();
        for (String name : List.of("news", "letter", "awards", "stats", "masthead", "build"))
            all.put(name, getConfig().getStringList("commands." + name));
        return all;
    }

    /// Changed settings that only take effect after a restart: the blotter, the recorder and the
    /// command aliases are set up once at start.
    public static List<String> restartNeeded(Settings old, Settings updated,
                                             Map<String, List<String>> oldAliases, Map<String, List<String>> updatedAliases) {
        // Turning features.blotter on after boot and editing commands.news gives
        // [features.blotter, commands]. An empty list means reload applied everything.
        List<String> needed = new ArrayList<>();
        if (old.features().blotter() != updated.features().blotter()) needed.add("features.blotter");
        if (old.features().readership() != updated.features().readership()) needed.add("features.readership");
        // Lists compare element by element, so even reordering a commands list asks for a restart.
        if (!oldAliases.equals(updatedAliases)) needed.add("commands");
        return needed;
    }

    /// A note for reload when someone was newly hidden: today's paper still shows them.
    public static String newlyHidden(Settings old, Settings updated) {
        // Returns on the first hide-list name missing from the old list, compared without case.
        // Removals and case-only changes produce no note.
        for (String name : updated.privacy().hidePlayers())
            if (!has(old.privacy().hidePlayers(), name)) {
                return "Newly hidden players stay in today's paper and Player Cards until the"
                    + " next paper. Run /masthead now to take them off now.";
            }
        return "";
    }

    /// Puts "build" in front of the arguments so build aliases run /news build.
    private static String[] withBuild(String[] args) {
        // ["list"] becomes ["build", "list"], and an empty array becomes ["build"].
        String[] full = new String[args.length + 1];
        full[0] = "build";
        System.arraycopy(args, 0, full, 1, args.length);
        return full;
    }

    /// A command's names: the canonical one, its plugin.yml aliases, and the valid names from
    /// config.yml's commands section, whether or not they could be registered.
    private Set<String> commandNames(String canonical) {
        // A set, so a name listed both in plugin.yml and in config.yml appears only once.
        Set<String> names = new HashSet<>();
        names.add(canonical);
        PluginCommand registered = getCommand(canonical);
        // plugin.yml aliases are lowercased to match the config names cleaned up below.
        if (registered != null) registered.getAliases().forEach(a -> names.add(a.toLowerCase(Locale.ROOT)));
        for (String configured : getConfig().getStringList("commands." + canonical)) {
            String label = configured.trim().toLowerCase(Locale.ROOT).replaceFirst("^/", "");
            if (label.matches("[a-z0-9_-]{2,32}")) names.add(label);
        }
        return names;
    }

    private ZoneId zone() {
        // An empty schedule zone falls back to the server's default zone.
        String configured = settings.schedule().zone();
        return configured.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(configured);
    }

    /// Catch-up check on a timer: once the edition time has passed without today's paper, runs up
    /// to three tries, then a fourth that publishes the plain edition, and tells the owner once if
    /// that fails too. Tries are counted in state.yml and in memory, so a restart doesn't reset them.
    private void maybeRunEdition() {
        // Runs on the main thread and rereads state.yml on each pass, so writes made by an edition
        // or before a restart are seen on the next pass.
        ZonedDateTime now = ZonedDateTime.now(zone());
        // Before the configured time nothing happens, and only today's date is ever caught up.
        if (now.toLocalTime().isBefore(settings.schedule().time())) return;
        // A run already in progress, counted or started by /masthead now, leaves the decision to a
        // later pass.
        if (running.get()) return;
        LocalDate today = now.toLocalDate();
        YamlConfiguration state = state();
        String day = today.toString();
        String triedDate = state.getString("edition-attempt-date", "");
        // Counts from another day are ignored, so tries start again from zero each day.
        int triedCount = triedDate.equals(day) ? state.getInt("edition-attempts", 0) : 0;
        long triedAt = triedDate.equals(day) ? state.getLong("edition-attempt-at", 0L) : 0L;
        // the memory copy wins when state.yml lags behind it
        if (memTryDate.equals(day) && memTries > triedCount) {
            // Suppose state.yml says 1 try but memory says 2 because the last save failed: the
            // check continues from 2, taking the later of the two try times.
            triedCount = memTries;
            triedAt = Math.max(triedAt, memTryAt);
            triedDate = day;
        }
        // Both state.yml's last-edition and memDoneDate go to Attempts.lastEdition, so a done date
        // held only in memory is also considered.
        String lastEdition = io.github.beltano.masthead.pipeline.Attempts.lastEdition(state.getString("last-edition", ""),
            memDoneDate, day);
        // The current time is given in epoch seconds, the same unit runEdition stores as
        // edition-attempt-at. The spacing between tries is decided inside Attempts.next.
        switch (io.github.beltano.masthead.pipeline.Attempts.next(day, lastEdition, triedDate, triedCount, triedAt,
                System.currentTimeMillis() / 1000L)) {
            // The try number passed on is one more than the count so far, and runEdition records
            // it before running.
            case RUN -> runEdition(today, true, null, triedCount + 1, null);
            // This fallback try carries a note naming the last stored error, or saying a try was
            // cut off when no error was stored.
            case PLAIN -> runEdition(today, true, null, triedCount + 1,
                "today's paper fell back to the plain edition after 3 failed tries"
                    + " (" + state.getString("edition-last-error", "a try was cut off, maybe by a restart") + ")");
            // tellGaveUp receives today's date along with the told date from state.yml and the one
            // in memory.
            case GAVE_UP -> {
                // Only once per day: this check runs all day long.
                if (io.github.beltano.masthead.pipeline.Attempts.tellGaveUp(day, state.getString("edition-failed-told", ""), memToldDate)) {
                    // runEdition records the told date itself when the plain try fails, and that
                    // date is what tellGaveUp sees here.
                    String reason = "the plain edition was cut off, maybe by a restart (earlier: "
                        + state.getString("edition-last-error", "none") + ")";
                    // Marked as told before logging and alerting, so the next pass 30 seconds
                    // later already sees it.
                    toldFailed(day);
                    getLogger().severe("Today's paper failed: " + reason + ". Players still see"
                        + " the last paper. Fix the problem, then run /masthead now.");
                    // off the main thread, so a slow alert channel can't stall the server
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> job.failed(today, reason));
                }
            }
            default -> { }
        }
    }

    /// Only a published edition ends the day's catch-up; stored in state.yml too.
    private void markDone(LocalDate date) {
        // Set in memory first, so the catch-up check treats the day as done even if the state.yml
        // write below fails.
        memDoneDate = date.toString();
        // When reached from runEdition, this write happens on the async task, off the main thread.
        if (!State.set(getDataFolder().toPath(), "last-edition", date.toString()))
            getLogger().warning("state.yml could not be saved");
    }

    private void toldFailed(String day) {
        // Memory comes first for the same reason as in markDone: a failed save must not get the
        // owner told again on every pass.
        memToldDate = day;
        if (!State.set(getDataFolder().toPath(), "edition-failed-told", day))
            getLogger().warning("state.yml could not be saved");
    }

    // An uncounted run (/masthead now and preview); only the catch-up timer counts tries.
    void runEdition(final LocalDate date, final boolean realEdition, final CommandSender feedback) {
        // An attempt count of 0 skips the try bookkeeping and the failure alerts, and no fallback
        // note is passed.
        runEdition(date, realEdition, feedback, 0, null);
    }

    private void runEdition(final LocalDate date, final boolean realEdition,
                            final CommandSender feedback, final int attemptCount,
                            final String fallbackNote) {
        // compareAndSet claims the single run slot atomically. A caller that loses only gets a
        // reply when it has a sender to reply to.
        if (!running.compareAndSet(false, true)) {
            if (feedback != null) Say.gray(feedback, "An edition is already being written.");
            return;
        }
        // The third counted try, for example, stores the date, 3 and the start time. Only the
        // first try of a day also passes null for edition-last-error, so an error shown later
        // belongs to today.
        if (attemptCount > 0) {
            // Record the try before running, so a try that gets cut off still counts.
            long now = System.currentTimeMillis() / 1000L;
            // The memory copy is updated before the state.yml write, so it survives a failed save.
            memTryDate = date.toString();
            memTries = attemptCount;
            memTryAt = now;
            Map<String, Object> reserved = new LinkedHashMap<>();
            reserved.put("edition-attempt-date", date.toString());
            reserved.put("edition-attempts", attemptCount);
            reserved.put("edition-attempt-at", now);
            if (attemptCount == 1) reserved.put("edition-last-error", null);
            if (!State.setAll(getDataFolder().toPath(), reserved))
                getLogger().warning("state.yml could not be saved");
        }
        // On the main thread before the async run: refresh blotter homes and save players' stats;
        // a failure here doesn't stop the edition.
        if (blotter != null) blotter.refreshHomes();
        try {
            // Runs on the main thread; only RuntimeException is caught, and the edition goes ahead
            // either way.
            job.prepareOnMainThread(date);
        } catch (RuntimeException ex) {
            getLogger().warning("could not save players' stats first: " + ex);
        }
        // The work starts 20 ticks later on an async thread. running stays set through that delay,
        // so no other run can start in between.
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> {
            String summary;
            boolean succeeded = false;
            try {
                summary = job.run(date, realEdition, fallbackNote);
                succeeded = true;
                // only a published edition ends the day's catch-up
                if (realEdition) markDone(date);
            } catch (Throwable problem) {
                // Throwable is caught so that Errors are counted and stored like any other
                // failure. Attempts.reason turns the throwable into the stored error text.
                String error = io.github.beltano.masthead.pipeline.Attempts.reason(problem);
                summary = "FAILED: " + error;
                getLogger().severe("edition " + date + " failed: " + problem);
                // counted tries store the error; the fourth failing is told to the owner
                if (attemptCount > 0) {
                    // The failure time replaces the start time, so the next catch-up decision sees
                    // when the try ended rather than when it began.
                    long failedAt = System.currentTimeMillis() / 1000L;
                    memTryAt = failedAt;
                    Map<String, Object> failure = new LinkedHashMap<>();
                    failure.put("edition-attempt-at", failedAt);
                    failure.put("edition-last-error", error);
                    State.setAll(getDataFolder().toPath(), failure);
                    // Tries 1 and 2 failing log the retry warning, try 3 announces the plain
                    // edition, and try 4, the plain one, is the only failure that alerts the
                    // owner.
                    if (attemptCount < 3) getLogger().warning("Today's paper: try " + attemptCount
                        + " of 3 failed; trying again in about 10 minutes.");
                    else if (attemptCount == 3) getLogger().warning("Today's paper: 3 tries failed;"
                        + " publishing the plain edition.");
                    else {
                        // The plain edition failed too: players still see the previous paper.
                        getLogger().severe("Today's paper failed, the plain edition too. Players"
                            + " still see the last paper. Fix the problem above, then run"
                            + " /masthead now.");
                        // Records the told date that the catch-up check's GAVE_UP branch passes to
                        // tellGaveUp.
                        toldFailed(date.toString());
                        job.failed(date, error);
                    }
                }
            } finally {
                // Cleared before the follow-up tasks are scheduled, so a new run may start while
                // this result is still being reported.
                running.set(false);
            }
            final String resultLine = summary;
            // summary is assigned on both paths, so resultLine is always set; a failure's summary
            // starts with FAILED.
            if (succeeded) getLogger().info("edition " + date + ": " + resultLine);
            if (succeeded) try {
                // rehide with an empty map reapplies the journal on the main thread and swaps
                // settings only if it changed, picking up names recorded since the last swap.
                Bukkit.getScheduler().runTask(this, () -> rehide(Map.of()));
            } catch (RuntimeException ignored) {
                // the scheduler is gone: the server is stopping
            }
            if (feedback != null) try {
                Bukkit.getScheduler().runTask(this, () -> Say.green(feedback, "Edition " + date + ": " + resultLine)); // back to the server thread before touching a Player
            } catch (RuntimeException ex) { // the scheduler is gone: the server is stopping
                // The return only ends this task, which has nothing left to do.
                return;
            }
        }, 20L);
    }

    private void admin(CommandSender sender, String[] args) {
        // Every /masthead subcommand needs masthead.admin, and no argument means status.
        if (!sender.hasPermission("masthead.admin")) { Say.red(sender, "Ops only."); return; }
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        // while the job never started, the only useful answer to anything but reload is the problem
        if (job == null && !sub.equals("reload")) { Say.red(sender, brokenLine()); return; }
        switch (sub) {
            case "reload" -> {
                // the settings before the reload, for the newly-hidden note
                Settings before = job == null ? null : settings;
                // A broken file keeps the previous settings and the running job, and only the
                // problem is reported.
                if (!loadSettings()) {
                    Say.red(sender, brokenLine());
                    // a player's reply doesn't reach the server log: mirror it there
                    if (sender instanceof org.bukkit.entity.Player) getLogger().severe(brokenLine());
                    return;
                }
                // The first good reload after a broken boot runs the full start, which also sets
                // the restart diff base.
                if (job == null) start();
                else {
                    // On a plugin that has already started, reload pushes the new settings into
                    // construction, reloads the game and calls job.start again.
                    construction.apply(settings);
                    game.forceReload();
                    job.start();
                }
                Say.green(sender, "Reloaded. " + (configProblems.isEmpty()
                    ? "Settings OK." : configProblems.size() + " problem(s):"));
                configProblems.forEach(p -> Say.yellow(sender, " - " + p));
                Say.gold(sender, writerLine());
                // before is null when the plugin hadn't started, so the first start prints no
                // newly-hidden note.
                String hiddenNow = before == null ? "" : newlyHidden(before, settings);
                if (!hiddenNow.isEmpty()) {
                    Say.yellow(sender, hiddenNow);
                    // mirror to the server log
                    if (sender instanceof org.bukkit.entity.Player) getLogger().warning(hiddenNow);
                }
                // Compared against the boot values, not the previous reload, so a change stays
                // listed on every reload until the server restarts.
                List<String> restart = restartNeeded(started, settings, startedAliases, aliases());
                if (!restart.isEmpty()) {
                    String line = "Restart the server for these changes to take effect: "
                        + String.join(", ", restart) + ".";
                    Say.yellow(sender, line);
                    // mirror to the server log
                    if (sender instanceof org.bukkit.entity.Player) getLogger().warning(line);
                }
            }
            // now publishes today's paper by the schedule zone but is uncounted, so it uses no
            // catch-up tries. preview runs with realEdition false, which never marks the day done.
            case "now" -> runEdition(LocalDate.now(zone()), true, sender);
            case "preview" -> runEdition(LocalDate.now(zone()), false, sender);
            case "selftest" -> game.selftestPublic(sender);
            // Passes only the arguments after "construction".
            case "construction" -> construction(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
            // "status share" adds a version line and hides the URL and raw errors so the output
            // can be posted elsewhere.
            case "status" -> status(sender, args.length > 1 && args[1].equalsIgnoreCase("share"));
            default -> Say.yellow(sender, USAGE);
        }
    }

    /// /masthead construction: pause and resume are stored in state.yml; everything else goes to
    /// Construction.admin.
    private void construction(CommandSender sender, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        // Read before any pause or resume write, then passed to Construction.admin as the local
        // pause flag.
        boolean localPaused = State.load(getDataFolder().toPath()).getBoolean("construction-paused", false);
        if (sub.equals("pause") || sub.equals("resume")) {
            boolean pause = sub.equals("pause");
            // Remove the key on resume rather than writing false.
            if (!State.set(getDataFolder().toPath(), "construction-paused", pause ? true : null)) {
                Say.red(sender, "state.yml could not be saved; nothing changed.");
                return;
            }
            // Rebuilt from loaded, the config-only settings, so the new pause flag and the
            // hidden-uuid journal are both applied again.
            settings = effective(loaded, getDataFolder().toPath());
            Say.green(sender, pause
                ? "Construction news paused: nothing about building prints until \"masthead construction resume\"."
                : io.github.beltano.masthead.construction.Construction.resumeReply(construction.stoppedBy(), loaded.construction().print()));
            return;
        }
        // Other subcommands get config.yml's print setting, not the effective one.
        construction.admin(sender, args, loaded.construction().print(), localPaused);
    }

    /// The web part of /masthead status: with share, only whether a public URL is set.
    public static String webStatus(Settings s, boolean share, String lastUrl) {
        // Share mode with an empty public-url gives "folder (public-url not set)". Without share
        // and with lastUrl set, the result is the mode followed by that URL.
        if (share) return s.web().mode() + (s.web().publicUrl().isEmpty() ? " (public-url not set)" : " (public-url set)");
        return lastUrl.isEmpty() ? s.web().mode() : s.web().mode() + " " + lastUrl;
    }

    private void status(CommandSender sender, boolean share) {
        // One snapshot for the whole report.
        Settings current = settings;
        YamlConfiguration state = state();
        if (share) Say.gold(sender, "Masthead " + Say.version(this) + ", " + org.bukkit.Bukkit.getName() + " " + org.bukkit.Bukkit.getVersion());
        if (!configBroken.isEmpty()) Say.red(sender, configBroken);
        // game.publicUrl is whatever the game last recorded; an empty value prints only the mode.
        String web = webStatus(current, share, game.publicUrl);
        Say.gold(sender, current.paper().name() + ": writer " + current.writer().mode() + ", web " + web
            + ", next edition " + current.schedule().time() + ", last " + state.getString("last-edition", "never")
            + ", today's edition " + game.todayDateForStatus() + (running.get() ? " (writing now)" : ""));
        Say.gold(sender, writerLine());
        // budget lock for the paid writers; not checked while an edition runs
        String spendWarning = running.get() || !List.of("anthropic", "openai-compatible").contains(current.writer().mode())
            ? null : new Spend(getDataFolder().toPath().resolve("data").resolve("spend.json"),
            current.writer().monthlyBudgetUsd(), null).locked();
        // spendWarning is null for writer modes that aren't paid, while a run is writing, and when
        // Spend reports no lock.
        if (spendWarning != null) Say.red(sender, spendWarning);
        if (share) {
            Settings.Alerts a = current.alerts();
            Say.gold(sender, "API key: " + io.github.beltano.masthead.config.SettingsLoader.apiKeyStatus(current.writer(),
                System.getenv("ANTHROPIC_API_KEY"), System.getenv("MASTHEAD_AI_KEY"))
                + "; alerts: ntfy " + (a.ntfyUrl().isBlank() ? "not set" : a.ntfyOk() ? "set" : "set, but not a valid http(s) address")
                + ", Discord " + (a.discordWebhook().isBlank() ? "not set" : a.discordOk() ? "set" : "set, but not a valid http(s) address")
                + ", helper pushes worried letters " + (a.helperPushesConcerns() ? "on" : "off"));
        }
        if (current.features().mailroom()) Say.gold(sender, mailroomLine());
        else Say.yellow(sender, mailroomLine());
        Say.gold(sender, io.github.beltano.masthead.pipeline.GameNotes.statusLine(construction.stoppedBy(), job.ran(),
            state.getStringList("last-notes"),
            org.bukkit.Bukkit.getMinecraftVersion()));
        // today's failed tries, while today's paper isn't out yet
        String today = LocalDate.now(zone()).toString();
        // Shown only while today has a stored error and today's paper isn't in last-edition yet.
        if (today.equals(state.getString("edition-attempt-date", ""))
                && !today.equals(state.getString("last-edition", ""))
                && !state.getString("edition-last-error", "").isEmpty()) {
            // The count is capped at 4, the most counted tries a day can have. With share, the
            // error passes through shareSafe first.
            Say.yellow(sender, "Today's paper: " + Math.min(state.getInt("edition-attempts", 0), 4)
                + " tr(ies) so far, last error: " + (share ? io.github.beltano.masthead.config.SettingsLoader.shareSafe(state.getString("edition-last-error", ""), current)
                    : state.getString("edition-last-error", "")));
        }
        // Names are shown only to a player in game, and only when the alerts don't carry them.
        boolean namesInGame = Concerns.namesInGame(current.alerts());
        // Names appear only when Concerns allows in-game names, the sender is a player and share
        // is off.
        boolean showNames = namesInGame && sender instanceof org.bukkit.entity.Player && !share;
        String channelNotice = namesInGame
            ? " An admin sees who with /masthead status in game."
            : " The names went to the owner's alert channel.";
        // recentNames is given today's date, and Concerns applies the last-7-days window.
        List<String> quiet = concerns.recentNames(LocalDate.now());
        if (!quiet.isEmpty()) {
            if (showNames) Say.aqua(sender, "Worried letters (last 7 days, never printed): "
                + String.join(", ", quiet));
            else Say.aqua(sender, "Worried letters (last 7 days, never printed): " + quiet.size()
                + "." + channelNotice);
        }
        // worried letters over today's per-player alert limit
        Map<String, Integer> held = mailroom.heldAlerts();
        if (!held.isEmpty()) {
            // Each value counts one player's letters beyond the daily limit; the total is shown
            // when names are hidden.
            int total = held.values().stream().mapToInt(Integer::intValue).sum();
            if (showNames) {
                List<String> rows = new ArrayList<>();
                held.forEach((who, n) -> rows.add(who + " (" + n + " more)"));
                Say.aqua(sender, "Worried letters today not pushed again (limit 3 a player a day): "
                    + String.join(", ", rows));
            } else Say.aqua(sender, total + " more worried letter(s) today were not pushed again"
                + " (limit 3 a player a day)." + channelNotice);
        }
        // Alerts still queued after earlier send failures; the retry timer set up in start keeps
        // trying them.
        int pending = concerns.waiting();
        if (pending > 0) Say.red(sender, pending + " worried-letter alert(s) waiting to be sent"
            + " (tried again every 10 minutes).");
        configProblems.forEach(problem -> Say.yellow(sender, " config: "
            + (share ? io.github.beltano.masthead.config.SettingsLoader.shareSafe(problem, current) : problem)));
        if (share) Say.gray(sender, "Before posting: check for player names and server addresses, and"
            + " never paste config.yml (it holds your API key and alert addresses).");
    }

    /**
     * Loads state.yml fresh on each call. maybeRunEdition and status each read it once per pass
     * and use that copy throughout.
     */
    YamlConfiguration state() { return io.github.beltano.masthead.pipeline.State.load(getDataFolder().toPath()); }
}
