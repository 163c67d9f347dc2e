package com.sylavio.aiassistant.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The network layer for OpenAI-compatible chat APIs: chat/completions,
 * /models, streaming, and verification.
 *
 * Everything here is static and async. The streaming call wraps its body in
 * try-with-resources so the connection is released when reading ends.
 */
public final class LlmClient {
    private static final HttpClient HTTP = Http.client(8, false);
    /** Where a local Ollama install listens. */
    public static final String LOCAL_OLLAMA = "http://127.0.0.1:11434";

    /** Parses hints like "try again in 45.081999999s", "in 320ms" or "in 2m59s" out of rate-limit messages. */
    private static final Pattern RETRY_IN = Pattern.compile("try again in (?:(\\d+)m)?([0-9.]+)(ms|s)");

    private LlmClient() {}

    /** Per-request completion options. */
    public record Options(String model, int maxTokens, double temperature) {}

    /** Normalized API failure with enough structure for the caller to recover. */
    public static final class ApiException extends RuntimeException {
        public final int status;
        public final String code;
        /** Seconds after which retrying is worthwhile; -1 if unknown. */
        public final double retryAfterSeconds;

        public ApiException(int status, String message, String code, double retryAfterSeconds) {
            // A null or blank message becomes "HTTP <status>", so getMessage, and lower() below,
            // never see null.
            super(message == null || message.isBlank() ? "HTTP " + status : message);
            this.status = status;
            this.code = code;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        private String lower() { return getMessage().toLowerCase(Locale.ROOT); }

        /** The key is missing, expired or not entitled. Switching models will not help. */
        public boolean isAuth() {
            String m = lower();
            return status == 401 || status == 403 || (m.contains("api key") && (m.contains("valid") || m.contains("invalid") || m.contains("expired"))) || "API_KEY_INVALID".equals(code);
        }

        /** Provider rate limit that is not caused by the request size. */
        public boolean isRateLimit() { return status == 429 && !isTooLarge(); }

        /** The request itself is too large for this model. Needs fewer tokens, not a wait. */
        public boolean isTooLarge() {
            String m = lower();
            return status == 413 || "context_length_exceeded".equals(code)
                    || m.contains("too large") || m.contains("context length")
                    || m.contains("maximum context");
        }

        /** The selected model does not exist or was retired by the provider. */
        public boolean isModelProblem() {
            String m = lower();
            return status == 404 || "model_not_found".equals(code) || "model_decommissioned".equals(code)
                    || (m.contains("model") && (m.contains("does not exist") || m.contains("not found")
                    || m.contains("decommissioned") || m.contains("not a valid model")
                    || m.contains("not supported")));
        }

        /** The account must pay before this request can run. */
        public boolean needsCredits() { return status == 402; }
    }

    /** Finds an ApiException in the cause chain, e.g. inside a CompletionException. */
    public static ApiException apiError(Throwable t) {
        for (; t != null; t = t.getCause()) if (t instanceof ApiException api) return api;
        return null;
    }

    private static String trimBase(String base) {
        // Only one trailing slash is removed, so "x//" becomes "x/".
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    // ---- request ----------------------------------------------------------------------------

    private static JsonObject body(String base, Options options, List<String[]> messages, boolean stream) {
        JsonObject body = new JsonObject();
        body.addProperty("model", options.model());
        body.addProperty("stream", stream);
        body.addProperty("temperature", options.temperature());
        // A maxTokens of 0 or less leaves max_tokens out, so the provider default applies.
        if (options.maxTokens() > 0) body.addProperty("max_tokens", options.maxTokens());
        // Low reasoning effort for gpt-oss and Gemini 2.5. Providers control reasoning
        // in their own dialect:
        //   - Groq: flat `reasoning_effort` plus `include_reasoning=false`.
        //   - OpenRouter: nested reasoning object with `exclude=true`.
        //   - Google AI Studio (Gemini 2.5): flat `reasoning_effort`.
        //   - Others: no reasoning field is sent.
        String model = options.model().toLowerCase(Locale.ROOT);
        // Hosts are matched as substrings of the whole lowercased base URL.
        String host = base.toLowerCase(Locale.ROOT);
        // gpt-oss on any other host gets no reasoning field, and the Google branch never applies
        // to gpt-oss models.
        if (model.contains("gpt-oss")) {
            if (host.contains("groq.com")) {
                body.addProperty("reasoning_effort", "low");
                body.addProperty("include_reasoning", false);
            } else if (host.contains("openrouter.ai")) {
                JsonObject reasoning = new JsonObject();
                reasoning.addProperty("effort", "low");
                reasoning.addProperty("exclude", true);
                body.add("reasoning", reasoning);
            }
        } else if (host.contains("generativelanguage.googleapis.com") && model.contains("2.5")) {
            body.addProperty("reasoning_effort", "low");
        }
        JsonArray array = new JsonArray();
        for (String[] entry : messages) {
            JsonObject o = new JsonObject();
            // Each message is a pair of role and content. Any further array elements are ignored.
            o.addProperty("role", entry[0]);
            o.addProperty("content", entry[1]);
            array.add(o);
        }
        body.add("messages", array);
        return body;
    }

    private static HttpRequest.Builder post(String base, String apiKey, String path, JsonObject body, int timeoutSeconds) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(trimBase(base) + path))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("Content-Type", "application/json")
                .header("X-Title", "AURA Minecraft Assistant")
                .header("HTTP-Referer", "https://www.curseforge.com/minecraft/mc-mods")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        // A null or blank key sends no Authorization header at all.
        if (apiKey != null && !apiKey.isBlank()) b.header("Authorization", "Bearer " + apiKey);
        return b;
    }

    /**
     * Normalizes provider error bodies. Handles {"error":{...}}, {"error":"..."},
     * single-element arrays of those, and raw text. The retry delay comes from the
     * Retry-After header or a "try again in" hint in the message.
     */
    static ApiException error(int status, String body, HttpHeaders headers) {
        String message = body == null ? "" : body.trim();
        String code = null;
        try {
            // Plain-text bodies either fail to parse or parse as something other than an object.
            // Both leave message as the trimmed raw body.
            JsonElement root = JsonParser.parseString(message);
            // Only the first element of an array body is used.
            if (root.isJsonArray() && root.getAsJsonArray().size() > 0) root = root.getAsJsonArray().get(0);
            if (root.isJsonObject()) {
                JsonElement err = root.getAsJsonObject().get("error");
                if (err != null && err.isJsonObject()) {
                    JsonObject e = err.getAsJsonObject();
                    if (e.has("message") && !e.get("message").isJsonNull()) message = e.get("message").getAsString();
                    // "code" is preferred and "status" is the fallback. A numeric code becomes its
                    // string form, e.g. 429 becomes "429".
                    if (e.has("code") && !e.get("code").isJsonNull()) code = e.get("code").getAsString();
                    else if (e.has("status") && !e.get("status").isJsonNull()) code = e.get("status").getAsString();
                } else if (err != null && err.isJsonPrimitive()) {
                    message = err.getAsString();
                }
            }
        } catch (Exception ignored) {}
        // The stored message is capped at 300 characters plus an ellipsis.
        if (message.length() > 300) message = message.substring(0, 300) + "…";
        double retry = -1;
        if (headers != null) {
            // Retry-After is read only as a number of seconds. The HTTP-date form fails to parse
            // and leaves -1, so the message hint is tried next.
            try { retry = headers.firstValue("retry-after").map(Double::parseDouble).orElse(-1.0); }
            catch (Exception ignored) {}
        }
        // A numeric Retry-After header wins over any hint in the message.
        if (retry < 0) {
            Matcher m = RETRY_IN.matcher(message);
            if (m.find()) {
                double minutes = m.group(1) == null ? 0 : Double.parseDouble(m.group(1));
                double value = Double.parseDouble(m.group(2));
                retry = minutes * 60.0 + ("ms".equals(m.group(3)) ? value / 1000.0 : value);
            }
        }
        return new ApiException(status, message, code, retry);
    }

    // ---- public API ---------------------------------------------------------------------------

    /**
     * Streams a chat completion. Content deltas are forwarded to onDelta (on the
     * worker thread) and the full text is returned.
     */
    public static CompletableFuture<String> chat(String base, String apiKey, Options options,
                                                 List<String[]> messages, Consumer<String> onDelta) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject request = body(base, options, messages, true);
                HttpRequest req = post(base, apiKey, "/chat/completions", request, 120).build();
                HttpResponse<Stream<String>> response = HTTP.send(req, HttpResponse.BodyHandlers.ofLines());
                // closing the stream body releases the connection
                if (response.statusCode() != 200) {
                    String body;
                    try (Stream<String> s = response.body()) {
                        body = s.collect(Collectors.joining("\n"));
                    }
                    throw error(response.statusCode(), body, response.headers());
                }
                StringBuilder full = new StringBuilder();
                try (Stream<String> lines = response.body()) {
                    Iterator<String> it = lines.iterator();
                    while (it.hasNext()) {
                        String line = it.next();
                        // Only SSE "data:" lines carry chunks. Comment lines, "event:" lines and
                        // keep-alives are skipped.
                        if (line.isBlank() || !line.startsWith("data:")) continue;
                        // Drops the 5-character "data:" prefix. trim also removes the optional
                        // space after the colon.
                        String data = line.substring(5).trim();
                        // "[DONE]" ends reading even if more lines follow.
                        if (data.equals("[DONE]")) break;
                        JsonObject chunk;
                        try { chunk = JsonParser.parseString(data).getAsJsonObject(); }
                        catch (Exception malformed) { continue; }
                        // An error object mid-stream is reported as status 500 with the chunk as
                        // its body and no headers. Its retry delay then comes only from a "try
                        // again in" hint. Text already passed to onDelta stays delivered.
                        if (chunk.has("error")) { throw error(500, data, null); }
                        JsonArray choices = chunk.getAsJsonArray("choices");
                        if (choices == null || choices.size() == 0) continue;
                        // Only the first choice is streamed.
                        JsonObject delta = choices.get(0).getAsJsonObject().getAsJsonObject("delta");
                        if (delta == null || !delta.has("content") || delta.get("content").isJsonNull()) continue;
                        String piece = delta.get("content").getAsString();
                        if (!piece.isEmpty()) {
                            full.append(piece);
                            // This runs on the async worker thread. An exception from onDelta
                            // stops the stream and fails the future.
                            onDelta.accept(piece);
                        }
                    }
                }
                return full.toString();
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** Non-streaming completion with a short timeout. */
    public static CompletableFuture<String> complete(String base, String apiKey, Options options,
                                                     List<String[]> messages) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest req = post(base, apiKey, "/chat/completions", body(base, options, messages, false), 20).build();
                HttpResponse<String> response = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw error(response.statusCode(), response.body(), response.headers());
                JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                JsonArray choices = root.getAsJsonArray("choices");
                // A reply with no choices or no content yields an empty string, not an error.
                if (choices == null || choices.size() == 0) return "";
                JsonObject message = choices.get(0).getAsJsonObject().getAsJsonObject("message");
                if (message == null || !message.has("content") || message.get("content").isJsonNull()) return "";
                return message.get("content").getAsString();
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** Returns model ids offered by the endpoint, or a normalized ApiException. */
    public static CompletableFuture<List<String>> listModels(String base, String apiKey) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(trimBase(base) + "/models"))
                        .timeout(Duration.ofSeconds(10)).GET();
                if (apiKey != null && !apiKey.isBlank()) b.header("Authorization", "Bearer " + apiKey);
                HttpResponse<String> response = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw error(response.statusCode(), response.body(), response.headers());
                JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                List<String> ids = new ArrayList<>();
                // OpenAI-style endpoints use {"data":[{"id":...}]}; others use
                // {"models":[{"name":"models/...",...}]}. The "models/" prefix is Google's
                // resource naming; chat completions take the bare id, so strip it.
                JsonArray data = root.has("data") ? root.getAsJsonArray("data") : root.getAsJsonArray("models");
                if (data != null) for (JsonElement element : data) {
                    JsonObject o = element.getAsJsonObject();
                    // "id" wins over "name" when an entry has both, and entries with neither are
                    // skipped.
                    String id = o.has("id") ? o.get("id").getAsString()
                            : o.has("name") ? o.get("name").getAsString() : null;
                    // 7 is the length of "models/", so "models/abc" becomes "abc".
                    if (id != null) ids.add(id.startsWith("models/") ? id.substring(7) : id);
                }
                return ids;
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** Issues a cheap authenticated GET and resolves only on HTTP 200. */
    public static CompletableFuture<Void> verify(String base, String apiKey, String path) {
        return CompletableFuture.runAsync(() -> {
            try {
                // path is appended to the trimmed base as given, so it needs its own leading
                // slash.
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(trimBase(base) + path))
                        .timeout(Duration.ofSeconds(10)).GET();
                if (apiKey != null && !apiKey.isBlank()) b.header("Authorization", "Bearer " + apiKey);
                HttpResponse<String> response = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw error(response.statusCode(), response.body(), response.headers());
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** Returns the name of the first local Ollama model, or null if none is reachable. */
    public static CompletableFuture<String> firstLocalOllamaModel() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(LOCAL_OLLAMA + "/api/tags"))
                    .timeout(Duration.ofSeconds(2)).GET().build();
            // Any failure here turns into null: refused connection, the 2-second timeout, a
            // non-object body or a first model with no name. The outer catch covers errors thrown
            // before the request is sent.
            return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
                if (r.statusCode() != 200) return null;
                JsonArray models = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("models");
                return (models != null && models.size() > 0)
                        ? models.get(0).getAsJsonObject().get("name").getAsString() : null;
            }).exceptionally(e -> null);
        } catch (Throwable t) {
            return CompletableFuture.completedFuture(null);
        }
    }
}
