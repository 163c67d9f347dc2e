// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): text that Font can measure and wrap.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
