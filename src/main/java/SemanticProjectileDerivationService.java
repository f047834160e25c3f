/**
 * Builds projectile entities from an existing action entity and merges status and effect payloads
 * between entities. derive is the common path: it normalises the direction, floors size, life,
 * damage and speed, and builds a PROJECTILE through the constructor. It then runs
 * copyMutablePayloads, which in turn calls mergePayloads. fork and radial both go through derive
 * and then adjust direction, budgets or hit state, so each derived projectile starts with its
 * source's payloads.
 */
final class SemanticProjectileDerivationService {
    private SemanticProjectileDerivationService() {
    }

    /**
     * The direction length is floored at 0.0001, so a zero vector gives direction (0, 0) instead
     * of dividing by zero. Radius and life are at least 1, and damage and speed at least 0. The
     * visual key is always projectileBody, and the remaining payload fields arrive afterwards from
     * copyMutablePayloads.
     */
    static SemanticActionEntity derive(SemanticActionEntity source,
                                       String componentId, double x, double y,
                                       double dx, double dy, int radius,
                                       int life, double damage, double speed) {
        double length = Math.max(0.0001, Math.hypot(dx, dy));
        SemanticActionEntity projectile = new SemanticActionEntity(
                SemanticActionEntity.Kind.PROJECTILE,
                source.actionId, componentId,
                source.visualPrimitive, source.material,
                "projectileBody", source.particleFactory,
                false, 0, 0, 0, x, y, dx / length, dy / length,
                Math.max(1, radius), Math.max(1, life),
                Math.max(0.0, damage), Math.max(0.0, speed),
                source.pierceBudget, source.chainBudget, source.forkBudget,
                source.chainRange, source.color, source.secondaryColor,
                source.grantsGuard, source.grantsDamageShield,
                source.damageShieldPercent, source.leechPercent,
                0, source.appliesViral, source.statusDuration,
                source.maxStatusStacks, source.healPercent,
                source.pullStrength, source.slowStrength, false, 0.0, 0.0,
                "", "", false, 0.0);
        copyMutablePayloads(source, projectile);
        return projectile;
    }

    static SemanticActionEntity fork(SemanticActionEntity source,
                                     Enemy newTarget,
                                     double angle, double damageScale) {
        // Rotates the source direction by angle with the standard 2D rotation, so a zero angle
        // keeps the heading.
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double dx = source.dx * cos - source.dy * sin;
        double dy = source.dx * sin + source.dy * cos;
        // The fork starts at the new target, and its life is min(maxLife, life) raised to at least
        // 8: life 3 with maxLife 60 gives 8.
        SemanticActionEntity fork = derive(source, source.componentId + "_fork",
                newTarget.x, newTarget.y, dx, dy, source.radius,
                Math.max(8, Math.min(source.maxLife, source.life)),
                source.damage * Math.max(0.0, damageScale), source.speed);
        // Overrides the true that copyMutablePayloads sets, keeping the source's own choice.
        fork.consumeOnHit = source.consumeOnHit;
        // Each fork generation spends one fork, never going below 0, so repeated forking runs out.
        fork.forkBudget = Math.max(0, source.forkBudget - 1);
        fork.markHit(newTarget);
        return fork;
    }

    /**
     * Launches from the source's position along the unit vector for angle. Pierce, chain and fork
     * budgets are zeroed, so radial shots cannot spread further.
     */
    static SemanticActionEntity radial(SemanticActionEntity source,
                                       String idSuffix, double angle,
                                       int radius, int life,
                                       double damage, double speed) {
        SemanticActionEntity radial = derive(source, source.componentId + idSuffix,
                source.x, source.y, Math.cos(angle), Math.sin(angle), radius,
                life, damage, speed);
        radial.pierceBudget = 0;
        radial.chainBudget = 0;
        radial.forkBudget = 0;
        return radial;
    }

    /**
     * Merges effect data from source into target so the target keeps the stronger of each: numbers
     * take the maximum, flags are OR-ed, and status strings are filled only when the target's is
     * blank. Knockback here is a signed maximum, so a target at 0 and a source at -4 stays at 0.
     */
    static void mergePayloads(SemanticActionEntity target,
                              SemanticActionEntity source) {
        // The floor surface is replaced as a whole set when the target has none or the source's is
        // more intense, so intensity, duration and spread always come from one entity.
        if (!source.floorSurface.isBlank()
                && (target.floorSurface.isBlank()
                || source.floorSurfaceIntensity > target.floorSurfaceIntensity)) {
            target.floorSurface = source.floorSurface;
            target.floorSurfaceIntensity = source.floorSurfaceIntensity;
            target.floorSurfaceDepositFactor = source.floorSurfaceDepositFactor;
            target.floorSurfaceDuration = source.floorSurfaceDuration;
            target.floorSurfaceSpread = source.floorSurfaceSpread;
            // Resetting the contact row, column, cursor and completion flag makes contact tracking
            // begin again for the new surface.
            target.floorSurfaceContactRow = Integer.MIN_VALUE;
            target.floorSurfaceContactCol = Integer.MIN_VALUE;
            target.floorSurfaceContactCursor = 0;
            target.floorSurfaceContactComplete = false;
        }
        // Guard numbers merge only when the source grants guard, and a target's own guard values
        // are never lowered.
        if (source.grantsGuard) {
            target.grantsGuard = true;
            target.guardStacks = Math.max(target.guardStacks, source.guardStacks);
            target.guardInitialStacks = Math.max(target.guardInitialStacks, source.guardInitialStacks);
            target.guardMaxStacks = Math.max(target.guardMaxStacks, source.guardMaxStacks);
            target.guardDuration = Math.max(target.guardDuration, source.guardDuration);
            target.guardMitigationPerStack = Math.max(target.guardMitigationPerStack, source.guardMitigationPerStack);
        }
        target.leechPercent = Math.max(target.leechPercent, source.leechPercent);
        target.colorLeechPercent = Math.max(target.colorLeechPercent, source.colorLeechPercent);
        target.appliesViral |= source.appliesViral;
        target.statusStacks = Math.max(target.statusStacks, source.statusStacks);
        target.statusDuration = Math.max(target.statusDuration, source.statusDuration);
        target.maxStatusStacks = Math.max(target.maxStatusStacks, source.maxStatusStacks);
        target.slowStrength = Math.max(target.slowStrength, source.slowStrength);
        target.appliesSunder |= source.appliesSunder;
        target.sunderDuration = Math.max(target.sunderDuration, source.sunderDuration);
        target.sunderDamageBonus = Math.max(target.sunderDamageBonus, source.sunderDamageBonus);
        target.appliesMark |= source.appliesMark;
        target.markDuration = Math.max(target.markDuration, source.markDuration);
        target.markedDamageBonus = Math.max(target.markedDamageBonus, source.markedDamageBonus);
        if (target.requiredTargetStatus.isBlank()) {
            target.requiredTargetStatus = source.requiredTargetStatus;
        }
        if (target.consumedTargetStatus.isBlank()) {
            target.consumedTargetStatus = source.consumedTargetStatus;
        }
        target.consumeTargetStatusFrames = Math.max(
                target.consumeTargetStatusFrames, source.consumeTargetStatusFrames);
        target.targetStatusBossProxy |= source.targetStatusBossProxy;
        target.bleedDamage = Math.max(target.bleedDamage, source.bleedDamage);
        target.bleedDuration = Math.max(target.bleedDuration, source.bleedDuration);
        target.appliesStun |= source.appliesStun;
        target.stunDuration = Math.max(target.stunDuration, source.stunDuration);
        target.knockbackStrength = Math.max(target.knockbackStrength, source.knockbackStrength);
        if (target.stackDetonateStatus.isBlank()) {
            target.stackDetonateStatus = source.stackDetonateStatus;
        }
        target.stackDetonateDamageScale = Math.max(
                target.stackDetonateDamageScale, source.stackDetonateDamageScale);
        target.stackDetonateHealingFraction = Math.max(
                target.stackDetonateHealingFraction, source.stackDetonateHealingFraction);
        target.stackDetonateResourcePerStack = Math.max(
                target.stackDetonateResourcePerStack, source.stackDetonateResourcePerStack);
    }

    /**
     * Forces consumeOnHit to true, so derived projectiles are consumed on hit unless a caller such
     * as fork resets it. mergePayloads runs with the new projectile as target, raising its effect
     * fields to at least the source's values.
     */
    private static void copyMutablePayloads(SemanticActionEntity source,
                                            SemanticActionEntity target) {
        target.consumeOnHit = true;
        target.suppressProcRefresh = source.suppressProcRefresh;
        target.ricochetBudget = source.ricochetBudget;
        target.critical = source.critical;
        target.suppressesHealing = source.suppressesHealing;
        target.echoChance = source.echoChance;
        target.echoDamageScale = source.echoDamageScale;
        target.chainTargetStatus = source.chainTargetStatus;
        target.targetGraphRouted = source.targetGraphRouted;
        target.projectileModifierApplied = source.projectileModifierApplied;
        mergePayloads(target, source);
        target.damagePresentation = source.damagePresentation;
        target.damagePresentationPrimitive = source.damagePresentationPrimitive;
        target.damagePresentationCount = source.damagePresentationCount;
        target.damagePresentationDuration = source.damagePresentationDuration;
        target.damagePresentationSpread = source.damagePresentationSpread;
        target.damagePresentationSpeed = source.damagePresentationSpeed;
        target.damagePresentationColor = source.damagePresentationColor;
        target.damagePresentationSecondaryColor = source.damagePresentationSecondaryColor;
        // Ownership and hostility are copied, so a derived projectile is hostile to the player
        // exactly when its source is.
        target.hostileToPlayer = source.hostileToPlayer;
        target.sourceEnemy = source.sourceEnemy;
        target.encounterOwner = source.encounterOwner;
        target.encounterCancelled = source.encounterCancelled;
        target.sourceName = source.sourceName;
    }
}
