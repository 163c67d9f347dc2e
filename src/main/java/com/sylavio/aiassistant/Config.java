/*
 * Declares the mod's client config schema. A static initializer builds one ModConfigSpec in four
 * sections (ai, web, answers and appearance), assigns each public value handle while building, and
 * builds SPEC last. AIAssistantMod registers SPEC, and Settings reads, writes and saves these
 * handles. Settings catches any failure, such as reading a value before the file is loaded, so the
 * rest of the mod never touches these handles directly.
 */
package com.sylavio.aiassistant;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue AI_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> API_URL;
    public static final ModConfigSpec.ConfigValue<String> API_KEY;
    public static final ModConfigSpec.ConfigValue<String> MODEL;

    public static final ModConfigSpec.BooleanValue WEB_ENABLED;
    public static final ModConfigSpec.BooleanValue QUESTS_ENABLED;
    public static final ModConfigSpec.BooleanValue PLAYER_CONTEXT;
    public static final ModConfigSpec.ConfigValue<String> ANSWER_LENGTH;
    public static final ModConfigSpec.ConfigValue<String> LANGUAGE;

    public static final ModConfigSpec.ConfigValue<String> THEME;
    public static final ModConfigSpec.ConfigValue<String> ACCENT;
    public static final ModConfigSpec.IntValue BG_DIM;
    public static final ModConfigSpec.IntValue WINDOW_OPACITY;
    public static final ModConfigSpec.BooleanValue TYPEWRITER;
    public static final ModConfigSpec.BooleanValue CRAFT_ANIMATION;

    static {
        // Each push opens a section that nests the following keys, for example ai.enabled, and
        // must be closed by a matching pop before build is called.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("ai");
        AI_ENABLED = b.comment("Enable conversational AI answers. Without an API key the assistant uses offline search.")
                .define("enabled", true);
        // The strings passed to comment are written above the key in the config file, one per
        // line. The default points at an OpenAI-compatible endpoint.
        API_URL = b.comment(
                "OpenAI-compatible endpoint. Set automatically when you paste a key in-game:",
                "  Groq:       https://api.groq.com/openai/v1",
                "  Gemini:     https://generativelanguage.googleapis.com/v1beta/openai",
                "  OpenRouter: https://openrouter.ai/api/v1",
                "  Ollama:     http://127.0.0.1:11434/v1  (needs Ollama installed separately)")
                .define("apiUrl", "https://api.groq.com/openai/v1");
        // The key is stored as plain text in the client config file, as the file comment tells the
        // player.
        API_KEY = b.comment(
                "Your API key — easiest to paste in-game (Settings → API key). Free keys:",
                "  Groq (fastest):  https://console.groq.com/keys      (gsk_…)",
                "  Google Gemini:   https://aistudio.google.com/apikey (AIza…)",
                "  OpenRouter:      https://openrouter.ai/keys         (sk-or-…)",
                "Stored in plain text — clear it before sharing your modpack folder.")
                .define("apiKey", "");
        // The default model id is only a starting value and can be changed in-game through
        // Settings.setModel.
        MODEL = b.comment("Model id. Pick one in-game from Settings → Model.")
                .define("model", "openai/gpt-oss-120b");
        b.pop();

        b.push("web");
        // Reads through Settings.wiki, which returns true if the value cannot be read.
        WEB_ENABLED = b.comment("Look up vanilla item info on the public Minecraft Wiki (minecraft.wiki). No account needed.")
                .define("wikiLookup", true);
        b.pop();

        b.push("answers");
        QUESTS_ENABLED = b.comment("Use the modpack's FTB Quests book as guidance.").define("questBook", true);
        PLAYER_CONTEXT = b.comment("Tell the AI what you hold, look at and carry (so 'what is this?' works).")
                .define("playerContext", true);
        // This is a free string that the spec does not restrict. Settings.answerLength maps
        // anything outside short, balanced or detailed back to balanced.
        ANSWER_LENGTH = b.comment("short, balanced or detailed").define("answerLength", "balanced");
        // Also a free string, so any language name can be saved. Settings.language returns only
        // entries from its LANGUAGES list, and anything else becomes auto.
        LANGUAGE = b.comment("auto (reply in your language) or a language name, e.g. English, Lithuanian")
                .define("language", "auto");
        b.pop();

        b.push("appearance");
        THEME = b.comment("minimal or space").define("theme", "minimal");
        // No check runs here, and Settings.accent returns the stored text as it is.
        ACCENT = b.comment("coral, blue, green, violet or mono").define("accent", "coral");
        // defineInRange makes the spec enforce 0 to 100 for this value, and Settings also clamps
        // it on read and write.
        BG_DIM = b.comment("How much the game behind the window is darkened (0-100).")
                .defineInRange("backgroundDim", 55, 0, 100);
        // This range starts at 40 so the window never becomes fully transparent. Settings clamps
        // to the same bounds.
        WINDOW_OPACITY = b.comment("Window opacity (40-100).").defineInRange("windowOpacity", 92, 40, 100);
        TYPEWRITER = b.comment("Reveal answers with a typewriter effect.").define("typewriter", true);
        CRAFT_ANIMATION = b.comment("Animate crafting grids.").define("craftingAnimation", true);
        b.pop();

        // Must run after every section is popped, and the built spec is the object registered in
        // AIAssistantMod and saved by Settings.save.
        SPEC = b.build();
    }
}
