// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a smoker recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(Ingredient ingredient, ItemStack result) {
        super(RecipeType.SMOKING, ingredient, result);
    }
}
