/**
 * Runs every active-effect phase once per update in enum declaration order, timing each one and
 * driving the Context through begin, run, end and record calls. Each index-refresh phase is placed
 * directly before the semantic-entity or damage-puddle phase that follows it.
 */
final class ActiveEffectSimulation {
    enum Phase {
        PRE_SEMANTIC_INDEX_REFRESH("pre-semantic index refresh", false),
        SEMANTIC_ACTION_ENTITIES("semantic action entities", true),
        PRE_AREA_INDEX_REFRESH("pre-area index refresh", false),
        DAMAGE_PUDDLES("damage puddles", true),
        ENEMY_TELEGRAPHS("enemy telegraphs", false);

        final String label;
        /**
         * Marks phases that query enemies; the runtime opens an enemy query batch only for these.
         */
        final boolean enemyQueryPhase;

        Phase(String label, boolean enemyQueryPhase) {
            this.label = label;
            this.enemyQueryPhase = enemyQueryPhase;
        }
    }

    interface Context {
        void beginActiveEffectPhase(Phase phase);

        void runActiveEffectPhase(Phase phase);

        void endActiveEffectPhase(Phase phase);

        void recordActiveEffectPhase(Phase phase, long durationNs);
    }

    /**
     * values() follows declaration order, so reordering the constants reorders the update.
     */
    private static final Phase[] UPDATE_ORDER = Phase.values();

    /**
     * If run throws, end and record still happen before the exception stops the loop, but an
     * exception from begin skips all three. The timed span includes both begin and end.
     */
    void update(Context context) {
        for (Phase phase : UPDATE_ORDER) {
            long startedAt = System.nanoTime();
            context.beginActiveEffectPhase(phase);
            try {
                context.runActiveEffectPhase(phase);
            } finally {
                try {
                    context.endActiveEffectPhase(phase);
                } finally {
                    context.recordActiveEffectPhase(phase, System.nanoTime() - startedAt);
                }
            }
        }
    }
}
