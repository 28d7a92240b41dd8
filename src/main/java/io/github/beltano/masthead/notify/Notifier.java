package io.github.beltano.masthead.notify;

import com.google.gson.JsonObject;

import io.github.beltano.masthead.config.Settings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

/**
 * Pushes to the owner's ntfy topic and Discord webhook. The addresses are secrets: no log line
 * names them, only the channel and what went wrong.
 */
public final class Notifier implements Push {

    /** Discord refuses a message longer than this. */
    static final int DISCORD_MAX = 2000;

    private final Settings.Alerts alerts;
    private final Logger log;

    public Notifier(Settings.Alerts alerts, Logger log) {
        this.alerts = alerts;
        this.log = log;
    }

    @Override
    public boolean hasNtfy() { return alerts.ntfyOk(); }

    @Override
    public boolean hasDiscord() { return alerts.discordOk(); }

    @Override
    public boolean send(String title, String body, String priority, List<String> tags) {
        boolean sent = false;
        // The client is built per send, as a Notifier is built per use and never kept.
        try (HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
            if (hasNtfy()) {
                // ntfy takes the message as the body and the rest as headers; a header can carry
                // only plain ASCII, so any other title goes as an RFC 2047 encoded word.
                HttpRequest.Builder request = request(Settings.usableUrl(alerts.ntfyUrl()), "text/plain; charset=utf-8", body)
                        .header("Title", title.matches("[\\x20-\\x7e]*") ? title
                                : "=?UTF-8?B?" + Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)) + "?=")
                        .header("Priority", priority)
                        .header("Tags", String.join(",", tags));
                sent |= post(http, "ntfy", request);
            }
            if (hasDiscord()) {
                String content = "**" + title + "**\n" + body;
                JsonObject message = new JsonObject();
                message.addProperty("content", content.length() > DISCORD_MAX ? content.substring(0, DISCORD_MAX) : content);
                sent |= post(http, "Discord", request(Settings.usableUrl(alerts.discordWebhook()), "application/json", message.toString()));
            }
        } catch (RuntimeException e) {
            log.warning("Alert push failed (" + e.getClass().getSimpleName() + ")");
        }
        return sent;
    }

    private static HttpRequest.Builder request(String url, String type, String body) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    }

    /** One channel's post; a failure is logged with the channel's name and never the address. */
    private boolean post(HttpClient http, String channel, HttpRequest.Builder request) {
        try {
            int status = http.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status / 100 == 2) return true;
            log.warning(channel + " push failed: HTTP " + status);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warning(channel + " push interrupted");
        } catch (Exception e) {
            log.warning(channel + " push failed (" + e.getClass().getSimpleName() + ")");
        }
        return false;
    }
}
