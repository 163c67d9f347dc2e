// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a stack of an item.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

/**
 * Unlike the game's stack, this one cannot change, since it has no setCount, grow, shrink or copy.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        // A null item becomes air here, whereas the game's constructor dereferences the item and
        // so throws.
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public Component getHoverName() {
        return getItem().name;
    }

    /** The name line, then the item's own lines (no player-dependent lines here). */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // The context, player and flag are ignored, so no enchantment or advanced lines are added.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        lines.addAll(getItem().tooltip);
        return lines;
    }

    @Override
    public String toString() {
        return getCount() + " " + getHoverName().getString();
    }
}
