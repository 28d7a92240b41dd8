/*
 * Shows the daily edition to players as chat lines, as a written book and as a QR map, and handles
 * the /news, /awards, /stats, /letter and /masthead commands. The constructor builds a 128×128 QR
 * grid from qr.png and binds it to a map whose id is kept in state.yml. It also reads today.json
 * into an Edition held in a volatile field and rereads it every 1200 ticks on an async timer, but
 * only when the file's modification time changes. Every chat line, book page and stats card is
 * built from that Edition through fresh(), which hides editions older than yesterday. The px()
 * font-width table drives both book pagination and chat-width packing, while cooldowns, the shared
 * map id and the paperKey book tag stop duplicate handouts.
 */
package io.github.beltano.masthead.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.pipeline.State;

import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The in-game experience: a welcome when you join (the awards and a clickable
 * link to the full page), and a `/news` command that repeats it any time, with
 * QR / paper options. Reads today.json with capped sizes and only renders plain
 * text components.
 */
public final class InGame implements Listener, TabCompleter, org.bukkit.command.CommandExecutor {

    private final JavaPlugin plugin;
    private final java.util.function.Supplier<io.github.beltano.masthead.config.Settings> settings;
    private final Mailroom mailroom;
    private final BiConsumer<CommandSender,String[]> admin;
    /**
     * Replaced as a whole by loadToday, which may run on the async timer thread, so readers copy
     * it to a local once and work with that single edition.
     */
    private volatile Edition today;

    record Award(String winner, List<String> reasons) {}
    record Section(String heading, List<String> paragraphs) {}
    record Edition(String date, String label, String title, Award coolest, Award mostSus,
                   List<Section> sections,
                   List<Mailroom.Printed> printed) {}

    /**
     * -1 means nothing has been loaded yet; loadToday skips the reread whenever the file's mtime
     * equals this value, and forceReload resets it to force a fresh read.
     */
    private long todayMtime = -1;
    /**
     * Index y*128+x; loadQr, QrRenderer and selftest all use this layout, so the array length must
     * stay 128*128.
     */
    private boolean[] qr;       // 128*128 row-major, true = dark
    private org.bukkit.map.MapView qrMap; // the shared "scan this with your phone" map
    private org.bukkit.NamespacedKey paperKey;
    /**
     * Keyed by the player's UUID string concatenated with the command label, so each player and
     * command pair gets its own timestamp.
     */
    private final java.util.Map<String,Long> cooldown = new java.util.HashMap<>();

    private final io.github.beltano.masthead.collect.Blotter blotter;

    /* Construction news (see Construction) - null when the subsystem is off. Here
       we only own the /news build verb. */
    private volatile io.github.beltano.masthead.construction.Construction construction;

    /**
     * The order matters: qr must be filled before setupMap, because the renderer captures that
     * array. loadToday runs once synchronously so the first join after startup already has an
     * edition.
     */
    public InGame(JavaPlugin plugin,
                  java.util.function.Supplier<io.github.beltano.masthead.config.Settings> settings,
                  Mailroom mailroom,
                  io.github.beltano.masthead.collect.Blotter blotter,
                  BiConsumer<CommandSender,String[]> admin) {
        this.plugin = plugin; this.settings = settings; this.mailroom = mailroom;
        this.blotter = blotter; this.admin = admin;
        // The key stamps each handed-out book with the edition date; givePaper reads it back to
        // spot a player who already has today's copy.
        this.paperKey = new org.bukkit.NamespacedKey(plugin, "edition");
        this.qr = loadQr();
        setupMap();
        // The timer starts with a 1200-tick delay and repeats every 1200 ticks (60 s at 20 ticks
        // per second); unchanged files cost only an mtime check.
        loadToday();
        // Pick up a newly-published paper without a restart.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::loadToday, 1200L, 1200L);
    }

    private org.bukkit.configuration.file.FileConfiguration getConfig() { return plugin.getConfig(); }
    private java.io.File getDataFolder() { return plugin.getDataFolder(); }
    private java.util.logging.Logger getLogger() { return plugin.getLogger(); }

    /** The paper's title, live from settings. */
    private String paperName() { return settings.get().paper().name(); }

    /** Strip emoji/symbol characters so a setting like "Local News 📰" reads fine
        inside award labels and plain button text. */
    private static String plainName(String s) {
        // Removes supplementary-plane code points, the U+2600–U+27BF symbol block, variation
        // selector 16 and the zero-width joiner, then trims, so "Local News 📰" becomes "Local
        // News".
        return s.replaceAll("[\\x{10000}-\\x{10FFFF}\\x{2600}-\\x{27BF}\\x{FE0F}\\x{200D}]", "").strip();
    }

    /**
     * Set from outside this class. An empty value means no web page is known, which hides the read
     * and QR buttons, the Player Cards link and the qr tab completion.
     */
    public volatile String publicUrl = "";
    String url() { return publicUrl; }

    /**
     * Returns -1 when setupMap never succeeded.
     */
    int qrMapId() { return qrMap == null ? -1 : qrMap.getId(); }
    String todayDate() { return today == null ? "none" : today.date(); }
    /** Reread today.json now. */
    public void forceReload() { todayMtime = -1; loadToday(); }
    /** The edition's date (saves callers importing the private Edition record). */
    public String todayDateForStatus() { return todayDate(); }
    public void selftestPublic(CommandSender s) { selftest(s); }
    /** Hands over the construction subsystem (null/unused when it is off). */
    public void construction(io.github.beltano.masthead.construction.Construction c) { this.construction = c; }
    /** Swaps in a fresh QR grid and redraws the map. A null grid keeps the old image. */
    public void refreshQr(boolean[] cells) {
        // With a null grid the old image stays, so callers can pass a failed result straight
        // through.
        if (cells == null) return;
        this.qr = cells;
        // setupMap reuses the stored map id, strips the old renderer and installs a new one over
        // the new grid, so existing map items show the new image.
        setupMap();
    }

    // ── QR: build the grid from qr.png (dark = true) ─────────
    private boolean[] loadQr() {
        // All false means an all-white map, which is what players see when no image can be read.
        boolean[] q = new boolean[128 * 128];
        final java.io.InputStream res = getResourceStream();
        // Returns the blank grid when neither the bundled resource nor a data-folder file exists.
        if (res == null && !new java.io.File(getDataFolder(), "qr.png").isFile()) return q;
        try {
            // Prefer a qr.png in the data folder over the one bundled in the jar.
            java.io.File ext = new java.io.File(getDataFolder(), "qr.png");
            java.awt.image.BufferedImage img;
            // A qr.png in the data folder takes priority over the jar copy, so the code can be
            // replaced without rebuilding.
            if (ext.isFile()) {
                if (res != null) res.close();
                img = javax.imageio.ImageIO.read(ext);
            } else {
                try (java.io.InputStream in = res) {
                    img = javax.imageio.ImageIO.read(in);
                }
            }
            // Nearest-neighbour sampling: each of the 128 cells reads the source pixel at
            // x*width/128. For a 256-pixel-wide image, cell x=5 reads source column 10.
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
                int rgb = img.getRGB(x * img.getWidth() / 128, y * img.getHeight() / 128);
                // The brightness is the plain average of red, green and blue. For example, RGB
                // (100,100,100) averages to 100, which is below 128, so that cell is dark.
                int lum = ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
                q[y * 128 + x] = lum < 128;
            }
        } catch (Exception e) {
            // Any failure, including ImageIO returning null for an unreadable format, is logged.
            // The grid then keeps whatever rows were filled before the error.
            getLogger().warning("Could not load the QR image: " + e);
        }
        return q;
    }

    /** The QR template bundled in the jar, or null if it is missing. */
    private java.io.InputStream getResourceStream() {
        return plugin.getResource("qr.png");
    }

    // ── map: one shared, non-tracking map displaying the QR ────────
    private void setupMap() {
        try {
            // The map id lives in state.yml.
            int stored = State.load(getDataFolder().toPath())
                    .getInt("qr-map-id", -1);
            // An unknown id or no stored id leads to a fresh map in the first loaded world.
            org.bukkit.map.MapView view = stored >= 0 ? Bukkit.getMap(stored) : null;
            if (view == null) {
                view = Bukkit.createMap(Bukkit.getWorlds().get(0));
                // If the save fails the map still works this session, but a later start may create
                // yet another map.
                if (!State.set(getDataFolder().toPath(), "qr-map-id", view.getId()))
                    getLogger().warning("state.yml could not be saved (QR map id)");
            }
            // Iterates over a copy because removeRenderer changes the list. Clearing it removes
            // the default world renderer so only the QR is drawn.
            for (org.bukkit.map.MapRenderer r : new ArrayList<>(view.getRenderers())) view.removeRenderer(r);
            view.setScale(org.bukkit.map.MapView.Scale.CLOSEST);
            view.setTrackingPosition(false);
            view.setUnlimitedTracking(false);
            // The renderer captures the current qr array, which is why refreshQr assigns the grid
            // before calling this method.
            view.addRenderer(new QrRenderer(qr)); // renders once
            // Only assigned after every step succeeds, so a failure leaves the previous view, or
            // null on first setup, which makes giveQr refuse.
            this.qrMap = view;
        } catch (Exception e) {
            getLogger().warning("QR map not available: " + e);
        }
    }

    /**
     * Draws the grid once onto the map canvas; passing false to the superclass makes it
     * non-contextual, so all players share one canvas.
     */
    static final class QrRenderer extends org.bukkit.map.MapRenderer {
        private final boolean[] q; private boolean drawn;
        QrRenderer(boolean[] q) { super(false); this.q = q; }
        @Override public void render(org.bukkit.map.MapView v, org.bukkit.map.MapCanvas c, Player p) {
            // The canvas keeps its pixels, so after the first frame later render calls return
            // immediately.
            if (drawn) return;
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++)
                c.setPixelColor(x, y, q[y * 128 + x] ? Color.BLACK : Color.WHITE);
            drawn = true;
        }
        public boolean isExplorerMap() { return false; }
    }

    // ── load & cache today.json (size-capped) ────
    private void loadToday() {
        // Called from the constructor thread, from the async timer and from forceReload, always
        // with the same file and checks.
        java.io.File f = new java.io.File(getDataFolder(), "today.json");
        try {
            if (!f.isFile()) return;
            long mt = f.lastModified();
            if (mt == todayMtime) return;
            // Files over 512 KiB are rejected before reading, and the previously loaded edition
            // stays in place.
            if (f.length() > 512 * 1024) { getLogger().warning("today.json is too big; ignored"); return; }
            JsonObject j = JsonParser.parseString(
                    java.nio.file.Files.readString(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            // today and todayMtime change only after a full successful parse, so a broken file is
            // retried on every timer run and the last good edition keeps being served.
            today = edition(j); todayMtime = mt;
            getLogger().info("Loaded edition " + today.date());
        } catch (Exception e) { getLogger().warning("Could not read today.json: " + e); }
    }

    /** Parses today.json into an Edition, with capped counts and lengths. */
    static Edition edition(JsonObject j) {
        List<Section> secs = new ArrayList<>();
        if (j.get("sections") instanceof JsonArray a) for (var e : a) {
            if (!(e instanceof JsonObject s)) continue;
            // Only JSON objects count toward the 20-section cap; other array elements are skipped
            // without using a slot.
            if (secs.size() >= 20) break;
            secs.add(new Section(str(s,"h",60), strs(s,"p",20,2000)));
        }
        // Letters and tips that ran, for the "your letter ran" note on join;
        // names, kinds and dates are checked against allow-list patterns.
        List<Mailroom.Printed> pr = new ArrayList<>();
        if (j.get("printed") instanceof JsonArray a) for (var e : a) {
            if (!(e instanceof JsonObject o)) continue;
            if (pr.size() >= 100) break;
            // Entries that fail any check are dropped silently instead of failing the whole
            // edition. A valid name is 3–16 letters, digits or underscores, optionally led by a
            // dot.
            String name = str(o,"name",16), kind = str(o,"kind",8), date = str(o,"date",10);
            if (name.matches("\\.?[A-Za-z0-9_]{3,16}") && (kind.equals("letter")||kind.equals("tip"))
                    && date.matches("\\d{4}-\\d\\d-\\d\\d"))
                pr.add(new Mailroom.Printed(name, kind, date));
        }
        // Missing or non-primitive fields become empty strings, and a missing or winnerless award
        // becomes null.
        return new Edition(str(j,"date",10), str(j,"label",60), str(j,"title",80),
            award(j,"coolest"), award(j,"most_sus"), secs, pr);
    }

    private static String str(JsonObject o, String k, int max) {
        // Missing keys and objects or arrays give "" rather than null, so callers never need a
        // null check on strings.
        JsonElement e = o.get(k); if (e == null || !e.isJsonPrimitive()) return "";
        // Removes control characters except newline, then trims and cuts to max. For example,
        // "ab\tc" becomes "abc", and a 70-character title with max 60 keeps its first 60.
        String s = e.getAsString().replaceAll("[\\p{Cntrl}&&[^\n]]","").strip();
        return s.length() > max ? s.substring(0, max) : s;
    }
    /**
     * Returns at most max non-empty strings, each cut to maxlen characters; skipped non-primitive
     * or blank entries do not count toward max.
     */
    private static List<String> strs(JsonObject o, String k, int max, int maxlen) {
        List<String> out = new ArrayList<>();
        if (!(o.get(k) instanceof JsonArray a)) return out;
        for (var e : a) { if (out.size() >= max) break;
            if (!e.isJsonPrimitive()) continue;
            // Unlike str, this replaces control characters (newlines included) with spaces, so
            // "a\nb" becomes "a b" and a paragraph stays on one logical line.
            String s = e.getAsString().replaceAll("\\p{Cntrl}", " ").strip();
            if (!s.isEmpty()) out.add(s.length() > maxlen ? s.substring(0, maxlen) : s); }
        return out;
    }
    private static Award award(JsonObject j, String k) {
        // Returns null when the key is missing, not an object, or has a blank winner; every
        // renderer treats null as "no award".
        if (!(j.get(k) instanceof JsonObject o)) return null;
        String w = str(o,"winner",16); if (w.isEmpty()) return null;
        return new Award(w, strs(o,"reasons",3,120));
    }

    private Edition fresh() {
        Edition d = today; if (d == null) return null;
        // A paper dated yesterday or later is fresh. One dated two days before the current date is
        // hidden, and an unparseable date is treated as stale.
        try { return LocalDate.parse(d.date()).isBefore(LocalDate.now().minusDays(1)) ? null : d; }
        catch (Exception e) { return null; }
    }

    // ── chat: adventure components ────────────────────
    private Component button(String text, NamedTextColor color, String hover, ClickEvent click) {
        // The shared look for clickable chat text: underlined, with the hover text shown on
        // mouse-over and the given click action.
        return Component.text(text, color)
                .decorate(TextDecoration.UNDERLINED)
                .hoverEvent(HoverEvent.showText(Component.text(hover)))
                .clickEvent(click);
    }

    /** The welcome lines; empty when there is no fresh paper. */
    List<Component> welcome(CommandSender to) {
        // With no fresh edition the list is empty, so onJoin sends nothing and /news shows only
        // its "no paper yet" note.
        Edition d = fresh(); List<Component> out = new ArrayList<>();
        if (d == null) return out;
        // Headline + the action buttons, then the two award names.
        out.add(Component.text().append(Component.text("\u2605 ", NamedTextColor.YELLOW))
                .append(Component.text(paperName() + " just landed!", NamedTextColor.GOLD, TextDecoration.BOLD)).build());
        // Both the read and QR buttons need the page address, so they appear only when url() is
        // set. The newspaper button is always there, and the mail button appears only when the
        // mailroom offers it to this sender.
        out.add(Component.text()
            .append(Component.text("  "))
            .append(url().isEmpty() ? Component.empty() : button("[read it]", NamedTextColor.AQUA, "Opens today's paper in your browser", ClickEvent.openUrl(url())).append(Component.text(" ")))
            .append(url().isEmpty() ? Component.empty() : button("[QR for your phone]", NamedTextColor.GREEN, "Gives you a map with a QR code", ClickEvent.runCommand("/news qr")).append(Component.text(" ")))
            .append(button("[newspaper]", NamedTextColor.LIGHT_PURPLE, "Gives you today's paper as a book", ClickEvent.runCommand("/news paper")))
            .append((mailroom != null && mailroom.offeredTo(to)) ? Component.text(" ").append(button("[mail the editor]", NamedTextColor.YELLOW, "Write a letter or a tip for tomorrow's paper", ClickEvent.runCommand("/letter"))) : Component.empty())
            .build());
        // Lists each award that is present. When neither exists, it falls back to a one-line
        // teaser naming both awards.
        if (d != null && (d.coolest() != null || d.mostSus() != null)) {
            if (d.coolest() != null) out.add(Component.text().append(Component.text("  ", NamedTextColor.GRAY)).append(Component.text(plainName(settings.get().paper().goodAward()) + ": ", NamedTextColor.GRAY))
                .append(Component.text(d.coolest().winner(), NamedTextColor.GOLD)).append(Component.text(" ")).append(why(d.coolest())).build());
            if (d.mostSus() != null) out.add(Component.text().append(Component.text("  ", NamedTextColor.GRAY)).append(Component.text(plainName(settings.get().paper().badAward()) + ": ", NamedTextColor.GRAY))
                .append(Component.text(d.mostSus().winner(), NamedTextColor.RED)).append(Component.text(" ")).append(why(d.mostSus())).build());
        } else out.add(Component.text("  Today's " + plainName(settings.get().paper().goodAward()) + ", " + plainName(settings.get().paper().badAward()) + ", and more.", NamedTextColor.GRAY));
        return out;
    }

    private Component why(Award a) {
        // Each reason goes on its own hover line with a dash. With no reasons, a generic hint is
        // shown instead. Clicking runs /awards either way.
        String hover = a.reasons().isEmpty() ? "Show the details" : "- " + String.join("\n- ", a.reasons());
        return button("[why?]", NamedTextColor.YELLOW, hover, ClickEvent.runCommand("/awards"));
    }

    /** The /awards verb: the two award names and their one-line reasons, colour-coded. */
    List<Component> sniffLines() {
        // Instead of an empty list, it returns a single message when the paper is stale or has no
        // awards, so /awards always answers.
        Edition d = fresh(); List<Component> out = new ArrayList<>();
        if (d == null || (d.coolest() == null && d.mostSus() == null)) {
            out.add(Component.text("No awards yet today. Go do something legendary (or something dumb).", NamedTextColor.GRAY));
            return out;
        }
        addAward(out, plainName(settings.get().paper().goodAward()) + ": ", NamedTextColor.GOLD, d.coolest());
        addAward(out, plainName(settings.get().paper().badAward()) + ": ", NamedTextColor.RED, d.mostSus());
        return out;
    }
    private static void addAward(List<Component> out, String label, NamedTextColor color, Award a) {
        // A null award adds nothing, so a paper with only one award shows just that one.
        if (a == null) return;
        out.add(Component.text().append(Component.text(label, color, TextDecoration.BOLD))
                .append(Component.text(a.winner(), NamedTextColor.WHITE)).build());
        for (String r : a.reasons())
            out.add(Component.text("  - " + r, NamedTextColor.GRAY));
    }

    // ── in-book wrapping: approximate widths of Minecraft's default font;
    //    bold adds 1 px per character. ──────────────────────────────────────

    static final int BOOK_W = 114;                    // book page width in pixels
    /**
     * Used by kv and statLines to decide where a chat row wraps; it is measured with px like the
     * book.
     */
    static final int CHAT_W = 310;                    // chat width in pixels

    /**
     * Adds up the advance of each character. For example, "il" gives 2+3=5 plain and 7 bold.
     * Characters not in any list are 6 below U+0250 and 9 above it.
     */
    static int px(String s, boolean bold) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i);
            int adv = "!',.:;i|".indexOf(c) >= 0 ? 2 : "`l".indexOf(c) >= 0 ? 3
                    : " \"I[]t".indexOf(c) >= 0 ? 4 : "()*<>fk{}".indexOf(c) >= 0 ? 5
                    : "@~".indexOf(c) >= 0 ? 7 : c < 0x250 ? 6 : 9;
            w += adv + (bold ? 1 : 0); }
        return w;
    }

    /** Lines a text takes in a book page, wrapped at BOOK_W pixels. A forced \n
        starts a new line; an over-long word wraps mid-word. */
    static int lines(String s, boolean bold) {
        // PX is the width of one space, 4 plain or 5 bold, added between words on the same line.
        int total = 0, PX = px(" ", bold);
        for (String para : s.split("\n", -1)) {
            int w = 0, n = 1;
            // Splitting on single spaces gives empty words for runs of spaces, and these are
            // skipped so they add no width.
            for (String word : para.split(" ")) { if (word.isEmpty()) continue;
                int A = px(word, bold);
                // Greedy fill: a word stays on the current line if it fits with a leading space,
                // otherwise it opens a new line at its own width.
                if (w > 0 && w + PX + A > BOOK_W) { n++; w = A; }
                else w += (w > 0 ? PX : 0) + A;
                // An over-long word spills onto extra lines. Twenty plain 'a's are 120 px, which
                // is 2 lines with 6 px on the second.
                while (w > BOOK_W) { n++; w -= BOOK_W; } }
            total += n;
        }
        return total;
    }

    /**
     * The edition as book pages: a cover page, then the sections split on word
     * boundaries by a line budget measured with the font widths above, capped at
     * 50 pages.
     */
    List<Component> pages(Edition d) {
        // Each page holds 13 lines, and the whole book is limited to 50 pages, cover included.
        final int PAGE_LINES = 13, MAX_PAGES = 50;
        List<Component> out = new ArrayList<>();
        // The cover is always one page and is not measured, so a long title or label may run off
        // it.
        TextComponent.Builder b = Component.text()
            .append(Component.text(d.title() + "\n\n", NamedTextColor.DARK_RED, TextDecoration.BOLD))
            .append(Component.text(d.label() + "\n\n", NamedTextColor.DARK_GRAY));
        if (d.coolest() != null)
            b.append(Component.text(plainName(settings.get().paper().goodAward()) + ":\n", NamedTextColor.GOLD, TextDecoration.BOLD))
             .append(Component.text(d.coolest().winner() + "\n", NamedTextColor.BLACK));
        if (d.mostSus() != null)
            b.append(Component.text(plainName(settings.get().paper().badAward()) + ":\n", NamedTextColor.RED, TextDecoration.BOLD))
             .append(Component.text(d.mostSus().winner() + "\n", NamedTextColor.BLACK));
        out.add(b.build());
        TextComponent.Builder cur = Component.text(); int curLines = 0;
        for (Section s : d.sections()) {
            // A section with no paragraphs is dropped entirely, heading included.
            if (s.paragraphs().isEmpty()) continue;
            if (!s.heading().isEmpty()) {
                int hl = lines(s.heading(), true);
                // Move a heading to a fresh page when it and a few lines after it won't fit.
                if (curLines > 0 && curLines + 1 + hl + 3 > PAGE_LINES) {
                    out.add(cur.build()); cur = Component.text(); curLines = 0;
                }
                // The blank line before a heading is skipped at the top of a page, and the count
                // in the next line follows the same rule.
                cur.append(Component.text((curLines>0?"\n":"") + s.heading() + "\n", NamedTextColor.DARK_BLUE, TextDecoration.BOLD));
                curLines += hl + (curLines>0 ? 1 : 0); }
            else if (curLines > 0) {
                // A section without a heading starts a fresh page when it won't fit;
                // otherwise it is set off by a blank line.
                int nextApprox = 1;
                for (String pp : s.paragraphs()) nextApprox += lines(pp, false);
                if (curLines + nextApprox > PAGE_LINES) {
                    out.add(cur.build()); cur = Component.text(); curLines = 0;
                } else { cur.append(Component.text("\n")); curLines++; }
            }
            for (String p : s.paragraphs()) {
                // acc holds the words of the current paragraph that are not yet placed on a page;
                // pw is the paragraph split into words.
                StringBuilder acc = new StringBuilder(); String[] pw = p.split(" ");
                /* A bullet's "- Label:" prefix: a split must keep more lines than it
                   takes on this page. Ignored when it takes more than two lines. */
                int ci = p.startsWith("- ") ? p.indexOf(':') : -1;
                int hang = ci < 0 ? 0 : lines(p.substring(0, ci + 1), false);
                if (hang > 2) hang = 0;
                // Word-boundary pagination. On overflow, prefer a sentence end when no
                // more than 3 lines move on; when only a short tail is left, carry the
                // last line over with it.
                for (int wi = 0; wi < pw.length; wi++) {
                    String w = pw[wi];
                    String test = acc.isEmpty() ? w : acc + " " + w;
                    // This branch runs when adding word w would push the page past 13 lines. The
                    // text in acc is then split between this page and the next.
                    if (curLines + lines(test, false) > PAGE_LINES) { String s2 = acc.toString();
                        // Finds the index just after the last ". ", "! " or "? ". If there is
                        // none, every lastIndexOf gives -1 and sb becomes 0.
                        int sb = Math.max(s2.lastIndexOf(". "), Math.max(s2.lastIndexOf("! "), s2.lastIndexOf("? "))) + 1;
                        int kept = s2.length();
                        // The sentence-end split is used only if at most 3 lines move to the next
                        // page and what stays takes more lines than the bullet prefix.
                        if (sb > 0 && lines(s2, false) - lines(s2.substring(0, sb), false) <= 3
                                && lines(s2.substring(0, sb), false) > hang) {
                            kept = sb;
                        } else if (pw.length - wi <= 2
                                || String.join(" ", Arrays.copyOfRange(pw, wi, pw.length)).length() < 15) {
                            int L = s2.lastIndexOf(' ');
                            int all = lines(s2, false);
                            while (L > 0 && lines(s2.substring(0, L), false) >= all) L = s2.lastIndexOf(' ', L - 1);
                            if (lines(s2.substring(0, Math.max(L, 0)), false) > hang) kept = Math.max(L, 0);
                        }
                        // If what would stay takes no more lines than the bullet prefix, nothing
                        // stays and the whole of acc moves on, so a label is never left alone at a
                        // page bottom.
                        if (lines(s2.substring(0, kept), false) <= hang) kept = 0;
                        String resid = s2.substring(kept).strip();
                        if (kept > 0) cur.append(Component.text(s2.substring(0,kept), NamedTextColor.BLACK));
                        out.add(cur.build()); cur = Component.text(); curLines = 0;
                        // Once 50 pages exist it stops at once; cap still gets the chance to swap
                        // in the footer.
                        if (out.size() >= MAX_PAGES) return cap(out, MAX_PAGES, d.sections());  // hard cap
                        // The next page starts with the moved-over text followed by the word that
                        // overflowed.
                        acc = new StringBuilder(resid.isEmpty() ? w : resid + " " + w);
                    } else acc = new StringBuilder(test);
                }
                // The finished paragraph ends with a newline, and its lines are added to the
                // running count.
                cur.append(Component.text(acc + "\n", NamedTextColor.BLACK)); curLines += lines(acc.toString(), false);
                // A page that is exactly full is flushed now, so the next section's heading and
                // blank-line checks start at zero.
                if (curLines >= PAGE_LINES) { out.add(cur.build()); cur = Component.text(); curLines = 0; } }
        }
        if (curLines > 0) out.add(cur.build());
        // pages already stops at 50, so this handles any other way of going over.
        return out.size() > MAX_PAGES ? cap(out, MAX_PAGES, d.sections()) : out;
    }

    /** Keeps the first {max} pages. When the edition ends with the AI footer
        section, the last kept page is replaced by the footer so it is never lost. */
    private static List<Component> cap(List<Component> out, int max, List<Section> sections) {
        // The footer is recognised by exact text: a headingless last section whose only paragraph
        // matches this string.
        final java.util.List<String> footer = java.util.List.of("Written by an AI from this server's game stats. Numbers are checked; jokes are jokes.");
        boolean openFooter = !sections.isEmpty() && sections.get(sections.size()-1).heading().isEmpty()
                && sections.get(sections.size()-1).paragraphs().equals(footer);
        // With the footer present it keeps max-1 pages and appends a footer page. For example, 60
        // pages with max 50 become 49 pages plus the footer.
        List<Component> capped = openFooter
                ? new ArrayList<>(out.subList(0, max-1))
                : new ArrayList<>(out.subList(0, max));
        if (openFooter) capped.add(Component.text()
            .append(Component.text("Written by an AI from this server's game stats. Numbers are checked; jokes are jokes.\n", NamedTextColor.BLACK)).build());
        return capped;
    }

    /** /news write|letter: hands over to the mailroom when it is open. */
    private void writeLetter(CommandSender s, String[] args) {
        // The mailroom may be absent or disabled, and both cases give the same closed notice.
        if (mailroom == null || !mailroom.enabled()) { s.sendMessage(Component.text("The mailroom is closed on this server.", NamedTextColor.GRAY)); return; }
        mailroom.command(s, args);
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text, and each branch sends
     * its own reply.
     */
    @Override public boolean onCommand(CommandSender s, org.bukkit.command.Command cmd, String l, String[] a) {
        String n = cmd.getName().toLowerCase(java.util.Locale.ROOT);
        // Dedicated verbs first; everything else is a /news subcommand.
        if ("awards".equals(n)) { sniffLines().forEach(s::sendMessage); return true; }
        // A missing argument is passed as null, and stats then falls back to the sender's own
        // name.
        if ("stats".equals(n))  { stats(s, a.length>0 ? a[0] : null); return true; }
        if ("letter".equals(n)) {
            if (mailroom == null || !mailroom.enabled()) s.sendMessage(Component.text("The mailroom is closed on this server.", NamedTextColor.GRAY));
            else mailroom.command(s, a);
            return true;
        }
        // Everything for /masthead is forwarded unchanged to the admin handler passed to the
        // constructor.
        if ("masthead".equals(n)) { admin.accept(s,a); return true; }
        // No argument gives "", which falls to the default branch and shows the headline and
        // welcome.
        String sub = a.length>0 ? a[0].toLowerCase(java.util.Locale.ROOT) : "";
        switch (sub) {
            case "qr" -> giveQr(s);
            case "paper", "book" -> givePaper(s);
            // Drops the "write" or "letter" word, so the mailroom sees the same arguments as a
            // direct /letter.
            case "write", "letter" -> writeLetter(s, a.length > 1 ? java.util.Arrays.copyOfRange(a,1,a.length) : new String[0]);
            case "build" -> {
                if (construction == null) s.sendMessage(Component.text("Construction news is off on this server.", NamedTextColor.GRAY));
                else construction.command(s, java.util.Arrays.copyOfRange(a,1,a.length));
            }
            // Unknown subcommands also land here. With no fresh paper the welcome list is empty,
            // so only the schedule note is sent.
            default -> { Edition d = fresh();
                if (d == null) s.sendMessage(Component.text("No paper yet today. It comes out every morning at " + settings.get().schedule().time() + ".", NamedTextColor.GRAY));
                if (d != null && !d.title().isEmpty()) s.sendMessage(Component.text(d.title() + "  (" + d.label() + ")", NamedTextColor.GOLD));
                welcome(s).forEach(s::sendMessage); }
        }
        return true;
    }

    /** A per-player, per-command cooldown. Names the remaining time, because a
     *  wall with no number reads as broken. */
    boolean onCooldown(Player p, String what, long ms) {
        // The key joins the UUID and the label, so /news qr and /news paper keep separate timers
        // for the same player.
        long now = System.currentTimeMillis(); String k = p.getUniqueId() + what;
        Long last = cooldown.get(k);
        if (last != null && now - last < ms) {
            // Rounds up so the message never says 0. With a 10000 ms window and 9200 ms elapsed,
            // (800+999)/1000 gives 1 second; right after use it says 10 seconds.
            long s = (ms - (now - last) + 999) / 1000;   // round up: never say "0 seconds left"
            p.sendMessage(Component.text("Slow down. Try " + what + " again in " + s + (s == 1 ? " second." : " seconds."), NamedTextColor.GRAY));
            // A blocked call does not reset the timestamp, so the window is counted from the last
            // successful use.
            return true;
        }
        cooldown.put(k, now); return false;
    }

    private void giveQr(CommandSender s) {
        // The checks run in order: page address, player sender, map present, already carrying,
        // then cooldown. Each one sends its own reply.
        if (url().isEmpty()) { s.sendMessage(Component.text("This server has no web page address yet.", NamedTextColor.GRAY)); return; }
        if (!(s instanceof Player p)) { s.sendMessage("Players only."); return; }
        if (qrMap == null) { p.sendMessage(Component.text("The QR map isn't available right now.", NamedTextColor.RED)); return; }
        // Already carrying it? Say so instead of handing out a second one.
        for (var item : p.getInventory().getContents())
            if (item != null && item.getType() == org.bukkit.Material.FILLED_MAP
                && item.getItemMeta() instanceof org.bukkit.inventory.meta.MapMeta mm
                && mm.hasMapView() && mm.getMapView() != null && mm.getMapView().getId() == qrMap.getId()) {
                p.sendMessage(Component.text("You already have the QR map. Hold it and point your phone camera at the screen.", NamedTextColor.GRAY));
                return;
            }
        // Check the cooldown only now that we know we'd hand one out.
        if (onCooldown(p, "/news qr", 10_000)) return;
        org.bukkit.inventory.ItemStack map = new org.bukkit.inventory.ItemStack(org.bukkit.Material.FILLED_MAP);
        map.editMeta(org.bukkit.inventory.meta.MapMeta.class, mm -> {
            // Every handed-out item points at the one shared view, so refreshQr updates all of
            // them.
            mm.setMapView(qrMap);
            mm.displayName(Component.text(paperName() + " (QR)", NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
            mm.lore(List.of(Component.text("Scan with your phone camera", NamedTextColor.GRAY)));
        });
        // Whatever doesn't fit is dropped at the player's feet.
        p.getInventory().addItem(map).values().forEach(d -> p.getWorld().dropItem(p.getLocation(), d));
        p.sendMessage(Component.text("Here's the QR map! Hold it, then point your phone camera at the screen. Put it in an item frame for a poster.", NamedTextColor.GREEN));
    }

    private void givePaper(CommandSender s) {
        if (!(s instanceof Player p)) { s.sendMessage("Players only."); return; }
        Edition d = fresh();
        // A paper with no sections is treated like no paper, since the book would be just a cover.
        if (d == null || d.sections().isEmpty()) { p.sendMessage(Component.text("No paper yet today. It comes out every morning at " + settings.get().schedule().time() + ".", NamedTextColor.GRAY)); return; }
        for (var it : p.getInventory().getContents()) {
            // Only written books tagged with today's date count, so an older edition in the
            // inventory does not block a new one.
            if (it != null && it.getType() == org.bukkit.Material.WRITTEN_BOOK && it.getItemMeta() != null
                && d.date().equals(it.getItemMeta().getPersistentDataContainer().get(paperKey, org.bukkit.persistence.PersistentDataType.STRING))) {
                p.sendMessage(Component.text("You already have today's paper.", NamedTextColor.GRAY)); return;
            }
        }
        if (onCooldown(p, "/news paper", 30_000)) return;   // only a paper we'd actually hand out is worth rate-limiting
        org.bukkit.inventory.ItemStack book = new org.bukkit.inventory.ItemStack(org.bukkit.Material.WRITTEN_BOOK);
        book.editMeta(org.bukkit.inventory.meta.BookMeta.class, bm -> {
            // Book titles are capped at 32 chars.
            String shortName = paperName();
            // Names longer than 32 characters are cut to their first 32.
            bm.setTitle(shortName.length() > 32 ? shortName.substring(0, 32) : shortName);
            // A leading "The " is dropped, so "The Daily" gives the author "Daily staff".
            bm.setAuthor((shortName.startsWith("The ") ? shortName.substring(4) : shortName) + " staff");
            // Pagination runs on every handout and uses the current award names from settings.
            bm.addPages(pages(d).toArray(new Component[0]));
            bm.lore(List.of(Component.text(d.label(), NamedTextColor.GRAY)));
            // This tag is what the duplicate check above reads back.
            bm.getPersistentDataContainer().set(paperKey, org.bukkit.persistence.PersistentDataType.STRING, d.date());
        });
        p.getInventory().addItem(book).values().forEach(dd -> p.getWorld().dropItem(p.getLocation(), dd));
        p.sendMessage(Component.text("Fresh off the press! Today's " + (paperName().startsWith("The ") ? paperName().substring(4) : paperName()) + " is in your inventory.", NamedTextColor.GREEN));
    }

    /**
     * On-server rendering self-test: writes the QR grid to qr-check.png and dumps
     * the map state, the welcome and awards lines, every visible player's saved
     * stats and the book's pages.
     */
    private void selftest(CommandSender s) {
        // A failed write is reported to the sender, and the rest of the test still runs.
        try {
            java.awt.image.BufferedImage chk = new java.awt.image.BufferedImage(128,128,java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y=0;y<128;y++) for (int x=0;x<128;x++) chk.setRGB(x,y, qr[y*128+x] ? 0x000000 : 0xFFFFFF);
            javax.imageio.ImageIO.write(chk,"png",new java.io.File(getDataFolder(), "qr-check.png"));
        } catch (Exception x) { s.sendMessage("qr-check failed: " + x); }
        PlainTextComponentSerializer P = PlainTextComponentSerializer.plainText();
        // Shows whether a map exists, which edition is loaded, and whether fresh() would serve it.
        s.sendMessage("map=" + (qrMap==null?"none":qrMap.getId()) + " edition=" + (today==null?"none":today.date()) + " fresh=" + (fresh()!=null));
        welcome(s).forEach(c -> s.sendMessage("WELCOME| " + P.serialize(c)));
        sniffLines().forEach(c -> s.sendMessage("SNIFF| " + P.serialize(c)));
        java.nio.file.Path folder = io.github.beltano.masthead.collect.StatsSnapshot.statsFolder();
        // Each player has its own try, so one unreadable file prints an error and the loop
        // continues.
        for (var op : Bukkit.getOfflinePlayers()) try {
            if (op.getName() == null || hidden(op.getName())) continue;
            Stats r = fileStats(folder, op.getName(), op.getUniqueId());
            // Stats cards here always include hours, whatever the owner setting.
            if (r != null) statLines(r, true).forEach(c -> s.sendMessage("STATS| " + P.serialize(c)));
        } catch (Exception x) { s.sendMessage("STATS| error " + x); }
        Edition d = fresh();
        if (d != null) {
            List<Component> p = pages(d); s.sendMessage("BOOK pages=" + p.size());
            // Each page is flattened to plain text with newlines shown as " / ", so one page fits
            // on one chat line.
            for (int i = 0; i < p.size(); i++) s.sendMessage("PAGE " + (i+1) + "| " + P.serialize(p.get(i)).replace("\n", " / "));
        }
    }

    // Tab-complete: subcommands and player names only.
    @Override public java.util.List<String> onTabComplete(CommandSender s, org.bukkit.command.Command c, String l, String[] a) {
        if (c.getName().equalsIgnoreCase("stats") && a.length == 1) {
            // A case-insensitive TreeSet merges online and known names that differ only in case
            // and keeps them sorted.
            java.util.Set<String> names = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (org.bukkit.entity.Player pl : Bukkit.getOnlinePlayers()) names.add(pl.getName());
            names.addAll(KnownNames.get(plugin));
            String pre = a[0].toLowerCase(java.util.Locale.ROOT);
            // Hidden players are never suggested, and matching is by lowercase prefix.
            return names.stream().filter(n -> !hidden(n)).filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(pre)).toList();
        }
        if (c.getName().equalsIgnoreCase("letter") && a.length == 1)
            return "tip".startsWith(a[0].toLowerCase(java.util.Locale.ROOT)) ? java.util.List.of("tip") : java.util.List.of();
        if (c.getName().equalsIgnoreCase("masthead") && a.length == 1)
            return java.util.stream.Stream.of("reload","status","now","preview","selftest","construction")
                    .filter(x -> x.startsWith(a[0].toLowerCase(java.util.Locale.ROOT))).toList();
        if (c.getName().equalsIgnoreCase("masthead") && a.length == 2 && a[0].equalsIgnoreCase("status"))
            return "share".startsWith(a[1].toLowerCase(java.util.Locale.ROOT)) ? java.util.List.of("share") : java.util.List.of();
        if (c.getName().equalsIgnoreCase("masthead") && a.length == 2 && a[0].equalsIgnoreCase("construction"))
            return java.util.stream.Stream.of("status","pause","resume","clear-name","reset","forget")
                    .filter(x -> x.startsWith(a[1].toLowerCase(java.util.Locale.ROOT))).toList();
        // This check comes before the one-argument /news case, so deeper build arguments go to the
        // construction subsystem when it exists.
        if (c.getName().equalsIgnoreCase("news") && a.length >= 2 && a[0].equalsIgnoreCase("build") && construction != null)
            return construction.tabComplete(java.util.Arrays.copyOfRange(a, 1, a.length));
        if (c.getName().equalsIgnoreCase("news") && a.length == 1) {
            List<String> options = new ArrayList<>(List.of("qr","paper","write","build"));
            // qr is offered only with a page address, and write only to senders with the
            // masthead.write permission.
            if (url().isEmpty()) options.remove("qr");
            if (!s.hasPermission("masthead.write")) options.remove("write");
            return options.stream().filter(x -> x.startsWith(a[0].toLowerCase(java.util.Locale.ROOT))).toList();
        }
        return List.of();
    }

    // ── /stats <player>: live for an online player, otherwise read from the saved
    //    per-player stats file. Hidden players and the owner's hours setting apply. ──
    record Stats(String name, boolean live, double playH, long deaths, long mobKills, long playerKills,
                 long blocksMined, long diamonds, long debris, long jumps, double footKm, double horseKm,
                 double boatKm, double elytraKm, long trades, long bred, long fish, long eggs, long cake,
                 java.util.Map<String,Long> killed) {}
    /** Live, from the online Player. */
    private static Stats liveStats(Player p) {
        long blocks = 0, diamonds = 0, debris = 0;
        for (org.bukkit.Material m : org.bukkit.Material.values()) if (m.isBlock()) try {
            int v = p.getStatistic(org.bukkit.Statistic.MINE_BLOCK, m); blocks += v;
            if (m == org.bukkit.Material.DIAMOND_ORE || m == org.bukkit.Material.DEEPSLATE_DIAMOND_ORE) diamonds += v;
            if (m == org.bukkit.Material.ANCIENT_DEBRIS) debris += v;
        } catch (Exception ignored) {}
        java.util.Map<String,Long> killed = new java.util.HashMap<>();
        for (org.bukkit.entity.EntityType et : org.bukkit.entity.EntityType.values()) try {
            int v = p.getStatistic(org.bukkit.Statistic.KILL_ENTITY, et);
            // Stored under the key path without namespace, such as "zombie", which statLines turns
            // into display text.
            if (v > 0) killed.put(et.getKey().getKey(), (long) v);
        } catch (Exception ignored) {}
        long eggs = liveEggs(p);
        // PLAY_ONE_MINUTE counts ticks, so dividing by 72000 (20 per second × 3600) gives hours:
        // 144000 becomes 2.0 h. Centimetre distances are divided by 100000 to give kilometres.
        return new Stats(p.getName(), true, st(p,org.bukkit.Statistic.PLAY_ONE_MINUTE)/72000.0,
            st(p,org.bukkit.Statistic.DEATHS), st(p,org.bukkit.Statistic.MOB_KILLS), st(p,org.bukkit.Statistic.PLAYER_KILLS),
            blocks, diamonds, debris, st(p,org.bukkit.Statistic.JUMP),
            (st(p,org.bukkit.Statistic.WALK_ONE_CM)+st(p,org.bukkit.Statistic.SPRINT_ONE_CM))/100000.0,
            st(p,org.bukkit.Statistic.HORSE_ONE_CM)/100000.0, st(p,org.bukkit.Statistic.BOAT_ONE_CM)/100000.0,
            st(p,org.bukkit.Statistic.AVIATE_ONE_CM)/100000.0, st(p,org.bukkit.Statistic.TRADED_WITH_VILLAGER),
            st(p,org.bukkit.Statistic.ANIMALS_BRED), st(p,org.bukkit.Statistic.FISH_CAUGHT), eggs,
            st(p,org.bukkit.Statistic.CAKE_SLICES_EATEN), killed);
    }
    /** Live USE_ITEM count summed over the egg items listed in Stats.EGGS. */
    static long liveEggs(Player p) {
        long eggs = 0;
        // Names are matched to materials, and any that do not resolve give null and are skipped.
        for (String e : io.github.beltano.masthead.facts.Stats.EGGS) try {
            org.bukkit.Material m = org.bukkit.Material.matchMaterial(e);
            if (m != null) eggs += p.getStatistic(org.bukkit.Statistic.USE_ITEM, m);
        } catch (RuntimeException | LinkageError ignored) { /* one bogus key must not sink the lot */ }
        return eggs;
    }
    /**
     * Any failed lookup counts as 0, so one statistic never stops the whole card.
     */
    private static long st(Player p, org.bukkit.Statistic x) { try { return p.getStatistic(x); } catch (Exception e) { return 0; } }
    /** From the saved stats file by UUID; null if there is none, it is over 4 MB,
        or it can't be read. */
    private static Stats fileStats(java.nio.file.Path folder, String name, java.util.UUID id) throws Exception {
        if (folder == null) return null;
        java.io.File f = folder.resolve(id + ".json").toFile();
        if (!f.isFile() || f.length() > 4*1024*1024) return null;
        io.github.beltano.masthead.facts.Stats.Row r = io.github.beltano.masthead.facts.Stats.read(f.toPath());
        if (r == null) return null;
        java.util.function.Function<String,Double> D = k -> r.nums.getOrDefault(k, 0L).doubleValue();
        java.util.function.Function<String,Long>   L = k -> r.nums.getOrDefault(k, 0L).longValue();
        return new Stats(name, false, D.apply("play_min")/60, L.apply("deaths"), L.apply("mob_kills"),
            L.apply("player_kills"), L.apply("blocks_mined"), L.apply("mined_diamond_ore")+L.apply("mined_deepslate_diamond_ore"),
            L.apply("mined_ancient_debris"), L.apply("jumps"), (D.apply("walk_m")+D.apply("sprint_m"))/1000,
            D.apply("horse_m")/1000, D.apply("boat_m")/1000, D.apply("elytra_m")/1000, L.apply("trades"),
            L.apply("bred"), L.apply("fish"), L.apply("eggs"), L.apply("cake"), r.maps.get("killed"));
    }
    private void stats(CommandSender s, String name) {
        // Only players are rate-limited, with a 3-second window; the console can query freely.
        if (s instanceof Player sp && onCooldown(sp, "/stats", 3_000)) return;
        if (name == null) { if (s instanceof Player sp) name = sp.getName(); else { s.sendMessage("Usage: stats <player>"); return; } }
        // Names must be 3–16 letters, digits or underscores, which also keeps the name safe to use
        // in the messages below.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) { s.sendMessage(Component.text("That isn't a Minecraft name.", NamedTextColor.RED)); return; }
        Component none = Component.text("Nobody called " + name + " has played here yet.", NamedTextColor.GRAY);
        boolean self = (s instanceof Player sp) && sp.getName().equalsIgnoreCase(name);
        // Hidden players get the same reply as unknown names, but players can always look
        // themselves up.
        if (hidden(name) && !self) { s.sendMessage(none); return; }
        // Players always see their own hours; for others, the owner's setting decides.
        boolean hours = self || hoursShown(name);
        Player live = Bukkit.getPlayerExact(name);
        // Online players are read live on the calling thread; only the file read for offline
        // players runs async.
        if (live != null) { statLines(liveStats(live), hours).forEach(s::sendMessage); return; }
        // Only the server's cached profiles are searched, so an unknown name fails at once.
        final org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(name);
        if (op == null || !op.hasPlayedBefore()) { s.sendMessage(none); return; }
        final java.util.UUID id = op.getUniqueId();
        final String display = op.getName() != null ? op.getName() : name;
        final java.nio.file.Path folder = io.github.beltano.masthead.collect.StatsSnapshot.statsFolder();
        final boolean showHours = hours;
        // The file is read off the main thread. Messages are then sent back through runTask, and
        // errors become a red chat line plus a log warning.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Component> out;
            try {
                Stats r = fileStats(folder, display, id);
                out = (r == null) ? List.of(Component.text("No saved stats for " + display + " yet.", NamedTextColor.GRAY))
                                  : statLines(r, showHours);
            } catch (Exception ex) { getLogger().warning("stats for " + display + ": " + ex);
                out = List.of(Component.text("Couldn't read the stats for " + display + " right now.", NamedTextColor.RED)); }
            final List<Component> result = out;
            Bukkit.getScheduler().runTask(plugin, () -> result.forEach(s::sendMessage));
        });
    }
    /**
     * Always uses the ROOT locale with comma grouping, for example 482193 becomes "482,193".
     */
    private static String count(long n) { return String.format(java.util.Locale.ROOT, "%,d", n); }
    /**
     * Despite its name, the argument is already in kilometres. Values under 100 keep one decimal
     * (12.3 km), and larger ones round to whole numbers (1,234 km).
     */
    private static String km(double m) { return m < 100 ? String.format(java.util.Locale.ROOT, "%,.1f km", m)
                                               : String.format(java.util.Locale.ROOT, "%,.0f km", m); }
    /** "Blocks mined 482,193 · Deaths 74 · ..." pairs packed to the chat width,
        measured with the same font table as the book; pairs with a null value are skipped. */
    private static List<Component> kv(Object... pairs) {
        List<Component> out = new ArrayList<>(); TextComponent.Builder row = null; int w = 0;
        int sep = px(" \u00b7 ", false);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i+1] == null) continue;
            String label = pairs[i] + " ", value = String.valueOf(pairs[i+1]);
            int e = px(label + value, false);
            if (row != null && w + sep + e > CHAT_W) { out.add(row.build()); row = null; }
            if (row == null) { row = Component.text().append(Component.text("  ")); w = px("  ", false); }
            else { row.append(Component.text(" \u00b7 ", NamedTextColor.DARK_GRAY)); w += sep; }
            row.append(Component.text(label, NamedTextColor.GRAY))
               .append(Component.text(value, NamedTextColor.WHITE));
            w += e;
        }
        if (row != null) out.add(row.build());
        return out;
    }
    private boolean hidden(String name) {
        // Matching ignores case, so "Steve" in the list also hides "steve".
        for (String h : settings.get().privacy().hidePlayers()) if (h.equalsIgnoreCase(name)) return true;
        return false;
    }
    private boolean hoursShown(String name) {
        io.github.beltano.masthead.config.Settings st = settings.get();
        // Hours are shown to everyone when the owner allows it or no owner name is set; otherwise
        // only the owner's own card hides them from others.
        if (st.owner().hoursOk() || st.owner().name() == null) return true;
        return !st.owner().name().trim().equalsIgnoreCase(name);
    }
    /** A stats card in chat: the headline numbers (hours only when allowed), and a
        link to the Player Cards page when the site address is known. */
    List<Component> statLines(Stats r, boolean hours) {
        List<Component> out = new ArrayList<>();
        String head = r.name() + "'s season stats ", tail = r.live() ? "(live)" : "(as of their last logout)";
        // The headline is measured bold and the tail plain. If together they pass 310 px, the tail
        // goes on its own indented row.
        boolean twoLine = px(head, true) + px(tail, false) > CHAT_W;   // would they fit one row?
        out.add(Component.text().append(Component.text(head, NamedTextColor.GOLD, TextDecoration.BOLD))
            .append(Component.text(twoLine ? "" : tail, NamedTextColor.DARK_GRAY)).build());
        if (twoLine) out.add(Component.text("  " + tail, NamedTextColor.DARK_GRAY));
        out.addAll(kv(
            "Played",         hours ? String.format(java.util.Locale.ROOT, "%,.1f h", r.playH()) : null,
            "Deaths",         count(r.deaths()),
            "Mob kills",      count(r.mobKills()),
            "Player kills",   count(r.playerKills()),
            "Blocks mined",   count(r.blocksMined()),
            "Diamond ore",    count(r.diamonds()),
            "Ancient debris", count(r.debris()),
            "On foot",        km(r.footKm()),
            "Horse",          km(r.horseKm()),
            "Boat",           km(r.boatKm()),
            "Elytra",         km(r.elytraKm()),
            "Trades",         count(r.trades()),
            "Bred",           count(r.bred()),
            "Fish",           count(r.fish()),
            "Eggs",           count(r.eggs()),
            "Jumps",          count(r.jumps())));
        // The three most-killed mob types, wrapped to the chat width.
        List<java.util.Map.Entry<String,Long>> top = new ArrayList<>(r.killed().entrySet());
        // Sorted by count, highest first; entries with equal counts keep no set order.
        top.sort((x,y) -> Long.compare(y.getValue(), x.getValue()));
        if (!top.isEmpty()) {
            String label = "Top kills"; StringBuilder vals = new StringBuilder();
            for (int i = 0; i < Math.min(3, top.size()); i++) {
                String piece = top.get(i).getKey().replace('_', ' ') + " " + count(top.get(i).getValue());
                // Once the first entry is placed, a piece that would overflow flushes the row so
                // far with a trailing comma and continues on a new row with an empty label.
                if (i > 0 && px("  " + label + " " + vals + ", " + piece, false) > CHAT_W) {
                    out.addAll(kv(label, vals + ","));        // split between entries, never inside one
                    label = ""; vals.setLength(0); }
                vals.append(vals.isEmpty() ? "" : ", ").append(piece);
            }
            out.addAll(kv(label, vals.toString()));
        }
        if (!url().isEmpty()) {
            // Adds a trailing slash if missing, so both "site" and "site/" lead to players.html
            // with the player's name as the anchor.
            String base = url().endsWith("/") ? url() : url() + "/";
            out.add(Component.text().append(Component.text("  "))
                .append(button("[everyone's Player Cards]", NamedTextColor.AQUA, "Opens the Player Cards page (updated every morning)",
                    ClickEvent.openUrl(base + "players.html#" + r.name()))).build());
        }
        return out;
    }

    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        var st = settings.get();
        // With the join message turned off, nothing is sent, including the printed-letter note.
        if (!st.features().joinMessage()) return;   // owner can turn the hello off
        Player p = e.getPlayer();
        // The delay is at least one second; for example, a setting of 0 still waits 20 ticks.
        long delay = Math.max(1, st.features().joinDelaySeconds()) * 20L;
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may leave during the delay, and nothing is sent then.
            if (!p.isOnline()) return;
            welcome(p).forEach(p::sendMessage);
            // Tell the player if a letter or tip of theirs ran in today's paper.
            Edition d = today;
            // Reads today again at send time, so a paper loaded during the delay is the one
            // reported.
            if (mailroom != null && d != null) mailroom.tellPrinted(p, d.printed(), url());
        }, delay);
    }
}
