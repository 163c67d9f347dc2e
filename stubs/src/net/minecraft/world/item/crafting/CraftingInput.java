// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the crafting grid's contents.
package net.minecraft.world.item.crafting;

public class CraftingInput implements RecipeInput {
}
