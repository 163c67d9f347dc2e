// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the level the client has joined.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    /** Stand-in constructor: the game builds it from the server's login packet. */
    public ClientLevel(ResourceKey<Level> dimension, Holder<Biome> biome, RecipeManager recipeManager) {
        super(dimension, biome, recipeManager);
    }
}
