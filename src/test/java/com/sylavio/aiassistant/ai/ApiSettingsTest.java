package com.sylavio.aiassistant.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumingThat;

import com.sylavio.aiassistant.ai.AssistantEngine.AiState;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

/** The API key and the model, through the calls the Settings panel makes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiSettingsTest {
    static final String KEY = "test-key-0123456789";
    @TempDir
    static Path dir;
    static ModelEndpoint endpoint;
    static HostRunner host;

    @BeforeAll
    static void start() throws Exception {
        endpoint = ModelEndpoint.start(0, KEY,
                List.of("openai/gpt-oss-120b", "whisper-large-v3", "llama-3.3-70b-versatile", "playai-tts"), 0, 0);
        // The saved model is an older short id of one the endpoint lists.
        host = TestGame.start(dir, OnlineAnswersTest.config(endpoint.baseUrl(), KEY, "gpt-oss-120b"));
        TestGame.run(host, "login");
        assertTrue(TestGame.tickUntil(host, () -> AssistantEngine.state() == AiState.ONLINE, 10_000));
    }

    @AfterAll
    static void stop() {
        endpoint.stop();
    }

    static String config() throws Exception {
        return Files.readString(dir.resolve("config/aiassistant-client.toml"));
    }

    @Test
    @Order(1)
    void savedModelIsReconciledAndThePickerListsChatModelsAndSavesTheChoice() throws Exception {
        assertEquals("openai/gpt-oss-120b", AssistantEngine.modelName());
        assertEquals("Model 'gpt-oss-120b' isn't available \u2014 switched to gpt-oss-120b", AssistantEngine.statusNote());
        assertTrue(config().contains("model = \"openai/gpt-oss-120b\""), config());

        // Speech models are left out (recommended-first needs a provider's host: see LlmRulesTest).
        assertEquals(List.of("llama-3.3-70b-versatile", "openai/gpt-oss-120b"),
                AssistantEngine.fetchModels().get(10, TimeUnit.SECONDS));
        AssistantEngine.setModel("llama-3.3-70b-versatile");
        assertNull(AssistantEngine.statusNote());
        assertTrue(config().contains("model = \"llama-3.3-70b-versatile\""), config());
    }

    @Test
    @Order(2)
    void keyIsCheckedSavedMaskedDetectedByPrefixAndRemoved() throws Exception {
        AssistantEngine.setApiKey("wrong-key");
        assertTrue(TestGame.tickUntil(host, () -> AssistantEngine.statusNote() != null, 10_000));
        assertEquals("Ollama rejected this API key", AssistantEngine.statusNote());
        assertEquals(AiState.SEARCH, AssistantEngine.state());

        AssistantEngine.setApiKey(KEY);
        assertTrue(TestGame.tickUntil(host, () -> AssistantEngine.state() == AiState.ONLINE, 10_000));
        assertTrue(config().contains("apiKey = \"" + KEY + "\""), config());
        assertEquals("test\u2022\u2022\u2022\u2022\u2022\u20226789", AssistantEngine.maskedKey());

        // A key saved while the local server probe (started with no key) waits: the probe's end
        // leaves the checked key's endpoint in place (a listener that never answers holds the probe).
        boolean free;
        try (ServerSocket silent = new ServerSocket(11434)) {
            free = true;
            AssistantEngine.setApiKey("");
            AssistantEngine.setApiKey(KEY);
            assertTrue(TestGame.tickUntil(host, () -> AssistantEngine.state() == AiState.ONLINE, 10_000));
            assertFalse(TestGame.tickUntil(host, () -> AssistantEngine.state() != AiState.ONLINE, 3_000));
            assertEquals(endpoint.baseUrl(), AssistantEngine.activeBase());
        } catch (java.net.BindException e) {
            free = false;
        }

        // A Groq key brings Groq's URL and default model (its check goes to Groq and is not waited on).
        AssistantEngine.setApiKey("gsk_" + "a".repeat(48));
        assertTrue(config().contains("apiUrl = \"https://api.groq.com/openai/v1\""), config());
        assertTrue(config().contains("model = \"openai/gpt-oss-120b\""), config());

        // Removing the key: the local Ollama is looked for (the stand-in on 11434 when that port is free).
        ModelEndpoint ollama = free ? ModelEndpoint.start(11434, null, List.of("qwen3:4b"), 0, 0) : null;
        try {
            AssistantEngine.setApiKey("");
            assertTrue(config().contains("apiKey = \"\""), config());
            assertEquals("", AssistantEngine.maskedKey());
            assumingThat(free, () -> {
                assertTrue(TestGame.tickUntil(host, () -> AssistantEngine.state() == AiState.ONLINE, 10_000));
                assertEquals("Ollama", AssistantEngine.providerName());
                // The saved Groq default is not kept: the local server's first model is used.
                assertEquals("qwen3:4b", AssistantEngine.modelName());
            });
        } finally {
            if (ollama != null) ollama.stop();
        }
    }
}
