/**
 * Owns one combat runtime, built from the projectile capacity and the spatial profiler, alongside
 * the enemy, effect, phase, hazard, telegraph and enemy-semantic runtimes. Active-effect updates
 * and enemy query batches are forwarded to the objects it owns.
 */
final class CombatSubsystem {
    final CombatRuntime runtime;

    final EnemySystem enemies = new EnemySystem();

    final ActiveEffectSimulation activeEffects = new ActiveEffectSimulation();

    final ActiveEffectPhaseRuntime activeEffectPhases = new ActiveEffectPhaseRuntime();

    final CombatHazardRuntime hazards = new CombatHazardRuntime();

    final EnemyTelegraphRuntime enemyTelegraphs = new EnemyTelegraphRuntime();

    final EnemySemanticActionRuntime enemySemantics = new EnemySemanticActionRuntime();

    CombatSubsystem(
            int projectileCapacity,
            WorldSpatialIndex.Profiler spatialProfiler
    ) {
        runtime = new CombatRuntime(projectileCapacity, spatialProfiler);
    }

    void updateActiveEffects(ActiveEffectSimulation.Context context) {
        activeEffects.update(context);
    }

    /**
     * Passes both counts to the same runtime whose batch endEnemyQueryBatch ends.
     */
    void beginEnemyQueryBatch(int previousEnemyCount, int currentEnemyCount) {
        runtime.beginEnemyQueryBatch(previousEnemyCount, currentEnemyCount);
    }

    void endEnemyQueryBatch() {
        runtime.endEnemyQueryBatch();
    }

}
