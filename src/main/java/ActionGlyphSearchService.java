/*
 * Answers glyph search queries by lazily building, once per glyph name, a lower-cased text blob
 * from the registry's tags, semantic summaries and both description forms. A query matches only if
 * each whitespace-separated term appears as a substring of that blob. Blobs are cached for the
 * life of the process.
 */
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Glyph query index built from registry tags, semantic summaries and descriptions. */
final class ActionGlyphSearchService {
    private static final Map<String, String> DOCUMENTS = new ConcurrentHashMap<>();
    private ActionGlyphSearchService() {}
    static boolean matches(String name, String query) {
        if (query == null || query.isBlank()) return true;
        // A blob built once is reused for later queries on that name; registry text changed
        // afterwards is not reflected.
        String document = DOCUMENTS.computeIfAbsent(safe(name), ActionGlyphSearchService::document);
        // Terms are substrings, so "slow ctrl" matches only if "slow" and "ctrl" both occur
        // somewhere, even inside longer words.
        for (String term : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!term.isBlank() && !document.contains(term)) return false;
        return true;
    }
    private static String document(String name) {
        StringBuilder builder = new StringBuilder(name);
        for (String tag : ActionGlyphEffectRegistry.tagsFor(name)) builder.append(' ').append(tag);
        for (String phrase : ActionGlyphEffectRegistry.semanticSummaries(name)) builder.append(' ').append(phrase);
        builder.append(' ').append(ActionGlyphEffectRegistry.description(name, false));
        builder.append(' ').append(ActionGlyphEffectRegistry.description(name, true));
        return builder.toString().toLowerCase(Locale.ROOT);
    }
    private static String safe(String value) { return value == null ? "" : value.trim(); }
}
