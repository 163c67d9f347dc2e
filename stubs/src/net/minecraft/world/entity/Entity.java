// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): an entity: its name and block position.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class Entity {
    private final Component name;
    private final BlockPos position;

    /** Stand-in constructor: the game builds entities from their type; here the world file names them. */
    public Entity(Component name, BlockPos position) {
        this.name = name;
        this.position = position;
    }

    public Component getName() {
        return name;
    }

    public BlockPos blockPosition() {
        return position;
    }
}
