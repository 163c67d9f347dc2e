// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Typing, Backspace/Delete, Left/Right/Home/End and clicking place the cursor; no selection or clipboard. */
public class EditBox implements GuiEventListener, Renderable {
    private final Font font;
    private int x, y, width;
    private final int height;
    public boolean visible = true;
    private boolean focused;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int maxLength = 32;
    private String value = "";
    private int cursorPos;
    private int displayPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        int dx = (int) Math.floor(mouseX) - textX();
        cursorPos = displayPos + font.plainSubstrByWidth(value.substring(displayPos), Math.max(0, dx)).length();
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !focused) return false;
        if (codePoint == '§' || codePoint < ' ' || codePoint == 127) return false;
        if (value.length() < maxLength) {
            value = value.substring(0, cursorPos) + codePoint + value.substring(cursorPos);
            cursorPos++;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !focused) return false;
        // Modifiers are ignored here, whereas in the game Ctrl with Backspace, Delete, Left or
        // Right works on whole words.
        switch (keyCode) {
            case 259 -> { // Backspace
                if (cursorPos > 0) {
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                }
            }
            case 261 -> { // Delete
                if (cursorPos < value.length()) value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
            }
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1); // Right
            case 263 -> cursorPos = Math.max(0, cursorPos - 1); // Left
            case 268 -> cursorPos = 0; // Home
            case 269 -> cursorPos = value.length(); // End
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // A flat white or grey outline and a black fill stand in for the game's textured field
        // sprites.
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        // Scroll so the cursor stays in view.
        int inner = bordered ? width - 8 : width;
        displayPos = Math.min(displayPos, cursorPos);
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > inner) displayPos++;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), inner);
        int tx = textX();
        int ty = bordered ? y + (height - 8) / 2 : y;
        g.drawString(font, shown, tx, ty, textColor, true);
        // The cursor shows on every frame while focused, whereas the game's blinks.
        if (focused) {
            int cx = tx + font.width(shown.substring(0, Math.min(shown.length(), cursorPos - displayPos)));
            if (cursorPos < value.length() || value.length() >= maxLength) {
                g.fill(cx, ty - 1, cx + 1, ty + 1 + font.lineHeight, 0xFFD0D0D0);
            } else {
                g.drawString(font, "_", cx, ty, textColor, true);
            }
        }
    }

    private int textX() {
        return bordered ? x + 4 : x;
    }
}
