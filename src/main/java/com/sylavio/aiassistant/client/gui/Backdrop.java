/*
 * Draws an animated night-sky backdrop: a gradient fill, a ringed planet in the upper right,
 * twinkling drifting stars and occasional shooting stars. render is the single entry point. It
 * rebuilds the star list only when the screen size changes, using a fixed seed so a given size
 * always gets the same layout. Shooting stars come from an unseeded Random and are spawned and
 * expired as render is called with increasing time, which the code treats as milliseconds.
 */
package com.sylavio.aiassistant.client.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** Animated space backdrop for the Aura screen. */
final class Backdrop {

    private record Star(float x, float y, float base, float phase, float speed, float drift, int size) {}

    private record ShootingStar(float x, float y, float dx, float dy, long spawn) {}

    private final List<Star> stars = new ArrayList<>();
    private final List<ShootingStar> shooting = new ArrayList<>();
    private final Random random = new Random();
    private long nextShooting = 0L;
    /**
     * Holds the size key width*31+height of the last build; -1 cannot come from non-negative
     * sizes, so the first render builds.
     */
    private int builtFor = -1;

    void render(GuiGraphics g, int width, int height, long time) {
        if (builtFor != width * 31 + height) {
            build(width, height);
        }
        g.fillGradient(0, 0, width, height, 0xB4050512, 0xB40C0C2A);
        drawPlanet(g, (int) (width * 0.88F), (int) (height * 0.16F), Math.max(12, Math.min(width, height) / 11));
        for (Star s : stars) {
            // Brightness swings between 0.1 and 1.0 times base at the star's own speed and phase.
            // Alpha is then clamped to at least 10 so that dim stars never vanish.
            float brightness = s.base() * (0.55F + 0.45F * Mth.sin(time / 1000.0F * s.speed() + s.phase()));
            int alpha = Mth.clamp((int) (brightness * 255.0F), 10, 255);
            // Drift slides each star right over time, and the double modulo wraps it into [0,
            // width). For example, at width 100, x 95, drift 2.2 and time 10000, the position is
            // 117, which wraps to 17.
            int x = (int) (((s.x() + time / 1000.0F * s.drift()) % width + width) % width);
            int y = (int) s.y();
            g.fill(x, y, x + s.size(), y + s.size(), (alpha << 24) | 0x00DDE4F2);
        }
        shootingStars(g, width, height, time);
    }

    private void build(int width, int height) {
        builtFor = width * 31 + height;
        stars.clear();
        // A fixed seed yields the same field for a given size. The field has at least 70 stars, or
        // one per 1800 pixels of area; for example, 480x270 gives 72.
        RandomSource rand = RandomSource.create(20260714L);
        int count = Math.max(70, width * height / 1800);
        for (int i = 0; i < count; i++) {
            // About 12% of stars are bright, which makes them size 2 and gives them a drift scale
            // of 2.2 instead of 0.9. Math.max(1, ...) keeps nextInt valid on a zero-sized screen.
            boolean bright = rand.nextFloat() < 0.12F;
            stars.add(new Star(
                    rand.nextInt(Math.max(1, width)), rand.nextInt(Math.max(1, height)),
                    0.25F + rand.nextFloat() * 0.75F,
                    rand.nextFloat() * Mth.TWO_PI,
                    0.4F + rand.nextFloat() * 2.2F,
                    (bright ? 2.2F : 0.9F) * (0.3F + rand.nextFloat()),
                    bright ? 2 : 1));
        }
    }

    private void shootingStars(GuiGraphics g, int width, int height, long time) {
        if (time >= nextShooting) {
            // The next spawn comes 3000 to 8999 ms later. Since nextShooting starts at 0, the
            // first render spawns one at once, in the top half, heading right and down at an angle
            // of 0.35 to 0.85 rad.
            nextShooting = time + 3000L + random.nextInt(6000);
            float angle = 0.35F + random.nextFloat() * 0.5F;
            shooting.add(new ShootingStar(
                    random.nextInt(Math.max(1, width)), random.nextInt(Math.max(1, height / 2)),
                    Mth.cos(angle) * 130.0F, Mth.sin(angle) * 130.0F, time));
        }
        Iterator<ShootingStar> it = shooting.iterator();
        while (it.hasNext()) {
            ShootingStar s = it.next();
            // Each shooting star lives 700 ms, with progress 0..1 scaling its 130-pixel travel; it
            // is removed once progress reaches 1.
            float progress = (time - s.spawn()) / 700.0F;
            if (progress >= 1.0F) {
                it.remove();
                continue;
            }
            // Draws a 9-pixel trail with each point 0.02 progress behind the previous one, fading
            // with age and along the tail. For example, at progress 0.5 the head alpha is 100 and
            // point 4 is 55. Points with alpha 8 or less, or off screen, are skipped.
            for (int i = 0; i < 9; i++) {
                float p = progress - i * 0.02F;
                if (p < 0.0F) {
                    continue;
                }
                int x = (int) (s.x() + s.dx() * p);
                int y = (int) (s.y() + s.dy() * p);
                int alpha = (int) (200.0F * (1.0F - progress) * (1.0F - i / 9.0F));
                if (alpha > 8 && x >= 0 && x < width && y >= 0 && y < height) {
                    g.fill(x, y, x + 1, y + 1, (alpha << 24) | 0x00DFF6FF);
                }
            }
        }
    }

    /**
     * Draws the upper half of the ring, then three smaller, lighter circles shifted up-left for
     * shading, then the lower half on top, so the ring seems to pass behind and in front of the
     * planet.
     */
    private static void drawPlanet(GuiGraphics g, int cx, int cy, int r) {
        int ringW = (int) (r * 1.9F);
        int ringH = Math.max(3, (int) (r * 0.55F));
        ring(g, cx, cy, ringW, ringH, true);
        circle(g, cx, cy, r, 0xFF241C48);
        circle(g, cx - r / 5, cy - r / 5, (int) (r * 0.82F), 0xFF3A2E6C);
        circle(g, cx - r / 3, cy - r / 3, (int) (r * 0.50F), 0xFF4A3C84);
        ring(g, cx, cy, ringW, ringH, false);
    }

    private static void circle(GuiGraphics g, int cx, int cy, int r, int color) {
        Ui.round(g, cx - r, cy - r, cx + r, cy + r, r, color);
    }

    private static void ring(GuiGraphics g, int cx, int cy, int rw, int rh, boolean back) {
        for (int dy = -rh; dy <= rh; dy++) {
            if (back ? dy > 0 : dy <= 0) {
                continue;
            }
            float f = (float) dy / rh;
            // Gives the ellipse half-width at row dy. Only the outer 18% on each side is filled,
            // which leaves a hollow band.
            int half = (int) (rw * Math.sqrt(1.0F - f * f));
            int inner = (int) (half * 0.82F);
            g.fill(cx - half, cy + dy, cx - inner, cy + dy + 1, 0x66C9A6FF);
            g.fill(cx + inner, cy + dy, cx + half, cy + dy + 1, 0x66C9A6FF);
        }
    }
}
