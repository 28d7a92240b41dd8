/*
 * Stands in for the AI services Masthead calls over HTTP, on this machine only: an
 * OpenAI-compatible server (POST <base>/chat/completions) and the Anthropic API as the
 * anthropic-java SDK calls it (POST /v1/messages, and the message batches: create, retrieve,
 * results as JSONL, cancel, delete). Every reply is written by Replies from the prompt sent.
 * Run it with main(port), or start(port) inside a test.
 */
package standin.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** The stand-in AI service on localhost. */
public final class AiService {

    private AiService() {}

    /** Batches made and not yet deleted, by id. */
    private static final Map<String, Batch> BATCHES = new ConcurrentHashMap<>();

    /** A batch: its record as the API shows it, and the JSONL of its results. */
    private record Batch(JsonObject record, String results) {}

    /** Runs the service on the port given (default 8787) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        int port = server.getAddress().getPort();
        System.out.println("AI stand-in on http://127.0.0.1:" + port
                + " (openai-compatible base-url http://127.0.0.1:" + port + "/v1, ANTHROPIC_BASE_URL=http://127.0.0.1:" + port + ")");
    }

    /** Starts the service on 127.0.0.1 (port 0: any free port); stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", AiService::handle);
        server.start();
        return server;
    }

    /**
     * No API key, version header or other header is checked here, unlike the real services, which
     * refuse a request that carries no key.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (method.equals("POST") && path.endsWith("/chat/completions")) {
                    chat(exchange, body);
                } else if (method.equals("POST") && path.equals("/v1/messages")) {
                    send(exchange, 200, message(JsonParser.parseString(body).getAsJsonObject()).toString(), "application/json");
                } else if (method.equals("POST") && path.equals("/v1/messages/batches")) {
                    send(exchange, 200, create(JsonParser.parseString(body).getAsJsonObject()).toString(), "application/json");
                } else if (path.startsWith("/v1/messages/batches/")) {
                    batch(exchange, method, path.substring("/v1/messages/batches/".length()));
                } else {
                    anthropicError(exchange, 404, "not_found_error", "no such path: " + method + " " + path);
                }
            } catch (IllegalArgumentException | IllegalStateException bad) {
                // A prompt the stand-in can't answer, or a body that isn't the expected JSON.
                if (path.endsWith("/chat/completions")) {
                    JsonObject error = new JsonObject();
                    error.addProperty("message", String.valueOf(bad.getMessage()));
                    error.addProperty("type", "invalid_request_error");
                    JsonObject wrap = new JsonObject();
                    wrap.add("error", error);
                    send(exchange, 400, wrap.toString(), "application/json");
                } else {
                    anthropicError(exchange, 400, "invalid_request_error", String.valueOf(bad.getMessage()));
                }
            }
        }
    }

    // ---------- OpenAI-compatible ----------

    private static void chat(HttpExchange exchange, String body) throws IOException {
        // The request's "stream" and "max_tokens" fields are ignored, so the whole reply always
        // comes back as one JSON body. The real servers stream events when asked and cut the text
        // at the token limit.
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        StringBuilder system = new StringBuilder(), user = new StringBuilder();
        for (JsonElement m : request.getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            (message.get("role").getAsString().equals("system") ? system : user).append(message.get("content").getAsString());
        }
        String prompt = Replies.join(system.toString(), user.toString());
        String text = Replies.answer(prompt);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", "chatcmpl-" + UUID.randomUUID());
        reply.addProperty("object", "chat.completion");
        reply.addProperty("created", Instant.now().getEpochSecond());
        reply.add("model", request.get("model"));
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", text);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        reply.add("choices", choices);
        JsonObject usage = new JsonObject();
        // These counts come from Replies.tokens, a length estimate, not from a tokenizer as the
        // real services count them.
        usage.addProperty("prompt_tokens", Replies.tokens(prompt));
        usage.addProperty("completion_tokens", Replies.tokens(text));
        usage.addProperty("total_tokens", Replies.tokens(prompt) + Replies.tokens(text));
        reply.add("usage", usage);
        send(exchange, 200, reply.toString(), "application/json");
    }

    // ---------- Anthropic messages ----------

    /** The Message for one messages request (the same params a batch request carries). */
    static JsonObject message(JsonObject params) {
        StringBuilder system = new StringBuilder(), user = new StringBuilder();
        JsonElement sys = params.get("system");
        if (sys != null && sys.isJsonPrimitive()) system.append(sys.getAsString());
        else if (sys != null && sys.isJsonArray()) for (JsonElement block : sys.getAsJsonArray()) system.append(textOf(block));
        for (JsonElement m : params.getAsJsonArray("messages")) {
            JsonElement content = m.getAsJsonObject().get("content");
            if (content.isJsonPrimitive()) user.append(content.getAsString());
            else for (JsonElement block : content.getAsJsonArray()) user.append(textOf(block));
        }
        String prompt = Replies.join(system.toString(), user.toString());
        String text = Replies.answer(prompt);
        JsonObject out = new JsonObject();
        out.addProperty("id", "msg_" + UUID.randomUUID().toString().replace("-", ""));
        out.addProperty("type", "message");
        out.addProperty("role", "assistant");
        out.add("model", params.get("model"));
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", text);
        block.add("citations", null);
        JsonArray content = new JsonArray();
        content.add(block);
        out.add("content", content);
        // This is always "end_turn" because max_tokens is never applied or required. The real API
        // reports "max_tokens" when it cuts a reply short.
        out.addProperty("stop_reason", "end_turn");
        out.add("stop_sequence", null);
        out.add("stop_details", null);
        out.add("container", null);
        out.add("context_management", null);
        JsonObject usage = new JsonObject();
        usage.addProperty("input_tokens", Replies.tokens(prompt));
        usage.addProperty("output_tokens", Replies.tokens(text));
        usage.addProperty("cache_creation_input_tokens", 0);
        usage.addProperty("cache_read_input_tokens", 0);
        usage.addProperty("service_tier", "standard");
        out.add("usage", usage);
        return out;
    }

    private static String textOf(JsonElement block) {
        return block.isJsonObject() && block.getAsJsonObject().get("text") != null
                ? block.getAsJsonObject().get("text").getAsString() : "";
    }

    // ---------- Anthropic message batches ----------

    /** Makes a batch and works it at once: it is "ended" when first looked at. */
    private static JsonObject create(JsonObject body) {
        StringBuilder results = new StringBuilder();
        int succeeded = 0, errored = 0;
        for (JsonElement r : body.getAsJsonArray("requests")) {
            JsonObject request = r.getAsJsonObject();
            JsonObject line = new JsonObject();
            line.add("custom_id", request.get("custom_id"));
            JsonObject result = new JsonObject();
            try {
                result.add("message", message(request.getAsJsonObject("params")));
                result.addProperty("type", "succeeded");
                succeeded++;
            } catch (IllegalArgumentException | IllegalStateException unanswerable) {
                result.addProperty("type", "errored");
                result.add("error", errorBody("invalid_request_error", String.valueOf(unanswerable.getMessage())));
                errored++;
            }
            line.add("result", result);
            results.append(line).append('\n');
        }
        String now = Instant.now().toString();
        String id = "msgbatch_" + UUID.randomUUID().toString().replace("-", "");
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.addProperty("type", "message_batch");
        // A real batch starts as "in_progress" and ends later. Here every request is answered
        // before create returns, so the first record is already "ended".
        record.addProperty("processing_status", "ended");
        JsonObject counts = new JsonObject();
        counts.addProperty("processing", 0);
        counts.addProperty("succeeded", succeeded);
        counts.addProperty("errored", errored);
        counts.addProperty("canceled", 0);
        counts.addProperty("expired", 0);
        record.add("request_counts", counts);
        record.addProperty("created_at", now);
        record.addProperty("ended_at", now);
        record.addProperty("expires_at", Instant.now().plusSeconds(86_400).toString());
        record.add("archived_at", null);
        record.add("cancel_initiated_at", null);
        record.addProperty("results_url", "/v1/messages/batches/" + id + "/results");
        BATCHES.put(id, new Batch(record, results.toString()));
        return record;
    }

    private static void batch(HttpExchange exchange, String method, String rest) throws IOException {
        String[] parts = rest.split("/");
        Batch batch = BATCHES.get(parts[0]);
        if (batch == null) {
            anthropicError(exchange, 404, "not_found_error", "no batch " + parts[0]);
        } else if (parts.length == 1 && method.equals("GET")) {
            send(exchange, 200, batch.record().toString(), "application/json");
        } else if (parts.length == 2 && parts[1].equals("results") && method.equals("GET")) {
            send(exchange, 200, batch.results(), "application/x-jsonl");
        } else if (parts.length == 2 && parts[1].equals("cancel") && method.equals("POST")) {
            // Its work is already done, so a cancel changes nothing but is recorded.
            batch.record().addProperty("cancel_initiated_at", Instant.now().toString());
            // The real API answers a cancel with processing_status "canceling", but here the
            // status stays "ended".
            send(exchange, 200, batch.record().toString(), "application/json");
        } else if (parts.length == 1 && method.equals("DELETE")) {
            BATCHES.remove(parts[0]);
            JsonObject deleted = new JsonObject();
            deleted.addProperty("id", parts[0]);
            deleted.addProperty("type", "message_batch_deleted");
            send(exchange, 200, deleted.toString(), "application/json");
        } else {
            anthropicError(exchange, 404, "not_found_error", "no such path: " + method + " batches/" + rest);
        }
    }

    // ---------- replies ----------

    private static JsonObject errorBody(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject wrap = new JsonObject();
        wrap.addProperty("type", "error");
        wrap.add("error", error);
        return wrap;
    }

    private static void anthropicError(HttpExchange exchange, int status, String type, String message) throws IOException {
        send(exchange, status, errorBody(type, message).toString(), "application/json");
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("request-id", "req_" + UUID.randomUUID().toString().replace("-", ""));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
