// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the level's registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
