/*
 * Holds the key mapping that opens the assistant, defaulting to G and scoped to in-game conflicts,
 * which ClientGameEvents polls each tick.
 */
package com.sylavio.aiassistant.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public final class KeyBindings {
    public static final KeyMapping OPEN_ASSISTANT = new KeyMapping(
            "key.aiassistant.open",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.aiassistant"
    );

    private KeyBindings() {
    }
}
