/*
 * Lets a friendly projectile pick up reactor geometry as it passes and later drop smaller copies.
 * capture checks eligibility, stores a Payload snapshot of the geometry on the carrier, spends one
 * pierce, merges payloads through the derivation service, and shrinks the source in place to 0.88
 * scale. release takes the carrier's list and clears it, then builds one new entity per payload at
 * 0.48 scale, placed behind the impact point and fanned sideways. Payloads share the source's
 * Color and shatter command list references, because the fields are assigned rather than rebuilt.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

final class SemanticGeometryPayloadService {
    /**
     * Scale applied in place to geometry that has had a payload extracted; it shrinks further on
     * each capture.
     */
    static final double EXTRACTED_GEOMETRY_SCALE = 0.88;
    /**
     * Scale applied to deposits built from payloads, relative to the size recorded at capture.
     */
    static final double DEPOSITED_GEOMETRY_SCALE = 0.48;

    /**
     * Snapshot of a geometry entity taken at capture time. It is immutable, but shares references
     * with the source.
     */
    static final class Payload {
        /**
         * Kept so canCapture can refuse taking the same entity twice into one carrier.
         */
        final SemanticActionEntity source;
        final SemanticActionEntity.Kind kind;
        final String actionId;
        final String componentId;
        final String visualPrimitive;
        final String material;
        final String visualRole;
        final String particleFactory;
        final int width;
        final int depth;
        final int radius;
        /**
         * Life at capture time. Deposits clamp it to between 48 and 240.
         */
        final int remainingLife;
        final double damage;
        final int tickInterval;
        final Color color;
        final Color secondaryColor;
        final int fillAlpha;
        final int strokeAlpha;
        final boolean solidBody;
        final boolean kineticBody;
        final double kineticMass;
        final double kineticFriction;
        final double kineticPushTransfer;
        final double kineticCollisionDamage;
        final double kineticCrushDamage;
        final double kineticBossDamageScale;
        final double kineticNearbyBodyDamageScale;
        final double kineticNearbyBodyRadius;
        final int kineticNearbyBodyCap;
        final boolean kineticPushesBodies;
        final boolean kineticBodyScopeOtherActions;
        final boolean kineticCollidesWithBodies;
        final double kineticBodyRestitution;
        final double kineticRotation;
        final double kineticAngularVelocity;
        final double kineticAngularResponse;
        final double kineticAngularDamping;
        final double kineticMaxAngularSpeed;
        final boolean geometryReactor;
        final boolean geometryExplodesOnSunder;
        final boolean geometryControlsOnSlow;
        final boolean geometryControlsOnStun;
        final boolean geometryPulsesOnViral;
        final boolean geometryMovesOnKnockback;
        final int geometryReactionRadius;
        final int geometryReactionCooldown;
        final int geometrySlowDuration;
        final int geometryStunDuration;
        final int geometryViralStacks;
        final int geometryViralDuration;
        final double geometryExplosionDamage;
        final double geometryControlDamage;
        final double geometryControlBossDamage;
        final double geometryViralDamage;
        final String shatterTrigger;
        final String shatterPayloadId;
        final List<ActionRuntimeCommand> shatterCommands;
        final double shatterDamage;
        final boolean removeOnShatter;

        private Payload(SemanticActionEntity source) {
            this.source = source;
            this.kind = source.kind;
            this.actionId = source.actionId;
            this.componentId = source.componentId;
            this.visualPrimitive = source.visualPrimitive;
            this.material = source.material;
            this.visualRole = source.visualRole;
            this.particleFactory = source.particleFactory;
            this.width = source.width;
            this.depth = source.depth;
            this.radius = source.radius;
            this.remainingLife = source.life;
            this.damage = source.damage;
            this.tickInterval = source.tickInterval;
            this.color = source.color;
            this.secondaryColor = source.secondaryColor;
            this.fillAlpha = source.fillAlpha;
            this.strokeAlpha = source.strokeAlpha;
            this.solidBody = source.solidBody;
            this.kineticBody = source.kineticBody;
            this.kineticMass = source.kineticMass;
            this.kineticFriction = source.kineticFriction;
            this.kineticPushTransfer = source.kineticPushTransfer;
            this.kineticCollisionDamage = source.kineticCollisionDamage;
            this.kineticCrushDamage = source.kineticCrushDamage;
            this.kineticBossDamageScale = source.kineticBossDamageScale;
            this.kineticNearbyBodyDamageScale = source.kineticNearbyBodyDamageScale;
            this.kineticNearbyBodyRadius = source.kineticNearbyBodyRadius;
            this.kineticNearbyBodyCap = source.kineticNearbyBodyCap;
            this.kineticPushesBodies = source.kineticPushesBodies;
            this.kineticBodyScopeOtherActions = source.kineticBodyScopeOtherActions;
            this.kineticCollidesWithBodies = source.kineticCollidesWithBodies;
            this.kineticBodyRestitution = source.kineticBodyRestitution;
            this.kineticRotation = source.kineticRotation;
            this.kineticAngularVelocity = source.kineticAngularVelocity;
            this.kineticAngularResponse = source.kineticAngularResponse;
            this.kineticAngularDamping = source.kineticAngularDamping;
            this.kineticMaxAngularSpeed = source.kineticMaxAngularSpeed;
            this.geometryReactor = source.geometryReactor;
            this.geometryExplodesOnSunder = source.geometryExplodesOnSunder;
            this.geometryControlsOnSlow = source.geometryControlsOnSlow;
            this.geometryControlsOnStun = source.geometryControlsOnStun;
            this.geometryPulsesOnViral = source.geometryPulsesOnViral;
            this.geometryMovesOnKnockback = source.geometryMovesOnKnockback;
            this.geometryReactionRadius = source.geometryReactionRadius;
            this.geometryReactionCooldown = source.geometryReactionCooldown;
            this.geometrySlowDuration = source.geometrySlowDuration;
            this.geometryStunDuration = source.geometryStunDuration;
            this.geometryViralStacks = source.geometryViralStacks;
            this.geometryViralDuration = source.geometryViralDuration;
            this.geometryExplosionDamage = source.geometryExplosionDamage;
            this.geometryControlDamage = source.geometryControlDamage;
            this.geometryControlBossDamage = source.geometryControlBossDamage;
            this.geometryViralDamage = source.geometryViralDamage;
            this.shatterTrigger = source.shatterTrigger;
            this.shatterPayloadId = source.shatterPayloadId;
            this.shatterCommands = source.shatterCommands;
            this.shatterDamage = source.shatterDamage;
            this.removeOnShatter = source.removeOnShatter;
        }
    }

    private SemanticGeometryPayloadService() {
    }

    /**
     * Returns false and changes nothing when canCapture rejects the pair.
     */
    static boolean capture(int maxPayloads, SemanticActionEntity carrier, SemanticActionEntity geometry) {
        if (!canCapture(maxPayloads, carrier, geometry)) {
            return false;
        }
        if (carrier.geometryPayloads == null) {
            // Allocated lazily, with a capacity between 1 and 4 whatever maxPayloads is.
            carrier.geometryPayloads = new ArrayList<>(Math.max(1, Math.min(4, maxPayloads)));
        }
        // The snapshot must come before shrinkExtractedGeometry, so deposits are sized from the
        // unshrunk geometry.
        carrier.geometryPayloads.add(new Payload(geometry));
        // canCapture required a positive budget, so this never goes below zero.
        carrier.pierceBudget--;
        SemanticProjectileDerivationService.mergePayloads(carrier, geometry);
        shrinkExtractedGeometry(geometry);
        return true;
    }

    /**
     * Returns an empty list when there is nothing to release. Otherwise it returns one new entity
     * per payload, in capture order, which the caller must add to the world.
     */
    static List<SemanticActionEntity> release(
            SemanticActionEntity carrier,
            double impactX,
            double impactY,
            double laneOffset) {
        if (carrier == null || carrier.geometryPayloads == null || carrier.geometryPayloads.isEmpty()) {
            return List.of();
        }
        List<Payload> payloads = carrier.geometryPayloads;
        // Cleared before deposits are built, so a second release returns nothing and payloadCount
        // drops to 0.
        carrier.geometryPayloads = null;
        List<SemanticActionEntity> deposits = new ArrayList<>(payloads.size());
        // The speed floor avoids dividing by zero. A stationary carrier yields a zero forward
        // vector, so every deposit lands exactly on the impact point.
        double speed = Math.max(0.0001, Math.hypot(carrier.dx, carrier.dy));
        double forwardX = carrier.dx / speed;
        double forwardY = carrier.dy / speed;
        // Deposits are set down behind the impact point and fanned out sideways across the travel direction.
        for (int i = 0; i < payloads.size(); i++) {
            Payload payload = payloads.get(i);
            double spread = (i - (payloads.size() - 1) * 0.5) * 18.0;
            // Payload radius 40 gives 19.2 here, so the deposit sits laneOffset + 13.8 back from
            // impact. A negative laneOffset is treated as 0.
            double radius = Math.max(10.0, payload.radius * DEPOSITED_GEOMETRY_SCALE);
            double along = Math.max(0.0, laneOffset) + radius * 0.72;
            deposits.add(createDeposit(
                    payload,
                    carrier,
                    impactX - forwardX * along - forwardY * spread,
                    impactY - forwardY * along + forwardX * spread));
        }
        return deposits;
    }

    static int payloadCount(SemanticActionEntity carrier) {
        return carrier == null || carrier.geometryPayloads == null ? 0 : carrier.geometryPayloads.size();
    }

    /**
     * Only non-hostile projectiles with pierce budget left can carry. Only non-hostile,
     * unshattered, solid kinetic reactor geometry can be carried.
     */
    private static boolean canCapture(int maxPayloads, SemanticActionEntity carrier, SemanticActionEntity geometry) {
        if (maxPayloads <= 0 || carrier == null || geometry == null) {
            return false;
        }
        if (carrier.kind != SemanticActionEntity.Kind.PROJECTILE
                || carrier.hostileToPlayer
                || geometry.hostileToPlayer
                || carrier.pierceBudget <= 0
                || geometry.shattered
                || !geometry.geometryReactor
                || !geometry.kineticBody
                || !geometry.solidBody) {
            return false;
        }
        // maxPayloads is enforced against the current list size.
        if (payloadCount(carrier) >= maxPayloads) {
            return false;
        }
        // Identity comparison, so one geometry entity occupies at most one slot per carrier.
        if (carrier.geometryPayloads != null) {
            for (Payload payload : carrier.geometryPayloads) {
                if (payload.source == geometry) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Radius 30 becomes round(26.4) = 26. Radius is floored at 10, and non-zero width and depth at
     * 12; zero width or depth stays zero.
     */
    private static void shrinkExtractedGeometry(SemanticActionEntity geometry) {
        geometry.radius = Math.max(10, scaled(geometry.radius, EXTRACTED_GEOMETRY_SCALE));
        if (geometry.width > 0) {
            geometry.width = Math.max(12, scaled(geometry.width, EXTRACTED_GEOMETRY_SCALE));
        }
        if (geometry.depth > 0) {
            geometry.depth = Math.max(12, scaled(geometry.depth, EXTRACTED_GEOMETRY_SCALE));
        }
        // The reaction radius never shrinks below the new body radius.
        geometry.geometryReactionRadius = Math.max(
                geometry.radius,
                scaled(geometry.geometryReactionRadius, EXTRACTED_GEOMETRY_SCALE));
        // Mass keeps a floor of 0.1, so repeated captures never reach zero mass.
        geometry.kineticMass = Math.max(0.1, geometry.kineticMass * EXTRACTED_GEOMETRY_SCALE);
        geometry.kineticCollisionDamage *= EXTRACTED_GEOMETRY_SCALE;
        geometry.kineticCrushDamage *= EXTRACTED_GEOMETRY_SCALE;
    }

    /**
     * Builds a fresh entity at the given position, carrying the payload's appearance and behaviour
     * at deposit scale.
     */
    private static SemanticActionEntity createDeposit(
            Payload payload,
            SemanticActionEntity carrier,
            double x,
            double y) {
        // FIELD, SUMMON and TRAP kinds are preserved. Anything else, such as a captured
        // PROJECTILE, is deposited as a SUMMON.
        SemanticActionEntity.Kind kind = payload.kind == SemanticActionEntity.Kind.FIELD
                || payload.kind == SemanticActionEntity.Kind.SUMMON
                || payload.kind == SemanticActionEntity.Kind.TRAP
                ? payload.kind
                : SemanticActionEntity.Kind.SUMMON;
        // The constructor gets the payload's visuals and scaled size, the carrier's direction, and
        // literal values for the rest. Most physical and reactive properties are then overwritten
        // field by field below.
        SemanticActionEntity deposit = new SemanticActionEntity(
                kind,
                payload.actionId,
                payload.componentId + ".geometryPayload",
                payload.visualPrimitive,
                payload.material,
                payload.visualRole,
                payload.particleFactory,
                false,
                scaled(payload.width, DEPOSITED_GEOMETRY_SCALE),
                scaled(payload.depth, DEPOSITED_GEOMETRY_SCALE),
                0,
                x,
                y,
                carrier.dx,
                carrier.dy,
                Math.max(10, scaled(payload.radius, DEPOSITED_GEOMETRY_SCALE)),
                Math.max(48, Math.min(240, payload.remainingLife)),
                Math.max(0.0, payload.damage * DEPOSITED_GEOMETRY_SCALE),
                0.0,
                0,
                0,
                0.0,
                payload.color,
                payload.secondaryColor,
                false,
                false,
                0.0,
                0.0,
                payload.tickInterval,
                false,
                0,
                0,
                0.0,
                0.0,
                0.0,
                false,
                0.0,
                0.0,
                "",
                "",
                false,
                0.0);
        deposit.runtimeGroup = "passiveBoard";
        deposit.conservationSeedSuppressed = true;
        deposit.fillAlpha = payload.fillAlpha;
        deposit.strokeAlpha = payload.strokeAlpha;
        deposit.solidBody = payload.solidBody;
        deposit.kineticBody = payload.kineticBody;
        // Mass is scaled like size, with the same 0.1 floor as extraction.
        deposit.kineticMass = Math.max(0.1, payload.kineticMass * DEPOSITED_GEOMETRY_SCALE);
        deposit.kineticFriction = payload.kineticFriction;
        deposit.kineticPushTransfer = payload.kineticPushTransfer;
        deposit.kineticCollisionDamage = payload.kineticCollisionDamage * DEPOSITED_GEOMETRY_SCALE;
        deposit.kineticCrushDamage = payload.kineticCrushDamage * DEPOSITED_GEOMETRY_SCALE;
        deposit.kineticBossDamageScale = payload.kineticBossDamageScale;
        deposit.kineticNearbyBodyDamageScale = payload.kineticNearbyBodyDamageScale;
        deposit.kineticNearbyBodyRadius = payload.kineticNearbyBodyRadius * DEPOSITED_GEOMETRY_SCALE;
        deposit.kineticNearbyBodyCap = payload.kineticNearbyBodyCap;
        deposit.kineticPushesBodies = payload.kineticPushesBodies;
        deposit.kineticBodyScopeOtherActions = payload.kineticBodyScopeOtherActions;
        deposit.kineticCollidesWithBodies = payload.kineticCollidesWithBodies;
        deposit.kineticBodyRestitution = payload.kineticBodyRestitution;
        deposit.kineticRotation = payload.kineticRotation;
        deposit.kineticAngularVelocity = payload.kineticAngularVelocity * DEPOSITED_GEOMETRY_SCALE;
        deposit.kineticAngularResponse = payload.kineticAngularResponse;
        deposit.kineticAngularDamping = payload.kineticAngularDamping;
        deposit.kineticMaxAngularSpeed = payload.kineticMaxAngularSpeed;
        // The drift uses the carrier's raw dx and dy times max(0.8, 22% of its speed). Speed 10
        // gives a factor of 2.2.
        deposit.kineticVelocityX = carrier.dx * Math.max(0.8, carrier.speed * 0.22);
        deposit.kineticVelocityY = carrier.dy * Math.max(0.8, carrier.speed * 0.22);
        deposit.geometryReactor = payload.geometryReactor;
        deposit.geometryExplodesOnSunder = payload.geometryExplodesOnSunder;
        deposit.geometryControlsOnSlow = payload.geometryControlsOnSlow;
        deposit.geometryControlsOnStun = payload.geometryControlsOnStun;
        deposit.geometryPulsesOnViral = payload.geometryPulsesOnViral;
        deposit.geometryMovesOnKnockback = payload.geometryMovesOnKnockback;
        // As with extraction, the reaction radius is never smaller than the deposit's own radius.
        deposit.geometryReactionRadius = Math.max(
                deposit.radius,
                scaled(payload.geometryReactionRadius, DEPOSITED_GEOMETRY_SCALE));
        deposit.geometryReactionCooldown = payload.geometryReactionCooldown;
        deposit.geometrySlowDuration = payload.geometrySlowDuration;
        deposit.geometryStunDuration = payload.geometryStunDuration;
        deposit.geometryViralStacks = payload.geometryViralStacks;
        deposit.geometryViralDuration = payload.geometryViralDuration;
        // Every damage value carried by the geometry is scaled down with its size.
        deposit.geometryExplosionDamage = payload.geometryExplosionDamage * DEPOSITED_GEOMETRY_SCALE;
        deposit.geometryControlDamage = payload.geometryControlDamage * DEPOSITED_GEOMETRY_SCALE;
        deposit.geometryControlBossDamage = payload.geometryControlBossDamage * DEPOSITED_GEOMETRY_SCALE;
        deposit.geometryViralDamage = payload.geometryViralDamage * DEPOSITED_GEOMETRY_SCALE;
        deposit.shatterTrigger = payload.shatterTrigger;
        deposit.shatterPayloadId = payload.shatterPayloadId;
        deposit.shatterCommands = payload.shatterCommands;
        deposit.shatterDamage = payload.shatterDamage * DEPOSITED_GEOMETRY_SCALE;
        deposit.removeOnShatter = payload.removeOnShatter;
        return deposit;
    }

    /**
     * Non-positive input gives 0. Positive input never rounds below 1: 5 × 0.48 = 2.4 gives 2, and
     * 1 × 0.48 gives 1.
     */
    private static int scaled(int value, double scale) {
        return value <= 0 ? 0 : Math.max(1, (int) Math.round(value * scale));
    }
}
