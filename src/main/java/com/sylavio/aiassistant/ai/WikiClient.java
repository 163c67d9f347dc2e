/*
 * Looks up a search query on the wiki's MediaWiki API and delivers the intro text of the best page
 * through a future. fetchExtract first checks a process-wide concurrent cache keyed by the
 * lowercased query, and a hit completes at once. A miss runs the request on the common async pool,
 * parses the JSON, and caches either "[Title] extract" or an empty string that marks no result. An
 * exception yields null and caches nothing.
 */
package com.sylavio.aiassistant.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks minecraft.wiki's MediaWiki API for a full-text search and returns the best page's intro text.
 * Cached, off-thread, and silent on any failure (no network, no match).
 */
public final class WikiClient {
    private static final HttpClient HTTP = Http.client(3, true);
    /**
     * The empty string stands for a known miss, because ConcurrentHashMap cannot store null
     * values.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private WikiClient() {}

    /** @return the wiki page extract for the query, or null if nothing useful was found. */
    public static CompletableFuture<String> fetchExtract(String query) {
        // Queries that differ only in case share one cache entry and one result.
        String key = query.toLowerCase();
        String cached = CACHE.get(key);
        // A cached miss comes back as null, the same as a fresh miss.
        if (cached != null) return CompletableFuture.completedFuture(cached.isEmpty() ? null : cached);

        return CompletableFuture.supplyAsync(() -> {
            try {
                // The request asks for the top search hit only, with its lead section as plain
                // text, capped at 600 characters and following redirects.
                String url = "https://minecraft.wiki/api.php?format=json&action=query&generator=search"
                        + "&gsrsearch=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                        + "&gsrlimit=1&prop=extracts&exintro=1&explaintext=1&redirects=1&exchars=600";
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(6))
                        .header("User-Agent", "AURA-MinecraftMod/1.0 (in-game assistant)")
                        .GET().build();
                HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    // A non-200 status is cached as a miss, and nothing in this class clears the
                    // cache.
                    CACHE.put(key, "");
                    return null;
                }
                JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                // A response with no "query" object means the search found nothing.
                if (!root.has("query")) {
                    CACHE.put(key, "");
                    return null;
                }
                // Pages are keyed by page id, and the loop keeps the longest non-empty extract.
                JsonObject pages = root.getAsJsonObject("query").getAsJsonObject("pages");
                String best = null;
                String bestTitle = null;
                for (String id : pages.keySet()) {
                    JsonObject page = pages.getAsJsonObject(id);
                    if (!page.has("extract")) continue;
                    String extract = page.get("extract").getAsString().trim();
                    if (extract.isEmpty()) continue;
                    if (best == null || extract.length() > best.length()) {
                        best = extract;
                        // The query stands in as the title when a page has none.
                        bestTitle = page.has("title") ? page.get("title").getAsString() : query;
                    }
                }
                if (best == null) {
                    CACHE.put(key, "");
                    return null;
                }
                String result = "[" + bestTitle + "] " + best;
                CACHE.put(key, result);
                return result;
            } catch (Exception e) {
                return null;   // best-effort: no cache entry, so a future question can retry
            }
        });
    }
}
