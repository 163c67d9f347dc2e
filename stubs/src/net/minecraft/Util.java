// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the clock and the platform's "open this address".
package net.minecraft;

import java.util.Locale;

public class Util {
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** The stand-in opens nothing: it prints the address so a run can see what was asked for. */
        public void openUri(String uri) {
            System.out.println("open-uri: " + uri);
        }
    }
}
