/*
 * Turns a descriptor's tags into three yes-or-no traits, then scales red, green and blue point
 * bonuses from ColorSystemBalance using them. NONE stands in for a null descriptor and has every
 * trait off.
 */
import java.util.Locale;

final class ColorResonanceProfile {
    /**
     * Shared instance with all traits false, returned for a null descriptor.
     */
    static final ColorResonanceProfile NONE =
            new ColorResonanceProfile(false, false, false);

    final boolean kineticPressure;
    final boolean persistentIntegrity;
    final boolean conductiveField;

    private ColorResonanceProfile(boolean kineticPressure,
                                  boolean persistentIntegrity,
                                  boolean conductiveField) {
        this.kineticPressure = kineticPressure;
        this.persistentIntegrity = persistentIntegrity;
        this.conductiveField = conductiveField;
    }

    static ColorResonanceProfile from(SemanticDescriptor profile) {
        if (profile == null) return NONE;
        boolean kinetic = false;
        boolean persistent = false;
        boolean conductive = false;
        // Each trait turns on if any tag matches one of its words. A tag can turn on more than one
        // trait.
        for (String token : profile.tags) {
            // Matching is case-insensitive and exact on the whole tag, so "Magic" matches but
            // "magical" does not. A null tag becomes empty and matches nothing.
            String tag = token == null ? "" : token.toLowerCase(Locale.ROOT);
            kinetic |= matches(tag, "sunder", "geometry", "knockback",
                    "melee", "physical");
            persistent |= matches(tag, "duration", "minion", "autonomy",
                    "defense", "shield", "regen", "leech");
            conductive |= matches(tag, "field", "area", "echo",
                    "surface", "magic", "color");
        }
        return new ColorResonanceProfile(kinetic, persistent, conductive);
    }

    /**
     * Unlike the green and blue multipliers, this one does not depend on any trait. Negative
     * points count as zero, and the bonus stops at RED_FORCE_CAP. For example, with 0.02 per point
     * and a 0.15 cap, 10 points give 1.15.
     */
    double redForceMultiplier(int points) {
        return 1.0 + Math.min(ColorSystemBalance.RED_FORCE_CAP,
                Math.max(0, points) * ColorSystemBalance.RED_FORCE_PER_POINT);
    }

    double redBaseImpactForce(int points) {
        return Math.max(0, points) * ColorSystemBalance.RED_BASE_IMPACT_FORCE_PER_POINT;
    }

    /**
     * Returns 1.0 unless persistentIntegrity is set. Otherwise it adds the per-point bonus up to
     * GREEN_PERSISTENCE_CAP.
     */
    double greenDurationMultiplier(int points) {
        return persistentIntegrity
                ? 1.0 + Math.min(ColorSystemBalance.GREEN_PERSISTENCE_CAP,
                Math.max(0, points) * ColorSystemBalance.GREEN_PERSISTENCE_PER_POINT)
                : 1.0;
    }

    /**
     * Returns 1.0 unless conductiveField is set. Points below zero add nothing.
     */
    double blueAreaMultiplier(int points) {
        return conductiveField
                ? 1.0 + Math.min(ColorSystemBalance.BLUE_FIELD_AREA_CAP,
                Math.max(0, points) * ColorSystemBalance.BLUE_FIELD_AREA_PER_POINT)
                : 1.0;
    }

    private static boolean matches(String value, String... options) {
        for (String option : options) if (value.equals(option)) return true;
        return false;
    }
}
