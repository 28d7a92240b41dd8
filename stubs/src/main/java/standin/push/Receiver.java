// Stands in for ntfy (a topic URL) and Discord (a webhook URL): a receiver on localhost that records and prints the pushes it is sent.
package standin.push;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A POST to {@code /api/webhooks/<id>/<token>} is a Discord webhook call (JSON {@code content});
 * a POST to any other {@code /<topic>} is an ntfy publish (message as the body, headers Title,
 * Priority and Tags). Each accepted push is kept in {@link #received()} and, when started from
 * {@link #main}, printed.
 *
 * <p>Run: {@code java -cp <stubs jar>:<gson jar> standin.push.Receiver 8170}, then set
 * {@code alerts.ntfy-url: http://127.0.0.1:8170/masthead} and/or
 * {@code alerts.discord-webhook: http://127.0.0.1:8170/api/webhooks/1/token}.
 */
public final class Receiver {

    /** One push as the service took it; {@code service} is "ntfy" or "discord". */
    public record Message(String service, String path, String title, String priority, List<String> tags, String text) {}

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?UTF-8\\?B\\?([A-Za-z0-9+/=]*)\\?=", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> PRIORITIES = Map.of(
            "1", "1", "min", "1", "2", "2", "low", "2", "3", "3", "default", "3",
            "4", "4", "high", "4", "5", "5", "urgent", "5");
    private static final int DISCORD_MAX = 2000;

    private final HttpServer server;
    private final PrintStream print;
    private final List<Message> received = new CopyOnWriteArrayList<>();

    private Receiver(int port, PrintStream print) throws IOException {
        this.print = print;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Start on 127.0.0.1; port 0 takes a free one. Records quietly. */
    public static Receiver start(int port) throws IOException {
        return new Receiver(port, null);
    }

    public static void main(String[] args) throws IOException {
        Receiver receiver = new Receiver(args.length > 0 ? Integer.parseInt(args[0]) : 8170, System.out);
        System.out.println("Push receiver on http://127.0.0.1:" + receiver.port()
                + "/  ntfy: /<topic>  Discord: /api/webhooks/<id>/<token>");
    }

    public int port() { return server.getAddress().getPort(); }

    /** The pushes taken so far, oldest first. */
    public List<Message> received() { return List.copyOf(received); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, error(40500, 405, "method not allowed"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/api/webhooks/")) discord(exchange, path, body);
            else ntfy(exchange, path, body);
        }
    }

    /** Discord answers 204 with no body, or 400 with its error JSON. */
    private void discord(HttpExchange exchange, String path, String body) throws IOException {
        String content = "";
        try {
            JsonElement field = JsonParser.parseString(body).getAsJsonObject().get("content");
            if (field != null && field.isJsonPrimitive()) content = field.getAsString();
        } catch (RuntimeException notJson) {
            // answered below as an empty message
        }
        if (content.isEmpty() || content.length() > DISCORD_MAX) {
            JsonObject error = new JsonObject();
            error.addProperty("message", content.isEmpty() ? "Cannot send an empty message"
                    : "Invalid Form Body: content must be " + DISCORD_MAX + " or fewer in length.");
            error.addProperty("code", content.isEmpty() ? 50006 : 50035);
            reply(exchange, 400, error);
            return;
        }
        keep(new Message("discord", path, "", "", List.of(), content));
        exchange.sendResponseHeaders(204, -1);
    }

    /** ntfy answers 200 with the published message as JSON, or 400/404 with its error JSON. */
    private void ntfy(HttpExchange exchange, String path, String body) throws IOException {
        String topic = path.substring(1);
        if (!topic.matches("[-_A-Za-z0-9]{1,64}")) {
            reply(exchange, 404, error(40401, 404, "page not found"));
            return;
        }
        String priority = exchange.getRequestHeaders().getFirst("Priority");
        priority = priority == null || priority.isBlank() ? "3" : PRIORITIES.get(priority.strip().toLowerCase());
        if (priority == null) {
            reply(exchange, 400, error(40007, 400, "invalid priority"));
            return;
        }
        String title = decode(exchange.getRequestHeaders().getFirst("Title"));
        List<String> tags = new ArrayList<>();
        String tagHeader = exchange.getRequestHeaders().getFirst("Tags");
        if (tagHeader != null) for (String tag : tagHeader.split(",")) if (!tag.isBlank()) tags.add(tag.strip());
        // ntfy's default message when the body is empty.
        String message = body.isEmpty() ? "triggered" : body;
        keep(new Message("ntfy", path, title, priority, List.copyOf(tags), message));

        JsonObject published = new JsonObject();
        published.addProperty("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        published.addProperty("time", System.currentTimeMillis() / 1000);
        published.addProperty("event", "message");
        published.addProperty("topic", topic);
        if (!title.isEmpty()) published.addProperty("title", title);
        published.addProperty("message", message);
        if (!priority.equals("3")) published.addProperty("priority", Integer.parseInt(priority));
        if (!tags.isEmpty()) {
            JsonArray array = new JsonArray();
            tags.forEach(array::add);
            published.add("tags", array);
        }
        reply(exchange, 200, published);
    }

    private void keep(Message message) {
        received.add(message);
        if (print != null) {
            print.println("[" + message.service() + " " + message.path() + "]"
                    + (message.title().isEmpty() ? "" : " " + message.title())
                    + (message.service().equals("ntfy") ? " (priority " + message.priority() + ", tags " + message.tags() + ")" : "")
                    + "\n" + message.text().indent(2).stripTrailing());
        }
    }

    /** A header value, with RFC 2047 base64 words ("=?UTF-8?B?...?=") decoded as ntfy does. */
    private static String decode(String value) {
        if (value == null) return "";
        Matcher word = ENCODED_WORD.matcher(value);
        StringBuilder out = new StringBuilder();
        while (word.find()) {
            word.appendReplacement(out, Matcher.quoteReplacement(
                    new String(Base64.getDecoder().decode(word.group(1)), StandardCharsets.UTF_8)));
        }
        word.appendTail(out);
        return out.toString();
    }

    private static JsonObject error(int code, int http, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("http", http);
        error.addProperty("error", text);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
