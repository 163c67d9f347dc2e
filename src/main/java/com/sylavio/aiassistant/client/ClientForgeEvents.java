package com.sylavio.aiassistant.client;

import com.sylavio.aiassistant.ai.AssistantEngine;
import com.sylavio.aiassistant.client.gui.AssistantScreen;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only lifecycle: index build on login, keybind wiring, optional dev screen. */
@Mod.EventBusSubscriber(modid = "aiassistant", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientForgeEvents {
    private ClientForgeEvents() {}

    /** -Daura.dev=&lt;preset&gt; auto-opens the assistant once the title screen is shown. */
    private static final String DEV_PRESET =
            System.getProperty("aura.dev");
    /**
     * Never reset, so the dev auto-open happens at most once while the game runs.
     */
    private static boolean devOpened = false;

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Runs on every login, not once per game run.
        ModKnowledgeIndex.INSTANCE.buildAsync(null);
        AssistantEngine.refreshStatus();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so this body runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();

        if (DEV_PRESET != null && !DEV_PRESET.isBlank() && !devOpened
                && mc.screen instanceof TitleScreen) {
            // Set before setScreen so the dev screen opens only once per game run, even when
            // screen is a TitleScreen again later.
            devOpened = true;
            mc.setScreen(AssistantScreen.dev(DEV_PRESET));
        }

        // Loops until consumeClick is false so every queued press is handled this tick. Presses
        // while screen is non-null or player is null are dropped.
        while (KeyBindings.OPEN_ASSISTANT.consumeClick()) {
            if (mc.screen == null && mc.player != null) {
                mc.setScreen(new AssistantScreen());
            }
        }
    }
}
