// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the client's own player.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final UUID uuid;

    /** Stand-in constructor: the game builds it from the connection; here it is the logged-in user at a position. */
    public LocalPlayer(ClientLevel level, User user, BlockPos position) {
        super(Component.literal(user.getName()), position);
        this.uuid = user.getProfileId();
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(uuid);
    }
}
