/*
 * Stateless weather rules for surface deposits and contact. adjust clamps the raw deposit inputs
 * and then boosts, shortens or recolours a deposit only when the weather matches a particular
 * surface kind. The remaining methods answer single questions: whether an echo or facet effect
 * triggers, and which contact-scale or friction factor applies.
 */
import java.awt.Color;

final class WeatherSurfacePolicy {
    private WeatherSurfacePolicy() {}

    record Deposit(int intensity, int duration, int spread, Color color) {}

    static Deposit adjust(RecursionBoard.Weather weather, WorldSurfaceRuntime.Kind kind,
                          int intensity, int duration, int spread, Color color, int tier, int phase) {
        // Intensity and duration are at least 1, and spread is at least 0. A null colour becomes a
        // fixed default, and a null weather or kind returns just these clamped values.
        int safeIntensity = Math.max(1, intensity);
        int safeDuration = Math.max(1, duration);
        int safeSpread = Math.max(0, spread);
        Color fluidColor = color == null ? new Color(132, 231, 188) : color;
        if (weather == null || kind == null) {
            return new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
        }
        // The tier multiplier is tier + 1 but never below 1; e.g. tier 2 gives 3, so
        // CHROMATIC_DRIFT on pigment adds 18 intensity and 3 spread, while tier -5 still gives 1.
        int amount = Math.max(1, tier + 1);
        return switch (weather) {
            case CHROMATIC_DRIFT -> kind == WorldSurfaceRuntime.Kind.PIGMENT
                    ? new Deposit(safeIntensity + 6 * amount, safeDuration,
                    safeSpread + amount, fluidColor)
                    : new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
            // Solvent rain cuts duration to 55% with a floor of 30 and lowers spread by 1 without
            // going below 0; duration 100 becomes 55, and duration 40 becomes 22 and is then
            // raised to 30.
            case SOLVENT_RAIN -> kind == WorldSurfaceRuntime.Kind.RESIN
                    || kind == WorldSurfaceRuntime.Kind.PIGMENT
                    ? new Deposit(safeIntensity, Math.max(30, safeDuration * 55 / 100),
                    Math.max(0, safeSpread - 1), fluidColor)
                    : new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
            case RESIN_PRESSURE -> kind == WorldSurfaceRuntime.Kind.RESIN
                    ? new Deposit(safeIntensity + 8 * amount, safeDuration * 2,
                    safeSpread + 1, fluidColor)
                    : new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
            case FILAMENT_BLOOM -> kind == WorldSurfaceRuntime.Kind.FILAMENT
                    ? new Deposit(safeIntensity + 7 * amount,
                    safeDuration + 60 * amount, safeSpread + 2, fluidColor)
                    : new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
            case LATTICE_RESONANCE -> kind == WorldSurfaceRuntime.Kind.LATTICE
                    ? new Deposit(safeIntensity + 6 * amount,
                    safeDuration + 45 * amount, safeSpread + 3, fluidColor)
                    : new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
            case VIRAL_TIDE -> kind == WorldSurfaceRuntime.Kind.FILAMENT
                    ? new Deposit(safeIntensity + 10 * amount,
                    safeDuration + 90 * amount, safeSpread + 4, fluidColor)
                    : new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
            // The caller's colour is replaced by the phase-cycled colour from prismaticColor.
            case PRISMATIC_SHEAR -> kind == WorldSurfaceRuntime.Kind.PIGMENT
                    ? new Deposit(safeIntensity + 5 * amount, safeDuration,
                    safeSpread + 2, prismaticColor(phase))
                    : new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
            // These weathers leave deposits unchanged here. Because the switch expression has no
            // default, a new Weather constant will not compile until it gets a case.
            case FACET_STORM, ECHO_STATIC, NULL_FRONT ->
                    new Deposit(safeIntensity, safeDuration, safeSpread, fluidColor);
        };
    }

    /**
     * Any non-null kind except ECHO itself leaves an echo under ECHO_STATIC.
     */
    static boolean leavesEcho(RecursionBoard.Weather weather,
                              WorldSurfaceRuntime.Kind kind) {
        return weather == RecursionBoard.Weather.ECHO_STATIC
                && kind != null
                && kind != WorldSurfaceRuntime.Kind.ECHO;
    }

    static boolean facetsCriticalImpact(RecursionBoard.Weather weather,
                                        boolean criticalHit) {
        return criticalHit && weather == RecursionBoard.Weather.FACET_STORM;
    }

    static boolean facetsMovingGeometry(RecursionBoard.Weather weather,
                                        SemanticActionEntity actor) {
        // Speed must exceed 0.35; e.g. velocity (0.3, 0.2) has hypot ≈ 0.36 and qualifies, while
        // (0.3, 0.15) at ≈ 0.335 does not.
        return weather == RecursionBoard.Weather.FACET_STORM
                && actor != null
                && actor.kineticBody
                && Math.hypot(actor.kineticVelocityX, actor.kineticVelocityY) > 0.35;
    }

    static double filamentContactScale(RecursionBoard.Weather weather) {
        // VIRAL_TIDE has the stronger multiplier, FILAMENT_BLOOM the milder one, and all other
        // weathers use 1.0.
        if (weather == RecursionBoard.Weather.VIRAL_TIDE) return 1.55;
        return weather == RecursionBoard.Weather.FILAMENT_BLOOM ? 1.25 : 1.0;
    }

    static double latticeFriction(RecursionBoard.Weather weather) {
        // Returns 0.68 under LATTICE_RESONANCE and 0.78 otherwise.
        return weather == RecursionBoard.Weather.LATTICE_RESONANCE ? 0.68 : 0.78;
    }

    static Color prismaticColor(int phase) {
        // floorMod keeps negative phases in 0..2, so phase -1 maps to 2 and takes the default
        // colour, as does phase 5.
        return switch (Math.floorMod(phase, 3)) {
            case 0 -> new Color(238, 102, 112);
            case 1 -> new Color(102, 225, 150);
            default -> new Color(105, 177, 247);
        };
    }
}
