// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the single input slot of a furnace-like block.
package net.minecraft.world.item.crafting;

public class SingleRecipeInput implements RecipeInput {
}
