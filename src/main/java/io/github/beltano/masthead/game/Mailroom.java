package io.github.beltano.masthead.game;

import io.github.beltano.masthead.config.Settings;
import io.github.beltano.masthead.edition.MailDesk;
import io.github.beltano.masthead.notify.Concerns;
import io.github.beltano.masthead.pipeline.Housekeeping;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The mailroom: the in-game front of the "reply by letter" channel.
 *
 * <p>Players open a dialog (or use {@code /mail}), type a letter or a news tip, and it lands
 * in a dated, plugin-owned file under {@code mailroom/}. Files are deleted after
 * {@value #KEEP_DAYS} days. Letters with worried words are kept private and, where the
 * server has an alert channel, reported through {@link Concerns}.
 */
public final class Mailroom {

    /** Prune mail files older than this many days. The player-facing promise says "7 days". */
    static final int KEEP_DAYS = 7;
    /** Letter length the dialog field enforces, and the files enforce again. */
    static final int MAX_LEN = 200;
    /** Stored-entry ceilings per day: for the whole server, and per player. */
    static final int SERVER_CAP = 30, PLAYER_CAP = 6;
    /** File growth ceiling per day. */
    static final long FILE_CAP = 64 * 1024;
    /** Per-player cooldown between sends, memory-side. */
    static final long COOLDOWN_MS = 60_000;
    /** Worried-words alerts sent per player per local day. */
    public static final int ALERTS_PER_DAY = 3;

    private static final Pattern DIGITS = Pattern.compile("\\d{7,}");
    private static final Pattern LINKISH = Pattern.compile(
            "(?i)(@|https?:|www\\.|\\.(com|net|org|gg|io|tv)\\b|discord\\s*\\.\\s*gg)");
    /** The worried-words pattern, shared with {@link MailDesk}. */
    private static final Pattern WELLBEING = MailDesk.WELLBEING;

    public static final String CLOSED = "The mailroom is closed on this server.";
    public static final String NO_WRITE = "You can't send letters here.";
    public static final String HIDDEN = "Your name is kept out of the paper on this server, "
            + "so the mailroom can't take your letters.";
    public static final String PRIVATE = "Got it. This one stays private: it won't be printed.";
    public static final String HELP = "If you're going through something real, talk to "
            + "someone you trust, or call or text 988 any time. It's free.";

    private static final SecureRandom RNG = new SecureRandom();

    private final File dataFolder, dir;
    private final Logger log;
    private final Consumer<Runnable> async;
    private final Supplier<Settings> settings;
    private final Concerns concerns;
    /** Printed notices already sent ("date player kind"), so each player is told once. */
    private final Set<String> notified = new HashSet<>();

    /** One printed letter or tip. */
    public record Printed(String name, String kind, String date) {}

    /** In-memory cooldown; the day caps below are recounted from disk after a restart. */
    private final Map<UUID, Long> lastSent = new HashMap<>();
    /** One local day's worried-words alerts for one player. */
    private static final class Alerts {
        String name; int sent, held; long lastAt;
    }
    private final Map<UUID, Alerts> alerts = new HashMap<>();
    private String alertDay = "";
    /**
     * Today's dedup keys and per-name line counts, rebuilt from disk by rollDay.
     */
    private final Set<String> sentToday = new HashSet<>();
    private final Map<String, Integer> linesToday = new HashMap<>();
    private String countDay = "";
    private final Object fileLock = new Object();
    /** Sequence of notified.txt saves queued, and the newest one written (under fileLock). */
    private long saveGen, savedGen;

    public Mailroom(JavaPlugin plugin, Supplier<Settings> settings, Concerns concerns) {
        this(plugin.getDataFolder(), plugin.getLogger(),
                task -> Bukkit.getScheduler().runTaskAsynchronously(plugin, task),
                settings, concerns);
    }

    /** Test seam: the async executor is injected. */
    Mailroom(File dataFolder, Logger log, Consumer<Runnable> async,
             Supplier<Settings> settings, Concerns concerns) {
        this.dataFolder = dataFolder;
        this.log = log;
        this.async = async;
        this.settings = settings;
        this.concerns = concerns;
        this.dir = new File(dataFolder, "mailroom");
        // A missing folder is only logged, so later writes fail and the player gets the
        // dropped-letter reply.
        if (!dir.isDirectory() && !dir.mkdirs())
            log.warning("could not create the mailroom folder");
        // The mailbag files hold game letters and worried-words text - keep them owner-only on POSIX.
        Housekeeping.privateDir(dir.toPath());
        // Notices are loaded and old mail pruned once at construction, before any traffic.
        loadNotified();
        prune();
    }

    /** Whether this server's settings switch the mailroom on. */
    public boolean enabled() {
        return settings.get().features().mailroom();
    }

    /** Whether the mailroom is open and the sender may write to it. */
    public boolean offeredTo(CommandSender sender) {
        // Unlike mayWrite, this check sends no message.
        return enabled() && sender.hasPermission("masthead.write");
    }

    /** Open the submission dialog for a player, behind the send cooldown. */
    public void open(Player player) {
        if (!enabled()) {
            player.sendMessage(Component.text(CLOSED, NamedTextColor.GRAY));
            return;
        }
        Long last = lastSent.get(player.getUniqueId());
        // This is only a courtesy check; submit checks the cooldown again.
        if (last != null && System.currentTimeMillis() - last < COOLDOWN_MS) {
            player.sendMessage(Component.text("The mail carrier just left. "
                    + "Try again in a minute.", NamedTextColor.GRAY));
            return;
        }
        player.showDialog(dialog());
    }

    /** The form: what (kind), words, a reminder of what happens to them. */
    Dialog dialog() {
        String pf = settings.get().paper().name();
        return Dialog.create(b -> b.empty()
                .base(DialogBase.builder(
                                Component.text(pf + ": Mailroom", NamedTextColor.GOLD))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(List.of(DialogBody.plainMessage(Component.text(
                                "Letters and tips can be printed in " + pf + ", a web page "
                                        + "other people can open. A robot editor picks what "
                                        + "runs. Letters may be shortened, never reworded; "
                                        + "news tips may be "
                                        + (settings.get().paper().british() ? "summarised"
                                                : "summarized")
                                        + " without player names. The server's owners can read "
                                        + "anything sent here. Game stuff only: no real names, "
                                        + "schools, socials, phone numbers or coordinates. Be "
                                        + "nice: mean letters go in the bin. Letters are "
                                        + "deleted after " + KEEP_DAYS + " days."), 300)))
                        .inputs(List.of(
                                DialogInput.singleOption("kind", Component.text("Kind"), List.of(
                                                SingleOptionDialogInput.OptionEntry.create("letter",
                                                        Component.text("Ask or tell the editor"), true),
                                                SingleOptionDialogInput.OptionEntry.create("tip",
                                                        Component.text("News tip for the editor"),
                                                        false)))
                                        .build(),
                                DialogInput.text("text", Component.text("Your letter or tip "
                                                + "(" + MAX_LEN + " characters)"))
                                        .maxLength(MAX_LEN)
                                        .width(300)
                                        .multiline(TextDialogInput.MultilineOptions.create(5, 90))
                                        .build()))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(
                                        Component.text("Send to editor", NamedTextColor.GREEN))
                                .action(DialogAction.customClick(
                                        (view, audience) -> {
                                            // Permission is checked again at click time, and a
                                            // refusal is shown rather than silence.
                                            if (audience instanceof Player p
                                                    && mayWrite(p)) {
                                                String what = view.getText("kind"), body =
                                                        view.getText("text");
                                                // Any kind other than "tip", null included, is filed
                                                // as a letter.
                                                submit(p, "tip".equals(what) ? "tip" : "letter",
                                                        body == null ? "" : body);
                                            }
                                        },
                                        ClickCallback.Options.builder()
                                                .uses(1)
                                                .lifetime(Duration.ofMinutes(15))
                                                .build()))
                                .build(),
                        ActionButton.builder(Component.text("Never mind")).build())));
    }

    /** {@code /mail} opens the dialog, {@code /mail <text>} files a letter,
     *  {@code /mail tip <text>} files a tip. */
    public void command(CommandSender sender, String[] args) {
        // Checked before the player test, so a console without the permission sees NO_WRITE.
        if (!mayWrite(sender)) return;
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return;
        }
        if (args.length == 0) {
            open(player);
            return;
        }
        // "/mail tip" with no words falls through to the blank check and opens the dialog.
        boolean tip = args[0].equalsIgnoreCase("tip");
        // Arguments are rejoined with single spaces; clean later collapses any runs.
        String text = String.join(" ", tip ? Arrays.copyOfRange(args, 1, args.length) : args);
        if (text.isBlank()) {
            open(player);
            return;
        }
        submit(player, tip ? "tip" : "letter", text);
    }

    /** Visible refusal at the gate - silence would imply delivery. */
    static boolean mayWrite(CommandSender sender) {
        if (sender.hasPermission("masthead.write")) return true;
        sender.sendMessage(Component.text(NO_WRITE, NamedTextColor.RED));
        return false;
    }

    void submit(Player player, String kind, String text) {
        submit(player.getName(), player.getUniqueId(), kind, text, player::sendMessage);
    }

    /**
     * Shared front door for the dialog and {@code /mail}: re-check every gate (the world may
     * have changed since the dialog opened), store, and tell the player what happened.
     */
    void submit(String name, UUID uuid, String kind, String text, Consumer<Component> out) {
        // Worried words are checked before any gate, in both the raw and the cleaned text.
        // Cleaning drops format characters, so a word split by an invisible character still
        // matches once cleaned.
        boolean wb = WELLBEING.matcher(text).find() || WELLBEING.matcher(clean(text)).find();
        long now = System.currentTimeMillis();
        Long last = lastSent.get(uuid);
        boolean cooling = last != null && now - last < COOLDOWN_MS;
        NamedTextColor color = NamedTextColor.RED;
        // alertAllowed is consulted only when an alert could actually be sent. It spends a slot
        // (or counts a held alert) even if the letter is later refused.
        boolean alert = wb && concerns != null
                && settings.get().alerts().hasChannel()
                && alertAllowed(name, uuid, now);
        String gate;
        // Gate order sets which refusal the player sees first: closed, then hidden, then cooling.
        if (!enabled()) { gate = "!" + CLOSED; color = NamedTextColor.GRAY; }
        else if (hidden(name)) { gate = "!" + HIDDEN; color = NamedTextColor.GRAY; }
        else if (cooling) { gate = "!The mail carrier just left. Try again in a minute.";
            color = NamedTextColor.GRAY; }
        else gate = store(name, kind, text, alert);
        // Gate refusals here and store's own refusals (too short, digits, links, caps, write
        // failure) all start with "!", so every unstored worried-words letter with an allowed
        // alert goes through reportUnstored.
        if (gate.startsWith("!")) {
            out.accept(Component.text(gate.substring(1), color));
            // A worried-words letter that bounced at a gate still raises its alert.
            if (alert) reportUnstored(name, text);
        } else {
            // The cooldown starts only once the file has the letter.
            lastSent.put(uuid, now);
            out.accept(Component.text(wb ? PRIVATE
                            : kind.equals("tip")
                            ? "Your tip is in the editor's mailbox. If selected, it runs "
                            + "in tomorrow's paper without player names."
                            : "Sealed and dropped in the mailbox. If the editor picks it, "
                            + "it runs in tomorrow's paper.",
                    NamedTextColor.GREEN));
            // A worried-words letter already got the PRIVATE reply, so the replacement notice is
            // not shown.
            if (gate.equals("replaced") && !wb)
                out.accept(Component.text("Your new " + (kind.equals("tip") ? "tip" : "letter")
                        + " replaced today's. The editor only reads one per customer.",
                        NamedTextColor.GRAY));
        }
        if (wb) out.accept(Component.text(HELP, NamedTextColor.AQUA));
    }

    private boolean hidden(String name) {
        // Hidden names match case-insensitively.
        for (String h : settings.get().privacy().hidePlayers())
            if (h.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Daily paced-alerts gate, keyed by UUID so a rename can't reset it. A held alert
     *  does not stop the letter from being stored. */
    synchronized boolean alertAllowed(String name, UUID uuid, long now) {
        String day = LocalDate.now().toString();
        // The day comes from the JVM's default time zone, and all per-player counts reset when it
        // changes.
        if (!day.equals(alertDay)) { alertDay = day; alerts.clear(); }
        // Keyed by UUID; the name is refreshed on each call for heldAlerts.
        Alerts a = alerts.computeIfAbsent(uuid, x -> new Alerts());
        a.name = name;
        // The first alert of the day always goes out. Later ones need a free slot and a full
        // cooldown. Example: alerts at 0s (sent), 30s (held), 61s (sent), 130s (sent, the third),
        // and any after that are held.
        if (a.sent == 0 || (a.sent < ALERTS_PER_DAY && now - a.lastAt >= COOLDOWN_MS)) {
            a.sent++;
            a.lastAt = now;
            return true;
        }
        a.held++;
        return false;
    }

    /**
     * Alerts paced out today, counted per player name as sanitized by
     * {@link Concerns#safeName}.
     */
    public synchronized Map<String, Integer> heldAlerts() {
        Map<String, Integer> out = new TreeMap<>();
        // Counts from an earlier day are stale until the next alertAllowed call resets them, so an
        // empty map is returned.
        if (!LocalDate.now().toString().equals(alertDay)) return out;
        for (Alerts a : alerts.values())
            if (a.held > 0) out.merge(Concerns.safeName(a.name), a.held, Integer::sum);
        return out;
    }

    /** A worried-words letter that was not stored still raises an alert, with the cleaned
     *  text cut to {@value #MAX_LEN} characters. */
    private void reportUnstored(String name, String text) {
        // Settings are read now, not when the async report runs.
        Settings s = settings.get();
        // The id is the local date, a hyphen and eight hex digits from SecureRandom.
        String id = LocalDate.now() + "-" + String.format("%08x", RNG.nextInt());
        String shred = clean(text);
        // Cut after cleaning, so the report never exceeds MAX_LEN characters.
        if (shred.length() > MAX_LEN) shred = shred.substring(0, MAX_LEN);
        String tail = shred;
        async.accept(() -> concerns.report(s,
                new Concerns.Letter(id, name, "worried words", tail)));
    }

    /** Gate and store one submission. Returns "stored", "replaced", or a refusal that
     *  starts with "!". */
    String store(String name, String kind, String text, boolean reportBrainWords) {
        String t = clean(text);
        // Lengths are measured on the cleaned text, in UTF-16 chars.
        if (t.length() < 3) return "!That letter is a little short. Write a sentence!";
        if (t.length() > MAX_LEN)
            return "!That's over " + MAX_LEN + " characters. The editor has a short attention span.";
        // Spaces and hyphens are removed first, so "12 34-56 7" becomes 1234567, seven digits, and
        // is refused.
        if (DIGITS.matcher(t.replaceAll("[\\s-]", "")).find())
            return "!No phone numbers in the mail. Game stuff only.";
        // Any "@" is refused, not just addresses.
        if (LINKISH.matcher(t).find())
            return "!No links, emails or @handles in the mail. Game stuff only.";

        rollDay();
        // PLAYER_CAP counts every stored line, replacements included, and it is keyed by name
        // rather than UUID.
        if (linesToday.getOrDefault(name, 0) >= PLAYER_CAP)
            return "!That's enough mail from you for today. Try again tomorrow!";
        // The dedup key is name plus kind. A "replacing" letter is still appended, and the earlier
        // line stays in the file. It is also not counted again against SERVER_CAP, which limits
        // distinct name/kind pairs.
        String dedup = name + "\t" + kind;
        boolean replacing = sentToday.contains(dedup);
        if (!replacing && sentToday.size() >= SERVER_CAP)
            return "!The mailbag is full today. Try again tomorrow!";

        String today = LocalDate.now().toString();
        String id = today + "-" + String.format("%08x", RNG.nextInt());
        // Worried words are checked in both the raw and the cleaned text; the flag is
        // written on the line itself. The stored text is the cleaned one.
        boolean wb = WELLBEING.matcher(text).find() || WELLBEING.matcher(t).find();
        String line = line(id, System.currentTimeMillis() / 1000, name, kind, t, wb);

        File file = new File(dir, today + ".jsonl");
        // A line that would push today's file past 64 KiB is refused.
        if (file.length() + line.length() > FILE_CAP)
            return "!The mailbag is full today. Try again tomorrow!";
        // The same lock guards the notified.txt write on the async thread.
        synchronized (fileLock) {
            try {
                Files.writeString(file.toPath(), line,
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                Housekeeping.privateFile(file.toPath());
            } catch (IOException e) {
                log.warning("mailroom write failed: " + e.getClass().getSimpleName());
                return "!The mail carrier dropped your letter. Try again in a minute.";
            }
        }
        // The counters move only after the write succeeded, so a failed write costs the player
        // nothing.
        sentToday.add(dedup);
        linesToday.merge(name, 1, Integer::sum);
        // The report carries this line's id, so an alert can be traced to its line.
        Settings s = settings.get();
        // Settings are captured here, on the calling thread, for the async report.
        if (wb && reportBrainWords && concerns != null)
            async.accept(() -> concerns.report(s,
                    new Concerns.Letter(id, name, "worried words", t)));
        return replacing ? "replaced" : "stored";
    }

    /** One JSON object per line. Entirely plugin-produced except {@code text}, which is
     *  {@link #clean}ed first and still escaped here. {@code wb} marks a letter whose words
     *  matched the worried-words pattern at intake. */
    public static String line(String id, long t, String name, String kind, String text,
                              boolean wb) {
        // Keep "name" directly followed by "kind" in this order: rollDay recounts today's caps
        // with a regex that expects exactly that pair, so reordering the fields would reset the
        // caps after a restart.
        return "{\"id\":" + q(id)
                + ",\"t\":" + t
                + ",\"name\":" + q(name)
                + ",\"kind\":" + q(kind)
                + ",\"text\":" + q(text)
                + (wb ? ",\"wb\":true" : "") + "}\n";
    }

    /**
     * Strips invisible text: the section sign, control and format characters, private-use
     * and unassigned code points go; whitespace among them (line breaks, tabs) becomes a
     * space. Result is trimmed and whitespace-collapsed.
     */
    static String clean(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            // Kept code points are appended unchanged. Only the section sign and control, format,
            // private-use and unassigned code points are filtered.
            if (cp != 0x00A7 && type != Character.CONTROL && type != Character.FORMAT
                    && type != Character.PRIVATE_USE && type != Character.UNASSIGNED) {
                b.appendCodePoint(cp);
                continue;
            }
            // A filtered character that is whitespace, such as a tab or line break, becomes a
            // space. Any other filtered character is dropped without a trace.
            if (Character.isWhitespace(cp)) b.append(' ');
        }
        // Runs of spaces produced above collapse to one, then the ends are stripped.
        return b.toString().replaceAll("\\s+", " ").strip();
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            // Only quote and backslash are escaped. Name, kind and id are not cleaned, so this is
            // their only guard.
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(' ');
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Roll the per-day counters on date change and recount them from today's file, so the
     *  caps survive restarts. */
    private void rollDay() {
        String today = LocalDate.now().toString();
        if (today.equals(countDay)) return;
        countDay = today;
        sentToday.clear();
        linesToday.clear();
        File file = new File(dir, today + ".jsonl");
        // A file over twice FILE_CAP is not read, so the counters for today start from zero. Lines
        // whose name falls outside 3 to 16 characters of [.A-Za-z0-9_] are not recounted either.
        if (file.isFile() && file.length() <= FILE_CAP * 2) {
            try {
                for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    Matcher m = Pattern.compile(
                            "\"name\":\"([.A-Za-z0-9_]{3,16})\",\"kind\":\"(letter|tip)\"")
                            .matcher(l);
                    if (m.find()) {
                        sentToday.add(m.group(1) + "\t" + m.group(2));
                        linesToday.merge(m.group(1), 1, Integer::sum);
                    }
                }
            } catch (IOException e) {
                log.warning("mailroom read failed: " + e);
            }
        }
        // Old files are pruned once per day change, as well as at startup.
        prune();
    }

    /** Delete mail files past the promised {@value #KEEP_DAYS} days, by the date in the
     *  file name. */
    private void prune() {
        prune(dir, LocalDate.now(), log);
    }

    /** Pure day-math seam for the retention rule. */
    public static void prune(File dir, LocalDate today, Logger log) {
        // ISO dates sort as text, so a plain string compare works. With today as day D, the file
        // for D-7 is kept and the one for D-8 is deleted.
        String cutoff = today.minusDays(KEEP_DAYS) + ".jsonl";
        File[] stale = dir.listFiles((d, n) ->
                n.matches("\\d{4}-\\d\\d-\\d\\d\\.jsonl") && n.compareTo(cutoff) < 0);
        // listFiles returns null when the folder is missing or unreadable.
        if (stale != null)
            for (File f : stale)
                if (!f.delete()) log.warning("could not delete old mail " + f.getName());
    }

    /**
     * Tell a player when their letter or tip was printed, once per print. With a non-empty
     * {@code url} the message carries a link to the paper.
     */
    public void tellPrinted(Player player, List<Printed> from, String url) {
        if (from == null) return;
        List<String> fresh = new ArrayList<>();
        for (Printed e : from) {
            // Entries match the online name case-insensitively, so a rename misses earlier prints.
            if (!e.name().equalsIgnoreCase(player.getName())) continue;
            String key = e.date() + " " + e.name() + " " + e.kind();
            if (notified.contains(key)) continue;
            // Marked before sending; a failed send is not retried.
            notified.add(key);
            fresh.add(key);
            Component msg = e.kind().equals("tip")
                    ? Component.text("\u2709 The editor printed your tip in the " + e.date() + " "
                    + settings.get().paper().name() + " (we didn't name you). ", NamedTextColor.GOLD)
                    : Component.text("\u2709 The editor answered your letter in the " + e.date() + " "
                    + settings.get().paper().name() + "! ", NamedTextColor.GOLD);
            player.sendMessage(url.isEmpty() ? msg
                    : msg.append(Component.text("[read it]", NamedTextColor.AQUA)
                    .decorate(TextDecoration.UNDERLINED)
                    .hoverEvent(HoverEvent.showText(Component.text("Opens the paper in your browser")))
                    .clickEvent(ClickEvent.openUrl(url))));
        }
        // The file is written only when a new key was added.
        if (!fresh.isEmpty()) saveNotified();
    }

    private File notifiedFile() {
        return new File(dataFolder, "notified.txt");
    }

    /** Load the sent-notice keys, dropping those older than eight days so the file cannot
     *  grow forever. An oversized file is ignored. */
    private void loadNotified() {
        File f = notifiedFile();
        // Files over 256 KiB are ignored entirely, so no notices are remembered.
        if (!f.isFile() || f.length() > 256 * 1024) return;
        // KEEP_DAYS + 1 = 8 days back. Keys start with an ISO date, so the first ten characters
        // compare as text.
        String cutoff = LocalDate.now().minusDays(KEEP_DAYS + 1).toString();
        try {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                // A line must be longer than the ten-character date to count as a key.
                if (l.length() > 10 && l.substring(0, 10).compareTo(cutoff) >= 0) {
                    notified.add(l.strip());
                }
            }
        } catch (IOException e) {
            log.warning("notified.txt: " + e);
        }
    }

    /** Prune the sent-notice keys and persist them off the main thread. */
    private void saveNotified() {
        String cutoff = LocalDate.now().minusDays(KEEP_DAYS + 1).toString();
        // Keys whose first ten characters are a date eight or more days old are dropped, along
        // with anything shorter.
        notified.removeIf(l -> l.length() < 10 || l.substring(0, 10).compareTo(cutoff) < 0);
        // The body is built on the calling thread, so the async task never touches the set.
        String body = String.join("\n", notified) + "\n";
        File f = notifiedFile();
        long gen = ++saveGen;
        async.accept(() -> {
            synchronized (fileLock) {
                // A save queued earlier never overwrites one queued later.
                if (gen <= savedGen) return;
                savedGen = gen;
                try { Housekeeping.writePrivate(f.toPath(), body); }
                catch (IOException e) { log.warning("notified.txt write failed: " + e); }
            }
        });
    }
}
