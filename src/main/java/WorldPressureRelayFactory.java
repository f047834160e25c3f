/*
 * Builds a pressure-relay world entity from a Spawn description. It creates a ruin-obstacle
 * geometry entity through WorldGeometrySemanticFactory, then overrides its flags so the entity is
 * non-solid, non-kinetic, blocks no projectiles and is not awakenable. Finally it stores the relay
 * threshold and a unit push direction on the entity.
 */
import java.awt.Color;

final class WorldPressureRelayFactory {
    record Spawn(
            double x,
            double y,
            double threshold,
            double directionX,
            double directionY,
            Color color,
            WorldFloorSubstrate.Property substrate) {
    }

    private WorldPressureRelayFactory() {
    }

    static SemanticActionEntity create(Spawn spawn) {
        // The obstacle is rotated to face the spawn direction via atan2(y, x). A null substrate is
        // replaced by INERT.
        SemanticActionEntity relay = WorldGeometrySemanticFactory.create(new RuinObstacle(
                spawn.x(), spawn.y(), 44, 1, Math.atan2(spawn.directionY(), spawn.directionX()),
                3, spawn.color(), true, safe(spawn.substrate()), 1));
        // These assignments run after the factory call, so they replace whatever defaults the
        // factory gave the obstacle.
        relay.runtimeGroup = "worldMechanism";
        relay.kineticBody = false;
        relay.solidBody = false;
        relay.kineticCollidesWithBodies = false;
        relay.destructibleSummon = false;
        relay.summonShape = 0.0;
        relay.summonMaxShape = 0.0;
        relay.projectileBlockCapacity = 0;
        relay.projectileBlocksRemaining = 0;
        relay.geometryReactor = false;
        relay.awakenableWorldObject = false;
        relay.fillAlpha = 128;
        relay.strokeAlpha = 220;
        relay.kineticPressureRelay = true;
        // Flooring the threshold at 1.0 keeps a zero or negative threshold from letting a mass of
        // 0 count as pressing the relay.
        relay.kineticPressureThreshold = Math.max(1.0, spawn.threshold());
        // Normalize the push direction, guarding against a zero vector.
        final double length = Math.max(0.001, Math.hypot(spawn.directionX(), spawn.directionY()));
        // For example, direction (3, 4) has length 5 and becomes (0.6, 0.8). A zero vector divides
        // by 0.001 and stays (0, 0).
        relay.kineticPressureDirectionX = spawn.directionX() / length;
        relay.kineticPressureDirectionY = spawn.directionY() / length;
        return relay;
    }

    private static WorldFloorSubstrate.Property safe(WorldFloorSubstrate.Property substrate) {
        return substrate == null ? WorldFloorSubstrate.Property.INERT : substrate;
    }
}
