package io.github.beltano.masthead.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.beltano.masthead.facts.FactsBuilder;
import io.github.beltano.masthead.pipeline.Housekeeping;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * The built-in web server: serves the published pages in data/web, and, with
 * readership on, appends each request to the access log in the "combined" format that nginx
 * and Apache write, which the circulation figures read back.
 */
public final class WebServer {

    /** The access log's timestamp, as in {@code [14/May/2025:06:12:01 +0200]}. */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);
    /** Appends and pruneLog's rewrite take turns on the log file. */
    private static final Object LOG_LOCK = new Object();

    private final Path root;
    private final String bind;
    private final int port;
    private final Path accessLog;
    private final ZoneId zone;
    private final Logger log;
    private HttpServer server;
    private ExecutorService pool;

    /**
     * The access log's path with readership on; with it off, null, and a log left from before
     * is deleted.
     */
    public static Path accessLog(Path data, boolean readership, Logger log) {
        Path file = data.resolve(FactsBuilder.BUILTIN_ACCESS_LOG);
        if (readership) return file;
        try {
            if (Files.deleteIfExists(file))
                log.info("Readership is off: deleted " + FactsBuilder.BUILTIN_ACCESS_LOG + " (reader addresses).");
        } catch (IOException e) {
            log.warning(FactsBuilder.BUILTIN_ACCESS_LOG + ": " + e);
        }
        return null;
    }

    /** {@code accessLog} null logs nothing; a blank {@code bind} listens on every address. */
    public WebServer(Path webRoot, String bind, int port, Path accessLog, ZoneId zone, Logger log) {
        this.root = webRoot.toAbsolutePath().normalize();
        this.bind = bind;
        this.port = port;
        this.accessLog = accessLog;
        this.zone = zone;
        this.log = log;
    }

    /** Listen; a port already taken throws java.net.BindException. */
    public void start() throws IOException {
        server = HttpServer.create(bind == null || bind.isBlank()
                ? new InetSocketAddress(port) : new InetSocketAddress(bind, port), 0);
        pool = Executors.newFixedThreadPool(4, Thread.ofPlatform().daemon().name("Masthead-web-", 0).factory());
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Close the port at once; a request already being answered still finishes and is logged. */
    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdown();
        server = null;
        pool = null;
    }

    private void handle(HttpExchange exchange) {
        int status = 404;
        long bytes = 0;
        try {
            Path file = file(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", type(file.getFileName().toString()));
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(body.length));
                    exchange.sendResponseHeaders(status, -1);
                } else {
                    exchange.sendResponseHeaders(status, body.length);
                    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                    bytes = body.length;
                }
            }
        } catch (IOException | RuntimeException e) {
            // a reader who hung up, or a file replaced while it was read
        }
        if (accessLog != null) logRequest(exchange, status, bytes);
        exchange.close();
    }

    /**
     * The regular file a request path names inside the web folder, or null: "/" is index.html,
     * other folders are not listed, and no name may start with a dot (dot-files and "..").
     */
    private Path file(String path) {
        if (path == null || !path.startsWith("/")) return null;
        String rel = path.equals("/") ? "index.html" : path.substring(1);
        for (String part : rel.split("/")) if (part.startsWith(".")) return null;
        try {
            Path file = root.resolve(rel).normalize();
            return file.startsWith(root) && Files.isRegularFile(file) ? file : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "html" -> "text/html; charset=utf-8";
            case "txt" -> "text/plain; charset=utf-8";
            case "ttf" -> "font/ttf";
            default -> "application/octet-stream";
        };
    }

    /**
     * One line in the combined format: {@code IP - - [time] "METHOD target PROTOCOL" status
     * bytes "referer" "user agent"}, with bytes "-" when no body was sent and "-" for a
     * missing header.
     */
    private void logRequest(HttpExchange exchange, int status, long bytes) {
        String line = exchange.getRemoteAddress().getAddress().getHostAddress()
                + " - - [" + ZonedDateTime.now(zone).format(STAMP) + "] \""
                + quoted(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol())
                + "\" " + status + " " + (bytes > 0 ? Long.toString(bytes) : "-")
                + " \"" + header(exchange, "Referer") + "\" \"" + header(exchange, "User-Agent") + "\"\n";
        synchronized (LOG_LOCK) {
            try {
                Housekeeping.createPrivate(accessLog);
                Files.writeString(accessLog, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                log.warning(FactsBuilder.BUILTIN_ACCESS_LOG + ": " + e.getClass().getSimpleName());
            }
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null || value.isEmpty() ? "-" : quoted(value);
    }

    /**
     * As nginx escapes a logged field: quote, backslash, control and non-ASCII bytes as \xHH.
     * The JDK server reads the request as ISO-8859-1, one char a byte, so the bytes are the
     * ones received.
     */
    static String quoted(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            int c = b & 0xff;
            if (c < 0x20 || c >= 0x7f || c == '"' || c == '\\') out.append(String.format("\\x%02X", c));
            else out.append((char) c);
        }
        return out.toString();
    }

    /**
     * Drop the log lines dated before {@code cutoff} (the date as the line wrote it); lines
     * without a readable timestamp stay. The file is rewritten only when a line goes.
     */
    public static void pruneLog(Path path, LocalDate cutoff) throws IOException {
        synchronized (LOG_LOCK) {
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return;
            List<String> keep = new ArrayList<>();
            boolean dropped = false;
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                int open = line.indexOf('[');
                int close = line.indexOf(']', open + 1);
                try {
                    if (open >= 0 && close > open
                            && ZonedDateTime.parse(line.substring(open + 1, close), STAMP).toLocalDate().isBefore(cutoff)) {
                        dropped = true;
                        continue;
                    }
                } catch (DateTimeParseException unreadable) {
                    // kept
                }
                keep.add(line);
            }
            if (dropped) Housekeeping.writePrivate(path, keep.isEmpty() ? "" : String.join("\n", keep) + "\n");
        }
    }
}
