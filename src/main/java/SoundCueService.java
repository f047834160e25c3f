/*
 * Routes game sound requests to an Output sink, first gating each one by a per-cue cooldown
 * measured in ticks. Simple cues play a library preset; dynamic cues build a preset with the
 * semantic composers and shape it through the cue definition. Enemy cues are not played at once:
 * requests made in the same tick are merged into one pending entry per cue id, and
 * flushPendingEnemyCues must be called for that tick to play them with a louder cluster volume.
 * The lastPlayedTicks map is shared by the immediate and queued paths, while semantic events keep
 * their own cooldown map keyed by string.
 */
import dev.branolio.sound.SfxBus;
import dev.branolio.sound.SfxCueId;
import dev.branolio.sound.SfxCuePriority;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SoundCueService {
    /**
     * Sink for finished presets; implementations that only supply the two-argument method get bus
     * and pan dropped by the default overload.
     */
    interface Output {
        void playCuePreset(SfxPreset preset, SfxCuePriority priority);

        default void playCuePreset(SfxPreset preset, SfxCuePriority priority, SfxBus bus, double pan) {
            playCuePreset(preset, priority);
        }
    }

    private final Output output;

    private final SfxCueLibrary cueLibrary;

    private final SemanticSfxComposer semanticComposer;

    private final SemanticSfxEventComposer semanticEventComposer = new SemanticSfxEventComposer();

    private final EnemyCombatAudioGrammar enemyCombatAudioGrammar = new EnemyCombatAudioGrammar();

    /**
     * Last accepted tick for each semantic event cooldown key; kept apart from the per-cue
     * cooldowns.
     */
    private final Map<String, Long> lastSemanticEventTicks = new HashMap<>();

    /**
     * Tick of the last accepted play or queue for each cue id, read and written by both canPlay
     * and canQueue.
     */
    private final EnumMap<SfxCueId, Long> lastPlayedTicks = new EnumMap<>(SfxCueId.class);

    /**
     * At most one pending cluster per enemy cue id, emptied on every flush.
     */
    private final EnumMap<SfxCueId, QueuedEnemyCue> pendingEnemyCues = new EnumMap<>(SfxCueId.class);

    SoundCueService(Output output) {
        this(output, new SfxCueLibrary());
    }

    SoundCueService(Output output, SfxCueLibrary cueLibrary) {
        this.output = output;
        this.cueLibrary = cueLibrary;
        this.semanticComposer = new SemanticSfxComposer();
    }

    void playPlayerAction(ShapeChoice choice, List<ActionRuntimeCommand> commands, long tick) {
        playPlayerAction(choice, commands, 1.0, tick);
    }

    void playPlayerAction(ShapeChoice choice, List<ActionRuntimeCommand> commands, double intensity, long tick) {
        if (!canPlay(SfxCueId.PLAYER_ACTION, tick)) {
            return;
        }
        // The cooldown tick is recorded before composing, so a throttled call does no composition
        // work.
        playDynamic(SfxCueId.PLAYER_ACTION, semanticComposer.composeRelease(SemanticSfxRecipe.fromAction(choice, commands), intensity));
    }

    /**
     * No tick is taken and no cooldown is checked, so every charge phase update reaches the
     * output.
     */
    void playPlayerCharge(ShapeChoice choice, List<ActionRuntimeCommand> commands, double intensity, int phase) {
        playDynamic(SfxCueId.PLAYER_ACTION, semanticComposer.composeCharge(SemanticSfxRecipe.fromAction(choice, commands), intensity, phase));
    }

    void playConstructProjectile(ShapeChoice choice, List<ActionRuntimeCommand> commands, long tick, double volumeScale) {
        if (!canPlay(SfxCueId.CONSTRUCT_PROJECTILE, tick)) {
            return;
        }
        SfxCueDefinition cue = cueLibrary.definition(SfxCueId.CONSTRUCT_PROJECTILE);
        SfxPreset preset = semanticComposer.composeConstructProjectile(SemanticSfxRecipe.fromAction(choice, commands));
        // Volume scaling happens before shaping, and this cue is always sent to the combat bus
        // with a centered pan of 0.0.
        output.playCuePreset(cueLibrary.shape(cue, preset.withVolumeScale(volumeScale)), cue.priority, SfxBus.COMBAT, 0.0);
    }

    void playEnemyHit(boolean elite, long tick) {
        queueEnemyCue(elite ? SfxCueId.ELITE_HIT : SfxCueId.ENEMY_HIT, elite, false, false, tick);
    }

    void playProjectileHit(long tick) {
        play(SfxCueId.PROJECTILE_HIT, tick);
    }

    void playEnemyCombatEvent(EnemyCombatAudioGrammar.Event event, long tick, double intensity) {
        EnemyCombatAudioGrammar.Cue cue = enemyCombatAudioGrammar.cue(event);
        if (!canPlay(cue.id(), tick)) {
            return;
        }
        // The intensity is clamped to the range -1..1 and passed as the pan argument; for example
        // 1.7 becomes 1.0 and -3 becomes -1.0.
        output.playCuePreset(cueLibrary.preset(cue.id()), cue.priority(), cue.bus(), Math.max(-1.0, Math.min(1.0, intensity)));
    }

    void playSemanticDamageTick(long tick) {
        play(SfxCueId.SEMANTIC_DAMAGE_TICK, tick);
    }

    void playSemanticEvent(SemanticSfxEvent event, long tick) {
        if (event == null) {
            return;
        }
        String key = event.cooldownKey();
        // Minimum tick gap by phase: TICK events need 5 ticks, CONTACT events 12, and every other
        // phase 3.
        long minGap = event.phase == SemanticSfxEvent.Phase.TICK ? 5L : event.phase == SemanticSfxEvent.Phase.CONTACT ? 12L : 3L;
        // An unseen key defaults to half of Long.MIN_VALUE so that tick - last cannot overflow and
        // the first event always passes.
        long last = lastSemanticEventTicks.getOrDefault(key, Long.MIN_VALUE / 2);
        if (tick - last < minGap) {
            return;
        }
        lastSemanticEventTicks.put(key, tick);
        SfxCuePriority priority = event.phase == SemanticSfxEvent.Phase.DETONATE || event.phase == SemanticSfxEvent.Phase.MAX_STACK
                ? SfxCuePriority.IMPORTANT
                : SfxCuePriority.NORMAL;
        // CONTACT always goes to the ambient bus; otherwise a pan within 0.01 of center counts as
        // player feedback and any wider pan as combat.
        SfxBus bus = event.phase == SemanticSfxEvent.Phase.CONTACT
                ? SfxBus.AMBIENT
                : Math.abs(event.pan) < 0.01 ? SfxBus.PLAYER_FEEDBACK : SfxBus.COMBAT;
        output.playCuePreset(semanticEventComposer.compose(event), priority, bus, event.pan);
    }

    void playSemanticCombatCue(SemanticCombatCue cue, long tick) {
        if (cue == null) {
            return;
        }
        SfxCueId cueId = switch (cue) {
            case NEGATE -> SfxCueId.SEMANTIC_NEGATE;
            case GLANCE -> SfxCueId.SEMANTIC_GLANCE;
            case GUARD -> SfxCueId.SEMANTIC_GUARD;
            case SHIELD -> SfxCueId.SEMANTIC_SHIELD;
            case MARK -> SfxCueId.SEMANTIC_MARK;
            case SUNDER -> SfxCueId.SEMANTIC_SUNDER;
            case VIRAL -> SfxCueId.SEMANTIC_VIRAL;
        };
        play(cueId, tick);
    }

    void playPuddleTick(DamagePuddle.Kind kind, int stacks, long tick) {
        // Checked before canPlay, so an empty puddle does not use up the cue's cooldown.
        if (stacks <= 0) {
            return;
        }
        SfxCueId cue = puddleTickCue(kind);
        if (!canPlay(cue, tick)) {
            return;
        }
        playDynamic(cue, puddleTickPreset(kind, stacks));
    }

    void playPuddleAmbient(DamagePuddle.Kind kind, long tick) {
        play(puddleAmbientCue(kind), tick);
    }

    void playVenomCrash(int mitigationBands, long tick) {
        // The short-circuit keeps a zero-band crash from recording a cooldown tick.
        if (mitigationBands <= 0 || !canPlay(SfxCueId.VENOM_CRASH, tick)) {
            return;
        }
        playDynamic(SfxCueId.VENOM_CRASH, SfxPreset.venomCrash(mitigationBands));
    }

    /**
     * Dispatches on exact action names; any unrecognised name, null included, falls through to a
     * projectile cast.
     */
    void playEnemyAction(String action, boolean elite, boolean rainVolley, boolean sparkCast, long tick) {
        if ("nova".equals(action)) {
            playEnemyNova(elite, tick);
            return;
        }
        if ("slowField".equals(action)) {
            playEnemySlowField(elite, tick);
            return;
        }
        if ("slam".equals(action)) {
            playEnemySlam(elite, tick);
            return;
        }
        if ("lunge".equals(action)) {
            playEnemyLunge(elite, tick);
            return;
        }
        if ("ray".equals(action)) {
            playEnemyRay(elite, tick);
            return;
        }
        playEnemyProjectileCast(elite, rainVolley, sparkCast, tick);
    }

    void playEnemyProjectileCast(boolean elite, boolean rainVolley, boolean sparkCast, long tick) {
        // A spark cast takes precedence over a rain volley when both flags are set.
        SfxCueId cue = sparkCast ? SfxCueId.ENEMY_SPARK_PROJECTILE_CAST : rainVolley ? SfxCueId.ENEMY_VOLLEY_CAST : SfxCueId.ENEMY_PROJECTILE_CAST;
        queueEnemyCue(cue, elite, rainVolley, sparkCast, tick);
    }

    void playEnemyLunge(boolean elite, long tick) {
        queueEnemyCue(SfxCueId.ENEMY_LUNGE, elite, false, false, tick);
    }

    void playEnemySlam(boolean elite, long tick) {
        queueEnemyCue(SfxCueId.ENEMY_SLAM, elite, false, false, tick);
    }

    void playEnemyRay(boolean elite, long tick) {
        queueEnemyCue(SfxCueId.ENEMY_RAY, elite, false, false, tick);
    }

    void playEnemyNova(boolean elite, long tick) {
        queueEnemyCue(SfxCueId.ENEMY_NOVA, elite, false, false, tick);
    }

    void playEnemySlowField(boolean elite, long tick) {
        queueEnemyCue(SfxCueId.ENEMY_SLOW_FIELD, elite, false, false, tick);
    }

    void playEnemyDefeat(boolean elite, long tick) {
        queueEnemyCue(elite ? SfxCueId.ELITE_DEFEAT : SfxCueId.ENEMY_DEFEAT, elite, false, false, tick);
    }

    /**
     * Call once per tick after all enemy requests for that tick. Only entries queued for the given
     * tick play; clear then drops every entry, so clusters queued for an earlier tick and never
     * flushed are discarded silently. Entries play in the enum order of their cue ids.
     */
    void flushPendingEnemyCues(long tick) {
        if (pendingEnemyCues.isEmpty()) {
            return;
        }
        for (QueuedEnemyCue cue : pendingEnemyCues.values()) {
            if (cue.tick != tick) {
                continue;
            }
            playDynamic(cue.cue, enemyPreset(cue).withVolumeScale(clusterVolumeScale(cue.count)));
        }
        pendingEnemyCues.clear();
    }

    /**
     * Starts a new cluster when none exists or the pending one belongs to another tick; otherwise
     * it merges into it, raising the count and OR-ing the flags, so one elite request makes the
     * whole cluster elite.
     */
    private void queueEnemyCue(SfxCueId cue, boolean elite, boolean rainVolley, boolean sparkCast, long tick) {
        if (!canQueue(cue, tick)) {
            return;
        }
        QueuedEnemyCue pending = pendingEnemyCues.get(cue);
        if (pending == null || pending.tick != tick) {
            pendingEnemyCues.put(cue, new QueuedEnemyCue(cue, tick, elite, rainVolley, sparkCast));
            return;
        }
        pending.count++;
        pending.elite = pending.elite || elite;
        pending.volley = pending.volley || rainVolley;
        pending.spark = pending.spark || sparkCast;
    }

    private boolean canQueue(SfxCueId cueId, long tick) {
        SfxCueDefinition cue = cueLibrary.definition(cueId);
        Long lastPlayed = lastPlayedTicks.get(cueId);
        // Further requests in the same tick join the already queued cluster.
        if (lastPlayed != null && lastPlayed.longValue() == tick) {
            return true;
        }
        // A cue seen before is refused until cooldownTicks have passed since the tick it was
        // admitted; an admitted request records the new tick.
        if (lastPlayed != null && tick - lastPlayed < cue.cooldownTicks) {
            return false;
        }
        lastPlayedTicks.put(cueId, tick);
        return true;
    }

    private SfxPreset enemyPreset(QueuedEnemyCue cue) {
        // Hit and defeat cues use fixed presets, and the hits are sized by the cluster count. Cast
        // and attack cues are composed from an enemy recipe carrying the elite flag and count.
        // Only the spark cast forwards the merged volley flag; the volley cast always sets it.
        // Other ids fall back to the library preset.
        return switch (cue.cue) {
            case ENEMY_HIT -> SfxPreset.enemyHit(false, cue.count);
            case ELITE_HIT -> SfxPreset.enemyHit(true, cue.count);
            case ENEMY_PROJECTILE_CAST -> semanticComposer.compose(SemanticSfxRecipe.enemy("projectile", cue.elite, false, false, cue.count));
            case ENEMY_VOLLEY_CAST -> semanticComposer.compose(SemanticSfxRecipe.enemy("projectile", cue.elite, true, false, cue.count));
            case ENEMY_SPARK_PROJECTILE_CAST -> semanticComposer.compose(SemanticSfxRecipe.enemy("projectile", cue.elite, cue.volley, true, cue.count));
            case ENEMY_LUNGE -> semanticComposer.compose(SemanticSfxRecipe.enemy("lunge", cue.elite, false, false, cue.count));
            case ENEMY_SLAM -> semanticComposer.compose(SemanticSfxRecipe.enemy("slam", cue.elite, false, false, cue.count));
            case ENEMY_RAY -> semanticComposer.compose(SemanticSfxRecipe.enemy("ray", cue.elite, false, false, cue.count));
            case ENEMY_NOVA -> semanticComposer.compose(SemanticSfxRecipe.enemy("nova", cue.elite, false, false, cue.count));
            case ENEMY_SLOW_FIELD -> semanticComposer.compose(SemanticSfxRecipe.enemy("slowField", cue.elite, false, false, cue.count));
            case ELITE_DEFEAT -> SfxPreset.enemyDefeat(true);
            case ENEMY_DEFEAT -> SfxPreset.enemyDefeat(false);
            default -> cueLibrary.preset(cue.cue);
        };
    }

    /**
     * Each extra cluster member adds a fifth of the previous gain, so the scale tends toward 1.25:
     * a count of 2 gives 1.2, 3 gives 1.24 and 4 gives 1.248. Counts of 1 or less stay at 1.0.
     */
    private double clusterVolumeScale(int count) {
        if (count <= 1) {
            return 1.0;
        }
        double scale = 1.0;
        double addedGain = 0.20;
        for (int index = 1; index < count; index++) {
            scale += addedGain;
            addedGain *= 0.20;
        }
        return scale;
    }

    void playCatalogCue(SfxCueId cueId, long tick) {
        play(cueId, tick);
    }

    /**
     * Plays the cue's fixed catalog preset at its defined priority, using the two-argument output.
     */
    private void play(SfxCueId cueId, long tick) {
        if (!canPlay(cueId, tick)) {
            return;
        }
        SfxCueDefinition cue = cueLibrary.definition(cueId);
        output.playCuePreset(cueLibrary.preset(cueId), cue.priority);
    }

    /**
     * Used for composed presets; it applies no cooldown of its own, so callers that want
     * throttling must check canPlay first.
     */
    private void playDynamic(SfxCueId cueId, SfxPreset preset) {
        SfxCueDefinition cue = cueLibrary.definition(cueId);
        output.playCuePreset(cueLibrary.shape(cue, preset), cue.priority);
    }

    /**
     * Unlike canQueue, a second request in the same tick is refused whenever the cue's cooldown is
     * greater than zero.
     */
    private boolean canPlay(SfxCueId cueId, long tick) {
        SfxCueDefinition cue = cueLibrary.definition(cueId);
        Long lastPlayed = lastPlayedTicks.get(cueId);
        if (lastPlayed != null && tick - lastPlayed < cue.cooldownTicks) {
            return false;
        }
        lastPlayedTicks.put(cueId, tick);
        return true;
    }

    private SfxCueId puddleTickCue(DamagePuddle.Kind kind) {
        return switch (kind) {
            case LASH_VENOM -> SfxCueId.LASH_VENOM_PUDDLE_TICK;
            // Iron wake shares the razor wake cue id, and so its cooldown, but gets its own preset
            // below.
            case RAZOR_WAKE, IRON_WAKE -> SfxCueId.RAZOR_WAKE_PUDDLE_TICK;
            default -> SfxCueId.VENOM_PUDDLE_TICK;
        };
    }

    private SfxPreset puddleTickPreset(DamagePuddle.Kind kind, int stacks) {
        return switch (kind) {
            case LASH_VENOM -> SfxPreset.venomPuddleTick(true, stacks);
            case RAZOR_WAKE -> SfxPreset.razorWakePuddleTick(stacks);
            // The stack count is ignored for iron wake; it always plays a non-variant faultline
            // crack.
            case IRON_WAKE -> SfxPreset.faultlineCrack(false);
            default -> SfxPreset.venomPuddleTick(false, stacks);
        };
    }

    private SfxCueId puddleAmbientCue(DamagePuddle.Kind kind) {
        return switch (kind) {
            case LASH_VENOM -> SfxCueId.LASH_VENOM_PUDDLE_AMBIENT;
            case RAZOR_WAKE, IRON_WAKE -> SfxCueId.RAZOR_WAKE_PUDDLE_AMBIENT;
            default -> SfxCueId.VENOM_PUDDLE_AMBIENT;
        };
    }

    /**
     * A mutable cluster record: cue and tick fix its identity, while count and the three flags
     * grow as same-tick requests merge in.
     */
    private static final class QueuedEnemyCue {
        final SfxCueId cue;
        final long tick;
        int count = 1;
        boolean elite;
        boolean volley;
        boolean spark;

        QueuedEnemyCue(SfxCueId cue, long tick, boolean elite, boolean volley, boolean spark) {
            this.cue = cue;
            this.tick = tick;
            this.elite = elite;
            this.volley = volley;
            this.spark = spark;
        }
    }
}
