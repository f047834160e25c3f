/*
 * Filters and lists effect tags taken from ActionGlyphEffectRegistry, comparing them after
 * trimming, stripping leading plus signs and lowercasing. availableTags removes duplicates by that
 * normalized key, keeps the first display form it meets, sorts the tags case-insensitively and
 * returns an unmodifiable list.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ActionGlyphTagFilterService {
    private ActionGlyphTagFilterService() {
    }

    /**
     * A null or blank wanted tag matches every effect text.
     */
    static boolean matches(String effectText, String tag) {
        String wanted = normalize(tag);
        if (wanted.isEmpty()) {
            return true;
        }
        for (String actualTag : ActionGlyphEffectRegistry.tagsFor(effectText)) {
            if (normalize(actualTag).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    static List<String> availableTags(Iterable<String> effectTexts) {
        Map<String, String> tags = new LinkedHashMap<>();
        if (effectTexts != null) {
            for (String effectText : effectTexts) {
                for (String tag : ActionGlyphEffectRegistry.tagsFor(effectText)) {
                    String key = normalize(tag);
                    if (!key.isEmpty()) {
                        // putIfAbsent means " +Burn" and "burn" collapse to one entry, shown as
                        // "Burn".
                        tags.putIfAbsent(key, displayTag(tag));
                    }
                }
            }
        }
        List<String> result = new ArrayList<>(tags.values());
        result.sort(Comparator.comparing(String::toLowerCase));
        return List.copyOf(result);
    }

    /**
     * Leading plus signs are stripped one at a time with a re-trim between them, so " + +Burn "
     * becomes "Burn"; null becomes an empty string.
     */
    static String displayTag(String tag) {
        String result = tag == null ? "" : tag.trim();
        while (result.startsWith("+")) {
            result = result.substring(1).trim();
        }
        return result;
    }

    private static String normalize(String tag) {
        return displayTag(tag).toLowerCase(Locale.ROOT);
    }
}
