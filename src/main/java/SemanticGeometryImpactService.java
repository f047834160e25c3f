/*
 * Resolves what happens when a non-hostile attack touches summon-kind geometry, and classifies
 * geometry for targeting. impact filters out invalid pairs, spends the geometry's integrity (block
 * charges or summon shape), pushes and spins kinetic bodies, records the hit on the attacker, and
 * then either spends a projectile's pierce budget or ends its life. A separate path,
 * canDamageFriendlySummon and damageFriendlySummon, lets hostile actors wear down friendly
 * destructible summons. All state lives on the entities passed in. impact and damageFriendlySummon
 * both refuse a target for which hasHit is true, and call markHit after acting.
 */
import java.util.List;

final class SemanticGeometryImpactService {
    /**
     * impacted is true only on the full success path. integritySpent is the integrity the hit
     * consumed, which can be zero when a kinetic body is merely pushed. NONE is the one shared
     * value returned for every rejection.
     */
    record Result(boolean impacted, boolean geometryDepleted, boolean attackConsumed, int integritySpent) {
        static final Result NONE = new Result(false, false, false, 0);
    }

    private SemanticGeometryImpactService() {
    }

    /**
     * Returns NONE without touching either entity when a guard fails. Otherwise it mutates the
     * geometry's integrity and velocity and the attacker's hit record, pierce budget and life.
     */
    static Result impact(SemanticActionEntity attacker, SemanticActionEntity geometry) {
        // Rejects null or self pairs, dead entities, hostile attackers, repeat hits, allied
        // minions or turrets, and anything that is not interactable summon geometry.
        if (attacker == null || geometry == null || attacker == geometry
                || attacker.life <= 0 || geometry.life <= 0
                || attacker.hostileToPlayer || attacker.hasHit(geometry)
                || isAlliedCompanion(geometry) || !isInteractableGeometry(geometry)) {
            return Result.NONE;
        }
        // Preserving attacks cost nothing. Shattering attacks drain everything left. Others spend
        // one step through spendIntegrity.
        int integritySpent = attacker.geometryImpactPreservesIntegrity ? 0
                : attacker.geometryShatterOnImpact ? shatterIntegrity(geometry) : spendIntegrity(attacker, geometry);
        // Non-kinetic geometry with nothing left to spend is not hit at all, so no mark, no push
        // and no pierce cost. A kinetic body is still pushed even when it spends zero.
        if (integritySpent <= 0 && !geometry.kineticBody) {
            return Result.NONE;
        }
        applyImpulse(attacker, geometry);
        attacker.markHit(geometry);
        // Depletion is judged by block charges when the geometry has a capacity, and otherwise by
        // shape reaching zero. For example, capacity 3 with 1 remaining drops to 0 here and
        // reports depleted.
        boolean depleted = geometry.projectileBlockCapacity > 0
                ? geometry.projectileBlocksRemaining <= 0
                : geometry.destructibleSummon && geometry.summonShape <= 0.0;
        boolean attackConsumed = false;
        // The budget is checked before it is decremented. A projectile with pierceBudget 2 passes
        // through two geometries, dropping to 0, and is consumed on the third.
        if (attacker.kind == SemanticActionEntity.Kind.PROJECTILE) {
            attackConsumed = attacker.pierceBudget <= 0;
            if (attackConsumed) {
                attacker.life = 0;
            } else {
                attacker.pierceBudget--;
            }
        }
        return new Result(true, depleted, attackConsumed, integritySpent);
    }

    /**
     * Only SUMMON-kind entities qualify, and only if they can be pushed, can block projectiles, or
     * can be destroyed.
     */
    static boolean isInteractableGeometry(SemanticActionEntity entity) {
        return entity != null
                && entity.kind == SemanticActionEntity.Kind.SUMMON
                && (entity.kineticBody || entity.projectileBlockCapacity > 0 || entity.destructibleSummon);
    }

    /**
     * Adds liveness and a solid body to the interactable test.
     */
    static boolean isClearableSolidGeometry(SemanticActionEntity entity) {
        return entity != null
                && entity.life > 0
                && entity.solidBody
                && isInteractableGeometry(entity);
    }

    /**
     * Hostile geometry is always hittable. Friendly geometry is hittable only when it is kinetic
     * and the source hits all kinetic bodies, because && binds tighter than ||. Allied companions
     * are excluded either way.
     */
    static boolean canPlayerHit(SemanticActionEntity source, SemanticActionEntity target) {
        return source != null
                && isInteractableGeometry(target)
                && !isAlliedCompanion(target)
                && (target.hostileToPlayer
                || source.geometryImpactAllKinetic && target.kineticBody);
    }

    /**
     * A non-hostile minion or turret counts as an ally. Hostile ones do not.
     */
    private static boolean isAlliedCompanion(SemanticActionEntity entity) {
        return !entity.hostileToPlayer && (entity.semanticMinion || entity.targetTurret);
    }

    /**
     * Mirror of impact for enemies: a live, damaging, hostile actor against a live friendly
     * destructible summon that still has shape and is not yet hit.
     */
    static boolean canDamageFriendlySummon(SemanticActionEntity actor, SemanticActionEntity target) {
        return actor != null
                && target != null
                && actor != target
                && actor.hostileToPlayer
                && actor.life > 0
                && actor.damage > 0.0
                && !target.hostileToPlayer
                && target.life > 0
                && target.destructibleSummon
                && target.summonShape > 0.0
                && !actor.hasHit(target);
    }

    static boolean damageFriendlySummon(SemanticActionEntity actor, SemanticActionEntity target, double damageScale) {
        if (!canDamageFriendlySummon(actor, target)) {
            return false;
        }
        // Removes 55% of the actor's scaled damage, at least 1, and clamps shape at 0. Damage 20
        // at scale 1 removes 11; damage 1 still removes 1.
        target.summonShape = Math.max(0.0, target.summonShape - Math.max(1.0, actor.damage * 0.55 * damageScale));
        actor.markHit(target);
        return true;
    }

    /**
     * Clearable kinetic geometry that is light (mass at most 7) and slippery enough (friction
     * below 0.985).
     */
    static boolean isReadilyDisplaceableGeometry(SemanticActionEntity geometry) {
        return isClearableSolidGeometry(geometry)
                && geometry.kineticBody
                && geometry.kineticMass <= 7.0
                && geometry.kineticFriction < 0.985;
    }

    /**
     * True if any clearable solid geometry lies within its broad radius plus 12 of the point. Null
     * entries fail isClearableSolidGeometry and are skipped.
     */
    static boolean hasClearableTarget(List<SemanticActionEntity> entities, double x, double y) {
        if (entities == null) {
            return false;
        }
        for (SemanticActionEntity entity : entities) {
            if (!isClearableSolidGeometry(entity)) {
                continue;
            }
            if (Math.hypot(entity.x - x, entity.y - y)
                    <= SemanticKineticBodyPose.broadRadius(entity) + 12.0) {
                return true;
            }
        }
        return false;
    }

    private static int spendIntegrity(SemanticActionEntity attacker, SemanticActionEntity geometry) {
        // Block charges take priority over shape, and each hit costs exactly one charge.
        if (geometry.projectileBlockCapacity > 0 && geometry.projectileBlocksRemaining > 0) {
            geometry.projectileBlocksRemaining--;
            return 1;
        }
        if (geometry.destructibleSummon && geometry.summonShape > 0.0) {
            // Cost is 35% of damage, at least 1. Damage 10 removes 3.5 shape and reports
            // Math.round(3.5) = 4 spent.
            double cost = Math.max(1.0, attacker.damage * 0.35);
            geometry.summonShape = Math.max(0.0, geometry.summonShape - cost);
            return Math.max(1, (int) Math.round(cost));
        }
        // Nothing left to spend, so impact may reject the hit unless the body is kinetic.
        return 0;
    }

    /**
     * Drains every remaining charge and rounds leftover shape up. Two charges plus shape 4.2 gives
     * 2 + 5 = 7. It reports at least 1 even on empty geometry, so a shatter always passes the
     * zero-cost check in impact.
     */
    private static int shatterIntegrity(SemanticActionEntity geometry) {
        int integrity = Math.max(0, geometry.projectileBlocksRemaining);
        geometry.projectileBlocksRemaining = 0;
        if (geometry.destructibleSummon && geometry.summonShape > 0.0) {
            integrity += Math.max(1, (int) Math.ceil(geometry.summonShape));
            geometry.summonShape = 0.0;
        }
        return Math.max(1, integrity);
    }

    private static void applyImpulse(SemanticActionEntity attacker, SemanticActionEntity geometry) {
        if (!geometry.kineticBody) {
            return;
        }
        // Radial attacks push away from the attacker's position; others push along the attacker's
        // velocity.
        double directionX = attacker.geometryImpactRadial ? geometry.x - attacker.x : attacker.dx;
        double directionY = attacker.geometryImpactRadial ? geometry.y - attacker.y : attacker.dy;
        double length = Math.hypot(directionX, directionY);
        // A stationary attacker falls back to the radial direction. If the two positions also
        // coincide, the push goes along +x.
        if (length < 0.001) {
            directionX = geometry.x - attacker.x;
            directionY = geometry.y - attacker.y;
            length = Math.hypot(directionX, directionY);
        }
        if (length < 0.001) {
            directionX = 1.0;
            directionY = 0.0;
            length = 1.0;
        }
        directionX /= length;
        directionY /= length;
        // An explicit impulse overrides the derived one. Speed 10 and damage 16 give 2.0 + 4 ×
        // 0.08 = 2.32, clamped to the range 0.55 to 5.50.
        double impulse = attacker.geometryImpactImpulse > 0.0
                ? attacker.geometryImpactImpulse
                : clamp(attacker.speed * 0.20 + Math.sqrt(Math.max(0.0, attacker.damage)) * 0.08, 0.55, 5.50);
        // A mass floor of 0.5 caps how much velocity a single hit can add to very light bodies.
        double mass = Math.max(0.5, geometry.kineticMass);
        geometry.kineticVelocityX += directionX * impulse / mass;
        geometry.kineticVelocityY += directionY * impulse / mass;
        // Off-center hits spin the body: cross product of the contact offset and the push direction.
        double radiusX = (attacker.x - geometry.x) / Math.max(8.0, geometry.radius);
        double radiusY = (attacker.y - geometry.y) / Math.max(8.0, geometry.radius);
        double torque = (radiusX * directionY - radiusY * directionX) * impulse * 0.025;
        // Spin accumulates but is clamped symmetrically to the body's max angular speed, never
        // below 0.02.
        geometry.kineticAngularVelocity = clamp(
                geometry.kineticAngularVelocity + torque * geometry.kineticAngularResponse / mass,
                -Math.max(0.02, geometry.kineticMaxAngularSpeed),
                Math.max(0.02, geometry.kineticMaxAngularSpeed));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
