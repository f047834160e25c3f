/*
 * Holds the registry of passive effect phrases and the entry points that normalize effect text,
 * compile it into a CompiledEffectText, and check authored text. Validation normalizes and trims,
 * rejects blank text and flags percent signs not preceded by a number. Unless the text is
 * blueprint text or matches the "Gain +" or "+Start" forms, it then requires at least one registry
 * phrase, and numeric phrases need a digit in their sentence. The same registry array is indexed
 * by every CompiledEffectText, and validatePassiveTokenRegistry checks it for blank and duplicate
 * entries.
 */
package dev.branolio.effects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EffectTextParser {
    /**
     * Phrases are matched as case-sensitive substrings. Numeric entries need a digit in their
     * sentence during validation; freeform ones do not. Each added entry is also indexed by every
     * CompiledEffectText.
     */
    private static final PassiveEffectToken[] KNOWN_PASSIVE_TOKENS = {
            numeric("chance to inflict Mark"),
            numeric("chance to fork once"),
            numeric("chance to chain once"),
            numeric("chance to ricochet once"),
            numeric("chance on damage to Slow"),
            numeric("chance on hit to Sunder"),
            numeric("chance on hit to Slow"),
            numeric("chance on hit to Mark"),
            numeric("chance when hit to negate"),
            numeric("Reduces incoming damage by"),
            numeric("Healing effects from skills restore"),
            numeric("Critical hits deal"),
            numeric("Restores Shape equal to"),
            numeric("of damage dealt leeches as Color"),
            numeric("Viral spreads"),
            numeric("Viral contagion spreads"),
            numeric("Venom spreads"),
            numeric("Venom contagion spreads"),
            numeric("Projectiles last"),
            numeric("Projectiles move"),
            numeric("Skill hits knock enemies back"),
            numeric("Increases max Shape by"),
            numeric("Increases max Color by"),
            numeric("Increases movement speed by"),
            numeric("On hit, gain"),
            numeric("Reduces dash cooldown by"),
            numeric("Increases base damage by"),
            numeric("Increases attack damage by"),
            numeric("Skill hits deal"),
            numeric("Damage-over-time effects deal"),
            numeric("Increases area effect size by"),
            numeric("Duration-based effects last"),
            numeric("Area effects last"),
            numeric("Incoming debuffs last"),
            numeric("Reduces active skill cooldowns by"),
            numeric("Reduces all active skill cooldowns by"),
            numeric("Increases Shape regeneration by"),
            numeric("Shape regeneration ticks restore"),
            numeric("Shape regeneration ticks a"),
            numeric("Regeneration ticks happen"),
            numeric("Increases Color regeneration by"),
            numeric("Color regeneration ticks restore"),
            numeric("Increases critical chance by"),
            numeric("Increases rare gear drop chance by"),
            numeric("Increases all gear drop chance by"),
            numeric("Increases Shield capacity by"),
            numeric("Guard stacks last"),
            numeric("of damage dealt leeches as Shape"),
            numeric("Shape leech effects are"),
            numeric("Shape leech effects happen"),
            numeric("Contact geometry deals"),
            numeric("Contact geometry pushes"),
            numeric("Orbiting facets last"),
            numeric("chance to summon an orbiting facet"),
            freeform("Orbiting facets deal"),
            freeform("Orbiting facet duration is doubled"),
            numeric("Retaliation shards deal"),
            freeform("release retaliation shards"),
            freeform("Retaliation shards inherit"),
            freeform("Projectiles fork 1 additional time"),
            freeform("Projectiles chain 1 additional time"),
            freeform("Projectiles ricochet 1 additional time"),
            numeric("chance for active skills to echo"),
            numeric("Echoed skills are"),
            numeric("Leech ticks have"),
            freeform("Cooldown focus"),
            freeform("Crit focus"),
            freeform("Rare focus"),
            freeform("Improves drop flow"),
            freeform("Regen crit")
    };

    private EffectTextParser() {
    }

    public static CompiledEffectText compile(String text) {
        // Compiled text is normalized but not trimmed, unlike the validation path.
        return new CompiledEffectText(normalizeRulesText(text));
    }

    static PassiveEffectToken[] knownPassiveTokens() {
        // Returns the shared array itself, so callers must not modify it, since validation and
        // indexing both read it.
        return KNOWN_PASSIVE_TOKENS;
    }

    public static EffectTextValidationResult validatePassiveEffect(String text, boolean blueprintText) {
        List<String> errors = new ArrayList<>();
        // A null input normalizes to "" and is reported as blank.
        String normalized = normalizeRulesText(text).trim();
        if (normalized.isBlank()) {
            errors.add("Effect text cannot be blank.");
            return new EffectTextValidationResult(errors);
        }

        // Runs before the early returns, so blueprint and "Gain +" text still get percent checks.
        validatePercentLiterals(normalized, errors);

        if (blueprintText || normalized.startsWith("Gain +") || normalized.equals("+Start")) {
            return new EffectTextValidationResult(errors);
        }

        boolean recognized = false;
        for (PassiveEffectToken token : KNOWN_PASSIVE_TOKENS) {
            // Every matching token is checked, not just the first, so one text can yield several
            // numeric-value errors.
            if (normalized.contains(token.phrase())) {
                recognized = true;
                if (token.requiresNumericValue()
                        && !sentenceContaining(normalized, token.phrase()).chars().anyMatch(Character::isDigit)) {
                    errors.add("Recognized '" + token.phrase() + "' but found no numeric value in that sentence.");
                }
            }
        }

        if (!recognized) {
            errors.add("Effect text does not match a known passive effect pattern. Use the prototype builder or an existing effect phrase.");
        }
        return new EffectTextValidationResult(errors);
    }

    public static EffectTextValidationResult validatePassiveTokenRegistry() {
        List<String> errors = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // add returns false for a repeat, so three copies of a phrase produce two errors.
        for (PassiveEffectToken token : KNOWN_PASSIVE_TOKENS) {
            if (token.phrase() == null || token.phrase().isBlank()) {
                errors.add("Passive effect token phrase cannot be blank.");
            } else if (!seen.add(token.phrase())) {
                errors.add("Duplicate passive effect token: " + token.phrase());
            }
        }
        return new EffectTextValidationResult(errors);
    }

    private static void validatePercentLiterals(String text, List<String> errors) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '%') {
                int start = i - 1;
                // Same backward walk as percentage parsing: "50%" passes, while "%" at the start
                // or "a%" adds one error per offending sign.
                while (start >= 0 && (Character.isDigit(text.charAt(start)) || text.charAt(start) == '.')) {
                    start--;
                }
                if (start == i - 1) {
                    errors.add("Percent signs must be preceded by a number.");
                }
            }
        }
    }

    private static PassiveEffectToken numeric(String phrase) {
        return new PassiveEffectToken(phrase, true);
    }

    private static PassiveEffectToken freeform(String phrase) {
        return new PassiveEffectToken(phrase, false);
    }

    private static String sentenceContaining(String text, String phrase) {
        int index = text.indexOf(phrase);
        if (index < 0) {
            // Falls back to the whole text when the phrase is absent.
            return text;
        }
        // Unlike the decimal-aware split in CompiledEffectText, any period ends the sentence here,
        // so "Projectiles last 1.5 seconds" yields "Projectiles last 1", which still contains a
        // digit.
        int start = Math.max(0, text.lastIndexOf('.', index) + 1);
        int end = text.indexOf('.', index);
        if (end < 0) {
            end = text.length();
        }
        return text.substring(start, end).trim();
    }

    private static String normalizeRulesText(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        // The effective changes turn lowercase "shape" and "color" into "Shape" and "Color", even
        // inside longer words ("colorful" becomes "Colorful"), so registry phrases such as
        // "Increases max Color by" match lowercase text.
        return text.replace("Red", "Red").replace("red", "red")
                .replace("Green", "Green").replace("green", "green")
                .replace("Blue", "Blue").replace("blue", "blue")
                .replace("Yellow", "Yellow").replace("yellow", "yellow")
                .replace("Shape", "Shape").replace("shape", "Shape")
                .replace("Color", "Color").replace("color", "Color");
    }
}
