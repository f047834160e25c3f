/*
 * Holds the mutable state of one enemy, which game code reads and writes directly, along with
 * three views derived from it. tickPresentation advances per-frame visual timers.
 * replicationFingerprint folds selected fields into one 64-bit value. multiplayerSnapshot packs
 * the state into a DynamicWorldSnapshot entity using bit flags and clamped, packed timers.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

import java.util.EnumSet;

class Enemy {
    final EnemyAttackPresentation attackPresentation = new EnemyAttackPresentation();
    final EnemyFieldCastGate fieldCastGate = new EnemyFieldCastGate();

    /**
     * Runs once per tick: the attack presentation gets the current windup and whether the enemy is
     * stunned or dead, then the hurt and hit-flash timers drop by one and stop at zero.
     */
    void tickPresentation() {
        boolean controlled = stunTimer > 0 || dead;
        attackPresentation.observe(skillWindup, controlled);
        hurtTimer = Math.max(0, hurtTimer - 1);
        hitFlashTimer = Math.max(0, hitFlashTimer - 1);
    }

    EntityId entityId = EntityId.UNASSIGNED;
    double x;
    double y;
    int size;
    double speed;
    double shapeValue;
    double maxShape;
    double damage;
    int level;
    int experienceValue;
    ShapeChoice shape;
    int visualSides;
    Affinity affinity;
    ChromaticNode.Channel chromaticChannel;
    /**
     * -1 means no chromatic link; multiplayerSnapshot emits a link only when this is 0 or more and
     * a channel is set.
     */
    int chromaticNodeId = -1;
    EnemyRole role = EnemyRole.CHARGER;
    int packId = -1;
    EnemyPackGoal packGoal = EnemyPackGoal.MONOCULTURE;
    EnemyPartyRole partyRole = EnemyPartyRole.STRIKER;
    int partySlot;
    double tacticalAnchorX;
    double tacticalAnchorY;
    boolean tacticalAnchorValid;
    boolean tacticalSupportNeeded;
    boolean tacticalCastReady = true;
    /**
     * -1 means no reserved skill; while tacticalCastReady is true, EnemyAbilityKit.selectSkill
     * returns this ahead of any other choice.
     */
    int tacticalSkillType = -1;
    boolean elite;
    double dropChance;
    String prefix = "";
    String suffix = "";
    String modifierSummary = "";
    final EnumSet<EnemyModifierId> modifiers = EnumSet.noneOf(EnemyModifierId.class);
    String signalId = "";
    boolean miniboss;
    MinibossKind minibossKind = MinibossKind.NONE;
    EnemySilhouetteState silhouetteState;
    boolean caster;
    boolean tesseraGuard;
    int skillCooldown;
    int skillWindup;
    int skillType;
    int rangedSkillType = -1;
    int sunderTimer;
    int slowTimer;
    int markTimer;
    int stunTimer;
    int stunDiminishTimer;
    int stunApplications;
    int stunImmuneTimer;
    int statusResistFeedbackTimer;
    final StackingStatus viralStatus = new StackingStatus();
    int platingStacks;
    int platingTimer;
    int platingFeedbackTimer;
    int bleedTimer;
    int bleedTickTimer;
    double bleedDamage;
    double bleedRemaining;
    int pathTimer;
    int trackingTimer;
    int sightCheckTimer;
    boolean sightClear;
    int dormantSenseTimer;
    int ruinCooldown;
    int lessonDashCooldown;
    int hurtTimer;
    int hitFlashTimer;
    int spawnTimer = 18;
    int stuckTimer;
    boolean dead;
    double wobbleSeed;
    double targetX;
    double targetY;
    double lastKnownX;
    double lastKnownY;
    PlayerId targetPlayerId = PlayerId.LOCAL;
    double physicsVelocityX;
    double physicsVelocityY;
    double physicsRotation;
    double physicsAngularVelocity;
    int collisionIndex;
    int spatialCellIndex = -1;

    /**
     * The shape argument sets both current and maximum shape, so each enemy starts full; target
     * and last-known positions start at the spawn point.
     */
    Enemy(
        double x,
        double y,
        int size,
        double speed,
        double shape,
        double damage,
        int level,
        int experienceValue,
        ShapeChoice shapeType,
        Affinity affinity,
        boolean elite,
        double dropChance
    ) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.speed = speed;
        this.shapeValue = shape;
        this.maxShape = shape;
        this.damage = damage;
        this.level = level;
        this.experienceValue = experienceValue;
        this.shape = shapeType;
        this.affinity = affinity;
        this.elite = elite;
        this.dropChance = dropChance;
        this.targetX = x;
        this.targetY = y;
        this.lastKnownX = x;
        this.lastKnownY = y;
        // Derived from position: for x = 100 and y = 200 it is 1.3 + 3.4 = 4.7. Java's % keeps the
        // sign, so negative coordinates give a negative seed.
        this.wobbleSeed = (x * 0.013 + y * 0.017) % 6.28;
    }

    double shapePercent() {
        // The ratio is clamped to 0..1, and a maximum below 1 counts as 1; for example, 30 of 120
        // gives 0.25.
        return Math.max(0.0, Math.min(1.0, shapeValue / Math.max(1.0, maxShape)));
    }

    boolean hasModifier(EnemyModifierId modifier) {
        // A null modifier is never present, and addModifier ignores it.
        return modifier != null && modifiers.contains(modifier);
    }

    void addModifier(EnemyModifierId modifier) {
        if (modifier != null) {
            modifiers.add(modifier);
        }
    }

    /**
     * Starts from a fixed seed, then XORs in each field and multiplies, one field at a time. Order
     * matters, so reordering or adding fields changes every result. Doubles use their raw bits, so
     * 0.0 and -0.0 differ. Fields such as level and sunderTimer are not folded in.
     */
    long replicationFingerprint() {
        long value = -3750763034362895579L;
        value = mix(value, entityId.value());
        value = mix(value, Double.doubleToLongBits(x));
        value = mix(value, Double.doubleToLongBits(y));
        value = mix(value, Double.doubleToLongBits(shapeValue));
        value = mix(value, Double.doubleToLongBits(targetX));
        value = mix(value, Double.doubleToLongBits(targetY));
        value = mix(value, targetPlayerId.value());
        value = mix(value, Double.doubleToLongBits(physicsVelocityX));
        value = mix(value, Double.doubleToLongBits(physicsVelocityY));
        value = mix(value, Double.doubleToLongBits(physicsRotation));
        value = mix(value, Double.doubleToLongBits(physicsAngularVelocity));
        value = mix(value, skillCooldown);
        value = mix(value, chromaticNodeId);
        value = mix(value, chromaticChannel == null ? -1L : chromaticChannel.ordinal());
        value = mix(value, skillWindup);
        value = mix(value, attackPresentation.fingerprint());
        value = mix(value, skillType);
        value = mix(value, slowTimer);
        value = mix(value, markTimer);
        value = mix(value, stunTimer);
        value = mix(value, platingStacks);
        value = mix(value, platingTimer);
        value = mix(value, bleedTimer);
        value = mix(value, Double.doubleToLongBits(bleedRemaining));
        value = mix(value, hurtTimer);
        value = mix(value, hitFlashTimer);
        value = mix(value, spawnTimer);
        value = mix(value, dead ? 1L : 0L);
        value = mix(value, tacticalCastReady ? 1L : 0L);
        value = mix(value, tacticalSkillType);
        value = mix(value, viralStatus.stacks);
        value = mix(value, viralStatus.duration);
        return value;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
        // Flag bits: elite 1, miniboss 2, dead 4, caster 8, tessera guard 16.
        int flags = (elite ? 1 : 0)
            | (miniboss ? 2 : 0)
            | (dead ? 4 : 0)
            | (caster ? 8 : 0)
            | (tesseraGuard ? 16 : 0);
        // A status bit is set while its timer or stack count is positive: stun 1, slow 2, mark 4,
        // plating 8, viral 16, bleed 32, tracking 64.
        int status = (stunTimer > 0 ? 1 : 0)
            | (slowTimer > 0 ? 2 : 0)
            | (markTimer > 0 ? 4 : 0)
            | (platingStacks > 0 ? 8 : 0)
            | (viralStatus.stacks > 0 ? 16 : 0)
            | (bleedTimer > 0 ? 32 : 0)
            | (trackingTimer > 0 ? 64 : 0);
        // A null role or affinity falls back to CHARGER or PHYSICAL, and a null or blank prefix or
        // suffix is sent as "none". The bleed timer fills the high 16 bits and the plating timer
        // the low 16, each clamped to 0..65535. The chromatic channel is mapped by enum name, so
        // valueOf throws IllegalArgumentException if the two enums' names differ.
        DynamicWorldSnapshot.EntityPresentation presentation =
            new DynamicWorldSnapshot.EntityPresentation(
                role == null ? EnemyRole.CHARGER.name() : role.name(),
                Integer.toString(visualSides),
                shape.name(),
                affinity == null ? Affinity.PHYSICAL.name() : affinity.name(),
                prefix == null || prefix.isBlank() ? "none" : prefix,
                suffix == null || suffix.isBlank() ? "none" : suffix,
                packedByteTimers(sunderTimer, slowTimer, markTimer, stunTimer),
                (Math.max(0, Math.min(0xffff, bleedTimer)) << 16)
                    | Math.max(0, Math.min(0xffff, platingTimer)),
                Math.max(0, skillCooldown),
                Math.max(0, skillWindup),
                Math.max(0, hurtTimer),
                Math.max(1, hurtTimer),
                Math.max(0, hitFlashTimer),
                Math.max(0, Math.min(255, viralStatus.stacks)),
                Math.max(0, Math.min(255, platingStacks)),
                status,
                attackPresentation.snapshot(),
                chromaticNodeId >= 0 && chromaticChannel != null
                    ? new DynamicWorldSnapshot.EnemyChromaticLink(
                        chromaticNodeId,
                        DynamicWorldSnapshot.EnemyChromaticLink.Channel.valueOf(
                            chromaticChannel.name()))
                    : DynamicWorldSnapshot.EnemyChromaticLink.NONE);
        // The radius is half of size, and shape values are floored at zero.
        return new DynamicWorldSnapshot.EntityState(
            entityId,
            DynamicWorldSnapshot.Kind.ENEMY,
            shape.name(),
            0L,
            x,
            y,
            physicsVelocityX,
            physicsVelocityY,
            size * 0.5,
            physicsRotation,
            Math.max(0.0, shapeValue),
            Math.max(0.0, maxShape),
            flags,
            presentation);
    }

    /**
     * Packs four timers into one int, one byte each from low to high, each clamped to 0..255; for
     * example, 10, 300, 0, 5 becomes 10 | 255<<8 | 5<<24. The top byte holds the sign bit, so a
     * fourth value of 128 or more makes the result negative.
     */
    private static int packedByteTimers(int first, int second, int third, int fourth) {
        return (Math.max(0, Math.min(255, first)))
            | (Math.max(0, Math.min(255, second)) << 8)
            | (Math.max(0, Math.min(255, third)) << 16)
            | (Math.max(0, Math.min(255, fourth)) << 24);
    }

    private static long mix(long hash, long value) {
        return (hash ^ value) * 1099511628211L;
    }
}
