/*
 * Reads the circulation figures from a web access log in the common "combined" format, as the
 * built-in web server writes it and as nginx or Apache do in folder mode:
 *   203.0.113.7 - - [14/May/2025:06:12:01 +0200] "GET /players.html HTTP/1.1" 200 5123 "-" "agent"
 * A page view is a GET answered 200 or 304 for a page of the paper (a folder or an .html file)
 * under the public URL's path, timed inside the window by the clock the log was written in. Readers
 * are the distinct addresses, and "who" names the players Recorder saw join from them
 * (ip-players.txt). The owner's own addresses are not counted, and hidden players are never named.
 */
package io.github.beltano.masthead.facts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Who read the paper in one edition's window, from the web access log. */
final class Readership {

    private Readership() {}

    /** Address, ident, user, [time], "request" (\" allowed inside), status, bytes; the rest is left. */
    private static final Pattern LINE = Pattern.compile(
            "^(\\S+) \\S+ \\S+ \\[([^\\]]+)\\] \"((?:[^\"\\\\]|\\\\.)*)\" (\\d{3}) \\S+");
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);
    /** An ip-players.txt row: an address and a player name, as Recorder writes them. */
    private static final Pattern IP_ROW = Pattern.compile("([0-9a-fA-F:.]{2,45}) (\\.?[A-Za-z0-9_]{3,16})");

    /** {"readers": distinct addresses, "page_views": views, "who": names sorted}; zeros without a log. */
    static JsonObject read(Path logPath, Path ipPlayers, String pathPrefix, LocalDateTime start,
                           LocalDateTime end, String owner, Set<String> hidden) {
        Map<String, Set<String>> names = new HashMap<>();
        String rows = Py.readCapped(ipPlayers, 1 << 20);
        if (rows != null) {
            for (String l : rows.split("\n")) {
                Matcher m = IP_ROW.matcher(l.strip());
                if (m.matches()) names.computeIfAbsent(address(m.group(1)), k -> new HashSet<>()).add(m.group(2));
            }
        }
        Set<String> readers = new HashSet<>();
        int views = 0;
        if (Files.isRegularFile(logPath)) {
            // Read as a stream: the window sits at the end of a log that keeps 60 days.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Files.newInputStream(logPath), StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    Matcher m = LINE.matcher(l);
                    if (!m.find() || !(m.group(4).equals("200") || m.group(4).equals("304"))) continue;
                    String[] request = m.group(3).split(" ");
                    if (request.length != 3 || !request[0].equals("GET") || !page(request[1], pathPrefix)) continue;
                    LocalDateTime t;
                    try {
                        // The log's own wall clock: the built-in server writes in the schedule
                        // zone, the zone the window is given in.
                        t = OffsetDateTime.parse(m.group(2), TIME).toLocalDateTime();
                    } catch (DateTimeParseException bad) {
                        continue;
                    }
                    if (t.isBefore(start) || !t.isBefore(end)) continue;
                    String ip = address(m.group(1));
                    // The owner reading their own paper is not circulation.
                    if (!owner.isEmpty() && names.getOrDefault(ip, Set.of()).stream().anyMatch(owner::equalsIgnoreCase)) continue;
                    readers.add(ip);
                    views++;
                }
            } catch (IOException e) {
                // An unreadable log counts what was read before the failure.
            }
        }
        TreeSet<String> who = new TreeSet<>();
        for (String ip : readers) {
            for (String n : names.getOrDefault(ip, Set.of())) {
                if (!n.equalsIgnoreCase(owner) && !hidden.contains(n.toLowerCase(Locale.ROOT))) who.add(n);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("readers", readers.size());
        out.addProperty("page_views", views);
        JsonArray list = new JsonArray();
        who.forEach(list::add);
        out.add("who", list);
        return out;
    }

    /** Whether a request target is a page of the paper: a folder or an .html file under the prefix. */
    static boolean page(String target, String prefix) {
        String path = target.replaceFirst("[?#].*", "");
        if (!path.startsWith(prefix)) return false;
        String rest = path.substring(prefix.length());
        return rest.isEmpty() ? !prefix.isEmpty()
                : rest.startsWith("/") && (rest.endsWith("/") || rest.toLowerCase(Locale.ROOT).endsWith(".html"));
    }

    /** One spelling per address: an IPv6 literal ("::1") as Java writes it ("0:0:0:0:0:0:0:1"). */
    private static String address(String ip) {
        if (ip.indexOf(':') < 0 || !ip.matches("[0-9a-fA-F:.]{2,45}")) return ip;
        try {
            // A literal is only parsed, never looked up.
            return InetAddress.getByName(ip).getHostAddress();
        } catch (IOException e) {
            return ip;
        }
    }
}
