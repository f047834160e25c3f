/*
 * Adapts a Source of world callbacks into the phase Context that ActiveEffectSimulation drives.
 * Each phase is mapped to its world update, enemy-query phases are wrapped in a query batch sized
 * to the world, and each phase's duration is reported under a "tick.activeEffects." metric name.
 * The simulation calls begin, run, end and record for each phase in that order.
 */
import java.util.Locale;

final class ActiveEffectPhaseRuntime {
    interface Source {
        int worldWidth();

        int worldHeight();

        boolean hasSemanticActionEntities();

        boolean hasDamagePuddles();

        void beginEnemyQueryBatch(int worldWidth, int worldHeight);

        void endEnemyQueryBatch();

        void rebuildEnemySpatialIndexIfDirty();

        void updateSemanticActionEntities();

        void updateDamagePuddles();

        void updateEnemyTelegraphs();

        void recordFlowPhase(String phase, long durationNs);
    }

    /**
     * The returned Context keeps the given source and forwards each call to the matching method
     * here.
     */
    ActiveEffectSimulation.Context context(Source source) {
        return new ActiveEffectSimulation.Context() {
            @Override
            public void beginActiveEffectPhase(ActiveEffectSimulation.Phase phase) {
                beginPhase(phase, source);
            }

            @Override
            public void runActiveEffectPhase(ActiveEffectSimulation.Phase phase) {
                runPhase(phase, source);
            }

            @Override
            public void endActiveEffectPhase(ActiveEffectSimulation.Phase phase) {
                endPhase(phase, source);
            }

            @Override
            public void recordActiveEffectPhase(ActiveEffectSimulation.Phase phase, long durationNs) {
                recordPhase(phase, durationNs, source);
            }
        };
    }

    /**
     * A batch is opened only for enemy-query phases that have something to update, so an empty
     * phase does no batching work.
     */
    void beginPhase(ActiveEffectSimulation.Phase phase, Source source) {
        if (shouldBatchEnemyQueries(phase, source)) {
            source.beginEnemyQueryBatch(source.worldWidth(), source.worldHeight());
        }
    }

    void runPhase(ActiveEffectSimulation.Phase phase, Source source) {
        switch (phase) {
            // Both refresh phases rebuild the enemy spatial index if it is dirty, so the index is
            // current right before the semantic-entity and damage-puddle phases that follow them.
            case PRE_SEMANTIC_INDEX_REFRESH, PRE_AREA_INDEX_REFRESH -> source.rebuildEnemySpatialIndexIfDirty();
            case SEMANTIC_ACTION_ENTITIES -> source.updateSemanticActionEntities();
            case DAMAGE_PUDDLES -> source.updateDamagePuddles();
            case ENEMY_TELEGRAPHS -> source.updateEnemyTelegraphs();
        }
    }

    void endPhase(ActiveEffectSimulation.Phase phase, Source source) {
        // Called for every phase, including phases for which beginPhase opened no batch.
        source.endEnemyQueryBatch();
    }

    /**
     * SEMANTIC_ACTION_ENTITIES is named in camel case; other phases use the lower-cased constant
     * name, e.g. DAMAGE_PUDDLES records as "tick.activeEffects.damage_puddles".
     */
    void recordPhase(ActiveEffectSimulation.Phase phase, long durationNs, Source source) {
        String phaseName = switch (phase) {
            case SEMANTIC_ACTION_ENTITIES -> "semanticActionEntities";
            case ENEMY_TELEGRAPHS -> "enemy_telegraphs";
            default -> phase.name().toLowerCase(Locale.ROOT);
        };
        source.recordFlowPhase("tick.activeEffects." + phaseName, durationNs);
    }

    /**
     * True only for phases flagged as enemy-query phases, and then only when the source reports
     * semantic entities or damage puddles for that phase; any other phase yields false.
     */
    private boolean shouldBatchEnemyQueries(ActiveEffectSimulation.Phase phase, Source source) {
        if (!phase.enemyQueryPhase) {
            return false;
        }
        return switch (phase) {
            case SEMANTIC_ACTION_ENTITIES -> source.hasSemanticActionEntities();
            case DAMAGE_PUDDLES -> source.hasDamagePuddles();
            default -> false;
        };
    }
}
