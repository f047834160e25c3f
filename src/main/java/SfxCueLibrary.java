/*
 * Holds one definition per sound-effect cue id and turns a cue id into a randomly varied preset.
 * Construction fills an enum-keyed map from a fixed table, pairing each id with a cooldown in
 * milliseconds, a priority, a variation and a preset supplier. The preset method looks a
 * definition up, calls its supplier and passes the result to shape, which applies the definition's
 * variation with the one Random shared by the whole library. The size and missingDefinitions
 * methods let callers check how much of the SfxCueId enum the table covers.
 */
import dev.branolio.sound.SfxCueId;
import dev.branolio.sound.SfxCuePriority;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

final class SfxCueLibrary {
    /**
     * EnumMap keeps entries in SfxCueId declaration order and holds one definition per id; in the
     * shown code it is written only by define, which runs only from the constructor.
     */
    private final Map<SfxCueId, SfxCueDefinition> definitions = new EnumMap<>(SfxCueId.class);
    /**
     * One Random serves every shape call, so all variations draw from a single sequence; passing a
     * seeded instance to the second constructor fixes where that sequence starts.
     */
    private final Random random;

    /**
     * Delegates to the Random-taking constructor, so the default table is filled on this path too.
     */
    SfxCueLibrary() {
        this(new Random());
    }

    /**
     * A null random is replaced with a fresh unseeded Random rather than stored, so shape never
     * hands a null Random to a variation. The table is filled only after random is assigned.
     */
    SfxCueLibrary(Random random) {
        this.random = random == null ? new Random() : random;
        defineDefaults();
    }

    /**
     * Fails fast with IllegalArgumentException for any id without an entry. EnumMap.get returns
     * null for a null key, so a null id also ends here, with a message naming null.
     */
    SfxCueDefinition definition(SfxCueId id) {
        SfxCueDefinition definition = definitions.get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Missing SFX cue definition: " + id);
        }
        return definition;
    }

    /**
     * Calls the supplier on every request, so lambda and method-reference suppliers run their
     * SfxPreset factory again each time, while the first two cues hand back the same constant.
     * Either way the result then goes through the definition's variation.
     */
    SfxPreset preset(SfxCueId id) {
        SfxCueDefinition definition = definition(id);
        return shape(definition, definition.presetSupplier.get());
    }

    /**
     * Package-visible, so a caller can apply a definition's variation to a preset it built itself,
     * drawing from the same Random as the preset method.
     */
    SfxPreset shape(SfxCueDefinition definition, SfxPreset preset) {
        return definition.variation.apply(preset, random);
    }

    /**
     * Counts defined ids, not SfxCueId.values(); after construction the default table gives 45,
     * one for each distinct define call.
     */
    int size() {
        return definitions.size();
    }

    /**
     * Walks SfxCueId.values() in declaration order and collects each id that has no entry; an
     * empty list means every enum constant has a definition.
     */
    List<SfxCueId> missingDefinitions() {
        List<SfxCueId> missing = new ArrayList<>();
        for (SfxCueId id : SfxCueId.values()) {
            if (!definitions.containsKey(id)) {
                missing.add(id);
            }
        }
        return missing;
    }

    /**
     * Each call registers one id with its cooldown in milliseconds, priority, the variation that
     * shape later applies, and the supplier of the base preset. Several ids share a factory but
     * differ elsewhere; for example, SEMANTIC_NEGATE and SEMANTIC_GUARD both use aegisBlock, with
     * cooldowns of 10 and 12 ms.
     */
    private void defineDefaults() {
        // The first two cues pass SfxVariation.NONE and a supplier that returns a fixed SfxPreset
        // constant.
        define(SfxCueId.SPORE_CHOIR_RESONANCE, 60L, SfxCuePriority.NORMAL,
                SfxVariation.NONE, () -> SfxPreset.CHOIR_RESONANCE);
        define(SfxCueId.MYCELIUM_PULSE, 24L, SfxCuePriority.NORMAL,
                SfxVariation.NONE, () -> SfxPreset.MYCELIUM_PULSE);
        define(SfxCueId.PLAYER_ACTION, 0L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.018, 0.045, 4, 0.06, 0.06),
                () -> SfxPreset.playerAttack(0));
        define(SfxCueId.CONSTRUCT_PROJECTILE, 3L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.022, 0.055, 5, 0.08, 0.07), SfxPreset::projectileHit);
        define(SfxCueId.ENEMY_HIT, 2L, SfxCuePriority.NORMAL,
                new SfxVariation(0.035, 0.10, 8, 0.12, 0.10), () -> SfxPreset.enemyHit(false));
        define(SfxCueId.ELITE_HIT, 1L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.025, 0.08, 6, 0.10, 0.08), () -> SfxPreset.enemyHit(true));
        define(SfxCueId.SEMANTIC_DAMAGE_TICK, 2L, SfxCuePriority.NORMAL,
                new SfxVariation(0.05, 0.08, 5, 0.08, 0.08), SfxPreset::semanticDamageTick);
        define(SfxCueId.SEMANTIC_NEGATE, 10L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.02, 0.05, 4), SfxPreset::aegisBlock);
        define(SfxCueId.SEMANTIC_GLANCE, 10L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.025, 0.06, 4), SfxPreset::bulwarkBrace);
        define(SfxCueId.SEMANTIC_GUARD, 12L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.02, 0.05, 4), SfxPreset::aegisBlock);
        define(SfxCueId.SEMANTIC_SHIELD, 10L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.025, 0.06, 4), SfxPreset::shieldAbsorb);
        define(SfxCueId.SEMANTIC_MARK, 10L, SfxCuePriority.NORMAL,
                new SfxVariation(0.03, 0.07, 5), SfxPreset::triangleNeedleSnap);
        define(SfxCueId.SEMANTIC_SUNDER, 8L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.025, 0.06, 5), () -> SfxPreset.faultlineCrack(false));
        define(SfxCueId.SEMANTIC_VIRAL, 10L, SfxCuePriority.NORMAL,
                new SfxVariation(0.04, 0.08, 5), SfxPreset::contagionBloomPop);
        // Same projectileHit factory as CONSTRUCT_PROJECTILE, but with a 2 ms cooldown instead of
        // 3 and its own variation values.
        define(SfxCueId.PROJECTILE_HIT, 2L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.045, 0.080, 5, 0.14, 0.10), SfxPreset::projectileHit);
        define(SfxCueId.VENOM_PUDDLE_TICK, 8L, SfxCuePriority.NORMAL,
                new SfxVariation(0.06, 0.14, 8, 0.18, 0.16), () -> SfxPreset.venomPuddleTick(false, 1));
        define(SfxCueId.RAZOR_WAKE_PUDDLE_TICK, 7L, SfxCuePriority.NORMAL,
                new SfxVariation(0.045, 0.10, 6, 0.16, 0.12), () -> SfxPreset.razorWakePuddleTick(1));
        define(SfxCueId.LASH_VENOM_PUDDLE_TICK, 10L, SfxCuePriority.NORMAL,
                new SfxVariation(0.05, 0.12, 8, 0.16, 0.14), () -> SfxPreset.venomPuddleTick(true, 1));
        define(SfxCueId.VENOM_PUDDLE_AMBIENT, 9L, SfxCuePriority.NORMAL,
                new SfxVariation(0.07, 0.12, 12, 0.20, 0.18), () -> SfxPreset.boilingAmbient(false));
        define(SfxCueId.RAZOR_WAKE_PUDDLE_AMBIENT, 8L, SfxCuePriority.NORMAL,
                new SfxVariation(0.045, 0.09, 8, 0.16, 0.12), SfxPreset::razorWakeAmbient);
        define(SfxCueId.LASH_VENOM_PUDDLE_AMBIENT, 11L, SfxCuePriority.NORMAL,
                new SfxVariation(0.06, 0.10, 12, 0.18, 0.16), () -> SfxPreset.boilingAmbient(true));
        define(SfxCueId.VENOM_CRASH, 8L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.025, 0.080, 8), () -> SfxPreset.venomCrash(1));
        define(SfxCueId.ENEMY_WINDUP, 5L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.018, 0.045, 5), SfxPreset::enemyAttackWindup);
        define(SfxCueId.ENEMY_PROJECTILE_CAST, 3L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.03, 0.07, 6, 0.10, 0.08),
                () -> SfxPreset.enemyProjectileCast(false, false, false));
        // Differs from ENEMY_PROJECTILE_CAST only in the middle flag passed to
        // enemyProjectileCast; the spark cast below sets the last flag instead.
        define(SfxCueId.ENEMY_VOLLEY_CAST, 4L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.025, 0.06, 6, 0.10, 0.08),
                () -> SfxPreset.enemyProjectileCast(false, true, false));
        define(SfxCueId.ENEMY_SPARK_PROJECTILE_CAST, 3L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.025, 0.06, 5, 0.09, 0.07),
                () -> SfxPreset.enemyProjectileCast(false, false, true));
        define(SfxCueId.ENEMY_LUNGE, 4L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.025, 0.070, 6, 0.10, 0.08), () -> SfxPreset.enemyLunge(false));
        define(SfxCueId.ENEMY_SLAM, 5L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.02, 0.06, 6, 0.08, 0.07), () -> SfxPreset.enemySlam(false));
        define(SfxCueId.ENEMY_RAY, 5L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.02, 0.05, 5, 0.08, 0.06), () -> SfxPreset.enemyRay(false));
        define(SfxCueId.ENEMY_NOVA, 6L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.02, 0.06, 6, 0.08, 0.07), () -> SfxPreset.enemyNova(false));
        define(SfxCueId.ENEMY_SLOW_FIELD, 7L, SfxCuePriority.ENEMY_ATTACK,
                new SfxVariation(0.02, 0.06, 7, 0.08, 0.07), () -> SfxPreset.enemySlowField(false));
        define(SfxCueId.PROJECTILE_NEAR_MISS, 8L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.018, 0.040, 4), SfxPreset::projectileNearMiss);
        define(SfxCueId.PROJECTILE_PLAYER_HIT, 3L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.018, 0.045, 4), SfxPreset::projectilePlayerHit);
        define(SfxCueId.PROJECTILE_GEOMETRY_BLOCK, 4L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.020, 0.050, 5), SfxPreset::projectileGeometryBlock);
        define(SfxCueId.PROJECTILE_WALL_HIT, 5L, SfxCuePriority.NORMAL,
                new SfxVariation(0.025, 0.060, 5), SfxPreset::projectileWallHit);
        define(SfxCueId.PROJECTILE_DEFLECT, 3L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.018, 0.045, 4), SfxPreset::projectileDeflect);
        define(SfxCueId.ENEMY_DEFEAT, 2L, SfxCuePriority.NORMAL,
                new SfxVariation(0.025, 0.070, 6, 0.10, 0.08), () -> SfxPreset.enemyDefeat(false));
        define(SfxCueId.ELITE_DEFEAT, 1L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.020, 0.060, 5, 0.08, 0.06), () -> SfxPreset.enemyDefeat(true));
        // The dash and passive cues from here on use a 0 ms cooldown, as PLAYER_ACTION does above.
        define(SfxCueId.DASH, 0L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.035, 0.080, 5, 0.10, 0.08), SfxPreset::dash);
        define(SfxCueId.DASH_ECHO_RETURN, 0L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.025, 0.070, 6), SfxPreset::dashEchoReturn);
        define(SfxCueId.PASSIVE_POINT, 0L, SfxCuePriority.NORMAL,
                new SfxVariation(0.03, 0.06, 6), SfxPreset::passivePoint);
        define(SfxCueId.PASSIVE_NODE_APPLY, 0L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.025, 0.06, 5), SfxPreset::passiveNodeApply);
        define(SfxCueId.PASSIVE_MAJOR_ACTIVATE, 0L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.018, 0.05, 8), SfxPreset::passiveMajorActivate);
        define(SfxCueId.PASSIVE_PORT_LINK, 0L, SfxCuePriority.IMPORTANT,
                new SfxVariation(0.020, 0.05, 6), SfxPreset::passivePortLink);
        // Shares contagionBloomPop with SEMANTIC_VIRAL, but with a 0 ms cooldown instead of 10 and
        // a five-value variation.
        define(SfxCueId.CONTAGION_BLOOM_POP, 0L, SfxCuePriority.NORMAL,
                new SfxVariation(0.055, 0.10, 5, 0.18, 0.14), SfxPreset::contagionBloomPop);
    }

    /**
     * Uses put, so defining an id twice would keep only the later definition; the table above
     * defines each id once.
     */
    private void define(
            SfxCueId id,
            long cooldownMs,
            SfxCuePriority priority,
            SfxVariation variation,
            Supplier<SfxPreset> presetSupplier) {
        definitions.put(id, new SfxCueDefinition(id, cooldownMs, priority, variation, presetSupplier));
    }
}
