package io.github.beltano.masthead.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.github.beltano.masthead.config.Settings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.YearMonth;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How each writer's failures surface: a refusal apart from every other failure, and the spend ledger's lock. */
class WriterErrorsTest {

    static final Duration WAIT = Duration.ofSeconds(30);

    @TempDir Path dir;

    @Test
    void openAiErrorAnswersFailOnceRetryOrRefuseAndAlwaysSettleTheLedger() throws Exception {
        // Each request takes the next "status retry-after body" answer; the request bodies are kept.
        ArrayDeque<String> answers = new ArrayDeque<>();
        List<String> asked = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] answer = answers.remove().split(" ", 3);
            byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
            if (!answer[1].equals("-")) exchange.getResponseHeaders().add("Retry-After", answer[1]);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Spend spend = new Spend(dir.resolve("spend.json"), 10, null);
        OpenAiCompatibleWriter writer = new OpenAiCompatibleWriter(new Settings.OpenAi("http://127.0.0.1:"
                + server.getAddress().getPort() + "/v1", "m", "", "sk-secret", "", 0, 0, "{}"), null, spend);
        try {
            // A 4xx fails at once, with the server's message and never the key.
            answers.add("401 - {\"error\":{\"message\":\"bad key sk-secret\"}}");
            assertEquals("AI server: HTTP 401: bad key [key]",
                    assertThrows(IOException.class, () -> writer.write("s", "u", WAIT)).getMessage());
            assertEquals(1, asked.size());
            // A 5xx is tried four times, waiting the server's Retry-After between.
            for (int i = 0; i < 4; i++) answers.add("503 0.01 {\"error\":\"busy\"}");
            assertEquals("AI server failed after 4 attempts: HTTP 503: busy",
                    assertThrows(IOException.class, () -> writer.write("s", "u", WAIT)).getMessage());
            assertEquals(5, asked.size());
            // A 400 naming max_completion_tokens is sent again with that field, without using up an attempt.
            answers.add("400 - {\"error\":{\"message\":\"use max_completion_tokens\"}}");
            for (int i = 0; i < 3; i++) answers.add("503 0.01 {}");
            answers.add("200 - " + reply("\"content\":\"<h2>Hi</h2>\"", "stop"));
            assertEquals("<h2>Hi</h2>", writer.write("s", "u", WAIT));
            assertTrue(asked.get(9).contains("\"max_completion_tokens\":16000") && !asked.get(9).contains("\"max_tokens\""));
            // A refusal or a filtered reply is a RefusalException; a cut-off reply an ordinary failure.
            answers.add("200 - " + reply("\"content\":\"\",\"refusal\":\"I can't\"", "stop"));
            assertEquals("refusal", assertThrows(RefusalException.class, () -> writer.write("s", "u", WAIT)).category());
            answers.add("200 - " + reply("\"content\":\"x\"", "content_filter"));
            assertEquals("content_filter", assertThrows(RefusalException.class, () -> writer.write("s", "u", WAIT)).category());
            answers.add("200 - " + reply("\"content\":\"<h2>Hi\"", "length"));
            assertThrows(IOException.class, () -> writer.write("s", "u", WAIT));
            answers.add("200 - {\"choices\":[]}");
            assertEquals("reply had no choices", assertThrows(IOException.class, () -> writer.write("s", "u", WAIT)).getMessage());
            // Every answer settled its request: paid AI is not locked.
            assertNull(spend.locked());
        } finally {
            server.stop(0);
            writer.close();
        }
    }

    static String reply(String message, String finish) {
        return "{\"choices\":[{\"message\":{" + message + "},\"finish_reason\":\"" + finish + "\"}]}";
    }

    @Test
    void commandAndExchangeFailuresAreErrorsThatLeaveNothingBehind() throws Exception {
        Path log = dir.resolve("writer-stderr.log");
        // A non-zero exit fails with its code and its stderr is logged.
        CommandWriter failing = new CommandWriter(List.of("bash", "-c", "cat >/dev/null; echo no model >&2; exit 3"), log);
        assertTrue(assertThrows(IOException.class, () -> failing.write("s", "u", WAIT)).getMessage()
                .startsWith("writer command exited with code 3"));
        assertTrue(Files.readString(log).matches("(?s)=== \\S+ bash exit=3\nno model\n\n"), Files.readString(log));
        // A command past its timeout is killed, not waited for; printing nothing is a failure too.
        long start = System.nanoTime();
        assertThrows(TimeoutException.class, () -> new CommandWriter(List.of("sleep", "60"), null)
                .write("s", "u", Duration.ofMillis(300)));
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(8).toNanos());
        assertThrows(IOException.class, () -> new CommandWriter(List.of("true"), null).write("s", "u", WAIT));

        // The exchange: no answer in time, or the helper's .err; no file of the request stays.
        Path ai = dir.resolve("ai");
        ExchangeWriter exchange = new ExchangeWriter(ai, Duration.ofMillis(20));
        assertThrows(TimeoutException.class, () -> exchange.write("s", "u", Duration.ofMillis(200)));
        Thread helper = Thread.ofVirtual().start(() -> {
            try {
                List<Path> requests = List.of();
                while (requests.isEmpty()) try (var listed = Files.list(ai.resolve("requests"))) { requests = listed.toList(); }
                Files.writeString(ai.resolve("responses").resolve(requests.get(0).getFileName().toString()
                        .replace(".txt", ".err")), "model unavailable\n");
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        assertEquals("exchange helper reported a failure: model unavailable",
                assertThrows(IOException.class, () -> exchange.write("s", "u", WAIT)).getMessage());
        helper.join();
        for (String folder : new String[] {"requests", "responses"})
            try (var left = Files.list(ai.resolve(folder))) { assertEquals(List.of(), left.toList()); }
    }

    @Test
    void spendLedgerLocksOnAnUnsettledRequestRefusesPastTheBudgetAndStartsAfreshEachMonth() throws Exception {
        Path file = dir.resolve("data").resolve("spend.json");
        List<String> alerts = new ArrayList<>();
        Spend spend = new Spend(file, 1.0, alerts::add);
        // A check not yet settled by add keeps paid AI off, also after a restart.
        spend.check();
        assertTrue(assertThrows(IOException.class, new Spend(file, 1.0, null)::check).getMessage().contains("unsettled request"));
        assertNotNull(spend.locked());
        // A bad cost is refused and the lock stays.
        assertThrows(IOException.class, () -> spend.add(Double.NaN));
        assertNotNull(spend.locked());
        spend.add(1.25);
        assertNull(spend.locked());
        // Spent: every check refuses, the owner is told once.
        for (int i = 0; i < 2; i++)
            assertEquals("monthly AI budget reached ($1.25 of $1.00)", assertThrows(IOException.class, spend::check).getMessage());
        assertEquals(1, alerts.size());
        // Last month's spend is gone; last month's unsettled request is not.
        String lastMonth = YearMonth.now().minusMonths(1).toString();
        Files.writeString(file, "{\"month\":\"" + lastMonth + "\",\"usd\":5.0,\"alerted\":\"" + lastMonth + "\"}");
        spend.check();
        spend.add(0.5);
        assertTrue(Files.readString(file).contains("\"usd\":0.5"), Files.readString(file));
        Files.writeString(file, "{\"month\":\"" + lastMonth + "\",\"usd\":0.0,\"pending\":true}");
        assertThrows(IOException.class, spend::check);
        // A ledger that can't be read is never a fresh zero.
        Files.writeString(file, "{\"month\":\"" + lastMonth + "\"}");
        assertTrue(assertThrows(IOException.class, spend::check).getMessage().contains("can't be read"));
        assertNotNull(spend.locked());
        assertTrue(spend.low());
    }
}
