// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): normal or advanced (F3+H) tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        public static final Default NORMAL = new Default(false, false);
    }
}
