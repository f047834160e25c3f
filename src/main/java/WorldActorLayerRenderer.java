/*
 * Paints the actor layer in a fixed order: visible enemies, then the boss, then enemy ray beams,
 * so each later phase draws over the earlier ones. Source supplies the data, the visibility test
 * and the drawing callbacks. Elapsed nanoseconds for each phase are reported through
 * recordFlowPhase.
 */
import java.awt.Graphics2D;
import java.util.List;

final class WorldActorLayerRenderer {
    interface Source {
        List<Enemy> visibleEnemies();

        List<EnemyRayBeam> enemyRayBeams();

        boolean combatRenderPressure();

        Enemy hoveredEnemy();

        ProjectileRenderService projectileRenderService();

        ProjectileRenderContext projectileRenderContext(double cameraX, double cameraY);

        boolean isWorldVisible(double x, double y, double radius, double cameraX, double cameraY);

        void drawEnemy(Graphics2D g, Enemy enemy, double cameraX, double cameraY, boolean hovered);

        void drawBoss(Graphics2D g, double cameraX, double cameraY);

        void recordTransientDraw();

        void recordFlowPhase(String phase, long nanos);
    }

    void draw(Graphics2D g, double cameraX, double cameraY, Source source) {
        long started = System.nanoTime();
        long enemiesNanos = 0L;
        Enemy hoveredEnemy = source.hoveredEnemy();
        for (Enemy enemy : source.visibleEnemies()) {
            // Culls each enemy with a radius of its size plus 82. Only the enemies actually drawn
            // add to the timing.
            if (!source.isWorldVisible(enemy.x, enemy.y, enemy.size + 82, cameraX, cameraY)) {
                continue;
            }
            // An enemy counts as hovered only if it is the same object that hoveredEnemy returns.
            boolean hovered = enemy == hoveredEnemy;
            long enemyStarted = System.nanoTime();
            source.drawEnemy(g, enemy, cameraX, cameraY, hovered);
            enemiesNanos += System.nanoTime() - enemyStarted;
        }
        source.recordFlowPhase("paint.actors.enemies", enemiesNanos);
        // The proxies phase is always reported as 0, and nothing is drawn for it here.
        source.recordFlowPhase("paint.actors.proxies", 0L);
        long bossStarted = System.nanoTime();
        source.drawBoss(g, cameraX, cameraY);
        source.recordFlowPhase("paint.actors.boss", System.nanoTime() - bossStarted);
        long rayStarted = System.nanoTime();
        // Beams get isWorldVisible as a method reference, so they are culled with the same test as
        // the enemies.
        source.projectileRenderService().drawEnemyRayBeams(
                g,
                source.enemyRayBeams(),
                source.projectileRenderContext(cameraX, cameraY),
                source::isWorldVisible
        );
        source.recordFlowPhase("paint.actors.enemyRays", System.nanoTime() - rayStarted);
    }
}
