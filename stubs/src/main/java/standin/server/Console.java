// Stand-in for a Paper server's console: its command sender, and the one place every printed line goes.
package standin.server;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.command.CommandSender;

/**
 * Log lines go through log4j's root logger, as on Paper, so a plugin's log4j filter sees them; they
 * print as "[HH:mm:ss LEVEL]: message". Lines a player is sent print as "[NAME] text", straight.
 */
final class Console implements CommandSender {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final String APPENDER = "StandInConsole";

    private final List<String> lines = new ArrayList<>();
    private final PrintStream echo;
    private final Logger log = LogManager.getLogger("Minecraft");

    /** echo: where lines are printed as they come (null: only kept). */
    Console(PrintStream echo) {
        this.echo = echo;
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        LoggerConfig root = config.getRootLogger();
        for (String name : List.copyOf(root.getAppenders().keySet())) root.removeAppender(name);
        Appender appender = new AbstractAppender(APPENDER, null, null, true, Property.EMPTY_ARRAY) {
            @Override public void append(LogEvent event) {
                print("[" + LocalTime.now().format(TIME) + " " + event.getLevel().name() + "]: "
                    + event.getMessage().getFormattedMessage()
                    + (event.getThrown() == null ? "" : "\n" + stackTrace(event.getThrown())));
            }
        };
        appender.start();
        root.addAppender(appender, Level.INFO, null);
        root.setLevel(Level.INFO);
        context.updateLoggers();
    }

    private static String stackTrace(Throwable t) {
        java.io.StringWriter out = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(out));
        return out.toString().stripTrailing();
    }

    /** Prints a line as it is. */
    void print(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        if (echo != null) echo.println(line);
    }

    /** Every line printed so far. */
    List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    void info(String message) { log.info(message); }
    void warn(String message) { log.warn(message); }
    void error(String message, Throwable t) { log.error(message, t); }

    /** Hands the records of java.util.logging loggers (the server's and so the plugins') to log4j. */
    Handler julHandler() {
        SimpleFormatter formatter = new SimpleFormatter();
        return new Handler() {
            @Override public void publish(LogRecord record) {
                java.util.logging.Level l = record.getLevel();
                Level level = l.intValue() >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                    : l.intValue() >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                    : l.intValue() >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
                LogManager.getLogger(record.getLoggerName() == null ? "Minecraft" : record.getLoggerName())
                    .log(level, formatter.formatMessage(record), record.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
    }

    // The console as a command sender: every permission, messages logged as Paper does.

    @Override public void sendMessage(String message) { info(message); }
    @Override public void sendMessage(Component message) { info(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
}
