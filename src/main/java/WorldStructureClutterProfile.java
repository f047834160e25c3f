/*
 * Picks a structure clutter model number, a tint and a placement probability from a floor
 * substrate property, treating null as INERT.
 */
import java.awt.Color;
import java.util.Random;

final class WorldStructureClutterProfile {
    private WorldStructureClutterProfile() {
    }

    static int model(WorldFloorSubstrate.Property property) {
        if (property == null) {
            return 7;
        }
        return switch (property) {
            case INERT -> 7;
            case HARD -> 8;
            case POROUS -> 9;
            case OVERGROWN -> 10;
            case FACETED -> 11;
        };
    }

    static Color color(WorldFloorSubstrate.Property property, MapBiome biome, Random random) {
        // Draws one value from 0 to 9 from random, so each call advances the caller's generator;
        // biome must be non-null.
        Color biomeTint = biome.doodadColor(random.nextInt(10), false);
        Color propertyTint = switch (property == null ? WorldFloorSubstrate.Property.INERT : property) {
            case INERT -> new Color(102, 126, 144);
            case HARD -> new Color(104, 164, 196);
            case POROUS -> new Color(184, 122, 88);
            case OVERGROWN -> new Color(75, 148, 94);
            case FACETED -> new Color(148, 108, 204);
        };
        // The result leans 68% toward the property tint. Example: biome red 200 with INERT red 102
        // gives round(200 × 0.32 + 102 × 0.68) = 133.
        return blend(biomeTint, propertyTint, 0.68);
    }

    static double placementChance(WorldFloorSubstrate.Property property) {
        return switch (property == null ? WorldFloorSubstrate.Property.INERT : property) {
            case INERT -> 0.52;
            case HARD, FACETED -> 0.60;
            case POROUS -> 0.66;
            case OVERGROWN -> 0.72;
        };
    }

    private static Color blend(Color from, Color to, double amount) {
        // The amount is clamped to [0, 1], so each channel stays between its two inputs and
        // remains a valid 0–255 value.
        double a = Math.max(0.0, Math.min(1.0, amount));
        return new Color(
                (int) Math.round(from.getRed() * (1.0 - a) + to.getRed() * a),
                (int) Math.round(from.getGreen() * (1.0 - a) + to.getGreen() * a),
                (int) Math.round(from.getBlue() * (1.0 - a) + to.getBlue() * a));
    }
}
