/*
 * Log4j filter that denies the server's "issued server command" log line when the command is a
 * letter command with text, or a news command whose write or letter subcommand has text; every
 * other line passes as NEUTRAL. install builds it from copies of the command sets, starts it and
 * adds it to the root LoggerConfig, so lines from every logger are checked. remove undoes that
 * using the object install returned. Every filter overload reduces its input to one formatted
 * string and calls hides.
 */
package io.github.beltano.masthead.game;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A log4j filter on the root logger that keeps players' letter text out of the server log: it denies
 * the command log line of a letter command with text, or of a news command's {@code write} or
 * {@code letter} subcommand with text, and leaves every other line alone.
 */
public final class LetterLogFilter extends AbstractFilter {

    /** "<name> issued server command: /<command> <args>", ignoring a plugin namespace prefix. */
    private static final Pattern COMMAND =
            Pattern.compile("^\\S+ issued server command: /(?:[A-Za-z0-9_.-]+:)?(\\S+)(?:\\s+(.*))?$",
                    Pattern.DOTALL);

    /**
     * Matched against the lower-cased command name, so these must hold lower-case names.
     */
    private final Set<String> letter;
    private final Set<String> news;

    LetterLogFilter(Set<String> letterCommands, Set<String> newsCommands) {
        // A match answers DENY and drops the line; anything else answers NEUTRAL and leaves the
        // decision to the rest of the log4j chain.
        super(Result.DENY, Result.NEUTRAL);
        this.letter = letterCommands;
        this.news = newsCommands;
    }

    /** True when {@code s} is the logged line of a letter command that carries text. */
    static boolean hides(String s, Set<String> letter, Set<String> news) {
        // A cheap substring test before the regex, since every log line passes through here.
        if (s == null || !s.contains(" issued server command: /")) return false;
        // DOTALL lets arguments span several lines. A namespace such as "/masthead:letter" is
        // dropped by the pattern, leaving "letter".
        Matcher m = COMMAND.matcher(s.strip());
        if (!m.matches()) return false;
        String command = m.group(1).toLowerCase(Locale.ROOT);
        String args = m.group(2) == null ? "" : m.group(2).strip();
        if (args.isEmpty()) return false;                                  // a bare command has nothing to hide
        if (letter.contains(command)) return true;                         // /letter <text>
        if (!news.contains(command)) return false;                         // only the write and letter subcommands are hidden
        // For example, "news write Hello" gives verb "write" and text "Hello", so it is hidden;
        // "news write" alone has one part and is kept.
        String[] sub = args.split("\\s+", 2);
        String verb = sub[0].toLowerCase(Locale.ROOT);
        return (verb.equals("write") || verb.equals("letter")) && sub.length > 1 && !sub[1].isBlank();
    }

    private Result check(String s) { return hides(s, letter, news) ? onMatch : onMismatch; }

    @Override
    public Result filter(LogEvent event) {
        // A missing event or message is treated as a mismatch, so the line is never dropped for
        // lack of data.
        return event == null || event.getMessage() == null ? onMismatch
                : check(event.getMessage().getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message message, Throwable t) {
        return message == null ? onMismatch : check(message.getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object message, Throwable t) {
        return message == null ? onMismatch : check(message.toString());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String message, Object... params) {
        // Fills in the parameters first, so the check sees the text as it would be printed.
        return message == null ? onMismatch : check(params == null || params.length == 0
                ? message : ParameterizedMessage.format(message, params));
    }

    /**
     * Starts the filter and adds it to the root logger. Returns the filter for {@link #remove}, or null
     * after warning the operator how to turn command logging off when it could not be added.
     */
    public static Object install(Set<String> letter, Set<String> news, java.util.logging.Logger log) {
        try {
            // Set.copyOf makes immutable copies, so later changes to the caller's sets do not
            // reach the filter.
            LetterLogFilter filter = new LetterLogFilter(Set.copyOf(letter), Set.copyOf(news));
            // Started before it is attached, so it is active from the first line it sees.
            filter.start();
            root().addFilter(filter);
            return filter;
        } catch (Throwable t) {
            log.warning("Could not keep letters out of the server log (" + t.getClass().getSimpleName()
                    + "). Players' /letter <text> commands may be logged with their words; to stop that set "
                    + "logging.command-execution: false in config/paper-global.yml (Paper 26.4 and "
                    + "newer) or commands.log: false in spigot.yml (older servers).");
            return null;
        }
    }

    /** Undoes {@link #install}. Removes the root filter by reference and stops it. */
    public static void remove(Object filter) {
        // Ignores null and anything install did not return, so calling it with install's null
        // result does nothing.
        if (!(filter instanceof LetterLogFilter f)) return;
        try {
            root().removeFilter(f);
            f.stop();
        } catch (Throwable ignored) {
        }
    }

    /** The LoggerConfig that owns the root logger, the one every log line passes through. */
    private static LoggerConfig root() {
        // Casts to the log4j core LoggerContext; if the context is another kind, the
        // ClassCastException reaches the callers' catch blocks.
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
    }
}
