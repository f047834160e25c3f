/**
 * Turns a caster's size, the tile size and a light's height into a ground shadow length by similar
 * triangles, reach = length × casterHeight / (lightHeight − casterHeight), then clamps it between
 * a radius-based floor and maximumReach. The light-aware projectedReach also multiplies in
 * directionalShadowFactor, which fades the shadow in with distance. penumbraSpread sizes the edge
 * blur and wallMarchStep sets the sampling stride. Tile and radius are raised to at least 1 before
 * use, so zero or negative inputs never divide by zero.
 */
final class WorldShadowProjectionPolicy {
    private WorldShadowProjectionPolicy() {
    }

    static double projectedReach(double radius, double length, double tile) {
        double t = Math.max(1.0, tile);
        double r = Math.max(1.0, radius);
        double objectHeight = defaultCasterHeight(r, t);
        double lightHeight = t * 5.25;
        double projectionFactor = objectHeight / Math.max(1.0, lightHeight - objectHeight);
        double reach = Math.max(0.0, length) * projectionFactor;
        // Example: tile 32 and radius 10 give caster height 9 and light height 168, so the factor
        // is 9/159 ≈ 0.057. Length 200 then reaches ≈ 11.3, which lies inside [8.5, 40].
        double minimum = r * 0.85;
        double maximum = maximumReach(r, t);
        return Math.max(minimum, Math.min(maximum, reach));
    }

    static double projectedReach(WorldLightSource source, WorldShadowCaster caster, double length, double tile) {
        double t = Math.max(1.0, tile);
        double r = Math.max(1.0, caster.radius());
        double projectionFactor = projectionFactor(source, caster, t);
        double directionalFactor = directionalShadowFactor(source, caster, length, t);
        double reach = Math.max(0.0, length) * projectionFactor * directionalFactor;
        // Scaling the floor by the directional factor lets the whole shadow vanish when that
        // factor is 0.
        double minimum = r * 0.72 * directionalFactor;
        double maximum = maximumReach(r, t);
        return Math.max(minimum, Math.min(maximum, reach));
    }

    static double directionalShadowFactor(WorldLightSource source, WorldShadowCaster caster, double length, double tile) {
        double t = Math.max(1.0, tile);
        double r = Math.max(1.0, caster.radius());
        double sourceRadius = Math.max(0.0, (source == null ? 0.85 : source.sourceRadiusTiles()) * t);
        double start = r * 0.80 + sourceRadius * 0.45;
        double end = start + Math.max(r * 1.35, sourceRadius * 0.90);
        double amount = Math.max(0.0, Math.min(1.0, (Math.max(0.0, length) - start) / Math.max(1.0, end - start)));
        // Smoothstep: radius 10, tile 32 and a null source give start 20.24 and end 44.72, so
        // length 32.48 maps to 0.5.
        return amount * amount * (3.0 - amount * 2.0);
    }

    static double projectionFactor(WorldLightSource source, WorldShadowCaster caster, double tile) {
        double t = Math.max(1.0, tile);
        double objectHeight = casterHeight(caster, t);
        // The light is kept at least 1.5 tiles above the caster, which bounds the factor; a null
        // source means a height of 5.25 tiles.
        double lightHeight = Math.max(objectHeight + t * 1.50, (source == null ? 5.25 : source.heightTiles()) * t);
        return objectHeight / Math.max(1.0, lightHeight - objectHeight);
    }

    static double penumbraSpread(WorldLightSource source, double reach, double edgeFraction, double tile) {
        double t = Math.max(1.0, tile);
        double sourceRadius = source == null ? 0.85 : source.sourceRadiusTiles();
        double fraction = Math.max(0.0, Math.min(1.0, edgeFraction));
        return sourceRadius * t * Math.max(0.0, reach) * fraction;
    }

    static double wallMarchStep(double tile) {
        return Math.max(3.0, tile * 0.18);
    }

    private static double casterHeight(WorldShadowCaster caster, double tile) {
        double height = defaultCasterHeight(Math.max(1.0, caster.radius()), tile);
        double multiplier = switch (caster.kind()) {
            case PLAYER -> 0.88;
            case WORLD_GEOMETRY -> 1.05;
            case CHROMATIC_NODE -> 0.82;
            case ENEMY -> 0.84;
            case ELITE -> 1.12;
            case BOSS -> 1.38;
        };
        // Every kind is capped at 1.65 tiles, whatever its multiplier.
        return Math.min(tile * 1.65, height * multiplier);
    }

    private static double defaultCasterHeight(double radius, double tile) {
        return Math.max(tile * 0.28, Math.min(tile * 1.20, radius * 0.90));
    }

    private static double maximumReach(double radius, double tile) {
        return Math.min(tile * 3.25, radius * 4.0);
    }
}
