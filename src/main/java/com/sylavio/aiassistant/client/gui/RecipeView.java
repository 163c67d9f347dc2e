/*
 * Draws a crafting recipe card: a labelled box with a 2x2 or 3x3 slot grid, an arrow and the
 * result slot. height gives the card height for layout. draw animates from the anim time in ms:
 * slots fill one by one in row order, then the arrow stops pulsing and the result pops in. Slots
 * that accept several items cycle through them once per second.
 */
package com.sylavio.aiassistant.client.gui;

import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Draws a crafting recipe as a slot grid, populating slots one at a time. */
final class RecipeView {
    private RecipeView() {
    }

    /** Card height including the drawn grid. */
    static int height(ModKnowledgeIndex.GridRecipe grid) {
        // 16 for the label band, 18 per grid row and 6 padding; for example, a 3x3 grid gives
        // 16+54+6=76.
        return 16 + cells(grid) * 18 + 6;
    }

    private static int cells(ModKnowledgeIndex.GridRecipe grid) {
        // Recipes that fit in 2x2 use the inventory grid, and all others use the 3x3 table.
        return grid.width() <= 2 && grid.height() <= 2 ? 2 : 3;
    }

    /** Renders the grid with slots filling at {@code anim} ms, rotating shown variants. */
    static void draw(GuiGraphics g, Font font, int x, int y,
                     ModKnowledgeIndex.GridRecipe grid, long time, long anim, boolean animate, Ui.Palette p) {
        int cells = cells(grid);
        if (!animate) {
            // Without animation, anim is made large enough that every slot and the result are past
            // their delays and fully shown.
            anim = Long.MAX_VALUE / 4;
        }
        int gridW = cells * 18;
        String label = cells == 2 ? "Inventory crafting \u00b7 2\u00d72" : "Crafting table \u00b7 3\u00d73";
        int boxW = Math.max(gridW + 58, font.width(label) + 12);
        int boxH = 12 + cells * 18 + 4;
        Ui.round(g, x, y + 2, x + boxW, y + 2 + boxH, 5, p.input);
        Ui.text(g, font, label, x + 6, y + 5, p.textFaint);

        int gx = x + 6;
        int gy = y + 15;
        for (int row = 0; row < cells; row++) {
            for (int col = 0; col < cells; col++) {
                int cx = gx + col * 18;
                int cy = gy + row * 18;
                slot(g, cx, cy, p.border);
                // Cells beyond the recipe's own size stay as empty slots, for example the third
                // column of a 2x3 recipe.
                if (col >= grid.width() || row >= grid.height()) {
                    continue;
                }
                // Slots are stored row-major using the recipe's width, not the drawn cell count.
                ItemStack[] options = grid.slots()[row * grid.width() + col];
                if (options == null || options.length == 0) {
                    continue;
                }
                // Each cell waits 250 ms plus 150 ms per earlier cell in a cells-wide order. For
                // example, in 3x3 the cell at row 1, col 2 starts at 1000 ms and finishes popping
                // 160 ms later.
                long cellAnim = anim - 250 - (row * cells + col) * 150L;
                if (cellAnim < 0) {
                    continue;
                }
                float pop = Mth.clamp(cellAnim / 160.0F, 0.0F, 1.0F);
                ItemStack stack = options[(int) ((time / 1000L) % options.length)];
                popped(g, stack, cx + 1, cy + 1, pop);
                if (pop < 1.0F) { // soft flash on landing
                    // A white overlay starting at alpha 0x70 fades out as the item reaches full
                    // size.
                    g.fill(cx + 1, cy + 1, cx + 17, cy + 17, (int) (0x70 * (1.0F - pop)) << 24 | 0xFFFFFF);
                }
            }
        }

        // The result waits for every cell plus 120 ms; for example, 3x3 gives 250+1350+120=1720
        // ms. Before then the arrow pulses between 0.1 and 0.6 alpha.
        long resultAnim = anim - 250 - (long) cells * cells * 150 - 120;
        int arrowX = gx + gridW + 7;
        int midY = gy + cells * 9 - 4;
        float arrow = resultAnim > 0 ? 1.0F : 0.35F + 0.25F * Mth.sin(time / 250.0F);
        Ui.text(g, font, "\u2192", arrowX, midY, Ui.withAlpha(p.textDim, arrow));

        int resX = arrowX + 14;
        int resY = gy + cells * 9 - 9;
        if (resultAnim > 0) {
            float pop = Mth.clamp(resultAnim / 200.0F, 0.0F, 1.0F);
            Ui.round(g, resX - 2, resY - 2, resX + 20, resY + 20, 4, Ui.withAlpha(p.accent, 0.22F * pop));
        }
        slot(g, resX, resY, Ui.withAlpha(p.accent, 0.7F));
        if (resultAnim > 0) {
            float pop = Mth.clamp(resultAnim / 200.0F, 0.0F, 1.0F);
            popped(g, grid.result(), resX + 1, resY + 1, pop);
            // The stack count overlay appears only once the item is full size, and only for
            // results of more than one.
            if (pop >= 1.0F && grid.result().getCount() > 1) {
                g.renderItemDecorations(font, grid.result(), resX + 1, resY + 1);
            }
        }
    }

    private static void slot(GuiGraphics g, int x, int y, int border) {
        g.fill(x + 1, y + 1, x + 17, y + 17, 0x33000000); // sunken look
        Ui.outline(g, x, y, x + 18, y + 18, 2, border);
    }

    /** Draws an item at (x,y) (its 16px top-left) scaled 0.4→1.0 about its center. */
    private static void popped(GuiGraphics g, ItemStack stack, int x, int y, float pop) {
        float scale = 0.4F + 0.6F * pop;
        g.pose().pushPose();
        // Offsetting by 8*(1-scale) keeps the 16px item centered while it scales; for example,
        // scale 0.4 shifts it by 4.8 pixels.
        g.pose().translate(x + 8.0F * (1.0F - scale), y + 8.0F * (1.0F - scale), 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }
}
