/**
 * Turns a dormant world object into a temporary minion tied to the entity that awakened it, and
 * later puts the object back the way it was. awaken checks eligibility and a per-awakener cap over
 * the supplied candidates. It then captures a Snapshot of the object's fields and overwrites them
 * from a Profile (a catalog archetype, or a generated-geometry default), scaled by the awakener's
 * fields. tick must run on every update for each object: it counts down dormancy and the
 * awakening, and when the awakening runs out it starts a dormancy period. It then restores the
 * Snapshot or, if there is none, clears the inherited payload. The snapshot is stored on the
 * object itself in worldObjectAwakeningSnapshot, so each successful awaken is undone by the tick
 * call that ends it.
 */
final class WorldObjectAwakeningService {
    /**
     * Applied to every awakened object's profile move speed, before the awakener's own move-speed
     * scale.
     */
    private static final double BASE_AWAKENED_MOVE_SPEED_SCALE = 1.18;
    /**
     * Awakening length, in tick calls, for objects with no catalog archetype, before the
     * awakener's scale and the 120 floor in awaken.
     */
    private static final int GENERATED_GEOMETRY_DURATION = 360;
    /**
     * Pulse interval for generated-geometry objects; awaken also derives their emit duration (108)
     * and emit tick (27) from it.
     */
    private static final int GENERATED_GEOMETRY_PULSE_INTERVAL = 54;

    /**
     * Outcome of awaken; label is the awakened object's minion label.
     */
    record Result(boolean awakened, String label) {
        /**
         * Shared return value for every refusal: not awakened, empty label.
         */
        static final Result NONE = new Result(false, "");
    }

    /**
     * Holds the fields that awaken overwrites, copied before any of them change so the expiring
     * tick can write them back. Transient progress such as timers and floor-contact tracking is
     * not stored; restore resets it instead.
     */
    static final class Snapshot {
        private final boolean persistentDuration;
        private final WorldObjectArchetypeCatalog.Behavior behavior;
        private final boolean mobilePayloadHost;
        private final double hostMoveSpeed;
        private final double hostLeash;
        private final int hostEmitEvery;
        private final int hostEmitRadius;
        private final int hostEmitDuration;
        private final int hostEmitTick;
        private final boolean destructibleSummon;
        private final boolean semanticMinion;
        private final String minionLabel;
        private final int minionCap;
        private final double minionRelayRange;
        private final int minionRelayEvery;
        private final double minionProjectileWardRange;
        private final double minionProjectileWardDamageScale;
        private final double minionKineticDriveScale;
        private final double summonShape;
        private final double summonMaxShape;
        private final boolean summonShapeScaled;
        private final double damage;
        private final String floorSurface;
        private final int floorSurfaceIntensity;
        private final double floorSurfaceDepositFactor;
        private final int floorSurfaceDuration;
        private final int floorSurfaceSpread;
        private final boolean appliesViral;
        private final int statusStacks;
        private final int statusDuration;
        private final int maxStatusStacks;
        private final double slowStrength;
        private final boolean appliesSunder;
        private final int sunderDuration;
        private final double sunderDamageBonus;
        private final boolean appliesMark;
        private final int markDuration;
        private final double markedDamageBonus;
        private final String requiredTargetStatus;
        private final String consumedTargetStatus;
        private final int consumeTargetStatusFrames;
        private final boolean targetStatusBossProxy;
        private final double bleedDamage;
        private final int bleedDuration;
        private final boolean appliesStun;
        private final int stunDuration;
        private final double knockbackStrength;
        private final String stackDetonateStatus;
        private final double stackDetonateDamageScale;
        private final double stackDetonateHealingFraction;
        private final double stackDetonateResourcePerStack;
        private final double leechPercent;
        private final double colorLeechPercent;
        private final boolean grantsGuard;
        private final int guardStacks;
        private final int guardInitialStacks;
        private final int guardMaxStacks;
        private final int guardDuration;
        private final double guardMitigationPerStack;
        private final boolean grantsDamageShield;
        private final double healPercent;

        /**
         * Reached only through capture; each field copies the entity field of the same name.
         */
        private Snapshot(SemanticActionEntity entity) {
            persistentDuration = entity.persistentDuration;
            behavior = entity.worldObjectBehavior;
            mobilePayloadHost = entity.mobilePayloadHost;
            hostMoveSpeed = entity.hostMoveSpeed;
            hostLeash = entity.hostLeash;
            hostEmitEvery = entity.hostEmitEvery;
            hostEmitRadius = entity.hostEmitRadius;
            hostEmitDuration = entity.hostEmitDuration;
            hostEmitTick = entity.hostEmitTick;
            destructibleSummon = entity.destructibleSummon;
            semanticMinion = entity.semanticMinion;
            minionLabel = entity.minionLabel;
            minionCap = entity.minionCap;
            minionRelayRange = entity.minionRelayRange;
            minionRelayEvery = entity.minionRelayEvery;
            minionProjectileWardRange = entity.minionProjectileWardRange;
            minionProjectileWardDamageScale = entity.minionProjectileWardDamageScale;
            minionKineticDriveScale = entity.minionKineticDriveScale;
            summonShape = entity.summonShape;
            summonMaxShape = entity.summonMaxShape;
            summonShapeScaled = entity.summonShapeScaled;
            damage = entity.damage;
            floorSurface = entity.floorSurface;
            floorSurfaceIntensity = entity.floorSurfaceIntensity;
            floorSurfaceDepositFactor = entity.floorSurfaceDepositFactor;
            floorSurfaceDuration = entity.floorSurfaceDuration;
            floorSurfaceSpread = entity.floorSurfaceSpread;
            appliesViral = entity.appliesViral;
            statusStacks = entity.statusStacks;
            statusDuration = entity.statusDuration;
            maxStatusStacks = entity.maxStatusStacks;
            slowStrength = entity.slowStrength;
            appliesSunder = entity.appliesSunder;
            sunderDuration = entity.sunderDuration;
            sunderDamageBonus = entity.sunderDamageBonus;
            appliesMark = entity.appliesMark;
            markDuration = entity.markDuration;
            markedDamageBonus = entity.markedDamageBonus;
            requiredTargetStatus = entity.requiredTargetStatus;
            consumedTargetStatus = entity.consumedTargetStatus;
            consumeTargetStatusFrames = entity.consumeTargetStatusFrames;
            targetStatusBossProxy = entity.targetStatusBossProxy;
            bleedDamage = entity.bleedDamage;
            bleedDuration = entity.bleedDuration;
            appliesStun = entity.appliesStun;
            stunDuration = entity.stunDuration;
            knockbackStrength = entity.knockbackStrength;
            stackDetonateStatus = entity.stackDetonateStatus;
            stackDetonateDamageScale = entity.stackDetonateDamageScale;
            stackDetonateHealingFraction = entity.stackDetonateHealingFraction;
            stackDetonateResourcePerStack = entity.stackDetonateResourcePerStack;
            leechPercent = entity.leechPercent;
            colorLeechPercent = entity.colorLeechPercent;
            grantsGuard = entity.grantsGuard;
            guardStacks = entity.guardStacks;
            guardInitialStacks = entity.guardInitialStacks;
            guardMaxStacks = entity.guardMaxStacks;
            guardDuration = entity.guardDuration;
            guardMitigationPerStack = entity.guardMitigationPerStack;
            grantsDamageShield = entity.grantsDamageShield;
            healPercent = entity.healPercent;
        }

        static Snapshot capture(SemanticActionEntity entity) {
            return new Snapshot(entity);
        }

        /**
         * Writes every captured value back and zeroes the counters the awakened period may have
         * advanced, so no timer or relay progress from it carries over.
         */
        void restore(SemanticActionEntity entity) {
            entity.persistentDuration = persistentDuration;
            entity.worldObjectBehavior = behavior;
            entity.mobilePayloadHost = mobilePayloadHost;
            entity.hostMoveSpeed = hostMoveSpeed;
            entity.hostLeash = hostLeash;
            entity.hostEmitEvery = hostEmitEvery;
            entity.hostEmitRadius = hostEmitRadius;
            entity.hostEmitDuration = hostEmitDuration;
            entity.hostEmitTick = hostEmitTick;
            entity.hostEmitTimer = 0;
            entity.worldObjectAttackTimer = 0;
            entity.worldObjectAttackCycle = 0;
            entity.destructibleSummon = destructibleSummon;
            entity.semanticMinion = semanticMinion;
            entity.minionLabel = minionLabel;
            entity.minionCap = minionCap;
            entity.minionRelayRange = minionRelayRange;
            entity.minionRelayEvery = minionRelayEvery;
            entity.minionRelayTimer = 0;
            entity.minionProjectileWardRange = minionProjectileWardRange;
            entity.minionProjectileWardDamageScale = minionProjectileWardDamageScale;
            entity.minionKineticDriveScale = minionKineticDriveScale;
            entity.summonShape = summonShape;
            entity.summonMaxShape = summonMaxShape;
            entity.summonShapeScaled = summonShapeScaled;
            entity.damage = damage;
            entity.floorSurface = floorSurface;
            entity.floorSurfaceIntensity = floorSurfaceIntensity;
            entity.floorSurfaceDepositFactor = floorSurfaceDepositFactor;
            entity.floorSurfaceDuration = floorSurfaceDuration;
            entity.floorSurfaceSpread = floorSurfaceSpread;
            // Floor-contact tracking left over from the awakened period is reset here: row and
            // column go to Integer.MIN_VALUE, the cursor to 0 and completion to false.
            entity.floorSurfaceContactRow = Integer.MIN_VALUE;
            entity.floorSurfaceContactCol = Integer.MIN_VALUE;
            entity.floorSurfaceContactCursor = 0;
            entity.floorSurfaceContactComplete = false;
            entity.appliesViral = appliesViral;
            entity.statusStacks = statusStacks;
            entity.statusDuration = statusDuration;
            entity.maxStatusStacks = maxStatusStacks;
            entity.slowStrength = slowStrength;
            entity.appliesSunder = appliesSunder;
            entity.sunderDuration = sunderDuration;
            entity.sunderDamageBonus = sunderDamageBonus;
            entity.appliesMark = appliesMark;
            entity.markDuration = markDuration;
            entity.markedDamageBonus = markedDamageBonus;
            entity.requiredTargetStatus = requiredTargetStatus;
            entity.consumedTargetStatus = consumedTargetStatus;
            entity.consumeTargetStatusFrames = consumeTargetStatusFrames;
            entity.targetStatusBossProxy = targetStatusBossProxy;
            entity.bleedDamage = bleedDamage;
            entity.bleedDuration = bleedDuration;
            entity.appliesStun = appliesStun;
            entity.stunDuration = stunDuration;
            entity.knockbackStrength = knockbackStrength;
            entity.stackDetonateStatus = stackDetonateStatus;
            entity.stackDetonateDamageScale = stackDetonateDamageScale;
            entity.stackDetonateHealingFraction = stackDetonateHealingFraction;
            entity.stackDetonateResourcePerStack = stackDetonateResourcePerStack;
            entity.leechPercent = leechPercent;
            entity.colorLeechPercent = colorLeechPercent;
            entity.grantsGuard = grantsGuard;
            entity.guardStacks = guardStacks;
            entity.guardInitialStacks = guardInitialStacks;
            entity.guardMaxStacks = guardMaxStacks;
            entity.guardDuration = guardDuration;
            entity.guardMitigationPerStack = guardMitigationPerStack;
            entity.grantsDamageShield = grantsDamageShield;
            entity.healPercent = healPercent;
        }
    }

    /**
     * Per-object awakening parameters; awaken scales duration and moveSpeed by the awakener's
     * fields and derives the emit settings from pulseInterval.
     */
    private record Profile(String label,
                           WorldObjectArchetypeCatalog.Behavior behavior,
                           int duration,
                           double moveSpeed,
                           int pulseInterval,
                           int pulseRadius,
                           WorldFloorSubstrate.SurfaceKind emittedSurface) {
    }

    /**
     * Returns NONE without changing the object if canAwaken refuses or the awakener already has
     * its cap of awakened objects among candidates; otherwise it converts the object and returns
     * its label.
     */
    Result awaken(SemanticActionEntity worldObject,
                  SemanticActionEntity awakener,
                  Iterable<SemanticActionEntity> candidates) {
        if (!canAwaken(worldObject, awakener) || atCap(awakener, candidates)) {
            return Result.NONE;
        }
        Profile profile = profile(worldObject);
        // Example: profile duration 360 with scale 0.5 gives 180 ticks; with scale 0.25 it gives
        // 90, which is raised to the 120 minimum.
        int duration = Math.max(120, (int) Math.round(profile.duration()
                * awakener.worldObjectAwakenDurationScale));
        // The capture has to come before every assignment below, or restore would bring back
        // awakened values instead of the original ones.
        worldObject.worldObjectAwakeningSnapshot = Snapshot.capture(worldObject);
        worldObject.persistentDuration = true;
        worldObject.worldObjectAwakened = true;
        worldObject.worldObjectAwakenRemaining = duration;
        worldObject.worldObjectAwakenMax = duration;
        worldObject.worldObjectAwakenElapsed = 0;
        // atCap matches this recorded actionId to count how many objects this awakener currently
        // holds.
        worldObject.worldObjectAwakenedByActionId = awakener.actionId;
        worldObject.worldObjectPulseTimer = Math.max(0, profile.pulseInterval() / 2);
        worldObject.worldObjectDormancyScale = awakener.worldObjectDormancyScale;
        worldObject.worldObjectBehavior = profile.behavior();
        worldObject.semanticMinion = true;
        // The minion settings come from the awakener, not the object, so objects woken by
        // different awakeners can differ.
        worldObject.minionCap = awakener.worldObjectAwakenCap;
        worldObject.minionLabel = profile.label();
        worldObject.minionRelayRange = awakener.minionRelayRange;
        worldObject.minionRelayEvery = awakener.minionRelayEvery;
        worldObject.minionRelayTimer = 0;
        worldObject.minionProjectileWardRange = awakener.minionProjectileWardRange;
        worldObject.minionProjectileWardDamageScale = awakener.minionProjectileWardDamageScale;
        worldObject.minionKineticDriveScale = awakener.minionKineticDriveScale;
        worldObject.mobilePayloadHost = true;
        // Example: generated speed 0.92 × 1.18 × an awakener scale of 1.0 gives about 1.086.
        worldObject.hostMoveSpeed = profile.moveSpeed() * BASE_AWAKENED_MOVE_SPEED_SCALE
                * awakener.worldObjectAwakenMoveSpeedScale;
        worldObject.hostLeash = 420;
        worldObject.hostEmitEvery = profile.pulseInterval();
        worldObject.hostEmitRadius = profile.pulseRadius();
        // For interval 54, emit duration is max(72, 108) = 108 and emit tick is max(12, 27) = 27;
        // any interval below 36 hits the 72 floor.
        worldObject.hostEmitDuration = Math.max(72, profile.pulseInterval() * 2);
        worldObject.hostEmitTick = Math.max(12, profile.pulseInterval() / 2);
        worldObject.hostEmitTimer = 0;
        worldObject.worldObjectPulseTimer = 0;
        worldObject.worldObjectAttackTimer = 0;
        worldObject.worldObjectAttackCycle = 0;
        worldObject.destructibleSummon = true;
        // An object without a positive max shape gets one from its radius: radius 10 gives max(36,
        // 25) = 36, and radius 20 gives 50. The result is then scaled by the awakener's integrity
        // scale, and the shape starts full.
        worldObject.summonMaxShape = (worldObject.summonMaxShape <= 0
                ? Math.max(36, worldObject.radius * 2.5)
                : worldObject.summonMaxShape) * awakener.worldObjectAwakenIntegrityScale;
        worldObject.summonShape = worldObject.summonMaxShape;
        worldObject.summonShapeScaled = true;
        // Damage never drops here: an awakener with 50 damage lifts an object below 21 up to 21,
        // while an object already above that keeps its value.
        worldObject.damage = Math.max(worldObject.damage, awakener.damage * 0.42);
        // The payload fields changed by the merge are among those in the snapshot, so restore
        // undoes them when the awakening ends.
        SemanticProjectileDerivationService.mergePayloads(worldObject, awakener);
        // The profile's surface is used only when the object has none of its own, and it is
        // deposited for the whole awakening. For generated geometry, the profile surface is parsed
        // from this same field before the merge, so it is null whenever that field was blank.
        if (worldObject.floorSurface.isBlank() && profile.emittedSurface() != null) {
            worldObject.floorSurface = profile.emittedSurface().name();
            worldObject.floorSurfaceIntensity = 38;
            worldObject.floorSurfaceDepositFactor = 0.34;
            worldObject.floorSurfaceDuration = duration;
            worldObject.floorSurfaceSpread = 4;
        }
        return new Result(true, worldObject.minionLabel);
    }

    /**
     * Returns true only on the call where an awakening ends. Dormancy counts down on every call
     * for awakenable objects, even those that are not awakened.
     */
    boolean tick(SemanticActionEntity entity) {
        if (entity == null || !entity.awakenableWorldObject) return false;
        if (entity.worldObjectDormancyRemaining > 0) entity.worldObjectDormancyRemaining--;
        if (!entity.worldObjectAwakened) return false;
        entity.worldObjectAwakenElapsed++;
        entity.worldObjectAwakenRemaining--;
        if (entity.worldObjectAwakenRemaining > 0) return false;
        // Example: elapsed 180 with dormancy scale 0.5 gives 90 ticks during which canAwaken
        // refuses; a scale of 0 still gives the minimum of 1.
        entity.worldObjectDormancyRemaining = Math.max(1, (int) Math.ceil(
                entity.worldObjectAwakenElapsed * entity.worldObjectDormancyScale));
        entity.worldObjectAwakened = false;
        entity.worldObjectAwakenRemaining = 0;
        entity.worldObjectAwakenedByActionId = "";
        // Without a snapshot, only the payload, minion and host flags, cap and attack/emit timers
        // are reset; behavior, move speed, shape and relay settings keep their awakened values.
        if (entity.worldObjectAwakeningSnapshot != null) {
            entity.worldObjectAwakeningSnapshot.restore(entity);
            entity.worldObjectAwakeningSnapshot = null;
        } else {
            resetInheritedPayload(entity);
            entity.semanticMinion = false;
            entity.mobilePayloadHost = false;
            entity.minionCap = 0;
            entity.hostEmitTimer = 0;
            entity.worldObjectAttackTimer = 0;
            entity.worldObjectAttackCycle = 0;
        }
        return true;
    }

    /**
     * All conditions must hold: both entities are present and alive, and both are on the same
     * hostility side. The object must be awakenable, not already a minion or awakened, and out of
     * dormancy, and the awakener must have awakensWorldObjects set. Because awaken sets
     * semanticMinion, an object that is already awakened is refused twice over.
     */
    private boolean canAwaken(SemanticActionEntity worldObject, SemanticActionEntity awakener) {
        return worldObject != null && awakener != null
                && worldObject.awakenableWorldObject
                && !worldObject.semanticMinion
                && !worldObject.worldObjectAwakened
                && worldObject.worldObjectDormancyRemaining <= 0
                && awakener.awakensWorldObjects
                && awakener.life > 0 && worldObject.life > 0
                && worldObject.hostileToPlayer == awakener.hostileToPlayer;
    }

    /**
     * Looks up the catalog archetype by id and resolves its name key through Text.t; objects with
     * no matching archetype get the generated-geometry profile.
     */
    private Profile profile(SemanticActionEntity entity) {
        WorldObjectArchetypeCatalog.Archetype archetype = WorldObjectArchetypeCatalog.byId(entity.worldObjectArchetypeId);
        if (archetype != null) {
            return new Profile(Text.t(archetype.nameKey()), archetype.behavior(), archetype.awakenedDuration(),
                    archetype.moveSpeed(), archetype.pulseInterval(),
                    archetype.pulseRadius(), archetype.emittedSurface());
        }
        // The generated radius is at least 72: a geometryReactionRadius of 50 gives 72, and 90
        // stays 90.
        return new Profile(Text.t("worldObject.awakenedGeometry"),
                WorldObjectArchetypeCatalog.Behavior.PAYLOAD_HOST,
                GENERATED_GEOMETRY_DURATION, 0.92, GENERATED_GEOMETRY_PULSE_INTERVAL,
                Math.max(72, entity.geometryReactionRadius), parseSurface(entity.floorSurface));
    }

    /**
     * Returns null for null or blank input and for any name, after trimming and uppercasing, that
     * matches no SurfaceKind constant, rather than throwing.
     */
    private WorldFloorSubstrate.SurfaceKind parseSurface(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return WorldFloorSubstrate.SurfaceKind.valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Counts only candidates that are awakened, on the awakener's side and recorded under its
     * actionId, and stops as soon as the count reaches the cap. For example, a cap of 3 with three
     * matches refuses a fourth, and a cap of 0 refuses once any match exists. Null candidates
     * never reach the cap.
     */
    private boolean atCap(SemanticActionEntity awakener, Iterable<SemanticActionEntity> candidates) {
        if (candidates == null) return false;
        int count = 0;
        for (SemanticActionEntity other : candidates) {
            if (!other.worldObjectAwakened) continue;
            if (other.hostileToPlayer != awakener.hostileToPlayer) continue;
            if (!awakener.actionId.equals(other.worldObjectAwakenedByActionId)) continue;
            if (++count >= awakener.worldObjectAwakenCap) return true;
        }
        return false;
    }

    /**
     * Sets damage, floor surface and status fields to zero or false, except statusStacks, which
     * goes to 1; fields not listed here are left unchanged.
     */
    private void resetInheritedPayload(SemanticActionEntity entity) {
        entity.damage = 0;
        entity.floorSurface = "";
        entity.floorSurfaceIntensity = 0;
        entity.floorSurfaceDepositFactor = 0.0;
        entity.floorSurfaceDuration = 0;
        entity.floorSurfaceSpread = 0;
        entity.appliesViral = false;
        entity.statusStacks = 1;
        entity.statusDuration = 0;
        entity.maxStatusStacks = 0;
        entity.slowStrength = 0;
        entity.appliesSunder = false;
        entity.sunderDuration = 0;
        entity.appliesMark = false;
        entity.markDuration = 0;
        entity.bleedDamage = 0;
        entity.bleedDuration = 0;
        entity.appliesStun = false;
        entity.stunDuration = 0;
        entity.leechPercent = 0;
        entity.colorLeechPercent = 0;
        entity.grantsGuard = false;
        entity.grantsDamageShield = false;
        entity.healPercent = 0;
    }
}
