// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a campfire recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class CampfireCookingRecipe extends AbstractCookingRecipe {
    public CampfireCookingRecipe(Ingredient ingredient, ItemStack result) {
        super(RecipeType.CAMPFIRE_COOKING, ingredient, result);
    }
}
