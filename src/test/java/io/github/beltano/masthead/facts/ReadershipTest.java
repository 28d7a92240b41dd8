/*
 * Starts the WebServer over a temporary web folder, sends it three requests, and reads its access
 * log back through Readership.read. This checks that the log format the server writes is one that
 * circulation counting parses. The same log is then read again with an owner and with a hidden
 * reader.
 */
package io.github.beltano.masthead.facts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import io.github.beltano.masthead.web.WebServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadershipTest {

    @TempDir Path data;

    @Test
    void theBuiltInServersLogReadsBackAsCirculation() throws Exception {
        Files.createDirectories(data.resolve("web"));
        Files.writeString(data.resolve("web/index.html"), "<h1>paper</h1>");
        Files.writeString(data.resolve(FactsBuilder.IP_PLAYERS), "127.0.0.1 Ann\n");
        int port;
        // Binding port 0 picks a free port, which is closed again so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Logger log = Logger.getLogger("ReadershipTest");
        Path access = WebServer.accessLog(data, true, log);
        ZoneId zone = ZoneId.of("America/New_York");
        // Start and end sit an hour either side of the requests, in the zone the server is given,
        // so the window holds all three whatever the clock reads.
        LocalDateTime start = LocalDateTime.now(zone).minusHours(1);
        WebServer server = new WebServer(data.resolve("web"), "127.0.0.1", port, access, zone, log);
        server.start();
        try (HttpClient http = HttpClient.newHttpClient()) {
            for (String path : new String[] {"/", "/index.html", "/missing.html"}) {
                http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                        HttpResponse.BodyHandlers.discarding());
            }
            // Waits up to about a second, 50 polls of 20 ms, for the three log lines, since they
            // may reach the file after the responses return.
            for (int i = 0; i < 50 && Files.readAllLines(access).size() < 3; i++) Thread.sleep(20);
        } finally {
            server.stop();
        }
        LocalDateTime end = LocalDateTime.now(zone).plusHours(1);
        // Two pages read (the 404 is no page view) by one reader, named from ip-players.txt.
        JsonObject read = Readership.read(access, data.resolve(FactsBuilder.IP_PLAYERS), "", start, end, "", Set.of());
        assertEquals("{\"readers\":1,\"page_views\":2,\"who\":[\"Ann\"]}", read.toString());
        // The owner reading their own paper is no circulation; a hidden reader is counted but never named.
        assertEquals("{\"readers\":0,\"page_views\":0,\"who\":[]}",
                Readership.read(access, data.resolve(FactsBuilder.IP_PLAYERS), "", start, end, "Ann", Set.of()).toString());
        assertEquals("{\"readers\":1,\"page_views\":2,\"who\":[]}",
                Readership.read(access, data.resolve(FactsBuilder.IP_PLAYERS), "", start, end, "", Set.of("ann")).toString());
    }
}
