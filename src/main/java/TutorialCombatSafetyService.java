/** Determines when combat activity blocks the interactive tutorial. */
final class TutorialCombatSafetyService {
    /**
     * The private constructor prevents instances; the class is used only through its static
     * method.
     */
    private TutorialCombatSafetyService() {}

    static boolean blocksInteractiveTutorial(GameState state,
                                             boolean interactiveTutorial,
                                             boolean pendingTutorialBoss,
                                             Iterable<Enemy> enemies) {
        // Returns true only during PLAYING with the interactive tutorial active.
        if (!interactiveTutorial || state != GameState.PLAYING) return false;
        if (pendingTutorialBoss) return true;
        // A null enemy source counts as having no enemies.
        if (enemies == null) return false;
        for (Enemy enemy : enemies) {
            // Null, dead or zero-shape enemies never block. Any one live enemy with a clear sight
            // line or an active timer blocks.
            if (enemy == null || enemy.dead || enemy.shapeValue <= 0.0) continue;
            if (enemy.sightClear
                    || enemy.trackingTimer > 0
                    || enemy.skillWindup > 0
                    || enemy.hurtTimer > 0) {
                return true;
            }
        }
        return false;
    }
}
