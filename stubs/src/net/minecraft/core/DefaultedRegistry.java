// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a registry that answers unknown ids with its default (air for items).
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
