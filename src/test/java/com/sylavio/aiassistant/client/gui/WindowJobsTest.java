package com.sylavio.aiassistant.client.gui;

import static com.sylavio.aiassistant.client.gui.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestGame;

/*
 * The window's jobs, each played through the host runner as a player would. The game's state is static, so
 * each job is its own class: surefire runs every test class in a fresh JVM, so each gets a fresh game.
 */

/** The header pill, the greeting with pack counts, the chips and the "Add a free API key" link. */
class WindowHeaderTest {
    @TempDir
    Path dir;

    @Test
    void emptyStateGreetsCountsSuggestsAndLinksToTheKeyField() throws Exception {
        open(dir, null);
        Frame f = frame();
        assertTrue(f.has("Search mode \u00b7 add AI"));
        assertTrue(f.texts.stream().anyMatch(t -> t.s().matches("(Good (morning|afternoon|evening)|Hello), Alex")));
        assertTrue(f.has("5 mods \u00b7 24 items \u00b7 5 quests ready"));
        for (String chip : new String[]{"How do I craft a crafting table?", "Which mods are in this pack?",
                "What should I do first?", "What is Torch?"}) {
            assertTrue(f.has(chip), chip);
        }
        run("click 428 265", "type gsk_typed");  // the link, then typing goes to the key field
        assertTrue(frame().has("gsk_typed"));
        assertEquals("gsk_typed", screen().keyBox.getValue());
    }
}

/** -Daura.dev=demo opens the assistant once at the title screen, with the demo chat. */
class WindowDevPresetTest {
    static {
        System.setProperty("aura.dev", "demo");  // read once when the mod's event class loads
    }

    @TempDir
    Path dir;

    @Test
    void demoOpensOnceAtTheTitleScreen() throws Exception {
        var host = TestGame.start(dir, null);
        TestGame.run(host);
        assertInstanceOf(AssistantScreen.class, Minecraft.getInstance().screen);
        assertEquals("How do I get a netherite upgrade template?", ChatStore.current().messages.get(0).text);
        TestGame.run(host, "press 256", "", "", "");  // Escape, then a few ticks
        assertInstanceOf(TitleScreen.class, Minecraft.getInstance().screen, "closed for good");
    }
}

/** Recents (restored from an old-format file), select, scroll, delete, new chat, titles, Up recall. */
class WindowChatsTest {
    @TempDir
    Path dir;

    @Test
    void chatsRestoreSelectScrollDeleteAndRecall() throws Exception {
        String lines = String.join("\\n", java.util.stream.IntStream.rangeClosed(2, 40).mapToObj(i -> "line " + i).toList());
        java.nio.file.Files.writeString(dir.resolve("aura-chats.json"), "[{\"messages\":["
                + "{\"text\":\"\u00a7ltorch recipe\u00a7r\",\"user\":true},{\"text\":\"\u00a7aCoal\u00a7r and a stick.\\n" + lines + "\",\"user\":false}]},"
                + "{\"messages\":[{\"kind\":\"USER\",\"text\":\"which mods?\"},{\"kind\":\"AI\",\"text\":\"Five.\"}]}]");
        open(dir, null);
        Frame f = frame();
        assertTrue(f.has("torch recipe") && f.has("which mods?"), "Recents titled by first questions, codes gone");

        run("click 80 100");  // the older chat, second in Recents
        assertEquals("torch recipe", ChatStore.current().messages.get(0).text);
        assertEquals("Coal and a stick.", ChatStore.current().messages.get(1).text.lines().findFirst().orElseThrow());
        int y = frame().find("line 40").y();
        run("scroll 400 200 1");
        assertEquals(y + 26, frame().find("line 40").y(), "wheel");
        run("press 266");
        assertEquals(y + 106, frame().find("line 40").y(), "PgUp");
        run("press 267");
        assertEquals(y + 26, frame().find("line 40").y(), "PgDn");

        run("scroll 150 85 0", "click 150 85");  // hover the newer chat's row, click its x
        assertFalse(frame().has("which mods?"));
        assertFalse(file("aura-chats.json").contains("which mods?"));
        assertEquals("torch recipe", ChatStore.current().title(), "still on the selected chat");

        run("click 98 48");  // New chat
        ask("how \u00a7lbold?");
        assertEquals("how lbold?", ChatStore.current().title(), "typed \u00a7 stays plain text");
        assertTrue(frame().has("how lbold?"));
        assertTrue(file("aura-chats.json").contains("{\"kind\":\"USER\",\"text\":\"how lbold?\"}"));
        run("press 265");
        assertEquals("how lbold?", screen().input.getValue());
    }
}

/** Stop while the answer is pending ends the reply with "Stopped." and ignores what streams later. */
class WindowStopTest {
    @TempDir
    Path dir;

    @Test
    void stopEndsThePendingReplyAndLaterTokensAreIgnored() throws Exception {
        var asked = new java.util.concurrent.CountDownLatch(1);
        var stopped = new java.util.concurrent.CountDownLatch(1);
        var sent = new java.util.concurrent.CountDownLatch(1);
        open(dir, endpoint(ex -> {  // the endpoint stalls until Stop is clicked, then answers
            asked.countDown();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            stream(ex, "Late answer.");
            sent.countDown();
        }));
        waitOnline();
        run("type how do I make a steam boiler?", "press 257");
        assertTrue(asked.await(10, java.util.concurrent.TimeUnit.SECONDS));
        ChatStore.Msg reply = last();
        assertTrue(reply.pending);
        run("click 627 408");  // Stop, where Send was
        stopped.countDown();
        assertTrue(sent.await(10, java.util.concurrent.TimeUnit.SECONDS));
        TestGame.tickUntil(host, () -> false, 1000);  // the late answer reaches the client
        assertEquals("\u00a77Stopped.", reply.text);
        assertTrue(reply.complete && file("aura-chats.json").contains("Stopped."));
    }
}

/** Answer length, reply language, Wiki, Quest book and Player context: saved, and the next prompt changes. */
class WindowAnswerSettingsTest {
    @TempDir
    Path dir;

    @Test
    void answerSettingsAreSavedAndShapeTheNextPrompt() throws Exception {
        var prompts = new java.util.concurrent.CopyOnWriteArrayList<String>();
        open(dir, endpoint(ex -> {
            prompts.add(new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            stream(ex, "Ok.");
        }));
        waitOnline();
        ask("what is this?");
        String before = prompts.get(prompts.size() - 1);

        settings();
        run("click 590 76", "click 610 96");  // Detailed; language > (Auto -> English)
        toggle(WIKI);
        toggle(QUESTS);
        toggle(CONTEXT);
        String c = config();
        for (String saved : new String[]{"answerLength = \"detailed\"", "language = \"English\"",
                "wikiLookup = true", "questBook = false", "playerContext = false"}) {
            assertTrue(c.contains(saved), saved);
        }
        run("click 98 48");  // New chat: no earlier topic to fall back on
        ask("what is this?");
        String after = prompts.get(prompts.size() - 1);
        assertTrue(before.contains("\"max_tokens\":1100") && after.contains("\"max_tokens\":1800"));
        assertTrue(before.contains("Reply in the same language") && after.contains("Always reply in English."));
        assertTrue(before.contains("quest book with 5 quests") && !after.contains("quest book"));
        assertTrue(before.contains("holding Torch") && !after.contains("Torch"));
    }
}

/** Theme, accent, dim and opacity sliders (saved on release), typewriter and crafting animation. */
class WindowAppearanceTest {
    @TempDir
    Path dir;

    @Test
    void appearanceIsSavedAndChangesTheFrame() throws Exception {
        open(dir, null);
        run("type how do I craft a crafting table?", "press 257");
        ChatStore.Msg reply = last();
        Frame f;
        int frames = 0;
        do {
            f = frame();
            frames++;
        } while (reply.shown < reply.text.length());
        assertTrue(frames > 3, "typewriter reveals over frames");
        assertEquals(0, f.items, "the crafting grid fills in after the reveal");

        settings();
        var s0 = shot();
        run("click 600 212", "click 563 232");  // Space, blue accent
        var s1 = shot();
        screen().mouseClicked(524, DIM + 10, 0);
        screen().mouseDragged(614, DIM + 10, 0, 90, 0);
        assertTrue(config().contains("backgroundDim = 55"), "not saved while dragging");
        screen().mouseReleased(614, DIM + 10, 0);
        var s2 = shot();
        run("drag 614 272 524 272");  // opacity to its left end
        var s3 = shot();
        toggle(TYPEWRITER);
        toggle(CRAFTING);
        String c = config();
        for (String saved : new String[]{"theme = \"space\"", "accent = \"blue\"", "backgroundDim = 100",
                "windowOpacity = 40", "typewriter = false", "craftingAnimation = false"}) {
            assertTrue(c.contains(saved), saved);
        }
        assertTrue(starRows(s0) == 0 && starRows(s1) > 0, "space draws stars");
        int a0 = s0.getRGB(1080, 504), a1 = s1.getRGB(1080, 504);  // the dim slider's accent fill
        assertTrue((a0 >> 16 & 255) > (a0 & 255) && (a1 & 255) > (a1 >> 16 & 255), "coral, then blue");
        assertTrue(mean(s2, 0, 100, 20, 400) < mean(s1, 0, 100, 20, 400) - 10, "dimmer behind");
        assertTrue(mean(s3, 170, 300, 230, 380) < mean(s2, 170, 300, 230, 380) - 3, "less window");

        run("press 256", "click 98 48", "type how do I craft a crafting table?", "press 257");  // in a new chat
        reply = last();
        assertEquals(reply.text.length(), reply.shown, "typewriter off: shown at once");
        assertTrue(frame().items > 0, "animation off: the grid is full at once");
    }
}

/** Saved chats and Clear all (second click within 3 s), Indexed, Open key, footer, key links. */
class WindowDataTest {
    @TempDir
    Path dir;

    @Test
    void dataRowsClearAllAndKeyLinks() throws Exception {
        open(dir, null);
        ask("what is this?");
        var out = new java.io.ByteArrayOutputStream();
        var stdout = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            run("click 60 408", "click 370 121", "click 350 133", "click 350 145");  // Settings, the three key links
        } finally {
            System.setOut(stdout);
        }
        for (String url : new String[]{"https://console.groq.com/keys", "https://aistudio.google.com/apikey",
                "https://openrouter.ai/keys"}) {
            assertTrue(out.toString().contains("open-uri: " + url), url);
        }
        run("scroll 400 200 -10");
        Frame f = frame();
        assertTrue(f.row(CHATS).contains("1"));
        assertTrue(f.row(INDEXED).contains("5 mods \u00b7 24 items \u00b7 5 quests"));
        assertTrue(f.row(OPEN_KEY).contains("G  (change in Controls)"));
        assertTrue(f.has("AURA 1.0.0 \u00b7 NeoForge 1.21.1"));

        run("click 600 356");
        assertTrue(frame().row(CHATS).containsAll(java.util.List.of("1", "Click again to delete")));
        Thread.sleep(3100);
        run("click 600 356");  // too late: this only asks again
        assertTrue(frame().row(CHATS).contains("1"));
        run("click 600 356");
        assertTrue(frame().row(CHATS).containsAll(java.util.List.of("0", "Clear all")));
        assertEquals("[]", file("aura-chats.json"));
    }
}

/** Hand-edited values are honoured, out-of-range ones clamped, and changes written back. */
class WindowConfigFileTest {
    @TempDir
    Path dir;

    @Test
    void handEditedConfigIsHonouredClampedAndWrittenBack() throws Exception {
        open(dir, "[answers]\nanswerLength = \"detailed\"\nlanguage = \"Lithuanian\"\n"
                + "[appearance]\ntheme = \"space\"\nbackgroundDim = 150\nwindowOpacity = 10\n");
        settings();
        assertTrue(starRows(shot()) > 0, "space theme");
        Frame f = frame();
        assertEquals(f.find("Answer length").color(), f.find("Detailed").color(), "Detailed is the selected one");
        assertNotEquals(f.find("Answer length").color(), f.find("Balanced").color());
        assertTrue(f.row(LANGUAGE).contains("Lietuvi\u0173"));
        assertTrue(f.row(DIM).contains("100%") && f.row(OPACITY).contains("40%"));
        run("click 610 96");  // language >
        String c = config();
        for (String kept : new String[]{"language = \"German\"", "answerLength = \"detailed\"", "theme = \"space\"",
                "backgroundDim = 100", "windowOpacity = 40"}) {
            assertTrue(c.contains(kept), kept);
        }
    }
}
