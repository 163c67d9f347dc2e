/*
 * Starts a local model endpoint that expects the key "test-key" and offers the model "m", writes a
 * config pointing the game at it, logs in, and waits until the index is built and the engine
 * reports ONLINE. Reply is the listener each question is asked with: it collects status events and
 * the token count, and Reply.ask ticks the game until a final answer or an error arrives. The
 * tests are ordered because the first one counts every request body the endpoint has recorded,
 * while the second adds more requests and finally stops the endpoint.
 */
package com.sylavio.aiassistant.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.HostRunner;
import standin.ModelEndpoint;
import standin.TestGame;

/** Online answers, and the endpoint's own errors, as the chat window asks for them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineAnswersTest {
    @TempDir
    static Path dir;
    static ModelEndpoint endpoint;
    static HostRunner host;

    /** Records what the engine tells the window (AssistantScreen.submit's listener). */
    static final class Reply implements AssistantEngine.Listener {
        /**
         * Synchronized because the engine may report status from other threads while the test
         * thread reads the list after the wait.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        int tokens;
        /**
         * Volatile so that the tickUntil check on the test thread sees the value written by the
         * engine's callback.
         */
        volatile String done, error, fallback;

        public void onToken(String t) { tokens++; }
        public void onDone(String text) { done = text; }
        public void onStatus(String s) { events.add(s); }
        public void onReset() { events.add("reset"); }
        /**
         * Setting done to "" ends the wait in Reply.ask on failures too, while the error message
         * and the local fallback answer are kept apart for the test to check.
         */
        public void onError(String message, String local) { error = message; fallback = local; done = ""; }

        static Reply ask(HostRunner host, String question, List<String[]> history) throws Exception {
            Reply r = new Reply();
            AssistantEngine.ask(question, history, r);
            // Fails with the question in the message when no answer or error arrives within 20000
            // ms of ticking.
            assertTrue(TestGame.tickUntil(host, () -> r.done != null, 20_000), "no answer to " + question);
            return r;
        }
    }

    /** The config file a player writes to point the mod at a server. */
    static String config(String url, String key, String model) {
        // Builds a TOML file with an [ai] section for the URL, key and model and a [web] section
        // that turns off wiki lookups; the values are inserted as given, without escaping.
        return "[ai]\napiUrl = \"" + url + "\"\napiKey = \"" + key + "\"\nmodel = \"" + model
                + "\"\n[web]\nwikiLookup = false\n";
    }

    @BeforeAll
    static void start() throws Exception {
        endpoint = ModelEndpoint.start(0, "test-key", List.of("m"), 5000, 0);
        host = TestGame.start(dir, config(endpoint.baseUrl(), "test-key", "m"));
        TestGame.run(host, "login");
        // Both conditions are needed: answers need the built index, and ONLINE means the engine
        // has accepted the endpoint.
        assertTrue(TestGame.tickUntil(host, () -> ModKnowledgeIndex.INSTANCE.isBuilt()
                && AssistantEngine.state() == AssistantEngine.AiState.ONLINE, 10_000));
    }

    @AfterAll
    static void stop() {
        endpoint.stop();
    }

    @Test
    @Order(1)
    void streamsAnAnswerFromAPromptWithPackDataQuestsHistoryAndRules() throws Exception {
        List<String[]> history = List.of(new String[]{"user", "what is a brass gear?"},
                new String[]{"assistant", "A part from Brassworks Engineering."});
        // Mixed wording the local search can't resolve: the keyword pass runs first.
        Reply r = Reply.ask(host, "steam boiler, wie baut man das?", history);
        // Only one status event is expected, the keyword pass, before the streamed answer begins.
        assertEquals(List.of("Understanding your question"), r.events);
        assertTrue(r.tokens > 1, "streamed in pieces");
        assertTrue(r.done.startsWith("\u00a7lSteam Boiler\u00a7r comes from Brassworks Engineering"), r.done);

        List<String> bodies = endpoint.requests();
        // Exactly two bodies are recorded: the keyword pass, which asks for a JSON array, and then
        // the streamed chat request.
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0).contains("JSON array"), "keyword pass");
        JsonObject chat = JsonParser.parseString(bodies.get(1)).getAsJsonObject();
        assertTrue(chat.get("stream").getAsBoolean());
        JsonArray messages = chat.getAsJsonArray("messages");
        // Message 0 is the system prompt built from pack data, quests and rules; messages 1 and 2
        // are the history turns and message 3 is the question.
        String system = text(messages, 0);
        for (String part : List.of("- BEST: Steam Boiler (brassworks:steam_boiler) from Brassworks Engineering",
                "recipe (crafting): 5x Brass Gear, Furnace, 3x Iron Ingot", "NOTE: Search terms interpreted as: Steam Boiler",
                "[Steam Age] Full Steam Ahead", "Keep answers under about 120 words",
                "Reply in the same language the player writes in.")) {
            assertTrue(system.contains(part), part + " missing in:\n" + system);
        }
        assertTrue(!system.contains("Conversation topic so far"), "the keyword pass's first guess is no earlier topic");
        assertEquals(List.of("what is a brass gear?", "A part from Brassworks Engineering.",
                "steam boiler, wie baut man das?"), List.of(text(messages, 1), text(messages, 2), text(messages, 3)));
    }

    @Test
    @Order(2)
    void tooLargeRetriesCompactOnceAndOtherFailuresExplainAboveTheLocalAnswer() throws Exception {
        // Six long turns push the request over the endpoint's limit; the compact retry keeps two, cut short.
        List<String[]> history = new ArrayList<>();
        // Six alternating user and assistant turns of 700 characters each, 4200 characters in all,
        // are meant to push the request over the endpoint's size limit.
        for (int i = 0; i < 6; i++) history.add(new String[]{i % 2 == 0 ? "user" : "assistant", "x".repeat(700)});
        Reply r = Reply.ask(host, "how do I craft a piston?", history);
        // "reset" clears the partial reply before the single shortened retry is announced.
        assertEquals(List.of("reset", "Shortening the request"), r.events);
        assertTrue(r.done.startsWith("Here's how to make \u00a7lPiston\u00a7r"), r.done);

        // A model name the endpoint does not offer gives a model error, shown above the local
        // answer for the same question.
        AssistantEngine.setModel("gone-model");
        r = Reply.ask(host, "how do I craft a piston?", List.of());
        assertTrue(r.error.startsWith("Model 'gone-model' isn't available on Ollama"), r.error);
        assertTrue(r.fallback.startsWith("\u00a7lPiston\u00a7r"), r.fallback);

        // With the endpoint stopped the request cannot connect; this is the last ordered test, so
        // nothing after it needs the endpoint.
        endpoint.stop();
        r = Reply.ask(host, "how do I craft a piston?", List.of());
        assertTrue(r.error.startsWith("Couldn't reach Ollama ("), r.error);
        assertTrue(r.fallback.startsWith("\u00a7lPiston\u00a7r"), r.fallback);
    }

    private static String text(JsonArray messages, int i) {
        return messages.get(i).getAsJsonObject().get("content").getAsString();
    }
}
