/*
 * Runs a loopback HTTP server on a free port whose /models path always lists "m" and whose other
 * requests each take the next scripted reply (status, optional Retry-After, body) from a queue.
 * The game is booted with a config pointing at that server and waits for the index and the ONLINE
 * state before any question is asked. A queued 429 followed by a streamed answer checks the
 * countdown and the single retry; then each queued failure must produce its explanation with the
 * local answer under it. A chat request arriving with the queue empty makes remove() throw, so
 * every request a test triggers must be queued beforehand.
 */
package com.sylavio.aiassistant.ai;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sylavio.aiassistant.ai.OnlineAnswersTest.Reply;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HostRunner;
import standin.TestGame;

/** Provider failures the endpoint stand-in does not make, from a server that answers as scripted. */
class OnlineFailuresTest {
    /**
     * An instance field, so each test gets its own fresh game directory.
     */
    @TempDir
    Path dir;

    /** Chat replies in order: status, Retry-After (or null), body. /models always lists "m". */
    final Queue<String[]> replies = new ConcurrentLinkedQueue<>();

    @Test
    void rateLimitCountsDownThenRetriesAndOtherErrorsExplainAboveTheLocalAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The request body is read in full before the reply is sent.
            ex.getRequestBody().readAllBytes();
            String[] r = ex.getRequestURI().getPath().endsWith("/models")
                    ? new String[]{"200", null, "{\"data\":[{\"id\":\"m\"}]}"} : replies.remove();
            if (r[1] != null) ex.getResponseHeaders().add("Retry-After", r[1]);
            byte[] body = r[2].getBytes(UTF_8);
            // The length passed is the UTF-8 byte count of the body, so the response carries an
            // exact Content-Length.
            ex.sendResponseHeaders(Integer.parseInt(r[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            HostRunner host = TestGame.start(dir, OnlineAnswersTest.config(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/v1", "k", "m"));
            TestGame.run(host, "login");
            assertTrue(TestGame.tickUntil(host, () -> ModKnowledgeIndex.INSTANCE.isBuilt()
                    && AssistantEngine.state() == AssistantEngine.AiState.ONLINE, 10_000));

            // 429 with Retry-After: a countdown in the status line, then one retry that answers.
            replies.add(new String[]{"429", "1", "{\"error\":{\"message\":\"Rate limit reached\"}}"});
            replies.add(new String[]{"200", null, "data: {\"choices\":[{\"delta\":{\"content\":\"Use a \"}}]}\n\n"
                    + "data: {\"choices\":[{\"delta\":{\"content\":\"**Piston**.\"}}]}\n\ndata: [DONE]\n\n"});
            Reply r = Reply.ask(host, "how do I craft a piston?", List.of());
            // The partial reply is reset, a one-second countdown is shown, and "Retrying" is
            // reported before the answer streams in.
            assertEquals(List.of("reset", "Ollama rate limit \u2014 retrying in 1s", "Retrying"), r.events);
            // The streamed "**Piston**" is rendered as bold formatting codes in the final text.
            assertEquals("Use a \u00a7lPiston\u00a7r.", r.done);

            // Each failure: its explanation, with the local answer under it.
            String[][] cases = {
                    {"401", "{\"error\":{\"message\":\"Invalid API Key\"}}", "Ollama rejected the API key."},
                    {"402", "{\"error\":{\"message\":\"Insufficient credits\"}}", "This model needs paid credits on Ollama."},
                    {"503", "Service Unavailable", "Ollama is having trouble right now (HTTP 503)."},
                    {"200", "data: [DONE]\n\n", "The model returned an empty answer."}};
            for (String[] c : cases) {
                replies.add(new String[]{c[0], null, c[1]});
                r = Reply.ask(host, "how do I craft a piston?", List.of());
                assertTrue(r.error.startsWith(c[2]), c[0] + ": " + r.error);
                assertTrue(r.fallback.startsWith("\u00a7lPiston\u00a7r"), r.fallback);
            }
        } finally {
            // Stops the server with no grace delay, even when an assertion has failed.
            server.stop(0);
        }
    }
}
