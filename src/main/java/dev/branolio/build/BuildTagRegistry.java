/*
 * Derives build tags from free-form effect text through case-insensitive substring rules, and can
 * check those rules for empty or blank entries. Every rule with a needle found in the lowered text
 * contributes its tags, in rule order, with duplicates dropped.
 */
package dev.branolio.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class BuildTagRegistry {
    /**
     * rule takes its tags first and its needles after; the order of rules here sets the order of
     * returned tags.
     */
    private static final List<BuildTagRule> EFFECT_RULES = List.of(
        rule(tags("Viral", "DoT"), "viral", "poison"),
        rule(tags("Leech"), "leech"),
        rule(tags("Crit"), "critical", "crit"),
        rule(tags("Sunder"), "sunder"),
        rule(tags("Mark"), "mark"),
        rule(tags("Fork"), "fork"),
        rule(tags("Chain"), "chain"),
        rule(tags("Projectile"), "projectile"),
        rule(tags("Area"), "area")
    );

    private BuildTagRegistry() {
    }

    public static List<String> effectTags(String effectText) {
        ArrayList<String> out = new ArrayList<>();
        // Null text becomes empty, which matches nothing, giving an empty mutable list. For
        // "Poison crit strike" the result is Viral, DoT, Crit.
        String lower = effectText == null ? "" : effectText.toLowerCase(Locale.ROOT);
        for (BuildTagRule rule : EFFECT_RULES) {
            if (rule.matches(lower)) {
                addAll(out, rule.tags);
            }
        }
        return out;
    }

    /**
     * Returns one message per problem found, so an empty list means every rule has needles and
     * tags and none is blank.
     */
    public static List<String> validate() {
        ArrayList<String> errors = new ArrayList<>();
        for (BuildTagRule rule : EFFECT_RULES) {
            if (rule.needles.isEmpty()) {
                errors.add("Build tag rule has no needles.");
            }
            if (rule.tags.isEmpty()) {
                errors.add("Build tag rule has no tags.");
            }
            for (String needle : rule.needles) {
                if (needle == null || needle.isBlank()) {
                    errors.add("Build tag rule contains a blank needle.");
                }
            }
            for (String tag : rule.tags) {
                if (tag == null || tag.isBlank()) {
                    errors.add("Build tag rule contains a blank tag.");
                }
            }
        }
        return errors;
    }

    private static BuildTagRule rule(List<String> tags, String... needles) {
        return new BuildTagRule(Arrays.asList(needles), tags);
    }

    private static List<String> tags(String... tags) {
        return Arrays.asList(tags);
    }

    private static void addAll(List<String> out, List<String> values) {
        for (String value : values) {
            // A linear contains check keeps first-seen order while skipping repeats.
            if (!out.contains(value)) {
                out.add(value);
            }
        }
    }
}
