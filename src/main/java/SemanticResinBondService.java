/*
 * Bonds close pairs of living, solid kinetic entities on the same side when the resin under either
 * one outweighs the solvent. resolve resets every bond timer, checks each unordered pair once
 * through the caller's SurfaceSample, and passes qualifying pairs to bind. bind blends their
 * velocities, pulls stretched pairs together, damps spin and records each entity as the other's
 * partner via mark. It returns the count of bonded pairs; an entity with several partners keeps
 * the fields of the last one.
 */
import java.util.List;

final class SemanticResinBondService {
    interface SurfaceSample {
        int intensity(double x, double y, WorldSurfaceRuntime.Kind kind);
    }

    int resolve(List<SemanticActionEntity> entities, SurfaceSample surface) {
        if (entities == null || entities.isEmpty() || surface == null) return 0;
        for (SemanticActionEntity entity : entities) if (entity != null) entity.kineticResinBondTimer = 0;
        int bonded = 0;
        for (int firstIndex = 0; firstIndex < entities.size() - 1; firstIndex++) {
            SemanticActionEntity first = entities.get(firstIndex);
            if (!eligible(first)) continue;
            for (int secondIndex = firstIndex + 1; secondIndex < entities.size(); secondIndex++) {
                SemanticActionEntity second = entities.get(secondIndex);
                if (!eligible(second) || first.hostileToPlayer != second.hostileToPlayer) continue;
                double dx = second.x - first.x, dy = second.y - first.y;
                // The floor keeps bind's unit vector finite for stacked entities; the next check
                // allows a 24-unit gap beyond touching.
                double distance = Math.max(0.001, Math.hypot(dx, dy));
                if (distance > first.radius + second.radius + 24) continue;
                int resin = Math.max(surface.intensity(first.x, first.y, WorldSurfaceRuntime.Kind.RESIN),
                        surface.intensity(second.x, second.y, WorldSurfaceRuntime.Kind.RESIN));
                int solvent = Math.max(surface.intensity(first.x, first.y, WorldSurfaceRuntime.Kind.SOLVENT),
                        surface.intensity(second.x, second.y, WorldSurfaceRuntime.Kind.SOLVENT));
                // Resin must reach 32 and beat solvent, each taking the stronger of the two
                // samples; strength is 0.07 + resin/300 capped at 0.42, so resin 66 gives 0.29 and
                // resin 105 or more gives 0.42.
                if (resin < 32 || solvent >= resin) continue;
                bind(first, second, dx, dy, distance, Math.min(0.42, 0.07 + resin / 300.0));
                bonded++;
            }
        }
        return bonded;
    }

    private void bind(SemanticActionEntity first, SemanticActionEntity second,
                      double dx, double dy, double distance, double strength) {
        // A mass floor of 0.1 keeps the mean and the divisions by mass finite.
        double a = Math.max(0.1, first.kineticMass), b = Math.max(0.1, second.kineticMass);
        double total = a + b;
        // Each velocity moves a strength-sized fraction toward the mass-weighted mean: at strength
        // 0.29 a gap of 10 shrinks to about 7.1.
        double averageX = (first.kineticVelocityX * a + second.kineticVelocityX * b) / total;
        double averageY = (first.kineticVelocityY * a + second.kineticVelocityY * b) / total;
        first.kineticVelocityX += (averageX - first.kineticVelocityX) * strength;
        first.kineticVelocityY += (averageY - first.kineticVelocityY) * strength;
        second.kineticVelocityX += (averageX - second.kineticVelocityX) * strength;
        second.kineticVelocityY += (averageY - second.kineticVelocityY) * strength;
        double restDistance = Math.max(8, first.radius + second.radius - 4);
        // The link only pulls, beyond the radii sum minus 4 (at least 8); the impulse is capped at
        // 0.34 and split inversely to mass.
        double pull = Math.max(0, distance - restDistance);
        if (pull > 0) {
            double force = Math.min(0.34, pull * 0.012 * strength);
            double nx = dx / distance, ny = dy / distance;
            first.kineticVelocityX += nx * force / a;
            first.kineticVelocityY += ny * force / a;
            second.kineticVelocityX -= nx * force / b;
            second.kineticVelocityY -= ny * force / b;
        }
        first.kineticAngularVelocity *= 1.0 - strength * 0.18;
        second.kineticAngularVelocity *= 1.0 - strength * 0.18;
        mark(first, second, strength);
        mark(second, first, strength);
    }

    private void mark(SemanticActionEntity source, SemanticActionEntity partner, double strength) {
        source.kineticResinBondTimer = 2;
        source.kineticResinBondPartnerSeed = partner.simulationSeed();
        source.kineticResinBondPartnerX = partner.x;
        source.kineticResinBondPartnerY = partner.y;
        source.kineticResinBondStrength = strength;
    }

    private boolean eligible(SemanticActionEntity entity) {
        return entity != null && entity.life > 0 && entity.kineticBody && entity.solidBody;
    }
}
