// Stand-in for NeoForge 21.1 (host program, not rebuilt): a mod's config file, read from and written to the game's config folder with night-config.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ModConfig {
    private static final Logger LOGGER = LogManager.getLogger();

    private final IConfigSpec spec;
    private final Path path;

    /** Stand-in: the loader reads the file when it loads the mod's configs; here that happens at once. */
    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        // The type and container are not kept, whereas NeoForge's ModConfig stores both and
        // reports them through its getters.
        this.spec = spec;
        this.path = FMLPaths.CONFIGDIR.get().resolve(fileName);
        // The file is read only here, whereas NeoForge also watches it and reloads values edited
        // while the game runs.
        load();
    }

    private void load() {
        CommentedConfig config = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        boolean exists = Files.exists(path);
        if (exists) {
            try {
                TomlFormat.instance().createParser().parse(path, config, ParsingMode.REPLACE, FileNotFoundAction.THROW_ERROR);
            } catch (RuntimeException e) {
                // As NeoForge does with a broken file: keep a backup and start again from the defaults.
                LOGGER.warn("Config file {} could not be read ({}); it is backed up and recreated", path, e.getMessage());
                backup();
                config = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
                exists = false;
            }
        }
        Loaded loaded = new Loaded(config);
        if (!exists || !spec.isCorrect(config)) {
            if (exists) {
                LOGGER.warn("Config file {} had missing or invalid values; they are corrected", path);
            }
            spec.correct(config);
            loaded.save();
        }
        spec.acceptConfig(loaded);
    }

    private void backup() {
        try {
            Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Could not back up {}", path, e);
        }
    }

    private final class Loaded implements IConfigSpec.ILoadedConfig {
        private final CommentedConfig config;

        Loaded(CommentedConfig config) {
            this.config = config;
        }

        @Override
        public CommentedConfig config() {
            return config;
        }

        @Override
        public void save() {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            TomlFormat.instance().createWriter().write(config, path, WritingMode.REPLACE_ATOMIC);
        }
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
