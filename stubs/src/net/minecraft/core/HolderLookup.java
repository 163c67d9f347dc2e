// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): registry lookups; Provider is what recipes take for their result.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
