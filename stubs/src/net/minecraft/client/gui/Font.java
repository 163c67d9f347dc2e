// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): measures, wraps and draws text with a Java2D font.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text is measured in GUI pixels with DejaVu Sans (Java's SansSerif) at 9 px, which fills the game's 9 px line
 * about as its own font does. "§x" codes take no width: 0-9 a-f colour (and reset the styles), l bold, o italic,
 * n underline, m strikethrough, r reset; k and unknown codes are skipped.
 */
public class Font {
    private static final float SIZE = 9.0F;
    /** Baseline below the top of the line, as the game's glyphs sit (7 px above it, descenders below). */
    private static final float BASELINE = 7.0F;
    private static final String CODES = "0123456789abcdef";
    private static final int[] COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    public final int lineHeight = 9;

    /** Plain, bold, italic, bold italic (java.awt.Font style bits). */
    private final java.awt.Font[] faces = new java.awt.Font[4];
    private final FontRenderContext frc = new FontRenderContext(null, true, true);
    private final Map<Long, Float> advances = new HashMap<>();

    public Font() {
        for (int style = 0; style < 4; style++) {
            faces[style] = new java.awt.Font(java.awt.Font.SANS_SERIF, style, 1).deriveFont(SIZE);
        }
    }

    public int width(String text) {
        return text == null ? 0 : (int) Math.ceil(walk(text, new Format(), null));
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(walk(text.standinText(), new Format(), null));
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int[] end = {text.length()};
        walk(text, new Format(), (index, cp, f, x, advance) -> {
            if (x + advance > maxWidth) {
                end[0] = index;
                return false;
            }
            return true;
        });
        return text.substring(0, end[0]);
    }

    /**
     * Word wrap: lines break at the last space that fits (the space is dropped), a word longer than the line is
     * cut, "\n" always breaks, and each line starts with the § style in force where the previous one ended.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        Format style = new Format();
        for (String para : text.getString().split("\n", -1)) {
            int start = 0;
            do {
                String prefix = style.codes();
                Format f = style.copy();
                Format atSpace = null;
                int lastSpace = -1, end = para.length(), next = para.length();
                float x = 0;
                boolean any = false;
                int i = start;
                while (i < para.length()) {
                    char c = para.charAt(i);
                    if (c == '§') {
                        if (i + 1 < para.length()) f.apply(para.charAt(i + 1));
                        i += 2;
                        continue;
                    }
                    int cp = para.codePointAt(i);
                    float advance = advance(cp, f);
                    if (any && x + advance > maxWidth) {
                        if (c == ' ') {
                            end = i;
                            next = i + 1;
                        } else if (lastSpace >= 0) {
                            end = lastSpace;
                            next = lastSpace + 1;
                            f = atSpace;
                        } else {
                            end = i;
                            next = i;
                        }
                        break;
                    }
                    if (c == ' ') {
                        lastSpace = i;
                        atSpace = f.copy();
                    }
                    any = true;
                    x += advance;
                    i += Character.charCount(cp);
                }
                String line = prefix + para.substring(start, Math.min(end, para.length()));
                lines.add(() -> line);
                style = f;
                start = next;
            } while (start < para.length());
        }
        return lines;
    }

    /** Draws the text at (x, y) (top of the line) in GUI pixels; returns the x after it (one more with a shadow). */
    float draw(Graphics2D g, String text, float x, float y, int color, boolean shadow) {
        // As the game does, a colour whose alpha is (almost) zero is taken as opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) drawLayer(g, text, x + 1, y + 1, color, true);
        return drawLayer(g, text, x, y, color, false) + (shadow ? 1 : 0);
    }

    private float drawLayer(Graphics2D g, String text, float x, float y, int color, boolean shadow) {
        float width = walk(text, new Format(), (index, cp, f, gx, advance) -> {
            int argb = f.color >= 0 ? (color & 0xFF000000) | f.color : color;
            if (shadow) argb = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2); // a quarter as bright
            g.setColor(new Color(argb, true));
            if (!Character.isWhitespace(cp)) {
                g.setFont(faces[f.face()]);
                g.drawString(new String(Character.toChars(cp)), x + gx, y + BASELINE);
            }
            if (f.underline) g.fill(new Rectangle2D.Float(x + gx, y + BASELINE + 1, advance, 1));
            if (f.strike) g.fill(new Rectangle2D.Float(x + gx, y + 3.5F, advance, 1));
            return true;
        });
        return x + width;
    }

    private interface Glyphs {
        /** One visible character at x (its advance follows); false stops the walk. */
        boolean glyph(int index, int codePoint, Format format, float x, float advance);
    }

    /** Walks the text applying its § codes; returns the total advance. */
    private float walk(String text, Format f, Glyphs visitor) {
        float x = 0;
        for (int i = 0; i < text.length(); ) {
            if (text.charAt(i) == '§') {
                if (i + 1 < text.length()) f.apply(text.charAt(i + 1));
                i += 2;
                continue;
            }
            int cp = text.codePointAt(i);
            float advance = advance(cp, f);
            if (visitor != null && !visitor.glyph(i, cp, f, x, advance)) break;
            x += advance;
            i += Character.charCount(cp);
        }
        return x;
    }

    private float advance(int codePoint, Format f) {
        int face = f.face();
        return advances.computeIfAbsent(((long) face << 32) | codePoint,
                k -> (float) faces[face].getStringBounds(new String(Character.toChars(codePoint)), frc).getWidth());
    }

    /** The style in force while walking: colour (-1: the caller's), bold, italic, underline, strikethrough. */
    private static final class Format {
        int color = -1;
        boolean bold, italic, underline, strike;

        Format copy() {
            Format f = new Format();
            f.color = color;
            f.bold = bold;
            f.italic = italic;
            f.underline = underline;
            f.strike = strike;
            return f;
        }

        void apply(char code) {
            char c = Character.toLowerCase(code);
            int colour = CODES.indexOf(c);
            if (colour >= 0 || c == 'r') {
                color = colour >= 0 ? COLORS[colour] : -1;
                bold = italic = underline = strike = false;
            } else if (c == 'l') {
                bold = true;
            } else if (c == 'o') {
                italic = true;
            } else if (c == 'n') {
                underline = true;
            } else if (c == 'm') {
                strike = true;
            }
        }

        int face() {
            return (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
        }

        /** The § codes that restore this style at the start of a wrapped line. */
        String codes() {
            StringBuilder sb = new StringBuilder();
            if (color >= 0) {
                for (int i = 0; i < COLORS.length; i++) {
                    if (COLORS[i] == color) sb.append('§').append(CODES.charAt(i));
                }
            }
            if (bold) sb.append("§l");
            if (italic) sb.append("§o");
            if (underline) sb.append("§n");
            if (strike) sb.append("§m");
            return sb.toString();
        }
    }
}
