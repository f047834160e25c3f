/**
 * Runs every configured action of a boss kind in both phases before it is needed. Each action is
 * compiled, then its telegraph and semantic entities are built and handed to the Source's prewarm
 * hooks. prewarmAction throws if an action compiles to no commands, so a missing recipe surfaces
 * during prewarm.
 */
final class BossRuntimePrewarmService {
    void prewarm(Boss boss, Source source) {
        if (boss == null) return;
        for (BossActionBalanceConfig.ActionTuning action : BossActionBalanceConfig.actions(boss.kind)) {
            for (int phase = 1; phase <= 2; phase++) prewarmAction(boss, action, phase, source);
        }
    }

    void prewarmAction(Boss boss, BossActionBalanceConfig.ActionTuning action, int phase, Source source) {
        if (boss == null || action == null) return;
        ActionRuntimeGameSystem.CompiledAction compiled = source.compile(boss.kind, action.id);
        if (!compiled.hasCommands())
            throw new IllegalStateException("Missing semantic boss action recipe for " + boss.kind.name() + " " + action.id);
        // The telegraph sits at the boss position with angle 0. Its width, length, radius and
        // windup come from the phase tuning, and its damage is the boss damage times the phase
        // multiplier.
        BossTelegraph telegraph = new BossTelegraph(action.type, boss.x, boss.y, 0, action.width(phase),
                action.length(phase), action.radius(phase), action.windup(phase),
                boss.damage * action.damageMultiplier(phase), boss.color, action.id);
        source.prewarmTelegraph(telegraph);
        // The semantic entities are built from the compiled commands after applying the boss's
        // per-phase tuning, with the telegraph length passed along, so each phase's variant is
        // created once here.
        for (SemanticActionEntity entity : SemanticActionEntityFactory.createAll(BossSemanticTuning.apply(boss.kind,
                phase, telegraph, telegraph.length, compiled.commands), source.semanticContext(telegraph, boss.kind))) {
            source.prewarmEntity(entity);
        }
    }

    interface Source {
        ActionRuntimeGameSystem.CompiledAction compile(BossKind kind, String actionId);
        SemanticActionEntityFactory.Context semanticContext(BossTelegraph telegraph, BossKind kind);
        void prewarmTelegraph(BossTelegraph telegraph);
        void prewarmEntity(SemanticActionEntity entity);
    }
}
