/*
 * Holds one world object: a terrain block, refraction anchor, refraction network or spatial gate.
 * It has a position, a unit direction, a size, a lifetime and optional charges. The constructor
 * clamps numeric inputs, normalises the direction and replaces null strings, and expired()
 * combines life and charges.
 */
import java.awt.Color;

final class SemanticWorldInteractor {
    enum Kind {
        TERRAIN_BLOCK,
        REFRACTION_ANCHOR,
        REFRACTION_NETWORK,
        SPATIAL_GATE
    }

    final int id;
    final Kind kind;
    double x;
    double y;
    double dx;
    double dy;
    final int radius;
    final int width;
    Color color;
    Color secondaryColor;
    final String sourceId;
    final String activationTag;
    final String visualPrimitive;
    final String outputComponentId;
    int life;
    final int maxLife;
    int charges;
    final boolean chargeLimited;
    final double refractionDamageMultiplier;
    int pairId = -1;
    int queryVisitMarker;
    int playerTraversalCooldown;

    SemanticWorldInteractor(
        int id,
        Kind kind,
        double x,
        double y,
        double dx,
        double dy,
        int radius,
        int width,
        int life,
        int charges,
        Color color,
        String sourceId,
        String activationTag,
        String visualPrimitive,
        String outputComponentId,
        boolean chargeLimited,
        double refractionDamageMultiplier
    ) {
        this.id = id;
        this.kind = kind;
        this.x = x;
        this.y = y;
        // Flooring the length at 1 avoids dividing by zero: a zero vector stays (0, 0), and a
        // short vector such as (0.3, 0.4) is not scaled up. (3, 4) becomes (0.6, 0.8).
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        this.dx = dx / length;
        this.dy = dy / length;
        this.radius = Math.max(1, radius);
        this.width = Math.max(1, width);
        this.life = Math.max(1, life);
        // maxLife keeps the clamped starting life, so it is at least 1.
        this.maxLife = this.life;
        this.charges = Math.max(0, charges);
        this.color = color;
        // Derived once here. Assigning color later does not update secondaryColor.
        this.secondaryColor = mix(color, Color.WHITE, 0.42);
        this.sourceId = sourceId == null ? "" : sourceId;
        this.activationTag = activationTag == null ? "" : activationTag;
        // A null or blank primitive becomes "DEFAULT".
        this.visualPrimitive = visualPrimitive == null || visualPrimitive.isBlank() ? "DEFAULT" : visualPrimitive;
        this.outputComponentId = outputComponentId == null ? "" : outputComponentId;
        this.chargeLimited = chargeLimited;
        this.refractionDamageMultiplier = Math.max(0.0, refractionDamageMultiplier);
    }

    boolean expired() {
        // Charges end the object only when chargeLimited is set. Otherwise life alone decides.
        return life <= 0 || (chargeLimited && charges == 0);
    }

    /**
     * Per-channel linear blend with the ratio clamped to 0..1, and alpha is dropped. A red channel
     * of 200 blended toward white at 0.42 gives 200 + 55 × 0.42 = 223.1, which rounds to 223.
     */
    private static Color mix(Color first, Color second, double ratio) {
        double qualifiedRatio = Math.max(0.0, Math.min(1.0, ratio));
        return new Color(
            (int) Math.round(first.getRed() + (second.getRed() - first.getRed()) * qualifiedRatio),
            (int) Math.round(first.getGreen() + (second.getGreen() - first.getGreen()) * qualifiedRatio),
            (int) Math.round(first.getBlue() + (second.getBlue() - first.getBlue()) * qualifiedRatio)
        );
    }
}
