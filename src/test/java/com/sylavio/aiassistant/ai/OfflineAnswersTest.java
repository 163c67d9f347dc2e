/*
 * Boots a sample game once for the whole class in a shared temporary directory with no config
 * written, logs in, waits for the knowledge index, then asks questions through AssistantEngine.ask
 * and checks the offline answers. The ask helper hands in a listener that keeps the final text,
 * stripped of colour codes, and the item id offered for a recipe card. The test marked Order(1)
 * runs before the unordered ones because it needs the index still unbuilt and moves a quest
 * chapter around. Later tests share the same host, player inventory, topic and settings, so what
 * one test changes can be seen by the tests after it.
 */
package com.sylavio.aiassistant.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylavio.aiassistant.Settings;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.HostRunner;
import standin.TestGame;

/** The login build and the offline answers on the sample world, asked as AssistantScreen.submit asks (no key, no Ollama). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineAnswersTest {
    /**
     * The single shared index; the tests read its built flag and its mod, item and quest counts
     * after each login.
     */
    static final ModKnowledgeIndex INDEX = ModKnowledgeIndex.INSTANCE;
    /**
     * Static so that the one game booted by host() keeps its files, including the quest chapter
     * moved in the first test, for every test in the class.
     */
    @TempDir
    static Path dir;
    static HostRunner host;

    /** Boots the sample game once for the class. */
    static HostRunner host() throws Exception {
        // Started lazily and only once; null is passed as the config, and with no endpoint set up
        // the engine is later seen in the SEARCH state.
        if (host == null) host = TestGame.start(dir, null);
        return host;
    }

    /** Logs in and waits for the index, as the status pill does. */
    static void inWorld() throws Exception {
        host();
        // Logs in only when there is no player yet, so the tests can call inWorld() repeatedly
        // without logging in again; the first test runs its second login itself.
        if (Minecraft.getInstance().player == null) TestGame.run(host, "login");
        // Ticks the game for up to 10000 ms until the index reports built, failing the test
        // otherwise.
        assertTrue(TestGame.tickUntil(host, INDEX::isBuilt, 10_000), "index built");
    }

    /** The answer the chat shows (without colour codes), then the item handed to the recipe card. */
    static String[] ask(String question) {
        // Slot 0 holds the shown answer and slot 1 the recipe-card item id; slot 1 stays null when
        // onRecipe is never called, and the recipe-card test checks for that.
        String[] out = new String[2];
        AssistantEngine.ask(question, List.of(), new AssistantEngine.Listener() {
            @Override public void onToken(String token) {}
            @Override public void onDone(String text) { out[0] = text.replaceAll("\u00a7.", ""); }
            @Override public void onRecipe(String itemId) { out[1] = itemId; }
        });
        return out;
    }

    @Test
    @Order(1)
    void loginBuildsTheIndexAndAnswersWaitForIt() throws Exception {
        host();
        // Moving the steam_age chapter out of the quest folder makes the first build count 4
        // quests; moving it back later lets the rebuild be seen as the count rising to 5.
        Path chapter = dir.resolve("config/ftbquests/quests/chapters/steam_age.snbt");
        Path aside = Files.move(chapter, dir.resolve("steam_age.snbt"));
        // Asked before login, while the index is not built, the engine answers with the waiting
        // message instead of searching.
        assertEquals("Still scanning the modpack — ask again in a moment.", ask("how do I craft a piston?")[0]);
        assertFalse(INDEX.isBuilt(), "the pill says Scanning modpack…");
        inWorld();
        assertEquals(4, INDEX.questCount());
        // Waits until no thread named "knowledge-index" is left, so the chapter is moved back only
        // after the first build has finished and cannot be picked up by it.
        assertTrue(TestGame.tickUntil(host, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("knowledge-index")), 10_000), "first build wound down");
        // The quest book's editor saves a chapter; the next login rebuilds while the old index answers.
        Files.move(aside, chapter);
        // The second login starts a rebuild; isBuilt stays true straight away because the old
        // index keeps answering until the new one replaces it.
        TestGame.run(host, "login");
        assertTrue(INDEX.isBuilt());
        assertTrue(TestGame.tickUntil(host, () -> INDEX.questCount() == 5, 10_000), "rebuilt on login");
        // Settings → Indexed: 5 mods · 24 items · 5 quests; the pill shows the AI state: search mode.
        assertEquals(List.of(5, 24, 5), List.of(INDEX.modCount(), INDEX.itemCount(), INDEX.questCount()));
        assertEquals(AssistantEngine.AiState.SEARCH, AssistantEngine.state());
    }

    @Test
    void itemAnswersOffline() throws Exception {
        inWorld();
        // Clears any topic left by earlier questions so that follow-up wording cannot carry over
        // into these answers.
        AssistantEngine.resetTopic();
        assertEquals("""
                Brass Ingot · Brassworks Engineering
                • Crafting: Iron Ingot, Redstone Dust, Coal
                An alloy for gears and pipes.
                Used in 1 recipes.
                Also: Brass Gear, Iron Ingot""", ask("how do I craft a brass ingot?")[0]);
        assertEquals("""
                Smithing Template · Minecraft
                • Crafting: 7x Diamond, Smithing Template, Netherrack → 2x (copies an existing one — the first must be found)
                Netherite Upgrade
                Applies to:
                Diamond Equipment
                Ingredients:
                Netherite Ingot
                Used in 1 recipes.""", ask("smithing template recipe")[0]);
        assertTrue(ask("how do I craft a diamond?")[0].startsWith("Diamond · Minecraft\nNo crafting recipe — "));
        assertEquals("I couldn't find \"unobtainium\" in this modpack. Try the exact item or mod name.",
                ask("how do I craft unobtainium?")[0]);
        // With player context off nothing stands in for "it": the help text.
        Settings.setPlayerContext(false);
        AssistantEngine.resetTopic();
        assertTrue(ask("hello, how do I?")[0].startsWith("Ask me about an item, block, mod or recipe"));
        Settings.setPlayerContext(true);
    }

    @Test
    void modsOfThePack() throws Exception {
        inWorld();
        assertEquals("""
                This modpack has 5 mods
                • Arcane Hollow
                • AURA
                • Brassworks Engineering
                • Minecraft
                • NeoForge""", ask("Which mods are in this pack?")[0]);
        assertEquals("Relevant mods\n• Arcane Hollow — Gather mana crystals and craft wands to cast simple spells.",
                ask("arcane hollow")[0], "a mod's name alone");
    }

    @Test
    void craftableFromTheInventory() throws Exception {
        inWorld();
        // 4 planks make no chest (8) and no stick is there for a torch.
        assertEquals("""
                You can craft right now:
                • Brass Ingot
                • Crafting Table
                • Furnace
                • Oak Planks
                • Piston
                • Stick""", ask("what can I craft right now?")[0]);
        // Empties every inventory slot of the shared player, so the same question now has nothing
        // to craft from; the inventory stays empty for any test that runs afterwards.
        Collections.fill(Minecraft.getInstance().player.getInventory().items, ItemStack.EMPTY);
        assertEquals("Nothing in your inventory can be crafted into something new right now.",
                ask("what can I craft right now?")[0]);
    }

    @Test
    void thisAndFollowUps() throws Exception {
        inWorld();
        List<ItemStack> items = Minecraft.getInstance().player.getInventory().items;
        // A stack of 16 torches in slot 0 becomes the held item that "this" and "it" fall back to.
        items.set(0, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:torch")), 16));
        AssistantEngine.resetTopic();
        assertTrue(ask("what is this?")[0].startsWith("Torch · Minecraft"), "the held item");
        ask("how do I craft a brass gear?");
        assertTrue(ask("and what is it used for?")[0].startsWith("Brass Gear · "), "follow-up on the topic");
        // After the topic is reset the brass gear is forgotten, and "it" falls back to the held
        // torch again.
        AssistantEngine.resetTopic(); // New chat
        assertTrue(ask("and what is it used for?")[0].startsWith("Torch · "), "the topic is forgotten");
        // With slot 0 emptied nothing is held, so "this block" resolves to the block the player
        // targets in the sample world, a furnace.
        items.set(0, ItemStack.EMPTY);
        assertTrue(ask("what is this block?")[0].startsWith("Furnace · "), "the targeted block");
    }

    @Test
    void misspelledNameIsCorrected() throws Exception {
        inWorld();
        // The misspelled "pistn" is still matched to Piston, with its crafting line starting at 3x
        // Oak Planks.
        assertTrue(ask("how do I craft a pistn")[0].startsWith("Piston · Minecraft\n• Crafting: 3x Oak Planks"));
    }

    @Test
    void recipeCardForCraftingRecipes() throws Exception {
        inWorld();
        // Element 1 is the item id the engine hands to the recipe card; the grid recorded for it
        // is 3 by 3 for the piston and 2 by 2 for the crafting table.
        assertEquals("minecraft:piston", ask("how do I craft a piston?")[1]);
        ModKnowledgeIndex.GridRecipe grid = INDEX.gridRecipeFor("minecraft:piston");
        assertEquals(List.of(3, 3), List.of(grid.width(), grid.height()));
        assertEquals("minecraft:crafting_table", ask("how do I make a crafting table?")[1]);
        grid = INDEX.gridRecipeFor("minecraft:crafting_table");
        assertEquals(List.of(2, 2), List.of(grid.width(), grid.height()));
        // An item whose only recipe is smelting gets no card, and neither does a question that
        // does not ask for a recipe.
        assertNull(ask("how do I get an iron ingot?")[1], "smelting only: no card");
        assertNull(ask("what is a piston?")[1], "no recipe asked for");
    }
}
