/*
 * Builds multi-line tooltip strings for a skill's damage and a basic attack's cooldown from two
 * plain breakdown records, using message keys passed to Text. damage lists a total, a base line
 * and one line per positive stat contribution, then a combined passive percentage. cooldown
 * converts frame and fraction values to one-decimal numbers. formatPercent is shared with other
 * tooltip builders.
 */
import java.util.Locale;

final class CharacterCombatTooltipService {
    private CharacterCombatTooltipService() { }

    /**
     * The total is truncated, not rounded. The base line always receives 14. Contribution lines
     * appear only when a scaling profile exists.
     */
    static String damage(DamageBreakdown breakdown) {
        SkillScalingProfile scaling = breakdown.scaling();
        StringBuilder text = new StringBuilder(Text.t("character.tooltip.damageTitle"))
                .append('\n').append(Text.t("character.tooltip.total")).append(": ").append((int) breakdown.total())
                .append('\n').append(Text.f("character.tooltip.damage.base", 14));
        if (scaling != null) {
            // Red's per-point value adds ColorSystemBalance.RED_DAMAGE_PER_POINT to the profile's
            // own red damage.
            appendContribution(text, "character.tooltip.damage.red", breakdown.red(), ColorSystemBalance.RED_DAMAGE_PER_POINT + scaling.redDamage);
            appendContribution(text, "character.tooltip.damage.green", breakdown.green(), scaling.greenDamage);
            appendContribution(text, "character.tooltip.damage.blue", breakdown.blue(), scaling.blueDamage);
            appendContribution(text, "character.tooltip.damage.maxShape", breakdown.maximumShape(), scaling.maxShapeDamage);
            appendContribution(text, "character.tooltip.damage.shapeRecovery", breakdown.shapeRecoveryPerSecond(), scaling.shapeRegenDamage);
            appendContribution(text, "character.tooltip.damage.gearPhysical", breakdown.gearPhysical(), scaling.physicalDamage);
            appendContribution(text, "character.tooltip.damage.gearMagic", breakdown.gearMagic(), scaling.magicDamage);
        }
        // Both bonus fractions are summed before being turned into a percentage. For example, 0.15
        // and 0.10 give 25.
        int attackBonusPercent = (int) Math.round((breakdown.attackDamageBonus() + breakdown.skillHitDamageBonus()) * 100.0);
        return text.append('\n').append(Text.f("character.tooltip.damage.passiveMultiplier", attackBonusPercent)).toString();
    }

    static String cooldown(CooldownBreakdown breakdown) {
        return Text.t("character.tooltip.basicCooldownTitle") + "\n"
                + Text.f("character.tooltip.cooldown.current", oneDecimal(breakdown.currentFrames() / 60.0)) + "\n"
                + Text.f("character.tooltip.cooldown.blue", oneDecimal(breakdown.blue() * 0.6)) + "\n"
                + Text.f("character.tooltip.cooldown.gear", oneDecimal(breakdown.gearCooldownReduction() * 60.0)) + "\n"
                + Text.f("character.tooltip.cooldown.passive", oneDecimal(breakdown.passiveCooldownReduction() * 100.0)) + "\n"
                + Text.f("character.tooltip.cooldown.floor", oneDecimal(breakdown.floorFrames() / 60.0));
    }

    /**
     * Values within 0.05 of a whole number print as an integer, and others print with one decimal.
     * For example, 12.96 prints 13, while 12.94 prints 12.9.
     */
    static String formatPercent(double value) {
        return Math.abs(value - Math.round(value)) < 0.05
                ? String.valueOf((int) Math.round(value))
                : oneDecimal(value);
    }

    private static void appendContribution(StringBuilder text, String key, int count, double perPoint) {
        // Zero or negative counts and near-zero per-point values add no line. Otherwise the amount
        // is count * perPoint; for example, 5 points at 0.4 prints 2.0.
        if (count <= 0 || perPoint <= 0.0001) return;
        text.append('\n').append(Text.f("character.tooltip.damage.contribution", Text.t(key), oneDecimal(count * perPoint)));
    }

    private static String oneDecimal(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    record DamageBreakdown(double total, SkillScalingProfile scaling, int red, int green, int blue,
                           int maximumShape, int shapeRecoveryPerSecond, int gearPhysical, int gearMagic,
                           double attackDamageBonus, double skillHitDamageBonus) { }

    record CooldownBreakdown(int currentFrames, int blue, double gearCooldownReduction,
                             double passiveCooldownReduction, int floorFrames) { }
}
