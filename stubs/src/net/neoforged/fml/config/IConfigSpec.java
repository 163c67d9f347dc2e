// Stand-in for NeoForge 21.1 (host program, not rebuilt): what a config file must hold; ModConfig loads the file and hands it over.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

public interface IConfigSpec {
    /** Whether every value the spec defines is present and valid. */
    boolean isCorrect(UnmodifiableCommentedConfig config);

    /** Puts defaults in place of missing or invalid values (clamping out-of-range numbers) and sets the comments. */
    void correct(CommentedConfig config);

    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
