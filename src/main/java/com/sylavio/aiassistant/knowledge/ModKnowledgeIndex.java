package com.sylavio.aiassistant.knowledge;

import com.sylavio.aiassistant.AIAssistantMod;
import com.sylavio.aiassistant.Platform;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/**
 * What the assistant knows about the pack: the installed mods, every registered item, the quest
 * book and the recipes of the loaded world. Mods, items and quests are read once in the background;
 * recipes are read on the main thread for each level. Both are published as immutable snapshots.
 */
public final class ModKnowledgeIndex {

    public static final ModKnowledgeIndex INSTANCE = new ModKnowledgeIndex();

    /** An installed mod as the loader describes it. */
    public record ModEntry(String id, String name, String version, String description) {}

    /** A registered item: its id ("minecraft:piston"), display name and the namespace of its id. */
    public record ItemEntry(String id, String name, String modId) {}

    /**
     * A quest-book entry: its chapter's title, its title, its subtitle and description as one
     * line, and the ids of the items its tasks ask for.
     */
    public record QuestEntry(String chapter, String title, String description, List<String> items) {
        public QuestEntry {
            items = List.copyOf(items);
        }
    }

    /**
     * One recipe that makes an item. {@code type} is the recipe type's path ("crafting",
     * "smelting"), {@code ingredients} are readable ("4x Oak Planks"), {@code duplication} means
     * one of the result itself is needed to make it.
     */
    public record RecipeInfo(String type, List<String> ingredients, int resultCount, boolean duplication) {
        public RecipeInfo {
            ingredients = List.copyOf(ingredients);
        }
    }

    /**
     * A search over the index. {@code tokens} are the question's content words, {@code coverage}
     * the share of them the best item matched (0 with no item).
     */
    public record SearchResult(List<ItemEntry> items, List<ModEntry> mods, List<String> tokens,
                               boolean listMods, boolean wantRecipe, double coverage) {
        public SearchResult {
            items = List.copyOf(items);
            mods = List.copyOf(mods);
            tokens = List.copyOf(tokens);
        }

        /** The same result about other items (e.g. the held one). */
        public SearchResult withItems(List<ItemEntry> items) {
            return new SearchResult(items, mods, tokens, listMods, wantRecipe, coverage);
        }
    }

    /**
     * A crafting recipe laid out as a grid: {@code slots} is row-major by {@code width}, each cell
     * the stacks its ingredient accepts (empty for a blank cell).
     */
    public record GridRecipe(int width, int height, ItemStack[][] slots, ItemStack result) {}

    // ------------------------------------------------------------------ snapshots

    /** An item with the word stems its name and id are matched by. */
    private record IndexedItem(ItemEntry entry, Set<String> nameStems, Set<String> idStems, String[] stems) {}

    /** A mod with the stems of its id and of its name's words. */
    private record IndexedMod(ModEntry entry, String idStem, Set<String> stems) {}

    /** A quest with its words and padded lowercase texts for phrase matching. */
    private record IndexedQuest(QuestEntry entry, Set<String> titleStems, Set<String> descStems,
                                Set<String> itemStems, Set<String> itemNames, String titleText, String descText) {}

    /** Everything the background build read; replaced whole, never changed. */
    private record Catalog(List<ModEntry> mods, Map<String, ModEntry> modsById, List<IndexedMod> indexedMods,
                           List<IndexedItem> items, Map<String, ItemEntry> itemsById,
                           Map<String, Integer> vocabulary, Set<String> stems, List<IndexedQuest> quests) {
        static final Catalog EMPTY = new Catalog(List.of(), Map.of(), List.of(), List.of(), Map.of(),
                Map.of(), Set.of(), List.of());
    }

    /** A crafting recipe reduced to what paying for it takes: the items each slot accepts. */
    private record Craft(String name, List<Set<Item>> slots) {}

    /** The recipes of one level; replaced whole, never changed. */
    private record Recipes(WeakReference<Level> level, Map<String, List<RecipeInfo>> byResult,
                           Map<String, Integer> usage, Map<String, GridRecipe> grids, List<Craft> crafts) {
        static final Recipes NONE = new Recipes(new WeakReference<>(null), Map.of(), Map.of(), Map.of(), List.of());
    }

    /** Null until the background build has finished. */
    private volatile Catalog catalog;
    private volatile Recipes recipes = Recipes.NONE;
    /** The latest background build; guarded by {@code lock}. */
    private CompletableFuture<Void> build;
    private final Object lock = new Object();

    private ModKnowledgeIndex() {}

    // ---------------------------------------------------------------- building

    /**
     * Starts a fresh background build of mods, items and quests unless one is running; a call while
     * one runs starts nothing. The index in use stays until the new build replaces it whole.
     * {@code onDone} (may be null) runs on the build thread once that build has finished.
     */
    public void buildAsync(Runnable onDone) {
        CompletableFuture<Void> running;
        synchronized (lock) {
            if (build == null || build.isDone()) {
                build = CompletableFuture.runAsync(this::build, task -> {
                    Thread thread = new Thread(task, "knowledge-index");
                    thread.setDaemon(true);
                    thread.start();
                });
            }
            running = build;
        }
        if (onDone != null) running.whenComplete((v, err) -> onDone.run());
    }

    public boolean isBuilt() {
        return catalog != null;
    }

    private Catalog catalog() {
        Catalog c = catalog;
        return c != null ? c : Catalog.EMPTY;
    }

    private void build() {
        // Each part is read on its own, so one failing source leaves the others usable.
        List<ModEntry> mods = new ArrayList<>();
        try {
            for (ModEntry mod : Platform.installedMods()) {
                if (mod.id() != null) {
                    mods.add(new ModEntry(mod.id(), mod.name() != null ? mod.name() : mod.id(),
                            mod.version() != null ? mod.version() : "",
                            mod.description() != null ? mod.description() : ""));
                }
            }
        } catch (Throwable t) {
            AIAssistantMod.LOGGER.warn("Knowledge index: could not list mods: {}", t.toString());
        }
        mods.sort(Comparator.comparing(ModEntry::name, String.CASE_INSENSITIVE_ORDER));
        Map<String, ModEntry> modsById = new HashMap<>();
        List<IndexedMod> indexedMods = new ArrayList<>();
        for (ModEntry mod : mods) {
            modsById.putIfAbsent(mod.id(), mod);
            indexedMods.add(new IndexedMod(mod, stem(mod.id().toLowerCase(Locale.ROOT)), stemSet(terms(mod.name()))));
        }

        List<IndexedItem> items = new ArrayList<>();
        Map<String, ItemEntry> itemsById = new HashMap<>();
        Map<String, Integer> vocabulary = new HashMap<>();
        Set<String> stems = new HashSet<>();
        try {
            for (Item item : BuiltInRegistries.ITEM) {
                IndexedItem indexed = indexItem(item);
                if (indexed == null || itemsById.containsKey(indexed.entry().id())) continue;
                items.add(indexed);
                itemsById.put(indexed.entry().id(), indexed.entry());
                // The words spelling correction may choose from, counted by how many items use them.
                Set<String> words = new LinkedHashSet<>(terms(indexed.entry().name()));
                words.addAll(terms(pretty(BuiltInRegistries.ITEM.getKey(item).getPath())));
                for (String w : words) vocabulary.merge(w, 1, Integer::sum);
                stems.addAll(List.of(indexed.stems()));
            }
        } catch (Throwable t) {
            AIAssistantMod.LOGGER.warn("Knowledge index: could not list items: {}", t.toString());
        }

        List<IndexedQuest> quests = List.of();
        try {
            quests = readQuests(Platform.gameDir().resolve("config/ftbquests/quests"), itemsById);
        } catch (Throwable t) {
            AIAssistantMod.LOGGER.warn("Knowledge index: could not read the quest book: {}", t.toString());
        }

        catalog = new Catalog(List.copyOf(mods), Map.copyOf(modsById), List.copyOf(indexedMods),
                List.copyOf(items), Map.copyOf(itemsById), Map.copyOf(vocabulary), Set.copyOf(stems),
                List.copyOf(quests));
    }

    private static IndexedItem indexItem(Item item) {
        if (item == Items.AIR) return null;
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        if (key == null) return null;
        String name;
        try {
            name = clean(new ItemStack(item).getHoverName().getString());
        } catch (Throwable t) {
            name = ""; // a mod whose name lookup fails still gets its item listed
        }
        if (name.isBlank()) name = pretty(key.getPath());
        Set<String> nameStems = stemSet(terms(name));
        Set<String> idStems = stemSet(terms(pretty(key.getPath())));
        Set<String> all = new LinkedHashSet<>(nameStems);
        all.addAll(idStems);
        return new IndexedItem(new ItemEntry(key.toString(), name, key.getNamespace()),
                nameStems, idStems, all.toArray(new String[0]));
    }

    /**
     * Reads the recipes of the loaded level, once per level (main thread). A read that found no
     * recipes does not count, since a server sends them after the player joins.
     */
    public void ensureRecipes() {
        Level level = Minecraft.getInstance().level;
        if (level == null) return;
        Recipes current = recipes;
        if (current.level().get() == level && !current.byResult().isEmpty()) return;
        recipes = readRecipes(level);
    }

    private static Recipes readRecipes(Level level) {
        HolderLookup.Provider registries = level.registryAccess();
        Map<String, List<RecipeInfo>> byResult = new HashMap<>();
        Map<String, Integer> usage = new HashMap<>();
        Map<String, GridRecipe> grids = new HashMap<>();
        List<Craft> crafts = new ArrayList<>();
        for (Platform.RecipeRef ref : Platform.recipes(level)) {
            try {
                readRecipe(ref.recipe(), registries, byResult, usage, grids, crafts);
            } catch (Throwable t) {
                // A broken modded recipe is skipped rather than losing all the others.
            }
        }
        Map<String, List<RecipeInfo>> sorted = new HashMap<>();
        for (Map.Entry<String, List<RecipeInfo>> e : byResult.entrySet()) {
            List<RecipeInfo> list = new ArrayList<>(e.getValue());
            // Crafting recipes first; otherwise the order they were read in.
            list.sort(Comparator.comparingInt(r -> "crafting".equals(r.type()) ? 0 : 1));
            sorted.put(e.getKey(), List.copyOf(list));
        }
        return new Recipes(new WeakReference<>(level), Map.copyOf(sorted), Map.copyOf(usage),
                Map.copyOf(grids), List.copyOf(crafts));
    }

    private static void readRecipe(Recipe<?> recipe, HolderLookup.Provider registries,
                                   Map<String, List<RecipeInfo>> byResult, Map<String, Integer> usage,
                                   Map<String, GridRecipe> grids, List<Craft> crafts) {
        List<Ingredient> ingredients = recipe.getIngredients();

        // Usage: each item any ingredient accepts counts once for this recipe.
        Set<String> used = new HashSet<>();
        for (Ingredient ingredient : ingredients) {
            for (ItemStack stack : options(ingredient)) used.add(idOf(stack.getItem()));
        }
        for (String id : used) usage.merge(id, 1, Integer::sum);

        ItemStack result = recipe.getResultItem(registries);
        if (result == null || result.isEmpty()) return; // special recipes compute their result
        String resultId = idOf(result.getItem());
        String type = typeOf(recipe);

        Map<String, Integer> counted = new LinkedHashMap<>();
        boolean duplication = false;
        List<Set<Item>> slots = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            ItemStack[] stacks = options(ingredient);
            if (stacks.length == 0) continue; // a blank cell of a shaped recipe
            counted.merge(optionsText(stacks), 1, Integer::sum);
            Set<Item> accepted = new HashSet<>();
            for (ItemStack stack : stacks) accepted.add(stack.getItem());
            slots.add(accepted);
            // Only an ingredient that accepts nothing but the result forces a copy to exist first.
            if (accepted.size() == 1 && accepted.contains(result.getItem())) duplication = true;
        }
        List<String> texts = new ArrayList<>();
        counted.forEach((text, n) -> texts.add(n > 1 ? n + "x " + text : text));
        byResult.computeIfAbsent(resultId, k -> new ArrayList<>())
                .add(new RecipeInfo(type, texts, result.getCount(), duplication));

        if ("crafting".equals(type) && !slots.isEmpty()) {
            GridRecipe grid = grid(recipe, result);
            if (grid != null) grids.putIfAbsent(resultId, grid);
            crafts.add(new Craft(clean(result.getHoverName().getString()), List.copyOf(slots)));
        }
    }

    /** Shaped recipes keep their own size; shapeless ones are packed row by row into 2x2 or 3x3. */
    private static GridRecipe grid(Recipe<?> recipe, ItemStack result) {
        List<Ingredient> ingredients = recipe.getIngredients();
        if (recipe instanceof ShapedRecipe shaped) {
            int width = shaped.getWidth();
            int height = shaped.getHeight();
            if (width < 1 || height < 1 || width > 3 || height > 3 || ingredients.size() != width * height) {
                return null;
            }
            ItemStack[][] slots = new ItemStack[width * height][];
            for (int i = 0; i < slots.length; i++) slots[i] = options(ingredients.get(i));
            return new GridRecipe(width, height, slots, result);
        }
        if (recipe instanceof ShapelessRecipe) {
            List<ItemStack[]> filled = new ArrayList<>();
            for (Ingredient ingredient : ingredients) {
                ItemStack[] stacks = options(ingredient);
                if (stacks.length > 0) filled.add(stacks);
            }
            if (filled.isEmpty() || filled.size() > 9) return null;
            int size = filled.size() <= 4 ? 2 : 3;
            ItemStack[][] slots = new ItemStack[size * size][];
            for (int i = 0; i < slots.length; i++) slots[i] = i < filled.size() ? filled.get(i) : new ItemStack[0];
            return new GridRecipe(size, size, slots, result);
        }
        return null; // other crafting recipes have a layout of their own
    }

    private static ItemStack[] options(Ingredient ingredient) {
        if (ingredient == null || ingredient.isEmpty()) return new ItemStack[0];
        ItemStack[] stacks = ingredient.getItems();
        return stacks != null ? stacks : new ItemStack[0];
    }

    /** "Oak Planks", or "Oak Planks or Spruce Planks or Birch Planks or 8 others" for many options. */
    private static String optionsText(ItemStack[] stacks) {
        Set<String> names = new LinkedHashSet<>();
        for (ItemStack stack : stacks) names.add(clean(stack.getHoverName().getString()));
        List<String> list = new ArrayList<>(names);
        if (list.size() <= 3) return String.join(" or ", list);
        return String.join(" or ", list.subList(0, 3)) + " or " + (list.size() - 3) + " others";
    }

    private static String typeOf(Recipe<?> recipe) {
        ResourceLocation key = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        return key != null ? key.getPath() : "recipe";
    }

    private static String idOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    // ---------------------------------------------------------------- lookups

    public ItemEntry itemById(String id) {
        return id == null ? null : catalog().itemsById().get(id);
    }

    public ModEntry mod(String modId) {
        return modId == null ? null : catalog().modsById().get(modId);
    }

    /** Every installed mod, loader entries included, sorted by name. */
    public List<ModEntry> allMods() {
        return catalog().mods();
    }

    public int modCount() {
        return catalog().mods().size();
    }

    public int itemCount() {
        return catalog().items().size();
    }

    public int questCount() {
        return catalog().quests().size();
    }

    /** The item's recipes, crafting first; empty before a world's recipes were read. */
    public List<RecipeInfo> recipesFor(String itemId) {
        return itemId == null ? List.of() : recipes.byResult().getOrDefault(itemId, List.of());
    }

    /** How many recipes accept the item as an ingredient. */
    public int usageOf(String itemId) {
        return itemId == null ? 0 : recipes.usage().getOrDefault(itemId, 0);
    }

    /** The item's first crafting recipe that can be drawn as a grid, or null. */
    public GridRecipe gridRecipeFor(String itemId) {
        return itemId == null ? null : recipes.grids().get(itemId);
    }

    /**
     * Names of the items whose crafting recipes the inventory's counts can pay for, sorted by name,
     * at most {@code limit}.
     */
    public List<String> craftableFrom(Map<Item, Integer> inventory, int limit) {
        if (inventory == null || inventory.isEmpty() || limit <= 0) return List.of();
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Craft craft : recipes.crafts()) {
            if (!names.contains(craft.name()) && canPay(craft.slots(), inventory)) names.add(craft.name());
        }
        return names.stream().limit(limit).toList();
    }

    /** Steps the slot assignment may try before a recipe counts as unpayable. */
    private static final int PAY_STEPS = 2000;

    private static boolean canPay(List<Set<Item>> slots, Map<Item, Integer> inventory) {
        List<List<Item>> choices = new ArrayList<>();
        for (Set<Item> slot : slots) {
            List<Item> held = new ArrayList<>();
            for (Item item : slot) {
                Integer n = inventory.get(item);
                if (n != null && n > 0) held.add(item);
            }
            if (held.isEmpty()) return false;
            choices.add(held);
        }
        // The most constrained slots are filled first.
        choices.sort(Comparator.comparingInt(List::size));
        return assign(choices, 0, new HashMap<>(inventory), new int[]{PAY_STEPS});
    }

    /** Gives slot {@code i} and the ones after it one item each, backtracking when counts run out. */
    private static boolean assign(List<List<Item>> choices, int i, Map<Item, Integer> left, int[] steps) {
        if (i == choices.size()) return true;
        if (--steps[0] < 0) return false;
        List<Item> options = new ArrayList<>(choices.get(i));
        // The option with the most left is tried first.
        options.sort(Comparator.comparingInt((Item item) -> left.getOrDefault(item, 0)).reversed());
        for (Item item : options) {
            int n = left.getOrDefault(item, 0);
            if (n <= 0) continue;
            left.put(item, n - 1);
            boolean paid = assign(choices, i + 1, left, steps);
            left.put(item, n);
            if (paid) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- search

    /** Words that carry no subject: question, intent and filler words in English and Lithuanian. */
    private static final Set<String> STOP = Set.copyOf(List.of(
            // English
            "a", "an", "the", "and", "or", "but", "so", "if", "then", "than", "of", "to", "for", "in",
            "on", "at", "by", "with", "without", "from", "into", "about", "as", "up", "out", "off",
            "i", "im", "ive", "me", "my", "mine", "you", "your", "we", "us", "our", "they", "them",
            "their", "he", "him", "his", "she", "her", "it", "its", "is", "are", "am", "was", "were",
            "be", "been", "do", "does", "did", "done", "don", "doesn", "didn", "isn", "can", "cant",
            "could", "should", "would", "will", "shall", "may", "might", "must", "how", "what",
            "whats", "which", "where", "when", "why", "who", "whose", "this", "that", "these", "those",
            "there", "here", "held", "holding", "hold", "hand", "looking", "look", "get", "gets",
            "getting", "got", "obtain", "make", "makes", "making", "made", "craft", "crafts", "crafted",
            "recipe", "recipes", "build", "use", "uses", "used", "using", "need", "needs", "needed",
            "want", "please", "tell", "show", "give", "explain", "find", "some", "any", "all", "much",
            "many", "more", "way", "best", "work", "works", "right", "now", "just", "also", "add",
            "adds", "added", "help", "know", "something", "anything", "not", "no", "thanks", "hi",
            "hello", "hey", "minecraft", "mod", "mods", "modpack", "pack", "modded", "have", "has", "won",
            "inventory",
            // Lithuanian
            "kaip", "kas", "ką", "ka", "koks", "kokia", "kokie", "kokios", "kokį", "kokią", "kuris",
            "kuri", "kurie", "kurį", "kurią", "kur", "kada", "kodėl", "kodel", "kiek", "ar", "ir", "su",
            "be", "iš", "į", "apie", "per", "prie", "už", "uz", "nuo", "po", "iki", "tai", "čia", "cia",
            "jau", "dar", "bet", "kad", "tik", "man", "mano", "aš", "tu", "tau", "tavo", "mes", "jūs",
            "jus", "jis", "ji", "jie", "yra", "bus", "daryti", "padaryti", "pasidaryti", "pagaminti",
            "gaminti", "gauti", "gaunu", "galiu", "gali", "galima", "reikia", "naudoti", "naudojamas",
            "skirtas", "veikia", "rasti", "turiu", "turi", "dabar", "receptas", "receptą", "recepta",
            "receptai", "šitas", "šita", "šitą", "sitas", "sita", "šis", "šį", "tas", "tą", "ta",
            "modai", "modų", "modu", "modus", "modas", "prašau", "prasau", "ačiū", "aciu", "labas",
            "inventorius", "inventoriuje", "inventoriaus"));

    /** Words that name no subject on their own ("what is this block?") but do in a name ("iron block"). */
    private static final Set<String> GENERIC = Set.of("block", "item", "thing", "stuff",
            "daiktas", "daiktą", "daikta", "daiktai", "blokas", "bloką", "bloka", "blokai");

    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{Nd}]+");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern CODES = Pattern.compile("§.|&[0-9a-fk-orA-FK-OR]");

    /** A prefix match ("pick" in "pickaxe") counts this much of a whole-word match. */
    private static final double PREFIX = 0.6;
    private static final int MAX_ITEMS = 10;
    private static final int MAX_MODS = 8;

    public SearchResult search(String question) {
        return search(question, false);
    }

    /**
     * Ranks items and mods against the question's content words. With {@code fuzzy}, a word that
     * matches no name word is replaced by the closest one within a small edit distance.
     */
    public SearchResult search(String question, boolean fuzzy) {
        String q = question == null ? "" : question;
        Catalog c = catalog();
        boolean listMods = isModListQuestion(" " + q.toLowerCase(Locale.ROOT) + " ");
        boolean wantRecipe = asksForRecipe(q);

        List<String> tokens = terms(q);
        // Generic words alone ("this block") leave the question without a subject.
        if (GENERIC.containsAll(tokens)) tokens = List.of();
        if (fuzzy) tokens = corrected(tokens, c);
        List<String> stems = new ArrayList<>(stemSet(tokens));

        List<ItemEntry> items = new ArrayList<>();
        double coverage = 0;
        if (!stems.isEmpty()) {
            List<Ranked> ranked = new ArrayList<>();
            for (IndexedItem item : c.items()) {
                Ranked r = rank(item, stems);
                if (r != null) ranked.add(r);
            }
            ranked.sort(RANKING);
            for (int i = 0; i < Math.min(MAX_ITEMS, ranked.size()); i++) items.add(ranked.get(i).item().entry());
            if (!ranked.isEmpty()) coverage = (double) ranked.get(0).matched() / stems.size();
        }
        return new SearchResult(items, matchMods(c, tokens, stems), tokens, listMods, wantRecipe, coverage);
    }

    /** How one item matched: summed word scores, tokens matched, name fully named, name words not asked for. */
    private record Ranked(IndexedItem item, double score, int matched, boolean full, int extra) {}

    /** Best score first, then a full-name match, then fewest unasked name words, shortest name, id. */
    private static final Comparator<Ranked> RANKING = Comparator.comparingDouble(Ranked::score).reversed()
            .thenComparing(Ranked::full, Comparator.reverseOrder())
            .thenComparingInt(Ranked::extra)
            .thenComparingInt(r -> r.item().entry().name().length())
            .thenComparing(r -> r.item().entry().id());

    private static Ranked rank(IndexedItem item, List<String> stems) {
        double score = 0;
        int matched = 0;
        for (String t : stems) {
            double best = 0;
            for (String w : item.stems()) {
                if (w.equals(t)) {
                    best = 1;
                    break;
                }
                if (t.length() >= 3 && w.startsWith(t)) best = PREFIX;
            }
            if (best > 0) matched++;
            score += best;
        }
        if (matched == 0) return null;
        int extra = 0;
        for (String w : item.nameStems()) if (!stems.contains(w)) extra++;
        boolean full = (!item.nameStems().isEmpty() && extra == 0)
                || (!item.idStems().isEmpty() && stems.containsAll(item.idStems()));
        return new Ranked(item, score, matched, full, extra);
    }

    /** Mods whose id or a name word is among the tokens; most matched words first. */
    private static List<ModEntry> matchMods(Catalog c, List<String> tokens, List<String> stems) {
        if (tokens.isEmpty()) return List.of();
        record Hit(ModEntry mod, int matched, int extra) {}
        List<Hit> hits = new ArrayList<>();
        for (IndexedMod mod : c.indexedMods()) {
            int matched = 0;
            for (String s : stems) if (mod.stems().contains(s) || s.equals(mod.idStem())) matched++;
            if (matched > 0) hits.add(new Hit(mod.entry(), matched, Math.max(0, mod.stems().size() - matched)));
        }
        hits.sort(Comparator.comparingInt(Hit::matched).reversed().thenComparingInt(Hit::extra));
        return hits.stream().limit(MAX_MODS).map(Hit::mod).toList();
    }

    /** Tokens that match no item or mod word, replaced by the nearest item word when one is close. */
    private static List<String> corrected(List<String> tokens, Catalog c) {
        List<String> out = new ArrayList<>();
        for (String token : tokens) {
            String fixed = token;
            if (!known(token, c)) {
                int max = token.length() >= 6 ? 2 : token.length() >= 4 ? 1 : 0;
                int bestDistance = max + 1;
                int bestCount = 0;
                for (Map.Entry<String, Integer> e : c.vocabulary().entrySet()) {
                    String word = e.getKey();
                    int d = distance(token, word, max);
                    // Closest first; among equals the word more names use, then the alphabetically first.
                    if (d < bestDistance || (d == bestDistance && d <= max
                            && (e.getValue() > bestCount || (e.getValue() == bestCount && word.compareTo(fixed) < 0)))) {
                        bestDistance = d;
                        bestCount = e.getValue();
                        fixed = word;
                    }
                }
            }
            if (!out.contains(fixed)) out.add(fixed);
        }
        return out;
    }

    private static boolean known(String token, Catalog c) {
        String s = stem(token);
        if (c.stems().contains(s)) return true;
        for (IndexedMod mod : c.indexedMods()) {
            if (s.equals(mod.idStem()) || mod.stems().contains(s)) return true;
        }
        if (s.length() < 3) return false;
        for (String w : c.stems()) if (w.startsWith(s)) return true;
        return false;
    }

    /** Edit distance with adjacent swaps counted once; anything above {@code max} gives max + 1. */
    private static int distance(String a, String b, int max) {
        if (Math.abs(a.length() - b.length()) > max) return max + 1;
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int rowMin = Integer.MAX_VALUE;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    v = Math.min(v, d[i - 2][j - 2] + 1);
                }
                d[i][j] = v;
                rowMin = Math.min(rowMin, v);
            }
            if (rowMin > max) return max + 1;
        }
        return Math.min(d[a.length()][b.length()], max + 1);
    }

    /** Phrases that ask for the pack's mod list; {@code padded} is lowercase with a space at each end. */
    private static final String[] MOD_LIST = {
            "which mods", "what mods", "how many mods", "mod list", "modlist", "list of mods", "list the mods",
            "list mods", "installed mods", "mods installed", "mods are installed", "mods do i have", "mods in this",
            "all mods", "all the mods", "modpack", "mod pack",
            " modai", " modų ", " modu ", " modus "};

    public static boolean isModListQuestion(String padded) {
        String words = padded(padded); // punctuation ends a word too: "kiek yra modų?"
        for (String phrase : MOD_LIST) {
            if (words.contains(phrase)) return true;
        }
        return false;
    }

    /** Does the question ask how to craft, make or get something, or for a recipe? */
    private static boolean asksForRecipe(String question) {
        for (String w : NON_WORD.split(question.toLowerCase(Locale.ROOT))) {
            // Word starts, so "crafting" counts and "minecraft" does not.
            if (w.startsWith("craft") || w.startsWith("recipe") || w.startsWith("recept")
                    || w.startsWith("pasidaryt") || w.startsWith("padaryt") || w.startsWith("pagamin")) {
                return true;
            }
            switch (w) {
                case "make", "makes", "making", "made", "get", "gets", "getting", "obtain", "gauti", "gaut" -> {
                    return true;
                }
                default -> { }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- words

    /**
     * The content words of a text: lowercase, without stop words, numbers and single letters,
     * simple plurals folded ("pistons" -> "piston"), each once.
     */
    private static List<String> terms(String text) {
        List<String> out = new ArrayList<>();
        for (String raw : NON_WORD.split(text.toLowerCase(Locale.ROOT))) {
            if (raw.length() < 2 || DIGITS.matcher(raw).matches() || STOP.contains(raw)) continue;
            String word = singular(raw);
            if (!out.contains(word)) out.add(word);
        }
        return out;
    }

    /** English plural to singular by the common rules: berries, torches, boxes, axes, pistons. */
    private static String singular(String w) {
        if (w.length() <= 3) return w;
        if (w.endsWith("ies") && w.length() > 4) return w.substring(0, w.length() - 3) + "y";
        if (w.endsWith("axes")) return w.substring(0, w.length() - 1);
        if (w.endsWith("ches") || w.endsWith("shes") || w.endsWith("sses") || w.endsWith("xes")) {
            return w.substring(0, w.length() - 2);
        }
        if (w.endsWith("s") && !w.endsWith("ss") && !w.endsWith("us") && !w.endsWith("is")) {
            return w.substring(0, w.length() - 1);
        }
        return w;
    }

    /**
     * The form words are compared in, so that singular and plural spellings meet: "cookie" and
     * "cookies" give "cook", "stone" and "stones" give "ston". Stems keep at least three letters.
     */
    private static String stem(String w) {
        String s = w;
        if (s.endsWith("ies") && s.length() - 3 >= 3) s = s.substring(0, s.length() - 3);
        else if (s.endsWith("es") && s.length() - 2 >= 3) s = s.substring(0, s.length() - 2);
        else if (s.endsWith("s") && !s.endsWith("ss") && !s.endsWith("us") && !s.endsWith("is") && s.length() - 1 >= 3) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith("ie") && s.length() - 2 >= 3) s = s.substring(0, s.length() - 2);
        else if ((s.endsWith("e") || s.endsWith("y")) && s.length() - 1 >= 3) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static Set<String> stemSet(List<String> words) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : words) out.add(stem(w));
        return out;
    }

    /** Text with § formatting codes and & colour codes removed. */
    private static String clean(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("").trim();
    }

    /** "oak_planks" -> "oak planks". */
    private static String pretty(String path) {
        return path.replace('_', ' ');
    }

    /** Lowercase words separated by single spaces, padded at both ends, for whole-word phrase tests. */
    private static String padded(String text) {
        return " " + NON_WORD.matcher(text.toLowerCase(Locale.ROOT)).replaceAll(" ").trim() + " ";
    }

    // ---------------------------------------------------------------- quests

    /**
     * Quests ranked by where the tokens and item names occur: per token title 3, task item 2,
     * description 1; per item name a task for that item 4, title 3, description 1. Ties keep book
     * order; quests matching nothing are left out.
     */
    public List<QuestEntry> searchQuests(List<String> tokens, List<String> nearItemNames, int limit) {
        List<IndexedQuest> quests = catalog().quests();
        if (limit <= 0 || quests.isEmpty()) return List.of();
        Set<String> stems = stemSet(tokens == null ? List.of() : tokens);
        List<String> names = new ArrayList<>();
        if (nearItemNames != null) {
            for (String name : nearItemNames) {
                String p = padded(clean(name));
                if (!p.isBlank() && !names.contains(p)) names.add(p);
            }
        }
        if (stems.isEmpty() && names.isEmpty()) return List.of();

        record Hit(QuestEntry quest, int score, int order) {}
        List<Hit> hits = new ArrayList<>();
        for (int i = 0; i < quests.size(); i++) {
            IndexedQuest q = quests.get(i);
            int score = 0;
            for (String s : stems) {
                if (q.titleStems().contains(s)) score += 3;
                else if (q.itemStems().contains(s)) score += 2;
                else if (q.descStems().contains(s)) score += 1;
            }
            for (String name : names) {
                if (q.itemNames().contains(name)) score += 4;
                else if (q.titleText().contains(name)) score += 3;
                else if (q.descText().contains(name)) score += 1;
            }
            if (score > 0) hits.add(new Hit(q.entry(), score, i));
        }
        hits.sort(Comparator.comparingInt(Hit::score).reversed().thenComparingInt(Hit::order));
        return hits.stream().limit(limit).map(Hit::quest).toList();
    }

    /**
     * Reads the FTB Quests book: chapters from {@code chapters/*.snbt} (in file-name order) with
     * their text either in the files themselves or, in newer versions, in {@code lang/en_us.snbt}.
     */
    private static List<IndexedQuest> readQuests(Path dir, Map<String, ItemEntry> itemsById) throws IOException {
        Path chapters = dir.resolve("chapters");
        if (!Files.isDirectory(chapters)) return List.of();

        Map<String, Object> lang = Map.of();
        Path langFile = dir.resolve("lang").resolve("en_us.snbt");
        if (Files.isRegularFile(langFile)) {
            try {
                if (Snbt.parse(Files.readString(langFile, StandardCharsets.UTF_8)) instanceof Map<?, ?> map) {
                    lang = asStringMap(map);
                }
            } catch (Exception e) {
                AIAssistantMod.LOGGER.warn("Knowledge index: could not read {}: {}", langFile, e.toString());
            }
        }

        List<Path> files;
        try (Stream<Path> list = Files.list(chapters)) {
            files = list.filter(p -> p.getFileName().toString().endsWith(".snbt") && Files.isRegularFile(p))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();
        }
        List<IndexedQuest> out = new ArrayList<>();
        for (Path file : files) {
            try {
                Object root = Snbt.parse(Files.readString(file, StandardCharsets.UTF_8));
                if (root instanceof Map<?, ?> map) readChapter(asStringMap(map), file, lang, itemsById, out);
            } catch (Exception e) {
                AIAssistantMod.LOGGER.warn("Knowledge index: could not read {}: {}", file, e.toString());
            }
        }
        return out;
    }

    private static void readChapter(Map<String, Object> chapter, Path file, Map<String, Object> lang,
                                    Map<String, ItemEntry> itemsById, List<IndexedQuest> out) {
        String fileName = file.getFileName().toString();
        String id = scalar(chapter.get("id"));
        String title = text(lang.get("chapter." + id + ".title"));
        if (title.isEmpty()) title = text(chapter.get("title"));
        if (title.isEmpty()) title = pretty(fileName.substring(0, fileName.length() - ".snbt".length()));

        if (!(chapter.get("quests") instanceof List<?> quests)) return;
        for (Object o : quests) {
            if (!(o instanceof Map<?, ?> m)) continue;
            Map<String, Object> quest = asStringMap(m);
            String qid = scalar(quest.get("id"));

            List<String> itemIds = new ArrayList<>();
            if (quest.get("tasks") instanceof List<?> tasks) {
                for (Object t : tasks) {
                    if (t instanceof Map<?, ?> task) {
                        String itemId = taskItem(asStringMap(task).get("item"));
                        if (itemId != null && !itemIds.contains(itemId)) itemIds.add(itemId);
                    }
                }
            }
            List<String> itemNames = new ArrayList<>();
            for (String itemId : itemIds) {
                ItemEntry entry = itemsById.get(itemId);
                ResourceLocation rl = ResourceLocation.tryParse(itemId);
                itemNames.add(entry != null ? entry.name() : pretty(rl != null ? rl.getPath() : itemId));
            }

            String questTitle = text(lang.get("quest." + qid + ".title"));
            if (questTitle.isEmpty()) questTitle = text(quest.get("title"));
            String subtitle = text(lang.get("quest." + qid + ".quest_subtitle"));
            if (subtitle.isEmpty()) subtitle = text(quest.get("subtitle"));
            String description = text(lang.get("quest." + qid + ".quest_desc"));
            if (description.isEmpty()) description = text(quest.get("description"));
            String full = subtitle.isEmpty() ? description
                    : description.isEmpty() ? subtitle : subtitle + " " + description;

            // An untitled quest is named after its first task item, as the quest book shows it.
            if (questTitle.isEmpty() && !itemNames.isEmpty()) questTitle = itemNames.get(0);
            if (questTitle.isEmpty() && full.isEmpty()) continue;
            if (questTitle.isEmpty()) questTitle = "Quest";

            Set<String> itemStems = new HashSet<>();
            Set<String> namesPadded = new HashSet<>();
            for (int i = 0; i < itemIds.size(); i++) {
                itemStems.addAll(stemSet(terms(itemNames.get(i))));
                ResourceLocation rl = ResourceLocation.tryParse(itemIds.get(i));
                if (rl != null) itemStems.addAll(stemSet(terms(pretty(rl.getPath()))));
                namesPadded.add(padded(itemNames.get(i)));
            }
            QuestEntry entry = new QuestEntry(title, questTitle, full, itemIds);
            out.add(new IndexedQuest(entry, stemSet(terms(questTitle)), stemSet(terms(full)),
                    Set.copyOf(itemStems), Set.copyOf(namesPadded), padded(questTitle), padded(full)));
        }
    }

    /** A task's item: {@code item: "id"} or {@code item: { id: "id", ... }}. */
    private static String taskItem(Object item) {
        if (item instanceof Map<?, ?> map) item = map.get("id");
        String id = item instanceof String s ? s.trim() : null;
        return id == null || id.isEmpty() ? null : id;
    }

    /** A string, or lines of strings joined with spaces, without formatting codes and image/page-break lines. */
    private static String text(Object value) {
        List<String> lines = new ArrayList<>();
        if (value instanceof String s) {
            lines.add(s);
        } else if (value instanceof List<?> list) {
            for (Object o : list) if (o instanceof String s) lines.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            String t = clean(line);
            if (t.isEmpty() || t.startsWith("{image:") || t.startsWith("{@")) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(t.replace('\n', ' '));
        }
        return sb.toString();
    }

    private static String scalar(Object value) {
        return value == null ? "" : value.toString();
    }

    private static Map<String, Object> asStringMap(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }

    /**
     * A small reader for the SNBT that FTB Quests writes: compounds, lists (typed arrays such as
     * {@code [I; 1, 2]} too), quoted or bare strings, numbers with b/s/L/f/d suffixes and booleans.
     * Commas between entries are optional; newlines separate them as well.
     */
    private static final class Snbt {
        private static final Pattern NUMBER =
                Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)([bBsSlLfFdD]?)");

        private final String s;
        private int pos;

        private Snbt(String s) {
            this.s = s;
        }

        /** A Map for a compound, a List for a list, or a String, Long, Double or Boolean. */
        static Object parse(String text) {
            Snbt reader = new Snbt(text.startsWith("\uFEFF") ? text.substring(1) : text);
            Object value = reader.value();
            reader.skip();
            if (reader.pos < reader.s.length()) throw reader.error("text after the value");
            return value;
        }

        private Object value() {
            skip();
            if (pos >= s.length()) throw error("value expected");
            char c = s.charAt(pos);
            if (c == '{') return compound();
            if (c == '[') return list();
            if (c == '"' || c == '\'') return quoted();
            return bareValue(bare(false));
        }

        private Map<String, Object> compound() {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (true) {
                skip();
                if (pos >= s.length()) throw error("'}' expected");
                char c = s.charAt(pos);
                if (c == '}') {
                    pos++;
                    return map;
                }
                String key = c == '"' || c == '\'' ? quoted() : bare(true);
                while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
                if (pos >= s.length() || s.charAt(pos) != ':') throw error("':' expected");
                pos++;
                map.put(key, value());
            }
        }

        private List<Object> list() {
            pos++;
            List<Object> list = new ArrayList<>();
            skip();
            // Typed arrays: [B; ...], [I; ...], [L; ...]
            if (pos + 1 < s.length() && "BILbil".indexOf(s.charAt(pos)) >= 0 && s.charAt(pos + 1) == ';') pos += 2;
            while (true) {
                skip();
                if (pos >= s.length()) throw error("']' expected");
                if (s.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                list.add(value());
            }
        }

        private String quoted() {
            char quote = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == quote) return sb.toString();
                if (c != '\\' || pos >= s.length()) {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> sb.append(e);
                }
            }
            throw error("unclosed string");
        }

        /** An unquoted word; a key also ends at ':'. */
        private String bare(boolean key) {
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c) || c == ',' || c == '{' || c == '}' || c == '[' || c == ']'
                        || c == '"' || c == '\'' || (key && c == ':')) {
                    break;
                }
                pos++;
            }
            if (pos == start) throw error("unexpected '" + s.charAt(pos) + "'");
            return s.substring(start, pos);
        }

        private static Object bareValue(String word) {
            if (word.equals("true")) return Boolean.TRUE;
            if (word.equals("false")) return Boolean.FALSE;
            Matcher m = NUMBER.matcher(word);
            if (m.matches()) {
                String digits = m.group(1);
                String suffix = m.group(2).toLowerCase(Locale.ROOT);
                try {
                    if (suffix.equals("f") || suffix.equals("d") || digits.contains(".")
                            || digits.contains("e") || digits.contains("E")) {
                        return Double.parseDouble(digits);
                    }
                    return Long.parseLong(digits);
                } catch (NumberFormatException ignored) {
                    // too long for a number: kept as the text it is
                }
            }
            return word;
        }

        /** Whitespace and the optional commas between entries. */
        private void skip() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("SNBT: " + message + " at " + pos);
        }
    }
}
