// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the default skins, picked by profile id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID profileId) {
        int index = Math.floorMod(profileId.hashCode(), NAMES.length * 2);
        PlayerSkin.Model model = index % 2 == 0 ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        String path = "minecraft:textures/entity/player/" + (model == PlayerSkin.Model.SLIM ? "slim/" : "wide/")
                + NAMES[index / 2] + ".png";
        return new PlayerSkin(ResourceLocation.tryParse(path), model);
    }
}
