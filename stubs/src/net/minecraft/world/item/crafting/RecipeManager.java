// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the level's recipes, as the server sent them.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            map.put(holder.id(), holder);
        }
        byName = Collections.unmodifiableMap(map);
    }
}
