/*
 * Holds the mutable state of one facet circling its owner and converts it into a multiplayer
 * entity snapshot. The owner's position is not stored, so callers pass the current origin and the
 * facet's world position is derived from angle and radius at snapshot time.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

class OrbitingFacet {
    long ownerPlayerId = PlayerId.LOCAL.value();
    double angle;
    double radius;
    int life;
    /**
     * Keeps the starting life so that remaining life can later be expressed as a fraction.
     */
    final int maxLife;
    final double damage;
    int hitCooldown;
    int retaliationCooldown;
    final ShapeChoice shape;

    OrbitingFacet(double angle, double radius, int life, double damage, ShapeChoice shape) {
        this.angle = angle;
        this.radius = radius;
        this.life = life;
        this.maxLife = life;
        this.damage = damage;
        this.shape = shape;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(double originX, double originY) {
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
            Double.toString(damage),
            "facet",
            shape.name(),
            "semantic",
            "orbitingFacet",
            "default",
            -1,
            -1,
            0,
            0,
            Math.max(0, life),
            Math.max(1, maxLife),
            Math.max(0, hitCooldown),
            -1,
            -1,
            Math.max(0, retaliationCooldown)
        );
        // Position follows a circle squashed vertically by 0.86. With radius 40 and angle pi/2, x
        // stays at originX and y is originY plus 34.4. Life is floored at 0 and maxLife at 1.
        return new DynamicWorldSnapshot.EntityState(
            new EntityId(1L),
            DynamicWorldSnapshot.Kind.ORBITING_FACET,
            shape.name(),
            ownerPlayerId,
            originX + Math.cos(angle) * radius,
            originY + Math.sin(angle) * radius * 0.86,
            0.0,
            0.0,
            radius,
            angle,
            Math.max(0, life),
            Math.max(1, maxLife),
            0,
            presentation
        );
    }
}
