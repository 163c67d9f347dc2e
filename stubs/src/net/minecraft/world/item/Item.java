// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): an item type, named and described by the world file.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    final Component name;
    final List<Component> tooltip;

    /** Stand-in constructor: the game builds items from properties and its language files; here the world file names them. */
    public Item(Component name, List<Component> tooltip) {
        this.name = name;
        this.tooltip = List.copyOf(tooltip);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** What tooltips may consult about the world. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        static TooltipContext of(Level level) {
            return new TooltipContext() {
            };
        }
    }
}
