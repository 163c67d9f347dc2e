/*
 * Wraps each Config value in static getters and setters that never throw. Each getter catches any
 * Throwable, for example a read before the config is loaded, and returns a fixed fallback instead.
 * String choices are matched against allowed arrays and numbers are clamped. Setters write the
 * value and then call save, which writes the whole spec and logs a warning on failure. The two
 * slider setters take a persist flag, so a caller can update the value repeatedly and save once at
 * the end.
 */
package com.sylavio.aiassistant;

/** Fail-safe accessors for the {@link Config} values. */
public final class Settings {
    /**
     * oneOf matches against these arrays, and the getters return the array's own spelling rather
     * than the stored text.
     */
    public static final String[] LENGTHS = {"short", "balanced", "detailed"};
    public static final String[] THEMES = {"minimal", "space"};
    public static final String[] LANGUAGES = {
            "auto", "English", "Lithuanian", "German", "Spanish", "French", "Polish", "Russian",
            "Portuguese", "Italian", "Dutch", "Chinese", "Japanese"
    };

    private Settings() {}

    public static boolean aiEnabled() {
        try {
            return Config.AI_ENABLED.get();
        } catch (Throwable t) {
            return true;
        }
    }

    public static String apiUrl() {
        try {
            // Trimming drops whitespace around a pasted value, so " abc\n" is returned as "abc".
            return Config.API_URL.get().trim();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String apiKey() {
        try {
            return Config.API_KEY.get().trim();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String model() {
        try {
            return Config.MODEL.get().trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Sets all three values and then saves once. If one set throws, the sets after it are skipped,
     * but save still writes whatever was changed.
     */
    public static void setApi(String url, String key, String model) {
        try {
            Config.API_URL.set(url);
            Config.API_KEY.set(key);
            Config.MODEL.set(model);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static void setApiKey(String key) {
        try {
            Config.API_KEY.set(key);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static void setModel(String model) {
        try {
            Config.MODEL.set(model);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static boolean wiki() {
        try {
            return Config.WEB_ENABLED.get();
        } catch (Throwable t) {
            return true;
        }
    }

    public static void setWiki(boolean value) {
        try {
            Config.WEB_ENABLED.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static boolean quests() {
        try {
            return Config.QUESTS_ENABLED.get();
        } catch (Throwable t) {
            return true;
        }
    }

    public static void setQuests(boolean value) {
        try {
            Config.QUESTS_ENABLED.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static boolean playerContext() {
        try {
            return Config.PLAYER_CONTEXT.get();
        } catch (Throwable t) {
            return true;
        }
    }

    public static void setPlayerContext(boolean value) {
        try {
            Config.PLAYER_CONTEXT.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static String answerLength() {
        try {
            // The stored text is matched without regard to case or surrounding spaces, so
            // "Detailed " gives "detailed" and "long" gives "balanced".
            return oneOf(Config.ANSWER_LENGTH.get(), LENGTHS, "balanced");
        } catch (Throwable t) {
            return "balanced";
        }
    }

    public static void setAnswerLength(String value) {
        try {
            Config.ANSWER_LENGTH.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static String language() {
        try {
            return oneOf(Config.LANGUAGE.get(), LANGUAGES, "auto");
        } catch (Throwable t) {
            return "auto";
        }
    }

    public static void setLanguage(String value) {
        try {
            Config.LANGUAGE.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static String theme() {
        try {
            return oneOf(Config.THEME.get(), THEMES, "minimal");
        } catch (Throwable t) {
            return "minimal";
        }
    }

    public static void setTheme(String value) {
        try {
            Config.THEME.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static String accent() {
        try {
            return Config.ACCENT.get();
        } catch (Throwable t) {
            return "coral";
        }
    }

    public static void setAccent(String value) {
        try {
            Config.ACCENT.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static int backgroundDim() {
        try {
            // Clamps again even though the spec defines a range, so a stored 150 reads as 100.
            return clamp(Config.BG_DIM.get(), 0, 100);
        } catch (Throwable t) {
            return 55;
        }
    }

    /**
     * With persist false the change stays in memory only, until a later save or a persisting
     * setter writes the spec to disk.
     */
    public static void setBackgroundDim(int value, boolean persist) {
        try {
            // The value is clamped before it is stored, so -5 is saved as 0.
            Config.BG_DIM.set(clamp(value, 0, 100));
        } catch (Throwable ignored) {
        }
        if (persist) save();
    }

    public static int windowOpacity() {
        try {
            return clamp(Config.WINDOW_OPACITY.get(), 40, 100);
        } catch (Throwable t) {
            return 92;
        }
    }

    public static void setWindowOpacity(int value, boolean persist) {
        try {
            // Values below the minimum are raised, so 20 is stored as 40.
            Config.WINDOW_OPACITY.set(clamp(value, 40, 100));
        } catch (Throwable ignored) {
        }
        if (persist) save();
    }

    public static boolean typewriter() {
        try {
            return Config.TYPEWRITER.get();
        } catch (Throwable t) {
            return true;
        }
    }

    public static void setTypewriter(boolean value) {
        try {
            Config.TYPEWRITER.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    public static boolean craftingAnimation() {
        try {
            return Config.CRAFT_ANIMATION.get();
        } catch (Throwable t) {
            return true;
        }
    }

    public static void setCraftingAnimation(boolean value) {
        try {
            Config.CRAFT_ANIMATION.set(value);
        } catch (Throwable ignored) {
        }
        save();
    }

    /**
     * Writes every value in SPEC, including those set earlier with persist false. A failure is
     * logged rather than thrown.
     */
    public static void save() {
        try {
            Config.SPEC.save();
        } catch (Throwable t) {
            AIAssistantMod.LOGGER.warn("Could not save AURA settings", t);
        }
    }

    /**
     * Returns fallback for null. Otherwise it trims the value, compares it case-insensitively with
     * each allowed option in order, and returns the first matching option.
     */
    private static String oneOf(String value, String[] allowed, String fallback) {
        if (value == null) return fallback;
        for (String option : allowed) {
            if (option.equalsIgnoreCase(value.trim())) return option;
        }
        return fallback;
    }

    /**
     * A null value counts as min, so clamp(null, 40, 100) gives 40, while clamp(120, 40, 100)
     * gives 100.
     */
    private static int clamp(Integer value, int min, int max) {
        int v = value == null ? min : value;
        return Math.max(min, Math.min(max, v));
    }
}
