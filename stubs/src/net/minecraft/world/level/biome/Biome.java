// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a biome (only its registry key is looked at).
package net.minecraft.world.level.biome;

public final class Biome {
}
