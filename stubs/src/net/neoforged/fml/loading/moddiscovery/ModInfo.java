// Stand-in for NeoForge 21.1 (host program, not rebuilt): a mod's metadata, here read from the world file instead of its mods.toml.
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    private final String description;

    /** Stand-in constructor: the loader builds it from the mod file. */
    public ModInfo(String modId, String displayName, ArtifactVersion version, String description) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
        this.description = description;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }
}
