/*
 * Tests that WebServer serves files from its web folder and refuses any path that climbs out of it
 * or names a staged file. It also checks that it appends one access-log line per request in
 * combined log format, and that pruneLog removes lines dated before a cutoff. The get helper
 * writes the request line by hand over a socket, so encoded or dot-dot paths reach the server
 * unchanged, and it reads until the server closes the connection.
 */
package io.github.beltano.masthead.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {

    private static final Logger LOG = Logger.getLogger("WebServerTest");

    @TempDir Path data;

    /** The raw response to one request line, sent as written (no client tidies the path). */
    private static String get(int port, String path) throws Exception {
        // Because the request asks for Connection: close, readAllBytes returns once the server
        // ends the response.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // The quotes in the User-Agent check that the log escapes them as \x22.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nUser-Agent: Test \"1\"\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try (InputStream in = socket.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    void servesPagesLogsThemAndStaysInItsFolder() throws Exception {
        Files.createDirectories(data.resolve("web"));
        Files.writeString(data.resolve("web/index.html"), "<h1>paper</h1>");
        Files.writeString(data.resolve("web/.masthead-1.new"), "staged");
        Files.writeString(data.resolve("secret.txt"), "secret");
        int port;
        // Binding port 0 and closing the socket at once yields a port the server can then bind.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // Returns the path that the server appends log lines to.
        Path log = WebServer.accessLog(data, true, LOG);
        // Europe/Berlin switches between offsets +0100 and +0200, so the log pattern below accepts
        // either.
        WebServer server = new WebServer(data.resolve("web"), "127.0.0.1", port, log, ZoneId.of("Europe/Berlin"), LOG);
        server.start();
        try {
            String page = get(port, "/");
            assertTrue(page.startsWith("HTTP/1.1 200") && page.endsWith("<h1>paper</h1>"), page);
            // This list covers a plain parent step, a percent-encoded one, and a staged file
            // inside the web folder; each must get a 404 without leaking the file's content.
            for (String path : List.of("/../secret.txt", "/%2e%2e/secret.txt", "/.masthead-1.new")) {
                String refused = get(port, path);
                assertTrue(refused.startsWith("HTTP/1.1 404") && !refused.contains("secret") && !refused.contains("staged"), path);
            }
            // a line is appended just after its answer went out
            for (int i = 0; i < 50 && !(Files.exists(log) && Files.readAllLines(log).size() == 4); i++) Thread.sleep(20);
        } finally {
            server.stop();
        }
        List<String> lines = Files.readAllLines(log);
        // There are four lines: the served page plus the three refusals.
        assertEquals(4, lines.size());
        // The size 14 is the byte length of <h1>paper</h1>, and an absent referrer is logged as -.
        assertTrue(lines.stream().anyMatch(line -> line.matches("127\\.0\\.0\\.1 - - \\[\\d\\d/[A-Z][a-z]{2}/\\d{4}:\\d\\d:\\d\\d:\\d\\d \\+0[12]00\\] "
                + "\"GET / HTTP/1\\.1\" 200 14 \"-\" \"Test \\\\x221\\\\x22\"")), lines.toString());
        // A refused request is logged with its raw path and - as the size.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"GET /../secret.txt HTTP/1.1\" 404 - ")), lines.toString());
    }

    @Test
    void pruneLogDropsLinesBeforeTheCutoff() throws Exception {
        Path log = data.resolve("web-access.log");
        // The first line is one second before the cutoff day and must go; the midnight line and
        // the unparseable line both stay.
        Files.writeString(log, """
                1.2.3.4 - - [12/May/2025:23:59:59 +0200] "GET / HTTP/1.1" 200 14 "-" "-"
                1.2.3.4 - - [13/May/2025:00:00:00 +0200] "GET / HTTP/1.1" 200 14 "-" "-"
                not a log line
                """);
        WebServer.pruneLog(log, LocalDate.of(2025, 5, 13));
        assertEquals(List.of("1.2.3.4 - - [13/May/2025:00:00:00 +0200] \"GET / HTTP/1.1\" 200 14 \"-\" \"-\"",
                "not a log line"), Files.readAllLines(log));
    }
}
