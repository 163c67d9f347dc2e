// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a registry of ids to values, iterable in registration order.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** Null when the value is not registered. */
    ResourceLocation getKey(T value);

    /** Null when nothing is registered under the id. */
    T get(ResourceLocation id);

    Set<ResourceLocation> keySet();

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
