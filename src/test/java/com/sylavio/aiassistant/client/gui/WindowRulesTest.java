/*
 * Checks the rules the assistant window relies on, against one game started once for the whole
 * class. The class setup writes an old-format chat file and a config with miscased and unknown
 * values, starts the game on them, and keeps a copy of what the store restored. Each test then
 * clears the store first, so tests that add chats see only their own. The hit-testing and slider
 * tests build their own Ui.Hits and use no game state.
 */
package com.sylavio.aiassistant.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sylavio.aiassistant.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestGame;

/** Rules the window's jobs rest on: the chat store, the settings' fallbacks, hit-testing, the typewriter cut. */
class WindowRulesTest {
    /**
     * Static so the one game and its saved chat file share a folder for the whole class; the save
     * test reads aura-chats.json back from here.
     */
    @TempDir
    static Path dir;
    /** What the store read from the old-format file at the start. */
    static List<ChatStore.Conversation> restored;

    @BeforeAll
    static void start() throws Exception {
        // The old format marks speakers with "user" booleans and keeps § formatting codes; the
        // second conversation holds only a notice.
        Files.writeString(dir.resolve("aura-chats.json"), "[{\"messages\":["
                + "{\"text\":\"\u00a77Neural core online.\",\"user\":false},{\"text\":\"\u00a7lhi\u00a7r\",\"user\":true},"
                + "{\"text\":\"\u00a7aHello\u00a7r there\",\"user\":false},{\"text\":\"\u00a77a note\",\"user\":false}]},"
                + "{\"messages\":[{\"text\":\"New conversation started.\",\"user\":false}]}]");
        // " DETAILED " carries case and spaces; "Klingon" and "neon" are unknown values, all read
        // by the fallback test below.
        TestGame.start(dir, "[answers]\nanswerLength = \" DETAILED \"\nlanguage = \"Klingon\"\n[appearance]\ntheme = \"neon\"\n");
        // Copied before any emptyStore call, so it keeps what was restored after the store is
        // cleared.
        restored = List.copyOf(ChatStore.all());
    }

    @BeforeEach
    void emptyStore() {
        ChatStore.clearAll();
    }

    /** Adds a conversation holding one question (create reuses the empty one the store keeps). */
    private static void chat(String question) {
        ChatStore.create();
        ChatStore.current().messages.add(new ChatStore.Msg(ChatStore.Kind.USER, question));
    }

    @Test
    void oldFormatDropsNoticesAndCodes() {
        // The "Neural core online." message is not among those kept; the other lines lose their
        // codes.
        assertEquals(2, restored.size(), "the notice-only chat is dropped; a new empty one follows");
        List<ChatStore.Msg> msgs = restored.get(0).messages;
        assertEquals(List.of(ChatStore.Kind.USER, ChatStore.Kind.AI, ChatStore.Kind.INFO), msgs.stream().map(m -> m.kind).toList());
        assertEquals(List.of("hi", "Hello there", "a note"), msgs.stream().map(m -> m.text).toList());
    }

    @Test
    void deleteKeepsTheSelectedChatSelected() {
        chat("a");
        chat("b");
        chat("c");
        // Chats a, b, c sit at 0, 1, 2; b is selected, so deleting index 0 moves b to index 0 and
        // it must stay current.
        ChatStore.select(1);
        ChatStore.delete(0);
        assertEquals("b", ChatStore.current().title(), "an earlier chat's removal shifts the index");
        ChatStore.delete(ChatStore.currentIndex());
        assertEquals("c", ChatStore.current().title(), "removing the selected one selects a neighbour");
    }

    @Test
    void createReusesAnEmptyChat() {
        // On the cleared store both calls leave a single chat, and once chat("a") fills it, create
        // adds a second and selects index 1.
        ChatStore.create();
        ChatStore.create();
        assertEquals(1, ChatStore.all().size());
        chat("a");
        ChatStore.create();
        assertEquals(2, ChatStore.all().size());
        assertEquals(1, ChatStore.currentIndex());
    }

    @Test
    void pendingRepliesAreNotSaved() throws Exception {
        chat("still waiting?");
        // The pending reply holds partial text, yet the saved JSON below has only the user
        // message, written in the kind/text form.
        ChatStore.Msg pending = ChatStore.Msg.pending();
        pending.text = "partial";
        ChatStore.current().messages.add(pending);
        ChatStore.save();
        assertEquals("[{\"messages\":[{\"kind\":\"USER\",\"text\":\"still waiting?\"}]}]",
                Files.readString(dir.resolve("aura-chats.json")));
    }

    @Test
    void unknownOrMiscasedSettingsFallBack() {
        assertEquals("detailed", Settings.answerLength(), "case and spaces forgiven");
        // Unknown values fall back: "auto" for the language, "minimal" for the theme.
        assertEquals("auto", Settings.language());
        assertEquals("minimal", Settings.theme());
    }

    @Test
    void topmostHitWinsAndClipTrims() {
        List<String> got = new ArrayList<>();
        Ui.Hits hits = new Ui.Hits();
        hits.add(0, 0, 100, 100, () -> got.add("under"));
        hits.add(40, 40, 60, 60, () -> got.add("over"));
        hits.clip(0, 20);
        hits.add(0, 10, 100, 30, () -> got.add("clipped"));
        hits.add(0, 50, 100, 60, () -> got.add("outside"));
        hits.unclip();
        // (50,50) lies in both first areas and the later "over" wins; (10,90) hits only "under";
        // with the clip at 0..20, (10,15) reaches "clipped" but (10,25) falls through to "under";
        // "outside" lies wholly beyond the clip, so (10,55) also gets "under".
        for (int[] at : new int[][]{{50, 50}, {10, 90}, {10, 15}, {10, 25}, {10, 55}}) {
            hits.click(at[0], at[1]);
        }
        assertEquals(List.of("over", "under", "clipped", "under", "under"), got);
        assertFalse(hits.click(200, 200));
    }

    @Test
    void sliderMapsItsInsetTrackAndEndsOnRelease() {
        List<Double> got = new ArrayList<>();
        Ui.Hits hits = new Ui.Hits();
        hits.slider(0, 0, 108, 10, got::add);
        // The values fit a track from x 4 to 104: 54 is its middle, 104 its right end, and -50 is
        // held at 0.0.
        hits.click(54, 5);
        hits.drag(-50);
        hits.drag(104);
        assertEquals(List.of(0.5, 0.0, 1.0), got);
        // Release ends the drag once; after it drag and release both report false.
        assertTrue(hits.release());
        assertFalse(hits.drag(54) || hits.release(), "no slider after release");
    }

    @Test
    void typewriterNeverStopsBetweenAFormattingSignAndItsCode() {
        // The screen is opened so Play.frame has something to render.
        Minecraft.getInstance().setScreen(new AssistantScreen());
        ChatStore.Msg m = new ChatStore.Msg(ChatStore.Kind.AI, "abcd\u00a7lef");
        // Revealing to 5 would end on the § at index 4, before its code l at index 5.
        m.shown = 3;  // the next frame reveals 2 more, up to the sign
        ChatStore.current().messages.add(m);
        assertTrue(Play.frame().has("abcd"));
    }
}
