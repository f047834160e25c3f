/*
 * Holds one backend fixed at construction and passes ray-beam drawing and name queries straight to
 * it, with arguments unchanged.
 */
import java.awt.Graphics2D;
import java.util.List;

/** Delegates projectile drawing to a backend. */
final class ProjectileRenderService {
    private final ProjectileRenderBackend backend;

    ProjectileRenderService(ProjectileRenderBackend backend) {
        this.backend = backend;
    }

    String backendName() {
        return backend.name();
    }

    void drawEnemyRayBeams(Graphics2D g2d, List<EnemyRayBeam> enemyRayBeams, ProjectileRenderContext context,
                           WorldVisibility visibility) {
        backend.drawEnemyRayBeams(g2d, enemyRayBeams, context, visibility);
    }
}
