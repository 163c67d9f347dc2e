// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the title screen, with a plain title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The game's title screen draws a logo image, a splash and menu buttons, but this stub adds no
 * widgets and draws only two lines of text.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        String title = "Minecraft 1.21.1 (stand-in)";
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(width / 2.0F, height / 4.0F, 0.0F);
        guiGraphics.pose().scale(2.0F, 2.0F, 1.0F);
        guiGraphics.drawString(font, title, -font.width(title) / 2, 0, 0xFFFFFF, true);
        guiGraphics.pose().popPose();
        String sub = "NeoForge 21.1";
        guiGraphics.drawString(font, sub, (width - font.width(sub)) / 2, height / 4 + 26, 0xA0A0A0, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
