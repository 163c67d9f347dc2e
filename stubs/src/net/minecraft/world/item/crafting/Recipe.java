// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a recipe: its type, ingredients and result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    RecipeType<?> getType();

    ItemStack getResultItem(HolderLookup.Provider registries);

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }
}
