package com.sylavio.aiassistant.ai;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Knowledge of the supported cloud providers (Groq, Google Gemini, OpenRouter): which OpenAI-compatible
 * base URL each uses, where their API keys are created, and which models are recommended for each.
 */
public final class Providers {
    private Providers() {}

    public record Provider(String name, String baseUrl, String defaultModel, String keysUrl,
                           boolean smallRateLimits, List<String> recommended) {}

    /** Groq. */
    public static final Provider GROQ = new Provider("Groq",
            "https://api.groq.com/openai/v1", "openai/gpt-oss-120b",
            "https://console.groq.com/keys", true,
            List.of("openai/gpt-oss-120b", "llama-3.3-70b-versatile", "moonshotai/kimi-k2-instruct",
                    "meta-llama/llama-4-scout-17b-16e-instruct", "openai/gpt-oss-20b", "llama-3.1-8b-instant"));

    /** Google Gemini. */
    public static final Provider GEMINI = new Provider("Gemini",
            "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-2.5-flash",
            "https://aistudio.google.com/apikey", false,
            List.of("gemini-2.5-flash", "gemini-2.5-flash-lite", "gemini-2.0-flash", "gemini-2.5-pro"));

    /** OpenRouter — only its ":free" models are offered. */
    public static final Provider OPENROUTER = new Provider("OpenRouter",
            "https://openrouter.ai/api/v1", "meta-llama/llama-3.3-70b-instruct:free",
            "https://openrouter.ai/keys", false,
            List.of("meta-llama/llama-3.3-70b-instruct:free", "openai/gpt-oss-120b:free",
                    "deepseek/deepseek-chat-v3.1:free", "qwen/qwen3-235b-a22b:free"));

    public static final List<Provider> ALL = List.of(GROQ, GEMINI, OPENROUTER);

    /** Guess the provider from a key's prefix — null for keys with no recognizable prefix. */
    public static Provider detect(String key) {
        // These are prefixes only. A key's validity is not checked.
        if (key == null) return null;
        if (key.startsWith("gsk_")) return GROQ;
        if (key.startsWith("AIza")) return GEMINI;
        if (key.startsWith("sk-or-")) return OPENROUTER;
        return null;
    }

    public static Provider forUrl(String url) {
        // Only the host is compared, so a differing path or trailing slash still identifies the
        // provider.
        for (Provider p : ALL) if (sameHost(url, p.baseUrl())) return p;
        return null;
    }

    public static String displayName(String url) {
        Provider p = forUrl(url);
        if (p != null) return p.name();
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        // An unknown host on loopback is labelled Ollama. Any other unknown host is labelled
        // "API".
        return u.contains("127.0.0.1") || u.contains("localhost") ? "Ollama" : "API";
    }

    public static boolean sameHost(String a, String b) {
        try {
            // An address without a scheme has no host and matches nothing. A null or malformed
            // address throws and is treated as no match.
            String ha = URI.create(a.trim()).getHost();
            String hb = URI.create(b.trim()).getHost();
            return ha != null && ha.equalsIgnoreCase(hb);
        } catch (Exception e) {
            return false;
        }
    }

    /** Shortened model id for rendering: last path segment, OpenRouter's ":free" suffix dropped. */
    public static String shortModel(String model) {
        if (model == null) return "";
        String m = model;
        int slash = m.lastIndexOf('/');
        if (slash >= 0) m = m.substring(slash + 1);
        // "meta-llama/llama-3.3-70b-instruct:free" becomes "llama-3.3-70b-instruct".
        if (m.endsWith(":free")) m = m.substring(0, m.length() - ":free".length());
        return m;
    }

    /**
     * Filter a {@code /models} listing down to chat/text-gen entries: drops Whisper/TTS/guard/embedding,
     * image, audio and similar models, non-free OpenRouter models and non-Gemini/Gemma Gemini models.
     * Order: recommended-for-provider first, then alphabetical.
     */
    public static List<String> chatModels(String url, List<String> raw) {
        Provider p = forUrl(url);
        List<String> filtered = new ArrayList<>();
        for (String id : raw) {
            String l = id.toLowerCase(Locale.ROOT);
            // These are substring tests on the lowercased id, so any id containing one of these
            // fragments is dropped.
            if (l.contains("whisper") || l.contains("tts") || l.contains("guard")
                    || l.contains("embed") || l.contains("orpheus") || l.contains("imagen")
                    || l.contains("veo") || l.contains("aqa") || l.contains("image") || l.contains("audio")
                    || l.contains("transcribe") || l.contains("live") || l.contains("learnlm")) continue;
            if (p == OPENROUTER && !l.endsWith(":free")) continue;   // the free tier only
            if (p == GEMINI && !(l.contains("gemini") || l.contains("gemma"))) continue;
            filtered.add(id);
        }
        Set<String> ordered = new LinkedHashSet<>();
        // Recommended models come first, in the provider's own order, and only if the listing
        // offers them. The LinkedHashSet then drops their repeats from the sorted pass.
        if (p != null) for (String rec : p.recommended()) if (filtered.contains(rec)) ordered.add(rec);
        filtered.stream().sorted().forEach(ordered::add);
        return new ArrayList<>(ordered);
    }

    public static boolean isRecommended(String url, String model) {
        Provider p = forUrl(url);
        return p != null && p.recommended().contains(model);
    }

    /**
     * Map a saved model id onto what a provider's {@code /models} listing actually offers. Exact match
     * wins; otherwise case-insensitive, path-suffix, ":free" or "models/"-prefix matching; otherwise the
     * provider's default, then its recommended list; otherwise the saved model is returned unchanged.
     */
    public static String reconcileModel(String url, String model, List<String> available) {
        // Without a listing nothing can be checked, so the saved model stays.
        if (available == null || available.isEmpty()) return model;
        if (model != null && available.contains(model)) return model;
        if (model != null && !model.isBlank()) {
            String m = model.trim();
            for (String id : available) {
                // The first listed id that matches wins. "llama-3.3-70b-instruct" matches
                // "meta-llama/llama-3.3-70b-instruct", and "models/gemini-2.5-flash" matches
                // "gemini-2.5-flash".
                if (id.equalsIgnoreCase(m) || id.endsWith("/" + m) || id.equals(m + ":free")
                        || id.equalsIgnoreCase(m.startsWith("models/") ? m.substring("models/".length()) : m)) {
                    return id;
                }
            }
        }
        // Fallbacks apply only for a known provider. Otherwise the saved model comes back, even
        // when the listing lacks it.
        Provider p = forUrl(url);
        if (p != null) {
            if (available.contains(p.defaultModel())) return p.defaultModel();
            for (String rec : p.recommended()) if (available.contains(rec)) return rec;
        }
        return model;
    }
}
