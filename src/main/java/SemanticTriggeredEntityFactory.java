/*
 * Builds a HITBOX action entity for a triggered command at a given point. Each setting is read
 * from the command's string parameters and falls back to the parent entity's value or a fixed
 * default. The constructor receives position, the parent's direction, radius, duration, damage,
 * colours and the guard, shield, heal and pull settings. Status effects, bleed and
 * damage-presentation fields are assigned afterwards. The parameter helpers never throw on bad
 * text: an absent, blank or unparseable value yields the fallback. The one exception is booleans,
 * where any non-blank text that is not "true" yields false.
 */
import java.awt.Color;
import java.util.function.DoubleUnaryOperator;

final class SemanticTriggeredEntityFactory {
    private SemanticTriggeredEntityFactory() {
    }

    static SemanticActionEntity hitbox(
        ActionRuntimeCommand command,
        SemanticActionEntity parent,
        double x,
        double y,
        double damage,
        DoubleUnaryOperator elementalDamage
    ) {
        int radius = intParameter(command, "radius", 64);
        // The lookup order is "hitDuration", then "duration", then 8 ticks.
        int hitDuration = intParameter(command, "hitDuration", intParameter(command, "duration", 8));
        // A missing, blank or undecodable colour falls back to the parent's colour, and the
        // secondary colour is resolved the same way.
        Color primary = colorParameter(command, "color", parent.color);
        Color secondary = colorParameter(command, "secondaryColor", parent.secondaryColor);
        // Arguments are positional and must follow the constructor's order. Slots given literal 0,
        // false or "" here are fixed and never read from the command.
        SemanticActionEntity hitbox = new SemanticActionEntity(
            SemanticActionEntity.Kind.HITBOX,
            command.parameters().getOrDefault("actionId", parent.actionId),
            command.componentId,
            command.parameters().getOrDefault("visualPrimitive", parent.visualPrimitive),
            command.parameters().getOrDefault("material", parent.material),
            command.parameters().getOrDefault("visual", "impactBody"),
            command.parameters().getOrDefault("particles", parent.particleFactory),
            false,
            0,
            0,
            0,
            x,
            y,
            parent.dx,
            parent.dy,
            radius,
            hitDuration,
            damage,
            0.0,
            0,
            0,
            0.0,
            primary,
            secondary,
            booleanParameter(command, "grantsGuard", false),
            booleanParameter(command, "grantsDamageShield", false),
            doubleParameter(command, "shieldPercent", 0.0),
            0.0,
            0,
            false,
            0,
            0,
            doubleParameter(command, "healPercent", 0.0),
            doubleParameter(command, "pullStrength", 0.0),
            0.0,
            false,
            0.0,
            0.0,
            "",
            "",
            false,
            0.0
        );
        // The effect tag defaults to an empty string, not to the parent's tag.
        hitbox.effectTag = command.parameters().getOrDefault("effect", "");
        hitbox.consumeOnHit = false;
        hitbox.knockbackStrength = doubleParameter(command, "knockback", 2.6);
        hitbox.appliesSunder = booleanParameter(command, "appliesSunder", false);
        hitbox.sunderDuration = intParameter(command, "sunderDuration", 120);
        hitbox.appliesMark = booleanParameter(command, "appliesMark", false);
        // markDuration falls back to statusDuration and then to 120, so one statusDuration
        // parameter drives both mark and generic status length.
        hitbox.markDuration = intParameter(command, "markDuration", intParameter(command, "statusDuration", 120));
        hitbox.slowStrength = doubleParameter(command, "slowStrength", 0.0);
        hitbox.appliesViral = booleanParameter(command, "appliesViral", false);
        hitbox.statusDuration = intParameter(command, "statusDuration", 120);
        hitbox.maxStatusStacks = intParameter(command, "maxStacks", 12);
        hitbox.appliesStun = booleanParameter(command, "appliesStun", false);
        hitbox.stunDuration = intParameter(command, "stunDuration", 0);
        hitbox.leechPercent = doubleParameter(command, "leechPercent", 0.0);
        // The "bleedDamage" parameter is a fraction of hit damage, so damage 50 with 0.2 gives 10.
        // That amount then passes through elementalDamage when one is supplied.
        double bleedDamage = damage * doubleParameter(command, "bleedDamage", 0.0);
        hitbox.bleedDamage = elementalDamage == null ? bleedDamage : elementalDamage.applyAsDouble(bleedDamage);
        hitbox.bleedDuration = intParameter(command, "bleedDuration", 180);
        hitbox.damagePresentation = true;
        // Defaults to the hitbox's already resolved visualPrimitive, which itself came from the
        // command or the parent.
        hitbox.damagePresentationPrimitive = command.parameters().getOrDefault("presentationPrimitive", hitbox.visualPrimitive);
        hitbox.damagePresentationCount = intParameter(command, "presentationCount", 7);
        hitbox.damagePresentationDuration = intParameter(command, "presentationDuration", 12);
        hitbox.damagePresentationSpread = doubleParameter(command, "presentationSpread", 0.85);
        hitbox.damagePresentationSpeed = doubleParameter(command, "presentationSpeed", 2.1);
        // The presentation reuses the hitbox colours, including any parent fallback.
        hitbox.damagePresentationColor = primary;
        hitbox.damagePresentationSecondaryColor = secondary;
        return hitbox;
    }

    /**
     * When the key is absent, the fallback's own text is parsed, giving the fallback back. Blank
     * or malformed text raises NumberFormatException, which is caught and also yields the
     * fallback.
     */
    private static int intParameter(ActionRuntimeCommand command, String name, int fallback) {
        try {
            return Integer.parseInt(command.parameters().getOrDefault(name, String.valueOf(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Double.parseDouble also accepts text such as "NaN" or "Infinity", and those values pass
     * through unchanged.
     */
    private static double doubleParameter(ActionRuntimeCommand command, String name, double fallback) {
        try {
            return Double.parseDouble(command.parameters().getOrDefault(name, String.valueOf(fallback)).trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Only absent or blank values use the fallback. Otherwise Boolean.parseBoolean returns true
     * just for "true" in any case, so "yes" gives false even when the fallback is true.
     */
    private static boolean booleanParameter(ActionRuntimeCommand command, String name, boolean fallback) {
        String value = command.parameters().get(name);
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static Color colorParameter(ActionRuntimeCommand command, String name, Color fallback) {
        String value = command.parameters().get(name);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // Color.decode accepts decimal, "#", "0x" and leading-zero octal forms. The result is
            // always opaque.
            return Color.decode(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
