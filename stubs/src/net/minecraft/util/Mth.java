// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the math helpers the mod calls.
package net.minecraft.util;

public class Mth {
    public static final float TWO_PI = (float) (Math.PI * 2.0);

    /**
     * The game's sin and cos read a precomputed table, so their results differ slightly from these
     * exact Math calls.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
