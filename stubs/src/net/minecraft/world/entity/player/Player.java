// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a player: inventory and hands.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory(this);

    /**
     * The game's Player constructor takes the level, position, yaw and game profile, but this stub
     * takes only a name and block position.
     */
    protected Player(Component name, BlockPos position) {
        super(name, position);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }
}
