/*
 * Java2D implementation of ProjectileRenderBackend. It unpacks the camera, tick, pressure and
 * viewport fields of ProjectileRenderContext into one ProjectileRenderer's positional parameters,
 * and the renderer lives as long as the backend.
 */
import java.awt.Graphics2D;
import java.util.List;

/** Projectile Java2D presentation backend. */
final class Java2DProjectileRenderBackend implements ProjectileRenderBackend {
    private final ProjectileRenderer renderer = new ProjectileRenderer();

    @Override
    public String name() {
        return "Java2D";
    }

    @Override
    public void drawEnemyRayBeams(Graphics2D g, List<EnemyRayBeam> beams,
            ProjectileRenderContext context, WorldVisibility visibility) {
        renderer.drawEnemyRayBeams(g, beams, context.cameraX, context.cameraY,
                context.animationTick, context.combatRenderPressure, context.viewportWidth,
                context.viewportHeight, visibility);
    }
}
