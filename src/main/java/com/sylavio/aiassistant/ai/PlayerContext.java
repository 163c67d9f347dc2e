/*
 * Gathers a client-side snapshot of the local player's situation and classifies question text.
 * capture() reads the Minecraft client singleton once and packs the held item, crosshair target,
 * dimension, biome and summed inventory counts into a Snapshot record, returning null when there
 * is no player or level or when anything throws. focusItem resolves a snapshot against a
 * ModKnowledgeIndex, and describe renders it as prompt text. refersToFocus and asksAboutInventory
 * are separate keyword tests on the question and never touch the client.
 */
package com.sylavio.aiassistant.ai;

import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Captures the player's immediate situation — the item in hand, the block or entity they're looking at,
 * the dimension, biome and inventory — and identifies what "this" refers to in a question.
 */
public final class PlayerContext {
    private PlayerContext() {}

    /**
     * Any string component may be null; the ids are registry keys in namespace:path form, and
     * inventory maps each item to its total count across stacks, in first-seen slot order.
     */
    public record Snapshot(String heldName, String heldId, String targetName, String targetItemId,
                           String dimension, String biome, Map<Item, Integer> inventory) {
        /** The item this snapshot is "about", if any: the held item, else the targeted block's item. */
        public ModKnowledgeIndex.ItemEntry focusItem(ModKnowledgeIndex index) {
            // The held item wins only if the index knows it; an unindexed held id falls through to
            // the target instead of returning null.
            if (heldId != null) {
                ModKnowledgeIndex.ItemEntry e = index.itemById(heldId);
                if (e != null) return e;
            }
            // This can still be null when the targeted block's item is not indexed.
            if (targetItemId != null) return index.itemById(targetItemId);
            return null;
        }

        /**
         * Example: holding an iron pickaxe while facing stone in the overworld plains gives
         * "PLAYER: holding Iron Pickaxe (minecraft:iron_pickaxe); looking at Stone; in overworld,
         * biome plains."
         */
        public String describe(boolean withInventory) {
            StringBuilder sb = new StringBuilder("PLAYER: ");
            sb.append(heldName != null ? "holding " + heldName + " (" + heldId + ")" : "empty hand");
            if (targetName != null) {
                sb.append("; looking at ").append(targetName);
            }
            if (dimension != null) {
                sb.append("; in ").append(pretty(dimension));
            }
            if (biome != null) {
                sb.append(", biome ").append(pretty(biome));
            }
            sb.append('.');
            if (withInventory && inventory != null && !inventory.isEmpty()) {
                sb.append("\nINVENTORY: ");
                List<Map.Entry<Item, Integer>> entries = new ArrayList<>(inventory.entrySet());
                // List.sort is stable, so items with equal totals keep their first-seen slot
                // order.
                entries.sort((a, b) -> b.getValue() - a.getValue());   // biggest stacks first
                // At most 30 entries are listed; smaller stacks beyond that are dropped without
                // any marker.
                for (int i = 0; i < Math.min(30, entries.size()); i++) {
                    if (i > 0) sb.append(", ");
                    var e = entries.get(i);
                    // A fresh stack gives the item's default name, so renamed stacks appear under
                    // their plain name.
                    sb.append(e.getValue()).append("x ").append(new ItemStack(e.getKey()).getHoverName().getString());
                }
            }
            return sb.toString();
        }
    }

    public static Snapshot capture() {
        Minecraft mc = Minecraft.getInstance();
        // No player or level means the client is not in a world, so there is nothing to report.
        if (mc.player == null || mc.level == null) return null;
        try {
            ItemStack held = mc.player.getMainHandItem();
            // The offhand counts only when the main hand is empty.
            if (held.isEmpty()) held = mc.player.getOffhandItem();
            String heldName = null, heldId = null;
            if (!held.isEmpty()) {
                heldName = held.getHoverName().getString();
                heldId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
            }

            String targetName = null, targetItemId = null;
            HitResult hit = mc.hitResult;
            // A miss is also reported as a BlockHitResult, so the type check keeps looking at the
            // sky from naming the block at the miss position.
            if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
                Block block = mc.level.getBlockState(bhr.getBlockPos()).getBlock();
                targetName = block.getName().getString();
                Item asItem = block.asItem();
                // Blocks with no item form leave targetItemId null, so focusItem cannot resolve
                // them.
                if (asItem != Items.AIR) {
                    targetItemId = BuiltInRegistries.ITEM.getKey(asItem).toString();
                }
            } else if (hit instanceof EntityHitResult ehr && hit.getType() == HitResult.Type.ENTITY) {
                // Entities get a name only and no item id, so they never become the focus item.
                targetName = ehr.getEntity().getName().getString() + " (mob/entity)";
            }

            String dimension = mc.level.dimension().location().toString();
            // An unregistered biome holder has no key, which leaves biome null and drops it from
            // describe.
            String biome = mc.level.getBiome(mc.player.blockPosition()).unwrapKey()
                    .map(k -> k.location().toString()).orElse(null);

            Map<Item, Integer> inventory = new LinkedHashMap<>();
            // Only the main items list is scanned, so armor and offhand slots are not counted.
            // Example: stacks of 64 and 10 cobblestone merge to 74.
            for (ItemStack stack : mc.player.getInventory().items) {
                if (!stack.isEmpty()) {
                    inventory.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            }

            return new Snapshot(heldName, heldId, targetName, targetItemId, dimension, biome, inventory);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Does the question refer to "this"/"that"/"held"/"looking at" — in English or Lithuanian? */
    public static boolean refersToFocus(String question) {
        // Letters and digits survive, every other run becomes one space, and the text is padded so
        // matches are whole words. Example: "What's this?" becomes " what s this ", which contains
        // " this ", while "thistle" matches nothing.
        String q = " " + question.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]+", " ") + " ";
        for (String w : new String[]{" this ", " that ", " these ", " those ", " held ", " holding ",
                " hand ", " looking ", " šitas ", " šita ", " šitą ", " sitas ", " sita ", " šis ", " šį ", " tas ", " tą "}) {
            if (q.contains(w)) return true;
        }
        return false;
    }

    /** Does the question concern the player's inventory (for what-can-I-craft questions)? */
    public static boolean asksAboutInventory(String question) {
        String q = question.toLowerCase(Locale.ROOT);
        // These are plain substring tests, so a phrase also matches inside longer words.
        return q.contains("inventory") || q.contains("inventor") || q.contains("i have")
                || q.contains("can i craft") || q.contains("can i make") || q.contains("what can i")
                || q.contains("craft right now") || q.contains("craft now")
                || q.contains("turiu") || q.contains("galiu pasidaryti") || q.contains("galiu pagaminti");
    }

    /**
     * Example: "minecraft:dark_forest" becomes "dark forest"; an id that does not parse keeps its
     * whole text, with underscores turned into spaces.
     */
    private static String pretty(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        String path = rl == null ? id : rl.getPath();
        return path.replace('_', ' ');
    }
}
