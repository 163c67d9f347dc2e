/*
 * Builds the system prompt for each question: a fixed block of style and data-usage rules,
 * followed by a PACK DATA section that packData assembles from the search result, the player
 * snapshot, tooltips and wiki text. packData adds sections in a fixed order: game summary, player
 * and notes, matching items, the craftable list, quests, wiki, relevant mods and the full mod
 * list. Each optional section checks the builder length against the budget before it starts, so
 * earlier sections take priority over later ones. The check comes before appending, so the result
 * can run somewhat past the budget. budget picks that character limit from the provider and a
 * compact flag, and Query carries the search result plus the intent flags that switch sections on.
 */
package com.sylavio.aiassistant.ai;

import com.sylavio.aiassistant.Platform;
import com.sylavio.aiassistant.Settings;
import com.sylavio.aiassistant.ai.Providers.Provider;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex.ItemEntry;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex.ModEntry;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex.QuestEntry;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex.RecipeInfo;
import com.sylavio.aiassistant.knowledge.ModKnowledgeIndex.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the system prompt and the pack data context for each question. The ranking itself lives in
 * ModKnowledgeIndex; this class decides what to include:
 *  - up to three matching items, the best one with up to three recipes, the others with one,
 *  - matching quests with their chapter and a truncated description,
 *  - wiki text, relevant mods and, for mod questions, the installed mod list,
 *  - all within a character budget sized to the provider.
 */
final class ContextBuilder {

    private ContextBuilder() {}

    /** The context budget in characters; smaller for providers with small rate limits. */
    static int budget(String baseUrl, boolean compact) {
        // forUrl can return null for an unrecognised URL, and null counts as not tiny, so unknown
        // endpoints get the larger budgets.
        Provider p = Providers.forUrl(baseUrl);
        boolean tiny = p != null && p.smallRateLimits();
        // For example, a compact request to a small-rate-limit provider gets 2600 characters,
        // while a normal request to any other provider gets 14000.
        if (compact) return tiny ? 2600 : 5_000;
        return tiny ? 6_500 : 14_000;
    }

    static String systemPrompt(Query q, PlayerContext.Snapshot player,
                               Map<String, List<String>> tooltips, String wiki, int budget) {
        // Any setting other than "short" or "detailed" falls through to the roughly 120-word
        // default.
        String length = switch (Settings.answerLength()) {
            case "short" -> "Answer in at most 2-3 sentences.";
            case "detailed" -> "Give thorough answers with numbered steps when useful (up to about 250 words).";
            default -> "Keep answers under about 120 words unless steps are needed.";
        };
        // Only the exact value "auto" mirrors the player's language; any other value is inserted
        // verbatim into the instruction.
        String language = "auto".equals(Settings.language())
                ? "Reply in the same language the player writes in."
                : "Always reply in " + Settings.language() + ".";

        StringBuilder sb = new StringBuilder(2048);
        sb.append("You are AURA, the in-game assistant for this Minecraft modpack. ")
          .append("You live inside the game and help the player with items, recipes, mods, quests and progression.\n\n");

        sb.append("STYLE\n")
          .append("- ").append(length).append('\n')
          .append("- ").append(language).append('\n')
          .append("- Friendly and practical. Short paragraphs, \"- \" bullets for steps, **bold** for item names. ")
          .append("No tables, no code blocks, no emoji.\n\n");

        sb.append("USING THE DATA\n")
          .append("1. PACK DATA below is scanned live from this exact modpack. It is the truth about which items and mods exist and about their recipes.\n")
          .append("2. Only state recipes that appear in PACK DATA. A recipe marked [duplicates itself] needs one of the item already, so the first one must be found or looted.\n")
          .append("3. If PACK DATA says something was not found, it is not in this pack. Say so and suggest something close that is.\n")
          .append("4. QUEST BOOK entries are the pack author's own guidance. Prefer them for \"how do I get\" and progression questions.\n")
          .append("5. WIKI text is authoritative for vanilla mechanics.\n")
          .append("6. You know popular mods well (Create, Mekanism, Applied Energistics 2, Botania, ")
          .append("Ars Nouveau, Farmer's Delight, Twilight Forest, Aether, Tinkers' Construct...). ")
          .append("Use that knowledge for how things work and step-by-step usage, but never claim something exists unless PACK DATA shows it.\n")
          .append("7. PLAYER shows what the player holds and looks at. \"This\" or \"it\" usually means that.\n")
          .append("8. Greetings and small talk need no data. Just reply naturally.\n")
          .append("If you are unsure, say so briefly instead of guessing.\n\n");

        sb.append("PACK DATA\n");
        // The budget applies only to the PACK DATA text; the fixed preamble above it is not
        // counted, so the whole prompt is longer than the budget.
        sb.append(packData(q, player, tooltips, wiki, budget));
        return sb.toString();
    }

    private static String packData(Query q, PlayerContext.Snapshot player,
                                   Map<String, List<String>> tooltips, String wiki, int budget) {
        ModKnowledgeIndex index = ModKnowledgeIndex.INSTANCE;
        ModKnowledgeIndex.SearchResult r = q.result();
        StringBuilder sb = new StringBuilder(1200);

        // Locale.ROOT with %,d groups digits with commas whatever the player's locale, so 12345
        // items prints as "12,345".
        sb.append("Game: Minecraft ").append(Platform.MINECRAFT).append(" (").append(Platform.LOADER)
          .append("), ").append(index.modCount()).append(" mods, ")
          .append(String.format(Locale.ROOT, "%,d", index.itemCount())).append(" items");
        // The quest count appears only under the same setting that later enables the QUEST BOOK
        // section.
        if (Settings.quests() && index.questCount() > 0)
            sb.append(", quest book with ").append(index.questCount()).append(" quests");
        sb.append(".\n");

        // A null player skips this line and, further down, the craftable section as well.
        if (player != null) sb.append(player.describe(q.inventoryIntent())).append('\n');
        if (q.topicName() != null) sb.append("Conversation topic so far: ").append(q.topicName()).append('\n');
        if (q.note() != null) sb.append("NOTE: ").append(q.note()).append('\n');

        List<ItemEntry> items = r.items();
        if (!items.isEmpty()) {
            sb.append("\nMATCHING ITEMS (first = best match; use the others only if clearly relevant):\n");
            // Only the first three results are shown, and the first is labelled BEST.
            for (int i = 0; i < Math.min(3, items.size()); i++) {
                ItemEntry item = items.get(i);
                ModEntry mod = index.mod(item.modId());
                sb.append(i == 0 ? "- BEST: " : "- also: ").append(item.name())
                  .append(" (").append(item.id()).append(") from ")
                  .append(mod != null ? mod.name() : item.modId()).append('\n');
                // Past 60% of the budget, the second and third items keep their name line but lose
                // tooltips, recipes and usage. With a budget of 5000 that threshold is 3000
                // characters. The best item always gets its full details.
                if (i > 0 && sb.length() > budget * 0.6) continue;

                // Items with no tooltip entry add nothing here, because the default is an empty
                // list.
                for (String line : tooltips.getOrDefault(item.id(), List.of()))
                    sb.append("    tooltip: ").append(line).append('\n');

                List<RecipeInfo> recipes = index.recipesFor(item.id());
                // up to three recipes for the best item, one for the others
                int showRecipes = (i == 0) ? 3 : 1;
                for (int j = 0; j < Math.min(showRecipes, recipes.size()); j++) {
                    RecipeInfo rec = recipes.get(j);
                    sb.append("    recipe (").append(rec.type()).append("): ")
                      .append(String.join(", ", rec.ingredients()));
                    // A count is shown only when more than one is produced, so a result count of 4
                    // prints " -> 4x".
                    if (rec.resultCount() > 1) sb.append(" -> ").append(rec.resultCount()).append("x");
                    if (rec.duplication()) sb.append(" [duplicates itself]");
                    sb.append('\n');
                }
                // This note is written only for the best item, only when the search flagged a
                // recipe request, and only when the index has no recipes for it.
                if (i == 0 && r.wantRecipe() && recipes.isEmpty())
                    sb.append("    no recipe registered (loot, mob drop, trade or quest reward)\n");
                int usage = index.usageOf(item.id());
                if (usage > 0)
                    sb.append("    used as an ingredient in ").append(usage).append(" recipes\n");
            }
        } else if (!r.tokens().isEmpty() && !q.inventoryIntent()) {
            // A miss is reported only when the search produced tokens, and never for inventory
            // questions, which get the craftable section instead.
            sb.append("\nITEM SEARCH: no item in this pack matched \"")
              .append(String.join(" ", r.tokens())).append("\".\n");
        }

        if (q.inventoryIntent() && player != null) {
            // Asks the index which crafting-table recipes the current inventory satisfies, passing
            // 15 as the limit argument.
            List<String> craftable = index.craftableFrom(player.inventory(), 15);
            sb.append("\nCRAFTABLE NOW from the player's inventory (crafting table recipes): ")
              .append(craftable.isEmpty() ? "nothing found" : String.join(", ", craftable)).append('\n');
        }

        // Each section from here on checks the length only before it starts, so a section begun at
        // 4990 of a 5000 budget can still append its first entry.
        if (Settings.quests() && sb.length() < budget) {
            List<String> nearItemNames = new ArrayList<>();
            // Passes the names of up to two top items along with the search tokens, and 3 as the
            // last argument.
            for (int i = 0; i < Math.min(2, items.size()); i++) nearItemNames.add(items.get(i).name());
            List<QuestEntry> quests = index.searchQuests(r.tokens(), nearItemNames, 3);
            if (!quests.isEmpty()) {
                sb.append("\nQUEST BOOK (the pack author's guidance):\n");
                for (QuestEntry quest : quests) {
                    // Checked per entry: once the budget is passed, no further quests are added,
                    // but the entry already written stays.
                    if (sb.length() > budget) break;
                    sb.append("- [").append(quest.chapter()).append("] ").append(quest.title());
                    if (!quest.description().isBlank())
                        sb.append(": ").append(truncate(quest.description(), 360));
                    sb.append('\n');
                }
            }
        }

        if (wiki != null && !wiki.isBlank() && sb.length() < budget) {
            // Wiki text is cut to 700 characters plus "...".
            sb.append("\nWIKI: ").append(truncate(wiki, 700)).append('\n');
        }

        List<ModEntry> mods = r.mods();
        if (!mods.isEmpty() && sb.length() < budget) {
            sb.append("\nRELEVANT MODS:\n");
            for (ModEntry mod : mods) {
                if (sb.length() > budget) break;
                sb.append("- ").append(mod.name());
                if (!mod.description().isBlank())
                    sb.append(": ").append(truncate(mod.description().replace('\n', ' '), 160));
                sb.append('\n');
            }
        }

        // exact mod list on request, so "what mods do I have" style questions get a real answer
        if (q.modQuestion() && sb.length() < budget - 400)
            appendModList(sb, index.allMods(), budget);

        return sb.toString();
    }

    /** All installed mods except the loader entries, content mods first and libraries last. */
    private static void appendModList(StringBuilder sb, List<ModEntry> all, int budget) {
        // The four loader and base ids are skipped. Every other mod lands in content or libs
        // according to isLibrary, keeping its original order within its list.
        List<ModEntry> content = new ArrayList<>();
        List<ModEntry> libs = new ArrayList<>();
        for (ModEntry mod : all) {
            String id = mod.id();
            if (id.equals("minecraft") || id.equals("forge") || id.equals("neoforge") || id.equals("fabricloader"))
                continue;
            if (isLibrary(mod)) libs.add(mod);
            else content.add(mod);
        }
        // The header count is all.size(), which still includes the skipped loader entries, so it
        // can exceed the number of names listed.
        sb.append("\nALL INSTALLED MODS (").append(all.size()).append("): ");
        // before is the length right after the header, so "(none)" is added only when no name at
        // all was written.
        int before = sb.length();
        boolean first = true;
        int count = 0;
        List<ModEntry> ordered = new ArrayList<>(content);
        ordered.addAll(libs);
        for (ModEntry mod : ordered) {
            // The budget is checked before each name, so the name that crosses the budget is still
            // written in full and the list stops after it.
            if (sb.length() > budget) break;
            if (!first) sb.append(", ");
            sb.append(mod.name());
            first = false;
            count++;
        }
        // For example, 50 ordered mods with 30 written produce " ... (+20 more)".
        if (count < ordered.size()) sb.append(" ... (+").append(ordered.size() - count).append(" more)");
        if (sb.length() == before) sb.append("(none)");
        sb.append('\n');
    }

    /**
     * Classification is a plain substring test on the lowercased id and name joined by a space. An
     * id such as "examplecore" counts as a library because it contains "core", and " api" only
     * matches "api" at the start of a later word.
     */
    private static boolean isLibrary(ModEntry mod) {
        String n = (mod.id() + " " + mod.name()).toLowerCase(Locale.ROOT);
        return n.contains("lib") || n.contains(" api") || n.endsWith("api") || n.contains("core")
                || n.contains("config") || n.contains("mixin") || n.contains("kotlin")
                || n.contains("architectury") || n.contains("cloth") || n.contains("framework")
                || n.contains("placebo") || n.contains("balm");
    }

    /**
     * Text at or under max is returned unchanged; longer text is cut to max characters plus "...",
     * so max 5 turns "abcdefg" into "abcde...".
     */
    static String truncate(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "...";
    }

    /** A player question with its search result and intent flags. */
    record Query(String question, SearchResult result, String note, String topicName,
                 boolean inventoryIntent, boolean modQuestion) {}
}
