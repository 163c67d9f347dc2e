// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a player's face, drawn as a plain square.
package net.minecraft.client.gui.components;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    /** No skin textures: a square coloured from the skin's texture name. */
    public static void draw(GuiGraphics guiGraphics, PlayerSkin skin, int x, int y, int size) {
        int hash = String.valueOf(skin.texture()).hashCode();
        int rgb = Color.HSBtoRGB((hash & 0xFFFF) / 65536.0F, 0.45F, 0.75F);
        guiGraphics.fill(x, y, x + size, y + size, 0xFF000000 | rgb);
    }
}
