// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): one line of styled text made by Font.split.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Stand-in only: the line with its § style codes (the style carried over from earlier lines first). */
    String standinText();
}
