// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): thrown for a malformed resource location.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
