// Stand-in for NeoForge 21.1 (host program, not rebuilt): the game folder and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolutePath;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    static {
        // As the launcher's --gameDir defaults to the working folder.
        loadAbsolutePaths(Path.of(""));
    }

    public static void loadAbsolutePaths(Path rootPath) {
        Path root = rootPath.toAbsolutePath().normalize();
        for (FMLPaths path : values()) {
            path.absolutePath = path.relative.isEmpty() ? root : root.resolve(path.relative);
        }
    }

    public Path get() {
        return absolutePath;
    }
}
