package com.sylavio.aiassistant.client;

import com.sylavio.aiassistant.ai.AssistantEngine;
import com.sylavio.aiassistant.client.gui.AssistantScreen;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "aiassistant", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ClientGameEvents {

    private ClientGameEvents() {
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Runs on every login, so the knowledge index is rebuilt each session; the status refresh
        // is called right after the build is started.
        ModKnowledgeIndex.INSTANCE.buildAsync(null);
        AssistantEngine.refreshStatus();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Drains every queued press, so presses never carry over to later ticks. The screen opens
        // only when no other screen is up and a player exists; extra presses in the same tick are
        // dropped.
        while (KeyBindings.OPEN_ASSISTANT.consumeClick()) {
            if (minecraft.screen == null && minecraft.player != null) {
                minecraft.setScreen(new AssistantScreen());
            }
        }
    }
}
