// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a player's skin (only its texture and model here).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, PlayerSkin.Model model) {
    public enum Model {
        SLIM, WIDE
    }
}
