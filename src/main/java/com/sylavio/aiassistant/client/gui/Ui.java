/*
 * Draws the overlay's flat, rounded widgets and records where they can be clicked. palette() turns
 * the theme, opacity, dim and accent from Settings into a Palette, whose colours feed the drawing
 * helpers. round() and outline() build rounded shapes out of one-pixel-tall GuiGraphics fills, and
 * dot, toggle, slider and shadow are all built on round(). Hits collects clickable rectangles in
 * draw order after clear(), optionally bounded by clip/unclip. click, drag and release then route
 * mouse input to the topmost match and to the slider the press captured.
 */
package com.sylavio.aiassistant.client.gui;

import com.sylavio.aiassistant.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Flat, rounded, anti-aliased drawing toolkit for the overlay. GuiGraphics only
 * draws axis-aligned rectangles, so every rounded corner is rasterised per
 * pixel-row with linear edge coverage — flat colours, crisp corners, no
 * bitmaps and no shaders.
 */
public final class Ui {

    private Ui() {}

    /** Predefined accent swatches. */
    public static final String[] ACCENTS = {"coral", "blue", "green", "violet", "mono"};

    public static int accentRgb(String name) {
        // A null name is mapped to "" because switching on a null String throws
        // NullPointerException. Any unknown name falls through to coral.
        return switch (name == null ? "" : name) {
            case "blue" -> 0x6A9EF5;
            case "green" -> 0x5DBB8A;
            case "violet" -> 0x9D86F0;
            case "mono" -> 0xDCDAD4;
            default -> 0xD97757; // coral
        };
    }

    /**
     * The palette for the current theme, with the user's background dim and
     * window opacity baked into the alphas.
     */
    public static final class Palette {
        public boolean space;
        public int overlay;     // full-screen modal dim

        public int window, sidebar;
        public int border, divider;
        public int hover, active, bubble, input, control;

        public int text, textDim, textFaint;
        public int accent, onAccent;
        public int ok, warn, info, error;
    }

    public static Palette palette() {
        Palette p = new Palette();
        p.space = "space".equals(Settings.theme());
        // Percent settings become alpha bytes by integer division: opacity 50 gives 127, opacity
        // 100 gives 255. Dim is scaled against 230, so dim 100 yields alpha 230 rather than full
        // black.
        int wa = Settings.windowOpacity() * 255 / 100;
        int dim = Settings.backgroundDim() * 230 / 100;
        // The dim sits only in the alpha byte, with an RGB of zero, so the modal dim is black.
        p.overlay = dim << 24;

        if (p.space) {
            p.window = argb(wa, 0x0F1124);
            p.sidebar = argb(wa, 0x0B0C1B);
            p.text = 0xFFE6E8F4;
            p.textDim = 0xFF9DA3C2;
            p.textFaint = 0xFF646A8C;
            p.control = 0xFF2A2E52;
        } else {
            p.window = argb(wa, 0x262624);
            p.sidebar = argb(wa, 0x1D1D1B);
            p.text = 0xFFECEBE7;
            p.textDim = 0xFFA8A59D;
            p.textFaint = 0xFF74726B;
            p.control = 0xFF45443F;
        }
        // These are low-alpha white tints, so they lighten whatever they are drawn over in either
        // theme.
        p.border = 0x1CFFFFFF;
        p.divider = 0x12FFFFFF;
        p.hover = 0x10FFFFFF;
        p.active = 0x1CFFFFFF;
        p.bubble = 0x22FFFFFF;
        p.input = 0x14FFFFFF;

        p.accent = 0xFF000000 | accentRgb(Settings.accent());
        // Text on the accent goes dark only for bright accents. Coral (0xD97757) gives luminance
        // ≈0.54, so its text is white. Mono (0xDCDAD4) gives ≈0.86, so its text is dark.
        p.onAccent = luminance(p.accent) > 0.6 ? 0xFF1A1A18 : 0xFFFFFFFF;

        p.ok = 0xFF5DBB8A;
        p.warn = 0xFFE0A458;
        p.info = 0xFF6A9EF5;
        p.error = 0xFFE06C6C;
        return p;
    }

    public static int argb(int alpha, int rgb) {
        // Clamping alpha and masking rgb to 24 bits keeps each value in its own byte.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    public static int withAlpha(int color, float factor) {
        // Only the alpha is scaled, with factor clamped to 0..1: alpha 0x80 at 0.5 becomes 0x40,
        // and the RGB is untouched.
        int a = (int) ((color >>> 24) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Each channel is interpolated linearly and truncated: t=0 returns a, t=1 returns b. toggle
     * uses 0.12 to move a control colour 12% toward white.
     */
    public static int mix(int a, int b, float t) {
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return ((int) (aa + (ba - aa) * t) << 24)
                | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8)
                | (int) (ab + (bb - ab) * t);
    }

    /**
     * Gives a weighted sum of the gamma-encoded R, G, B in 0..1, using the standard luma weights;
     * alpha is ignored.
     */
    private static double luminance(int color) {
        double r = ((color >> 16) & 0xFF) / 255.0, g = ((color >> 8) & 0xFF) / 255.0, b = (color & 0xFF) / 255.0;
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    // ---- rounded primitives -------------------------------------------------

    /**
     * A rounded rectangle, per-corner, radius in pixels. Interior spans are
     * solid; the four corners are AA'd one row at a time. {@code argb} may be
     * translucent (each edge pixel's coverage multiplies its alpha).
     */
    public static void round(GuiGraphics g, int x1, int y1, int x2, int y2, int r, int argb,
                             boolean tl, boolean tr, boolean br, boolean bl) {
        int w = x2 - x1, h = y2 - y1;
        // Empty or inverted rectangles and fully transparent colours draw nothing.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // The radius is capped at half the shorter side so opposite corners never overlap: a 20×10
        // box asked for r=8 uses r=5.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) {
            g.fill(x1, y1, x2, y2, argb);
            return;
        }
        // One fill covers the straight middle band. The loop draws the r rows at the top and the r
        // rows at the bottom.
        g.fill(x1, y1 + r, x2, y2 - r, argb);
        int alpha = argb >>> 24;
        int rgb = argb & 0xFFFFFF;
        for (int i = 0; i < r; i++) {
            // Coverage of a circular quarter at this row (AA on the outer edge).
            double dy = r - i - 0.5;
            // edge is the arc's horizontal inset at the row's vertical centre. For r=5, i=0:
            // dy=4.5, sqrt(25−20.25)=2.18, edge=2.82, full=3. The row is solid from x1+3, and the
            // pixel at x1+2 gets 18% of the alpha.
            double edge = r - Math.sqrt(Math.max(0.0, r * r - dy * dy));
            int full = (int) Math.ceil(edge);
            int partial = ((int) (alpha * (full - edge)) << 24) | rgb;
            // The partial pixel is skipped when its coverage is under 4%, or when the inset is
            // zero and there is no pixel outside the span.
            boolean aa = full > 0 && (full - edge) > 0.04;
            // Each pass draws row i from the top and its mirror from the bottom. An unflagged
            // corner gets inset 0 and no AA pixel, so that corner stays square.
            row(g, x1, x2, y1 + i, tl ? full : 0, tr ? full : 0, argb, aa && tl, aa && tr, partial);
            row(g, x1, x2, y2 - 1 - i, bl ? full : 0, br ? full : 0, argb, aa && bl, aa && br, partial);
        }
    }

    /**
     * Fills the solid span between the insets, plus at most one partial-alpha pixel just outside
     * each inset.
     */
    private static void row(GuiGraphics g, int x1, int x2, int y, int insetL, int insetR,
                            int argb, boolean aaL, boolean aaR, int partial) {
        g.fill(x1 + insetL, y, x2 - insetR, y + 1, argb);
        if (aaL) g.fill(x1 + insetL - 1, y, x1 + insetL, y + 1, partial);
        if (aaR) g.fill(x2 - insetR, y, x2 - insetR + 1, y + 1, partial);
    }

    public static void round(GuiGraphics g, int x1, int y1, int x2, int y2, int r, int argb) {
        round(g, x1, y1, x2, y2, r, argb, true, true, true, true);
    }

    /** A rounded 1px outline (hairline borders). */
    public static void outline(GuiGraphics g, int x1, int y1, int x2, int y2, int r, int argb) {
        int w = x2 - x1, h = y2 - y1;
        // Needs at least 2px each way; the four straight edges stop r pixels short of each corner.
        if (w <= 1 || h <= 1 || (argb >>> 24) == 0) return;
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        g.fill(x1 + r, y1, x2 - r, y1 + 1, argb);
        g.fill(x1 + r, y2 - 1, x2 - r, y2, argb);
        g.fill(x1, y1 + r, x1 + 1, y2 - r, argb);
        g.fill(x2 - 1, y1 + r, x2, y2 - r, argb);
        if (r == 0) return;
        int[] ins = new int[r];
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            // Insets here are rounded and have no anti-aliasing. For r=4 they come out as 2, 1, 0,
            // 0.
            ins[i] = (int) Math.round(r - Math.sqrt(Math.max(0.0, r * r - dy * dy)));
        }
        for (int i = 0; i < r; i++) {
            int from = ins[i];
            // Row 0 runs to r, meeting the straight top edge. Later rows reach back to the
            // previous row's inset, at least one pixel, so the staircase has no gaps. With r=4 the
            // spans are 2–4, 1–2, 0–1 and 0–1.
            int to = (i == 0) ? r : Math.max(ins[i] + 1, ins[i - 1]);
            g.fill(x1 + from, y1 + i, x1 + to, y1 + i + 1, argb);
            g.fill(x2 - to, y1 + i, x2 - from, y1 + i + 1, argb);
            g.fill(x1 + from, y2 - 1 - i, x1 + to, y2 - i, argb);
            g.fill(x2 - to, y2 - 1 - i, x2 - from, y2 - i, argb);
        }
    }

    /** Cheap layered shadow under a rounded panel. */
    public static void shadow(GuiGraphics g, int x1, int y1, int x2, int y2, int r, int strength) {
        // Draws four black layers, widest first, shifted downward (top +2, bottom +3) and grown by
        // i. Alpha is strength/(i+1), so the outer layer gets strength/5 and the inner one
        // strength/2. Their overlap darkens toward the panel.
        for (int i = 4; i >= 1; i--) {
            round(g, x1 - i, y1 - i + 2, x2 + i, y2 + i + 3, r + i, (strength / (i + 1)) << 24);
        }
    }

    // ---- text & small widgets ----------------------------------------------

    public static void text(GuiGraphics g, Font font, String s, int x, int y, int color) {
        // The final false turns off the font's drop shadow.
        g.drawString(font, s, x, y, color, false);
    }

    public static void textCentered(GuiGraphics g, Font font, String s, int cx, int y, int color) {
        g.drawString(font, s, cx - font.width(s) / 2, y, color, false);
    }

    public static void textRight(GuiGraphics g, Font font, String s, int right, int y, int color) {
        g.drawString(font, s, right - font.width(s), y, color, false);
    }

    /**
     * Returns the string unchanged when it fits. Otherwise it cuts the string to leave room for
     * the ellipsis and strips trailing whitespace so "…" follows the last visible character.
     */
    public static String ellipsize(Font font, String s, int maxWidth) {
        if (s == null) return "";
        if (font.width(s) <= maxWidth) return s;
        int dots = font.width("…");
        String cut = font.plainSubstrByWidth(s, Math.max(0, maxWidth - dots));
        return cut.stripTrailing() + "…";
    }

    public static void dot(GuiGraphics g, int cx, int cy, int radius, int argb) {
        // A circle is a square of side 2·radius rounded by the full radius.
        round(g, cx - radius, cy - radius, cx + radius, cy + radius, radius, argb);
    }

    /**
     * The 18×10 track with radius 5 is a pill. The radius-4 knob centred at x+5 or x+13 leaves 1px
     * of track on either side.
     */
    public static void toggle(GuiGraphics g, int x, int y, boolean on, Palette p, boolean hovered) {
        int track = on ? p.accent : (hovered ? Ui.mix(p.control, 0xFFFFFFFF, 0.12f) : p.control);
        Ui.round(g, x, y, x + 18, y + 10, 5, track);
        int knobX = on ? x + 13 : x + 5;
        Ui.dot(g, knobX, y + 5, 4, on ? p.onAccent : 0xFFE8E6E1);
    }

    /**
     * The 3px track runs from cy−1 to cy+2 and is filled with the accent up to the knob. The knob
     * grows from 4 to 5 px radius when hovered.
     */
    public static void slider(GuiGraphics g, int x1, int x2, int cy, float t, Palette p, boolean hovered) {
        t = Math.max(0f, Math.min(1f, t));
        Ui.round(g, x1, cy - 1, x2, cy + 2, 1, p.control);
        int knob = x1 + Math.round((x2 - x1) * t);
        Ui.round(g, x1, cy - 1, knob, cy + 2, 1, p.accent);
        Ui.dot(g, knob, cy, hovered ? 5 : 4, 0xFFF2F0EC);
    }

    /** Hit-testing for the current frame, in draw order (last = top). */
    public static final class Hits {
        /**
         * Exactly one of action or drag is set by add/slider; the other is null.
         */
        private record Hit(int x1, int y1, int x2, int y2, Runnable action, DoubleConsumer drag) {}

        private final List<Hit> hits = new ArrayList<>();
        /**
         * The full int range means no clipping.
         */
        private int clipY1 = Integer.MIN_VALUE, clipY2 = Integer.MAX_VALUE;
        /**
         * Set by click and cleared only by release; clear() leaves it alone, so a drag continues
         * across frames.
         */
        private DoubleConsumer dragging;
        private int dragX1, dragX2;

        public void clear() { hits.clear(); clipY1 = Integer.MIN_VALUE; clipY2 = Integer.MAX_VALUE; }
        public void clip(int y1, int y2) { clipY1 = y1; clipY2 = y2; }
        public void unclip() { clipY1 = Integer.MIN_VALUE; clipY2 = Integer.MAX_VALUE; }

        public void add(int x1, int y1, int x2, int y2, Runnable action) {
            // Only y is clipped. A rectangle wholly outside the clip band is dropped.
            int cy1 = Math.max(y1, clipY1), cy2 = Math.min(y2, clipY2);
            if (cy2 > cy1) hits.add(new Hit(x1, cy1, x2, cy2, action, null));
        }

        public void slider(int x1, int y1, int x2, int y2, DoubleConsumer onValue) {
            int cy1 = Math.max(y1, clipY1), cy2 = Math.min(y2, clipY2);
            if (cy2 > cy1) hits.add(new Hit(x1, cy1, x2, cy2, null, onValue));
        }

        /**
         * Scans newest-first so the last-drawn (topmost) target wins. Any hit returns true, even
         * one with no action.
         */
        public boolean click(double mx, double my) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (Ui.inside(mx, my, h.x1, h.y1, h.x2, h.y2)) {
                    if (h.drag != null) {
                        dragging = h.drag;
                        // The value range is inset 4px on each side, so pressing within 4px of
                        // either end already gives 0 or 1.
                        dragX1 = h.x1 + 4;
                        dragX2 = h.x2 - 4;
                        drag(mx);
                    } else if (h.action != null) {
                        h.action.run();
                    }
                    return true;
                }
            }
            return false;
        }

        /** Feeds a drag position to the active slider, if any. */
        public boolean drag(double mx) {
            if (dragging == null) return false;
            // For dragX1=100, dragX2=200 and mx=150, t is 0.5. The max(1, …) avoids dividing by
            // zero when the hit box is 8px wide or less.
            double t = (mx - dragX1) / Math.max(1, (dragX2 - dragX1));
            dragging.accept(Math.max(0.0, Math.min(1.0, t)));
            return true;
        }

        /**
         * Reports whether a drag was actually ended.
         */
        public boolean release() {
            boolean was = dragging != null;
            dragging = null;
            return was;
        }
    }

    public static boolean inside(double mx, double my, int x1, int y1, int x2, int y2) {
        // Half-open bounds: x2 and y2 are outside, so adjacent rectangles never both match.
        return mx >= x1 && mx < x2 && my >= y1 && my < y2;
    }
}
