// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Ingredient ingredient, ItemStack result) {
        super(RecipeType.SMELTING, ingredient, result);
    }
}
