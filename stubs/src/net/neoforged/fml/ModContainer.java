// Stand-in for NeoForge 21.1 (host program, not rebuilt): a loaded mod: its metadata and its configs.
package net.neoforged.fml;

import java.util.Locale;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo modInfo;

    /** Stand-in constructor: the loader builds containers from the mod files. */
    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /** The file is config/<modid>-<type>.toml in the game folder, read (or written with defaults) at once. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String fileName = modInfo.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        new ModConfig(type, spec, this, fileName);
    }
}
