import java.awt.Graphics2D;
import java.util.List;

/** Drawing backend for enemy ray beams. */
interface ProjectileRenderBackend {
    String name();

    /**
     * Draws the given beams for one frame using the shared context and visibility.
     */
    void drawEnemyRayBeams(Graphics2D g2d, List<EnemyRayBeam> enemyRayBeams, ProjectileRenderContext context,
                           WorldVisibility visibility);
}
