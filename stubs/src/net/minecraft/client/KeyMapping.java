// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a key binding; presses queue up until consumeClick takes them.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type inputType, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** Stand-in for the game's click(InputConstants.Key): a press of the GLFW key; true when a mapping is bound to it. */
    public static boolean click(int keyCode) {
        boolean bound = false;
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode) {
                mapping.clickCount++;
                bound = true;
            }
        }
        return bound;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    /** The bound key's name, e.g. "G". */
    public Component getTranslatedKeyMessage() {
        return Component.literal(keyCode > 32 && keyCode < 127 ? String.valueOf((char) keyCode) : "Key " + keyCode);
    }
}
