// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): GLFW key codes and input types.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_G = 71;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
