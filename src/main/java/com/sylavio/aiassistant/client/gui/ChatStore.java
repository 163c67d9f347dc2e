/*
 * Keeps all conversations in a static in-memory list with a current index, and persists them as a
 * JSON array in aura-chats.json in the game directory. Every entry point calls load first, which
 * reads the file once and then appends a fresh empty conversation and selects it, so the list is
 * non-empty and each session starts on a blank chat. delete and clearAll save immediately, while
 * other changes such as adding messages need an explicit save. save writes only non-empty
 * conversations and skips pending or blank messages, so the empty tail added by load is never
 * written.
 */
package com.sylavio.aiassistant.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylavio.aiassistant.AIAssistantMod;
import com.sylavio.aiassistant.Platform;
import com.sylavio.aiassistant.ai.TextFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** Chat history across multiple conversations — persisted to one JSON file. */
final class ChatStore {

    enum Kind { USER, AI, INFO }

    /**
     * A mutable message. USER text is sanitized on construction. AI replies start from pending()
     * and grow through appendStream. shown counts revealed characters. The cache fields hold
     * wrapped lines keyed by width, shown count and text length, with -1 meaning nothing is cached
     * yet.
     */
    static final class Msg {
        final Kind kind;
        String text;           // rendered text — may still be streaming
        String streamRaw = ""; // raw model output while streaming
        String error;
        boolean pending;
        boolean complete;
        boolean cancelled;
        int shown;
        String recipeItemId;
        long animStart;
        String status;

        // render cache
        int cacheWidth = -1;
        int cacheShown = -1;
        int cacheLength = -1;
        List<FormattedCharSequence> cacheLines = List.of();

        Msg(Kind kind, String text) {
            this.kind = kind;
            String t = text == null ? "" : text;
            this.text = kind == Kind.USER ? TextFormat.sanitize(t) : t;
            this.complete = true;
            // Messages built directly count as finished and fully revealed, so there is nothing
            // left to type out.
            this.shown = this.text.length();
            this.animStart = 0L;
        }

        /**
         * A placeholder for a reply in progress: empty AI text, pending, not complete and with
         * nothing shown.
         */
        static Msg pending() {
            Msg m = new Msg(Kind.AI, "");
            m.pending = true;
            m.complete = false;
            m.shown = 0;
            return m;
        }

        /** Appends streamed model text and refreshes the styled render. */
        void appendStream(String delta) {
            // The whole accumulated raw text is re-rendered rather than just the delta, so the
            // styled text always reflects everything received so far.
            streamRaw += delta;
            this.text = TextFormat.render(streamRaw);
        }

        String plain() {
            return TextFormat.plain(text);
        }
    }

    static final class Conversation {
        final List<Msg> messages = new ArrayList<>();

        /**
         * The title is the first non-blank user message, or "New chat" when there is none.
         */
        String title() {
            for (Msg m : messages) {
                if (m.kind == Kind.USER && !m.text.isBlank()) {
                    return m.text;
                }
            }
            return "New chat";
        }

        boolean isEmpty() {
            return messages.isEmpty();
        }
    }

    private static List<Conversation> conversations;
    private static int current;

    private ChatStore() {
    }

    /** All conversations. */
    static List<Conversation> all() {
        load();
        return conversations;
    }

    static Conversation current() {
        load();
        return conversations.get(current);
    }

    static int currentIndex() {
        load();
        return current;
    }

    static void select(int index) {
        load();
        if (index >= 0 && index < conversations.size()) {
            current = index;
        }
    }

    /** Starts a new conversation (no-op when the current one is already empty). */
    static void create() {
        load();
        // Returning early keeps repeated calls from stacking up empty conversations. Nothing is
        // saved here.
        if (current().isEmpty()) {
            return;
        }
        conversations.add(new Conversation());
        current = conversations.size() - 1;
    }

    static void delete(int index) {
        load();
        if (index < 0 || index >= conversations.size()) {
            return;
        }
        // If this empties the list, a fresh conversation is added, so current always has a target.
        conversations.remove(index);
        if (conversations.isEmpty()) {
            conversations.add(new Conversation());
        }
        // Shifts current left when a conversation at or before it is removed, then clamps it. For
        // example, with current 2, deleting 0 or 2 gives 1, and deleting the only conversation
        // leaves index 0.
        if (current >= index) {
            current--;
        }
        current = Math.max(0, Math.min(current, conversations.size() - 1));
        save();
    }

    static void clearAll() {
        load();
        conversations.clear();
        conversations.add(new Conversation());
        current = 0;
        save();
    }

    /**
     * Ignores empty conversations, so the blank one added by load is not counted.
     */
    static int savedCount() {
        load();
        int n = 0;
        for (Conversation c : conversations) {
            if (!c.isEmpty()) {
                n++;
            }
        }
        return n;
    }

    private static Path file() {
        return Platform.gameDir().resolve("aura-chats.json");
    }

    static void load() {
        // Loads lazily, reading the file only on the first call.
        if (conversations != null) {
            return;
        }
        conversations = new ArrayList<>();
        try {
            Path file = file();
            if (Files.exists(file)) {
                JsonArray array = JsonParser.parseString(
                        Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
                for (JsonElement convEl : array) {
                    Conversation conversation = new Conversation();
                    for (JsonElement msgEl : convEl.getAsJsonObject().getAsJsonArray("messages")) {
                        Msg msg = readMsg(msgEl.getAsJsonObject());
                        if (msg != null) {
                            conversation.messages.add(msg);
                        }
                    }
                    // Conversations whose messages were all skipped are dropped.
                    if (!conversation.isEmpty()) {
                        conversations.add(conversation);
                    }
                }
            }
        } catch (Throwable t) {
            AIAssistantMod.LOGGER.error("Failed to load AURA chat history", t);
        }
        // This always runs, even with no file or a failed read, so a session opens on a new blank
        // chat.
        conversations.add(new Conversation());
        current = conversations.size() - 1;
    }

    private static Msg readMsg(JsonObject o) {
        String text = o.has("text") ? o.get("text").getAsString() : "";
        Kind kind;
        // The current format stores kind by enum name, and an unknown name falls back to AI.
        if (o.has("kind")) {
            try {
                kind = Kind.valueOf(o.get("kind").getAsString());
            } catch (IllegalArgumentException e) {
                kind = Kind.AI;
            }
        } else {
            boolean user = o.has("user") && o.get("user").getAsBoolean();
            String plain = TextFormat.plain(text);
            // Skip legacy auto-generated notices.
            if (plain.startsWith("Neural core online") || plain.startsWith("New conversation started")) {
                return null;
            }
            kind = user ? Kind.USER : (text.startsWith("\u00a77") ? Kind.INFO : Kind.AI);
            // Legacy entries keep only their plain text.
            text = plain;
        }
        Msg msg = new Msg(kind, text);
        // Loaded messages get animStart -1, unlike the 0 the constructor sets.
        msg.animStart = -1L;
        if (o.has("error")) {
            msg.error = o.get("error").getAsString();
        }
        if (o.has("recipe")) {
            msg.recipeItemId = o.get("recipe").getAsString();
        }
        return msg;
    }

    static void save() {
        if (conversations == null) {
            return;
        }
        try {
            JsonArray array = new JsonArray();
            for (Conversation conversation : conversations) {
                if (conversation.isEmpty()) {
                    continue;
                }
                JsonArray messages = new JsonArray();
                for (Msg m : conversation.messages) {
                    // Pending replies, and blank messages that carry no error, are not written.
                    if (m.pending || (m.text.isBlank() && m.error == null)) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("kind", m.kind.name());
                    o.addProperty("text", m.text);
                    if (m.error != null) {
                        o.addProperty("error", m.error);
                    }
                    if (m.recipeItemId != null) {
                        o.addProperty("recipe", m.recipeItemId);
                    }
                    messages.add(o);
                }
                JsonObject conv = new JsonObject();
                conv.add("messages", messages);
                array.add(conv);
            }
            // Rewrites the whole file in one call. A failure is only logged and leaves the
            // in-memory list untouched.
            Files.writeString(file(), array.toString(),
                    StandardCharsets.UTF_8);
        } catch (Throwable t) {
            AIAssistantMod.LOGGER.error("Failed to save AURA chat history", t);
        }
    }
}
