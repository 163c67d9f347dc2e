/*
 * Draws the settings panel by hand each frame and turns clicks into changes to Settings and
 * AssistantEngine. render stores per-frame state (graphics, font, palette, hit list, mouse, column
 * geometry, clip band) in fields that every row helper reads, so those helpers only work during a
 * render call. Each row helper takes a top y and returns the y of the next row, so the rows stack
 * in call order. Clicks are recorded as rectangles with actions on Ui.Hits; the actions flip the
 * edit and list flags or write settings, and the next frame shows the result. The screen's key and
 * model edit boxes are the only real widgets, positioned and shown or hidden here each frame,
 * while keyPressed saves on Enter and cancels on Escape.
 */
package com.sylavio.aiassistant.client.gui;

import com.sylavio.aiassistant.Platform;
import com.sylavio.aiassistant.Settings;
import com.sylavio.aiassistant.ai.AssistantEngine;
import com.sylavio.aiassistant.ai.LlmClient;
import com.sylavio.aiassistant.ai.Providers;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * The settings panel. Rows are drawn manually; only the key and model
 * edit boxes are widgets.
 */
final class SettingsView {

    /**
     * Height in pixels of a plain row; rows with a subtitle use 24 instead (see rowHeight).
     */
    private static final int ROW = 20;

    private final AssistantScreen screen;

    /**
     * Pixel offset of the content; onScroll can push it out of range, and render clamps it at the
     * start of each frame.
     */
    private double scroll;
    /**
     * Measured at the end of each render and used to clamp scroll in the next one, so on the first
     * frame it is 0 and scrolling is held at 0.
     */
    private int contentHeight;
    /**
     * At most one of these is set through the start methods; render draws the matching input row
     * and places that box.
     */
    boolean editingKey, editingModel;
    /**
     * Box that should receive focus; focus waits until placeBox has given the box a position that
     * is on screen, then this is cleared.
     */
    private EditBox focusPending;
    private boolean modelListOpen;
    /** Live model fetch — the list of ids the key can actually reach. */
    private boolean loadingModels;
    /**
     * Message from the last failed model fetch, or null; shown only while the model list is empty.
     */
    private String modelsError;
    private List<String> models = List.of();
    /**
     * Util.getMillis time until which a second click on "Clear all" really deletes; 0 means no
     * delete is armed.
     */
    private long confirmClearUntil;

    // Per-frame render state.
    private GuiGraphics g;
    private Font font;
    private Ui.Palette p;
    private Ui.Hits hits;
    /**
     * cx and colW give the centred content column; clipTop and clipBottom are the visible band
     * that hover checks use.
     */
    private int mx, my, cx, colW, clipTop, clipBottom;
    /**
     * Right edge of the input frame, written by inputRow and read by placeBox straight after, so
     * inputRow must run first for each box.
     */
    private int inputRight;
    private String inputHint;

    SettingsView(AssistantScreen screen) {
        this.screen = screen;
    }

    /**
     * Resets scroll and both edit modes; with editKey the key editor opens and the key box gets
     * focus once it is first drawn on screen.
     */
    void open(boolean editKey) {
        scroll = 0;
        editingKey = false;
        editingModel = false;
        modelListOpen = false;
        if (editKey) startEditingKey();
    }

    /**
     * Clearing both boxes drops any half-typed key or model id; their visibility is left for the
     * next render to turn off.
     */
    void stopEditing() {
        editingKey = false;
        editingModel = false;
        focusPending = null;
        screen.keyBox.setValue("");
        screen.modelBox.setValue("");
    }

    private void startEditingKey() {
        editingKey = true;
        editingModel = false;
        focusPending = screen.keyBox;
    }

    /**
     * Closes the model list because the free-form input row takes its place below the model row.
     */
    private void startEditingModel() {
        editingModel = true;
        editingKey = false;
        modelListOpen = false;
        focusPending = screen.modelBox;
    }

    // ---------------------------------------------------------------- render

    void render(GuiGraphics g2, Font f, Ui.Palette pal, Ui.Hits hs,
                int x, int y, int w, int h, int mouseX, int mouseY, long animNanos) {
        this.g = g2;
        this.font = f;
        this.p = pal;
        this.hits = hs;
        this.mx = mouseX;
        this.my = mouseY;
        // Column is the panel width minus 28, capped at 380 and centred; for w=300, colW=272 and
        // cx=x+14.
        this.colW = Math.min(w - 28, 380);
        this.cx = x + (w - colW) / 2;
        this.clipTop = y;
        this.clipBottom = y + h;

        // Uses last frame's contentHeight; for content 500 and h 300 the limit is 210, the extra
        // 10 leaving a bottom margin.
        int maxScroll = Math.max(0, contentHeight - h + 10);
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Records whether placeBox made each box visible this frame; boxes not placed are hidden
        // after drawing.
        boolean keyShown = false, modelShown = false;
        // Scissor limits drawing and hs.clip limits hit areas to the panel, so rows scrolled past
        // the edges can't be clicked.
        g.enableScissor(x, y, x + w, y + h);
        hs.clip(y, y + h);
        int cy = y + 6 - (int) scroll;

        cy = section("AI", cy);
        cy = connectionRow(cy);
        cy = keyRow(cy);
        if (editingKey) {
            cy = inputRow(cy, "Paste your key here (Ctrl+V)", this::saveKey, this::stopEditing);
            // inputRow has already moved cy past its row, so cy - ROW is the top of that row.
            keyShown = placeBox(screen.keyBox, cy - ROW);
        }
        // Signup links appear while a key is being entered or when no key is stored.
        if (editingKey || !AssistantEngine.hasApiKey()) {
            cy = keyLinks(cy);
        }
        cy = modelRow(cy);
        if (modelListOpen) cy = modelList(cy);
        if (editingModel) {
            cy = inputRow(cy, "Model id, e.g. openai/gpt-oss-120b", this::saveModel, this::stopEditing);
            modelShown = placeBox(screen.modelBox, cy - ROW);
        }

        cy = section("Answers", cy + 4);
        cy = segmentedRow(cy, "Answer length", null, new String[]{"Short", "Balanced", "Detailed"},
                Settings.LENGTHS, Settings.answerLength(), Settings::setAnswerLength);
        cy = languageRow(cy);
        cy = toggleRow(cy, "Minecraft Wiki", "Checks vanilla facts on minecraft.wiki",
                Settings.wiki(), Settings::setWiki);
        cy = toggleRow(cy, "Quest book", "Uses the modpack's FTB quests as guidance",
                Settings.quests(), Settings::setQuests);
        cy = toggleRow(cy, "Player context", "Held item, targeted block and inventory",
                Settings.playerContext(), Settings::setPlayerContext);

        cy = section("Appearance", cy + 4);
        cy = segmentedRow(cy, "Theme", null, new String[]{"Minimal", "Space"},
                Settings.THEMES, Settings.theme(), Settings::setTheme);
        cy = accentRow(cy);
        cy = sliderRow(cy, "Background dim", Settings.backgroundDim(), 0, 100, v -> Settings.setBackgroundDim(v, false));
        cy = sliderRow(cy, "Window opacity", Settings.windowOpacity(), 40, 100, v -> Settings.setWindowOpacity(v, false));
        cy = toggleRow(cy, "Typewriter effect", null, Settings.typewriter(), Settings::setTypewriter);
        cy = toggleRow(cy, "Crafting animation", null, Settings.craftingAnimation(), Settings::setCraftingAnimation);

        cy = section("Data", cy + 4);
        cy = chatsRow(cy);
        ModKnowledgeIndex idx = ModKnowledgeIndex.INSTANCE;
        // Gives e.g. "12 mods · 3,456 items", adding a quest count only when it is above zero;
        // Locale.ROOT keeps the comma grouping the same for every locale.
        String indexed = idx.isBuilt()
                ? idx.modCount() + " mods · " + String.format(Locale.ROOT, "%,d", idx.itemCount()) + " items"
                + (idx.questCount() > 0 ? " · " + String.format(Locale.ROOT, "%,d", idx.questCount()) + " quests" : "")
                : "Scanning…";
        cy = valueRow(cy, "Indexed", indexed);
        cy = valueRow(cy, "Open key", Platform.openKeyName() + "  (change in Controls)");

        cy += 8;
        String footer = "AURA " + Platform.modVersion() + " · " + Platform.LOADER + " " + Platform.MINECRAFT;
        Ui.textCentered(g, f, footer, cx + colW / 2, cy, p.textFaint);
        cy += 16;
        // Height from the unscrolled start to the last row, so it doesn't depend on the current
        // scroll.
        contentHeight = cy - (y + 6 - (int) scroll);

        hs.unclip();
        g.disableScissor();
        // Hides a box that wasn't laid out this frame, e.g. after stopEditing or when its row is
        // scrolled out of view.
        if (!keyShown) screen.keyBox.visible = false;
        if (!modelShown) screen.modelBox.visible = false;

        // Scrollbar.
        if (contentHeight > h) {
            // Thumb length is proportional to the visible share with a 14px minimum; h=300 and
            // content 600 give 296*300/600 = 148.
            int barH = Math.max(14, (h - 4) * h / contentHeight);
            // Thumb position is scroll divided by the same maximum used for clamping, with 1 as
            // the floor to avoid dividing by zero.
            int barY = y + 2 + (int) ((h - 4 - barH) * (scroll / Math.max(1, contentHeight - h + 10)));
            Ui.round(g, x + w - 5, barY, x + w - 3, barY + barH, 1, 0x40FFFFFF);
        }
    }

    /**
     * Also requires the mouse to be inside the clip band, so a row partly hidden under the panel
     * edge doesn't highlight from outside it.
     */
    private boolean hover(int x0, int y0, int x1, int y1) {
        return Ui.inside(mx, my, x0, y0, x1, y1) && my >= clipTop && my < clipBottom;
    }

    // ---------------------------------------------------------------- rows

    private int section(String title, int y) {
        // Title at the left, then a divider from just after the title to the column's right edge;
        // a section header takes 20px.
        Ui.text(g, font, title, cx, y + 6, p.textDim);
        int lineX = cx + font.width(title) + 6;
        g.fill(lineX, y + 10, cx + colW, y + 11, p.divider);
        return y + 20;
    }

    /**
     * Without a subtitle the label is centred in the row; with one, the two lines sit at y+2 and
     * y+12, and the subtitle is cut to leave 130px for controls.
     */
    private void label(int y, String text, String sub) {
        if (sub == null) {
            Ui.text(g, font, text, cx, y + 6, p.text);
        } else {
            Ui.text(g, font, text, cx, y + 2, p.text);
            Ui.text(g, font, Ui.ellipsize(font, sub, colW - 130), cx, y + 12, p.textFaint);
        }
    }

    private int rowHeight(String sub) {
        return sub == null ? ROW : 24;
    }

    /** Draw a flat button ending at {@code rightX}; returns the button's left edge. */
    private int button(String text, int rightX, int y, int style, Runnable action) {
        int bw = font.width(text) + 12;
        int bx = rightX - bw;
        int y0 = y + 2, y1 = y + ROW - 4;
        boolean hov = hover(bx, y0, rightX, y1);
        int fill, fg;
        if (style == 1) { // primary
            fill = hov ? Ui.mix(p.accent, 0xFFFFFFFF, 0.12f) : p.accent;
            fg = p.onAccent;
        } else {
            fill = hov ? p.active : p.hover;
            fg = style == 2 ? p.error : p.text;
        }
        Ui.round(g, bx, y0, rightX, y1, 4, fill);
        if (style != 1) Ui.outline(g, bx, y0, rightX, y1, 4, p.border);
        Ui.textCentered(g, font, text, bx + bw / 2, y0 + 3, fg);
        hits.add(bx, y0, rightX, y1, action);
        // Returns the left edge minus a 4px gap, so callers chain buttons from right to left by
        // passing the result as the next rightX.
        return bx - 4;
    }

    private int connectionRow(int y) {
        label(y, "Connection", null);
        // Picks the status dot and text in priority order: online, checking, key stored but not
        // connected (showing the engine's note if any), then no key.
        AssistantEngine.AiState state = AssistantEngine.state();
        int dot;
        String value;
        if (state == AssistantEngine.AiState.ONLINE) {
            dot = p.ok;
            value = "Connected · " + AssistantEngine.providerName();
        } else if (state == AssistantEngine.AiState.CHECKING) {
            dot = p.info;
            value = "Checking key…";
        } else if (AssistantEngine.hasApiKey()) {
            dot = p.error;
            value = AssistantEngine.statusNote() != null ? AssistantEngine.statusNote() : "Not connected";
        } else {
            dot = p.warn;
            value = "Offline search only";
        }
        value = Ui.ellipsize(font, value, colW - 90);
        int vx = cx + colW;
        Ui.textRight(g, font, value, vx, y + 6, p.textDim);
        // The dot sits 7px left of the right-aligned status text, so it moves with the text's
        // width.
        Ui.dot(g, vx - font.width(value) - 7, y + 10, 2, dot);
        y += ROW;
        String note = AssistantEngine.statusNote();
        // When online, a status note gets its own faint line under the row; in the error case the
        // note was already used as the value.
        if (note != null && state == AssistantEngine.AiState.ONLINE) {
            Ui.text(g, font, Ui.ellipsize(font, note, colW), cx, y, p.textFaint);
            y += 12;
        }
        return y;
    }

    private int keyRow(int y) {
        label(y, "API key", null);
        int right = cx + colW;
        // While editing, only the label is drawn here; the box and Save/Cancel come from inputRow
        // on the next row.
        if (editingKey) return y + ROW; // box + Save/Cancel drawn below
        if (AssistantEngine.hasApiKey()) {
            right = button("Change", right, y, 0, this::startEditingKey);
            // Removing stores an empty key and drops the fetched model list, since that list came
            // from the old key.
            right = button("Remove", right, y, 2, () -> {
                AssistantEngine.setApiKey("");
                models = List.of();
                modelListOpen = false;
            });
            Ui.textRight(g, font, AssistantEngine.maskedKey(), right - 2, y + 6, p.textDim);
        } else {
            right = button("Add key", right, y, 1, this::startEditingKey);
            Ui.textRight(g, font, "Not set", right - 2, y + 6, p.textFaint);
        }
        return y + ROW;
    }

    /** Links to the free signup pages — only shown when a key is wanted. */
    private int keyLinks(int y) {
        Ui.text(g, font, "Free keys, about a minute to get:", cx, y + 2, p.textFaint);
        y += 12;
        for (var prov : Providers.ALL) {
            String url = prov.keysUrl();
            String label = prov.name() + (prov == Providers.GROQ ? " (fastest)" : "");
            int lx = cx + 8;
            Ui.text(g, font, "•", lx, y + 2, p.textFaint);
            Ui.text(g, font, label, lx + 8, y + 2, p.textDim);
            int ux = lx + 8 + font.width(label) + 6;
            String shown = url.replace("https://", "");
            boolean hov = hover(ux, y, ux + font.width(shown), y + 11);
            Ui.text(g, font, (hov ? "§n" : "") + shown, ux, y + 2, p.accent);
            hits.add(ux, y, ux + font.width(shown), y + 11, () -> Util.getPlatform().openUri(url));
            y += 12;
        }
        return y + 4;
    }

    /** Inline edit: the box is drawn by {@link #placeBox}; this draws Save/Cancel + the frame. */
    private int inputRow(int y, String hint, Runnable save, Runnable cancel) {
        // Cancel and Save are placed right to left, and the framed input area fills the space left
        // of them.
        int right = cx + colW;
        right = button("Cancel", right, y, 0, cancel);
        right = button("Save", right, y, 1, save);
        Ui.round(g, cx, y + 1, right - 2, y + ROW - 3, 4, p.input);
        Ui.outline(g, cx, y + 1, right - 2, y + ROW - 3, 4, Ui.withAlpha(p.accent, 0.80f));
        inputRight = right - 2;
        inputHint = hint;
        return y + ROW;
    }

    private boolean placeBox(EditBox box, int rowY) {
        // The edit box's text line starts 5px below the row top and counts as on screen only if
        // its full 10px height is inside the clip band.
        int ey = rowY + 5;
        boolean onScreen = ey >= clipTop && ey + 10 <= clipBottom;
        box.setX(cx + 6);
        box.setY(ey);
        // Width follows the frame from inputRow, but never drops below 20px.
        box.setWidth(Math.max(20, inputRight - cx - 12));
        box.visible = onScreen;
        if (onScreen && focusPending == box) {
            screen.focusBox(box);
            focusPending = null;
        }
        // Hint text acts as a placeholder drawn under an empty box.
        if (onScreen && box.getValue().isEmpty()) {
            Ui.text(g, font, Ui.ellipsize(font, inputHint, inputRight - cx - 12), cx + 6, ey, p.textFaint);
        }
        return onScreen;
    }

    private int modelRow(int y) {
        label(y, "Model", null);
        int right = cx + colW;
        // Picking from a list is offered only while online; opening the list starts a new fetch
        // each time.
        boolean canPick = AssistantEngine.state() == AssistantEngine.AiState.ONLINE;
        if (canPick) {
            right = button(modelListOpen ? "Close" : "Change", right, y, 0, () -> {
                modelListOpen = !modelListOpen;
                if (modelListOpen) loadModels();
            });
        }
        String cur = AssistantEngine.modelName();
        // With no model set, shows a dash if the key works, otherwise asks for a key; a set model
        // is shown in its short form.
        String shown = cur == null || cur.isEmpty()
                ? (canPick ? "—" : "Add a key first")
                : Providers.shortModel(cur);
        Ui.textRight(g, font, Ui.ellipsize(font, shown, right - cx - 60), right - 2, y + 6,
                cur == null ? p.textFaint : p.textDim);
        return y + ROW;
    }

    /**
     * Shows the engine's cached ids at once when there are any, then replaces them with the live
     * fetch result.
     */
    private void loadModels() {
        List<String> cached = AssistantEngine.knownModels();
        if (!cached.isEmpty()) models = cached;
        loadingModels = true;
        modelsError = null;
        // The callback is moved onto the client thread with Minecraft.execute, so these fields
        // only change on the thread that renders them.
        AssistantEngine.fetchModels().whenComplete((list, t) -> Minecraft.getInstance().execute(() -> {
            loadingModels = false;
            // On failure the previous list is kept, and the error text comes from the API error
            // when one can be extracted, otherwise "network error".
            if (t != null) {
                LlmClient.ApiException ae = LlmClient.apiError(t);
                modelsError = ae != null ? ae.getMessage() : "network error";
            } else {
                models = list;
            }
        }));
    }

    private int modelList(int y) {
        int x0 = cx + 6, x1 = cx + colW;
        // A status line appears only when there are no ids to list, choosing loading, error or
        // empty in that order.
        if (models.isEmpty()) {
            String msg = loadingModels ? "Loading models…"
                    : modelsError != null ? "Couldn't load models: " + modelsError
                    : "No models found";
            Ui.text(g, font, Ui.ellipsize(font, msg, colW - 12), x0, y + 3, p.textFaint);
            y += 14;
        }
        String current = AssistantEngine.modelName();
        String base = AssistantEngine.activeBase();
        int shown = 0;
        for (String id : models) {
            // The counter stops the loop once 24 ids have been drawn, so at most 24 rows appear
            // however many ids the fetch returns.
            if (shown++ >= 24) break;
            boolean sel = id.equals(current);
            boolean hov = hover(x0, y, x1, y + 13);
            if (sel) Ui.round(g, x0, y, x1, y + 13, 3, p.active);
            else if (hov) Ui.round(g, x0, y, x1, y + 13, 3, p.hover);
            Ui.text(g, font, sel ? "✓" : " ", x0 + 4, y + 3, p.accent);
            String tag = Providers.isRecommended(base, id) ? "recommended" : "";
            // Room for the "recommended" tag is taken from the id's width so the two never
            // overlap.
            int tagW = tag.isEmpty() ? 0 : font.width(tag) + 8;
            Ui.text(g, font, Ui.ellipsize(font, id, x1 - x0 - 20 - tagW), x0 + 14, y + 3, sel ? p.text : p.textDim);
            if (!tag.isEmpty()) Ui.textRight(g, font, tag, x1 - 4, y + 3, p.textFaint);
            // Choosing an id sets it as the model and closes the list.
            hits.add(x0, y, x1, y + 13, () -> {
                AssistantEngine.setModel(id);
                modelListOpen = false;
            });
            y += 14;
        }
        boolean hov = hover(x0, y, x1, y + 13);
        if (hov) Ui.round(g, x0, y, x1, y + 13, 3, p.hover);
        Ui.text(g, font, "+ Enter a model id…", x0 + 14, y + 3, p.accent);
        // The last entry opens the free-form model input, for ids that aren't in the list.
        hits.add(x0, y, x1, y + 13, this::startEditingModel);
        return y + 18;
    }

    /** A segmented "pill group" — used for Answer length, Theme. */
    private int segmentedRow(int y, String label, String sub, String[] labels, String[] values,
                             String current, Consumer<String> set) {
        // labels and values are parallel arrays, indexed by the same i; the selected segment is
        // the one whose value equals current.
        label(y, label, sub);
        int[] widths = new int[labels.length];
        int total = 0;
        for (int i = 0; i < labels.length; i++) {
            widths[i] = font.width(labels[i]) + 12;
            total += widths[i];
        }
        // The pill group is right-aligned; each segment is its text width plus 12, so its total
        // width follows the labels.
        int x = cx + colW - total - 2;
        int y0 = y + 3, y1 = y + ROW - 3;
        Ui.round(g, x - 2, y0 - 1, x + total + 2, y1 + 1, 5, p.input);
        for (int i = 0; i < labels.length; i++) {
            int x0 = x, x2 = x + widths[i];
            boolean sel = values[i].equals(current);
            boolean hov = hover(x0, y0, x2, y1);
            if (sel) Ui.round(g, x0, y0, x2, y1, 4, p.active);
            else if (hov) Ui.round(g, x0, y0, x2, y1, 4, p.hover);
            Ui.textCentered(g, font, labels[i], x0 + widths[i] / 2, y0 + 3, sel ? p.text : p.textDim);
            String v = values[i];
            // The value is copied into a local so the lambda captures this segment's value, since
            // the loop index can't be captured.
            hits.add(x0, y0, x2, y1, () -> set.accept(v));
            x = x2;
        }
        return y + rowHeight(sub);
    }

    private int toggleRow(int y, String label, String sub, boolean value, Consumer<Boolean> set) {
        label(y, label, sub);
        int h = rowHeight(sub);
        int tx = cx + colW - 18, ty = y + h / 2 - 5;
        Ui.toggle(g, tx, ty, value, p, hover(tx, ty, tx + 18, ty + 10));
        // The whole row is the click target, and a click stores the opposite of the value read at
        // render time.
        hits.add(cx, y, cx + colW, y + h, () -> set.accept(!value));
        return y + h;
    }

    private int sliderRow(int y, String label, int value, int min, int max, Consumer<Integer> set) {
        label(y, label, null);
        int sx1 = cx + colW - 4;
        int sx0 = sx1 - 90;
        // Maps the value into 0..1 for drawing; Window opacity 70 over 40..100 gives 0.5.
        float frac = (float) (value - min) / (max - min);
        boolean hov = hover(sx0 - 4, y + 2, sx1 + 4, y + ROW - 2);
        Ui.slider(g, sx0, sx1, y + 10, frac, p, hov);
        Ui.textRight(g, font, value + "%", sx0 - 8, y + 6, p.textDim);
        hits.slider(sx0 - 4, y + 2, sx1 + 4, y + ROW - 2,
                f -> set.accept((int) Math.round(min + f * (max - min))));
        return y + ROW;
    }

    private int accentRow(int y) {
        label(y, "Accent colour", null);
        int size = 10, gap = 6;
        // The swatches plus gaps between them total, for 5 accents, 5*16-6 = 74 pixels.
        int total = Ui.ACCENTS.length * (size + gap) - gap;
        int x = cx + colW - total - 2;
        String current = Settings.accent();
        for (String name : Ui.ACCENTS) {
            int x0 = x, y0 = y + 5;
            boolean sel = name.equals(current);
            if (sel) Ui.outline(g, x0 - 2, y0 - 2, x0 + size + 2, y0 + size + 2, 4, 0xCCFFFFFF);
            // Accent RGB is forced fully opaque by setting the alpha byte.
            Ui.round(g, x0, y0, x0 + size, y0 + size, 3, 0xFF000000 | Ui.accentRgb(name));
            hits.add(x0 - 2, y0 - 2, x0 + size + 2, y0 + size + 2, () -> Settings.setAccent(name));
            x += size + gap;
        }
        return y + ROW;
    }

    private int languageRow(int y) {
        label(y, "Reply language", null);
        String[] langs = Settings.LANGUAGES;
        String cur = Settings.language();
        int idx = 0;
        // If the stored language isn't in the list, idx stays 0, so the arrows step from the first
        // entry.
        for (int i = 0; i < langs.length; i++) if (langs[i].equals(cur)) idx = i;

        String shown = displayLanguage(cur);
        // The pill is at least as wide as the "Auto (match me)" label, plus 30px for the arrows.
        int w = Math.max(font.width(shown), font.width("Auto (match me)")) + 30;
        int x1 = cx + colW;
        int x0 = x1 - w;
        int y0 = y + 2, y2 = y + ROW - 4;
        boolean leftHov = hover(x0, y0, x0 + w / 2, y2);
        boolean rightHov = hover(x0 + w / 2, y0, x1, y2);
        Ui.round(g, x0, y0, x1, y2, 4, leftHov || rightHov ? p.active : p.hover);
        Ui.outline(g, x0, y0, x1, y2, 4, p.border);
        Ui.text(g, font, "‹", x0 + 5, y0 + 3, leftHov ? p.text : p.textFaint);
        Ui.textRight(g, font, "›", x1 - 5, y0 + 3, rightHov ? p.text : p.textFaint);
        Ui.textCentered(g, font, shown, x0 + w / 2, y0 + 3, p.text);
        // The arrows wrap around: at index 0 with 13 entries, prev is 12, and the last entry's
        // next is 0.
        int prev = (idx - 1 + langs.length) % langs.length;
        int next = (idx + 1) % langs.length;
        // The left half of the pill steps back and the right half steps forward.
        hits.add(x0, y0, x0 + w / 2, y2, () -> Settings.setLanguage(langs[prev]));
        hits.add(x0 + w / 2, y0, x1, y2, () -> Settings.setLanguage(langs[next]));
        return y + ROW;
    }

    /** The language list is stored in English; each entry is shown by its native name. */
    private static String displayLanguage(String lang) {
        return switch (lang) {
            case "auto" -> "Auto (match me)";
            case "Lithuanian" -> "Lietuvių";
            case "German" -> "Deutsch";
            case "Spanish" -> "Español";
            case "French" -> "Français";
            case "Polish" -> "Polski";
            case "Russian" -> "Русский";
            case "Portuguese" -> "Português";
            case "Italian" -> "Italiano";
            case "Dutch" -> "Nederlands";
            case "Chinese" -> "中文";
            case "Japanese" -> "日本語";
            default -> lang;
        };
    }

    private int chatsRow(int y) {
        label(y, "Saved chats", null);
        // Deleting takes two clicks: the first arms a 3-second window and changes the label, and a
        // second click inside it clears every chat and disarms.
        boolean confirming = Util.getMillis() < confirmClearUntil;
        int right = button(confirming ? "Click again to delete" : "Clear all",
                cx + colW, y, 2, () -> {
                    if (Util.getMillis() < confirmClearUntil) {
                        confirmClearUntil = 0;
                        screen.clearAllChats();
                    } else {
                        confirmClearUntil = Util.getMillis() + 3_000;
                    }
                });
        Ui.textRight(g, font, String.valueOf(ChatStore.savedCount()),
                right - 2, y + 6, p.textDim);
        return y + ROW;
    }

    private int valueRow(int y, String label, String value) {
        label(y, label, null);
        Ui.textRight(g, font, Ui.ellipsize(font, value, colW - font.width(label) - 16),
                cx + colW, y + 6, p.textDim);
        return y + ROW;
    }

    // ---------------------------------------------------------------- actions

    private void saveKey() {
        // The value is read before stopEditing, which empties the box; an empty entry keeps the
        // current key.
        String key = screen.keyBox.getValue().trim();
        stopEditing();
        if (!key.isEmpty()) {
            AssistantEngine.setApiKey(key);
            // A new key makes the old model list and error meaningless, so both are reset.
            models = List.of();
            modelsError = null;
        }
    }

    private void saveModel() {
        // Same order as saveKey: read the box, close the editor, and leave the model unchanged
        // when the id is empty.
        String id = screen.modelBox.getValue().trim();
        stopEditing();
        if (!id.isEmpty()) AssistantEngine.setModel(id);
    }

    void onScroll(double amount) {
        // Each scroll unit moves 24px, and a positive amount scrolls toward the top; render clamps
        // the result.
        scroll -= amount * 24;
    }

    boolean keyPressed(int keyCode) {
        // GLFW key codes: 257 is Enter, 335 is keypad Enter, 256 is Escape. Enter saves only when
        // the matching box has focus, and true tells the screen the key was handled.
        boolean enter = keyCode == 257 || keyCode == 335;
        if (enter && editingKey && screen.keyBox.isFocused()) {
            saveKey();
            return true;
        }
        if (enter && editingModel && screen.modelBox.isFocused()) {
            saveModel();
            return true;
        }
        if (keyCode == 256 && (editingKey || editingModel)) {
            stopEditing();
            return true;
        }
        return false;
    }
}
