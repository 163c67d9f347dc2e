/*
 * Starts the game with no config and checks that a default config file is written, with its
 * default apiUrl and a commented option, and that the open-assistant key is bound to G. Pressing G
 * on the title screen leaves it in place, after login it opens AssistantScreen, and another press
 * with that window up keeps the same screen.
 */
package com.sylavio.aiassistant.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylavio.aiassistant.client.gui.AssistantScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HostRunner;
import standin.TestGame;

/** The loader constructs the mod, and G opens the assistant only in the world with no screen up. */
class ClientStartTest {
    @TempDir
    Path dir;

    @Test
    void loadsConfigAndKeyThenGOpensTheAssistantOnlyInTheWorld() throws Exception {
        HostRunner host = TestGame.start(dir, null);
        Minecraft mc = Minecraft.getInstance();
        // The client config is read from the game directory that the start call just wrote it
        // into.
        String config = Files.readString(dir.resolve("config/aiassistant-client.toml"));
        assertTrue(config.contains("apiUrl = \"https://api.groq.com/openai/v1\""), config);
        assertTrue(config.contains("#Animate crafting grids."), config);
        assertEquals("G", KeyBindings.OPEN_ASSISTANT.getTranslatedKeyMessage().getString());

        TestGame.run(host, "key G");
        // Before login there is no player, so G leaves the title screen up.
        assertInstanceOf(TitleScreen.class, mc.screen, "no player yet");
        TestGame.run(host, "login");
        assertNull(mc.screen);
        TestGame.run(host, "key G");
        AssistantScreen open = assertInstanceOf(AssistantScreen.class, mc.screen);
        TestGame.run(host, "key G");
        // A press with the assistant already open must leave the same screen, not open a new one.
        assertEquals(open, mc.screen, "a second press with the window up opens nothing new");
    }
}
