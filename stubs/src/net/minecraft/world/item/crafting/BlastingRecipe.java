// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a blast furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(Ingredient ingredient, ItemStack result) {
        super(RecipeType.BLASTING, ingredient, result);
    }
}
