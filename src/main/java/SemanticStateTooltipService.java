/*
 * Builds the multi-line hover text for a semantic state command. It starts with a localized
 * description chosen by the "effect" parameter, then a readable trigger line and a current/maximum
 * stack line. After that it adds one line for each configured parameter that is positive or true.
 * Each extra line starts with '\n', and the order of the appends fixes the order of the lines.
 * Parameters are strings parsed through the three parameter helpers, which fall back to defaults.
 * Live numbers such as base damage and state counts come from Context, so the same command can
 * show different text as the player's state changes.
 */
import java.util.Locale;

final class SemanticStateTooltipService {
    private SemanticStateTooltipService() {
    }

    static String tooltip(ActionRuntimeCommand command, Context context){
        // When the command has no "effect" parameter, its componentId picks the description key.
        String effect = command.parameters().getOrDefault("effect", command.componentId);
        // The generic fallback text is passed together with the effect-specific key.
        StringBuilder text = new StringBuilder(Text.t("skill.semantic.state." + effect + ".hover", Text.t("skill.semantic.state.fallback")));
        // A "trigger" parameter overrides the command's own trigger field before readableToken
        // formats it.
        text.append('\n').append(Text.f("skill.semantic.state.trigger", readableToken(command.parameters().getOrDefault("trigger", command.trigger)),new Object[0]));
        appendCurrent(text, command, context);

        double guardDamage = doubleParameter(command, "damagePerGuardStack", 0.0D);
        if (guardDamage > 0.0D) {
            // The prediction scales with the current guard count, and a negative count is clamped
            // to zero. For example, base 40 × 0.5 per stack × 3 guard gives 60.
            double predictedDamage = context.activeSkillBaseDamage()
                    * guardDamage
                    * Math.max(0, context.stateCount("guard"));
            // A "damageLabel" parameter replaces the localized label text.
            String label = command.parameters().getOrDefault(
                    "damageLabel",
                    Text.t("skill.semantic.state.counterDamage"));
            text.append('\n').append(label).append(": ").append((int) Math.round(predictedDamage));
        }

        double standardMitigation = doubleParameter(command, "mitigationPerStack", 0.0D);
        if (standardMitigation > 0.0D) {
            // The result is the per-stack mitigation times the current plating count, shown as a
            // whole percent. For example, 0.04 × 5 plating gives 20.
            text.append('\n').append(Text.f("skill.semantic.state.heldMitigation",
                    Math.round(standardMitigation * context.stateCount("plating") * 100.0D)));
        }

        double detonateDamagePer = doubleParameter(command, "detonateDamagePerStack", 0.0D);
        if (detonateDamagePer > 0.0D) {
            // Only one per-stack increment is added, not one per held stack. For example,
            // detonateDamage 1.5 plus 0.25 gives 1.75, and × base 40 shows 70.
            double multiplier = doubleParameter(command, "detonateDamage", 0.0D) + detonateDamagePer;
            long plating = Math.round(multiplier * context.activeSkillBaseDamage());
            text.append('\n').append(Text.f("skill.semantic.state.sunderBurst", plating));
        }

        int bonus = intParameter(command, "projectileBonusCount", 0);
        // The line appears only when projectileSpend is exactly "plating" and the bonus is
        // positive.
        if (bonus > 0 && "plating".equals(command.parameters().getOrDefault("projectileSpend", ""))) {
            text.append('\n').append(Text.f("skill.semantic.state.projectileSpend", bonus));
        }

        appendPositiveInt(text, command, "radius", "skill.semantic.state.radius");
        appendPositiveInt(text, command, "maxSpend", "skill.semantic.state.spendCap");
        if (booleanParameter(command, "appliesSunder", false)) {
            // sunderDuration defaults to 0 frames, which shows as "0.0".
            text.append('\n').append(Text.f("skill.semantic.state.sunder",
                    seconds(intParameter(command, "sunderDuration", 0)),
                    new Object[0]));
        }
        double slow = doubleParameter(command, "slowStrength", 0.0D);
        if (slow > 0.0D) {
            // The strength becomes a whole percent, and the duration defaults to 150 frames, which
            // shows as "2.5".
            text.append('\n').append(Text.f("skill.semantic.state.slow", Math.round(slow * 100.0D),
                    seconds(intParameter(command, "statusDuration", 150))));
        }
        if (booleanParameter(command, "appliesMark", false)) {
            // The lookup order is markDuration, then statusDuration, then 150 frames.
            int duration = intParameter(command, "markDuration", intParameter(command, "statusDuration", 150));
            text.append('\n').append(Text.f("skill.semantic.state.mark", seconds(duration), new Object[0]));
        }
        if (booleanParameter(command, "appliesViral", false)) {
            text.append('\n').append(Text.f("skill.semantic.state.viral",
                    seconds(intParameter(command, "statusDuration", 120)),
                    new Object[0]));
        }
        if (booleanParameter(command, "appliesStun", false)) {
            text.append('\n').append(Text.f("skill.semantic.state.stun",
                    seconds(intParameter(command, "stunDuration", 0)),
                    new Object[0]));
        }
        if (booleanParameter(command, "grantsGuard", false)) {
            text.append('\n').append(Text.t("skill.semantic.state.grantsGuard"));
        }
        if (booleanParameter(command, "grantsDamageShield", false)) {
            // The default is 0.08, which shows as 8.
            double shield = doubleParameter(command, "shieldPercent", 0.08D);
            text.append('\n').append(Text.f("skill.semantic.state.shield", Math.round(shield * 100.0D)));
        }
        double healPercent = doubleParameter(command, "healPercent", 0.0D);
        if (healPercent > 0.0D) {
            // The value is kept to one decimal. For example, 0.125 shows as 12.5.
            text.append('\n').append(Text.f("skill.semantic.state.heal", oneDecimal(healPercent * 100.0D)));
        }
        double pullStrength = doubleParameter(command, "pullStrength", 0.0D);
        if (pullStrength > 0.0D) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
            text.append('\n').append(Text.f("skill.semantic.state.pull", String.format(Locale.ROOT, "%.2f", pullStrength),
                    new Object[0]));
        }
        double bleed = doubleParameter(command, "bleedDamage", 0.0D);
        if (bleed > 0.0D) {
            // bleedDuration defaults to 180 frames, which shows as "3.0".
            text.append('\n').append(Text.f("skill.semantic.state.bleed", Math.round(bleed * 100.0D),
                    seconds(intParameter(command, "bleedDuration", 180))));
        }
        double dotDamageScale = doubleParameter(command, "dotDamageScale", 1.0D);
        // Only the part above 1.0 is shown. For example, a scale of 1.25 reads as 25.
        if (dotDamageScale > 1.0D) {
            text.append('\n').append(Text.f("skill.semantic.state.dotDamage",
                    Math.round((dotDamageScale - 1.0D) * 100.0D)));
        }
        // A chance of 0.3 shows as 30.
        appendPercent(text, command, "echoChance", "skill.semantic.state.echo", 100.0D);
        // Both key spellings are accepted, and the larger value wins.
        double lifesteal = Math.max(doubleParameter(command, "leechPercent", 0.0D), doubleParameter(command, "leech", 0.0D));
        if (lifesteal > 0.0D) {
            text.append('\n').append(Text.f("skill.semantic.state.leech", oneDecimal(lifesteal * 100.0D)));
        }
        // Like leech, the larger of the two siphon keys is used.
        double energySteal = Math.max(doubleParameter(command, "colorLeechPercent", 0.0D), doubleParameter(command, "colorLeech", 0.0D));
        if (energySteal > 0.0D) {
            text.append('\n').append(Text.f("skill.semantic.state.siphon", oneDecimal(energySteal * 100.0D)));
        }
        return text.toString();
    }

    /**
     * Adds a stack line whose current count depends on the effect. "reservoir" reads the command's
     * own state key, while "plating" and "triggeredHitbox" read the fixed plating and guard
     * states. Any other effect counts as 0.
     */
    private static void appendCurrent(StringBuilder text, ActionRuntimeCommand command, Context context){
        String effect = command.parameters().getOrDefault("effect", "");
        int current = switch (effect) {
            case "reservoir" -> context.stateCount(PlayerSemanticStateService.stateKey(command));
            case "plating" -> context.stateCount("plating");
            case "triggeredHitbox" -> context.stateCount("guard");
            default -> 0;
        };
        // The maximum is the larger of maxStacks and maxActive. When neither is set,
        // triggeredHitbox borrows the guard state's own maximum from Context.
        int maximum = Math.max(intParameter(command, "maxStacks", 0), intParameter(command, "maxActive", 0));
        if (maximum <= 0 && "triggeredHitbox".equals(effect)) {
            maximum = context.stateMaxStacks("guard");
        }
        // With a maximum the line reads "current/max", even at 0. Without one, the line appears
        // only for a positive count.
        if (maximum > 0) {
            text.append('\n').append(Text.f("skill.semantic.state.currentMax",
                    current,
                    maximum));
        } else if (current > 0) {
            text.append('\n').append(Text.f("skill.semantic.state.current", current));
        }
    }

    private static void appendPositiveInt(StringBuilder text, ActionRuntimeCommand command, String key, String translationKey){
        // Missing, unparseable or non-positive values produce no line.
        int value = intParameter(command, key, 0);
        if (value > 0) {
            text.append('\n').append(Text.f(translationKey, value));
        }
    }

    private static void appendPercent(StringBuilder text, ActionRuntimeCommand command, String key, String translationKey, double multiplier){
        // The multiplier turns fractions into displayed units, and the result is rounded to a
        // whole number.
        double value = doubleParameter(command, key, 0.0D);
        if (value > 0.0D) {
            text.append('\n').append(Text.f(translationKey, Math.round(value * multiplier)));
        }
    }

    // Durations are counted in frames at 60 frames per second.
    private static String seconds(int frames){
        // For example, 90 frames formats as "1.5".
        return String.format(Locale.ROOT, "%.1f", frames / 60.0D);
    }

    private static double oneDecimal(double value){
        // Half-up rounding to tenths turns 12.345 into 12.3.
        return Math.round(value * 10.0D) / 10.0D;
    }

    // Turns identifiers like "on_hit" or "criticalDirectDamage" into spaced, capitalized words.
    private static String readableToken(String value){
        // Null or blank input gets the localized unknown text instead of an empty string.
        if (value == null || value.isBlank()) {
            return Text.t("skill.semantic.state.unknown");
        }
        StringBuilder result = new StringBuilder();
        char previous = 0;
        // "on_hit" traces to "On hit": only the first character is upper-cased, and the separator
        // becomes a space. "criticalDirectDamage" becomes "Critical Direct Damage". A run of
        // capitals is not split, because a space goes in only after a non-capital.
        for (char character : value.trim().toCharArray()) {
            if (character == '_' || character == '-' || character == '.') {
                result.append(' ');
                previous = ' ';
                continue;
            }
            if (Character.isUpperCase(character) && previous != 0 && previous != ' ' && !Character.isUpperCase(previous)) {
                result.append(' ');
            }
            result.append(result.length() == 0 ? Character.toUpperCase(character) : character);
            previous = character;
        }
        return result.toString();
    }

    private static int intParameter(ActionRuntimeCommand command, String key, int fallback){
        try {
            // A missing key parses the fallback's own text. A non-integer such as "2.5" fails to
            // parse and also returns the fallback.
            return Integer.parseInt(command.parameters().getOrDefault(key, String.valueOf(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double doubleParameter(ActionRuntimeCommand command, String key, double fallback){
        try {
            // An unparseable value returns the fallback instead of failing the tooltip.
            return Double.parseDouble(command.parameters().getOrDefault(key, String.valueOf(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean booleanParameter(ActionRuntimeCommand command, String key, boolean fallback){
        String value = command.parameters().get(key);
        // A missing or blank value gives the fallback. Otherwise only "true", in any case, is
        // true.
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Read-only view of live player numbers, so the tooltip can show current counts and predicted
     * damage.
     */
    interface Context {
        double activeSkillBaseDamage();
        int stateCount(String stateKey);
        int stateMaxStacks(String stateKey);
    }
}
