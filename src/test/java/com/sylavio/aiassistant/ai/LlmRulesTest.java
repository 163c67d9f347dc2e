package com.sylavio.aiassistant.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylavio.aiassistant.ai.LlmClient.ApiException;

import java.net.http.HttpHeaders;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import standin.ModelEndpoint;

/** The rules that online answers, their failures, the API key and the model rest on. */
class LlmRulesTest {
    static final String GROQ = Providers.GROQ.baseUrl(), GEMINI = Providers.GEMINI.baseUrl(),
            OPENROUTER = Providers.OPENROUTER.baseUrl(), LOCAL = "http://127.0.0.1:8089/v1";

    static HttpHeaders headers(Map<String, List<String>> map) {
        return HttpHeaders.of(map, (a, b) -> true);
    }

    @Test
    void errorBodiesAreNormalizedWithTheirRetryDelayAndKind() {
        String limited = "{\"error\":{\"message\":\"Rate limit reached. Please try again in 2m59s.\",\"code\":\"rate_limit_exceeded\"}}";
        ApiException e = LlmClient.error(429, limited, headers(Map.of()));
        assertEquals("rate_limit_exceeded", e.code);
        assertEquals(179.0, e.retryAfterSeconds, 1e-9);
        assertTrue(e.isRateLimit() && !e.isTooLarge());
        // A numeric Retry-After header wins over the hint in the message.
        assertEquals(7.0, LlmClient.error(429, limited, headers(Map.of("Retry-After", List.of("7")))).retryAfterSeconds);
        // {"error":"..."} and a millisecond hint.
        e = LlmClient.error(429, "{\"error\":\"Slow down, try again in 320ms\"}", null);
        assertEquals("Slow down, try again in 320ms", e.getMessage());
        assertEquals(0.32, e.retryAfterSeconds, 1e-9);
        // An array body (Gemini): the first entry, with "status" as the code; its message means a bad key.
        e = LlmClient.error(400, "[{\"error\":{\"message\":\"API key not valid. Please pass a valid API key.\","
                + "\"status\":\"INVALID_ARGUMENT\"}}]", null);
        assertEquals("INVALID_ARGUMENT", e.code);
        assertTrue(e.isAuth() && !e.isModelProblem());
        assertTrue(LlmClient.error(403, "Forbidden", null).isAuth());
        // A 429 about size is "too large", not a rate limit; plain text stays the message.
        e = LlmClient.error(429, "Request too large for model", null);
        assertTrue(e.isTooLarge() && !e.isRateLimit());
        assertEquals(-1.0, e.retryAfterSeconds);
        assertTrue(LlmClient.error(400, "{\"error\":{\"code\":\"context_length_exceeded\"}}", null).isTooLarge());
        assertTrue(LlmClient.error(400, "{\"error\":{\"message\":\"The model `x` has been decommissioned\"}}", null)
                .isModelProblem());
        e = LlmClient.error(402, "", null);
        assertTrue(e.needsCredits() && !e.isAuth());
        assertEquals("HTTP 402", e.getMessage());
    }

    @Test
    void reasoningFieldsFollowTheModelAndTheHost() throws Exception {
        ModelEndpoint endpoint = ModelEndpoint.start(0, null, List.of("openai/gpt-oss-20b", "gemini-2.5-flash"), 0, 0);
        String port = "http://127.0.0.1:" + endpoint.port();
        try {
            // Hosts are matched anywhere in the base URL, so a loopback path can stand for each provider.
            String[][] calls = {{"/api.groq.com/openai/v1", "openai/gpt-oss-20b"},
                    {"/openrouter.ai/api/v1", "openai/gpt-oss-20b"}, {"/v1", "openai/gpt-oss-20b"},
                    {"/generativelanguage.googleapis.com/v1beta/openai", "gemini-2.5-flash"}};
            for (String[] call : calls) {
                LlmClient.complete(port + call[0], null, new LlmClient.Options(call[1], 100, 0.3),
                        List.<String[]>of(new String[]{"user", "hi"})).get();
            }
            List<String> bodies = endpoint.requests();
            assertEquals("low false null", reasoning(bodies.get(0)), "gpt-oss on Groq");
            assertEquals("null null {\"effort\":\"low\",\"exclude\":true}", reasoning(bodies.get(1)), "gpt-oss on OpenRouter");
            assertEquals("null null null", reasoning(bodies.get(2)), "gpt-oss elsewhere");
            assertEquals("low null null", reasoning(bodies.get(3)), "Gemini 2.5 on Google");
        } finally {
            endpoint.stop();
        }
    }

    private static String reasoning(String body) {
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        return (o.has("reasoning_effort") ? o.get("reasoning_effort").getAsString() : "null") + " "
                + o.get("include_reasoning") + " " + o.get("reasoning");
    }

    @Test
    void chatModelsAreFilteredAndOrderedAndSavedModelsReconciled() {
        assertEquals(List.of("openai/gpt-oss-120b", "llama-3.1-8b-instant", "allam-2-7b", "compound-beta"),
                Providers.chatModels(GROQ, List.of("whisper-large-v3", "llama-3.1-8b-instant", "compound-beta",
                        "meta-llama/llama-guard-4-12b", "playai-tts", "allam-2-7b", "openai/gpt-oss-120b")));
        assertEquals(List.of("openai/gpt-oss-120b:free", "z-ai/glm-4.5-air:free"),
                Providers.chatModels(OPENROUTER, List.of("z-ai/glm-4.5-air:free", "openai/gpt-4o", "openai/gpt-oss-120b:free")));
        assertEquals(List.of("gemini-2.5-flash", "gemma-3-27b-it"), Providers.chatModels(GEMINI,
                List.of("gemma-3-27b-it", "text-embedding-004", "imagen-3.0-generate-002", "gemini-2.5-flash",
                        "gemini-2.0-flash-live-001", "chat-bison-001")));

        List<String> groq = List.of("llama-3.1-8b-instant", "llama-3.3-70b-versatile");
        assertEquals("llama-3.1-8b-instant", Providers.reconcileModel(GROQ, "llama-3.1-8b-instant", groq), "listed");
        assertEquals("llama-3.3-70b-versatile", Providers.reconcileModel(GROQ, "LLAMA-3.3-70B-Versatile", groq), "case");
        assertEquals("openai/gpt-oss-120b", Providers.reconcileModel(LOCAL, "gpt-oss-120b", List.of("openai/gpt-oss-120b")));
        assertEquals("qwen/qwen3-235b-a22b:free",
                Providers.reconcileModel(OPENROUTER, "qwen/qwen3-235b-a22b", List.of("qwen/qwen3-235b-a22b:free")));
        assertEquals("gemini-2.5-pro", Providers.reconcileModel(GEMINI, "models/gemini-2.5-pro", List.of("gemini-2.5-pro")));
        // Gone: the provider's default when listed, else its first listed recommendation; unknown hosts keep it.
        assertEquals("openai/gpt-oss-120b", Providers.reconcileModel(GROQ, "mixtral-8x7b-32768",
                List.of("llama-3.3-70b-versatile", "openai/gpt-oss-120b")));
        assertEquals("llama-3.3-70b-versatile", Providers.reconcileModel(GROQ, "mixtral-8x7b-32768", groq));
        assertEquals("gone", Providers.reconcileModel(LOCAL, "gone", List.of("qwen3:4b")));
        assertEquals("gone", Providers.reconcileModel(GROQ, "gone", List.of()));
    }

    @Test
    void markdownRendersToFormattingCodesAndTypedTextIsCleaned() {
        assertEquals("\u00a7lIron Tools\u00a7r\n\nUse \u00a7lIron Ingot\u00a7r and \u00a7osticks\u00a7r.\n"
                        + "\u2022 one\n  \u2022 nested\n1. first\n2. second\n2 * 3 = 6",
                TextFormat.render("## Iron Tools\n\n\nUse **Iron Ingot** and *sticks*.\n- one\n  * nested\n"
                        + "1) first\n2. second\n2 * 3 = 6\n"));
        // Mid-stream: an unclosed ** bolds the rest of its line; a bare marker shows nothing yet.
        assertEquals("Craft \u00a7lIron Ing\u00a7r", TextFormat.render("Craft **Iron Ing"));
        assertEquals("\u00a7lIron Ingot\u00a7r", TextFormat.render("**Iron Ingot*"));
        assertEquals("Craft", TextFormat.render("Craft **"));
        // The model's own \u00a7 codes are dropped; plain() strips codes; typed text loses \u00a7 and controls.
        assertEquals("Red", TextFormat.render("\u00a7cRed"));
        assertEquals("Piston \u00b7 Minecraft", TextFormat.plain("\u00a7lPiston\u00a7r \u00a77\u00b7 Minecraft\u00a7r"));
        assertEquals("how lmake a piston", TextFormat.sanitize("  how \u00a7lmake\ta\npiston\u0000 "));
    }
}
