// Stand-in for the model provider (an OpenAI-compatible chat API or a local Ollama): a server that cannot be had here.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An OpenAI-compatible endpoint on 127.0.0.1. Paths are matched by their ending, so any base URL
 * prefix works ({@code /v1/models}, {@code /openai/v1/chat/completions}, {@code /api/v1/key}).
 * Every reply is computed from the request: the keyword prompt gets the question's content words as
 * a JSON array, a chat gets a short markdown answer from the system prompt's PACK DATA. Errors come
 * from the request too: a wrong key 401, a body over max-chars 413, an unknown model 404, more chat
 * requests than the rpm bucket holds 429 with Retry-After. Start it with
 * {@code mvn -q compile exec:java -Dexec.mainClass=standin.ModelEndpoint -Dexec.args="--port 8089 --key test-key"}
 * or, in a test, {@code ModelEndpoint.start(0, "test-key", List.of("m"), 20000, 30)}.
 */
public final class ModelEndpoint {
    private static final Set<String> STOP_WORDS = Set.of(("a an the how do does did i you we to of in on for with and or is are "
            + "was be what whats which where when why who can could should would will my me it its this that these those get make "
            + "craft crafting recipe recipes build use find like obtain need want please some any there here from at by about way "
            + "best tell explain give show much many thing").split(" "));
    private static final Pattern BEST = Pattern.compile("^- BEST: (.+?) \\(([^()\\s]+)\\) from (.+)$");
    private static final Pattern RECIPE = Pattern.compile("^\\s+recipe \\(([^)]+)\\): (.+)$");

    private final HttpServer server;
    private final ExecutorService pool;
    private final String key;
    private final List<String> models;
    private final int maxChars, rpm;
    private double tokens;
    private long refilled = System.nanoTime();
    private final List<String> requests = new ArrayList<>();
    private volatile boolean log;

    private ModelEndpoint(int port, String key, List<String> models, int maxChars, int rpm) throws IOException {
        this.key = key == null || key.isBlank() ? null : key;
        this.models = List.copyOf(models);
        this.maxChars = maxChars;
        this.rpm = rpm;
        this.tokens = rpm;
        System.setProperty("sun.net.httpserver.nodelay", "true");   // no 40 ms Nagle stall per reply
        // Binds to the loopback address only, so nothing off this machine can reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "model-endpoint"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on loopback; port 0 picks a free one. key null = any key; maxChars or rpm 0 = no limit. */
    public static ModelEndpoint start(int port, String key, List<String> models, int maxChars, int rpm) throws IOException {
        return new ModelEndpoint(port, key, models, maxChars, rpm);
    }

    public int port() { return server.getAddress().getPort(); }

    /** A base URL to give the mod (any prefix works). */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/v1"; }

    /** The bodies of the chat requests received so far, oldest first. */
    public synchronized List<String> requests() { return List.copyOf(requests); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        int port = 11434, maxChars = 0, rpm = 0;
        String key = null;
        List<String> models = List.of("llama-3.3-70b-versatile", "openai/gpt-oss-120b");
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--key" -> key = v;
                case "--models" -> models = Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
                case "--max-chars" -> maxChars = Integer.parseInt(v);
                case "--rpm" -> rpm = Integer.parseInt(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ModelEndpoint endpoint = start(port, key, models, maxChars, rpm);
        endpoint.log = true;
        System.out.println("Model endpoint stand-in on " + endpoint.baseUrl() + " (key " + (key == null ? "any" : "required")
                + ", models " + models + ", max-chars " + maxChars + ", rpm " + rpm + "). Ctrl-C stops it.");
    }

    // ---- requests -------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // Any path ending in /models, /key or /chat/completions is accepted whatever comes
            // before it, which a real provider does not allow.
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (log) System.err.println(method + " " + path + " (" + body.length() + " chars)");
            if (path.equals("/api/tags") && method.equals("GET")) {   // Ollama's probe takes no key
                JsonArray list = new JsonArray();
                for (String m : models) list.add(obj("name", m, "model", m));
                send(ex, 200, obj("models", list));
                return;
            }
            boolean chat = path.endsWith("/chat/completions"), list = path.endsWith("/models"), keyCheck = path.endsWith("/key");
            if (!chat && !list && !keyCheck) { send(ex, 404, error("Unknown request URL: " + method + " " + path, "unknown_url")); return; }
            if (!method.equals(chat ? "POST" : "GET")) { send(ex, 405, error("Method " + method + " not allowed", "method_not_allowed")); return; }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (key != null && !("Bearer " + key).equals(auth)) { send(ex, 401, error("Invalid API Key", "invalid_api_key")); return; }
            if (list) {
                JsonArray data = new JsonArray();
                // Every model is listed with the same fixed created value and as active.
                for (String m : models) data.add(obj("id", m, "object", "model", "created", 1700000000L,
                        "owned_by", m.contains("/") ? m.substring(0, m.indexOf('/')) : "stand-in", "active", true));
                send(ex, 200, obj("object", "list", "data", data));
            } else if (keyCheck) {
                String label = auth == null ? "none" : auth.replaceAll("^Bearer\\s+", "");
                label = label.length() <= 10 ? "****" : label.substring(0, 6) + "..." + label.substring(label.length() - 4);
                // The key check always reports zero usage, no limit and a free tier, whatever key
                // is sent.
                send(ex, 200, obj("data", obj("label", label, "usage", 0, "limit", null, "is_free_tier", true)));
            } else {
                chat(ex, body);
            }
        } catch (RuntimeException e) {
            try { send(ex, 500, error("Internal error: " + e, "internal_error")); } catch (IOException | RuntimeException ignored) {}
        } finally {
            ex.close();
        }
    }

    private void chat(HttpExchange ex, String body) throws IOException {
        if (maxChars > 0 && body.length() > maxChars) {
            send(ex, 413, error("Request too large: " + body.length() + " characters, the limit is " + maxChars
                    + ". Please reduce your message size and try again.", "request_too_large"));
            return;
        }
        JsonObject req;
        try { req = JsonParser.parseString(body).getAsJsonObject(); }
        catch (RuntimeException e) { send(ex, 400, error("Request body is not a JSON object", "invalid_request_error")); return; }
        String model = req.has("model") && !req.get("model").isJsonNull() ? req.get("model").getAsString() : "";
        if (!models.contains(model)) {
            send(ex, 404, error("The model `" + model + "` does not exist or you do not have access to it.", "model_not_found"));
            return;
        }
        double wait = admit();
        if (wait > 0) {
            ex.getResponseHeaders().add("Retry-After", String.valueOf((int) Math.ceil(wait)));
            send(ex, 429, error(String.format(Locale.ROOT, "Rate limit reached for model `%s` on requests per minute (RPM): "
                    + "Limit %d, Used %d, Requested 1. Please try again in %.3fs.", model, rpm, rpm, Math.max(0.001, wait)), "rate_limit_exceeded"));
            return;
        }
        synchronized (this) { requests.add(body); }
        String system = "", question = "";
        JsonArray messages = req.has("messages") ? req.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String content = m.has("content") && !m.get("content").isJsonNull() ? m.get("content").getAsString() : "";
            if (m.get("role").getAsString().equals("system") && system.isEmpty()) system = content;
            if (m.get("role").getAsString().equals("user")) question = content;
        }
        // No model runs: a system prompt that contains "JSON array" gets keywords() of the last
        // user message, and any other prompt gets answer() built from its PACK DATA lines.
        String answer = system.contains("JSON array") ? keywords(question) : answer(system, question);
        String finish = "stop";
        int maxTokens = req.has("max_tokens") ? req.get("max_tokens").getAsInt() : 0;
        // max_tokens is applied as four characters per token rather than through a tokenizer; for
        // example, max_tokens 10 cuts the answer to 40 characters and sets finish_reason to
        // "length".
        if (maxTokens > 0 && answer.length() > maxTokens * 4) { answer = answer.substring(0, maxTokens * 4); finish = "length"; }
        String id = "chatcmpl-" + Long.toHexString(System.nanoTime());
        if (!(req.has("stream") && req.get("stream").getAsBoolean())) {
            JsonObject root = completion(id, model, "chat.completion", "message", obj("role", "assistant", "content", answer), finish);
            // The usage numbers are character counts divided by four, taken over the whole request
            // body, not counts of tokens.
            root.add("usage", obj("prompt_tokens", body.length() / 4, "completion_tokens", answer.length() / 4,
                    "total_tokens", body.length() / 4 + answer.length() / 4));
            send(ex, 200, root);
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "text/event-stream");
        ex.getResponseHeaders().add("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        List<String> pieces = new ArrayList<>(List.of(""));   // the first chunk carries the role only
        // The answer is cut into pieces of four characters, one more when a piece would end on a
        // high surrogate, and each chunk is followed by an 8 ms pause, in place of real token
        // timing.
        for (int i = 0; i < answer.length(); ) {               // ~4 characters a token, as real models stream
            int end = Math.min(answer.length(), i + 4);
            if (end < answer.length() && Character.isHighSurrogate(answer.charAt(end - 1))) end++;
            pieces.add(answer.substring(i, end));
            i = end;
        }
        for (int i = 0; i < pieces.size(); i++) {
            JsonObject delta = i == 0 ? obj("role", "assistant", "content", "") : obj("content", pieces.get(i));
            event(out, completion(id, model, "chat.completion.chunk", "delta", delta, null).toString());
            try { Thread.sleep(8); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        event(out, completion(id, model, "chat.completion.chunk", "delta", new JsonObject(), finish).toString());
        event(out, "[DONE]");
    }

    /**
     * A token bucket, as providers meter requests per minute: it holds up to rpm requests and
     * refills at rpm a minute. Returns the seconds until the next request fits; 0 admits (and
     * counts) this one.
     */
    private synchronized double admit() {
        // Only requests per minute are metered; tokens per minute, which providers also limit, are
        // never counted.
        if (rpm <= 0) return 0;
        long now = System.nanoTime();
        tokens = Math.min(rpm, tokens + (now - refilled) / 1e9 * rpm / 60.0);
        refilled = now;
        if (tokens < 1) return (1 - tokens) * 60.0 / rpm;
        tokens -= 1;
        return 0;
    }

    // ---- answers ------------------------------------------------------------------------------

    /** The keyword pass: runs of content words of the question, as a JSON array of up to 3 names. */
    static String keywords(String question) {
        List<String> names = new ArrayList<>();
        for (String part : question.toLowerCase(Locale.ROOT).split("[,.;:!?()\\[\\]\"]+")) {
            StringBuilder run = new StringBuilder();
            for (String w : (part + " ").split("\\s+")) {
                String word = w.replaceAll("[^\\p{L}\\p{N}'-]", "").replaceAll("^['-]+|['-]+$", "");
                if (!word.isEmpty() && !STOP_WORDS.contains(word.replace("'", ""))) {
                    run.append(run.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                } else if (run.length() > 0) {
                    names.add(run.toString());
                    run.setLength(0);
                }
            }
            if (run.length() > 0) names.add(run.toString());
        }
        JsonArray array = new JsonArray();
        names.stream().distinct().limit(3).forEach(array::add);
        return array.toString();
    }

    /** A short markdown answer from the system prompt's PACK DATA and the question. */
    static String answer(String system, String question) {
        int at = system.indexOf("PACK DATA\n");
        String[] lines = at < 0 ? new String[0] : system.substring(at + 10).split("\n");
        boolean wantsRecipe = question.toLowerCase(Locale.ROOT).matches("(?s).*\\b(craft|crafting|recipe|make|build)\\b.*");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            Matcher best = BEST.matcher(lines[i]);
            if (!best.matches()) continue;
            String name = "**" + best.group(1) + "**";
            List<String> recipes = new ArrayList<>();
            String tooltip = null, usage = null;
            boolean noRecipe = false;
            for (int j = i + 1; j < lines.length && lines[j].startsWith("    "); j++) {
                Matcher r = RECIPE.matcher(lines[j]);
                if (r.matches()) recipes.add("- " + capitalize(r.group(1).replace('_', ' ')) + ": "
                        + r.group(2).replace(" [duplicates itself]", " (needs one copy already)").replace(" -> ", " → makes "));
                else if (lines[j].trim().startsWith("tooltip: ") && tooltip == null) tooltip = lines[j].trim().substring(9);
                else if (lines[j].contains("no recipe registered")) noRecipe = true;
                else if (lines[j].contains("used as an ingredient in")) usage = lines[j].trim().replace("used as an ingredient in", "It's used in");
            }
            if (!recipes.isEmpty()) {
                sb.append(wantsRecipe ? "Here's how to make " + name : name + " comes from " + best.group(3))
                        .append(wantsRecipe ? " (from " + best.group(3) + "):\n\n" : ". Its recipes:\n\n");
                sb.append(String.join("\n", recipes)).append("\n");
            } else if (noRecipe) {
                sb.append("There's no crafting recipe for ").append(name).append(" in this pack. Look for it as loot, "
                        + "a mob drop, a trade or a quest reward.\n");
            } else {
                sb.append(name).append(" comes from ").append(best.group(3)).append(".\n");
            }
            if (tooltip != null) sb.append("\nIts tooltip says: ").append(tooltip).append("\n");
            if (usage != null) sb.append("\n").append(usage).append(".\n");
            return sb.toString().strip();
        }
        for (String line : lines) {
            if (line.startsWith("CRAFTABLE NOW")) {
                String list = line.substring(line.indexOf("): ") + 3).trim();
                if (list.equals("nothing found")) return "Nothing in your inventory can be crafted into something new right now.";
                sb.append("You can craft these right now:\n\n");
                Arrays.stream(list.split(", ")).limit(8).forEach(n -> sb.append("- **").append(n).append("**\n"));
                return sb.toString().strip();
            }
            if (line.startsWith("ITEM SEARCH: no item in this pack matched \"")) {
                String what = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                return "I couldn't find **" + what + "** in this pack. Try the exact item or mod name.";
            }
            if (line.startsWith("ALL INSTALLED MODS (")) {
                String count = line.substring(20, line.indexOf(')'));
                sb.append("This pack has ").append(count).append(" mods, including:\n\n");
                Arrays.stream(line.substring(line.indexOf("): ") + 3).split(", ")).limit(6)
                        .forEach(n -> sb.append("- **").append(n.replaceAll(" \\.\\.\\. \\(.*$", "")).append("**\n"));
                return sb.toString().strip();
            }
        }
        return "Hi! Ask me about an item, a recipe or a mod in this pack and I'll look it up.";
    }

    // ---- output -------------------------------------------------------------------------------

    private static JsonObject completion(String id, String model, String object, String field, JsonObject content, String finish) {
        JsonArray choices = new JsonArray();
        choices.add(obj("index", 0, field, content, "finish_reason", finish));
        return obj("id", id, "object", object, "created", System.currentTimeMillis() / 1000, "model", model, "choices", choices);
    }

    private static JsonObject error(String message, String code) {
        // Every error, whether 401, 404, 413, 429 or 500, has the type invalid_request_error; only
        // the code tells them apart.
        return obj("error", obj("message", message, "type", "invalid_request_error", "code", code));
    }

    /** A JSON object from name/value pairs (strings, numbers, booleans, JSON elements or null). */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean b ? new JsonPrimitive(b) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String capitalize(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }
}
