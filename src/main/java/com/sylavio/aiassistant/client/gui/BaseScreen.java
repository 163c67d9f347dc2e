package com.sylavio.aiassistant.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen without the vanilla dim — modded screens render their own backdrop. */
public abstract class BaseScreen extends Screen {
    protected BaseScreen(Component title) {
        super(title);
    }

    /** Override to consume scroll events; return true when handled. */
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scroll is passed on; scrollX is ignored.
        return onScroll(mouseX, mouseY, scrollY);
    }

    /**
     * Empty, so any call to it, including through super.render, draws nothing.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
