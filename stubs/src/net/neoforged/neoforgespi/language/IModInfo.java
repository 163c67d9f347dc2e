// Stand-in for NeoForge 21.1 (host program, not rebuilt): a loaded mod's metadata.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getDescription();

    ArtifactVersion getVersion();
}
