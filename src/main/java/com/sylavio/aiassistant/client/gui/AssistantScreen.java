/*
 * Draws the AURA chat window as a Minecraft client screen and routes its input. Each frame,
 * layout() recomputes the geometry and render clears the hit list, then draws the sidebar, the
 * header and either the settings view or the messages and input pill, registering click regions as
 * it goes. mouseClicked then consults those regions. Submitting a question adds a user message and
 * a pending reply to the current ChatStore conversation, and the AssistantEngine listener writes
 * into that reply until finish marks it complete and saves the store. lastQuestion and devPreset
 * are static, so every instance shares them.
 */
package com.sylavio.aiassistant.client.gui;

import com.sylavio.aiassistant.Platform;
import com.sylavio.aiassistant.Settings;
import com.sylavio.aiassistant.ai.AssistantEngine;
import com.sylavio.aiassistant.ai.Providers;
import com.sylavio.aiassistant.ai.TextFormat;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * AURA - the assistant window. A focused chat view wrapped in a thin sidebar
 * for conversations and settings. Everything is drawn with the flat primitives
 * in {@link Ui}.
 */
public class AssistantScreen extends BaseScreen {

    /**
     * Vertical step in pixels for each wrapped line of user and assistant text (INFO lines use
     * 10); measure and drawMessage both use it, so the heights they compute agree.
     */
    private static final int LINE = 11;

    /** Dev-launcher preset: null in normal play; checked for "settings" and "demo". */
    private static String devPreset = null;

    /** Most recent question in this session, restored on Up arrow like a prompt. */
    private static String lastQuestion = "";

    /**
     * Rebuilt on every frame: render clears it, and each draw helper adds the regions it just
     * painted, so a click always matches the last frame drawn.
     */
    private final Ui.Hits hits = new Ui.Hits();
    /**
     * Painted only when the palette's space skin is active.
     */
    private final Backdrop backdrop = new Backdrop();
    /**
     * Receives this screen as its owner; the package-private members here (keyBox, modelBox,
     * focusBox, submit, closeSettings, openSettings, clearAllChats) are reachable from it.
     */
    private final SettingsView settings = new SettingsView(this);

    /**
     * Recreated on every init; its text is carried over from the previous instance.
     */
    EditBox input;
    /** Hidden setting editors; only visible while the settings panel is open. */
    EditBox keyBox;
    /**
     * Second hidden editor, limited to 128 characters where keyBox allows 256.
     */
    EditBox modelBox;

    /**
     * Chooses what render draws below the header: the settings view or the conversation.
     */
    private boolean settingsOpen;
    /**
     * One-shot flag set by withSettings and cleared by the first init, so a later re-init (a
     * window resize) does not reopen the panel.
     */
    private boolean openSettingsOnInit;
    /**
     * Passed to openSettings to ask the settings view to focus the key editor.
     */
    private boolean focusKeyOnInit;

    /** Pixels scrolled up from the bottom of the conversation. */
    private double scroll;
    /**
     * Millisecond timestamp of the last status refresh; render refreshes again once more than 4000
     * ms have passed.
     */
    private long lastStatusRefresh;
    /**
     * Pointer position cached at the start of render so hover() checks during drawing use the
     * current frame's mouse.
     */
    private int mouseX;
    private int mouseY;

    /** Everything {@link #layout()} computes, so render and clicks agree exactly. */
    private record Layout(int winX, int winY, int winW, int winH, int sideW,
                          int chatX, int chatW, int headerH,
                          int colX, int colW, int msgTop, int msgBottom,
                          int inputTop, int inputBottom, boolean hint) {
    }

    public AssistantScreen() {
        super(Component.literal("AURA"));
    }

    /**
     * The flags take effect in init, after the edit boxes exist, rather than here.
     */
    public static AssistantScreen withSettings(boolean focusKey) {
        AssistantScreen screen = new AssistantScreen();
        screen.openSettingsOnInit = true;
        screen.focusKeyOnInit = focusKey;
        return screen;
    }

    /** Development launcher: opens a preset state. */
    public static AssistantScreen dev(String preset) {
        // A null preset becomes "" so the contains checks below cannot throw.
        devPreset = preset == null ? "" : preset;
        AssistantScreen screen = devPreset.contains("settings") ? withSettings(false) : new AssistantScreen();
        if (devPreset.contains("demo")) {
            ChatStore.Conversation c = ChatStore.current();
            // Seeds the demo only into an empty conversation, so launching again does not
            // duplicate it; the final pending AI reply makes thinking() true, so the input shows
            // Stop.
            if (c.isEmpty()) {
                c.messages.add(new ChatStore.Msg(ChatStore.Kind.USER, "How do I get a netherite upgrade template?"));
                c.messages.add(new ChatStore.Msg(ChatStore.Kind.AI, TextFormat.render(
                        "The **Netherite Upgrade Smithing Template** can't be crafted from scratch \u2014 the first one has to be found."
                                + "\n\n- Loot the chests inside **Bastion Remnants** in the Nether"
                                + "\n- Once you have one, duplicate it with **7 Diamonds** and **Netherrack**"
                                + "\n\nYour quest book says the same: check the Bastions first!")));
                c.messages.add(new ChatStore.Msg(ChatStore.Kind.USER, "And what can I craft right now?"));
                ChatStore.Msg reply = ChatStore.Msg.pending();
                reply.status = "Thinking";
                c.messages.add(reply);
            }
        }
        return screen;
    }

    /** One source of truth for the window geometry, recomputed from the current size. */
    private Layout layout() {
        // The margin drops to 6 on screens smaller than 480x280, and the window is capped at
        // 660x420 and centred.
        int margin = width >= 480 && height >= 280 ? 12 : 6;
        int winW = Math.min(width - 2 * margin, 660);
        int winH = Math.min(height - 2 * margin, 420);
        int winX = (width - winW) / 2;
        int winY = (height - winH) / 2;
        // Narrow windows drop the sidebar; it comes back once there is room for both.
        int sideW = winW >= 380 ? Mth.clamp(winW / 4, 104, 136) : 0;
        int chatX = winX + sideW;
        int chatW = winW - sideW;
        int headerH = 22;

        // Text column, at most 420 wide, centred in the chat area. Example at 854x480: winW 660,
        // winH 420, winX 97, winY 30, sideW clamp(165,104,136)=136, chatX 233, chatW 524, colW
        // 420, colX 285.
        int colW = Math.min(chatW - 24, 420);
        int colX = chatX + (chatW - colW) / 2;
        // The disclaimer line under the input needs a window at least 250 tall; the 22-pixel pill
        // sits 16 pixels above the bottom with the hint and 8 without it.
        boolean hint = winH >= 250;
        int inputBottom = winY + winH - (hint ? 16 : 8);
        int inputTop = inputBottom - 22;
        // Messages run from 5 below the header to 6 above the input. In the example: msgTop 57,
        // inputBottom 434, inputTop 412, msgBottom 406.
        return new Layout(winX, winY, winW, winH, sideW, chatX, chatW, headerH,
                colX, colW, winY + headerH + 5, inputTop - 6, inputTop, inputBottom, hint);
    }

    @Override
    protected void init() {
        // Minecraft calls init when the screen opens and again on resize, after clearing the
        // widgets, so the old boxes' values are read first and carried into the new ones.
        ChatStore.load();
        String keepInput = input != null ? input.getValue() : "";
        String keepKey = keyBox != null ? keyBox.getValue() : "";
        String keepModel = modelBox != null ? modelBox.getValue() : "";

        Layout l = layout();

        // The message field sits inside the floating pill; the edit box paints no
        // box of its own, so ours is the only one you see.
        input = new EditBox(font, l.colX() + 10, l.inputTop() + 7, l.colW() - 36, 12,
                Component.literal("Message"));
        input.setMaxLength(1000);
        input.setBordered(false);
        input.setTextColor(0xECEBE7);
        input.setValue(keepInput);
        addRenderableWidget(input);

        // Created on every init whether or not settings are open, so their text survives switching
        // panels.
        keyBox = hiddenBox(keepKey, 256);
        modelBox = hiddenBox(keepModel, 128);

        if (openSettingsOnInit) {
            openSettingsOnInit = false;
            openSettings(focusKeyOnInit);
        }
        // Focus goes to the message field only when it is actually shown.
        input.visible = !settingsOpen;
        if (!settingsOpen) {
            setInitialFocus(input);
        }

        // Scans the modpack in the background; the header and the empty state show scanning text
        // until isBuilt reports true.
        ModKnowledgeIndex.INSTANCE.buildAsync(null);
        AssistantEngine.refreshStatus();
    }

    /** Editors that exist always (state survives panel flips) but only show in Settings. */
    private EditBox hiddenBox(String value, int maxLength) {
        // Placed at the origin and hidden; render hides both editors again whenever the
        // conversation is showing.
        EditBox box = new EditBox(font, 0, 0, 100, 12, Component.literal("Setting"));
        box.setMaxLength(maxLength);
        box.setBordered(false);
        box.setTextColor(0xECEBE7);
        box.setValue(value);
        box.visible = false;
        addRenderableWidget(box);
        return box;
    }

    /** Settings rows call this to move the cursor rather than reaching into the private field. */
    void focusBox(EditBox box) {
        // Uses the screen's own focus handling, which moves keyboard input to the given box.
        setFocused(box);
    }

    // ---------- rendering ----------

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Order matters: the hit list is cleared before any helper adds regions, and super.render
        // comes last so the edit boxes paint on top of the custom chrome.
        this.mouseX = mx;
        this.mouseY = my;
        long now = Util.getMillis();
        Ui.Palette p = Ui.palette();
        Layout l = layout();
        hits.clear();

        // Keeps the header's status pill current while the window stays open.
        if (now - lastStatusRefresh > 4000) {
            lastStatusRefresh = now;
            AssistantEngine.refreshStatus();
        }

        // The space skin draws a starfield behind the overlay.
        if (p.space) {
            backdrop.render(g, width, height, now);
        }
        // The overlay fill comes after the starfield, so the starfield shows through tinted.
        g.fill(0, 0, width, height, p.overlay);

        int x1 = l.winX();
        int y1 = l.winY();
        int x2 = l.winX() + l.winW();
        int y2 = l.winY() + l.winH();

        Ui.shadow(g, x1, y1, x2, y2, 8, 112);
        // With a sidebar the window is two rounded pieces whose corner flags leave the inner edges
        // square, joined by a one-pixel divider.
        if (l.sideW() > 0) {
            Ui.round(g, x1, y1, x1 + l.sideW(), y2, 8, p.sidebar, true, false, false, true);
            Ui.round(g, x1 + l.sideW(), y1, x2, y2, 8, p.window, false, true, true, false);
            g.fill(x1 + l.sideW(), y1 + 1, x1 + l.sideW() + 1, y2 - 1, p.divider);
        } else {
            Ui.round(g, x1, y1, x2, y2, 8, p.window);
        }
        Ui.outline(g, x1, y1, x2, y2, 8, p.border);

        if (l.sideW() > 0) {
            drawSidebar(g, p, l);
        }
        drawHeader(g, p, l);

        // Visibility is enforced every frame: the message field is hidden under settings, and both
        // setting editors are hidden while the chat shows.
        if (settingsOpen) {
            input.visible = false;
            settings.render(g, font, p, hits, l.chatX(), l.winY() + l.headerH() + 1,
                    l.chatW(), l.winH() - l.headerH() - 2, mx, my, now);
        } else {
            keyBox.visible = false;
            modelBox.visible = false;
            input.visible = true;
            drawMessages(g, p, l, now);
            drawInput(g, p, l);
        }

        // Draws the registered widgets, including whichever edit boxes are visible.
        super.render(g, mx, my, partialTick);
    }

    private boolean hover(int x1, int y1, int x2, int y2) {
        return Ui.inside(mouseX, mouseY, x1, y1, x2, y2);
    }

    // ---------- sidebar ----------

    private void drawSidebar(GuiGraphics g, Ui.Palette p, Layout l) {
        int x = l.winX() + 8;
        int w = l.sideW() - 16;
        int top = l.winY();

        // Wordmark - a single quiet glyph in the accent, not a logo.
        Ui.text(g, font, "\u2726", x + 1, top + 9, p.accent);
        Ui.text(g, font, "AURA", x + 12, top + 9, p.text);

        // New chat.
        int by = top + 25;
        boolean hovNew = hover(x, by, x + w, by + 17);
        Ui.round(g, x, by, x + w, by + 17, 5, hovNew ? p.active : p.hover);
        Ui.outline(g, x, by, x + w, by + 17, 5, p.border);
        Ui.text(g, font, "+", x + 7, by + 5, p.accent);
        Ui.text(g, font, "New chat", x + 17, by + 5, p.text);
        hits.add(x, by, x + w, by + 17, this::newChat);

        // Recents, newest first.
        int y = by + 27;
        Ui.text(g, font, "Recents", x + 2, y, p.textFaint);
        y += 12;
        int listBottom = top + l.winH() - 42;
        List<ChatStore.Conversation> all = ChatStore.all();
        int current = ChatStore.currentIndex();
        boolean any = false;
        // Walks backwards so the newest conversation comes first. Empty conversations are skipped,
        // and so is any row that would cross listBottom; y does not advance then, so every later
        // row is skipped too. listBottom, 42 above the window bottom, keeps rows clear of the
        // footer that starts at 38.
        for (int i = all.size() - 1; i >= 0; i--) {
            ChatStore.Conversation c = all.get(i);
            if (c.isEmpty() || y + 14 > listBottom) {
                continue;
            }
            any = true;
            // While settings are open the sidebar's Settings row carries the highlight instead of
            // the current chat.
            boolean selected = i == current && !settingsOpen;
            boolean hov = hover(x, y, x + w, y + 14);
            if (selected) {
                Ui.round(g, x, y, x + w, y + 14, 4, p.active);
            } else if (hov) {
                Ui.round(g, x, y, x + w, y + 14, 4, p.hover);
            }
            // Leave room for the delete glyph when the row is hot.
            String title = Ui.ellipsize(font, c.title(), w - (hov ? 20 : 10));
            Ui.text(g, font, title, x + 5, y + 3, selected || hov ? p.text : p.textDim);
            // Copied into an effectively final local so each lambda keeps its own row index.
            int index = i;
            hits.add(x, y, x + w, y + 14, () -> selectChat(index));
            if (hov) {
                // The delete target is the last 13 pixels of the row, and its region lies inside
                // the row's own select region.
                int dx = x + w - 13;
                boolean hovDel = hover(dx, y, x + w, y + 14);
                Ui.text(g, font, "\u2715", dx + 3, y + 3, hovDel ? p.error : p.textFaint);
                hits.add(dx, y, x + w, y + 14, () -> deleteChat(index));
            }
            y += 15;
        }
        if (!any) {
            Ui.text(g, font, "No chats yet", x + 5, y + 2, p.textFaint);
        }

        // Bottom: settings and who you are.
        int fy = top + l.winH() - 38;
        g.fill(x, fy, x + w, fy + 1, p.divider);
        int sy = fy + 5;
        boolean hovSettings = hover(x, sy, x + w, sy + 14);
        if (settingsOpen) {
            Ui.round(g, x, sy, x + w, sy + 14, 4, p.active);
        } else if (hovSettings) {
            Ui.round(g, x, sy, x + w, sy + 14, 4, p.hover);
        }
        Ui.text(g, font, "\u2699", x + 5, sy + 3, settingsOpen || hovSettings ? p.text : p.textDim);
        Ui.text(g, font, "Settings", x + 17, sy + 3, settingsOpen || hovSettings ? p.text : p.textDim);
        hits.add(x, sy, x + w, sy + 14, this::toggleSettings);

        int py = sy + 18;
        Platform.drawPlayerFace(g, x + 5, py - 1, 9);
        Ui.text(g, font, Ui.ellipsize(font, playerName(), w - 22), x + 18, py, p.textDim);
    }

    // ---------- header ----------

    private void drawHeader(GuiGraphics g, Ui.Palette p, Layout l) {
        int left = l.chatX() + 12;
        int right = l.chatX() + l.chatW() - 8;
        int py1 = l.winY() + 4;
        int py2 = l.winY() + 4 + 14;

        // Status pill: one quiet line saying what AURA is running on.
        AssistantEngine.AiState state = AssistantEngine.state();
        int dot;
        String label;
        if (!ModKnowledgeIndex.INSTANCE.isBuilt()) {
            dot = p.warn;
            label = "Scanning modpack\u2026";
        } else if (state == AssistantEngine.AiState.ONLINE) {
            dot = p.ok;
            label = AssistantEngine.providerName() + " \u00b7 " + Providers.shortModel(AssistantEngine.modelName());
        } else if (state == AssistantEngine.AiState.CHECKING) {
            dot = p.info;
            label = "Connecting\u2026";
        } else if (AssistantEngine.hasApiKey()) {
            dot = p.error;
            label = "AI offline";
        } else {
            dot = p.warn;
            label = "Search mode \u00b7 add AI";
        }
        // The label is cut to half the chat width minus 20; the pill is the label plus 18 pixels
        // and is right-aligned 8 from the chat edge.
        label = Ui.ellipsize(font, label, l.chatW() / 2 - 20);
        int pillW = font.width(label) + 18;
        int px1 = right - pillW;
        int px2 = right;
        boolean hovPill = hover(px1, py1, px2, py2);
        Ui.round(g, px1, py1, px2, py2, 7, hovPill ? p.active : p.hover);
        Ui.dot(g, px1 + 8, py1 + 7, 2, dot);
        Ui.text(g, font, label, px1 + 13, py1 + 3, hovPill ? p.text : p.textDim);
        // The pill opens settings and asks for the key editor to be focused only when no API key
        // is set.
        hits.add(px1, py1, px2, py2, () -> openSettings(!AssistantEngine.hasApiKey()));

        int titleRight = px1 - 8;
        // Narrow windows have no sidebar, so the header carries its own buttons.
        if (l.sideW() == 0) {
            // Each iconButton returns the new right edge, so the gear sits rightmost and the plus
            // to its left, both before the title's limit.
            titleRight = iconButton(g, p, "\u2699", titleRight, py1, this::toggleSettings);
            titleRight = iconButton(g, p, "+", titleRight, py1, this::newChat);
        }

        // Left: chat title, or the Settings breadcrumb.
        if (settingsOpen) {
            String back = "\u2039 Back";
            int bw = font.width(back) + 10;
            boolean hovBack = hover(left - 5, py1, left - 5 + bw, py2);
            if (hovBack) {
                Ui.round(g, left - 5, py1, left - 5 + bw, py2, 4, p.hover);
            }
            Ui.text(g, font, back, left, py1 + 3, hovBack ? p.text : p.textDim);
            hits.add(left - 5, py1, left - 5 + bw, py2, this::closeSettings);
            Ui.text(g, font, "Settings", left + bw + 4, py1 + 3, p.text);
        } else {
            ChatStore.Conversation c = ChatStore.current();
            // An empty conversation is titled "New chat" rather than by its stored title.
            String title = c.isEmpty() ? "New chat" : c.title();
            Ui.text(g, font, Ui.ellipsize(font, title, titleRight - left), left, py1 + 3, p.text);
        }

        g.fill(l.chatX() + 1, l.winY() + l.headerH(), l.chatX() + l.chatW() - 1, l.winY() + l.headerH() + 1, p.divider);
    }

    /** A small icon button on the header's right edge (narrow layout only). */
    private int iconButton(GuiGraphics g, Ui.Palette p, String icon, int right, int y, Runnable action) {
        // A 14-pixel square; returning x1 - 4 leaves a 4-pixel gap before the next button.
        int x1 = right - 14;
        boolean hov = hover(x1, y, right, y + 14);
        if (hov) {
            Ui.round(g, x1, y, right, y + 14, 4, p.hover);
        }
        Ui.textCentered(g, font, icon, x1 + 7, y + 3, hov ? p.text : p.textDim);
        hits.add(x1, y, right, y + 14, action);
        return x1 - 4;
    }

    // ---------- conversation ----------

    /** The newest message is still streaming - the answer owns the input bar. */
    private boolean thinking() {
        // False for an empty conversation or when the last message is a user or info turn; submit
        // uses it to refuse a second question, and drawInput uses it to swap Send for Stop.
        List<ChatStore.Msg> msgs = ChatStore.current().messages;
        if (msgs.isEmpty()) {
            return false;
        }
        ChatStore.Msg last = msgs.get(msgs.size() - 1);
        return last.kind == ChatStore.Kind.AI && !last.complete;
    }

    /**
     * Advances the typewriter, measures every message, clamps the scroll, places messages from the
     * bottom, then draws only those in view, plus a scrollbar.
     */
    private void drawMessages(GuiGraphics g, Ui.Palette p, Layout l, long now) {
        List<ChatStore.Msg> msgs = ChatStore.current().messages;
        if (msgs.isEmpty()) {
            drawEmptyState(g, p, l, now);
            return;
        }

        // Typewriter: walk hidden counts toward the full text. The step scales with
        // the backlog so restored chats catch up quickly instead of typing forever.
        boolean typewriter = Settings.typewriter();
        for (ChatStore.Msg m : msgs) {
            int len = m.text.length();
            if (m.shown < len) {
                // Each frame reveals a tenth of what is left, at least 2 characters. Example: a
                // 200-character reply shows 20, then 38 (18 more), and so on. Pending messages, or
                // typewriter off, show the full text at once.
                m.shown = typewriter && !m.pending
                        ? Math.min(len, m.shown + Math.max(2, (len - m.shown) / 10))
                        : len;
            } else if (m.shown > len) {
                m.shown = len;
            }
        }

        int top = l.msgTop();
        int bottom = l.msgBottom();
        int area = bottom - top;
        // Assistant text starts 14 pixels in, after the accent mark; user bubbles take at most 78%
        // of the column.
        int textW = l.colW() - 14;
        int bubbleMax = (int) (l.colW() * 0.78f);

        int[] heights = new int[msgs.size()];
        int total = 0;
        for (int i = 0; i < msgs.size(); i++) {
            heights[i] = measure(msgs.get(i), l, textW, bubbleMax);
            total += heights[i];
        }
        // scroll counts pixels up from the newest message. Example: total 500 in an area of 349
        // gives maxScroll 151, so scroll is clamped into 0..151.
        int maxScroll = Math.max(0, total - area);
        scroll = Mth.clamp(scroll, 0, maxScroll);

        // Content that fits is stacked from the top; otherwise it is anchored to the bottom, and
        // scroll 0 shows the newest message at the bottom edge.
        int y = total <= area ? top : bottom - total + (int) scroll;
        // The scissor and hits.clip get the same vertical band, the message area.
        g.enableScissor(l.chatX() + 1, top, l.chatX() + l.chatW() - 1, bottom);
        hits.clip(top, bottom);
        for (int i = 0; i < msgs.size(); i++) {
            int h = heights[i];
            // Every message is measured, but only those overlapping the band are drawn.
            if (y + h >= top && y <= bottom) {
                drawMessage(g, p, l, msgs.get(i), y, textW, bubbleMax, now);
            }
            y += h;
        }
        hits.unclip();
        g.disableScissor();

        // Scrollbar, only when there is something to scroll.
        if (maxScroll > 0) {
            // The thumb is sized by the share of content in view, with a minimum of 14. Example:
            // area 349, total 500 gives bar 243 and travel 106; scroll 0 puts it at top + 106 (the
            // bottom), and scroll 151 puts it at the top.
            int bar = Math.max(14, area * area / total);
            int travel = area - bar;
            int barY = top + (int) (travel * (1.0 - scroll / maxScroll));
            int sx = l.chatX() + l.chatW() - 6;
            Ui.round(g, sx, barY, sx + 2, barY + bar, 1, 0x40FFFFFF);
        }
    }

    /**
     * Re-splits only when the width, the revealed count or the text length changes, caching the
     * lines on the Msg; while the typewriter advances, each frame re-splits.
     */
    private List<FormattedCharSequence> wrap(ChatStore.Msg m, int width) {
        int shown = Math.min(m.shown, m.text.length());
        if (m.cacheWidth != width || m.cacheShown != shown || m.cacheLength != m.text.length()) {
            String body = safeCut(m.text, shown);
            m.cacheLines = body.isEmpty() ? List.of() : font.split(Component.literal(body), width);
            m.cacheWidth = width;
            m.cacheShown = shown;
            m.cacheLength = m.text.length();
        }
        return m.cacheLines;
    }

    /** The recipe grid to show for this message, only once its text has fully landed. */
    private ModKnowledgeIndex.GridRecipe visibleRecipe(ChatStore.Msg m) {
        // Null while there is no recipe id, while the reply is unfinished, or while the typewriter
        // is still revealing; measure and drawMessage both call this, so the grid's height is
        // counted on exactly the frames it is drawn.
        if (m.recipeItemId == null || !m.complete || m.shown < m.text.length()) {
            return null;
        }
        return ModKnowledgeIndex.INSTANCE.gridRecipeFor(m.recipeItemId);
    }

    /**
     * Must mirror drawMessage. A user bubble is lines*11 + 9 padding + 10 gap (2 lines gives 41).
     * INFO is lines*10 + 12. A pending reply is a fixed 26. The error callout adds lines*11 + 12
     * (a 7-pixel box plus a 5-pixel gap), the grid adds its height + 2, and 14 trails every
     * assistant turn.
     */
    private int measure(ChatStore.Msg m, Layout l, int textW, int bubbleMax) {
        switch (m.kind) {
            case USER: {
                List<FormattedCharSequence> lines = wrap(m, bubbleMax - 16);
                return lines.size() * LINE + 9 + 10;
            }
            case INFO:
                return wrap(m, l.colW() - 30).size() * 10 + 12;
            default: {
                if (m.pending) {
                    return 26;
                }
                int h = 0;
                if (m.error != null) {
                    h += font.split(Component.literal(m.error), textW - 12).size() * LINE + 12;
                }
                h += wrap(m, textW).size() * LINE;
                ModKnowledgeIndex.GridRecipe grid = visibleRecipe(m);
                if (grid != null) {
                    h += RecipeView.height(grid) + 2;
                }
                return h + 14;
            }
        }
    }

    private void drawMessage(GuiGraphics g, Ui.Palette p, Layout l, ChatStore.Msg m,
                             int y, int textW, int bubbleMax, long now) {
        switch (m.kind) {
            case USER: {
                // Right-aligned bubble. Shape carries "from you"; color stays quiet.
                List<FormattedCharSequence> lines = wrap(m, bubbleMax - 16);
                int maxW = 0;
                for (FormattedCharSequence line : lines) {
                    maxW = Math.max(maxW, font.width(line));
                }
                int bx2 = l.colX() + l.colW();
                // Sized to the longest wrapped line plus 8 pixels of padding each side,
                // right-aligned to the column edge.
                int bx1 = bx2 - maxW - 16;
                int bh = lines.size() * LINE + 9;
                // The radius is capped at half the height; a one-line bubble is 20 tall, so it
                // gets min(8, 10) = 8.
                Ui.round(g, bx1, y, bx2, y + bh, Math.min(8, bh / 2), p.bubble);
                int ty = y + 5;
                for (FormattedCharSequence line : lines) {
                    g.drawString(font, line, bx1 + 8, ty, p.text, false);
                    ty += LINE;
                }
                break;
            }
            case INFO: {
                int ty = y + 2;
                for (FormattedCharSequence line : wrap(m, l.colW() - 30)) {
                    int w = font.width(line);
                    // Info lines are centred in the column in the faint colour.
                    g.drawString(font, line, l.colX() + (l.colW() - w) / 2, ty, p.textFaint, false);
                    ty += 10;
                }
                break;
            }
            default: {
                // Assistant turn: a small accent mark, no bubble. This is the page.
                int x = l.colX();
                if (m.pending) {
                    // Alpha swings between 0.1 and 1.0, and the dots cycle through 1 to 3 every
                    // 400 ms each.
                    float pulse = 0.55f + 0.45f * Mth.sin(now / 260f);
                    Ui.text(g, font, "\u2726", x, y + 2, Ui.withAlpha(p.accent, pulse));
                    String status = m.status != null ? m.status : "Thinking";
                    String dots = ".".repeat((int) (now / 400 % 3) + 1);
                    Ui.text(g, font, status + dots, x + 14, y + 2, p.textDim);
                    return;
                }
                Ui.text(g, font, "\u2726", x, y + 1, p.accent);
                int ty = y + 1;
                if (m.error != null) {
                    List<FormattedCharSequence> errLines = font.split(Component.literal(m.error), textW - 12);
                    int eh = errLines.size() * LINE + 7;
                    // Error callout: a 14% tinted box, a 2-pixel bar in the error colour at its
                    // left, and text mixed 35% toward white.
                    Ui.round(g, x + 14, ty - 2, x + 14 + textW, ty - 2 + eh, 4, Ui.withAlpha(p.error, 0.14f));
                    g.fill(x + 14, ty, x + 16, ty - 2 + eh - 2, p.error);
                    int ey = ty + 2;
                    for (FormattedCharSequence line : errLines) {
                        g.drawString(font, line, x + 21, ey, Ui.mix(p.error, 0xFFFFFFFF, 0.35f), false);
                        ey += LINE;
                    }
                    ty += eh + 5;
                }
                for (FormattedCharSequence line : wrap(m, textW)) {
                    g.drawString(font, line, x + 14, ty, p.text, false);
                    ty += LINE;
                }
                ModKnowledgeIndex.GridRecipe grid = visibleRecipe(m);
                if (grid != null) {
                    // The start time is stamped on the first frame the grid is visible; elapsed
                    // time since then drives the crafting animation, which also needs the setting
                    // on.
                    if (m.animStart == 0) {
                        m.animStart = now;
                    }
                    RecipeView.draw(g, font, x + 14, ty + 2, grid, now, now - m.animStart,
                            Settings.craftingAnimation() && m.animStart > 0, p);
                }
                break;
            }
        }
    }

    // ---------- empty state ----------

    private void drawEmptyState(GuiGraphics g, Ui.Palette p, Layout l, long now) {
        // The block is vertically centred in the message area but never starts above msgTop + 2.
        // The 52 in blockH is 22 for the mark, 12 for the greeting and 18 for the subtitle; each
        // chip row adds 23, and the connect link adds 16.
        int cx = l.colX() + l.colW() / 2;
        List<String> chips = suggestions();
        // Two columns once the column is 250 wide; the row count rounds up, so 4 chips make 2 rows
        // in two columns or 4 in one.
        int cols = l.colW() >= 250 ? 2 : 1;
        int rows = (chips.size() + cols - 1) / cols;
        int chipH = 18;
        int gap = 5;
        // The link to add a key shows only when there is no API key and the engine is not online.
        boolean connect = !AssistantEngine.hasApiKey()
                && AssistantEngine.state() != AssistantEngine.AiState.ONLINE;
        int blockH = 52 + rows * (chipH + gap) + (connect ? 16 : 0);
        int y = Math.max(l.msgTop() + 2, (l.msgTop() + l.msgBottom()) / 2 - blockH / 2);

        // Greeting: a slowly breathing mark, not a mascot.
        int starW = font.width("\u2726");
        g.pose().pushPose();
        // The glyph is drawn at double scale, so translating left by one glyph width centres its
        // doubled width on cx.
        g.pose().translate(cx - starW, y, 0);
        g.pose().scale(2, 2, 1);
        g.drawString(font, "\u2726", 0, 0,
                Ui.withAlpha(p.accent, 0.85f + 0.15f * Mth.sin(now / 700f)), false);
        g.pose().popPose();
        y += 22;

        Ui.textCentered(g, font, greeting() + ", " + playerName(), cx, y, p.text);
        y += LINE + 1;

        ModKnowledgeIndex index = ModKnowledgeIndex.INSTANCE;
        // Counts use ROOT grouping (for example 12,345 items); quests appear only with the quest
        // setting on and at least one quest found.
        String sub = index.isBuilt()
                ? index.modCount() + " mods \u00b7 " + String.format(Locale.ROOT, "%,d", index.itemCount()) + " items"
                    + (Settings.quests() && index.questCount() > 0 ? " \u00b7 " + index.questCount() + " quests" : "")
                    + " ready"
                : "Scanning your modpack\u2026";
        Ui.textCentered(g, font, sub, cx, y, p.textFaint);
        y += LINE + 7;

        int chipW = (l.colW() - gap * (cols - 1)) / cols;
        for (int i = 0; i < chips.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int x1 = l.colX() + col * (chipW + gap);
            int y1 = y + row * (chipH + gap);
            boolean hov = hover(x1, y1, x1 + chipW, y1 + chipH);
            Ui.round(g, x1, y1, x1 + chipW, y1 + chipH, 5, hov ? p.active : p.hover);
            Ui.outline(g, x1, y1, x1 + chipW, y1 + chipH, 5, p.border);
            Ui.text(g, font, Ui.ellipsize(font, chips.get(i), chipW - 14), x1 + 7, y1 + 5,
                    hov ? p.text : p.textDim);
            String question = chips.get(i);
            // Clicking a chip submits its text as the question.
            hits.add(x1, y1, x1 + chipW, y1 + chipH, () -> submit(question));
        }
        y += rows * (chipH + gap) + 4;

        if (connect) {
            String link = "Add a free API key for smarter answers \u2192";
            int lw = font.width(link);
            boolean hov = hover(cx - lw / 2, y, cx + lw / 2, y + 10);
            // The section-sign prefix is Minecraft's underline code, applied only while hovered.
            Ui.textCentered(g, font, (hov ? "\u00a7n" : "") + link, cx, y, p.accent);
            hits.add(cx - lw / 2, y, cx + lw / 2, y + 10, () -> openSettings(true));
        }
    }

    private List<String> suggestions() {
        List<String> out = new ArrayList<>();
        out.add("How do I craft a crafting table?");
        out.add("Which mods are in this pack?");
        out.add("What should I do first?");
        // A suggestion about the thing in your hand is the one that feels alive.
        Minecraft mc = Minecraft.getInstance();
        // With no player, the held stack counts as empty, so the fourth chip asks what can be
        // crafted.
        ItemStack held = mc.player != null ? mc.player.getMainHandItem() : ItemStack.EMPTY;
        out.add(held.isEmpty() ? "What can I craft right now?" : "What is " + held.getHoverName().getString() + "?");
        return out;
    }

    private static String greeting() {
        // Uses the local clock: 5-11 is morning, 12-17 afternoon, 18-22 evening, and any other
        // hour gets "Hello".
        int hour = LocalTime.now().getHour();
        if (hour >= 5 && hour < 12) {
            return "Good morning";
        }
        if (hour >= 12 && hour < 18) {
            return "Good afternoon";
        }
        if (hour >= 18 && hour < 23) {
            return "Good evening";
        }
        return "Hello";
    }

    private static String playerName() {
        // Taken from the client's user session rather than the player entity.
        return Minecraft.getInstance().getUser().getName();
    }

    // ---------- input ----------

    private void drawInput(GuiGraphics g, Ui.Palette p, Layout l) {
        int x1 = l.colX();
        int x2 = l.colX() + l.colW();
        int y1 = l.inputTop();
        int y2 = l.inputBottom();
        boolean focused = input.isFocused();

        // The outline turns to a 60% accent while the message field has focus.
        Ui.round(g, x1, y1, x2, y2, 7, p.input);
        Ui.outline(g, x1, y1, x2, y2, 7, focused ? Ui.withAlpha(p.accent, 0.6f) : p.border);

        // Placeholder drawn at the edit box's own origin, shown only while the field is empty.
        if (input.getValue().isEmpty()) {
            String hint = thinking() ? "AURA is answering\u2026" : "Ask AURA anything about your modpack\u2026";
            Ui.text(g, font, Ui.ellipsize(font, hint, l.colW() - 40), input.getX(), input.getY(), p.textFaint);
        }
        // The pill's click area stops 20 pixels short of the right edge, leaving the button's
        // region free.
        hits.add(x1, y1, x2 - 20, y2, () -> focusBox(input));

        // Send, or Stop while AURA is answering.
        int bx2 = x2 - 3;
        int bx1 = bx2 - 16;
        int by1 = y1 + 3;
        int by2 = y2 - 3;
        boolean hov = hover(bx1, by1, bx2, by2);
        // While a reply is streaming, the button is a Stop square; otherwise it is an arrow that
        // sends.
        if (thinking()) {
            Ui.round(g, bx1, by1, bx2, by2, 5, hov ? p.active : p.hover);
            g.fill(bx1 + 5, by1 + 5, bx2 - 5, by2 - 5, p.text);
            hits.add(bx1, by1, bx2, by2, this::stop);
        } else {
            // Only the look depends on the text being non-blank; submit trims and rejects empty
            // text itself.
            boolean canSend = !input.getValue().isBlank();
            int fill = canSend ? (hov ? Ui.mix(p.accent, 0xFFFFFFFF, 0.12f) : p.accent) : p.hover;
            Ui.round(g, bx1, by1, bx2, by2, 5, fill);
            Ui.textCentered(g, font, "\u2191", bx1 + 8, by1 + 4, canSend ? p.onAccent : p.textFaint);
            hits.add(bx1, by1, bx2, by2, () -> submit(input.getValue()));
        }

        // Disclaimer drawn 4 below the pill only when the layout has room for it.
        if (l.hint()) {
            Ui.textCentered(g, font, Ui.ellipsize(font, "AURA can make mistakes. Check important info.", l.colW()),
                    x1 + l.colW() / 2, y2 + 4, p.textFaint);
        }
    }

    // ---------- actions ----------

    /** Substring that never cuts a color code in half. */
    private static String safeCut(String text, int length) {
        if (length >= text.length()) {
            return text;
        }
        if (length > 0 && text.charAt(length - 1) == '\u00a7') {
            length--;
        }
        return text.substring(0, Math.max(0, length));
    }

    /**
     * History is collected before the new turn is added, so it holds only earlier turns, skipping
     * info lines, pending replies and blank text, as role/plain-text pairs. Then the question and
     * a pending reply are appended, and the listener writes into that reply object directly.
     */
    void submit(String raw) {
        if (thinking()) {
            return;
        }
        String question = raw == null ? "" : raw.trim();
        if (question.isEmpty()) {
            return;
        }
        if (settingsOpen) {
            closeSettings();
        }
        input.setValue("");
        lastQuestion = question;

        ChatStore.Conversation conversation = ChatStore.current();
        // History for AI memory: only the turns the model can actually use.
        List<String[]> history = new ArrayList<>();
        for (ChatStore.Msg m : conversation.messages) {
            if (m.kind == ChatStore.Kind.INFO || m.pending || m.text.isBlank()) {
                continue;
            }
            history.add(new String[]{m.kind == ChatStore.Kind.USER ? "user" : "assistant", m.plain()});
        }
        conversation.messages.add(new ChatStore.Msg(ChatStore.Kind.USER, question));
        ChatStore.Msg reply = ChatStore.Msg.pending();
        conversation.messages.add(reply);
        scroll = 0; // jump to the new turn

        AssistantEngine.ask(question, history, new AssistantEngine.Listener() {
            @Override
            public void onToken(String delta) {
                // The first token ends the pending state, so the thinking indicator gives way to
                // streamed text.
                if (reply.pending) {
                    reply.pending = false;
                    reply.status = null;
                }
                reply.appendStream(delta);
            }

            @Override
            public void onDone(String text) {
                // The final text replaces whatever was streamed; null becomes empty.
                reply.text = text == null ? "" : text;
                finish(reply);
            }

            @Override
            public void onRecipe(String itemId) {
                // Stored now, but visibleRecipe shows the grid only once the reply is complete and
                // fully revealed.
                reply.recipeItemId = itemId;
            }

            @Override
            public void onStatus(String status) {
                reply.status = status;
            }

            @Override
            public void onReset() {
                // Puts the reply back to pending and clears its stream and text, so whatever
                // streams next starts from empty.
                reply.pending = true;
                reply.streamRaw = "";
                reply.text = "";
                reply.shown = 0;
            }

            @Override
            public void onError(String message, String fallback) {
                // The message goes in the error callout, and the fallback, if any, becomes the
                // reply's body.
                reply.error = message;
                reply.text = fallback == null ? "" : fallback;
                finish(reply);
            }

            @Override
            public boolean cancelled() {
                // Reports the flag that stop, deleteChat and clearAllChats set on the reply.
                return reply.cancelled;
            }
        });
    }

    /**
     * With the typewriter off the whole text is revealed at once; with it on, drawMessages catches
     * up. The store is saved after every finished reply.
     */
    private void finish(ChatStore.Msg reply) {
        reply.pending = false;
        reply.complete = true;
        reply.status = null;
        if (!Settings.typewriter()) {
            reply.shown = reply.text.length();
        }
        ChatStore.save();
    }

    private void stop() {
        List<ChatStore.Msg> msgs = ChatStore.current().messages;
        if (msgs.isEmpty()) {
            return;
        }
        ChatStore.Msg last = msgs.get(msgs.size() - 1);
        // Acts only on an unfinished assistant message at the end of the current conversation.
        if (last.kind != ChatStore.Kind.AI || last.complete) {
            return;
        }
        last.cancelled = true;
        if (last.text.isBlank()) {
            // A stop before any text arrived leaves a grey "Stopped." note (section code 7); shown
            // is set to the full length so it is not typed out.
            last.text = "\u00a77Stopped.";
        }
        last.shown = last.text.length();
        finish(last);
    }

    private void newChat() {
        if (settingsOpen) {
            closeSettings();
        }
        // AssistantEngine.resetTopic accompanies each change of conversation: here, on selecting a
        // different chat, on deleting the open one, and on clearing all.
        ChatStore.create();
        AssistantEngine.resetTopic();
        scroll = 0;
        focusBox(input);
    }

    private void selectChat(int index) {
        if (settingsOpen) {
            closeSettings();
        }
        // Switching conversations is a new topic.
        if (index != ChatStore.currentIndex()) {
            AssistantEngine.resetTopic();
        }
        ChatStore.select(index);
        scroll = 0;
        focusBox(input);
    }

    private void deleteChat(int index) {
        List<ChatStore.Conversation> all = ChatStore.all();
        // The index was captured when the sidebar was drawn, so it is range-checked before use.
        if (index < 0 || index >= all.size()) {
            return;
        }
        // Delivery callbacks keep a Msg reference (not its index), so an answer
        // still streaming into a conversation that is deleted would otherwise
        // write into a message the store no longer tracks.
        for (ChatStore.Msg m : all.get(index).messages) {
            m.cancelled = true;
        }
        // Deleting the open conversation changes what AURA is about to answer,
        // exactly like a new chat does.
        if (index == ChatStore.currentIndex()) {
            AssistantEngine.resetTopic();
        }
        ChatStore.delete(index);
        scroll = 0;
    }

    void clearAllChats() {
        // Every message is marked cancelled before the store is emptied, so any reply still
        // streaming reports cancelled.
        for (ChatStore.Conversation c : ChatStore.all()) {
            for (ChatStore.Msg m : c.messages) {
                m.cancelled = true;
            }
        }
        ChatStore.clearAll();
        AssistantEngine.resetTopic();
        scroll = 0;
    }

    void openSettings(boolean focusKey) {
        // If the panel is already open, only a key-focus request is passed on again.
        if (!settingsOpen) {
            settingsOpen = true;
            settings.open(focusKey);
        } else if (focusKey) {
            settings.open(true);
        }
        // input is null when this runs before the first init.
        if (input != null) {
            input.visible = false;
        }
    }

    void closeSettings() {
        // Hides both editors, returns focus to the message field and saves the settings.
        settingsOpen = false;
        settings.stopEditing();
        keyBox.visible = false;
        modelBox.visible = false;
        input.visible = true;
        focusBox(input);
        Settings.save();
    }

    private void toggleSettings() {
        if (settingsOpen) {
            closeSettings();
        } else {
            openSettings(false);
        }
    }

    // ---------- input handling ----------

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // In settings the view handles keys first, and Escape (256) returns to the chat instead of
        // closing the screen.
        if (settingsOpen) {
            if (settings.keyPressed(keyCode)) {
                return true;
            }
            if (keyCode == 256) {
                closeSettings();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // 257 and 335 are Enter and keypad Enter; 265 is Up, which recalls lastQuestion only into
        // an empty, focused field.
        boolean enter = keyCode == 257 || keyCode == 335;
        if (enter && input.isFocused()) {
            submit(input.getValue());
            return true;
        }
        if (keyCode == 265 && input.isFocused() && input.getValue().isEmpty() && !lastQuestion.isEmpty()) {
            input.setValue(lastQuestion);
            return true;
        }
        if (keyCode == 266) { // page up
            // No upper bound here; drawMessages clamps scroll to maxScroll on the next frame.
            scroll += 80;
            return true;
        }
        if (keyCode == 267) { // page down
            scroll = Math.max(0, scroll - 80);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A click on a visible edit box goes to the widget first, so it can place the cursor,
        // before any hit region is tried.
        for (EditBox box : new EditBox[]{input, keyBox, modelBox}) {
            if (box != null && box.visible && box.isMouseOver(mx, my)) {
                return super.mouseClicked(mx, my, button);
            }
        }
        // Only the left button reaches the hit regions.
        if (button == 0 && hits.click(mx, my)) {
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // hits.drag receives only the x coordinate.
        if (hits.drag(mx)) {
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // When hits reports that it handled the release, the settings are saved.
        if (hits.release()) {
            Settings.save();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double amount) {
        if (settingsOpen) {
            settings.onScroll(amount);
        } else {
            // 26 pixels per scroll unit, floored at 0 here and capped by drawMessages; a positive
            // amount moves toward older messages.
            scroll = Math.max(0, scroll + amount * 26);
        }
        return true;
    }

    @Override
    public void removed() {
        // Conversations are saved whenever the screen closes.
        ChatStore.save();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the window.
        return false;
    }
}
