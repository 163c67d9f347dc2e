// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a loaded level: its dimension, one biome, its recipes and the blocks the world file placed.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    private static final BlockState AIR = new Block(Component.literal("Air"), Items.AIR).defaultBlockState();
    private static final RegistryAccess REGISTRIES = new RegistryAccess() {
    };

    private final ResourceKey<Level> dimension;
    private final Holder<Biome> biome;
    private final RecipeManager recipeManager;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension, Holder<Biome> biome, RecipeManager recipeManager) {
        this.dimension = dimension;
        this.biome = biome;
        this.recipeManager = recipeManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    /**
     * The flags are ignored and the result is always true, whereas Minecraft uses the flags for
     * updates and returns false when nothing changes.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The whole stand-in level is one biome. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public RegistryAccess registryAccess() {
        return REGISTRIES;
    }
}
