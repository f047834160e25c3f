/*
 * Pairs needle strings with tags; matches lowers each needle but not the text, so the caller must
 * pass lowered text, and null or blank text never matches.
 */
package dev.branolio.build;

import java.util.List;
import java.util.Locale;

final class BuildTagRule {
    final List<String> needles;
    final List<String> tags;

    BuildTagRule(List<String> needles, List<String> tags) {
        this.needles = List.copyOf(needles);
        this.tags = List.copyOf(tags);
    }

    boolean matches(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        for (String needle : needles) {
            if (text.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
