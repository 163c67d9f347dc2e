/*
 * Tests the shared ModKnowledgeIndex against one world built once for the class. The setup merges
 * extra items and recipes into the sample world file, copies the sample game folder and adds an
 * odd quest chapter, then starts the host, logs in, ticks until the index is built and loads
 * recipes. Helpers turn search results into id lists, grid recipes into readable layouts and
 * quests into titles, so each test compares whole ordered lists. The tests cover search ranking
 * and coverage, fuzzy correction, crafting grids, recipe text and usage counts, crafting from an
 * inventory, question intents, quest ranking and the SNBT quest reader.
 */
package com.sylavio.aiassistant.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex.QuestEntry;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex.RecipeInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HostRunner;
import standin.TestGame;

/** The index's rules, on the sample world and quest book plus a few cases they lack. */
class ModKnowledgeIndexTest {
    /**
     * One shared instance, so every test reads the index built in start.
     */
    static final ModKnowledgeIndex INDEX = ModKnowledgeIndex.INSTANCE;
    @TempDir
    static Path dir;

    /** Extra items and recipes: a name its id does not match fully, and a 5-ingredient shapeless barrel after its smelting. */
    static final String EXTRA = """
            {"items": [{"id": "minecraft:redstone_ore", "name": "Redstone Ore"}, {"id": "minecraft:barrel", "name": "Barrel"}],
             "recipes": {"x:barrel_smelted": {"type": "minecraft:smelting", "ingredient": {"item": "minecraft:oak_log"}, "result": {"id": "minecraft:barrel"}},
              "x:barrel": {"type": "minecraft:crafting_shapeless", "result": {"id": "minecraft:barrel"}, "ingredients": [
               {"item": "minecraft:oak_log"}, {"item": "minecraft:oak_log"}, {"item": "minecraft:oak_log"}, {"item": "minecraft:oak_log"},
               [{"item": "minecraft:barrel"}, {"item": "minecraft:stick"}, {"item": "minecraft:coal"}, {"item": "minecraft:charcoal"}, {"item": "minecraft:diamond"}]]}}}""";

    /** A chapter in the SNBT corners FTB Quests may write. */
    static final String CHAPTER = """
            {
            \tid: "7A7A7A7A7A7A7A7A", title: 'Odd &bCorner', filename: zz_odd,
            \tints: [I; 1, -2, 3] bytes: [B;1b,2b], longs: [L; 4L, 5L]
            \tnumbers: [1b, 2s, 3L, 4.5f, -6.0d, .5, 1e3, +7], hidden: false
            \tquests: [
            \t\t{ id: "Q1", title: "A \\"quoted\\" title", description: ["Line one", "{image:x.png}", "{@pagebreak}", "§6Shiny&r Diamond"],
            \t\t  tasks: [{ item: { id: "minecraft:diamond", count: 2b } }] },
            \t\t{ id: Q2, x: 1.5d, tasks: [{ item: minecraft:netherrack, type: item }] }
            \t]
            }""";

    @BeforeAll
    static void start() throws Exception {
        JsonObject world = JsonParser.parseString(Files.readString(Path.of("stubs/sample-world.json"))).getAsJsonObject();
        JsonObject extra = JsonParser.parseString(EXTRA).getAsJsonObject();
        // The extra items are appended to the sample's item list, so both sets are indexed
        // together.
        world.getAsJsonArray("items").addAll(extra.getAsJsonArray("items"));
        // Recipes are added by key into the sample's recipes object; Gson's add replaces a key
        // already present.
        extra.getAsJsonObject("recipes").entrySet().forEach(e -> world.getAsJsonObject("recipes").add(e.getKey(), e.getValue()));
        Files.writeString(dir.resolve("world.json"), world.toString());
        Path sample = Path.of("stubs/sample-game");
        // Files.walk yields a directory before its contents, so each folder is created before
        // files are copied into it.
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // The path relative to the sample is turned into a string so it resolves under the
                // temp game folder.
                Path to = dir.resolve("game").resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        // Written after the copy, so the chapters folder already exists.
        Files.writeString(dir.resolve("game/config/ftbquests/quests/chapters/zz_odd.snbt"), CHAPTER);
        HostRunner host = HostRunner.start(dir.resolve("world.json"), dir.resolve("game"));
        TestGame.run(host, "login");
        // Setup fails here if the index is not built within the tick limit.
        assertTrue(TestGame.tickUntil(host, INDEX::isBuilt, 10_000));
        // Recipes are loaded separately from the build, so without this call the recipe tests
        // would find none.
        INDEX.ensureRecipes(); // as the engine does before each answer
    }

    static List<String> ids(String question, boolean fuzzy) {
        // Returns the ids in rank order, so tests check ranking as well as membership.
        return INDEX.search(question, fuzzy).items().stream().map(ModKnowledgeIndex.ItemEntry::id).toList();
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /** "2x2 -, Mana Crystal, Stick, - → 1 Apprentice Wand": the grid row-major, options joined by "/". */
    static String layout(String itemId) {
        // A null grid means the item has no crafting-grid recipe, as for the smelting-only iron
        // ingot below.
        ModKnowledgeIndex.GridRecipe grid = INDEX.gridRecipeFor(itemId);
        if (grid == null) return null;
        List<String> cells = new ArrayList<>();
        for (ItemStack[] options : grid.slots()) {
            // An empty option array is a blank cell shown as "-"; a cell with several options
            // lists each item's name.
            cells.add(options.length == 0 ? "-" : String.join("/", Stream.of(options).map(s -> s.getHoverName().getString()).toList()));
        }
        return grid.width() + "x" + grid.height() + " " + String.join(", ", cells)
                + " → " + grid.result().getCount() + " " + grid.result().getHoverName().getString();
    }

    @Test
    void searchRanksCoversAndFoldsPlurals() {
        // More matched words first; then fewer unasked words, then the shorter name.
        assertEquals(List.of("minecraft:iron_ingot", "minecraft:raw_iron", "brassworks:brass_ingot"), ids("iron ingot", false));
        // Redstone Dust is fully named by its id "redstone", Redstone Ore is not: the full match wins over the shorter name.
        assertEquals(List.of("minecraft:redstone", "minecraft:redstone_ore"), ids("redstone", false));
        // The results fit the share of asked words that match: both words of "brass gear" give
        // 1.0, one of two in "brass turbine" gives 0.5, none gives 0.0.
        assertEquals(1.0, INDEX.search("brass gear").coverage());
        assertEquals(0.5, INDEX.search("brass turbine").coverage());
        assertEquals(0.0, INDEX.search("turbine").coverage());
        // Plurals fold both ways: "torches", "pistons" find Torch and Piston, "plank" finds Oak Planks.
        ModKnowledgeIndex.SearchResult plural = INDEX.search("torches or pistons?");
        // "or" and the question mark are gone and both plurals are folded to their singular form.
        assertEquals(List.of("torch", "piston"), plural.tokens());
        assertEquals(2, plural.items().size());
        // Only the first hit is checked, since other items may also match "oak".
        assertEquals(List.of("minecraft:oak_planks"), ids("oak plank", false).subList(0, 1));
    }

    @Test
    void fuzzySearchCorrectsOnlyWhenAsked() {
        // With fuzzy on, "pistn" is corrected in the tokens themselves, not only in the item
        // matches.
        ModKnowledgeIndex.SearchResult typo = INDEX.search("how do I craft a pistn", true);
        assertEquals(List.of("piston"), typo.tokens());
        assertEquals(List.of("minecraft:piston"), ids("pistn", true));
        assertEquals(List.of("minecraft:torch"), ids("tocrh", true), "swapped letters");
        // A three-letter word is left as typed even with fuzzy on.
        assertEquals(List.of("oal"), INDEX.search("oal", true).tokens(), "too short to correct");
        assertEquals(List.of("pistn"), INDEX.search("pistn").tokens(), "not fuzzy: unchanged");
        // Without correction the misspelling matches no item at all.
        assertEquals(List.of(), ids("pistn", false));
    }

    @Test
    void craftingGrids() {
        // Empty corners stay as "-" cells, so the wand's shape is kept in its 2x2 grid.
        assertEquals("2x2 -, Mana Crystal, Stick, - → 1 Apprentice Wand", layout("arcanehollow:apprentice_wand"));
        // Coal/Charcoal is one slot accepting either item; the result count 4 comes from the
        // recipe's output.
        assertEquals("1x2 Coal/Charcoal, Stick → 4 Torch", layout("minecraft:torch"));
        // Shapeless: packed row by row into 2x2 up to 4 ingredients, else 3x3.
        assertEquals("2x2 Iron Ingot, Redstone Dust, Coal, - → 1 Brass Ingot", layout("brassworks:brass_ingot"));
        // Five ingredients are more than four, so the barrel gets 3x3: four logs and the
        // five-option slot fill the first cells, the last four are blank.
        assertEquals("3x3 Oak Log, Oak Log, Oak Log, Oak Log, Barrel/Stick/Coal/Charcoal/Diamond, -, -, -, - → 1 Barrel",
                layout("minecraft:barrel"));
        assertNull(layout("minecraft:iron_ingot"), "smelting only");
    }

    @Test
    void recipeTextDuplicationAndUsage() {
        // The eight plank slots of two kinds are folded into one "8x" line with "or" between the
        // options.
        assertEquals(List.of(new RecipeInfo("crafting", List.of("8x Oak Planks or Spruce Planks"), 1, false)),
                INDEX.recipesFor("minecraft:chest"));
        // Crafting first though read after the smelting; the result among other options is no duplication.
        assertEquals(List.of(new RecipeInfo("crafting", List.of("4x Oak Log", "Barrel or Stick or Coal or 2 others"), 1, false),
                new RecipeInfo("smelting", List.of("Oak Log"), 1, false)), INDEX.recipesFor("minecraft:barrel"));
        // Smelting comes before blasting, in that order.
        assertEquals(List.of("smelting", "blasting"), INDEX.recipesFor("minecraft:iron_ingot").stream().map(RecipeInfo::type).toList());
        // Only the template's first recipe is checked: seven diamonds counted into one line, and a
        // result count of 2.
        assertEquals(new RecipeInfo("crafting", List.of("7x Diamond", "Smithing Template", "Netherrack"), 2, true),
                INDEX.recipesFor("minecraft:netherite_upgrade_smithing_template").get(0));
        // Each recipe counts once however many slots take the item: planks, charcoal, the two barrels.
        assertEquals(4, INDEX.usageOf("minecraft:oak_log"));
        // Piston is an ingredient of no recipe in this world.
        assertEquals(0, INDEX.usageOf("minecraft:piston"));
    }

    @Test
    void craftableFromCountsWhatTheInventoryHolds() {
        // Eight planks cover the chest; four would do for the crafting table; coal and a stick
        // make torches.
        Map<Item, Integer> inv = Map.of(item("minecraft:oak_planks"), 8, item("minecraft:cobblestone"), 7,
                item("minecraft:coal"), 1, item("minecraft:stick"), 1);
        // 7 cobblestone make no furnace (8).
        assertEquals(List.of("Chest", "Crafting Table", "Stick", "Torch"), INDEX.craftableFrom(inv, 10));
        // A limit of 1 keeps only the first of the four names above.
        assertEquals(List.of("Chest"), INDEX.craftableFrom(inv, 1));
        // Three planks of two kinds fill the piston's top row; four would be needed for a table.
        inv = Map.of(item("minecraft:oak_planks"), 1, item("minecraft:spruce_planks"), 2, item("minecraft:cobblestone"), 4,
                item("minecraft:iron_ingot"), 1, item("minecraft:redstone"), 1);
        // One oak and two spruce planks make three, enough for the piston or a stick but not for a
        // crafting table.
        assertEquals(List.of("Piston", "Stick"), INDEX.craftableFrom(inv, 10));
    }

    @Test
    void questionIntents() {
        // The intent must also be found in Lithuanian phrasings.
        for (String q : List.of("Which mods are installed?", "how many mods do I have", "show the mod list", "what's in this modpack",
                "Kokie modai yra?", "Kiek yra modų?", "Parodyk modus")) {
            assertTrue(INDEX.search(q).listMods(), q);
        }
        // Mentioning mods is not enough; these questions do not ask for the list.
        for (String q : List.of("how do I craft a piston?", "which modded ore is best?", "kas yra modulis?")) {
            assertFalse(INDEX.search(q).listMods(), q);
        }
        for (String q : List.of("how do I craft a piston?", "piston recipe", "where do I get diamonds", "kaip pasidaryti stūmoklį?")) {
            assertTrue(INDEX.search(q).wantRecipe(), q);
        }
        // Naming an item without asking how to make it wants no recipe.
        for (String q : List.of("what is a piston?", "minecraft pistons")) {
            assertFalse(INDEX.search(q).wantRecipe(), q);
        }
    }

    @Test
    void questRanking() {
        // Per word: title 3, task item 2, description 1; per item name: task 4, description 1; ties in book order.
        assertEquals(List.of("Smelting Iron", "Moving Parts"), titles(INDEX.searchQuests(List.of("iron"), List.of(), 5)));
        // "crafting" and "Furnace" show the two kinds of query, words and item names; with a limit
        // of 2, only the two best of the planks quests are kept.
        assertEquals(List.of("Benchmark", "Getting Wood"), titles(INDEX.searchQuests(List.of("crafting"), List.of(), 5)));
        assertEquals(List.of("Smelting Iron", "Full Steam Ahead"), titles(INDEX.searchQuests(List.of(), List.of("Furnace"), 5)));
        assertEquals(List.of("Getting Wood", "Benchmark"), titles(INDEX.searchQuests(List.of("planks"), List.of(), 2)));
    }

    static List<String> titles(List<QuestEntry> quests) {
        // Titles alone keep the ranking assertions short.
        return quests.stream().map(QuestEntry::title).toList();
    }

    @Test
    void questBookReader() {
        // The count is the total over all chapters read. In the odd chapter, the bare-string Q2 is
        // ranked before Q1 although it comes later, so the order is by score, not by book order.
        // The title's "&b", the image and page-break lines and the §6 and &r codes do not show in
        // the read text.
        assertEquals(7, INDEX.questCount());
        // The text from lang/en_us.snbt.
        assertEquals(List.of(new QuestEntry("Steam Age", "Full Steam Ahead", "Your first machine Brass gears around a Furnace make a "
                + "Steam Boiler. Feed it coal and it powers Brassworks machines.", List.of("brassworks:steam_boiler"))),
                INDEX.searchQuests(List.of("steam"), List.of(), 5));
        // The odd chapter: quoted and bare strings, typed arrays, suffixed numbers, commas or none; an untitled quest takes its item's name.
        assertEquals(List.of(new QuestEntry("Odd Corner", "Netherrack", "", List.of("minecraft:netherrack")),
                new QuestEntry("Odd Corner", "A \"quoted\" title", "Line one Shiny Diamond", List.of("minecraft:diamond"))),
                INDEX.searchQuests(List.of("diamond", "netherrack"), List.of(), 5));
    }
}
