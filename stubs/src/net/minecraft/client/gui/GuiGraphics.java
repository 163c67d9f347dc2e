// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): GUI drawing, done with Java2D into an image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Coordinates are GUI pixels; one GUI pixel is guiScale image pixels. The pose and the scissor apply to every call. */
public class GuiGraphics {
    private static Font itemLabels;

    private final Graphics2D g;
    private final int guiScale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();

    /** Stand-in only: the host runner draws each frame into an image at this GUI scale. */
    public GuiGraphics(BufferedImage image, int guiScale) {
        this.guiScale = guiScale;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    public PoseStack pose() {
        return pose;
    }

    /** Java2D state for one call: the GUI scale, the innermost scissor, then the pose. */
    private Graphics2D prepare() {
        g.setTransform(AffineTransform.getScaleInstance(guiScale, guiScale));
        g.setClip(scissors.peek());
        g.transform(pose.standinTransform());
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        prepare().setColor(new Color(color, true));
        g.fill(new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    /** A vertical gradient, colorFrom at the top. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        if (x1 == x2 || y1 == y2) return;
        prepare().setPaint(new GradientPaint(0, y1, new Color(colorFrom, true), 0, y2, new Color(colorTo, true)));
        g.fill(new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        return (int) font.draw(prepare(), text, x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return (int) font.draw(prepare(), text.standinText(), x, y, color, dropShadow);
    }

    /** Clips later drawing to the rectangle (under the current pose), within any scissor already in force. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle2D r = pose.standinTransform().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)).getBounds2D();
        if (!scissors.isEmpty()) r = r.createIntersection(scissors.peek());
        if (r.isEmpty()) r = new Rectangle2D.Double(r.getX(), r.getY(), 0, 0);
        scissors.push(r);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /**
     * No textures here: a 16x16 square whose colour comes from the item id, with the first letters of the
     * item's name on it, so items tell apart in screenshots.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        int hash = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().hashCode();
        float hue = (hash & 0xFFFF) / 65536.0F;
        float sat = 0.45F + ((hash >>> 16) & 0xFF) / 255.0F * 0.3F;
        float bright = 0.55F + ((hash >>> 24) & 0x7F) / 127.0F * 0.25F;
        int rgb = Color.HSBtoRGB(hue, sat, bright) & 0xFFFFFF;
        fill(x, y, x + 16, y + 16, 0xFF000000 | ((rgb & 0xFEFEFE) >> 1));
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);

        String label = initials(stack.getHoverName().getString());
        if (itemLabels == null) itemLabels = new Font();
        float width = itemLabels.width(label);
        float scale = Math.min(1.0F, 14.0F / Math.max(1.0F, width));
        Graphics2D g2 = prepare();
        g2.translate(x + 8 - width * scale / 2, y + 8 - 4 * scale);
        g2.scale(scale, scale);
        itemLabels.draw(g2, label, 0, 0, 0xFFFFFFFF, true);
    }

    /** "Crafting Table" -> "CT", "Stick" -> "St". */
    private static String initials(String name) {
        String[] words = name.trim().split("\\s+");
        if (words.length >= 2 && !words[1].isEmpty()) {
            return words[0].substring(0, 1).toUpperCase() + words[1].substring(0, 1).toUpperCase();
        }
        return name.trim().length() > 2 ? name.trim().substring(0, 2) : name.trim();
    }

    /** The stack count in the slot's bottom right corner when above one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() <= 1) return;
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
    }
}
