package com.sylavio.aiassistant.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sylavio.aiassistant.AIAssistantMod;
import com.sylavio.aiassistant.Platform;
import com.sylavio.aiassistant.Settings;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * AURA's brain. It owns provider state, key validation, model discovery, question
 * analysis, the optional model-assisted keyword pass, context building, answer
 * generation with streaming, and the local fallback answer used when no model is
 * online. The overlay screen only renders state transitions and tokens
 * supplied by {@link Listener}.
 */
public final class AssistantEngine {

    /** Connection state exposed to the UI's provider picker. */
    public enum AiState { SEARCH, CHECKING, ONLINE }

    /** Callbacks for the overlay. */
    public interface Listener {
        void onToken(String token);

        void onDone(String fullText);

        /** Item whose crafting-grid recipe can be shown alongside the answer. */
        default void onRecipe(String itemId) {}

        /** Transient status line ("Understanding your question", "Retrying"). */
        default void onStatus(String status) {}

        /** Previous attempt aborted and will be retried in place — discard its partial text. */
        default void onReset() {}

        /** Chat failed; {@code message} is the diagnosis, {@code fallback} the local answer. */
        default void onError(String message, String fallback) {
            // Without an override, the diagnosis and the local answer arrive as one finished text,
            // separated by a blank line.
            onDone(message + "\n\n" + fallback);
        }

        /** Checked before every UI touch so a closed screen stops the background work. */
        default boolean cancelled() {
            return false;
        }
    }

    private static volatile AiState state = AiState.SEARCH;
    private static volatile String model = null;
    private static volatile String activeBase = null;
    private static volatile String activeKey = null;
    private static volatile String providerName = "";
    private static volatile String statusNote = null;

    /** Models the provider actually offers — refreshed on key validation for the picker. */
    private static volatile List<String> knownModels = List.of();
    private static volatile boolean refreshing = false;
    /**
     * The key that last passed validation (or failed only for non-auth reasons) — compared
     * with the saved key so a changed key is re-checked instead of trusting a stale "online".
     */
    private static volatile String validatedKey = null;

    /** The last key the provider rejected. */
    private static volatile String rejectedKey = null;

    /** Item the current conversation is about — follow-ups like "and its smelting?" resolve to it. */
    private static volatile String topicItemId = null;

    private AssistantEngine() {}

    // ------------------------------------------------------------ state queries

    public static AiState state() {
        // Instant hint from the cached state; refreshStatus() does the validation.
        return Settings.aiEnabled() ? state : AiState.SEARCH;
    }

    public static String modelName() {
        return model;
    }

    public static String providerName() {
        return providerName;
    }

    public static String activeBase() {
        return activeBase;
    }

    /** A one-line correction shown under the status (e.g. which model was switched to). */
    public static String statusNote() {
        return statusNote;
    }

    public static List<String> knownModels() {
        return knownModels;
    }

    public static boolean hasApiKey() {
        return !Settings.apiKey().isEmpty();
    }

    /** Preview for the read-only key field — full keys never sit in an editable box. */
    public static String maskedKey() {
        String key = Settings.apiKey();
        if (key.isEmpty()) return "";
        // Keys of 10 chars or fewer show only bullets, since showing 4 + 4 of them would reveal
        // nearly all of it. A 40-char key shows its first and last 4 chars.
        if (key.length() <= 10) return "••••••";
        return key.substring(0, 4) + "••••••" + key.substring(key.length() - 4);
    }

    /** A fresh conversation forgets what "it" refers to. */
    public static void resetTopic() {
        topicItemId = null;
    }

    // ------------------------------------------------------------- key & model

    public static void setApiKey(String key) {
        String trimmed = key == null ? "" : key.trim();
        Providers.Provider provider = Providers.detect(trimmed);
        if (provider != null) {
            Settings.setApi(provider.baseUrl(), trimmed, provider.defaultModel());
        } else {
            Settings.setApiKey(trimmed);
        }
        // Clearing both remembered verdicts forces the new key through a fresh check in
        // refreshStatus(). Clearing refreshing lets that check start even while a check for the
        // old key is still in flight; the old one is then ignored by the key comparison in its
        // callback.
        validatedKey = null;
        rejectedKey = null;
        statusNote = null;
        knownModels = List.of();
        state = trimmed.isEmpty() ? AiState.SEARCH : AiState.CHECKING;
        refreshing = false;
        refreshStatus(); // immediate validation so Settings shows the outcome at once
    }

    public static void setModel(String id) {
        Settings.setModel(id);
        model = id;
        statusNote = null;
    }

    /**
     * Reconcile the engine with the saved key and provider. Without a key, a local Ollama
     * server is looked for; a new key is verified against its endpoint before the engine
     * goes online, and a rejected key keeps it in search mode.
     */
    public static void refreshStatus() {
        // Only one validation or Ollama probe runs at a time. Calls made meanwhile return at once
        // and rely on the running check to set the state.
        if (!Settings.aiEnabled() || refreshing) return;
        String key = Settings.apiKey();
        if (key.isEmpty()) {
            refreshing = true;
            LlmClient.firstLocalOllamaModel().whenComplete((found, err) -> {
                // A key saved while the probe ran gets its own check, which sets the state; this
                // result is dropped.
                if (!Settings.apiKey().isEmpty()) {
                    refreshing = false;
                    return;
                }
                if (found != null) {
                    activeBase = LlmClient.LOCAL_OLLAMA + "/v1";
                    activeKey = null;
                    // A saved model is kept only when the saved URL is not a known hosted
                    // provider. A hosted default such as a provider model id would not exist on
                    // the local server, so the first local model is used instead.
                    model = !Settings.model().isEmpty() && Providers.forUrl(Settings.apiUrl()) == null
                            ? Settings.model() : found;
                    providerName = "Ollama";
                    state = AiState.ONLINE;
                } else {
                    activeBase = null;
                    model = null;
                    providerName = "";
                    state = AiState.SEARCH;
                }
                refreshing = false;
            });
            return;
        }
        String base = Settings.apiUrl();
        Providers.Provider provider = Providers.detect(key);
        // When the key's format identifies a provider but the saved URL points at a different
        // host, the settings are rewritten to that provider's URL and default model.
        if (provider != null && !Providers.sameHost(base, provider.baseUrl())) {
            Settings.setApi(provider.baseUrl(), key, provider.defaultModel());
            base = provider.baseUrl();
        }
        activeBase = base;
        activeKey = key;
        model = Settings.model().isEmpty() && provider != null ? provider.defaultModel() : Settings.model();
        providerName = Providers.displayName(base);

        // Known bad key — stay off, don't re-hammer the endpoint.
        if (key.equals(rejectedKey)) {
            state = AiState.SEARCH;
            return;
        }
        if (key.equals(validatedKey)) {
            state = AiState.ONLINE;
            return;
        }

        // Key is saved but not yet validated against this provider.
        refreshing = true;
        // An engine that is already online stays ONLINE while the key is re-checked; only other
        // states show CHECKING.
        if (state != AiState.ONLINE) state = AiState.CHECKING;
        final String checkedBase = base;
        // For OpenRouter the key is first checked against "/key". If that fails, thenCompose skips
        // the model listing and the failure reaches the error branch below.
        CompletableFuture<List<String>> check = provider == Providers.OPENROUTER
                ? LlmClient.verify(checkedBase, key, "/key")
                    .thenCompose(v -> LlmClient.listModels(checkedBase, key))
                : LlmClient.listModels(checkedBase, key);
        check.whenComplete((models, err) -> {
            refreshing = false;
            // Checked after clearing refreshing so a later refreshStatus() can still run. A result
            // for a key that has since been replaced is dropped, so it can never mark the new key
            // validated or rejected.
            if (!key.equals(Settings.apiKey())) return; // key changed while checking
            if (err == null) {
                validatedKey = key;
                knownModels = Providers.chatModels(checkedBase, models);
                String fixed = Providers.reconcileModel(checkedBase, model, models);
                if (fixed != null && !fixed.equals(model)) {
                    AIAssistantMod.LOGGER.info("AURA: model '{}' not offered by {}, using '{}'",
                            model, providerName, fixed);
                    Settings.setModel(fixed);
                    // Built before model is reassigned, so the note names the model that was
                    // missing, not the replacement.
                    statusNote = "Model '" + model + "' isn't available — switched to "
                            + Providers.shortModel(fixed);
                    model = fixed;
                } else {
                    statusNote = null;
                }
                state = AiState.ONLINE;
            } else {
                LlmClient.ApiException api = LlmClient.apiError(err);
                if (api != null && api.isAuth()) {
                    rejectedKey = key;
                    statusNote = providerName + " rejected this API key";
                    state = AiState.SEARCH;
                } else {
                    // Only an auth rejection blocks a key. Timeouts, server errors and the like
                    // still mark it validated and go online, and real failures surface later as
                    // chat errors.
                    validatedKey = key; // transport hiccup — don't punish the key, try live
                    state = AiState.ONLINE;
                }
            }
        });
    }

    /** Refresh chat-capable model ids from the provider (for the Settings model picker). */
    public static CompletableFuture<List<String>> fetchModels() {
        String base = activeBase;
        if (base == null) return CompletableFuture.completedFuture(List.of());
        return LlmClient.listModels(base, activeKey).thenApply(models -> {
            List<String> chat = Providers.chatModels(base, models);
            knownModels = chat;
            return chat;
        });
    }

    // ----------------------------------------------------------------- asking

    /**
     * Answer a question. The item context is rebuilt from the full question on every call,
     * and recent conversation history is sent along with it. When the direct search looks
     * unreliable and a model is online, the model is first asked for the item names the
     * question is about.
     */
    public static void ask(String question, List<String[]> history, Listener listener) {
        Minecraft mc = Minecraft.getInstance();
        ModKnowledgeIndex index = ModKnowledgeIndex.INSTANCE;
        if (!index.isBuilt()) {
            listener.onDone("Still scanning the modpack — ask again in a moment.");
            return;
        }
        index.ensureRecipes(); // main thread
        PlayerContext.Snapshot player = Settings.playerContext() ? PlayerContext.capture() : null;

        String previousTopic = topicItemId;
        ContextBuilder.Query query = resolve(question, player, index.search(question), null);

        // Wording the local search cannot resolve: one small model call extracts the names
        // the player is asking about (in any language), which are then searched locally.
        boolean online = state() == AiState.ONLINE;
        if (online && needsRewrite(query)) {
            listener.onStatus("Understanding your question");
            // The future completes off the main thread. mc.execute moves the rest back to it,
            // because resolve() and answer() read the index, player state and tooltips.
            extractKeywords(question).whenComplete((names, err) -> mc.execute(() -> {
                if (listener.cancelled()) return;
                // The first pass stored its guess as the topic; a second pass must see the topic
                // from before this question.
                String guess = topicItemId;
                topicItemId = previousTopic;
                ContextBuilder.Query better = query;
                // If the extracted names match nothing, the spelling-corrected search is tried. If
                // that also fails, the original query is answered.
                if (names != null && !names.isEmpty()) better = resolveNames(query, names, player);
                if (better.result().items().isEmpty()) better = fuzzy(query, player);
                if (better == query) topicItemId = guess;
                answer(better, history, player, listener);
            }));
            return;
        }
        // Inventory questions need no item match, so they skip the spelling-corrected search.
        if (query.result().items().isEmpty() && !query.result().tokens().isEmpty()
                && !query.inventoryIntent()) {
            // No item matched directly — retry the search with spelling correction.
            answer(fuzzy(query, player), history, player, listener);
            return;
        }
        answer(query, history, player, listener);
    }

    /** Resolve a query against an index result, folding in live player context. */
    private static ContextBuilder.Query resolve(String question, PlayerContext.Snapshot player,
                                                ModKnowledgeIndex.SearchResult result, String note) {
        ModKnowledgeIndex index = ModKnowledgeIndex.INSTANCE;
        boolean inventory = PlayerContext.asksAboutInventory(question) && player != null;
        boolean modQuestion = ModKnowledgeIndex.isModListQuestion(" " + question.toLowerCase(Locale.ROOT) + " ");
        // Read before this call can overwrite topicItemId below, so topicName is the subject of
        // the previous question, not of this one.
        ModKnowledgeIndex.ItemEntry previous = index.itemById(topicItemId);
        String topicName = previous != null ? previous.name() : null;

        ModKnowledgeIndex.SearchResult r = result;
        // Follow-ups: "what about its smelting?" has no item token, so fall back to what
        // the player is focused on now ("this") or what the previous question was about.
        if (r.items().isEmpty() && !r.listMods() && !inventory) {
            boolean refersToFocus = PlayerContext.refersToFocus(question);
            ModKnowledgeIndex.ItemEntry focus = player != null ? player.focusItem(index) : null;
            // Focus wins when the question points at it ("this"), or when the question has no
            // tokens and there is no earlier topic. A tokenless question with an earlier topic
            // falls to the next branch instead.
            if (focus != null && (refersToFocus
                    || (r.tokens().isEmpty() && previous == null))) {
                r = r.withItems(List.of(focus));
                note = "\"This\" refers to what the player is holding or looking at: " + focus.name() + ".";
            } else if (r.tokens().isEmpty() && previous != null) {
                r = r.withItems(List.of(previous));
                note = "The question has no item keywords of its own — it is a follow-up about "
                        + previous.name() + ".";
            }
        }
        // Remember the top item so a vague follow-up can refer back to it.
        if (!r.items().isEmpty()) topicItemId = r.items().get(0).id();
        // A question counts as a mod question if its wording says so or the search itself flagged
        // a mod listing.
        return new ContextBuilder.Query(question, r, note, topicName, inventory, modQuestion || r.listMods());
    }

    /** Does this question need the model-assisted search stage? */
    private static boolean needsRewrite(ContextBuilder.Query q) {
        ModKnowledgeIndex.SearchResult r = q.result();
        if (q.inventoryIntent() || r.listMods() || r.tokens().isEmpty()) return false;
        // With no item match, a rewrite is only worth it when no mod matched either.
        if (r.items().isEmpty()) return r.mods().isEmpty(); // mod queries answer fine locally
        // If most of the content words matched nothing, the match is probably unreliable.
        return r.tokens().size() >= 2 && r.coverage() < 0.5;
    }

    private static ContextBuilder.Query fuzzy(ContextBuilder.Query q, PlayerContext.Snapshot player) {
        ModKnowledgeIndex.SearchResult corrected = ModKnowledgeIndex.INSTANCE.search(q.question(), true);
        if (corrected.items().isEmpty()) return q;
        return resolve(q.question(), player, corrected, "Matched after correcting spelling.");
    }

    /** Search each model-suggested name and merge the index results. */
    private static ContextBuilder.Query resolveNames(ContextBuilder.Query q, List<String> names,
                                                     PlayerContext.Snapshot player) {
        ModKnowledgeIndex index = ModKnowledgeIndex.INSTANCE;
        Map<String, ModKnowledgeIndex.ItemEntry> merged = new LinkedHashMap<>();
        List<ModKnowledgeIndex.ModEntry> mods = new ArrayList<>(q.result().mods());
        for (String name : names) {
            ModKnowledgeIndex.SearchResult r = index.search(name);
            // Only trust the guess when it actually matched most of the name.
            if (!r.items().isEmpty() && r.coverage() >= 0.5) {
                merged.putIfAbsent(r.items().get(0).id(), r.items().get(0));
            }
            for (ModKnowledgeIndex.ModEntry mod : r.mods()) {
                if (!mods.contains(mod)) mods.add(mod);
            }
        }
        if (merged.isEmpty()) return q;
        ModKnowledgeIndex.SearchResult original = q.result();
        ModKnowledgeIndex.SearchResult r = new ModKnowledgeIndex.SearchResult(
                new ArrayList<>(merged.values()), mods, original.tokens(),
                original.listMods(), original.wantRecipe() || mentionsRecipe(q.question()), 1.0);
        return resolve(q.question(), player, r, "Search terms interpreted as: "
                + String.join(", ", names) + ".");
    }

    private static boolean mentionsRecipe(String question) {
        String q = question.toLowerCase(Locale.ROOT);
        return q.contains("craft") || q.contains("recipe") || q.contains("make")
                || q.contains("pasidaryti") || q.contains("pagaminti") || q.contains("receptas");
    }

    private static CompletableFuture<List<String>> extractKeywords(String question) {
        List<String[]> messages = List.of(
                new String[]{"system", "You turn Minecraft questions into search keywords. "
                        + "Reply with ONLY a JSON array of up to 3 English in-game names "
                        + "(items, blocks, mobs or mods) the question is about, e.g. "
                        + "[\"Crafting Table\"]. Reply [] if the question is not about a "
                        + "specific thing."},
                new String[]{"user", question});
        LlmClient.Options options = new LlmClient.Options(model, 400, 0.0);
        return LlmClient.complete(activeBase, activeKey, options, messages)
                .thenApply(AssistantEngine::parseNames)
                .completeOnTimeout(List.of(), 12, TimeUnit.SECONDS)
                .exceptionally(e -> List.of());
    }

    private static List<String> parseNames(String reply) {
        List<String> out = new ArrayList<>();
        if (reply == null) return out;
        int start = reply.indexOf('[');
        int end = reply.lastIndexOf(']');
        // Taking the first '[' and the last ']' tolerates prose or code fences around the array. A
        // reply with no array gives an empty list.
        if (start < 0 || end <= start) return out;
        try {
            JsonArray array = JsonParser.parseString(reply.substring(start, end + 1)).getAsJsonArray();
            for (JsonElement e : array) {
                String s = e.getAsString().trim();
                // At most 3 names are kept. A non-string element makes getAsString() throw, which
                // ends the loop with the names read so far.
                if (!s.isEmpty() && out.size() < 3) out.add(s);
            }
        } catch (Exception ignored) {
            // Not a JSON array of strings — keep whatever names were read so far.
        }
        return out;
    }

    private static void answer(ContextBuilder.Query q, List<String[]> history,
                               PlayerContext.Snapshot player, Listener listener) {
        Minecraft mc = Minecraft.getInstance();
        ModKnowledgeIndex index = ModKnowledgeIndex.INSTANCE;
        ModKnowledgeIndex.SearchResult r = q.result();

        // Tooltips are rendered here, on the main thread, and passed into the builder.
        Map<String, List<String>> tooltips = new HashMap<>();
        // Only the first 3 items get tooltips, built here on the main thread because tooltipOf()
        // must run there.
        for (int i = 0; i < Math.min(3, r.items().size()); i++) {
            ModKnowledgeIndex.ItemEntry item = r.items().get(i);
            tooltips.put(item.id(), tooltipOf(item));
        }
        if (r.wantRecipe() && !r.items().isEmpty()
                && index.gridRecipeFor(r.items().get(0).id()) != null) {
            listener.onRecipe(r.items().get(0).id());
        }

        // The local answer is always built. It becomes the reply when offline and is attached to
        // any chat error.
        String fallback = OfflineAnswer.render(q, player, tooltips);
        if (state() != AiState.ONLINE) {
            listener.onDone(fallback);
            return;
        }

        // Optional wiki extract for vanilla subjects, passed to the prompt as background text.
        CompletableFuture<String> wikiFuture = CompletableFuture.completedFuture(null);
        // Wiki text is only fetched for a vanilla top item, and not for mod questions.
        if (Settings.wiki() && !r.items().isEmpty() && !q.modQuestion()
                && r.items().get(0).id().startsWith("minecraft:")) {
            wikiFuture = WikiClient.fetchExtract(r.items().get(0).name());
        }

        // The connection is captured once, so a provider or model change during the wiki fetch or
        // a retry does not mix endpoints within one answer.
        final String base = activeBase;
        final String key = activeKey;
        final String modelId = model;
        wikiFuture.whenComplete((wiki, wikiErr) -> mc.execute(() -> {
            if (listener.cancelled()) return;
            // The compact message list is only built if a retry needs it. It drops the wiki text
            // and uses the smaller context budget.
            Supplier<List<String[]>> compact = () -> messages(q, player, tooltips, wiki, history, base, true);
            runChat(base, key, modelId,
                    messages(q, player, tooltips, wiki, history, base, false),
                    compact, 0, fallback, listener);
        }));
    }

    private static List<String[]> messages(ContextBuilder.Query q, PlayerContext.Snapshot player,
                                           Map<String, List<String>> tooltips, String wiki,
                                           List<String[]> history, String base, boolean compact) {
        List<String[]> messages = new ArrayList<>();
        messages.add(new String[]{"system",
                ContextBuilder.systemPrompt(q, player, tooltips, compact ? null : wiki,
                        ContextBuilder.budget(base, compact))});
        int keep = compact ? 2 : 6;
        int maxChars = compact ? 300 : 600;
        // Keeps the last 6 turns (2 when compact), each cut to 600 (300) chars. With 10 history
        // entries, entries 4 to 9 are sent normally and 8 to 9 when compact.
        for (int i = Math.max(0, history.size() - keep); i < history.size(); i++) {
            String[] h = history.get(i);
            messages.add(new String[]{h[0], ContextBuilder.truncate(h[1], maxChars)});
        }
        messages.add(new String[]{"user", q.question()});
        return messages;
    }

    /** Response budget per answer-length preference. */
    private static int maxTokens() {
        return switch (Settings.answerLength()) {
            case "short" -> 600;
            case "detailed" -> 1800;
            default -> 1100;
        };
    }

    private static void runChat(String base, String key, String modelId, List<String[]> messages,
                                Supplier<List<String[]>> compact, int attempt,
                                String fallback, Listener listener) {
        Minecraft mc = Minecraft.getInstance();
        LlmClient.Options options = new LlmClient.Options(modelId, maxTokens(), 0.3);
        LlmClient.chat(base, key, options, messages,
                        delta -> mc.execute(() -> {
                            if (!listener.cancelled()) listener.onToken(delta);
                        }))
                .whenComplete((text, err) -> mc.execute(() -> {
                    if (listener.cancelled()) return;
                    if (err == null && text != null && !text.isBlank()) {
                        listener.onDone(TextFormat.render(text));
                        return;
                    }
                    LlmClient.ApiException api = LlmClient.apiError(err);
                    if (err != null) AIAssistantMod.LOGGER.warn("AURA chat failed: {}", err.toString());
                    // Each failure kind gets at most one retry, since every retry runs with
                    // attempt 1. Both the too-large and the rate-limit retry send the compact
                    // messages.
                    if (attempt == 0 && api != null && api.isTooLarge()) {
                        // Partial tokens from the failed attempt were already streamed, so the
                        // overlay is told to discard them before the retry.
                        listener.onReset();
                        listener.onStatus("Shortening the request");
                        runChat(base, key, modelId, compact.get(), compact, 1, fallback, listener);
                        return;
                    }
                    if (attempt == 0 && api != null && api.isRateLimit()
                            && api.retryAfterSeconds >= 0 && api.retryAfterSeconds <= 45) {
                        listener.onReset();
                        // The wait is at least 1 s and rounded up to whole seconds for the
                        // countdown.
                        int wait = (int) Math.ceil(Math.max(1, api.retryAfterSeconds));
                        countdown(wait, listener,
                                () -> runChat(base, key, modelId, compact.get(), compact, 1, fallback, listener));
                        return;
                    }
                    if (err == null) {
                        listener.onError("The model returned an empty answer.", fallback);
                    } else {
                        listener.onError(explain(api, err), fallback);
                    }
                }));
    }

    /** Shows a per-second countdown in the status line, then runs the retry. */
    private static void countdown(int seconds, Listener listener, Runnable then) {
        Minecraft mc = Minecraft.getInstance();
        if (listener.cancelled()) return;
        if (seconds <= 0) {
            listener.onStatus("Retrying");
            then.run();
            return;
        }
        listener.onStatus(providerName + " rate limit — retrying in " + seconds + "s");
        // Reschedules itself once a second, each tick back on the main thread. A cancelled
        // listener is seen at the next tick and stops both the countdown and the retry.
        CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS)
                .execute(() -> mc.execute(() -> countdown(seconds - 1, listener, then)));
    }

    /** Turn provider/transport failures into something the player can act on. */
    private static String explain(LlmClient.ApiException api, Throwable err) {
        String provider = providerName != null && !providerName.isEmpty() ? providerName : "The AI provider";
        if (api == null) {
            Throwable root = err;
            boolean ssl = false;
            // Walks the whole cause chain. ssl is set if any level is an SSLException, and root
            // ends as the deepest cause, whose class and message are shown.
            for (Throwable t = err; t != null; t = t.getCause()) {
                if (t instanceof SSLException) ssl = true;
                root = t;
            }
            if (ssl) {
                return "Couldn't open a secure connection to " + provider
                        + ". An antivirus or proxy is probably intercepting HTTPS — allow Minecraft/Java in its web-protection settings.";
            }
            return "Couldn't reach " + provider + " (" + root.getClass().getSimpleName()
                    + (root.getMessage() != null ? ": " + root.getMessage() : "")
                    + "). Check your internet connection.";
        }
        if (api.isAuth()) return provider + " rejected the API key. Open Settings to paste a new one.";
        if (api.isModelProblem()) {
            return "Model '" + model + "' isn't available on " + provider
                    + ". Pick another one in Settings → Model. (" + api.getMessage() + ")";
        }
        if (api.needsCredits()) {
            return "This model needs paid credits on " + provider
                    + ". Choose a free model in Settings → Model.";
        }
        if (api.isTooLarge()) {
            return "The request is too large for this model's free limits. Try a model with higher limits in Settings.";
        }
        if (api.isRateLimit()) {
            return provider + " rate limit reached (" + api.getMessage()
                    + "). Wait a minute, or pick a model with higher limits in Settings.";
        }
        if (api.status >= 500) {
            return provider + " is having trouble right now (HTTP " + api.status + "). Try again shortly.";
        }
        return provider + " error " + api.status + ": " + api.getMessage();
    }

    // ------------------------------------------------------ model-less fallback

    /** Tooltip lines for a card — must run on the main thread. */
    static List<String> tooltipOf(ModKnowledgeIndex.ItemEntry entry) {
        try {
            ResourceLocation id = ResourceLocation.tryParse(entry.id());
            if (id == null) return List.of();
            Item item = BuiltInRegistries.ITEM.get(id);
            List<Component> lines = Platform.tooltip(new ItemStack(item));
            List<String> text = new ArrayList<>();
            // Line 0 (the item name) is skipped. At most 5 lines are kept, and lines shaped like a
            // namespaced id such as "mod:item" are dropped.
            for (int i = 1; i < lines.size() && text.size() < 5; i++) {
                String line = lines.get(i).getString().trim();
                if (!line.isEmpty() && !line.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) {
                    text.add(line);
                }
            }
            return text;
        } catch (Throwable t) {
            // Never let a tooltip failure break the answer.
            return List.of();
        }
    }

    /** Renders structured answers without an LLM — also the response when no model is online. */
    static final class OfflineAnswer {
        private OfflineAnswer() {}

        static String render(ContextBuilder.Query q, PlayerContext.Snapshot player,
                             Map<String, List<String>> tooltips) {
            ModKnowledgeIndex index = ModKnowledgeIndex.INSTANCE;
            ModKnowledgeIndex.SearchResult r = q.result();
            StringBuilder sb = new StringBuilder();

            if (q.inventoryIntent() && player != null) {
                // Lists at most 12 craftable items.
                List<String> craftable = index.craftableFrom(player.inventory(), 12);
                if (craftable.isEmpty()) {
                    return "Nothing in your inventory can be crafted into something new right now.";
                }
                sb.append("§lYou can craft right now:§r\n");
                for (String name : craftable) sb.append("• ").append(name).append('\n');
                return sb.toString().strip();
            }

            if (r.items().isEmpty() && (q.modQuestion() || r.listMods() || !r.mods().isEmpty())) {
                List<ModKnowledgeIndex.ModEntry> list = r.mods().isEmpty() ? index.allMods() : r.mods();
                sb.append("§l").append(r.mods().isEmpty()
                        ? "This modpack has " + index.modCount() + " mods"
                        : "Relevant mods").append("§r\n");
                for (int i = 0; i < Math.min(15, list.size()); i++) {
                    ModKnowledgeIndex.ModEntry mod = list.get(i);
                    sb.append("• ").append(mod.name());
                    if (!r.mods().isEmpty() && !mod.description().isBlank()) {
                        sb.append(" §7— ").append(ContextBuilder.truncate(
                                mod.description().replace('\n', ' '), 90)).append("§r");
                    }
                    sb.append('\n');
                }
                // At most 15 mods are listed. With 40 mods the tail reads "… and 25 more".
                if (list.size() > 15) sb.append("§7… and ").append(list.size() - 15).append(" more§r");
                return sb.toString().strip();
            }

            if (r.items().isEmpty()) {
                if (r.tokens().isEmpty()) {
                    return "Ask me about an item, block, mod or recipe — e.g. \"how do I craft a piston?\". "
                            + "Add a free API key in Settings for full conversational answers.";
                }
                return "I couldn't find \"" + String.join(" ", r.tokens())
                        + "\" in this modpack. Try the exact item or mod name.";
            }

            ModKnowledgeIndex.ItemEntry top = r.items().get(0);
            ModKnowledgeIndex.ModEntry mod = index.mod(top.modId());
            sb.append("§l").append(top.name()).append("§r §7· ")
                    .append(mod != null ? mod.name() : top.modId()).append("§r\n");

            List<ModKnowledgeIndex.RecipeInfo> recipes = index.recipesFor(top.id());
            if (r.wantRecipe() && recipes.isEmpty()) {
                sb.append("No crafting recipe — it's probably loot, a mob drop, a trade or a quest reward.\n");
            }
            // At most the first two recipes are shown.
            for (int i = 0; i < Math.min(2, recipes.size()); i++) {
                ModKnowledgeIndex.RecipeInfo recipe = recipes.get(i);
                sb.append("• ").append(capitalize(recipe.type().replace('_', ' '))).append(": ")
                        .append(String.join(", ", recipe.ingredients()));
                if (recipe.resultCount() > 1) sb.append(" → ").append(recipe.resultCount()).append("x");
                if (recipe.duplication()) {
                    sb.append(" §7(copies an existing one — the first must be found)§r");
                }
                sb.append('\n');
            }
            for (String line : tooltips.getOrDefault(top.id(), List.of())) {
                sb.append("§7").append(line).append("§r\n");
            }
            int usage = index.usageOf(top.id());
            if (usage > 0) sb.append("§7Used in ").append(usage).append(" recipes.§r\n");
            if (r.items().size() > 1) {
                sb.append("§7Also: ");
                // "Also" lists the 2nd to 5th matches; the first match is the headline above.
                for (int i = 1; i < Math.min(5, r.items().size()); i++) {
                    if (i > 1) sb.append(", ");
                    sb.append(r.items().get(i).name());
                }
                sb.append("§r");
            }
            return sb.toString().strip();
        }

        private static String capitalize(String s) {
            return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
    }
}
