// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a block type, named by the world file; its item form is AIR when it has none.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final Component name;
    private final Item item;
    private final BlockState defaultState = new BlockState(this);

    /** Stand-in constructor: the game builds blocks from properties and names them from its language files. */
    public Block(Component name, Item item) {
        this.name = name;
        this.item = item;
    }

    public MutableComponent getName() {
        return Component.literal(name.getString());
    }

    @Override
    public Item asItem() {
        return item;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
