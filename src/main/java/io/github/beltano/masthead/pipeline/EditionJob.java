/*
 * Runs one day of the paper. prepareOnMainThread reads server state into volatile fields on the
 * main thread. run then copies the day's stats, builds facts, asks a writer for a draft, checks
 * and repairs it, consults the editor desk and renders the pages. A preview is written under its
 * own root; a published edition is staged and moved into place as a set. After publishing, marking
 * the day, the in-game refresh, mailbag bookkeeping, game notes and the owner summary each fail on
 * their own without undoing the publication. start and stop manage the built-in web server and QR
 * code, and construction swaps the record whose analysis feeds the facts.
 */
package io.github.beltano.masthead.pipeline;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.beltano.masthead.Masthead;
import io.github.beltano.masthead.collect.BlockItems;
import io.github.beltano.masthead.collect.StatsSnapshot;
import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.config.SettingsLoader;
import io.github.beltano.masthead.construction.Construction;
import io.github.beltano.masthead.edition.ConstructionGate;
import io.github.beltano.masthead.edition.FactCheck;
import io.github.beltano.masthead.edition.Lexicon;
import io.github.beltano.masthead.edition.MailDesk;
import io.github.beltano.masthead.edition.Outputs;
import io.github.beltano.masthead.edition.Pages;
import io.github.beltano.masthead.edition.PyJson;
import io.github.beltano.masthead.edition.Render;
import io.github.beltano.masthead.edition.Salvage;
import io.github.beltano.masthead.edition.StatsReader;
import io.github.beltano.masthead.edition.StylePrompt;
import io.github.beltano.masthead.facts.ConstructionFacts;
import io.github.beltano.masthead.facts.FactsBuilder;
import io.github.beltano.masthead.facts.Stats;
import io.github.beltano.masthead.game.InGame;
import io.github.beltano.masthead.game.Mailroom;
import io.github.beltano.masthead.notify.Concerns;
import io.github.beltano.masthead.notify.Notifier;
import io.github.beltano.masthead.notify.Push;
import io.github.beltano.masthead.qr.QrBitmap;
import io.github.beltano.masthead.web.WebServer;
import io.github.beltano.masthead.writer.AnthropicWriter;
import io.github.beltano.masthead.writer.CommandWriter;
import io.github.beltano.masthead.writer.ExchangeWriter;
import io.github.beltano.masthead.writer.NoWriter;
import io.github.beltano.masthead.writer.OpenAiCompatibleWriter;
import io.github.beltano.masthead.writer.RefusalException;
import io.github.beltano.masthead.writer.Spend;
import io.github.beltano.masthead.writer.Writer;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds, renders and publishes an edition, or writes a preview. The main-thread
 * preparation is separate from the run itself.
 */
public final class EditionJob {

    /**
     * Null under the test constructor, so start, which dereferences plugin and game, needs the
     * production wiring.
     */
    private final JavaPlugin plugin;
    /**
     * Read again at every entry point, so settings reloaded between runs apply to the next call.
     */
    private final Supplier<Settings> settings;
    private final InGame game;
    private final Path data;
    private final Logger log;
    private final Runnable afterPublish;
    /**
     * Null in production, which makes writer(Settings) build the writer from the configured mode;
     * a test function here short-circuits that switch.
     */
    private final Function<Settings, Writer> writers;
    /**
     * Builds a Push from the alert settings on each call; every caller checks for null and for a
     * configured channel before sending.
     */
    private final Function<Settings.Alerts, Push> pushes;
    private final Concerns concerns;
    /**
     * Written by prepareOnMainThread on the main thread and read later by run, hence volatile like
     * the other prepared fields.
     */
    private volatile Path statsFolder;

    /** The Paper server's own folder. */
    private volatile Path serverRoot;
    /** The Paper build string, passed to the facts. */
    private volatile String paperBuild = "";
    /** The server's own game version for this run, read on the main thread. */
    volatile String serverVersion = GameNotes.TESTED;
    /** The construction record's stoppedBy(), read on the main thread, or null. */
    volatile String stoppedBy;
    /** Marks passed to the facts; left out when the server runs a newer game version. */
    Map<String, String> marks = FactsBuilder.MARKS;
    /** The deployed version, read from the plugin's metadata. */
    String pluginVersion;
    /** The server's block items, fetched on the main thread until a list is found. */
    private volatile Set<String> blockItems = Set.of();
    /** True once a run has built its facts. */
    private volatile boolean ran;
    /** Called with the date once an edition is published. */
    private volatile Consumer<LocalDate> onPublished = d -> { };

    /**
     * Only start, stop and stopWeb touch this; it is null whenever no built-in server is running.
     */
    private WebServer web;
    /** The server's own record, or null when construction is off. */
    private volatile Construction construction;
    /** The construction analysis for the next run, or null when construction is off. */
    volatile Builds builds;

    /** The seam between EditionJob and the construction record it analyzes. */
    interface Builds {
        /**
         * Returns the path handed to FactsBuilder.construction, may append to notes, and receives
         * a null writer when kindsWriter leaves build kinds to the rules.
         */
        Path analyze(Settings settings, LocalDate today, boolean publish, List<String> notes, Writer writer);
        /**
         * Called after a published AI edition whose construction stories ConstructionGate found
         * left out of the paper.
         */
        void unprinted(LocalDate day);
    }

    /** Production wiring. The writer is built from the settings every run. */
    public EditionJob(JavaPlugin plugin, Supplier<Settings> settings, InGame game, Concerns concerns) {
        this.plugin = plugin;
        this.settings = settings;
        this.game = game;
        this.data = plugin.getDataFolder().toPath();
        this.log = plugin.getLogger();
        // runTask hands game::forceReload to the server scheduler, so the reload runs as a
        // scheduled main-thread task rather than on the thread calling run.
        this.afterPublish = () -> Bukkit.getScheduler().runTask(plugin, game::forceReload);
        this.writers = null;                     // build from config per run
        this.pushes = alerts -> new Notifier(alerts, plugin.getLogger());
        this.concerns = concerns;
        // This version string is what GameNotes.push receives after each publish.
        this.pluginVersion = plugin.getPluginMeta().getVersion();
        // GameNotes.log is static, so the most recently built EditionJob decides where game notes
        // are logged.
        GameNotes.log = this.log;
    }

    /** Test wiring: injected writer and a fixed data folder. */
    EditionJob(Path data, Supplier<Settings> settings, Logger log,
               Function<Settings, Writer> writers, Function<Settings.Alerts, Push> pushes,
               Concerns concerns, Path statsFolder, Path serverRoot) {
        // Plugin and game stay null here; run and publishing work from the data folder alone.
        this.plugin = null;
        this.game = null;
        this.data = data;
        this.settings = settings;
        this.log = log;
        // A no-op, so tests can publish without a server scheduler.
        this.afterPublish = () -> { };
        this.writers = writers;
        this.pushes = pushes;
        this.concerns = concerns;
        // Tests supply the folders that prepareOnMainThread would otherwise read from Bukkit.
        this.statsFolder = statsFolder;
        this.serverRoot = serverRoot;
        this.pluginVersion = "test";
        GameNotes.log = log;
    }

    /** True once a run has built its facts. */
    public boolean ran() { return ran; }

    /** Start the built-in web server if configured, and set the public URL and QR code. */
    public void start() {
        // One settings snapshot serves the whole start, so a reload midway cannot mix old and new
        // values.
        Settings settings = this.settings.get();
        // Any running server is stopped first, so calling start again after a reload releases the
        // old port before binding.
        stopWeb();
        if (settings.writer().mode().equals("exchange")) {
            try {
                // Exchange mode needs ai/requests and ai/responses; a failure here is only a
                // warning and start carries on.
                ExchangeWriter.makeFolders(data.resolve("ai"));
            } catch (IOException e) {
                plugin.getLogger().warning("Could not make the folders ai/requests and ai/responses ("
                        + e.getClass().getSimpleName() + ")");
            }
        }
        String url = settings.web().publicUrl();
        // The access log location depends on the readership flag and is passed into the built-in
        // server.
        Path readership = WebServer.accessLog(
                data, settings.features().readership(), plugin.getLogger());

        if (settings.web().mode().equals("builtin")) {
            try {
                Path webRoot = data.resolve("web");
                Files.createDirectories(webRoot);
                // The server gets the schedule's zone from zone(Settings), the same zone rule used
                // elsewhere in this class.
                web = new WebServer(webRoot, settings.web().bind(), settings.web().port(), readership,
                        zone(settings), plugin.getLogger());
                web.start();
                // The server still runs with an empty public URL; only the player link and QR code
                // are missing, and the warning says how to set them.
                if (url.isEmpty()) {
                    plugin.getLogger().warning("web.public-url is empty: players get no [read it] "
                            + "link or QR code. Set it to http://<your server's address>:"
                            + settings.web().port() + "/");
                }
            } catch (Exception e) {
                // A BindException gets the specific line from SettingsLoader.webBindLine; any
                // other failure gets a generic message with the exception.
                plugin.getLogger().severe(e instanceof BindException
                        ? SettingsLoader.webBindLine(settings.web().bind(), settings.web().port(),
                                e.getMessage())
                        : "Could not start the web server on port " + settings.web().port()
                                + ": " + e);
                // Cleared so stop does not touch a server that failed to start.
                web = null;
            }
        }
        // In off mode any configured URL is ignored, so players get neither link nor QR code.
        if (settings.web().mode().equals("off")) url = "";
        // Assigned even when empty, which clears a link left over from a previous start.
        game.publicUrl = url;
        if (!url.isEmpty()) {
            try {
                // The QR code is rendered only for a non-empty URL; if rendering throws, the link
                // still stands and only a warning is logged.
                game.refreshQr(QrBitmap.render(url));
            } catch (Exception e) {
                plugin.getLogger().warning("QR code: " + e.getMessage());
            }
        }
    }

    /** Stop the web server. */
    public void stop() {
        stopWeb();
    }

    /** Switch the record behind the next edition, or off with null. */
    public void construction(Construction next) {
        // The record and its Builds adapter are swapped together; passing null turns both off, and
        // run reads builds once per call.
        construction = next;
        builds = next == null ? null : new Builds() {
            @Override public Path analyze(Settings s, LocalDate day, boolean publish,
                                          List<String> notes, Writer writer) {
                return next.analyze(s, day, publish, notes, writer);
            }

            @Override public void unprinted(LocalDate day) { next.unprinted(day); }
        };
    }

    /** Set what runs once a day is published. Null clears it. */
    public void onPublished(Consumer<LocalDate> consumer) {
        // A null consumer becomes a no-op, so run can call onPublished without a null check.
        this.onPublished = consumer == null ? d -> { } : consumer;
    }

    private void stopWeb() {
        if (web != null) {
            // Errors while stopping are swallowed, and the field is cleared either way.
            try { web.stop(); } catch (Exception ignored) { }
            web = null;
        }
    }

    private static ZoneId zone(Settings settings) {
        // An empty zone falls back to the system default; a non-empty zone that ZoneId.of cannot
        // parse throws DateTimeException.
        return settings.schedule().zone().isEmpty()
                ? ZoneId.systemDefault()
                : ZoneId.of(settings.schedule().zone());
    }

    /** Main-thread prep: save the online players' stats, flush the construction
        record, and read the server's version, folders and block list. */
    public void prepareOnMainThread(LocalDate date) {
        // These Bukkit reads happen here on the main thread; run later reads only the stored
        // copies.
        serverVersion = Bukkit.getMinecraftVersion();
        // Read before flushNow and before the stats are saved.
        stoppedBy = construction == null ? null : construction.stoppedBy();
        // Online players' stats are saved before the stats folder is located, so today's copy
        // includes their current numbers.
        StatsSnapshot.saveOnlinePlayers();
        // Flushed so the analysis in run reads an up-to-date construction record.
        if (construction != null) construction.flushNow();
        statsFolder = StatsSnapshot.statsFolder();
        // Absolute and normalized, so StatsSnapshot.copy gets a stable server root.
        serverRoot = Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize();
        paperBuild = Bukkit.getVersion();
        // Fetched only while the set is empty: a non-empty list is kept for the life of this
        // object, and an empty result is retried at the next preparation.
        if (blockItems.isEmpty()) {
            blockItems = BlockItems.fromServer();
            // The warning is logged only when the Building Report feature is on.
            if (blockItems.isEmpty() && settings.get().features().buildingReport()) {
                log.warning("Building Report: could not get the list of blocks from the server;"
                        + " no report today");
            }
        }
    }

    /** The full run. Throws on failure. */
    public String run(LocalDate today, boolean publish) throws Exception {
        // Delegates with no prior note, so the writer comes from the settings.
        return run(today, publish, null);
    }

    /** Clock for the run's own timing; tests replace it. */
    static LongSupplier nanoTime = System::nanoTime;

    /** Console notes for player stats files that could not be used. */
    static final String NO_FILES = "Masthead found no player stats files"
            + " (looked in the world folder's players/stats and stats)."
            + " The paper will say nobody played. Check stats.disable-saving"
            + " (in config/paper-global.yml, or spigot.yml on older Paper builds).";

    /**
     * Noted by statsNotes when stats files were found but none produced a row and some could not
     * be matched to a name.
     */
    static final String NO_NAMES = "Masthead found player stats files but could not match"
            + " them to player names (usercache.json), so the paper says nobody played.";

    /**
     * Noted whenever a stats file had an unreadable layout; the count goes to the console
     * separately.
     */
    static final String LAYOUT = "Some player stats files are in a layout Masthead cannot"
            + " read, so those players are left out of the paper.";

    /** The full run, or a preview when publish is false. A non-null priorKeptAnyway
        forces a plain edition and is listed in the notes. */
    public String run(LocalDate today, boolean publish, String priorKeptAnyway) throws Exception {
        // The start time feeds the editor desk's ten-minute budget further down.
        long startedAt = nanoTime.getAsLong();
        Settings settings = this.settings.get();
        // A preview runs on a settings copy with constructionPrint(true) applied; publishing uses
        // the settings as loaded.
        if (!publish) settings = settings.constructionPrint(true);
        // Outputs fixes where facts, editions, desk rulings and pages go for this mode.
        Outputs out = publish ? Outputs.publish(data) : Outputs.preview(data);
        // Pending worried-letter reports are retried only on publishing runs.
        if (publish && concerns != null) concerns.retry(settings);
        // Declared outside the try so the finally block can close whichever writer was built.
        Writer writer = null;

        try {
            // A preview writes under its own private folder.
            if (!publish) Housekeeping.createPrivateDirs(out.root());
            // The permanent store keeps one folder per day, named by the ISO date.
            Path stats = data.resolve("stats").resolve(today.toString());
            Path todayStats = stats;
            // A folder already present for today, from an earlier same-day run, is reused rather
            // than copied again.
            if (!Files.isDirectory(stats)) {
                if (publish) {
                    // A published run copies the server's stats into the permanent store under
                    // data/stats.
                    StatsSnapshot.copy(statsFolder, serverRoot, data, today);
                } else {
                    // A preview never writes the permanent store; it copies the
                    // current world stats into its disposable output root.
                    todayStats = out.root().resolve("stats").resolve(today.toString());
                    // Stats from an earlier preview are removed before the fresh copy.
                    StatsSnapshot.deleteTree(out.root().resolve("stats"));
                    StatsSnapshot.copyInto(statsFolder, serverRoot, todayStats);
                }
            }

            if (!publish) {
                // A preview clears its own editions and desk folders, so nothing from an earlier
                // preview is carried into this one.
                StatsSnapshot.deleteTree(out.editionsDir());
                StatsSnapshot.deleteTree(out.deskDir());
            }

            // Player names from the earlier days' stats, plus today's.
            String today10 = today.toString();
            // Earlier days are added in ascending date order and today last, so the final entry is
            // always today's names.
            List<Map<String, String>> recentNames = new ArrayList<>();
            try (var dirs = Files.list(data.resolve("stats"))) {
                // Only folders named like ISO dates strictly before today count; ISO dates sort as
                // strings, so compareTo orders them by date, and today's folder comes from
                // todayStats instead.
                for (String d : dirs.map(p -> p.getFileName().toString())
                        .filter(d -> d.matches("\\d{4}-\\d\\d-\\d\\d") && d.compareTo(today10) < 0)
                        .sorted().toList()) {
                    recentNames.add(StatsReader.names(data.resolve("stats").resolve(d)));
                }
            } catch (IOException ignored) { }
            recentNames.add(StatsReader.names(todayStats));
            // Masthead.follow returns the settings the rest of the run uses, adjusted with the
            // recent player names.
            settings = Masthead.follow(settings, data, recentNames, publish, log);

            List<String> notes = new ArrayList<>();
            if (priorKeptAnyway != null) notes.add(priorKeptAnyway);
            // A prior kept-anyway note forces NoWriter, so no AI draft is requested and the editor
            // desk is skipped with a note.
            writer = priorKeptAnyway != null ? new NoWriter() : writer(settings);

            // The long-running notice is logged only when an AI writer will be called.
            if (!(writer instanceof NoWriter)) {
                log.info("Writing today's edition (writer " + settings.writer().mode()
                        + "); this can take a few minutes.");
            }

            // Construction analysis; with an AI writer its time is not counted
            // against the editor desk's budget below.
            Builds keeper = builds;
            // A final copy is needed because the lambda below captures it, while settings itself
            // is reassigned later.
            final Settings kindsSettings = settings;
            // A null result means the rules decide build kinds; the budget supplier is evaluated
            // only for paid API modes, so Spend is built only then.
            Writer kinds = kindsWriter(settings, writer, publish, keeper != null,
                    () -> spend(kindsSettings).low(), notes);
            // With kinds null both timings stay 0, so analysis that uses only rules counts toward
            // the desk's ten-minute check.
            long analyzeStart = kinds == null ? 0 : nanoTime.getAsLong();
            Path constructionPath = keeper == null ? null
                    : keeper.analyze(settings, today, publish, notes, kinds);
            // Math.max keeps the figure at zero or above even if the clock reading goes backwards.
            long analyzeNanos = kinds == null ? 0 : Math.max(0, nanoTime.getAsLong() - analyzeStart);

            // Facts from the stats.
            boolean newerVersion = GameNotes.newer(serverVersion, GameNotes.TESTED);
            FactsBuilder builder = new FactsBuilder(data, settings)
                    .paperBuild(paperBuild)
                    .blockItems(blockItems)
                    .todayStats(todayStats)
                    .writeTo(out.factsDir())
                    .construction(constructionPath)
                    .log(log::info)
                    .marks(newerVersion ? Map.of() : marks);
            // Facts are built for the day at the scheduled time and written to this run's facts
            // folder.
            JsonObject facts = builder.build(today, settings.schedule().time());
            GameNotes.list("Death types Masthead does not know are counted, "
                    + "but never scored as goofy deaths: ", builder.deathTypes(),
                    ". Any of them with no English text on this server is also left"
                    + " out of the Kill feed and PvP news.");
            // The three notes below are driven by flags the builder sets while reading deaths.
            if (builder.deathNamesSkipped()) GameNotes.note("Some death types Masthead does"
                    + " not know are not listed here because their names contain a"
                    + " player's name.");
            if (builder.pluginDeaths()) GameNotes.note("Some death messages on this server"
                    + " come from another plugin instead of the game, so those deaths are"
                    + " never scored as goofy deaths, and any that do not start with the"
                    + " player's name are left out of the Kill feed and PvP news; the rest"
                    + " are printed as that plugin wrote them, so check that it adds no"
                    + " coordinates or other private details.");
            if (newerVersion) GameNotes.note("Goofy deaths are not scored on this server:"
                    + " Masthead checks them again for each Minecraft version.");
            log.info("stats: " + builder.statsRows() + " player rows read");

            // Console notes about unknown or unreadable stats; none of them stop the run.
            statsNotes(builder.seen(), builder.statsRows(), builder.joined(), log);

            // Set as soon as facts exist, even if the writer or publishing fails afterwards.
            ran = true;

            // The owner the builder found is folded into the settings used for prompts, checks and
            // rendering.
            settings = settings.ownerNamed(builder.owner());
            if (!builder.constructionDropped().isEmpty()) {
                log.warning("construction: left out of the facts: "
                        + String.join(", ", builder.constructionDropped()));
            }
            String hint = Lexicon.reviewNote(today);
            // The lexicon review hint is logged only on Mondays, and only when non-empty.
            if (!hint.isEmpty() && today.getDayOfWeek() == DayOfWeek.MONDAY) {
                log.info(hint);
            }

            // Prompt and call, with up to two fixup rewrites.
            String paper = null;
            // Holds only the first draft's writer time; rewrite time is not subtracted from the
            // desk budget.
            long spent = 0;
            if (!(writer instanceof NoWriter)) {
                String prompt = StylePrompt.prompt(settings, facts, notes);
                String system = StylePrompt.build(settings);
                // The first system.length() characters are cut off, taking the prompt as system
                // text followed by user text; Math.min keeps substring in range if the prompt is
                // shorter.
                String user = prompt.substring(Math.min(system.length(), prompt.length()));
                long timeout = settings.writer().timeoutSeconds();
                try {
                    long writerStart = nanoTime.getAsLong();
                    String draft;
                    try {
                        // The first draft uses writePaper; rewrites and the desk below use write.
                        draft = writer.writePaper(system, user, Duration.ofSeconds(timeout));
                    } finally {
                        // Recorded in finally, so the time counts even when the writer throws.
                        spent = Math.max(0, nanoTime.getAsLong() - writerStart);
                    }
                    // The unswapped draft is kept only to tell whether FactCheck.neutral changed
                    // anything.
                    String raw = draft;

                    // Deterministic swap for they/them, then check unconditionally.
                    paper = FactCheck.neutral(facts, draft, settings);
                    if (paper != null && !paper.equals(raw)) notes.add("gender words swapped for they/them");
                    // Problems are checked on the swapped text, so pronouns already replaced are
                    // not reported.
                    List<String> issues = FactCheck.problems(facts, paper, today, settings);

                    if (!issues.isEmpty()) {
                        notes.add("draft needed fixing (" + FactCheck.line(issues) + ")");
                        // The rewrite note embeds the first problem line verbatim; later attempts
                        // rely on finding and replacing exactly that text.
                        String fixNote = rewriteNote(settings, FactCheck.line(issues));
                        String fixed = null;
                        List<String> left = issues;
                        String fixRun = FactCheck.line(issues);
                        try {
                            // At most two rewrites, stopping early once a rewrite checks clean.
                            // Each sends the original user prompt plus the note, not the previous
                            // rewrite.
                            for (int attempt = 0; attempt < 2 && !left.isEmpty(); attempt++) {
                                // Attempt 0 sends the note unchanged. Attempt 1 swaps the original
                                // problem line for fixRun: with issues "A" and a first rewrite
                                // leaving "B", the second note lists "A; B".
                                fixed = FactCheck.neutral(facts, writer.write(system, user
                                    + (attempt == 0 ? fixNote
                                        : fixNote.replace(FactCheck.line(issues), fixRun)),
                                    Duration.ofSeconds(timeout)), settings);
                                left = FactCheck.problems(facts, fixed, today, settings);
                                if (!left.isEmpty()) fixRun = fixRun + "; " + FactCheck.line(left);
                            }
                        } catch (Throwable failure) {
                            notes.add("rewrite failed (" + failure.getClass().getSimpleName() + ": "
                                    + cap(String.valueOf(failure.getMessage()), 160) + ")");
                            fixed = null;
                            left = issues;
                        }
                        // Recovery by cutting construction lines is tried only when problems
                        // remain and a rewrite exists.
                        String lineCut = !left.isEmpty() && fixed != null
                            ? ConstructionGate.recover(left, fixed, settings.construction().title())
                            : null;
                        // A clean rewrite replaces the draft outright.
                        if (left.isEmpty()) {
                            paper = fixed;
                        } else if (lineCut != null) {
                            // A construction problem costs that section, not the whole page.
                            paper = lineCut;
                            notes.add("construction section dropped ("
                                    + ConstructionGate.words(left) + ")");
                        } else {
                            // Salvage the fixup first, else the original draft, keeping
                            // a salvage only if ConstructionGate.sectionKept accepts it.
                            String salvaged = null;
                            // The rewrite is tried before the draft; once a salvage is accepted,
                            // later candidates skip Salvage.drop because s is forced to null.
                            for (String candidate : new String[] { fixed, paper }) {
                                String s = salvaged == null ? Salvage.drop(facts, candidate, today, settings) : null;
                                if (s != null && ConstructionGate.sectionKept(settings, candidate, s)) salvaged = s;
                            }
                            // With construction on, try dropping the construction
                            // section instead; what remains is checked again.
                            if (ConstructionGate.on(settings)) {
                                for (String candidate : new String[] { fixed, paper }) {
                                    if (salvaged != null || candidate == null) continue;
                                    String cut = ConstructionGate
                                        .dropSection(candidate, settings.construction().title());
                                    if (!cut.equals(candidate))
                                        salvaged = FactCheck.problems(facts, cut, today, settings).isEmpty()
                                            ? cut : Salvage.drop(facts, cut, today, settings);
                                }
                            }
                            // A surviving salvage becomes the paper; otherwise paper is null and
                            // the edition renders plain.
                            if (salvaged != null) {
                                paper = salvaged;
                                notes.add("rewrites still off (" + FactCheck.line(left)
                                    + "); dropped the lines with problems");
                            } else {
                                notes.add("rewrites still off (" + FactCheck.line(left)
                                    + "); plain edition");
                                paper = null;
                            }
                        }
                    }
                    // Soft style checks: noted, never gating.
                    if (paper != null) {
                        // Style problems go only into the notes and never change or block the
                        // paper.
                        List<String> style = FactCheck.style(facts, paper, settings);
                        if (!style.isEmpty()) notes.add("style: " + FactCheck.line(style));
                    }
                } catch (RefusalException e) {
                    // Caught before Throwable so a refusal is noted with its category instead of
                    // as a generic failure.
                    notes.add("writer declined (" + e.category() + "); plain edition");
                    paper = null;
                } catch (Throwable e) {
                    // A writer failure falls back to the plain edition.
                    notes.add("writer unavailable (" + e.getClass().getSimpleName() + ": "
                            + cap(String.valueOf(e.getMessage()), 160) + "); plain edition");
                    // Any other writer failure, including errors, leaves paper null for a plain
                    // edition.
                    paper = null;
                }
            }

            // The editor desk. The paper is never gated on it.
            String mail = null;
            // The desk prompt exists only with the mailroom on; without it the whole desk step is
            // skipped.
            String deskPrompt = settings.features().mailroom() ? MailDesk.prompt(settings, facts) : null;
            // The same-day ruling is read from data/desk, even by a preview or a plain fallback.
            Path deskCopy = data.resolve("desk").resolve(today + ".json");
            if (deskPrompt != null) {
                // A saved ruling takes precedence over every other branch, including the
                // kept-anyway fallback and NoWriter.
                if (Files.isRegularFile(deskCopy)) {
                    // A same-day re-run reuses the saved ruling.
                    mail = Files.readString(deskCopy);
                } else if (priorKeptAnyway != null) {
                    notes.add("mailroom: plain fallback, letters wait");
                } else if (writer instanceof NoWriter) {
                    notes.add("mailroom: no AI writer, letters wait");
                } else if (Duration.ofNanos(nanoTime.getAsLong() - startedAt
                        - spent - analyzeNanos).toSeconds() > 600) {
                    // Apart from the writer and construction calls, the run has
                    // already taken more than ten minutes.
                    notes.add("mailroom: no time left for the editor desk; letters wait");
                } else {
                    String deskSystem = MailDesk.rules(settings);
                    try {
                        // The desk prompt is stripped of its system prefix the same way as the
                        // paper prompt, and runs under its own desk timeout.
                        mail = writer.write(deskSystem,
                                deskPrompt.substring(Math.min(deskSystem.length(), deskPrompt.length())),
                                Duration.ofSeconds(settings.writer().deskTimeoutSeconds()));
                        // Only a published run saves the ruling for re-runs.
                        if (publish && mail != null && !mail.isBlank()) {
                            Files.createDirectories(out.deskDir());
                            atomicWrite(out.deskDir().resolve(today + ".json"), mail);
                        }
                    } catch (Throwable e) {
                        notes.add("editor desk unavailable (" + e.getClass().getSimpleName() + ")");
                        mail = null;
                    }
                }
            }

            // Worried letters are reported to the owner.
            if (publish && settings.features().mailroom() && concerns != null) {
                try {
                    for (Map<String, String> letter
                            : MailDesk.validate(facts, mail, true, settings, today).concern) {
                        concerns.report(settings, new Concerns.Letter(letter.get("id"),
                                letter.get("name"), letter.get("note"), letter.get("text")));
                    }
                } catch (RuntimeException e) {
                    log.warning("worried letters: " + e.getClass().getSimpleName());
                }
            }

            // Render and publish.
            LocalDate since = settings.features().mailroom() ? mailroomSince(today, publish) : null;
            // Rendering reads the edition archive, today's stats, the printed-letters log and the
            // mailroom start day, alongside the outputs for this mode.
            Render.Rendered page = Render.render(settings, facts, today, paper, mail,
                    new Render.Inputs(data.resolve("editions"), todayStats,
                            data.resolve("mailbag-printed.jsonl"), since), out, today);
            // Render warnings are logged only; they never block the page.
            page.warnings().forEach(w -> log.warning("edition: " + w));

            // The preview returns here, so none of the publishing, summary or bookkeeping steps
            // below ever run for it.
            if (!publish) {
                // A preview writes only to its own root.
                Files.createDirectories(out.root());
                // Each preview file goes through atomicWrite under the preview root; players.html
                // and survey.html are written only when rendered.
                atomicWrite(out.root().resolve("index.html"), page.indexHtml());
                Pages.writeFonts(out.root());
                if (page.playersHtml() != null) {
                    atomicWrite(out.root().resolve("players.html"), page.playersHtml());
                }
                if (page.ownerHtml() != null) {
                    atomicWrite(out.root().resolve("owner.html"), page.ownerHtml());
                } else {
                    // A preview without an owner page removes any owner.html left from an earlier
                    // preview.
                    Files.deleteIfExists(out.root().resolve("owner.html"));
                }
                if (page.surveyHtml() != null) {
                    atomicWrite(out.root().resolve("survey.html"), page.surveyHtml());
                }
                // For example "AI preview written to ... | note one; note two"; the notes part is
                // left out when there are none.
                return (page.usedAi() ? "AI" : "PLAIN")
                        + " preview written to plugins/Masthead/preview/index.html"
                        + (notes.isEmpty() ? "" : " | " + String.join("; ", notes));
            }

            // publishEdition throws if staging or moving fails, so the steps below run only once
            // every file is in place; the exception still passes through the finally block.
            publishEdition(settings, today, page, surveyPage(settings, today, facts, page.surveyHtml()));
            // From here the edition is public; failures below are only logged.
            try {
                onPublished.accept(today);
            } catch (RuntimeException e) {
                // Marking the day done can fail without undoing the publication; only a warning is
                // logged.
                log.warning("could not mark the day done: " + Attempts.reason(e));
            }
            try {
                afterPublish.run();
            } catch (RuntimeException e) {
                log.warning("in-game refresh failed: " + Attempts.reason(e));
            }
            // Tell the construction record when its stories were left out of the paper.
            if (page.usedAi() && keeper != null
                    && ConstructionGate.storiesLeftOut(settings, facts, paper)) {
                keeper.unprinted(today);
            }
            try {
                // Runs before the summary, so a bookkeeping failure note reaches last-edition.json
                // and the push alert.
                bookkeeping(settings, today, facts, page);
            } catch (IOException | RuntimeException e) {
                log.warning("mailbag bookkeeping failed: " + Attempts.reason(e));
                notes.add("mailbag bookkeeping failed ("
                        + Attempts.reason(e) + ")");
            }
            try {
                // Game notes come back as lines that join the notes in the summary.
                notes.addAll(GameNotes.push(data, pluginVersion, stoppedBy, serverVersion));
            } catch (RuntimeException e) {
                log.warning("game notes: " + e.getClass().getSimpleName());
            }
            try {
                // The summary is written before the alert is pushed; either failing is logged and
                // the run still returns normally.
                JsonObject summary = summary(settings, today, facts, page, notes);
                atomicWrite(data.resolve("last-edition.json"), PyJson.dumps(summary, false));
                alert(settings, summary);
            } catch (IOException | RuntimeException e) {
                log.warning("owner summary failed: " + Attempts.reason(e));
            }
            // For example "AI | <page summary> | note one; note two".
            return (page.usedAi() ? "AI" : "PLAIN") + " | " + page.summary()
                    + (notes.isEmpty() ? "" : " | " + String.join("; ", notes));

        } finally {
            // The writer is closed on every path out of run; errors while closing are ignored.
            if (writer != null) {
                try { writer.close(); } catch (Exception ignored) { }
            }
            // A preview's copied stats are removed.
            if (!publish) {
                // A preview's copied stats are removed even when the run failed.
                try { StatsSnapshot.deleteTree(out.root().resolve("stats")); }
                catch (IOException ignored) { }
            }
            // Stale exchange files are cleared after every run, whatever the mode.
            ExchangeWriter.clearStale(data.resolve("ai"));
            if (publish) {
                // Tidy runs after every publishing run, failed ones included, using the settings
                // variable as last reassigned in run.
                tidy(settings, today);
            }
        }
    }

    /** Console notes about stats Masthead could not read or does not know. */
    static void statsNotes(Stats.Seen seen, int rows, boolean joined, Logger logger) {
        // Shared ending for the two lists of unknown stats and distances.
        String zero = ". If one of them replaced a stat the paper already prints, that number can read 0.";
        GameNotes.list("Game stats Masthead does not know are not printed: ", seen.stats, zero);
        GameNotes.list("Distances Masthead does not know are printed as distances: ", seen.distances, zero);
        GameNotes.list("Stat types Masthead does not know are not printed: ", seen.types, ".");
        // The no-files note appears only when no stats files were found and the joined flag is
        // set.
        if (seen.files == 0 && joined) {
            GameNotes.note(NO_FILES);
        }
        // The no-names note needs zero rows, at least one unnamed file, and the joined flag.
        if (rows == 0 && seen.unnamed > 0 && joined) {
            GameNotes.note(NO_NAMES);
        }
        // Unlike the two notes above, the layout note does not depend on the joined flag.
        if (seen.layout > 0) {
            GameNotes.note(LAYOUT);
            logger.info("stats files in an unreadable layout: " + seen.layout);
        }
    }

    /** The note appended to the prompt for a rewrite. */
    static String rewriteNote(Settings settings, String problems) {
        // run later swaps the problems text inside this note for a longer list, so it must appear
        // here verbatim. The construction paragraph is added only when ConstructionGate.on is
        // true.
        return "\n\nYOUR PREVIOUS DRAFT HAD THESE PROBLEMS: " + problems
                + "\n(Bare numbers are not in the data. Quoted words are banned phrases, times of day or weekday names. \"time of day\" means a clock time: remove it. \"hidden player\" means you named a player who is never named: name only players in the data. \"never-mention\" problems quote what to remove. \"coordinates\" problems that show a word in brackets quote the word to remove. A \"coordinates\" problem with no quoted word means a number written in a shape that could be a position (a number right after x, y or z, three numbers joined by slashes, the word at followed by two numbers, numbers in parentheses or with minus signs): rewrite every number next to its word. \"claim\" problems quote a word that says a play happened when the data doesn't show it: remove it. \"floor\" and \"family\" problems quote a word the paper never prints: remove it. \"gender\" problems quote a he/she word next to a player's name, or a word like man or guy: use the username or they/them. \"removed\" problems quote a word this paper may not use: remove it.)"
                + (ConstructionGate.on(settings)
                ? "\nProblems starting with \"construction\", and \"coordinates\" problems that show a word in brackets, quote the exact words to remove. A \"coordinates\" problem with no quoted word means a number written in one of the shapes the hard lines forbid (a number right after x, y or z, three numbers joined by slashes, the word at followed by two numbers, numbers in parentheses or with minus signs): rewrite every number next to its word. Coordinates, place words and judging or ranking words are not allowed in anything about a build. A \"construction mention in\" problem names the heading of the part where it was found; fix that sentence there (it mentions a builder together with a build). Describe builds only through their fields."
                : "")
                + "\nRewrite the whole edition: use only numbers that appear in the data, and none of those phrases. Fix only the lines with problems: keep every section, every horoscope, the jokes and the full length.\n";
    }

    /** Record and announce a day on which every try failed. */
    public void failed(LocalDate today, String reason) {
        // Fresh settings are read so the URL, alert channels and paper name are current.
        Settings settings = this.settings.get();
        JsonObject summary = new JsonObject();
        summary.addProperty("date", today.toString());
        summary.addProperty("ai", false);
        summary.addProperty("failed", true);
        // The reason is capped at 200 characters in both the summary and the note.
        summary.addProperty("summary", "No paper today: every try failed (" + cap(reason, 200) + ")");
        summary.addProperty("url", settings.web().publicUrl());
        JsonArray notes = new JsonArray();
        notes.add("today's paper failed: " + cap(reason, 200)
                + ". Players still see the last paper. Try /masthead now, or check the server console.");
        summary.add("notes", notes);
        // An empty concern array keeps the same keys as a published summary.
        summary.add("concern", new JsonArray());
        try {
            // A failed write is only logged; the push below is still attempted.
            atomicWrite(data.resolve("last-edition.json"), PyJson.dumps(summary, false));
        } catch (IOException e) {
            log.warning("last-edition.json: " + e.getClass().getSimpleName());
        }
        Push push = pushes.apply(settings.alerts());
        // Sent at high priority with the warning tag, and only when ntfy or Discord is configured.
        if (push != null && (push.hasNtfy() || push.hasDiscord())) {
            push.send(settings.paper().name() + ": today's paper failed",
                    summary.get("summary").getAsString() + "\n" + notes.get(0).getAsString(),
                    "high", List.of("warning"));
        }
    }

    private Writer writer(Settings settings) {
        // The test function replaces the whole mode switch.
        if (writers != null) {
            return writers.apply(settings);
        }
        try {
            return switch (settings.writer().mode()) {
                // When SettingsLoader.anthropicRefused is true, the Anthropic mode quietly falls
                // back to NoWriter.
                case "anthropic" -> SettingsLoader.anthropicRefused() ? new NoWriter()
                        : new AnthropicWriter(settings.writer(), log, spend(settings));
                case "openai-compatible" -> new OpenAiCompatibleWriter(settings.writer().openai(), log,
                        spend(settings));
                // The command writer's stderr goes to writer-stderr.log in the data folder.
                case "command" -> new CommandWriter(settings.writer().command(),
                        data.resolve("writer-stderr.log"));
                case "exchange" -> new ExchangeWriter(data.resolve("ai"));
                // Any unknown mode, as well as an explicit plain one, gives NoWriter and a plain
                // edition.
                default -> new NoWriter();
            };
        } catch (Throwable e) {
            log.severe("Writer '" + settings.writer().mode() + "' could not start (" + e
                    + "); plain edition today");
            return new NoWriter();
        }
    }

    /** The writer for build kinds, or null when the rules decide them: only a
        published run with an AI writer, a construction record and construction
        on uses the writer, and not when a paid writer's budget is low. */
    static Writer kindsWriter(Settings settings, Writer writer, boolean publish, boolean hasBuilds,
                              BooleanSupplier budgetLow, List<String> notes) {
        // All four conditions must hold: publishing, an AI writer, a construction record and the
        // construction feature on.
        if (publish && !(writer instanceof NoWriter) && hasBuilds && settings.features().construction()) {
            // Only the two paid API modes check the budget; command and exchange writers are never
            // limited here.
            if (Set.of("anthropic", "openai-compatible").contains(settings.writer().mode())
                    && budgetLow.getAsBoolean()) {
                notes.add("build kinds: AI budget low; rules used");
                return null;
            }
            return writer;
        }
        return null;
    }

    /**
     * Spend tracks spending in data/data/spend.json against the monthly budget; its callback logs
     * the message and pushes it with the moneybag tag.
     */
    private Spend spend(Settings settings) {
        return new Spend(data.resolve("data").resolve("spend.json"), settings.writer().monthlyBudgetUsd(),
                message -> {
                    log.warning(message);
                    Push push = pushes.apply(settings.alerts());
                    if (push != null && (push.hasNtfy() || push.hasDiscord())) {
                        push.send(settings.paper().name() + ": AI budget reached", message, "high",
                                List.of("moneybag"));
                    }
                });
    }

    /** The folder the public pages go to, or null when none is configured. */
    private Path webDir(Settings settings) {
        // Builtin pages go to data/web; folder mode with an empty folder, like any other mode,
        // means no public pages.
        return switch (settings.web().mode()) {
            case "builtin" -> data.resolve("web");
            case "folder" -> settings.web().folder().isEmpty() ? null : resolve(settings.web().folder());
            default -> null;
        };
    }

    private String surveyPage(Settings settings, LocalDate today, JsonObject facts, String surveyHtml) {
        // A null register means there is no construction survey, and the rendered survey page
        // passes through unchanged.
        JsonObject register = Construction.register(data, settings.construction(),
                settings.privacy().hidePlayers(), today);
        if (register == null) {
            return surveyHtml;
        }
        // The register is filtered to players in the season totals, minus hidden players, before
        // the survey page is built.
        JsonObject filtered = ConstructionFacts.filter(register, PyJson.objOf(facts, "season_totals").keySet(),
                Set.copyOf(settings.privacy().hidePlayers()), false, 0, new ArrayList<>()).construction();
        Path dir = webDir(settings);
        // Nothing to survey and no survey page out there to replace.
        if (PyJson.arr(filtered.get("survey")).isEmpty()
                && (dir == null || !Files.exists(dir.resolve("survey.html")))) {
            return null;
        }
        // The survey is dated from the register's opened day.
        return Pages.survey(settings, filtered, LocalDate.parse(register.get("opened").getAsString()));
    }

    /** Stage every published file first, then move them all into place together. */
    private void publishEdition(Settings settings, LocalDate today, Render.Rendered page, String survey)
            throws IOException {
        // Checked before anything is staged, so a missing in-game edition leaves every public file
        // untouched.
        if (page.game() == null) {
            throw new IOException("No in-game edition was rendered");
        }
        Path dir = webDir(settings);
        if (dir != null) {
            // Fonts are written directly, outside the staged set, and are not rolled back.
            Files.createDirectories(dir);
            Pages.writeFonts(dir);
        }
        // commitPublication moves files in list order: the archive, the players, owner and survey
        // pages, then today.json, and index.html last.
        List<Publication> staged = new ArrayList<>();
        try {
            staged.add(preparePublication(data.resolve("editions").resolve(today + ".html"),
                    page.archiveHtml(), false));
            if (dir != null) {
                if (page.playersHtml() != null) {
                    staged.add(preparePublication(dir.resolve("players.html"), page.playersHtml(), false));
                }
                // owner.html is always staged; a null ownerHtml stages a deletion of the public
                // owner page.
                staged.add(preparePublication(dir.resolve("owner.html"), page.ownerHtml(), false));
                if (survey != null) {
                    staged.add(preparePublication(dir.resolve("survey.html"), survey, false));
                }
            }
            // today.json is the only staged file marked private, so it gets Housekeeping.FILE
            // permissions instead of rw-r--r--.
            staged.add(preparePublication(data.resolve("today.json"), PyJson.dumps(page.game(), false), true));
            if (dir != null) {
                staged.add(preparePublication(dir.resolve("index.html"), page.indexHtml(), false));
            }
        } catch (IOException | RuntimeException e) {
            // Any staging failure removes the temporary files, including the .old copies, and
            // rethrows; nothing has been moved yet.
            discardPublication(staged, false);
            throw e;
        }
        commitPublication(staged);
    }

    /** A staged file: its new content (null deletes the target) and a copy of the old one. */
    record Publication(Path target, Path next, Path previous) {}

    Publication preparePublication(Path target, String content, boolean privateFile) throws IOException {
        // The temporary files sit in the target's own folder, so the later move stays within one
        // file store, as ATOMIC_MOVE requires.
        Files.createDirectories(target.getParent());
        // A directory or a symbolic link (links are not followed) at the target is refused.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Publication target is not a regular file: " + target);
        }
        Path next = null;
        Path previous = null;
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                // The current file is copied, with its attributes, to a dot-named .old file for
                // rollback.
                previous = Files.createTempFile(target.getParent(), ".masthead-", ".old");
                Files.copy(target, previous, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
            if (content != null) {
                next = Files.createTempFile(target.getParent(), ".masthead-", ".new");
                try {
                    // Permissions are set before the content is written; file systems without
                    // POSIX permissions skip this step.
                    Files.setPosixFilePermissions(next,
                            privateFile ? Housekeeping.FILE : PosixFilePermissions.fromString("rw-r--r--"));
                } catch (UnsupportedOperationException ignored) { }
                Files.writeString(next, content, StandardCharsets.UTF_8);
            }
            return new Publication(target, next, previous);
        } catch (IOException | RuntimeException e) {
            // Only this entry's temporary files are removed here; entries staged earlier are
            // cleaned up by the caller.
            discardPublication(List.of(new Publication(target, next, previous)), false);
            throw e;
        }
    }

    /** Move the staged files into place; on failure, put back what was already moved. */
    void commitPublication(List<Publication> staged) throws IOException {
        // done counts the entries already applied, so rollback undoes exactly those, newest first.
        int done = 0;
        boolean keepCopies = false;
        try {
            for (Publication publication : staged) {
                if (publication.next() == null) {
                    // A null next deletes the target instead of replacing it.
                    Files.deleteIfExists(publication.target());
                } else {
                    // If the file system cannot move atomically, the resulting IOException
                    // triggers the rollback below.
                    Files.move(publication.next(), publication.target(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                }
                done++;
            }
        } catch (IOException | RuntimeException e) {
            for (int i = done - 1; i >= 0; i--) {
                Publication publication = staged.get(i);
                try {
                    // An entry with no saved copy had no file before, so rollback deletes what was
                    // moved in.
                    if (publication.previous() == null) {
                        Files.deleteIfExists(publication.target());
                    } else {
                        Files.move(publication.previous(), publication.target(),
                                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    }
                } catch (IOException rollback) {
                    // A failed rollback keeps every .old copy on disk and logs the path, so the
                    // old file can be restored by hand.
                    keepCopies = true;
                    e.addSuppressed(rollback);
                    log.severe("Publication rollback failed for " + publication.target() + "; saved copy: "
                            + publication.previous());
                }
            }
            throw e;
        } finally {
            // Runs after success too: moved .new files no longer exist, and the .old copies are
            // deleted unless a rollback failed.
            discardPublication(staged, keepCopies);
        }
    }

    private void discardPublication(List<Publication> staged, boolean keepCopies) {
        for (Publication publication : staged) {
            // With keepCopies set, all saved copies are kept, not only the one whose rollback
            // failed.
            for (Path path : new Path[] { publication.next(), keepCopies ? null : publication.previous() }) {
                if (path != null) {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        log.warning("Could not remove publication temporary file " + path + ": "
                                + e.getClass().getSimpleName());
                    }
                }
            }
        }
    }

    private Path resolve(String folder) {
        // A relative folder is resolved against the plugin's data folder, then normalized, so
        // "../site" points beside it.
        Path path = Path.of(folder);
        return (path.isAbsolute() ? path : data.resolve(path)).normalize();
    }

    /** Mailbag records: reported letters, the mailbag, done and carried ids, and printed letters. */
    private void bookkeeping(Settings settings, LocalDate today, JsonObject facts, Render.Rendered page)
            throws IOException {
        // With no mailroom result there is nothing to record, and every mailbag file stays as it
        // was.
        if (page.mail() == null) {
            return;
        }
        if (concerns != null) {
            for (Map<String, String> letter : page.mail().concern) {
                concerns.report(settings, new Concerns.Letter(letter.get("id"), letter.get("name"),
                        letter.get("note"), letter.get("text")));
            }
        }
        JsonObject mailbag = page.mail().toJson();
        // mailbag.json is overwritten with today's result each publishing day.
        atomicWrite(data.resolve("mailbag.json"), PyJson.dumps(mailbag, false));

        TreeSet<String> done = new TreeSet<>();
        Path donePath = data.resolve("mailbag-done.txt");
        if (Files.isRegularFile(donePath)) {
            // The done file holds whitespace-separated ids; blank pieces are skipped.
            for (String id : Files.readString(donePath).split("\\s+")) {
                if (!id.isBlank()) {
                    done.add(id);
                }
            }
        }
        // Only ids shaped like a date plus eight hex digits are taken from today's result.
        if (mailbag.get("done_ids") instanceof JsonArray doneIds) {
            for (JsonElement element : doneIds) {
                String id = element.getAsString();
                if (id.matches("\\d{4}-\\d\\d-\\d\\d-[0-9a-f]{8}")) {
                    done.add(id);
                }
            }
        }
        // Ids dated before ten days ago, or shorter than ten characters, are dropped; an id dated
        // exactly ten days back is kept.
        String doneCutoff = today.minusDays(10).toString();
        done.removeIf(id -> id.length() < 10 || id.substring(0, 10).compareTo(doneCutoff) < 0);
        // Always rewritten, even when empty, with a trailing newline.
        atomicWrite(donePath, String.join("\n", done) + "\n");

        TreeSet<String> carry = new TreeSet<>();
        Path carryPath = data.resolve("mailbag-carry.txt");
        if (Files.isRegularFile(carryPath)) {
            for (String id : Files.readString(carryPath).split("\\s+")) {
                if (!id.isBlank()) {
                    carry.add(id);
                }
            }
        }
        // Letters the desk did not rule on with the AI wait for the next day.
        if (!page.mail().ran || !page.mail().usedAi) {
            for (JsonElement element : PyJson.arr(facts.get("mailbag_candidates"))) {
                if (element.isJsonObject() && element.getAsJsonObject().get("id") != null) {
                    carry.add(element.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        // Carried ids must be well-formed, not already done, and at most seven days old.
        String carryCutoff = today.minusDays(7).toString();
        carry.removeIf(id -> !id.matches("\\d{4}-\\d\\d-\\d\\d-[0-9a-f]{8}") || done.contains(id)
                || id.substring(0, 10).compareTo(carryCutoff) < 0);
        // An empty carry list removes the file instead of leaving it empty.
        if (carry.isEmpty()) {
            Files.deleteIfExists(carryPath);
        } else {
            atomicWrite(carryPath, String.join("\n", carry) + "\n");
        }

        Path printedPath = data.resolve("mailbag-printed.jsonl");
        TreeSet<String> printed = new TreeSet<>();
        if (Files.isRegularFile(printedPath)) {
            for (String line : Files.readAllLines(printedPath)) {
                // Only lines beginning with the date key are kept, which is also what the cutoff
                // below relies on.
                if (line.startsWith("{\"date\":\"")) {
                    printed.add(line);
                }
            }
        }
        if (mailbag.get("printed") instanceof JsonArray printedToday) {
            for (JsonElement element : printedToday) {
                JsonObject letter = element.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.addProperty("date", today.toString());
                row.add("name", letter.get("name"));
                row.add("kind", letter.get("kind"));
                // A TreeSet holds the rows, so identical rows appear once and the file stays
                // sorted by date.
                printed.add(PyJson.dumpsCompact(row));
            }
        }
        // Each line starts {"date":"YYYY-MM-DD", so the date sits at 9..19.
        String printedCutoff = today.minusDays(8).toString();
        // Lines shorter than 20 characters are dropped, and the cutoff keeps the last eight days
        // of rows.
        printed.removeIf(line -> line.length() < 20 || line.substring(9, 19).compareTo(printedCutoff) < 0);
        // An empty set writes an empty file instead of deleting it.
        atomicWrite(printedPath, printed.isEmpty() ? "" : String.join("\n", printed) + "\n");
    }

    /** Prune old day files and logs after a published run. */
    private void tidy(Settings settings, LocalDate today) {
        try {
            // Concern reports and desk rulings are kept for seven days, the blotter for 14, events
            // and health for 40.
            pruneOlder(data.resolve("concern"), today.minusDays(7));
            pruneOlder(data.resolve("desk"), today.minusDays(7));
            pruneOlder(data.resolve("blotter"), today.minusDays(14));
            for (String folder : List.of("events", "health")) {
                pruneOlder(data.resolve(folder), today.minusDays(40));
            }
            Mailroom.prune(data.resolve("mailroom").toFile(), today, log);
            // Preview desk rulings are removed on every publishing run.
            StatsSnapshot.deleteTree(data.resolve("preview").resolve("desk"));
            WebServer.pruneLog(data.resolve("web-access.log"), today.minusDays(60));
        } catch (IOException e) {
            log.warning("clean-up: " + e.getClass().getSimpleName());
        }
        // The configured retention period governs Housekeeping's own pruning of the data folder.
        Housekeeping.prune(data, today, settings.privacy().retentionDays());
        // Only folder mode with a folder set passes its resolved path to Housekeeping.tighten;
        // other modes pass null.
        Housekeeping.tighten(data,
                settings.web().mode().equals("folder") && !settings.web().folder().isEmpty()
                        ? resolve(settings.web().folder()) : null);
    }

    /** The day the mailroom started counting from; a published run records today if unset. */
    private LocalDate mailroomSince(LocalDate today, boolean publish) {
        // The lock is held across load and set, so two callers cannot both record a different
        // start day.
        synchronized (State.LOCK) {
            String since = State.load(data).getString("mailroom-since", "");
            // A stored value must look like an ISO date; anything else is treated as unset.
            if (since.matches("\\d{4}-\\d\\d-\\d\\d")) {
                return LocalDate.parse(since);
            }
            if (publish) {
                // Only a published run persists today; a preview just uses today without recording
                // it.
                State.set(data, "mailroom-since", today.toString());
            }
            return today;
        }
    }

    /** The owner's summary of a published edition. */
    private JsonObject summary(Settings settings, LocalDate today, JsonObject facts, Render.Rendered page,
                               List<String> notes) {
        JsonObject summary = new JsonObject();
        summary.addProperty("date", today.toString());
        summary.addProperty("ai", page.usedAi());
        // The page summary is capped at 400 characters.
        summary.addProperty("summary", cap(page.summary(), 400));
        summary.addProperty("url", settings.web().publicUrl());
        // word_gate is added only when the page reports a non-empty gate.
        if (page.gate() != null && !page.gate().isEmpty()) {
            summary.addProperty("word_gate", page.gate());
        }
        JsonArray noteArray = new JsonArray();
        notes.forEach(noteArray::add);
        summary.add("notes", noteArray);
        JsonArray building = new JsonArray();
        // Construction owner lines appear under building only when there are any.
        Construction.ownerLines(data, today).forEach(building::add);
        if (!building.isEmpty()) {
            summary.add("building", building);
        }
        if (facts.get("circulation") instanceof JsonObject circulation) {
            // The reader names are added in parentheses only when the list is non-empty, e.g.
            // "Read yesterday: 3 reader(s), 12 page views".
            String who = circulation.get("who") instanceof JsonArray readers && !readers.isEmpty()
                    ? " (" + String.join(", ", readers.asList().stream().map(JsonElement::getAsString).toList()) + ")"
                    : "";
            summary.addProperty("readers",
                    "Read yesterday: " + circulation.get("readers").getAsInt() + " reader(s), "
                            + circulation.get("page_views").getAsInt() + " page views" + who);
        }
        if (page.mail() != null) {
            JsonObject mail = page.mail().toJson();
            // A missing count is read as zero, and the mailroom line is written only when letters
            // arrived.
            int in = mail.has("in") ? mail.get("in").getAsInt() : 0;
            if (in > 0) {
                int printed = mail.getAsJsonArray("printed").size();
                int held = mail.getAsJsonArray("held").size();
                TreeSet<String> reasons = new TreeSet<>();
                for (JsonElement element : mail.getAsJsonArray("held")) {
                    reasons.add(element.getAsJsonObject().get("reason").getAsString());
                }
                summary.addProperty("mailroom",
                        "Mailroom: " + in + " letter(s), " + printed + " printed, " + held + " held"
                                + (held > 0 ? " (" + String.join(", ", reasons) + ")" : "")
                                + (mail.get("ran").getAsBoolean()
                                        ? "" : " - editor desk unavailable, " + mail.get("waiting").getAsInt()
                                        + " waiting"));
            }
            JsonArray concern = new JsonArray();
            if (mail.get("concern") instanceof JsonArray letters) {
                for (JsonElement element : letters) {
                    String name = element.getAsJsonObject().get("name").getAsString();
                    // Only names shaped like player names.
                    if (name.matches("\\.?[A-Za-z0-9_]{3,16}")) {
                        concern.add(name);
                    }
                }
            }
            // The concern key is present only when there was a mailroom result.
            summary.add("concern", concern);
        }
        return summary;
    }

    /** Push the owner's summary, when a push channel is set up. */
    private void alert(Settings settings, JsonObject summary) {
        // Body order: summary, building lines, then readers, mailroom and URL when non-empty, then
        // each note in parentheses.
        Push push = pushes.apply(settings.alerts());
        if (push != null && (push.hasNtfy() || push.hasDiscord())) {
            StringBuilder body = new StringBuilder();
            body.append(summary.get("summary").getAsString()).append('\n');
            if (summary.get("building") instanceof JsonArray building) {
                for (JsonElement element : building) {
                    body.append(element.getAsString()).append('\n');
                }
            }
            for (String key : List.of("readers", "mailroom", "url")) {
                if (summary.has(key) && !summary.get(key).getAsString().isEmpty()) {
                    body.append(summary.get(key).getAsString()).append('\n');
                }
            }
            if (summary.get("notes") instanceof JsonArray notes) {
                for (JsonElement element : notes) {
                    body.append("(").append(element.getAsString()).append(")\n");
                }
            }
            // Sent at default priority with the newspaper tag.
            push.send(settings.paper().name() + " is out", body.toString(), "default", List.of("newspaper"));
        }
    }

    static void atomicWrite(Path path, String content) throws IOException {
        // Every single-file write in this class goes through Housekeeping.writePrivate.
        Housekeeping.writePrivate(path, content);
    }

    /** Delete day files (YYYY-MM-DD[-id].json or .jsonl) older than the given day. */
    private static void pruneOlder(Path dir, LocalDate before) throws IOException {
        // A missing folder, or a symbolic link to one, is left alone.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path file : (Iterable<Path>) stream::iterator) {
                String name = file.getFileName().toString();
                // Names must be an ISO date, optionally a dash and eight or more hex digits, then
                // .json or .jsonl; only days strictly before the given day are deleted.
                if (name.matches("\\d{4}-\\d\\d-\\d\\d(-[0-9a-f]{8,})?\\.jsonl?")
                        && name.substring(0, 10).compareTo(before.toString()) < 0) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    private static String cap(String text, int max) {
        // Cuts by character count; shorter text is returned unchanged. run wraps exception
        // messages in String.valueOf, so a null message arrives here as "null".
        return text.length() > max ? text.substring(0, max) : text;
    }
}
