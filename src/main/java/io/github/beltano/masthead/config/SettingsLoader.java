/*
 * Turns a Bukkit YAML configuration into one Settings value, reading each setting against its
 * entry in Settings.defaults() and keeping that default, with a line sent to the warn consumer,
 * whenever a value is rejected. load reads the sections in a fixed order because later ones depend
 * on earlier results: the audience is derived from spice, language and slang, lexicon additions
 * are checked against the removals and the audience, and the mailroom switch depends on the alerts
 * and on writer readiness. Small typed readers (text, word, flag, choice, range, money, strings,
 * list, lines) each clean up one value. The remaining static helpers report whether the writer can
 * run, explain why config.yml can't be read, add missing shipped keys to it behind a backup and an
 * atomic swap, and mask secrets in reports. The only mutable state shared between calls is the
 * cached result of the library probe in refused.
 */
package io.github.beltano.masthead.config;

import com.google.gson.Gson;

import io.github.beltano.masthead.construction.NameRules;
import io.github.beltano.masthead.edition.ConstructionWords;
import io.github.beltano.masthead.edition.Lexicon;
import io.github.beltano.masthead.edition.StylePrompt;
import io.github.beltano.masthead.edition.WordGate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Only static members; the private constructor below keeps it from being instantiated.
 */
public final class SettingsLoader {

    /** Words in a lexicon meaning that read like an order to the writer. */
    static final Pattern ORDER_WORDS = Pattern.compile(
            "(?i)(?<![a-z])calls?\\s+(?:him|her|them|everyone|everybody|anyone|us|me|you|\\w+_\\w*)(?![a-z])"
                    + "|^\\s*call\\b|(?<![a-z])every (?:section|paper)(?![a-z])");

    /**
     * Null until anthropicRefused first runs. Being volatile, a stored result is seen by every
     * thread; two threads that arrive together may both probe, and each stores what it found.
     */
    private static volatile Boolean refused;
    /**
     * Message text for a mailroom turned off for lack of a usable writer; load applies that rule
     * itself through noWriterReason.
     */
    public static final String MAILROOM_NO_WRITER_LINE =
            "Mailroom is off: it needs an AI writer (writer.mode anthropic with an API key, openai-compatible with a "
                    + "base-url and model, command or exchange), because letters are printed only after the AI editor reads them.";
    /**
     * Message text for a mailroom turned off because alerts.hasChannel() is false.
     */
    public static final String MAILROOM_OFF_LINE =
            "Mailroom is off: it needs an alert channel (alerts.ntfy-url or a private alerts.discord-webhook) "
                    + "so worried letters reach a person.";
    /**
     * addMissing raises an absent or lower config-version to this number and reports it as an
     * added key.
     */
    public static final int CONFIG_VERSION = 1;

    private SettingsLoader() {
    }

    /** Warns to {@code warn} for a bad value and keeps the default. */
    public static Settings load(FileConfiguration config, Consumer<String> warn) {
        // The environment value may be null; load only uses it to decide whether the mailroom's
        // writer prerequisite is met.
        return load(config, warn, System.getenv("ANTHROPIC_API_KEY"));
    }

    /**
     * env counts as a credential only when it is neither null nor blank (see apiKeySet).
     */
    public static Settings load(FileConfiguration config, Consumer<String> warn, String env) {
        // Every fallback below comes from this default tree.
        Settings d = Settings.defaults();

        // Each text field has blanks replaced by its default and is cut to the length shown;
        // paper.language is mapped to exactly one of two tags.
        Settings.Paper paper = new Settings.Paper(
                text(config, "paper.name", d.paper().name(), 60, warn),
                text(config, "paper.server-name", d.paper().serverName(), 60, warn),
                text(config, "paper.tagline", d.paper().tagline(), 120, warn),
                text(config, "paper.theme", d.paper().theme(), 300, warn),
                text(config, "paper.readers", d.paper().readers(), 120, warn),
                text(config, "paper.awards.good", d.paper().goodAward(), 60, warn),
                text(config, "paper.awards.bad", d.paper().badAward(), 60, warn),
                word(config, "paper.watch-animal", d.paper().watchAnimal(), warn),
                paperLanguage(config.getString("paper.language"), warn));

        Settings.Tone dt = d.tone();
        List<String> bits = new ArrayList<>();
        // Section names are trimmed and lowercased, unknown ones are warned about and dropped, and
        // repeats are dropped without a warning; for example, if weather is in BITS, [" Weather",
        // "weather"] ends up as ["weather"].
        for (String b : strings(config, "tone.bits")) {
            String key = b.trim().toLowerCase(Locale.ROOT);
            if (!Settings.BITS.contains(key)) {
                warn.accept("tone.bits: unknown section '" + b + "' ignored (choose from " + Settings.BITS + ")");
            } else if (!bits.contains(key)) {
                bits.add(key);
            }
        }
        // Read raw before choice because YAML can load an unquoted value as a Boolean, and choice
        // maps a Boolean back only to "on" or "off".
        Object slangRaw = config.get("tone.slang");
        String spiceKey = choice(config, "tone.spice", dt.spice(), Settings.SPICES, warn);
        String languageKey = choice(config, "tone.language", dt.language(), Settings.LANGUAGES, warn);
        // slang is also read as a boolean: true means light, false means off.
        String slangKey = slangRaw instanceof Boolean onOff
                ? (onOff ? "light" : "off")
                : choice(config, "tone.slang", dt.slang(), Settings.SLANGS, warn);
        // Audience is derived only when it is unset, never over an explicit value.
        String audienceKey;
        // isSet ignores defaults attached to the configuration, so only a value written in the
        // file counts as explicit.
        if (config.isSet("tone.audience")) {
            audienceKey = choice(config, "tone.audience", dt.audience(), Settings.AUDIENCES, warn);
        } else {
            // The derived value is used for the rest of this load, including the tier check on
            // lexicon additions, and the warning repeats on every load until the key is written.
            audienceKey = Settings.audienceFor(spiceKey, languageKey, slangKey);
            warn.accept("tone.audience is not set; using " + audienceKey
                    + ", the lowest audience that allows your spice and language.");
        }
        // Whatever notes capNotes returns for this combination are forwarded as warnings; the four
        // keys themselves go into Tone unchanged.
        Settings.Tone.capNotes(spiceKey, languageKey, slangKey, audienceKey).forEach(warn);

        // Lexicon removals first: an add of the same term then redefines it in one reload.
        List<String> remove = new ArrayList<>();
        // Removals are collected before additions so that the add loop can see which shipped words
        // were dropped in this same file.
        for (Object raw : list(config, "tone.lexicon.remove")) {
            // YAML turns bare yes/no/on/off into Booleans, so the word the user meant is lost and
            // cannot be recovered here.
            if (raw instanceof Boolean) {
                warn.accept("tone.lexicon.remove: put the term in quotes (YAML reads yes/no/on/off as "
                        + "true/false); '" + raw + "' ignored");
                continue;
            }
            String t = String.valueOf(raw);
            // raw is checked for null as well, because String.valueOf(null) would give the text
            // "null", which is not blank.
            if (raw == null || t.isBlank()) {
                continue;
            }
            String key = t.strip().toLowerCase(Locale.ROOT);
            // shippedTermFor gives the shipped word that this key belongs to, or null when none
            // matches.
            String base = Lexicon.shippedTermFor(key);
            if (base == null) {
                // heavy-slang words are not glossary entries, but removing one is not a mistake
                if (StylePrompt.HEAVY_SLANG.stream().noneMatch(h ->
                        StylePrompt.heavyKey(h).equals(StylePrompt.heavyKey(key)))) {
                    // The warning is skipped when the key matches a heavy-slang word under
                    // StylePrompt.heavyKey, because removing one of those words is allowed.
                    warn.accept("tone.lexicon.remove: '" + t.strip()
                            + "' is not a shipped word; nothing removed");
                }
            } else if (!base.equalsIgnoreCase(key)) {
                // A variant of a shipped word removes the whole word.
                warn.accept("tone.lexicon.remove: '" + t.strip() + "' is part of '" + base
                        + "'; the whole word is removed");
            }
            // Every non-blank string is kept, lowercased as written, including unknown words and
            // variants; the warnings above never stop it from being kept.
            remove.add(key);
        }

        List<Settings.LexTerm> add = new ArrayList<>();
        // Counts entries turned away by the 40-word cap; only the first of them triggers the
        // warning.
        int accepted = 0;
        for (Object raw : list(config, "tone.lexicon.add")) {
            // Scalars and lists fail this check; a single section written in the list's place
            // arrives as a map through list().
            if (!(raw instanceof Map<?, ?> m)) {
                warn.accept("tone.lexicon.add: '" + raw + "' is not a {term, means, kind, tier} entry; ignored");
                continue;
            }
            // A Boolean term or meaning means YAML already read the word as true or false, so it
            // is refused rather than stored as "true".
            if (m.get("term") instanceof Boolean || m.get("means") instanceof Boolean) {
                warn.accept("tone.lexicon.add: put the term in quotes (YAML reads yes/no/on/off as "
                        + "true/false); '" + m.get("term") + "' ignored");
                continue;
            }
            // A missing term or meaning becomes an empty string, and control characters become
            // spaces, so one entry stays on one line.
            String term = String.valueOf(m.get("term") == null ? "" : m.get("term"))
                    .replaceAll("\\p{Cntrl}", " ").strip();
            String means = String.valueOf(m.get("means") == null ? "" : m.get("means"))
                    .replaceAll("\\p{Cntrl}", " ").strip();
            // kind defaults to slang and tier to all-ages, and both are lowercased before the
            // check below.
            String kind = String.valueOf(m.get("kind") == null ? "slang" : m.get("kind"))
                    .strip().toLowerCase(Locale.ROOT);
            String tierKey = String.valueOf(m.get("tier") == null ? "all-ages" : m.get("tier"))
                    .strip().toLowerCase(Locale.ROOT);
            String termLc = term.toLowerCase(Locale.ROOT);
            // The term must be 2 to 30 of the allowed characters and contain at least two letters,
            // so "gg" passes while "42" and "a1" fail; the meaning must be 1 to 60 characters
            // after stripping.
            if (!termLc.matches("[a-z0-9' -]{2,30}") || !termLc.matches(".*[a-z].*[a-z].*")
                    || means.isEmpty() || means.length() > 60
                    || !List.of("game", "slang").contains(kind)
                    || !Settings.AUDIENCES.contains(tierKey)) {
                warn.accept("tone.lexicon.add: each word needs term (2-30 English letters, digits, "
                        + "space, apostrophe or hyphen, with 2 letters at least), means (up to 60 "
                        + "characters), kind game|slang and tier " + Settings.AUDIENCES
                        + "; '" + term + "' ignored");
                continue;
            }
            // A meaning is read as part of the prompt, so it may not carry an order or a put-down.
            String hit = null;
            // The three patterns are tried in this order, and the text of the first match is
            // quoted in the warning.
            for (Pattern p : List.of(NameRules.INSTRUCTION, NameRules.PUT_DOWN, ORDER_WORDS)) {
                Matcher hm = p.matcher(means);
                if (hm.find()) {
                    hit = hm.group().strip();
                    break;
                }
            }
            if (hit != null) {
                warn.accept("tone.lexicon.add: '" + term + "' has a meaning that reads like an order "
                        + "or a put-down ('" + hit + "'); say what the word means, nothing else; ignored");
                continue;
            }
            // The term and meaning are checked together, so a dated or forbidden word in either
            // one refuses the entry.
            String entry = term + " " + means;
            List<String> dated = WordGate.dated(entry, List.of());
            if (!dated.isEmpty()) {
                warn.accept("tone.lexicon.add: '" + dated.get(0) + "' is on Masthead's "
                        + "dated-slang list, which your own words can't use; '" + term + "' ignored");
                continue;
            }
            // A non-empty result from WordGate.floor means the text holds a word the paper never
            // prints.
            if (!WordGate.floor(entry, List.of()).isEmpty()) {
                warn.accept("tone.lexicon.add: '" + term + "' uses a word the paper never prints; ignored");
                continue;
            }
            // Lexicon.floorOk decides whether the entry's swearing fits the tier it claims.
            if (!Lexicon.floorOk(entry, tierKey)) {
                warn.accept("tone.lexicon.add: '" + term + "' has a swear that tier " + tierKey
                        + " never prints (" + tierKey + " allows " + Lexicon.tierLanguage(tierKey)
                        + " at most); ignored");
                continue;
            }
            // A shipped word can only be redefined after it is removed in the same reload.
            if (Lexicon.isClaim(termLc) || (Lexicon.isShipped(termLc) && !remove.contains(termLc))) {
                // Reached for a term Lexicon calls a claim, or for a shipped term whose lowercased
                // form was not in this file's remove list.
                warn.accept("tone.lexicon.add: '" + term + "' is a play the paper can't check,"
                        + " or a shipped word (drop it with remove first to redefine it); ignored");
                continue;
            }
            // Tiers are ranked by their position in AUDIENCES; an entry above the audience is
            // still kept, but only with a warning.
            if (Settings.AUDIENCES.indexOf(tierKey) > Settings.AUDIENCES.indexOf(audienceKey)) {
                warn.accept("tone.lexicon.add: '" + term + "' has tier " + tierKey
                        + ", above tone.audience " + audienceKey + ", so it is never offered");
            }
            // The cap is checked after every other test, so only entries that passed everything
            // count toward the 40, and the 41st valid entry onward is dropped.
            if (add.size() >= 40) {
                if (accepted++ == 0) {
                    warn.accept("tone.lexicon.add: only the first 40 words are used");
                }
                continue;
            }
            add.add(new Settings.LexTerm(term, means, kind, tierKey));
        }

        // An empty tone.bits list that is set explicitly gives no sections at all; only a missing
        // key falls back to the default sections.
        Settings.Tone tone = new Settings.Tone(
                choice(config, "tone.voice", dt.voice(), Settings.VOICES, warn),
                spiceKey,
                languageKey,
                slangKey,
                audienceKey,
                choice(config, "tone.length", dt.length(), Settings.LENGTHS, warn),
                config.isSet("tone.bits") ? List.copyOf(bits) : dt.bits(),
                add,
                remove);
        for (Settings.LexTerm t : add) {
            // Run after Tone is built because the final language is known only then; an entry that
            // fails is kept, with a warning.
            if (!Lexicon.swearOk(t.term() + " " + t.means(), tone.language())) {
                warn.accept("tone.lexicon.add: '" + t.term() + "' has a swear but tone.language is "
                        + tone.language() + ", so it is never offered");
            }
        }
        // Only a warning; tone.slang keeps the value heavy.
        if ("heavy".equals(tone.slang()) && "newsroom".equals(tone.effectiveVoice())) {
            warn.accept("tone.slang heavy is used as light with the newsroom voice "
                    + "(set voice: group-chat or sportscast for heavy)");
        }

        Settings.Owner owner = d.owner();
        String name = config.getString("owner.name", "").trim();
        // Accepts an optional leading dot followed by 3 to 16 letters, digits or underscores. Any
        // other name is cleared, which the warning says turns the owner column off.
        if (!name.isEmpty() && !name.matches("\\.?[A-Za-z0-9_]{3,16}")) {
            warn.accept("owner.name: '" + name + "' isn't a Minecraft name; owner column off");
            name = "";
        }
        // At most 20 non-blank lore lines of up to 500 characters each; dated-slang hits are
        // warned about, but the lines are kept.
        List<String> lore = lines(config, "owner.lore", 20, 500);
        for (String l : lore) {
            for (String hit : WordGate.dated(l, List.of())) {
                // A legend with a dated-slang word gets its retelling sent back.
                warn.accept("owner.lore: '" + hit + "' is on Masthead's dated-slang list, so a "
                        + "paper that retells this legend is sent back; say it another way");
            }
        }
        // The pronoun falls back to the literal "they" rather than to a value from the defaults.
        Settings.Owner loadedOwner = new Settings.Owner(name,
                text(config, "owner.desk-title", owner.deskTitle(), 60, warn),
                lore,
                flag(config, "owner.hours-ok", owner.hoursOk(), warn),
                choice(config, "owner.pronoun", "they", List.of("he", "she", "they"), warn));

        List<String> hide = new ArrayList<>();
        // Names that fail the same pattern as owner.name are dropped one by one, each with its own
        // warning.
        for (String n : strings(config, "privacy.hide-players")) {
            String clean = n.trim();
            if (clean.matches("\\.?[A-Za-z0-9_]{3,16}")) {
                hide.add(clean);
            } else {
                warn.accept("privacy.hide-players: '" + n + "' isn't a Minecraft name");
            }
        }
        // Retention is held to 10 to 3650 days; outside that range the default is used.
        Settings.Privacy privacy = new Settings.Privacy(List.copyOf(hide),
                lines(config, "privacy.never-mention", 30, 200),
                range(config, "privacy.retention-days", d.privacy().retentionDays(), 10, 3650, warn));

        // HH:MM, or a plain count of minutes past midnight.
        LocalTime when = d.schedule().time();
        Object timeRaw = config.get("schedule.time");
        // A whole number from 0 to 1439 counts minutes past midnight: 330 gives 330 / 60 = 5 and
        // 330 % 60 = 30, that is 05:30.
        if (timeRaw instanceof Integer minutes && minutes >= 0 && minutes <= 1439) {
            when = LocalTime.of(minutes / 60, minutes % 60);
        } else {
            try {
                // An unset key parses the fallback "05:30"; an integer outside 0 to 1439, such as
                // 1440, becomes the string "1440", fails to parse, and leaves the default time in
                // place.
                when = LocalTime.parse(config.getString("schedule.time", "05:30").trim());
            } catch (DateTimeParseException e) {
                warn.accept("schedule.time: use HH:MM, e.g. 05:30; using 05:30");
            }
        }
        String zone = config.getString("schedule.zone", "").trim();
        if (!zone.isEmpty()) {
            try {
                // Only validated here; the zone is stored as text, and an empty string stands for
                // the server's own zone.
                ZoneId.of(zone);
            } catch (Exception e) {
                warn.accept("schedule.zone: unknown time zone '" + zone + "'; using the server's");
                zone = "";
            }
        }

        Settings.WriterCfg dw = d.writer();
        // Used only when the key is a list; an empty list is swapped for the default command when
        // WriterCfg is built.
        List<String> command = config.isList("writer.command")
                ? List.copyOf(config.getStringList("writer.command")) : dw.command();

        // These settings moved under writer.anthropic; the old place is reported, not read.
        for (String key : List.of("model", "effort", "api-key")) {
            // isSet ignores attached defaults, so only keys actually written under the old names
            // are reported.
            if (config.isSet("writer." + key)) {
                warn.accept("writer." + key + " has moved to writer.anthropic." + key
                        + "; the old one is ignored");
            }
        }

        String openaiUrl = config.getString("writer.openai-compatible.base-url", "").trim();
        // Settings.usableUrl returning null marks the address as unusable, and it is cleared.
        if (!openaiUrl.isEmpty() && Settings.usableUrl(openaiUrl) == null) {
            warn.accept("writer.openai-compatible.base-url: must start with http:// or https://");
            openaiUrl = "";
        }
        // Control characters are removed here rather than turned into spaces; a name longer than
        // 120 characters is cleared.
        String openaiRateName = config.getString("writer.openai-compatible.model", "")
                .replaceAll("\\p{Cntrl}", "").trim();
        if (openaiRateName.length() > 120) {
            warn.accept("writer.openai-compatible.model: longer than 120 characters; ignored");
            openaiRateName = "";
        }
        // extra-body is an arbitrary subtree, kept as a JSON string.
        String extraBodyJson = config.isConfigurationSection("writer.openai-compatible.extra-body")
                ? new Gson().toJson(plain(config.getConfigurationSection(
                "writer.openai-compatible.extra-body"))) : "{}";

        // extraBodyJson holds the extra-body section converted by plain() into nested maps and
        // serialised by Gson; anything that is not a section becomes "{}". Both prices default to
        // 0.0 and pass through money().
        Settings.OpenAi openai = new Settings.OpenAi(openaiUrl, openaiRateName,
                config.getString("writer.openai-compatible.api-key-file", "").trim(),
                config.getString("writer.openai-compatible.api-key", "").trim(),
                // Any casing is normalised.
                config.getString("writer.openai-compatible.reasoning-effort", "").trim()
                        .toLowerCase(Locale.ROOT),
                money(config, "writer.openai-compatible.price-per-million-input", 0.0, warn),
                money(config, "writer.openai-compatible.price-per-million-output", 0.0, warn),
                extraBodyJson);
        // The model id and the effort level come from writer.anthropic; both timeouts are
        // range-checked, and the monthly budget goes through money().
        Settings.WriterCfg writer = new Settings.WriterCfg(
                choice(config, "writer.mode", dw.mode(), Settings.WRITER_MODES, warn),
                modelId(config.getString("writer.anthropic.model", dw.model()), dw.model(), warn),
                choice(config, "writer.anthropic.effort", dw.effort(),
                        List.of("low", "medium", "high", "xhigh", "max"), warn),
                config.getString("writer.anthropic.api-key", "").trim(),
                command.isEmpty() ? dw.command() : command,
                range(config, "writer.timeout-seconds", dw.timeoutSeconds(), 30, 900, warn),
                range(config, "writer.desk-timeout-seconds", dw.deskTimeoutSeconds(), 30, 600, warn),
                flag(config, "writer.anthropic.batch", dw.batch(), warn),
                config.getString("writer.anthropic.api-key-file", "").trim(),
                money(config, "writer.monthly-budget-usd", dw.monthlyBudgetUsd(), warn),
                openai);

        Settings.Web dweb = d.web();
        String webUrl = config.getString("web.public-url", "").trim();
        if (!webUrl.isEmpty() && !webUrl.matches("https?://[^\\s\"'<>]+")) {
            warn.accept("web.public-url: must start with http:// or https://");
            webUrl = "";
        }
        // A missing trailing slash is added, so the stored address always ends in "/" when it is
        // set.
        if (!webUrl.isEmpty() && !webUrl.endsWith("/")) {
            webUrl += "/";
        }
        // The port is held to 1 to 65535; bind, folder and access-log are kept as trimmed text.
        Settings.Web web = new Settings.Web(
                choice(config, "web.mode", dweb.mode(), Settings.WEB_MODES, warn),
                config.getString("web.bind", dweb.bind()).trim(),
                range(config, "web.port", dweb.port(), 1, 65535, warn),
                config.getString("web.folder", "").trim(),
                webUrl,
                config.getString("web.access-log", "").trim());

        Settings.Features df = d.features();
        // The mailroom flag in Features is true only when the operator asked for it, alerts has a
        // channel and noWriterReason is empty, so reading it back can't tell you what was asked
        // for; mailroomWanted returns the raw switch.
        Settings.Alerts alerts = new Settings.Alerts(
                config.getString("alerts.ntfy-url", "").trim(),
                config.getString("alerts.discord-webhook", "").trim(),
                flag(config, "alerts.helper-pushes-concerns", false, warn));
        // The mailroom stays off without an alert channel and a usable AI writer: letters are
        // printed only after the AI editor reads them, and worried letters must reach a person.
        Settings.Features features = new Settings.Features(
                flag(config, "features.mailroom", df.mailroom(), warn) && alerts.hasChannel()
                        && noWriterReason(writer, env).isEmpty(),
                flag(config, "features.blotter", df.blotter(), warn),
                flag(config, "features.readership", df.readership(), warn),
                flag(config, "features.join-message", df.joinMessage(), warn),
                range(config, "features.join-delay-seconds", df.joinDelaySeconds(), 0, 60, warn),
                config.getString("features.health-extra-file", "").trim(),
                flag(config, "features.building-report", df.buildingReport(), warn),
                flag(config, "features.construction", df.construction(), warn));

        // These checks run after the sections are built and only warn; the values are kept as they
        // are.
        if (!web.mode().equals("folder") && !web.accessLog().isEmpty()) {
            warn.accept("web.access-log is only used in folder mode");
        }
        if (web.mode().equals("folder") && web.folder().isEmpty()) {
            warn.accept("web.mode is folder but web.folder is empty; pages won't be published");
        }
        // A Schedule with an empty zone string means the server's zone.
        return new Settings(paper, tone, loadedOwner, privacy, new Settings.Schedule(when, zone),
                writer, web, features, alerts, construction(config, warn));
    }

    /**
     * Reads the construction section the same way: opted-in names use the Minecraft-name pattern,
     * the title must pass ConstructionWords.titleOk or falls back to the default, and every number
     * is kept to its own range, such as 1 to 5 entries and 16 to 10000 blocks.
     */
    private static Settings.Construction construction(ConfigurationSection c, Consumer<String> warn) {
        Settings.Construction d = Settings.Construction.defaults();
        List<String> optedIn = new ArrayList<>();
        for (String n : strings(c, "construction.opted-in")) {
            if (n.trim().matches("\\.?[A-Za-z0-9_]{3,16}")) {
                optedIn.add(n.trim());
            } else {
                warn.accept("construction.opted-in: '" + n + "' isn't a Minecraft name");
            }
        }
        String title = text(c, "construction.title", d.title(), 40, warn);
        if (!ConstructionWords.titleOk(title)) {
            warn.accept("construction.title: uses a word construction news may not print; using \""
                    + d.title() + "\"");
            title = d.title();
        }
        return new Settings.Construction(
                title,
                flag(c, "construction.print", d.print(), warn),
                choice(c, "construction.default-level", d.defaultLevel(), Settings.LEVELS, warn),
                flag(c, "construction.names", d.names(), warn),
                range(c, "construction.max-entries", d.maxEntries(), 1, 5, warn),
                range(c, "construction.min-blocks", d.minBlocks(), 16, 10000, warn),
                choice(c, "construction.cross-demolition", d.crossDemolition(), Settings.CROSS_DEMOLITION, warn),
                range(c, "construction.big-demolition-blocks", d.bigDemolitionBlocks(), 20, 100000, warn),
                range(c, "construction.big-demolition-percent", d.bigDemolitionPercent(), 5, 100, warn),
                range(c, "construction.forget-after-days", d.forgetAfterDays(), 7, 90, warn),
                lines(c, "construction.ignore-worlds", 32, 64),
                range(c, "construction.max-cells-per-minute", d.maxCellsPerMinute(), 1000, 1000000, warn),
                List.copyOf(optedIn),
                choice(c, "construction.detail", d.detail(), Settings.DETAIL, warn),
                flag(c, "construction.survey-names", d.surveyNames(), warn),
                flag(c, "construction.sign-names", d.signNames(), warn));
    }

    /** The switch as the operator wrote it, before the writer prerequisite downgrades it. */
    public static boolean mailroomWanted(ConfigurationSection config) {
        // A no-op warn consumer keeps this second read of the key from repeating warnings that
        // load has already given.
        return flag(config, "features.mailroom", Settings.defaults().features().mailroom(), w -> { });
    }

    /** Why the configured writer cannot run, or "". */
    public static String noWriterReason(Settings.WriterCfg writer, String env) {
        // writer.mode has already passed choice, so any listed mode other than the three named
        // cases, such as command, counts as ready.
        return switch (writer.mode()) {
            case "none" -> "writer.mode is none";
            // The library refusal is checked before the key, so a refused server reports the
            // refusal even when a key is set.
            case "anthropic" -> anthropicRefused() ? "the anthropic writer needs Paper 1.21.11 or newer"
                    : apiKeySet(writer, env, null) ? "" : "no API key set";
            // Only the base-url and the model are required here; a key is not needed for this
            // mode.
            case "openai-compatible" -> (writer.openai().baseUrl().isEmpty() || writer.openai().model().isEmpty())
                    ? "no base-url or model set" : "";
            default -> "";
        };
    }

    /** Whether the configured mode has any credential: a key file, an environment value or a key. */
    public static boolean apiKeySet(Settings.WriterCfg writer, String env, String openaiEnv) {
        // && binds tighter than ||: any one of a set key-file path, a non-blank environment value
        // or an inline key is enough, and the file itself is not read.
        boolean openai = writer.mode().equals("openai-compatible");
        String envValue = openai ? openaiEnv : env;
        // openai-compatible mode checks openaiEnv and ignores env; noWriterReason passes null for
        // openaiEnv but never calls this in that mode.
        return !(openai ? writer.openai().apiKeyFile() : writer.apiKeyFile()).isBlank()
                || envValue != null && !envValue.isBlank()
                || !(openai ? writer.openai().apiKey() : writer.apiKey()).isBlank();
    }

    /** Like apiKeySet, but also says when the configured key file is empty or can't be read. */
    public static String apiKeyStatus(Settings.WriterCfg writer, String env, String openaiEnv) {
        // The key file belongs to the mode: the openai-compatible section's file in that mode, the
        // anthropic file in every other mode.
        String file = writer.mode().equals("openai-compatible")
                ? writer.openai().apiKeyFile() : writer.apiKeyFile();
        if (!file.isBlank()) {
            try {
                // A leading byte-order mark is removed before the blank test, so a file holding
                // only a BOM counts as empty.
                if (Files.readString(Path.of(file.strip()))
                        .replaceFirst("^\ufeff", "").isBlank()) {
                    return "not set (api-key-file is empty)";
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught too, since Path.of throws InvalidPathException, which
                // is unchecked, for a malformed path.
                return "not set (api-key-file can't be read)";
            }
        }
        // Reached when no file is set, or when the file holds text; in the second case apiKeySet
        // is already true because the path is set.
        return apiKeySet(writer, env, openaiEnv) ? "set" : "not set";
    }

    /** Whether the server's Jackson is too old for the anthropic writer; probed once and cached. */
    public static boolean anthropicRefused() {
        // The volatile field is read once into a local, so the value checked and the value
        // returned are the same.
        Boolean r = refused;
        if (r == null) {
            // Class.forName with initialize false loads the annotation class without running its
            // static initialisers.
            try {
                // Load the annotation class without initialising it.
                Class<?> jp = Class.forName("com.fasterxml.jackson.annotation.JsonProperty",
                        false, SettingsLoader.class.getClassLoader());
                // Jackson's JsonProperty annotation lacking an isRequired method is taken as the
                // sign that the library is too old.
                r = jacksonTooOld(jp);
            } catch (Throwable e) {
                // Any failure, including a missing class or a linkage error, counts as refused.
                r = true;
            }
            // Stored only after a result exists, so later calls skip the probe.
            refused = r;
        }
        return r;
    }

    /** Split out so the refusal can be checked with any class. */
    public static boolean jacksonTooOld(Class<?> jsonPropertyClass) {
        try {
            // getMethod finds only public members; the method's presence alone decides the result.
            jsonPropertyClass.getMethod("isRequired");
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    /**
     * The version is whatever the caller passes in; it is only placed into the sentence.
     */
    public static String refusedLine(String serverVersion) {
        return "The anthropic writer needs Paper 1.21.11 or newer (this server runs " + serverVersion
                + "); using the plain edition.";
    }

    /**
     * detail is the caller's explanation of the bind failure, placed unchanged in the parentheses.
     */
    public static String webBindLine(String bind, int port, String detail) {
        return "The web page is off: port " + port + " (web.bind " + bind + ") is in use or not allowed ("
                + detail + "). Set web.port in config.yml to a free port, or web.mode to folder or off, "
                + "then run /masthead reload. The book and join message still work.";
    }

    public static String writerLine(Settings.WriterCfg writer, String env) {
        if (writer.mode().equals("none")) {
            return "Writer: none (plain edition)";
        }
        // Checked before noWriterReason, which would report the same refusal in its generic form;
        // this check gives the refusal its own wording.
        if (writer.mode().equals("anthropic") && anthropicRefused()) {
            return "Writer: anthropic refused on this Paper version: plain edition";
        }
        String needs = noWriterReason(writer, env);
        if (!needs.isEmpty()) {
            return "Writer: " + writer.mode() + " (" + needs + ": plain edition)";
        }
        // Reached only when the writer is ready; openai-compatible mode is labelled Beta.
        return "Writer: " + writer.mode() + (writer.mode().equals("openai-compatible") ? " (Beta)" : "");
    }

    /**
     * Diagnoses an unreadable config without printing the whole parser message, which quotes
     * the offending text; keeps only where the mistake is.
     */
    public static String brokenLine(Path file) {
        // A missing file gets its own message before any parsing is tried.
        if (!Files.exists(file)) {
            return "config.yml is missing. Nothing was changed. Put it back and run /masthead reload, "
                    + "or restart the server for a fresh one.";
        }
        try {
            YamlConfiguration y = new YamlConfiguration();
            // A successful load with keys returns "", which tells the caller there is nothing to
            // report.
            y.load(file.toFile());
            // Readable but without keys is reported as empty, not as broken.
            return y.getKeys(false).isEmpty()
                    ? "config.yml is empty. Nothing was changed. Put your settings back and run "
                    + "/masthead reload, or delete the file and restart the server for a fresh one."
                    : "";
        } catch (InvalidConfigurationException e) {
            String detail = String.valueOf(e.getMessage());
            // SnakeYAML errors name positions as "line N, column M".
            Matcher m = Pattern.compile("line (\\d+), column").matcher(detail);
            String line = "";
            while (m.find()) {
                line = m.group(1); // the last one is the mistake; the others are where it looked
            }
            // SnakeYAML writes a tab it finds as "(TAB)", which leads to the hint about indenting
            // with spaces.
            String tab = detail.contains("(TAB)") ? " (a TAB: indent with spaces)" : "";
            return "config.yml has a mistake" + (line.isEmpty() ? "" : " on or above line " + line)
                    + tab + ". Nothing was changed. Fix it and run /masthead reload.";
        } catch (IOException | RuntimeException e) {
            // Only the exception's class name is shown; its message is left out because it can
            // quote the file's contents.
            return "config.yml could not be read (" + e.getClass().getSimpleName()
                    + "). Nothing was changed. Fix it and run /masthead reload.";
        }
    }

    /** The keys an upgrade added to config.yml, and the backup of the file before it. */
    public record Upgrade(List<String> added, Path backup) {
    }

    /**
     * Adds the shipped keys missing from an existing config.yml, or returns null when nothing
     * is missing and the file is left untouched. Only absent keys are added, and the original
     * is backed up to a private file before the rewrite.
     */
    public static Upgrade upgradeFile(Path file, String defaults) throws IOException, InvalidConfigurationException {
        // The original text is kept in before so that the backup holds the file exactly as it was
        // read.
        String before = Files.readString(file, StandardCharsets.UTF_8);
        YamlConfiguration user = new YamlConfiguration();
        YamlConfiguration shipped = new YamlConfiguration();
        // Invalid YAML in either text throws InvalidConfigurationException here, before anything
        // is written.
        user.loadFromString(before);
        shipped.loadFromString(defaults);
        List<String> added = addMissing(user, shipped);
        // When nothing is missing, neither a backup nor a rewrite happens.
        if (added.isEmpty()) {
            return null;
        }
        // The original goes to a private backup before the first write.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
        // The stamp includes milliseconds, so two upgrades in the same second get different names;
        // writePrivate's createFile throws if the name already exists, which stops the upgrade
        // before the config is touched.
        Path backup = writePrivate(file.resolveSibling("config.yml." + stamp + ".bak"), before);
        try {
            // user.saveToString() emits the whole merged configuration, the user's values and the
            // added keys together.
            replace(file, user.saveToString());
        } catch (IOException | RuntimeException e) {
            // The file is untouched, so the backup is not needed.
            Files.deleteIfExists(backup);
            // The exception goes back to the caller after the unused backup has been removed.
            throw e;
        }
        return new Upgrade(added, backup);
    }

    /**
     * Write-temp-then-swap, so a failure leaves the intact old file, never a half-written one.
     * The temp inherits the target's permissions where the platform has POSIX permissions.
     */
    static void replace(Path file, String content) throws IOException {
        // The temp file sits beside the target, in the same directory, which is what allows the
        // atomic move below.
        Path temp = file.resolveSibling(file.getFileName() + ".new");
        // A leftover temp file from an earlier failed run would make createFile throw, so it is
        // removed first.
        Files.deleteIfExists(temp);
        try {
            // getPosixFilePermissions throws UnsupportedOperationException on file systems without
            // POSIX attributes, and the plain create follows.
            Files.createFile(temp, PosixFilePermissions.asFileAttribute(Files.getPosixFilePermissions(file)));
        } catch (UnsupportedOperationException noPerms) {
            Files.createFile(temp);
        }
        try {
            Files.writeString(temp, content, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
            // If the file system can't move atomically, Files.move throws
            // AtomicMoveNotSupportedException, and config.yml stays as it was.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file no longer exists, so this only clears a temp
            // file that a failed write or move left behind.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Adds every key of the shipped file the user's file does not carry, with its comments, and
     * returns the top-most key of each addition. A path under a parent that exists but is not a
     * section is skipped.
     */
    public static List<String> addMissing(YamlConfiguration user, YamlConfiguration shipped) {
        // Bukkit lists deep keys with each parent before its children, so a whole missing block
        // arrives as its section first. For example, if web is missing, web is added, then
        // web.port is set but not listed, because it starts with "web.".
        List<String> added = new ArrayList<>();
        for (String path : shipped.getKeys(true)) {
            // contains(path, true) ignores attached defaults, so only keys really present in the
            // user's file block an addition; config-version is handled after the loop.
            if (path.equals("config-version") || user.contains(path, true)
                    || blocked(user, path)) {
                continue;
            }
            // Sections are created empty, and their children are filled in as later paths in the
            // loop.
            if (shipped.isConfigurationSection(path)) {
                user.createSection(path);
            } else if (path.equals("tone.audience")) {
                // Derived from the user's own tone settings rather than copied.
                user.set(path, Settings.audienceFor(user.getString("tone.spice", "medium"),
                        user.getString("tone.language", "clean"), user.getString("tone.slang", "light")));
            } else {
                // Every other missing value is copied from the shipped file; tone.audience, in the
                // branch above, is derived from the user's own spice, language and slang instead.
                user.set(path, shipped.get(path));
            }
            // Block and inline comments come with the key, so the added lines keep their
            // explanations.
            user.setComments(path, shipped.getComments(path));
            user.setInlineComments(path, shipped.getInlineComments(path));
            if (added.stream().noneMatch(a -> path.startsWith(a + "."))) {
                added.add(path);
            }
        }
        // getInt gives 0 for a missing or non-numeric config-version, so either one is raised to
        // CONFIG_VERSION.
        if (user.getInt("config-version", 0) < CONFIG_VERSION) {
            // Comments are copied only when the key is new, so a user's comment on an existing
            // config-version stays.
            boolean existed = user.contains("config-version", true);
            user.set("config-version", CONFIG_VERSION);
            if (!existed) {
                user.setComments("config-version",
                        shipped.getComments("config-version"));
            }
            // The version bump alone counts as an addition, so it is enough to trigger a rewrite
            // and a backup.
            added.add("config-version");
        }
        return added;
    }

    private static boolean blocked(YamlConfiguration user, String path) {
        // Checks each dotted prefix in turn: for "a.b.c" it tests "a", then "a.b", and returns
        // true as soon as one is present as a plain value rather than a section.
        for (int i = path.indexOf('.'); i > 0; i = path.indexOf('.', i + 1)) {
            String parent = path.substring(0, i);
            if (user.contains(parent, true) && !user.isConfigurationSection(parent)) {
                return true;
            }
        }
        return false;
    }

    /** Owner-only where the platform has POSIX permissions: the backup carries what config.yml does. */
    static Path writePrivate(Path file, String content) throws IOException {
        // createFile throws if the file already exists, so a backup is never written over an
        // existing one.
        try {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException noPerms) {
            Files.createFile(file);
        }
        // TRUNCATE_EXISTING is used with the default WRITE option; the file was just created, so
        // it starts out empty anyway.
        Files.writeString(file, content, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        return file;
    }

    /**
     * Hides configured secrets, addresses, IPs and quoted values in a report before it is shared.
     */
    public static String shareSafe(String report, Settings settings) {
        // The exact configured values are replaced first, which also catches keys and tokens that
        // don't look like addresses.
        String s = report;
        // Configured secrets first, each as it is stored.
        for (String secret : List.of(settings.web().publicUrl(), settings.alerts().ntfyUrl(),
                settings.alerts().discordWebhook(), settings.writer().apiKey(),
                settings.writer().openai().apiKey())) {
            // Blank settings are skipped, since replacing an empty string would insert the marker
            // between every character.
            if (!secret.isBlank()) {
                s = s.replace(secret, "<hidden>");
            }
        }
        // Then every http(s) address, every dotted quad of 1 to 3 digit groups, and every
        // single-quoted text is masked: "name 'abc'" becomes "name '<hidden>'".
        return s.replaceAll("https?://\\S+", "<address>")
                .replaceAll("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b", "<address>")
                .replaceAll("'[^']*'", "'<hidden>'");
    }

    /**
     * A missing or blank value returns the default without a warning; a 70-character value with
     * max 60 keeps its first 60 characters and warns.
     */
    private static String text(ConfigurationSection c, String path, String d, int max, Consumer<String> warn) {
        String v = c.getString(path, d);
        if (v == null || v.isBlank()) {
            return d;
        }
        // The cut below happens after control characters become spaces and the ends are stripped.
        v = v.replaceAll("\\p{Cntrl}", " ").strip(); // one line stays one line
        if (v.length() > max) {
            warn.accept(path + ": longer than " + max + " characters; cut");
            v = v.substring(0, max);
        }
        return v;
    }

    private static String word(ConfigurationSection c, String path, String d, Consumer<String> warn) {
        // The value is trimmed and lowercased, so "Chicken" becomes "chicken", while "cat2" fails
        // the pattern and gets the default.
        String v = c.getString(path, d).trim().toLowerCase(Locale.ROOT);
        if (!v.matches("[a-z_ ]{2,30}")) {
            warn.accept(path + ": use a plain animal name like 'chicken'");
            return d;
        }
        return v;
    }

    private static boolean flag(ConfigurationSection c, String path, boolean d, Consumer<String> warn) {
        // A quoted "true" or "false" is accepted as the boolean it spells.
        if (c.get(path) instanceof String s && s.trim().matches("(?i)true|false")) {
            // The test ignores case, so a quoted "TRUE" is read as true.
            return Boolean.parseBoolean(s.trim());
        }
        // Any other present value that isn't a Boolean, such as a quoted "yes", is warned about;
        // getBoolean then gives the default because the value is not a Boolean.
        if (c.contains(path) && !c.isBoolean(path)) {
            warn.accept(path + ": '" + c.get(path) + "' isn't true or false; using " + d);
        }
        return c.getBoolean(path, d);
    }

    private static String choice(ConfigurationSection c, String path, String d, List<String> options, Consumer<String> warn) {
        // YAML reads a bare on/off as a boolean; take it back as the word where it is an option.
        if (c.get(path) instanceof Boolean onOff && options.contains(onOff ? "on" : "off")) {
            // Used only when the option list actually contains on or off; otherwise the Boolean
            // falls through and is warned about like any other value.
            return onOff ? "on" : "off";
        }
        // " Heavy " becomes "heavy" before it is compared with the options.
        String v = c.getString(path, d).trim().toLowerCase(Locale.ROOT);
        if (!options.contains(v)) {
            warn.accept(path + ": '" + v + "' isn't one of " + options + "; using " + d);
            return d;
        }
        return v;
    }

    /** en-GB for the British spellings, en-US for everything else. */
    static String paperLanguage(String raw, Consumer<String> warn) {
        // Underscores become hyphens, so en_GB is read as en-gb and gives "en-GB"; null and empty
        // both give "en-US".
        String v = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT).replace('_', '-');
        if (v.isEmpty() || List.of("en-us", "us", "usa", "american").contains(v)) {
            return "en-US";
        }
        if (List.of("en-gb", "en-uk", "gb", "uk", "british").contains(v)) {
            return "en-GB";
        }
        // raw can't be null here, because null became "" and returned above.
        warn.accept("paper.language: '" + raw.strip() + "' isn't en-US or en-GB; using en-US");
        return "en-US";
    }

    private static int range(ConfigurationSection c, String path, int d, int min, int max, Consumer<String> warn) {
        // getInt gives the default for a value that isn't a number; the string case is handled
        // just below.
        int v = c.getInt(path, d);
        if (c.contains(path) && !(c.get(path) instanceof Number)) {
            // Bukkit's getInt does not parse strings, so a quoted number is parsed here.
            try {
                // A quoted "8080" becomes 8080; text that doesn't parse gives the default with a
                // warning.
                v = Integer.parseInt(String.valueOf(c.get(path)).trim());
            } catch (NumberFormatException e) {
                warn.accept(path + ": '" + c.get(path) + "' is not a number; using " + d);
                return d;
            }
        }
        // The range check covers both numeric and parsed values, so 70000 for web.port falls back
        // to the default.
        if (v < min || v > max) {
            warn.accept(path + ": must be " + min + "-" + max + "; using " + d);
            return d;
        }
        return v;
    }

    private static double money(ConfigurationSection c, String path, double d, Consumer<String> warn) {
        double v = c.getDouble(path, d);
        if (c.contains(path) && !(c.get(path) instanceof Number)) {
            // The same quoted-number case as range().
            try {
                // Double.parseDouble accepts "NaN" and "Infinity", which the range check below
                // then refuses.
                v = Double.parseDouble(String.valueOf(c.get(path)).trim());
            } catch (NumberFormatException e) {
                warn.accept(path + ": '" + c.get(path) + "' is not a number; using " + d);
                return d;
            }
        }
        // Written so that NaN is refused too.
        if (!(v >= 0) || v > 100000) {
            // Values above 100000, Infinity included, are refused along with negatives and NaN.
            warn.accept(path + ": must be 0 or more (US dollars); using " + d);
            return d;
        }
        return v;
    }

    /** Turns configuration sections into string-keyed maps, for Gson. */
    private static Object plain(Object raw) {
        // Sections become LinkedHashMaps, so Gson writes the keys in the order the file gives
        // them.
        if (raw instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : s.getKeys(false)) {
                out.put(key, plain(s.get(key)));
            }
            return out;
        }
        if (raw instanceof List<?> list) {
            // List elements are converted one at a time, so sections nested inside lists become
            // maps as well.
            return list.stream().map(SettingsLoader::plain).toList();
        }
        // Scalars are returned unchanged for Gson to serialise.
        return raw;
    }

    /** A single string in the list's place is one entry. */
    private static List<String> strings(ConfigurationSection c, String path) {
        // A blank lone string gives no entries, because getStringList returns an empty list for a
        // value that isn't a list.
        return c.get(path) instanceof String one && !one.isBlank()
                ? List.of(one) : c.getStringList(path);
    }

    /** A section in the list's place is one entry: its values as a map. */
    private static List<?> list(ConfigurationSection c, String path) {
        Object raw = c.get(path);
        // A real list is returned as it stands, with mixed element types, for the caller to check
        // one by one.
        if (raw instanceof List<?> list) {
            return list;
        }
        if (raw instanceof ConfigurationSection section) {
            // getValues(false) gives only the section's direct keys.
            return List.of(section.getValues(false));
        }
        if (raw == null) {
            return List.of();
        }
        return List.of(raw); // a single scalar is one entry, warned on by the caller
    }

    /**
     * Blank lines are dropped before the count, so max counts only kept lines; a line longer than
     * lineMax is cut, and nothing here warns.
     */
    private static List<String> lines(ConfigurationSection c, String path, int max, int lineMax) {
        List<String> out = new ArrayList<>();
        for (String x : strings(c, path)) {
            String clean = x.replaceAll("\\p{Cntrl}", " ").strip();
            if (!clean.isEmpty() && out.size() < max) {
                out.add(clean.length() > lineMax ? clean.substring(0, lineMax) : clean);
            }
        }
        return List.copyOf(out);
    }

    private static String modelId(String raw, String d, Consumer<String> warn) {
        String v = raw == null ? "" : raw.trim();
        // The id must start with a lowercase letter or digit and run to 3 to 61 characters of
        // lowercase letters, digits, dots and hyphens, so any uppercase letter sends it back to
        // the default.
        if (!v.matches("[a-z0-9][a-z0-9.\\-]{2,60}")) {
            warn.accept("writer.anthropic.model: '" + v + "' doesn't look like a model id; using " + d);
            return d;
        }
        return v;
    }
}
