// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): chat text, literal or translated from en_us.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    /** Resolved from the assets/<namespace>/lang/en_us.json files on the classpath; an unknown key shows itself. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
