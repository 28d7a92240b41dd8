package io.github.beltano.masthead.writer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.beltano.masthead.config.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Writes through any server that speaks the OpenAI chat-completions API.
 *
 * <p>The token limit is sent as {@code max_tokens}; when a server answers 400 and names
 * {@code max_completion_tokens}, the request is repeated once with that field instead. The
 * switch is per request and not remembered.
 *
 * <p>Spend is recorded with {@link Spend}: the server's reported cost where it gives one,
 * otherwise the token counts at the configured prices. A local server with no prices is free.
 */
public final class OpenAiCompatibleWriter implements Writer {

    /** The most the server may write per reply. */
    static final long MAX_TOKENS = 16000;
    /**
     * Counts real sends; the one switch to max_completion_tokens is not counted.
     */
    static final int MAX_ATTEMPTS = 4;
    /**
     * 204,800 bytes; the body read stops one byte past this so an oversized reply can be detected.
     */
    static final int MAX_REPLY = 200 * 1024;
    static final String ENV = "MASTHEAD_AI_KEY";

    private static final String PREFIX = "writer.openai-compatible.";

    private final Settings.OpenAi cfg;
    private final Logger log;
    private final Spend spend;
    /**
     * Built on first use by client() and dropped by close().
     */
    private HttpClient http;
    /**
     * The warning about uncounted spend is given at most once per instance.
     */
    private boolean warnedUncounted;

    /** {@code spend} may be null, in which case nothing is counted. */
    public OpenAiCompatibleWriter(Settings.OpenAi cfg, Logger log, Spend spend) {
        this.cfg = cfg;
        this.log = log;
        this.spend = spend;
    }

    @Override
    public String name() {
        String host;
        // A base URL that cannot be parsed shows as "?".
        try { host = URI.create(cfg.baseUrl()).getHost(); }
        catch (RuntimeException e) { host = "?"; }
        return "openai-compatible (" + host + ", " + cfg.model() + ")";
    }

    @Override
    public String write(String system, String user, Duration timeout) throws Exception {
        if (cfg.baseUrl().isBlank() || cfg.model().isBlank())
            throw new IllegalStateException("writer.openai-compatible.base-url and writer.openai-compatible.model must both be set");
        // Trailing slashes are dropped, so ".../v1/" and ".../v1" both end in
        // "/v1/chat/completions".
        URI uri = URI.create(cfg.baseUrl().replaceAll("/+$", "") + "/chat/completions");
        // The key goes out as an Authorization header, so plain HTTP is allowed only to this
        // machine or the LAN.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                && !("http".equalsIgnoreCase(uri.getScheme()) && nearby(uri.getHost())))
            throw new IOException(PREFIX + "base-url must use https:// unless the server is on this machine or your LAN");

        // The key may be empty; then no Authorization header is sent.
        String key = Writer.apiKey(cfg.apiKeyFile(), ENV, cfg.apiKey(), PREFIX, log);
        String maxField = "max_tokens";
        // One deadline covers every attempt, every body read and every backoff.
        long deadline = System.nanoTime() + timeout.toNanos();

        // The loop ends only by returning a reply or by throwing.
        for (int attempt = 1; ; attempt++) {
            long remaining = deadline - System.nanoTime();
            // With under a second left, no further request is sent.
            if (remaining < Duration.ofSeconds(1).toNanos())
                throw new TimeoutException("AI server: out of time after " + (attempt - 1) + " attempt(s)");

            // The body is rebuilt each attempt because the token field name may have changed.
            HttpRequest.Builder req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofNanos(remaining))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body(system, user, maxField).toString(), StandardCharsets.UTF_8));
            try {
                // header() rejects characters not allowed in a header value; the message below
                // leaves the key out.
                if (!key.isEmpty()) req.header("Authorization", "Bearer " + key);
            } catch (IllegalArgumentException invalidHeaderValue) {
                // The key holds a character not allowed in a header; it is not named, as it comes from the secret.
                throw new IOException(PREFIX + "API key can't be sent (unexpected character)");
            }

            long retryMs = -1; // the server's own Retry-After, in ms (-1 when it gave none or we never got that far)
            HttpResponse<InputStream> raw = null; // hoisted so the spend arithmetic below sees how far the request got
            String error;       // non-null = failed, and why
            byte[] body = null; // set when there WAS a response to read
            HttpRequest httpRequest = req.build();
            HttpClient httpClient = client();
            // Checked before every send, retries included.
            if (spend != null) spend.check();
            try {
                raw = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
                body = readBody(raw.body(), deadline); // bounded read, in size and time
                error = null;
            } catch (InterruptedException interrupted) {
                settleFree();
                throw interrupted;
            } catch (IOException transportFailed) {
                error = transportFailed.getClass().getSimpleName()
                    + (transportFailed.getMessage() == null ? "" : ": " + scrub(transportFailed.getMessage(), key));
                // Charge nothing when the request was never sent, got a non-200 answer, or went to a
                // free local server; otherwise charge the worst case.
                if (spend != null) {
                    // raw is set only once send returned, so a failure while reading a 200 body is
                    // charged the worst case.
                    if (AnthropicWriter.notSent(transportFailed) || (raw != null && raw.statusCode() != 200) || freeLocal()) spend.addPaid(0, log);
                    else if (worstCase(system, user) > 0) spend.addPaid(worstCase(system, user), log);
                }
            }
            // No error means a body was read.
            if (error == null) {
                // Only a body truncated at MAX_REPLY + 1 bytes can exceed the cap.
                if (body.length > MAX_REPLY) {
                    settleFree();
                    throw new IOException("AI server: reply over " + (MAX_REPLY / 1024) + " KB; refused");
                }
                String resp = new String(body, StandardCharsets.UTF_8);
                // Only 200 counts as success; any other status, 2xx included, goes the error
                // route.
                if (raw.statusCode() == 200) return extract(resp);
                // An error answer costs nothing.
                if (spend != null) spend.addPaid(0, log);
                error = scrub("HTTP " + raw.statusCode() + errorMessage(resp), key);
                // Happens at most once, since maxField is no longer max_tokens afterwards.
                if (raw.statusCode() == 400 && "max_tokens".equals(maxField)
                        && resp.contains("max_completion_tokens")) {
                    maxField = "max_completion_tokens";
                    // Offsets the loop's increment, so the repeat keeps the same attempt number.
                    attempt--; // the switch does not use up an attempt
                    continue;
                }
                // Anything else, such as 400, 401 or 404, fails at once.
                boolean retryable = raw.statusCode() == 408 || raw.statusCode() == 409
                    || raw.statusCode() == 429 || raw.statusCode() >= 500;
                if (!retryable) throw new IOException("AI server: " + error);
                // A Retry-After in HTTP-date form yields -1, and the default backoff is used.
                retryMs = raw.headers().firstValue("retry-after").map(OpenAiCompatibleWriter::seconds).orElse(-1L);
            }
            // Transport failures arrive here too, with retryMs still -1.
            if (attempt >= MAX_ATTEMPTS)
                throw new IOException("AI server failed after " + attempt + " attempts: " + error);

            // Back off: the server's Retry-After (at most 60 s), else 5 s growing fourfold per
            // attempt; give up when that would leave under 5 s.
            long backoff = retryMs > 0 ? Math.min(retryMs, 60_000) : 5_000 * (1L << (2 * attempt - 2));
            long reserve = 5_000;
            // Without a Retry-After the waits are 5 s, 20 s, then 80 s. A Retry-After of zero or
            // less also falls back to these.
            if (backoff * 1_000_000 >= deadline - System.nanoTime() - reserve * 1_000_000)
                throw new IOException("AI server failed and no time left to retry: " + error);
            if (log != null) log.warning("AI server: " + error + " - retrying in " + (backoff / 1000) + "s (attempt "
                + (attempt + 1) + "/" + MAX_ATTEMPTS + ")");
            Thread.sleep(backoff);
        }
    }

    /**
     * Read at most one byte past the cap, on a virtual thread, so a server that trickles the
     * body cannot outlast the deadline. The stream is closed once we stop waiting, which
     * unblocks the reader.
     */
    static byte[] readBody(InputStream stream, long deadline) throws IOException, InterruptedException {
        CompletableFuture<byte[]> read = new CompletableFuture<>();
        Thread reader = Thread.ofVirtual().start(() -> {
            // The extra byte is what lets the caller see an over-cap reply.
            try { read.complete(stream.readNBytes(MAX_REPLY + 1)); }
            catch (Throwable t) { read.completeExceptionally(t); }
        });
        // Closing the stream on every exit is what ends a read still in progress.
        try (stream) {
            // Once the deadline has passed, the wait is zero and only a finished read is returned.
            return read.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException late) {
            reader.interrupt();
            // HttpTimeoutException is an IOException.
            throw new HttpTimeoutException("reply body not finished in time");
        } catch (ExecutionException failed) {
            // IOExceptions pass through unwrapped; any other cause is wrapped in one.
            throw failed.getCause() instanceof IOException io ? io : new IOException(failed.getCause());
        }
    }

    /** The request body: the configured extra body, with the fields this writer owns set by it. */
    JsonObject body(String system, String user, String maxField) {
        // Parsed fresh each call. Extra body text that is not a JSON object throws here and fails
        // the write.
        JsonObject out = JsonParser.parseString(cfg.extraBody() == null || cfg.extraBody().isBlank()
            ? "{}" : cfg.extraBody()).getAsJsonObject();
        // Both token fields are removed, so only maxField is sent and the extra body cannot
        // override what this writer sets.
        for (String owned : new String[] { "model", "messages", "stream", "max_tokens", "max_completion_tokens" })
            out.remove(owned);
        out.addProperty("model", cfg.model());
        JsonArray messages = new JsonArray();
        // A blank system prompt is left out; a user message is always sent, null becoming "".
        if (system != null && !system.isBlank()) messages.add(msg("system", system));
        messages.add(msg("user", user == null ? "" : user));
        out.add("messages", messages);
        out.addProperty(maxField, MAX_TOKENS);
        // Left out when blank.
        if (!cfg.reasoningEffort().isBlank()) out.addProperty("reasoning_effort", cfg.reasoningEffort());
        return out;
    }

    private static JsonObject msg(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    /** The first choice's text, or the REASON it produced none. */
    String extract(String resp) throws Exception {
        JsonObject root;
        String finish;
        String text;
        String refusal;
        try {
            root = JsonParser.parseString(resp).getAsJsonObject();
            var choices = root.getAsJsonArray("choices");
            // This IOException is not a RuntimeException, so it settles a free local call itself.
            if (choices == null || choices.isEmpty()) { settleFree(); throw new IOException("reply had no choices"); }
            JsonObject choice = choices.get(0).getAsJsonObject();
            // A missing finish_reason reads as "", so the comparisons below never meet null.
            finish = str(choice.get("finish_reason"));
            var message = choice.getAsJsonObject("message");
            text = message == null ? "" : str(message.get("content"));
            refusal = message == null ? "" : str(message.get("refusal"));
        } catch (RuntimeException schemaDrift) {
            // A reply that is not the expected JSON: settle a free local call and fail.
            settleFree();
            throw new IOException("reply was not the expected JSON (" + schemaDrift.getClass().getSimpleName() + ")");
        }
        double cost = cost(root.get("usage")); // read ONCE: the ledger, and the log line below, must not disagree
        if (spend != null) spend.addPaid(cost, log); // settled on the reply, whichever way the text goes
        // Warn once when a budget is on but this server's spend can't be counted.
        if (!warnedUncounted && uncounted(root.get("usage"))) {
            warnedUncounted = true;
            if (log != null) log.warning(PREFIX + "price-per-million-input/output are 0 and this server reports no cost, so writer.monthly-budget-usd can't count its spend. Set the prices (OpenRouter reports the cost itself), or rely on your provider's spend limit.");
        }
        // The reason decides the outcome; it is never printed.
        if (!refusal.isBlank()) throw new RefusalException("refusal");
        if (finish.equals("content_filter")) throw new RefusalException("content_filter");
        if (finish.equals("length"))
            throw new IOException("AI server: reply cut off at the length limit (" + MAX_TOKENS + " tokens)");

        // Strip a leading run of <think> blocks; a reply with nothing else (or an unclosed one) has no text.
        String answer = text.replaceFirst("^(\\s*<think>[\\s\\S]*?</think>)+\\s*", "");
        // "<think>a</think>Hi" gives "Hi". An unclosed "<think>a" is left as it is and fails here.
        if (answer.isBlank() || answer.stripLeading().startsWith("<think>"))
            throw new IOException("AI server: reply had no text (finish_reason " + finish + ")");
        if (log != null) log.info("AI server: " + cfg.model() + " finish=" + finish
            + String.format(Locale.ROOT, " cost=$%.4f", cost));
        return answer;
    }

    /** The priciest this call could be: the prompt's characters at the input rate, and {@link #MAX_TOKENS} at the output rate. */
    double worstCase(String system, String user) {
        // Characters stand in for tokens. With 4,000 characters at $1 in and $4 out per million:
        // (4,000 + 64,000) / 1,000,000 = $0.068.
        long inChars = (system == null ? 0 : system.length())
            + (user == null ? 0 : user.length());
        return (inChars * cfg.pricePerMillionInput() + (double) MAX_TOKENS * cfg.pricePerMillionOutput()) / 1_000_000;
    }

    /**
     * The cost the server reports in {@code usage.cost}, else the token counts at the configured
     * prices; 0 when the usage can't be read.
     */
    double cost(JsonElement usage) {
        // A missing, null or non-object usage costs 0.
        if (!(usage instanceof JsonObject u)) return 0;
        try {
            // A reported cost takes precedence over the prices; a negative one counts as 0.
            if (u.has("cost") && u.get("cost").isJsonPrimitive())
                return Math.max(0, u.get("cost").getAsDouble());
            long in = u.has("prompt_tokens") ? u.get("prompt_tokens").getAsLong() : 0;
            long out = u.has("completion_tokens") ? u.get("completion_tokens").getAsLong() : 0;
            // With 1,000 prompt and 500 completion tokens at $2 and $8 per million: (2,000 +
            // 4,000) / 1,000,000 = $0.006.
            return (in * cfg.pricePerMillionInput() + out * cfg.pricePerMillionOutput()) / 1_000_000;
        } catch (RuntimeException garbled) { return 0; }
    }

    /** A budget is on, yet no prices are set, the server reports no cost, and it isn't a free local server. */
    boolean uncounted(JsonElement usage) {
        // Without a budget in force there is nothing to warn about.
        if (spend == null || !spend.on()) return false;
        if (cfg.pricePerMillionInput() > 0 || cfg.pricePerMillionOutput() > 0) return false;
        if (usage instanceof JsonObject u && u.has("cost") && u.get("cost").isJsonPrimitive()) return false;
        return !freeLocal();
    }

    /** Settles a failed call at zero when it went to a free local server. */
    private void settleFree() {
        // A failed call to a priced or remote server is not settled here.
        if (spend != null && freeLocal()) spend.addPaid(0, log);
    }

    /** No prices are set and the server is on this machine or the LAN. */
    boolean freeLocal() {
        // Any configured price means the server is not treated as free.
        if (cfg.pricePerMillionInput() > 0 || cfg.pricePerMillionOutput() > 0) return false;
        // Resolves the host on every call; a name that does not resolve is not free.
        try { return nearby(URI.create(cfg.baseUrl()).getHost()); }
        catch (IOException | RuntimeException unresolvable) { return false; }
    }

    /** Whether every address of the host is loopback, site-local, link-local or IPv6 unique-local (fc00::/7). */
    static boolean nearby(String host) throws IOException {
        // A base URL with no host is never nearby.
        if (host == null) return false;
        for (InetAddress addr : InetAddress.getAllByName(host)) {
            // fc00::/7 means the first byte's top seven bits are 1111110, so masking with 0xfe
            // leaves 0xfc.
            boolean ula = addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc;
            // A single public address among several makes the whole host not nearby.
            if (!addr.isLoopbackAddress() && !addr.isSiteLocalAddress()
                    && !addr.isLinkLocalAddress() && !ula) return false;
        }
        return true;
    }

    /**
     * One client is shared by all attempts; synchronized so concurrent first calls build only one.
     */
    private synchronized HttpClient client() {
        if (http == null)
            // Never follow redirects: the key rides in the Authorization header.
            http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(30)).build();
        return http;
    }

    /** The server's {@code error.message} (or the raw reply), on one line and at most 200 chars. */
    private static String errorMessage(String resp) {
        String msg;
        try {
            JsonElement err = JsonParser.parseString(resp).getAsJsonObject().get("error");
            // Accepts an error object with a message or a bare string; any other shape gives "".
            msg = err instanceof JsonObject o ? str(o.get("message")) : str(err);
        } catch (RuntimeException notJson) { msg = resp; }
        // Line breaks and tabs become single spaces, keeping the message on one log line.
        msg = msg.replaceAll("[\\r\\n\\t]+", " ").strip();
        if (msg.isEmpty()) return "";
        // Over 200 characters, only the first 200 are kept.
        return ": " + (msg.length() > 200 ? msg.substring(0, 200) : msg);
    }

    /** The key is sent as a header, so no message may leave with it in the text. */
    private static String scrub(String message, String key) { return key.isEmpty() ? message : message.replace(key, "[key]"); }

    private static String str(JsonElement e) {
        // Objects, arrays and JSON null all read as "".
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    /** A Retry-After given as delta-seconds, in ms; -1 when it is not a number. */
    private static long seconds(String retryHeader) {
        // "2.5" gives 2,500 ms. A negative number passes through but is then treated as no
        // Retry-After.
        try { return (long) (Double.parseDouble(retryHeader.strip()) * 1000); }
        catch (RuntimeException notDelta) { return -1; }
    }

    @Override
    public synchronized void close() {
        // A later write builds a new client.
        if (http != null) { http.close(); http = null; }
    }
}
