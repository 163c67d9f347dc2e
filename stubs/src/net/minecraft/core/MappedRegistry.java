// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the registries' storage, filled by the world file.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** With a default key it acts as a defaulted registry: unknown ids give the default's value and unknown values its key. */
public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<T, ResourceLocation> byValue = Collections.synchronizedMap(new IdentityHashMap<>());

    public MappedRegistry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    /** A later world file may register an id again; the newer value replaces the older one. */
    synchronized void register(ResourceLocation id, T value) {
        T old = byKey.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation key = byValue.get(value);
        return key != null ? key : defaultKey;
    }

    @Override
    public T get(ResourceLocation id) {
        T value = id == null ? null : byKey.get(id);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        synchronized (byKey) {
            return Set.copyOf(byKey.keySet());
        }
    }

    @Override
    public Iterator<T> iterator() {
        synchronized (byKey) {
            return java.util.List.copyOf(byKey.values()).iterator();
        }
    }
}
