// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the crosshair on a block, or a miss (air in front of the player).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final boolean miss;
    private final BlockPos blockPos;

    /** Stand-in constructor (the game's also takes the hit point, face and inside flag). */
    public BlockHitResult(BlockPos blockPos) {
        this(false, blockPos);
    }

    private BlockHitResult(boolean miss, BlockPos blockPos) {
        this.miss = miss;
        this.blockPos = blockPos;
    }

    public static BlockHitResult miss(BlockPos blockPos) {
        return new BlockHitResult(true, blockPos);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
