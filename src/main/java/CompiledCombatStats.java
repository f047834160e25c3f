/**
 * Mutable holder of combat modifiers that CombatStatsCompiler.compile fills field by field and
 * returns. Booleans record gear effects or passives that are present, doubles carry chances and
 * additive bonuses, and ints carry extra counts or charges. The fields carry no checks of their
 * own; the ranges and caps they hold come from how compile derives them.
 */
class CompiledCombatStats {
    boolean phaseCut;
    boolean phaseSlow;
    boolean dashWakeSize;
    boolean dashWakeLingering;
    boolean dashWakeSunder;
    boolean echoNova;
    boolean echoSlow;
    boolean triggeredProjectileSunder;
    boolean triggeredProjectileFork;
    boolean negatedHitsRestoreShape;
    boolean aegisRadius;
    boolean aegisSunder;
    boolean squareTremorEngine;
    boolean squareGuardianBarrier;
    boolean squareIronWake;
    boolean squareSeismicDebt;
    boolean squareQuarryHeart;
    boolean squarePrismaticFoundry;
    boolean triangleKineticApex;
    boolean triangleEvasiveAngles;
    boolean triangleNeedleIntake;
    boolean triangleNeedleVelocity;
    boolean triangleMirageSiphon;
    boolean triangleParallaxGate;
    boolean circleSporeChoir;
    boolean circleGerminationDebt;
    boolean circleSymbioticWard;
    boolean circleLivingBoundary;
    boolean circleMycelialMap;
    boolean circleBloomRotation;
    boolean passivePayloadRelay;
    boolean passiveSaturationValve;
    boolean passiveCounterweight;
    boolean passiveBranchCapacitor;
    boolean passiveClosedCircuit;
    boolean passiveCollisionLedger;
    boolean passiveClosedPath;
    boolean passiveResidualSelf;
    boolean passiveBoundaryConditions;
    boolean passiveChromaticOverdraft;
    boolean passiveConservationOfForm;
    boolean passiveFailedProof;
    boolean passiveCoringPrinciple;
    boolean passiveDistributedShape;
    boolean passiveHostEcology;
    /**
     * Set by compile to 1 when passiveCoringPrinciple is true, otherwise 0.
     */
    int projectileGeometryPayloadCapacity;
    double onHitSunderChance;
    double onHitSlowChance;
    double onHitMarkChance;
    double negateChance;
    double incomingDamageReduction;
    double skillHealingBonus;
    double criticalDamageBonus;
    double colorSpentShapeLeechPercent;
    double activeSkillEchoChance;
    double echoedSkillEffectivenessBonus;
    double quicksilverDashSpeed;
    double shieldedDamageReduction;
    double viralSpreadRangeBonus;
    double viralSpreadChanceBonus;
    boolean viralSpreadGuaranteed;
    double viralDurationBonus;
    double projectileDurationBonus;
    double projectileSpeedBonus;
    double statusDurationBonus;
    double markDurationBonus;
    double markedDamageBonus;
    double markedCritDamageBonus;
    double sunderDurationBonus;
    double sunderEffectivenessBonus;
    double slowDurationBonus;
    double slowEffectivenessBonus;
    double slowActionSpeedReduction;
    double bleedDurationBonus;
    double projectileDistanceDamageBonus;
    double projectileSizeBonus;
    double projectileKnockbackBonus;
    double hitKnockbackBonus;
    boolean projectileStatusSpreadOnFork;
    double sunderedDamageBonus;
    double afterimageThreadDamageBonus;
    double maxShapeBonus;
    double maxColorBonus;
    double movementSpeedBonus;
    double onHitMovementSpeedBonus;
    double dashCooldownReduction;
    double attackDamageBonus;
    double skillHitDamageBonus;
    double dotDamageBonus;
    double areaSizeBonus;
    double durationBonus;
    double incomingDebuffReduction;
    double activeCooldownReduction;
    double shapeRegenFlat;
    double shapeRegenTickBonus;
    double regenTickIntervalReductionSeconds;
    double shapeRegenCritChance;
    double regenCritBonus;
    double colorRegenFlat;
    double colorRegenTickBonus;
    double critChanceBonus;
    double rareDropBonus;
    double allDropBonus;
    /**
     * Starts at 1.0 so a fresh, uncompiled instance scales leech by identity; compile writes 1.0
     * plus the passive value.
     */
    double leechEffectivenessMultiplier = 1.0;
    double leechSpeedMultiplier = 1.0;
    double damageShapeLeechPercent;
    double damageColorLeechPercent;
    double leechCritChance;
    double shieldCapacityBonus;
    /**
     * Compile caps this at 0.35; lower values pass through unchanged.
     */
    double barrierEfficiency;
    /**
     * At most 0.55 after compile; reserve facet lifts it to at least 0.28.
     */
    double glanceReduction;
    /**
     * Seconds per charge, taken as the reciprocal of the gear recharge rate; it is 0.0 when there
     * is no rate and no reserve facet.
     */
    double glanceRechargeSeconds;
    /**
     * Stays 1 unless compile sees reserve facet, which sets 2.
     */
    int glanceMaxCharges = 1;
    double guardDurationBonus;
    double guardEffectivenessBonus;
    double orbitingFacetSummonChance;
    double orbitingFacetDurationBonus;
    double orbitingFacetDamageBonus;
    double retaliationShardDamageBonus;
    int cooldownEffectCount;
    int regenCritEffectCount;
    int critEffectCount;
    int dropEffectCount;
    int rareEffectCount;
    /**
     * Extra fork, chain, ricochet and pierce times, each taken from a passive budget rounded to
     * the nearest int.
     */
    int projectileForkAdditionalTimes;
    int projectileChainAdditionalTimes;
    int projectileRicochetAdditionalTimes;
    int projectilePierceAdditionalTimes;
    /**
     * Rounded passive stack cap plus 2 from reservoir coil.
     */
    int viralAdditionalStacks;
    double bleedTickRateBonus;
    /**
     * Rounded passive guard stacks plus 1 from guardweave.
     */
    int guardAdditionalStacks;
    int antibodyAdditionalCharges;
    /**
     * Raw passive counts from compile, so duplicate passives add up instead of collapsing into one
     * flag.
     */
    int orbitingFacetDurationDoublerCount;
    int retaliationShardReleaseCount;
    int shieldedRetaliationShardCount;
    int retaliationShardInheritCount;

}
