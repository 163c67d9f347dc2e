/*
 * Listens on the client game event bus. On login it starts an asynchronous build of the mod
 * knowledge index and refreshes the assistant engine status. On every client tick it first applies
 * the optional dev preset and then drains queued key presses. Because a press only opens a screen
 * when none is open, repeated presses within one tick open at most one screen.
 */
package com.sylavio.aiassistant.client;

import com.sylavio.aiassistant.AIAssistantMod;
import com.sylavio.aiassistant.ai.AssistantEngine;
import com.sylavio.aiassistant.client.gui.AssistantScreen;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = AIAssistantMod.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ClientGameEvents {

    private ClientGameEvents() {
    }

    /** -Daura.dev=&lt;preset&gt; auto-opens the assistant once the title screen is shown. */
    private static final String DEV_PRESET =
            System.getProperty("aura.dev");
    private static boolean devOpened = false;

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        ModKnowledgeIndex.INSTANCE.buildAsync(null);
        AssistantEngine.refreshStatus();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();

        // A blank property value is treated the same as an absent one.
        if (DEV_PRESET != null && !DEV_PRESET.isBlank() && !devOpened
                && minecraft.screen instanceof TitleScreen) {
            // Set before setScreen so the dev screen opens only once per game run, even when
            // screen is a TitleScreen again later.
            devOpened = true;
            minecraft.setScreen(AssistantScreen.dev(DEV_PRESET));
        }

        // Clicks are consumed in a loop so queued presses don't carry into later ticks. A press
        // only opens the assistant when no other screen is open and a player exists, so presses on
        // the title screen or in menus are dropped.
        while (KeyBindings.OPEN_ASSISTANT.consumeClick()) {
            if (minecraft.screen == null && minecraft.player != null) {
                minecraft.setScreen(new AssistantScreen());
            }
        }
    }
}
