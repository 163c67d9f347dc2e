// Stand-in for NeoForge 21.1 (host program, not rebuilt): the loaded mods.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static ModList instance = new ModList(List.of());

    private final List<ModContainer> containers;

    private ModList(List<ModContainer> containers) {
        this.containers = List.copyOf(containers);
    }

    /** Stand-in for the loader's setup: the mods the world file lists. */
    public static ModList of(List<ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModInfo().getModId().equals(modId)).findFirst();
    }
}
