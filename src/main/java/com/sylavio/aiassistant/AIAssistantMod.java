/*
 * Client-only mod entry point that the loader constructs with the mod event bus and container. The
 * constructor registers the client config spec and a listener that adds the open-assistant key
 * mapping when key mappings are registered.
 */
package com.sylavio.aiassistant;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import com.sylavio.aiassistant.client.KeyBindings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(value = AIAssistantMod.MODID, dist = Dist.CLIENT)
public class AIAssistantMod {
    public static final String MODID = "aiassistant";
    /**
     * Shared logger that other classes use for warnings, such as Settings when a save fails.
     */
    public static final Logger LOGGER = LogManager.getLogger("AURA");

    public AIAssistantMod(IEventBus modEventBus, ModContainer container) {
        // Registers Config.SPEC as a client config, which stays local to the player's game; the
        // Settings accessors read these values once it is loaded.
        container.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        // Registered keys appear in Controls, where the player can rebind them.
        modEventBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(KeyBindings.OPEN_ASSISTANT));
        LOGGER.info("AURA assistant loaded");
    }
}
