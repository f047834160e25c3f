/*
 * Holds the mutable state of one spawned action entity (a projectile, hitbox, field, summon or
 * trap) and derives identity and network data from it. The constructor clamps the core spawn
 * values and computes a creation seed from them. Most tuning fields keep their defaults until
 * other code assigns them after construction. simulationSeed, replicationFingerprint and
 * multiplayerSnapshot read that state to give a deterministic seed, a hash of the replicated
 * fields and a size-bounded wire descriptor. Per-tick hit memory records targets already struck
 * until resetHitMemoryForTick clears it. beginVisualLinger ends simulation life but keeps a
 * presentation timer, which visualOnly and the snapshot both consult.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Almost every field is package-private and mutable. The final ones are kind, the creation seed,
 * the identity strings, the two colors, attachedToSource, tickInterval, the absorb and threshold
 * settings, triggerDamage and the per-entity buffer lists.
 */
final class SemanticActionEntity {
    /**
     * The ordinal of each constant is used twice: fallbackCreationSeed starts its hash at ordinal
     * + 1, and multiplayerSnapshot packs it into flags from bit 8 up. Reordering or inserting
     * constants therefore changes every creation seed and the kind carried in those flags.
     */
    enum Kind { PROJECTILE, HITBOX, FIELD, SUMMON, TRAP }
    final Kind kind;
    boolean runtimeRegistered;
    Boss encounterOwner;
    boolean encounterCancelled;
    /**
     * While this stays unassigned, simulationSeed returns creationSeed; once assigned, the seed
     * comes from the id value alone.
     */
    EntityId entityId = EntityId.UNASSIGNED;
    /**
     * Defaults to the local player. It is mixed into replicationFingerprint and sent as the source
     * in the snapshot.
     */
    PlayerId sourcePlayerId = PlayerId.LOCAL;
    /**
     * Derived in the constructor from the raw spawn arguments, so two entities built with
     * identical kind, ids, position, direction, radius and life get the same value.
     */
    final long creationSeed;
    final String actionId; final String componentId; final Color color; final Color secondaryColor;
    /**
     * A value of -1 is passed unchanged into the snapshot presentation, so any meaning of "unset"
     * is left to the receiver.
     */
    int fillAlpha = -1; int strokeAlpha = -1;
    // Resolved action-authored descriptors.
    final String visualPrimitive; final String material; final String visualRole;
    final String particleFactory; String effectTag = ""; String runtimeGroup = "";
    WorldFloorSubstrate.Property worldSubstrate = WorldFloorSubstrate.Property.INERT;
    boolean worldGeometryBreakRewarded;
    String worldObjectArchetypeId = "";
    WorldObjectArchetypeCatalog.Behavior worldObjectBehavior;
    boolean awakenableWorldObject;
    boolean autonomousPresentation;
    int autonomousMoveAnimationTimer; int autonomousMoveAnimationPhase;
    int autonomousHitAnimationTimer;
    double autonomousAnimationDirectionX = 1.0;
    double autonomousAnimationDirectionY;
    boolean awakensWorldObjects; double worldObjectAwakenDurationScale = 1.0;
    double worldObjectAwakenMoveSpeedScale = 1.0;
    double worldObjectAwakenIntegrityScale = 1.0; double worldObjectDormancyScale = 1.0; int worldObjectAwakenCap = 3;
    boolean worldObjectAwakened; int worldObjectAwakenRemaining; int worldObjectAwakenMax;
    int worldObjectAwakenElapsed;
    int worldObjectDormancyRemaining; String worldObjectAwakenedByActionId = "";
    int worldObjectPulseTimer; int worldObjectAttackTimer; int worldObjectAttackCycle;
    WorldObjectAwakeningService.Snapshot worldObjectAwakeningSnapshot;
    boolean aiCoverAnchor;
    /**
     * The constructor clamps life and maxLife to at least 1 and delay to at least 0. Width and
     * depth widen collisionBoundsRadius, but only for hitboxes and projectiles.
     */
    final boolean attachedToSource; int width, depth, delay; double x, y, dx, dy; int radius, life, maxLife;
    boolean persistentDuration; boolean permanentByGlyph; int permanentEntityCap;
    // Presentation timer that can outlast the simulation lifetime (see beginVisualLinger).
    int visualLife; int visualMaxLife;
    /**
     * remainingTravel starts at -1. It and the pierce, chain, fork and ricochet budgets are all
     * part of replicationFingerprint.
     */
    double damage; boolean critical; boolean lastHitCritical; double speed; double remainingTravel = -1; boolean nearMissSoundPlayed; int pierceBudget; int chainBudget; int forkBudget; int ricochetBudget; double chainRange;
    boolean grantsGuard; int guardStacks = 1; int guardInitialStacks = 1; int guardMaxStacks = 4; int guardDuration = 240; double guardMitigationPerStack = 0.12;
    boolean grantsDamageShield; boolean triggeredDelivery; boolean payloadRelay; boolean saturationValve; boolean counterweight; boolean branchCapacitor; boolean closedCircuit; boolean collisionLedger; boolean gearSemanticEtchesApplied; boolean passivePayloadEtchesApplied; boolean counterweightApplied; double damageShieldPercent;
    /**
     * tickInterval is clamped to zero or more and fixed for the entity's life. tickTimer starts at
     * 0 and is hashed into the fingerprint.
     */
    double leechPercent; double colorLeechPercent; final int tickInterval; int tickTimer; boolean appliesViral;
    int statusStacks = 1; int statusDuration; int maxStatusStacks; String stackDetonateStatus = ""; double stackDetonateDamageScale; double stackDetonateHealingFraction; double stackDetonateResourcePerStack; boolean stackDetonateConsumesStatus = true;
    boolean statusAssimilator; String assimilatedStatusTypes = ""; int assimilatedStatusMask; int assimilateGrowthPerStatus; int assimilateMaxGrowth; int assimilatedGrowth; int assimilateStatusDuration;
    boolean displacementTether; double tetherRadius; int tetherMaxTargets; double tetherReturnForce; double tetherDamage; double tetherBossDamage; int tetherSnapCooldown; int tetherSnapTimer; int tetherAcquireTimer; Enemy[] tetherTargets; double[] tetherTargetX; double[] tetherTargetY; int tetherTargetCount; boolean tetherBossAttached;
    int projectileBlockCapacity; int projectileBlocksRemaining; double projectileBlockPulseDamage; double projectileBlockPulseRadius;
    double healPercent; double pullStrength; double slowStrength; boolean appliesSunder; int sunderDuration; double sunderDamageBonus;
    boolean consumesGuardStacks; double guardDamagePerStack; boolean appliesMark; int markDuration; double markedDamageBonus;
    String requiredTargetStatus = ""; String consumedTargetStatus = ""; int consumeTargetStatusFrames; boolean targetStatusBossProxy;
    double bleedDamage; int bleedDuration; boolean appliesStun; int stunDuration; double knockbackStrength; double echoChance; double echoDamageScale; final boolean absorbsIncomingHit;
    boolean suppressesHealing; Enemy sourceEnemy; String sourceName = ""; Enemy singleTargetEnemy;
    /**
     * Only absorbThreshold is clamped (to zero or more). A null thresholdTrigger or
     * thresholdPayloadId is stored as an empty string, so later reads need no null check.
     */
    final double absorbPercent; final double absorbThreshold; final String thresholdTrigger; final String thresholdPayloadId; final boolean removeOnThreshold; final double triggerDamage;
    /**
     * List.of() is immutable, so code that wants commands here must assign a new list rather than
     * add to this one.
     */
    String shatterTrigger = ""; String shatterPayloadId = ""; java.util.List<ActionRuntimeCommand> shatterCommands = java.util.List.of();
    double shatterDamage; boolean removeOnShatter; boolean shattered; int rearmCooldownFrames; boolean consumeOnHit; boolean filledCollision; boolean geometryImpactEnabled = true; boolean geometryShatterOnImpact; boolean geometryImpactAllKinetic; boolean geometryImpactPreservesIntegrity; boolean geometryImpactRadial; double geometryImpactImpulse; boolean suppressProcRefresh;
    boolean damagePresentation; boolean hostileToPlayer; String damagePresentationPrimitive = ""; int damagePresentationCount; int damagePresentationDuration; double damagePresentationSpread; double damagePresentationSpeed; java.awt.Color damagePresentationColor; java.awt.Color damagePresentationSecondaryColor;
    double[] areaPolygonX; double[] areaPolygonY; int areaPolygonCount;
    double[] areaParticleX; double[] areaParticleY; int areaParticleCount; int areaParticleBoundaryCount;
    double absorbedAmount; boolean transformsPlayerProjectiles; final List<SemanticActionEntity> transformOutputBuffer = new java.util.ArrayList<>(); final List<SemanticActionEntity> transformConsumedBuffer = new java.util.ArrayList<>(); int transformMaxInputs; int transformVisualLimit; int transformSoundCooldown;
    int transformSparkCount; double transformSparkSpread; double transformedProjectileDamageBaseMultiplier; double transformedProjectileDamagePerInput; double transformedProjectileSpeed; int transformedProjectileRadius; int transformedProjectileDuration; double transformedProjectileSpawnOffset; String transformedProjectileTarget = "source"; int transformedProjectileCount = 1; double transformedProjectileSpread; String transformExcludedVisualRole = ""; boolean suppressProjectileTransform;
    boolean modifiesFriendlyProjectiles; int projectileModifierMaxInputs; int projectileModifierAppliedCount; double projectileModifierDamageMultiplier = 1.0; double projectileModifierSpeedMultiplier = 1.0; double projectileModifierHostSpeedMultiplier = 1.0; double projectileModifierHostMaxSpeed; String projectileModifierIncludedVisualRole = ""; int projectileModifierPierceBonus; boolean projectileModifierAlignsToHost; boolean projectileModifierInheritsPayloads; boolean projectileModifierApplied;
    long boundaryRouteReadyTick;
    double boundaryCenterX; double boundaryCenterY; double boundaryTraversalRadius;
    double boundaryTraversalStartAngle; double boundaryTraversalSweep; int boundaryTraversalFrames; int boundaryTraversalRemaining;
    SemanticActionEntity boundaryTraversalHost; double boundaryTraversalOutset;
    double boundaryTraversalStartDistance; double boundaryTraversalTravelDistance; double boundaryTraversalDirection;
    double[] boundaryShapeLocalX; double[] boundaryShapeLocalY; int boundaryShapeCount; double boundaryShapePerimeter;
    boolean conservationSeedSuppressed;
    String floorSurface = ""; int floorSurfaceIntensity; double floorSurfaceDepositFactor; int floorSurfaceDuration; int floorSurfaceSpread;
    int floorSurfaceContactRow = Integer.MIN_VALUE; int floorSurfaceContactCol = Integer.MIN_VALUE;
    int floorSurfaceContactCursor; boolean floorSurfaceContactComplete;
    int weatherSurfaceContactRow = Integer.MIN_VALUE; int weatherSurfaceContactCol = Integer.MIN_VALUE;
    List<SemanticGeometryPayloadService.Payload> geometryPayloads;
    /**
     * kineticRotation starts as NaN. While it is not finite, multiplayerSnapshot reports the
     * heading of (dx, dy) instead.
     */
    boolean kineticBody; double kineticMass = 1.0; double kineticCollisionScale = 1.0; double kineticFriction = 0.9; double kineticPushTransfer = 1.0; double kineticCollisionDamage; double kineticCrushDamage; double kineticBossDamageScale; double kineticNearbyBodyDamageScale; double kineticNearbyBodyRadius; int kineticNearbyBodyCap; boolean kineticPushesBodies; boolean kineticBodyScopeOtherActions; boolean kineticCollidesWithBodies; double kineticBodyRestitution = 0.55; double kineticRotation = Double.NaN; double kineticAngularVelocity; double kineticAngularResponse = 1.0; double kineticAngularDamping = 0.93; double kineticMaxAngularSpeed = 0.1; boolean kineticSharedCollisionCooldown; int kineticCollisionCooldown; int kineticCollisionTimer;
    double kineticVelocityX, kineticVelocityY;
    int kineticResinBondTimer; long kineticResinBondPartnerSeed; double kineticResinBondPartnerX; double kineticResinBondPartnerY; double kineticResinBondStrength;
    boolean kineticPressureRelay; double kineticPressureThreshold; double kineticPressureMass; int kineticPressureCharge; int kineticPressureChargeFrames = 24; int kineticPressureCooldown; int kineticPressureAnimationPhase; double kineticPressureDirectionX = 1.0; double kineticPressureDirectionY; int kineticStructuralImpactCooldown; int kineticStructuralImpactRow = Integer.MIN_VALUE; int kineticStructuralImpactCol = Integer.MIN_VALUE;
    boolean solidBody; boolean geometryReactor; boolean geometryExplodesOnSunder; boolean geometryControlsOnSlow; boolean geometryControlsOnStun; boolean geometryPulsesOnViral; boolean geometryMovesOnKnockback;
    int geometryReactionRadius; int geometryReactionCooldown; int geometryControlTimer; int geometryViralTimer; int geometrySlowDuration; int geometryStunDuration; int geometryViralStacks; int geometryViralDuration;
    double geometryExplosionDamage; double geometryControlDamage; double geometryControlBossDamage; double geometryViralDamage; boolean geometrySelfMoveApplied;
    boolean spatialLink; double spatialLinkRotation; int spatialTransitCooldown; int spatialTransitTimer;
    boolean mobilePayloadHost; MobilePayloadHostNavigationService.State minionNavigation; double hostMoveSpeed; double hostLeash; int hostEmitEvery; int hostEmitTimer; int hostEmitRadius; int hostEmitDuration; int hostEmitTick;
    int hostStrain; int adaptationMask; int adaptationSaturation; int dominantAdaptation;
    boolean destructibleSummon; boolean semanticMinion; String minionLabel = "Minion"; boolean companionHud; String companionLabel = "Host"; int minionCap; double minionRelayRange; int minionRelayEvery; int minionRelayTimer; double minionProjectileWardRange; double minionProjectileWardDamageScale; double minionKineticDriveScale = 1.0; double summonShape; double summonMaxShape; boolean summonShapeScaled;
    boolean statusNetwork; String networkMemberStatus = ""; int networkMaxMembers; double networkLinkRange; int networkBossProxyEvery;
    boolean targetGraph; String graphMemberStatus = ""; int graphMaxVertices; int graphBaseVertices; double graphEdgeWidth; double graphRouteRange; double graphRouteDamageMultiplier = 1; boolean graphBossProxy; boolean graphIncludesUnstatused; boolean graphPrioritizesStatus; int graphStatusChainBonus; int graphPulseEvery; int graphPulseTimer; double graphPulseDamage; double graphStatusDamageMultiplier = 1; int graphConsumeStatusFrames; boolean targetGraphRouted; String chainTargetStatus = ""; double[] graphVertexX; double[] graphVertexY; int graphVertexCount;
    long graphMembershipSignature = Long.MIN_VALUE; long graphMembershipCacheHits; long graphMembershipCacheMisses;
    final List<Enemy> graphCachedVertices = new ArrayList<>(); final List<Enemy> graphCachedEdgeTargets = new ArrayList<>(); int graphCachedStatusVertexCount;
    boolean targetTurret;
    /**
     * Like shatterCommands, targetTurretProjectileCommands starts as an immutable empty list that
     * must be replaced, not added to.
     */
    boolean articulatedTurret; double targetTurretRange; int targetTurretMaxTargets; double targetTurretDamage; String targetTurretProjectilePayloadId = ""; java.util.List<ActionRuntimeCommand> targetTurretProjectileCommands = java.util.List.of();
    ShapeChoice sourceShape = ShapeChoice.SQUARE; String targetTurretPriorityStatuses = ""; double targetTurretStatusDamageMultiplier = 1.0; boolean targetTurretBossProxy;
    double[] targetTurretX; double[] targetTurretY; int targetTurretCount; int targetTurretFeedbackFrames; final List<Enemy> targetTurretCandidateBuffer = new ArrayList<>();
    String turretNetworkId = ""; int turretNetworkMaxActive; double turretNetworkLinkRange; double turretNetworkDamagePerLink; boolean turretNetworkField; double[] turretNetworkX; double[] turretNetworkY; int turretNetworkCount;
    double allyHealPercent; int allyHealFeedbackCadence; int allyFeedbackFrames; double allyAdvanceSpeed; double allyQueryRadiusBonus;
    boolean hitBoss; String triggerEffect = ""; int triggeredCount; int triggeredRadius; int triggeredDuration; int triggeredTickInterval; double triggeredDamage; double triggeredSpeed; int triggeredRicochetBudget; double triggeredSlowStrength; double triggeredDistanceMin; double triggeredDistanceMax;
    int worldInteractorTouchBudget = 3;
    // Up to three remembered world-interactor serials; -1 marks an empty slot.
    private int touchedWorldInteractorA = -1; private int touchedWorldInteractorB = -1; private int touchedWorldInteractorC = -1;
    /**
     * hitPlayers is a TreeSet, so its iteration follows PlayerId's natural order rather than
     * insertion order. replicationFingerprint iterates it, so the same set of hit players hashes
     * the same regardless of hit order. The other three sets rely on their elements' equals and
     * hashCode.
     */
    private final Set<Enemy> hitEnemies = new HashSet<>(); private final Set<PlayerId> hitPlayers = new TreeSet<>(); private final Set<MapClutter> hitClutter = new HashSet<>(); private final Set<SemanticActionEntity> hitSemanticGeometry = new HashSet<>();
    /**
     * Convenience constructor for entities without forking. It delegates to the full constructor
     * with forkBudget 0, so all clamping and seed derivation happen there.
     */
    SemanticActionEntity(Kind kind, String actionId, String componentId, String visualPrimitive, String material,
                         String visualRole, String particleFactory, boolean attachedToSource,
                         int width, int depth, int delay, double x, double y, double dx, double dy,
                         int radius, int life, double damage, double speed, int pierceBudget,
                         int chainBudget, double chainRange, Color color,
                         Color secondaryColor, boolean grantsGuard, boolean grantsDamageShield,
                         double damageShieldPercent, double leechPercent, int tickInterval,
                         boolean appliesViral, int statusDuration,
                         int maxStatusStacks, double healPercent, double pullStrength,
                         double slowStrength, boolean absorbsIncomingHit, double absorbPercent,
                         double absorbThreshold, String thresholdTrigger,
                         String thresholdPayloadId, boolean removeOnThreshold,
                         double triggerDamage) {
        // The 0 in the argument list after chainBudget is the forkBudget.
        this(kind, actionId, componentId, visualPrimitive, material, visualRole, particleFactory,
                attachedToSource, width, depth, delay, x, y, dx, dy, radius, life, damage, speed, pierceBudget,
                chainBudget, 0, chainRange, color, secondaryColor, grantsGuard, grantsDamageShield,
                damageShieldPercent, leechPercent, tickInterval, appliesViral, statusDuration,
                maxStatusStacks, healPercent, pullStrength, slowStrength, absorbsIncomingHit, absorbPercent,
                absorbThreshold, thresholdTrigger, thresholdPayloadId, removeOnThreshold, triggerDamage);
    }

    SemanticActionEntity(Kind kind, String actionId, String componentId, String visualPrimitive, String material,
                         String visualRole, String particleFactory, boolean attachedToSource,
                         int width, int depth, int delay, double x, double y, double dx, double dy,
                         int radius, int life, double damage, double speed, int pierceBudget,
                         int chainBudget, int forkBudget, double chainRange, Color color,
                         Color secondaryColor, boolean grantsGuard, boolean grantsDamageShield,
                         double damageShieldPercent, double leechPercent, int tickInterval,
                         boolean appliesViral, int statusDuration,
                         int maxStatusStacks, double healPercent, double pullStrength,
                         double slowStrength, boolean absorbsIncomingHit, double absorbPercent,
                         double absorbThreshold, String thresholdTrigger,
                         String thresholdPayloadId, boolean removeOnThreshold,
                         double triggerDamage) {
        // The seed is computed from the raw arguments before any clamping. Spawns with life 0 and
        // life -5 both store life 1 but still get different seeds.
        creationSeed = fallbackCreationSeed(kind, actionId, componentId, x, y, dx, dy, radius, life);
        this.kind = kind;
        this.actionId = actionId;
        this.componentId = componentId;
        this.visualPrimitive = visualPrimitive;
        this.material = material;
        this.visualRole = visualRole;
        this.particleFactory = particleFactory;
        this.attachedToSource = attachedToSource;
        this.width = width;
        this.depth = depth;
        // A negative delay becomes 0. Life and maxLife below 1 become 1, so a fresh entity never
        // starts with zero life and visualOnly is false at construction.
        this.delay = Math.max(0, delay);
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.radius = radius;
        this.life = Math.max(1, life);
        this.maxLife = Math.max(1, life);
        this.damage = damage;
        this.speed = speed;
        // Budgets and chainRange cannot start negative. damage, speed, damageShieldPercent,
        // leechPercent, absorbPercent and triggerDamage are stored as given.
        this.pierceBudget = Math.max(0, pierceBudget);
        this.chainBudget = Math.max(0, chainBudget);
        this.forkBudget = Math.max(0, forkBudget);
        this.chainRange = Math.max(0.0, chainRange);
        this.color = color;
        this.secondaryColor = secondaryColor;
        this.grantsGuard = grantsGuard;
        this.grantsDamageShield = grantsDamageShield;
        this.damageShieldPercent = damageShieldPercent;
        this.leechPercent = leechPercent;
        this.tickInterval = Math.max(0, tickInterval);
        this.tickTimer = 0;
        this.appliesViral = appliesViral;
        this.statusDuration = Math.max(0, statusDuration);
        this.maxStatusStacks = Math.max(0, maxStatusStacks);
        // Heal, pull and slow strengths are floored at zero, which keeps the "> 0.0" tests in
        // hasPlayerPayload meaningful.
        this.healPercent = Math.max(0.0, healPercent);
        this.pullStrength = Math.max(0.0, pullStrength);
        this.slowStrength = Math.max(0.0, slowStrength);
        this.absorbsIncomingHit = absorbsIncomingHit;
        this.absorbPercent = absorbPercent;
        this.absorbThreshold = Math.max(0.0, absorbThreshold);
        // actionId and componentId are not normalized here. multiplayerSnapshot substitutes
        // "unknown" for them when they are null or blank.
        this.thresholdTrigger = thresholdTrigger == null ? "" : thresholdTrigger;
        this.thresholdPayloadId = thresholdPayloadId == null ? "" : thresholdPayloadId;
        this.removeOnThreshold = removeOnThreshold;
        this.triggerDamage = triggerDamage;
    }

    /**
     * Scrambles a 64-bit value with xor-shifts and two wrapping multiplies, so a small change in
     * the input, such as consecutive entity ids, changes bits across the whole result.
     */
    private static long mixCreationSeed(long value) {
        long mixed = value ^ (value >>> 30);
        mixed *= 0xBF58476D1CE4E5B9L;
        mixed ^= (mixed >>> 27);
        mixed *= 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * One hashing step: xor in the whole 64-bit value, then multiply with wrap-around. The steps
     * are order-sensitive, so mixing a then b differs from mixing b then a.
     */
    private static long mixRevision(long hash, long value) {
        hash ^= value;
        return hash * 0x100000001B3L;
    }

    /**
     * Starts from kind.ordinal() + 1 so a null kind (0) differs from the first constant (1);
     * HITBOX, for example, starts at 2. Strings contribute their int hashCode, sign-extended to a
     * long. Doubles contribute their raw bits, so 0.0 and -0.0 give different seeds. The folded
     * hash is finished with mixCreationSeed.
     */
    private static long fallbackCreationSeed(Kind kind, String actionId, String componentId, double x, double y,
                                             double dx, double dy, int radius, int life) {
        long hash = kind == null ? 0L : kind.ordinal() + 1L;
        hash = mixRevision(hash, actionId == null ? 0L : actionId.hashCode());
        hash = mixRevision(hash, componentId == null ? 0L : componentId.hashCode());
        hash = mixRevision(hash, Double.doubleToLongBits(x));
        hash = mixRevision(hash, Double.doubleToLongBits(y));
        hash = mixRevision(hash, Double.doubleToLongBits(dx));
        hash = mixRevision(hash, Double.doubleToLongBits(dy));
        hash = mixRevision(hash, (long)radius);
        hash = mixRevision(hash, (long)life);
        return mixCreationSeed(hash);
    }

    /**
     * The returned seed switches from creationSeed to mixCreationSeed(entityId.value()) the moment
     * an id is assigned. A caller that reads it before and after assignment gets two different
     * values.
     */
    long simulationSeed() {
        return entityId.assigned() ? mixCreationSeed(entityId.value()) : creationSeed;
    }

    // FNV-style hash over the replicated runtime state.
    long replicationFingerprint() {
        // The fields are mixed in a fixed order from a fixed starting value. Adding, removing or
        // reordering a line changes every fingerprint. Fields not listed, such as colors, radius,
        // speed and most tuning values, never affect the result.
        long hash = 0xCBF29CE484222325L;
        hash = mixRevision(hash, entityId.value());
        hash = mixRevision(hash, sourcePlayerId.value());
        hash = mixRevision(hash, Double.doubleToLongBits(x));
        hash = mixRevision(hash, Double.doubleToLongBits(y));
        hash = mixRevision(hash, Double.doubleToLongBits(dx));
        hash = mixRevision(hash, Double.doubleToLongBits(dy));
        hash = mixRevision(hash, life);
        hash = mixRevision(hash, visualLife);
        hash = mixRevision(hash, delay);
        hash = mixRevision(hash, tickTimer);
        hash = mixRevision(hash, Double.doubleToLongBits(damage));
        hash = mixRevision(hash, Double.doubleToLongBits(remainingTravel));
        hash = mixRevision(hash, pierceBudget);
        hash = mixRevision(hash, geometryShatterOnImpact ? 1L : 0L);
        hash = mixRevision(hash, geometryImpactAllKinetic ? 1L : 0L);
        hash = mixRevision(hash, geometryImpactPreservesIntegrity ? 1L : 0L);
        hash = mixRevision(hash, geometryImpactRadial ? 1L : 0L);
        hash = mixRevision(hash, Double.doubleToLongBits(geometryImpactImpulse));
        hash = mixRevision(hash, chainBudget);
        hash = mixRevision(hash, forkBudget);
        hash = mixRevision(hash, ricochetBudget);
        hash = mixRevision(hash, statusStacks);
        hash = mixRevision(hash, assimilatedGrowth);
        hash = mixRevision(hash, guardStacks);
        hash = mixRevision(hash, worldObjectAwakenRemaining);
        hash = mixRevision(hash, worldObjectDormancyRemaining);
        hash = mixRevision(hash, autonomousMoveAnimationTimer);
        hash = mixRevision(hash, autonomousHitAnimationTimer);
        hash = mixRevision(hash, hitBoss ? 1L : 0L);
        // Because hitPlayers is a TreeSet, the ids are mixed in sorted order, giving one value for
        // a given set of hit players.
        for (PlayerId id : hitPlayers) {
            hash = mixRevision(hash, id.value());
        }
        return hash;
    }

    // Bounded descriptor of this entity for multiplayer replication.
    DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
        // PROJECTILE takes precedence, so a kinetic projectile is still sent as PROJECTILE. Any
        // other kind with kineticBody or solidBody is sent as GEOMETRY, and everything else as
        // SEMANTIC_ACTION.
        DynamicWorldSnapshot.Kind wireKind =
                kind == Kind.PROJECTILE ? DynamicWorldSnapshot.Kind.PROJECTILE :
                        kineticBody || solidBody ? DynamicWorldSnapshot.Kind.GEOMETRY :
                                DynamicWorldSnapshot.Kind.SEMANTIC_ACTION;
        // This top-level primitive falls back to "CIRCLE" when null or blank and is cut to 64
        // characters. The copy inside the presentation goes through snapshotText and may be up to
        // 96.
        String primitive = visualPrimitive == null || visualPrimitive.isBlank()
                ? "CIRCLE" : visualPrimitive;
        if (primitive.length() > 64) {
            primitive = primitive.substring(0, 64);
        }
        // Bits 0 to 4 carry the five booleans, and the kind ordinal sits from bit 8 up. A hostile
        // kinetic FIELD gives 1 | 2 | (2 << 8) = 515.
        int flags = (hostileToPlayer ? 1 : 0) | (kineticBody ? 2 : 0) | (destructibleSummon ? 4 : 0)
                | (targetTurret ? 8 : 0) | (semanticMinion ? 16 : 0) | (kind.ordinal() << 8);
        // A destructible summon with a positive summonMaxShape reports its shape as health;
        // summonShape 30 of 50 is sent as 30/50. Any other entity reports life over maxLife, each
        // floored at 0.
        double currentLife = destructibleSummon && summonMaxShape > 0.0
                ? Math.max(0.0, summonShape) : Math.max(0, life);
        double maxLife = destructibleSummon && summonMaxShape > 0.0
                ? summonMaxShape : Math.max(0, this.maxLife);
        // Prefers the kinetic rotation once it is finite, otherwise the heading of (dx, dy) in
        // radians.
        double angle = Double.isFinite(kineticRotation) ? kineticRotation : Math.atan2(dy, dx);
        // Kinetic bodies send their own velocity. Projectiles treat (dx, dy) as a direction scaled
        // by speed, so dx 0.6, dy 0.8 and speed 5 give (3, 4). Other kinds send dx and dy
        // unchanged.
        double vx = kineticBody ? kineticVelocityX : kind == Kind.PROJECTILE ? dx * speed : dx;
        double vy = kineticBody ? kineticVelocityY : kind == Kind.PROJECTILE ? dy * speed : dy;
        // Bit 2 is set while visualOnly() holds, which lets the receiver tell a lingering visual
        // from a live entity.
        int presentationFlags = (attachedToSource ? 1 : 0) | (solidBody ? 2 : 0)
                | (visualOnly() ? 4 : 0) | (autonomousPresentation ? 8 : 0)
                | (awakenableWorldObject ? 16 : 0) | (worldObjectAwakened ? 32 : 0)
                | (kineticPressureRelay ? 64 : 0) | (articulatedTurret ? 128 : 0)
                | (statusAssimilator ? 256 : 0) | (displacementTether ? 512 : 0)
                | (absorbsIncomingHit ? 1024 : 0);
        // Presentation timing prefers the linger timer. After beginVisualLinger(20) it reports
        // 20/20. With no linger, life 40 and maxLife 60 report 40/60. The max is at least 1, and
        // the life is clamped to the range 0 to max.
        int effectiveMaxLife = Math.max(1, visualMaxLife > 0 ? visualMaxLife : this.maxLife);
        int effectiveLife = Math.max(0, Math.min(effectiveMaxLife,
                visualLife > 0 ? visualLife : this.life));
        // Null or blank text gets the given fallback, and a null color is sent as opaque white, so
        // the presentation never carries null strings or colors.
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        snapshotText(actionId, "unknown"), snapshotText(componentId, "unknown"),
                        snapshotText(visualPrimitive, "CIRCLE"), snapshotText(material, "default"),
                        snapshotText(visualRole, "default"), snapshotText(particleFactory, "default"),
                        color == null ? Color.WHITE.getRGB() : color.getRGB(),
                        secondaryColor == null ? Color.WHITE.getRGB() : secondaryColor.getRGB(),
                        Math.max(0, width), Math.max(0, depth), effectiveLife, effectiveMaxLife,
                        Math.max(0, delay), fillAlpha, strokeAlpha, presentationFlags);
        // Radius is floored at 1, and the reported life is capped at the reported max.
        return new DynamicWorldSnapshot.EntityState(entityId, wireKind, primitive,
                sourcePlayerId.value(), x, y, vx, vy, Math.max(1, radius), angle,
                Math.min(currentLife, maxLife), maxLife, flags, presentation);
    }

    /**
     * Null or blank values become the fallback, and longer text keeps only its first 96 UTF-16
     * characters.
     */
    private static String snapshotText(String value, String fallback) {
        String text = value == null || value.isBlank() ? fallback : value;
        return text.length() > 96
                ? text.substring(0, 96) : text;
    }
    /**
     * Each set ignores repeated marks, so marking the same target twice has no further effect.
     */
    boolean hasHit(Enemy enemy) { return hitEnemies.contains(enemy); }
    void markHit(Enemy enemy) { hitEnemies.add(enemy); }
    boolean hasHit(MapClutter clutter) { return hitClutter.contains(clutter); }
    void markHit(MapClutter clutter) { hitClutter.add(clutter); }
    boolean hasHit(SemanticActionEntity geometry) { return hitSemanticGeometry.contains(geometry); }
    void markHit(SemanticActionEntity geometry) { hitSemanticGeometry.add(geometry); }
    /**
     * Checks the three remembered slots.
     */
    boolean hasTouchedWorldInteractor(int serial) {
        return touchedWorldInteractorA == serial || touchedWorldInteractorB == serial || touchedWorldInteractorC == serial;
    }

    /**
     * Fills slot A, then B, then C. Once all three hold serials, each new serial overwrites C, so
     * after touching 5, 7, 9 and 11 the slots hold 5, 7 and 11. Nothing in this class clears these
     * slots, including resetHitMemoryForTick.
     */
    void markWorldInteractorTouched(int serial) {
        if (hasTouchedWorldInteractor(serial)) return;
        if (touchedWorldInteractorA < 0) touchedWorldInteractorA = serial;
        else if (touchedWorldInteractorB < 0) touchedWorldInteractorB = serial;
        else touchedWorldInteractorC = serial;
    }
    /**
     * The no-argument forms act on PlayerId.LOCAL and share its entry in hitPlayers with the
     * id-based forms.
     */
    boolean hasHitPlayer() { return hasHitPlayer(PlayerId.LOCAL); }
    void markHitPlayer() { markHitPlayer(PlayerId.LOCAL); }
    boolean hasHitPlayer(PlayerId id) { return hitPlayers.contains(id); }
    void markHitPlayer(PlayerId id) { hitPlayers.add(id); }
    /**
     * Any positive damage counts, except when triggerEffect is "projectileNova". The
     * constant-first equals also returns false safely when triggerEffect is null.
     */
    boolean dealsDirectPlayerDamage() { return damage > 0.0 && !"projectileNova".equals(triggerEffect); }
    /**
     * True if any player-facing effect is set. A non-blank triggerEffect alone is enough, so a
     * "projectileNova" entity with zero damage still has a payload even though
     * dealsDirectPlayerDamage is false.
     */
    boolean hasPlayerPayload() { return damage > 0.0 || pullStrength > 0.0 || appliesSunder || appliesMark || appliesViral || appliesStun || slowStrength > 0.0 || suppressesHealing || (triggerEffect != null && !triggerEffect.isBlank()); }
    /**
     * Clears the four hit sets and hitBoss so targets can be struck again. The remembered
     * world-interactor serials are left as they are.
     */
    void resetHitMemoryForTick() { hitEnemies.clear(); hitClutter.clear(); hitSemanticGeometry.clear(); hitBoss = false; hitPlayers.clear(); }
    /**
     * Setting life to 0 ends the simulation lifetime at once, while the visual timer carries the
     * presentation. A negative frame count becomes 0, and then visualOnly stays false.
     */
    void beginVisualLinger(int frames) {
        life = 0;
        visualMaxLife = Math.max(0, frames);
        visualLife = visualMaxLife;
    }
    /**
     * True only while simulation life has ended but the linger timer is still positive.
     */
    boolean visualOnly() { return life <= 0 && visualLife > 0; }
    /**
     * A hitbox or projectile with positive width and depth uses half its diagonal when that
     * exceeds radius. Width 30, depth 40 and radius 10 give hypot 50 / 2 = 25; with radius 30 the
     * result is 30. Other kinds, or non-positive dimensions, return radius unchanged.
     */
    double collisionBoundsRadius() {
        if ((kind != Kind.HITBOX && kind != Kind.PROJECTILE) || width <= 0 || depth <= 0) return radius;
        return Math.max(radius, Math.hypot(width, depth) / 2.0);
    }
}
