// Stand-in for Minecraft 1.21.1 / NeoForge 21.1 (host program, not rebuilt): the world the runner plays, read from a JSON file.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * The file: {"mods": [{id, name, version, description}], "items": [{id, name, tooltip: [lines], block: bool}],
 * "recipes": {id: recipe in vanilla's JSON shape}, "player": {name, mainhand, offhand, inventory: [{id, count}],
 * target: {block: id} | {entity: name} | null, dimension, biome}}. A stack is {id, count} or just an id.
 * Loading fills ModList and the item registry and reads the recipes; enter() builds the level and the player.
 */
public final class WorldFile {
    private static final BlockPos PLAYER_POS = new BlockPos(0, 64, 0);
    private static final BlockPos TARGET_POS = new BlockPos(0, 64, 2);

    private final JsonObject json;
    private final Map<ResourceLocation, Block> blocks = new HashMap<>();
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    private WorldFile(JsonObject json) {
        this.json = json;
    }

    public static WorldFile load(Path file) throws IOException {
        JsonObject json;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        WorldFile world = new WorldFile(json);
        world.loadMods();
        world.loadItems();
        world.loadRecipes();
        return world;
    }

    public String playerName() {
        return string(player(), "name", "Player");
    }

    public int recipeCount() {
        return recipes.size();
    }

    private void loadMods() {
        List<ModContainer> containers = new ArrayList<>();
        for (JsonElement e : array(json, "mods")) {
            JsonObject m = e.getAsJsonObject();
            String id = m.get("id").getAsString();
            containers.add(new ModContainer(new ModInfo(id, string(m, "name", id),
                    new DefaultArtifactVersion(string(m, "version", "0.0NONE")), string(m, "description", ""))));
        }
        ModList.of(containers);
    }

    private void loadItems() {
        for (JsonElement e : array(json, "items")) {
            JsonObject o = e.getAsJsonObject();
            ResourceLocation id = ResourceLocation.parse(o.get("id").getAsString());
            List<Component> tooltip = new ArrayList<>();
            for (JsonElement line : array(o, "tooltip")) {
                tooltip.add(Component.literal(line.getAsString()));
            }
            Component name = Component.literal(string(o, "name", pretty(id)));
            Item item = Registry.register(BuiltInRegistries.ITEM, id, new Item(name, tooltip));
            if (o.has("block") && o.get("block").getAsBoolean()) {
                blocks.put(id, new Block(name, item));
            }
        }
    }

    /** A recipe that cannot be read is skipped with a message, as the game skips it with a log line. */
    private void loadRecipes() {
        if (!json.has("recipes")) return;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("recipes").entrySet()) {
            try {
                recipes.add(new RecipeHolder<>(ResourceLocation.parse(e.getKey()), recipe(e.getValue().getAsJsonObject())));
            } catch (RuntimeException ex) {
                System.out.println("[host] recipe " + e.getKey() + " skipped: " + ex.getMessage());
            }
        }
    }

    private static Recipe<?> recipe(JsonObject r) {
        String type = ResourceLocation.parse(r.get("type").getAsString()).toString();
        ItemStack result = r.get("result").isJsonPrimitive() ? new ItemStack(item(r.get("result").getAsString()))
                : stack(r.getAsJsonObject("result"));
        switch (type) {
            case "minecraft:crafting_shaped":
                return shaped(r, result);
            case "minecraft:crafting_shapeless":
                NonNullList<Ingredient> ingredients = NonNullList.create();
                for (JsonElement i : array(r, "ingredients")) {
                    ingredients.add(ingredient(i));
                }
                // The ingredient count is not checked, so an empty or overlong list is accepted;
                // vanilla rejects a shapeless recipe with no ingredients or more than nine.
                return new ShapelessRecipe(result, ingredients);
            case "minecraft:smelting":
                return new SmeltingRecipe(ingredient(r.get("ingredient")), result);
            case "minecraft:blasting":
                return new BlastingRecipe(ingredient(r.get("ingredient")), result);
            case "minecraft:smoking":
                return new SmokingRecipe(ingredient(r.get("ingredient")), result);
            case "minecraft:campfire_cooking":
                return new CampfireCookingRecipe(ingredient(r.get("ingredient")), result);
            default:
                throw new IllegalArgumentException("unsupported recipe type " + type);
        }
    }

    /** The pattern is trimmed of empty outer rows and columns, as the game does. */
    private static ShapedRecipe shaped(JsonObject r, ItemStack result) {
        List<String> rows = new ArrayList<>();
        for (JsonElement row : array(r, "pattern")) {
            rows.add(row.getAsString());
        }
        // Unlike the game, this does not check the pattern's size or shape: vanilla rejects
        // patterns of more than three rows or columns and rows of unequal width, while here a
        // short row is padded with spaces when it is read.
        int top = rows.size(), bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int y = 0; y < rows.size(); y++) {
            String row = rows.get(y);
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) != ' ') {
                    top = Math.min(top, y);
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        if (bottom < 0) throw new IllegalArgumentException("empty pattern");
        int width = right - left + 1, height = bottom - top + 1;
        // Key symbols that the pattern never uses are ignored here, whereas vanilla rejects a key
        // that defines unused symbols.
        JsonObject key = r.getAsJsonObject("key");
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String row = rows.get(top + y);
            for (int x = 0; x < width; x++) {
                char c = left + x < row.length() ? row.charAt(left + x) : ' ';
                if (c == ' ') continue;
                if (key == null || !key.has(String.valueOf(c))) {
                    throw new IllegalArgumentException("pattern symbol '" + c + "' is not in the key");
                }
                ingredients.set(y * width + x, ingredient(key.get(String.valueOf(c))));
            }
        }
        return new ShapedRecipe(width, height, ingredients, result);
    }

    /** {"item": id}, or a list of those (any one will do). Tags are not supported: list the items. */
    private static Ingredient ingredient(JsonElement e) {
        if (e == null) throw new IllegalArgumentException("missing ingredient");
        List<ItemStack> options = new ArrayList<>();
        for (JsonElement option : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) {
            JsonObject o = option.getAsJsonObject();
            if (!o.has("item")) throw new IllegalArgumentException("only {\"item\": id} ingredients are supported: " + o);
            options.add(new ItemStack(item(o.get("item").getAsString())));
        }
        return Ingredient.of(options.toArray(ItemStack[]::new));
    }

    private static ItemStack stack(JsonElement e) {
        if (e == null || e.isJsonNull()) return ItemStack.EMPTY;
        if (e.isJsonPrimitive()) return new ItemStack(item(e.getAsString()));
        JsonObject o = e.getAsJsonObject();
        return new ItemStack(item(o.get("id").getAsString()), o.has("count") ? o.get("count").getAsInt() : 1);
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.keySet().contains(rl)) throw new IllegalArgumentException("unknown item " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    /** Joins the world: the level with its recipes, the player with the inventory, and what the crosshair is on. */
    public String enter(Minecraft mc) {
        JsonObject p = player();
        ResourceKey<Level> dimension = ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                ResourceLocation.parse(string(p, "dimension", "minecraft:overworld")));
        Holder<Biome> biome = new Holder.Reference<>(ResourceKey.create(
                ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome")),
                ResourceLocation.parse(string(p, "biome", "minecraft:plains"))));
        RecipeManager recipeManager = new RecipeManager();
        recipeManager.replaceRecipes(recipes);
        ClientLevel level = new ClientLevel(dimension, biome, recipeManager);
        LocalPlayer player = new LocalPlayer(level, mc.getUser(), PLAYER_POS);

        Inventory inventory = player.getInventory();
        inventory.selected = 0;
        inventory.items.set(0, stack(p.get("mainhand")));
        int slot = 1;
        for (JsonElement e : array(p, "inventory")) {
            // Stacks beyond the last inventory slot are dropped silently rather than rejected.
            if (slot < inventory.items.size()) inventory.items.set(slot++, stack(e));
        }
        inventory.offhand.set(0, stack(p.get("offhand")));

        String target = "nothing";
        JsonObject t = p.has("target") && p.get("target").isJsonObject() ? p.getAsJsonObject("target") : new JsonObject();
        if (t.has("block")) {
            ResourceLocation id = ResourceLocation.parse(t.get("block").getAsString());
            Block block = blocks.get(id);
            if (block == null) block = new Block(Component.literal(string(t, "name", pretty(id))), Items.AIR);
            level.setBlock(TARGET_POS, block.defaultBlockState(), 3);
            mc.hitResult = new BlockHitResult(TARGET_POS);
            target = "block " + id;
        } else if (t.has("entity")) {
            mc.hitResult = new EntityHitResult(new Entity(Component.literal(t.get("entity").getAsString()), TARGET_POS));
            target = "entity " + t.get("entity").getAsString();
        } else {
            mc.hitResult = BlockHitResult.miss(TARGET_POS);
        }
        // The player joins by having the level and player set directly on the client, with no
        // server, connection or login step.
        mc.level = level;
        mc.player = player;
        return "in " + dimension.location() + " (" + string(p, "biome", "minecraft:plains") + "), holding "
                + player.getMainHandItem() + ", looking at " + target;
    }

    private JsonObject player() {
        return json.has("player") ? json.getAsJsonObject("player") : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /** "minecraft:oak_log" -> "Oak Log". */
    private static String pretty(ResourceLocation id) {
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("[_/]")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return sb.toString();
    }
}
