/*
 * Gathers the loader and game calls the mod needs behind static helpers, so callers work with
 * plain lists and small records. These calls cover game paths, mod metadata, recipes, tooltips,
 * key names and face drawing. Most helpers read the current Minecraft client or ModList state on
 * every call and keep nothing between calls. The installed-mod list is converted into
 * ModKnowledgeIndex entries, and recipes are wrapped as RecipeRef pairs so callers do not handle
 * RecipeHolder directly.
 */
package com.sylavio.aiassistant;

import com.sylavio.aiassistant.client.KeyBindings;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

public final class Platform {
    /**
     * These are fixed labels, and nothing here compares them with the running loader or game.
     */
    public static final String LOADER = "NeoForge";
    public static final String MINECRAFT = "1.21.1";

    /**
     * Pairs a recipe's id with the recipe itself, copied out of the game's RecipeHolder.
     */
    public record RecipeRef(ResourceLocation id, Recipe<?> recipe) {}

    private Platform() {}

    public static Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    public static String modVersion() {
        // Returns "dev" when no container with that id is found.
        return ModList.get().getModContainerById(AIAssistantMod.MODID)
                .map(c -> c.getModInfo().getVersion().toString()).orElse("dev");
    }

    /**
     * Builds a fresh list in ModList order. Each mod is converted inside its own try, so a mod
     * whose metadata throws is skipped and the rest are still listed.
     */
    public static List<ModKnowledgeIndex.ModEntry> installedMods() {
        List<ModKnowledgeIndex.ModEntry> out = new ArrayList<>();
        for (IModInfo info : ModList.get().getMods()) {
            try {
                // A null description becomes an empty string, and any other description is trimmed
                // of surrounding whitespace.
                String desc = info.getDescription() == null ? "" : info.getDescription().trim();
                out.add(new ModKnowledgeIndex.ModEntry(
                        info.getModId(), info.getDisplayName(), info.getVersion().toString(), desc));
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * The level must not be null. This copies every recipe holder the level's recipe manager knows
     * into a new list on each call.
     */
    public static List<RecipeRef> recipes(Level level) {
        List<RecipeRef> out = new ArrayList<>();
        for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
            out.add(new RecipeRef(holder.id(), holder.value()));
        }
        return out;
    }

    /** The normal (non-advanced) tooltip lines for the stack. */
    public static List<Component> tooltip(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, for example on the title screen, the EMPTY context still lets
        // tooltip lines be built.
        Item.TooltipContext context = mc.level != null ? Item.TooltipContext.of(mc.level) : Item.TooltipContext.EMPTY;
        // Passes no player, so the lines are built without player-specific context.
        return stack.getTooltipLines(context, null, TooltipFlag.Default.NORMAL);
    }

    /** The key currently bound to open the assistant. */
    public static String openKeyName() {
        // The translated message follows the current binding, so it shows whatever key the player
        // rebound in Controls.
        return KeyBindings.OPEN_ASSISTANT.getTranslatedKeyMessage().getString();
    }

    /** Draw the local player's face, or the default skin for the user when no player exists. */
    public static void drawPlayerFace(GuiGraphics g, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        // Outside a world there is no player, so the default skin is chosen from the signed-in
        // user's profile id.
        PlayerSkin skin = mc.player != null ? mc.player.getSkin()
                : DefaultPlayerSkin.get(mc.getUser().getProfileId());
        PlayerFaceRenderer.draw(g, skin, x, y, size);
    }
}
