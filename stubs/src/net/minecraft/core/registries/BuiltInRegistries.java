// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the item and recipe-type registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new MappedRegistry<>(null);

    static {
        // The game's bootstrap: air and the vanilla recipe types are registered before anyone looks.
        Object air = Items.AIR;
        Object crafting = RecipeType.CRAFTING;
    }

    private BuiltInRegistries() {
    }
}
