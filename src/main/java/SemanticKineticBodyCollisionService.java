/*
 * Resolves contacts between solid kinetic bodies modeled as oriented boxes, and applies pushes
 * from payload impacts and from an interaction origin. resolve visits every unordered pair once
 * and filters it with a cheap circle test. It then runs a separating-axis test that writes the
 * deepest contact into the shared collision scratch object, and at once hands that data to
 * separateAndBounce; the scratch data holds only between those two calls. After all pairs, each
 * eligible body's rotation advances one step from its angular velocity. Impacts and pushes change
 * only velocities; positions move only through pair separation.
 */
import java.util.List;

final class SemanticKineticBodyCollisionService {
    /**
     * Penetration depth left uncorrected; only overlap beyond it is pushed apart, so bodies that
     * just touch stay where they are.
     */
    private static final double POSITION_SLOP = 0.35;
    /**
     * Read once at class load from the balance config; it scales the target speed that pushNearest
     * gives a body.
     */
    private static final double INTERACTION_FORCE = RuntimeBalanceConfig.doubleValue("Interaction", "GeometryPush", "force");

    /**
     * Shared by every pair, so overlap and separateAndBounce must run back to back for the same
     * pair.
     */
    private final Collision collision = new Collision();

    /**
     * Returns the number of pairs that overlapped and were separated; a null or empty list returns
     * 0 without integrating rotations.
     */
    int resolve(List<SemanticActionEntity> entities) {
        if (entities == null || entities.isEmpty()) return 0;
        int resolved = 0;
        for (int index = 0; index < entities.size() - 1; index++) {
            SemanticActionEntity first = entities.get(index);
            if (!eligible(first)) continue;
            for (int pairIndex = index + 1; pairIndex < entities.size(); pairIndex++) {
                SemanticActionEntity second = entities.get(pairIndex);
                // Bodies on opposite sides (hostile versus not) never collide with each other;
                // only same-side pairs are resolved.
                if (!eligible(second) || first.hostileToPlayer != second.hostileToPlayer) continue;
                double broadReach = boundingRadius(first) + boundingRadius(second);
                double deltaX = second.x - first.x;
                double deltaY = second.y - first.y;
                // Broad phase rejects on each axis first, then compares squared distance with the
                // squared sum of broad radii, so no square root is needed.
                if (Math.abs(deltaX) > broadReach || Math.abs(deltaY) > broadReach) continue;
                if (deltaX * deltaX + deltaY * deltaY > broadReach * broadReach) continue;
                if (!overlap(first, second, deltaX, deltaY)) continue;
                // Uses the collision normal and depth that overlap has just written for this pair.
                separateAndBounce(first, second);
                resolved++;
            }
        }
        // Rotation advances once per call, after all pairs, so every pair in the pass is tested
        // with the same body angles.
        integrateRotations(entities);
        return resolved;
    }

    /**
     * Linear knockback goes through the shared impulse helper. For spin, the source position is
     * clamped onto the target's box in its local frame and used as the contact point, and torque
     * is the cross product of that arm with an impulse along the source's motion. Non-kinetic
     * targets and non-positive knockback are skipped.
     */
    void applyPayloadImpact(SemanticActionEntity source, SemanticActionEntity target) {
        if (source == null || target == null || !target.kineticBody || source.knockbackStrength <= 0.0) return;
        AdvancedSemanticMechanics.Velocity linear = AdvancedSemanticMechanics.applyImpulse(
                target.kineticVelocityX,
                target.kineticVelocityY,
                source.dx,
                source.dy,
                source.knockbackStrength,
                target.kineticPushTransfer,
                target.kineticMass);
        target.kineticVelocityX = linear.x();
        target.kineticVelocityY = linear.y();
        double direction = Math.hypot(source.dx, source.dy);
        // A stationary source has no push direction, so it adds no spin; the linear impulse above
        // has already been applied.
        if (direction < 0.001) return;
        double angle = bodyAngle(target);
        double localX = Math.cos(angle);
        double localY = Math.sin(angle);
        double lateralX = -localY;
        double lateralY = localX;
        double vectorX = source.x - target.x;
        double vectorY = source.y - target.y;
        double forward = vectorX * localX + vectorY * localY;
        double lateral = vectorX * lateralX + vectorY * lateralY;
        // Clamping moves the source to the nearest point of the box, so even a distant source
        // gives an arm no longer than the box's half-extents.
        forward = clamp(forward, -halfForward(target), halfForward(target));
        lateral = clamp(lateral, -halfSide(target), halfSide(target));
        double armX = localX * forward + lateralX * lateral;
        double armY = localY * forward + lateralY * lateral;
        double normalX = source.dx / direction;
        double normalY = source.dy / direction;
        // Negative transfer is treated as zero, so it cannot reverse the spin.
        double impulse = source.knockbackStrength * Math.max(0.0, target.kineticPushTransfer);
        double centralImpulseX = normalX * impulse;
        double centralImpulseY = normalY * impulse;
        // 2D cross product; for example, arm (10, 0) with impulse (0, 2) gives +20.
        double torqueImpulse = armX * centralImpulseY - armY * centralImpulseX;
        double inertia = momentOfInertia(target);
        addAngularVelocity(target, torqueImpulse / inertia);
    }

    /**
     * Variant with no attack reference point; NaN turns that filter off.
     */
    boolean pushNearest(double originX, double originY, double reach, List<SemanticActionEntity> entities) {
        return pushNearest(originX, originY, reach, Double.NaN, Double.NaN, entities);
    }

    /**
     * Picks the solid kinetic body whose surface is nearest the origin within the widened reach
     * and tops up its velocity away from the origin; returns false when no body qualifies.
     */
    boolean pushNearest(double originX,
                        double originY,
                        double reach,
                        double attackReferenceX,
                        double attackReferenceY,
                        List<SemanticActionEntity> entities) {
        if (entities == null || entities.isEmpty()) return false;
        SemanticActionEntity target = null;
        double bestDistance = Double.MAX_VALUE;
        boolean hasAttackReference = Double.isFinite(attackReferenceX) && Double.isFinite(attackReferenceY);
        for (SemanticActionEntity entity : entities) {
            if (entity == null
                    || entity.life <= 0
                    || !entity.solidBody
                    || !entity.kineticBody) continue;
            // With a reference point, only bodies whose center lies within their broad radius plus
            // 8 of it are candidates.
            if (hasAttackReference
                    && Math.hypot(entity.x - attackReferenceX, entity.y - attackReferenceY)
                    > SemanticKineticBodyPose.broadRadius(entity) + 8.0) continue;
            double surfaceDistance = Math.hypot(entity.x - originX, entity.y - originY)
                    - SemanticKineticBodyPose.broadRadius(entity);
            // Strict less-than keeps the earliest body in list order when distances tie.
            if (surfaceDistance <= interactionSurfaceReach(reach) && surfaceDistance < bestDistance) {
                target = entity;
                bestDistance = surfaceDistance;
            }
        }
        double dx;
        double dy;
        double length;
        if (target == null) return false;
        dx = target.x - originX;
        dy = target.y - originY;
        length = Math.hypot(dx, dy);
        // An origin at the body's center gives no direction, so the push goes along +x.
        if (length < 0.001) {
            dx = 1.0;
            dy = 0.0;
            length = 1.0;
        }
        double normalX = dx / length;
        double normalY = dy / length;
        // Floors limit the speed of very light bodies and give low-transfer bodies a minimum push.
        // For example, mass 4 and transfer 0.5 give a target speed of force × 0.5 / 2 = force / 4.
        double mass = Math.max(0.75, target.kineticMass);
        double transfer = Math.max(0.15, target.kineticPushTransfer);
        double desiredSpeed = INTERACTION_FORCE * transfer / Math.sqrt(mass);
        double projectedSpeed = target.kineticVelocityX * normalX + target.kineticVelocityY * normalY;
        // Only the shortfall along the normal is added, so a body already moving away at least
        // that fast is unchanged, and sideways velocity is kept.
        double impulse = Math.max(0.0, desiredSpeed - projectedSpeed);
        target.kineticVelocityX += normalX * impulse;
        target.kineticVelocityY += normalY * impulse;
        return true;
    }

    static double interactionForce() {
        return INTERACTION_FORCE;
    }

    /**
     * Adds 44 to the requested reach with a floor of 12; for example, 20 gives 64 and -40 gives
     * 12.
     */
    static double interactionSurfaceReach(double requestedMovementReach) {
        return Math.max(12.0, requestedMovementReach + 44.0);
    }

    /**
     * Dead, non-solid and non-kinetic entities, and those with body collision disabled, are
     * skipped both in pairing and in rotation integration.
     */
    private boolean eligible(SemanticActionEntity entity) {
        return entity != null
                && entity.life > 0
                && entity.kineticBody
                && entity.solidBody
                && entity.kineticCollidesWithBodies;
    }

    /**
     * Separating-axis test for two oriented rectangles on each box's forward and lateral axes; the
     * first axis without overlap ends the test. Penetration starts at infinity so the smallest
     * overlap found becomes the contact depth.
     */
    private boolean overlap(SemanticActionEntity first, SemanticActionEntity second, double deltaX, double deltaY) {
        collision.penetration = Double.POSITIVE_INFINITY;
        double firstAngle = bodyAngle(first);
        double firstCos = Math.cos(firstAngle);
        double firstSin = Math.sin(firstAngle);
        double secondAngle = bodyAngle(second);
        double secondCos = Math.cos(secondAngle);
        double secondSin = Math.sin(secondAngle);
        return overlapOnAxis(first, second, deltaX, deltaY, firstCos, firstSin)
                && overlapOnAxis(first, second, deltaX, deltaY, -firstSin, firstCos)
                && overlapOnAxis(first, second, deltaX, deltaY, secondCos, secondSin)
                && overlapOnAxis(first, second, deltaX, deltaY, -secondSin, secondCos);
    }

    private boolean overlapOnAxis(SemanticActionEntity first,
                                  SemanticActionEntity second,
                                  double deltaX,
                                  double deltaY,
                                  double rawAxisX,
                                  double rawAxisY) {
        double length = Math.max(0.001, Math.hypot(rawAxisX, rawAxisY));
        double axisX = rawAxisX / length;
        double axisY = rawAxisY / length;
        double distance = deltaX * axisX + deltaY * axisY;
        double firstReach = projectedRadius(first, axisX, axisY);
        double secondReach = projectedRadius(second, axisX, axisY);
        // Overlap is the sum of projected half-extents minus the center distance on this axis;
        // zero counts as separated, so boxes that only touch do not collide.
        double overlap = firstReach + secondReach - Math.abs(distance);
        if (overlap <= 0.0) return false;
        if (overlap < collision.penetration) {
            // The normal is flipped to point from first toward second, and separateAndBounce
            // depends on that direction.
            double direction = distance < 0.0 ? -1.0 : 1.0;
            collision.penetration = overlap;
            collision.normalX = axisX * direction;
            collision.normalY = axisY * direction;
        }
        return true;
    }

    /**
     * Half-length of the box's shadow on a unit axis: each half-extent weighted by the absolute
     * cosine between the axis and that box axis.
     */
    private double projectedRadius(SemanticActionEntity entity, double axisX, double axisY) {
        double angle = bodyAngle(entity);
        double localX = Math.cos(angle);
        double localY = Math.sin(angle);
        double lateralX = -localY;
        double lateralY = localX;
        return halfForward(entity) * Math.abs(axisX * localX + axisY * localY)
                + halfSide(entity) * Math.abs(axisX * lateralX + axisY * lateralY);
    }

    /**
     * Splits the positional correction and the bounce impulse by inverse mass, with mass floored
     * at 0.1. For example, masses 1 and 3 with penetration 2.35 give shares 1 and 1/3, total 4/3,
     * and separation 2 / (4/3) = 1.5, so first moves 1.5 and second moves 0.5.
     */
    private void separateAndBounce(SemanticActionEntity first, SemanticActionEntity second) {
        double firstShare = 1.0 / Math.max(0.1, first.kineticMass);
        double secondShare = 1.0 / Math.max(0.1, second.kineticMass);
        double total = firstShare + secondShare;
        double separation = Math.max(0.0, collision.penetration - POSITION_SLOP) / total;
        first.x -= collision.normalX * separation * firstShare;
        first.y -= collision.normalY * separation * firstShare;
        second.x += collision.normalX * separation * secondShare;
        second.y += collision.normalY * separation * secondShare;

        double relativeX = second.kineticVelocityX - first.kineticVelocityX;
        double relativeY = second.kineticVelocityY - first.kineticVelocityY;
        double speed = relativeX * collision.normalX + relativeY * collision.normalY;
        // Bodies already separating along the normal get no bounce impulse.
        if (speed >= 0.0) return;
        // The less bouncy body sets the restitution.
        double restitution = Math.min(first.kineticBodyRestitution, second.kineticBodyRestitution);
        double impulse = -(1.0 + restitution) * speed / total;
        first.kineticVelocityX -= impulse * firstShare * collision.normalX;
        first.kineticVelocityY -= impulse * firstShare * collision.normalY;
        second.kineticVelocityX += impulse * secondShare * collision.normalX;
        second.kineticVelocityY += impulse * secondShare * collision.normalY;
        applyAngularImpulse(first, second, impulse);
    }

    /**
     * Uses half the center offset as the lever arm and the impulse on first; both bodies receive
     * the same torque value, each divided by its own inertia.
     */
    private void applyAngularImpulse(SemanticActionEntity first, SemanticActionEntity second, double impulse) {
        double relativeX = second.x - first.x;
        double relativeY = second.y - first.y;
        double suppliedImpulseX = -impulse * collision.normalX;
        double suppliedImpulseY = -impulse * collision.normalY;
        double torqueImpulse = (relativeX * 0.5) * suppliedImpulseY
                - (relativeY * 0.5) * suppliedImpulseX;
        addAngularVelocity(first, torqueImpulse / momentOfInertia(first));
        addAngularVelocity(second, torqueImpulse / momentOfInertia(second));
    }

    private void addAngularVelocity(SemanticActionEntity entity, double delta) {
        // Bodies with no angular response or no speed cap never gain spin from impacts.
        if (entity.kineticAngularResponse <= 0.0 || entity.kineticMaxAngularSpeed <= 0.0) return;
        entity.kineticAngularVelocity = clamp(
                entity.kineticAngularVelocity + delta * entity.kineticAngularResponse,
                -entity.kineticMaxAngularSpeed,
                entity.kineticMaxAngularSpeed);
    }

    private void integrateRotations(List<SemanticActionEntity> entities) {
        for (SemanticActionEntity entity : entities) {
            // A non-finite rotation means the body has no stored orientation, so its angle keeps
            // following its motion and is not integrated.
            if (!eligible(entity) || !Double.isFinite(entity.kineticRotation)) continue;
            entity.kineticRotation = normalizeAngle(entity.kineticRotation + entity.kineticAngularVelocity);
            entity.kineticAngularVelocity *= entity.kineticAngularDamping;
            // Snaps tiny leftover spin to zero so damping comes to an end.
            if (Math.abs(entity.kineticAngularVelocity) < 0.0001) entity.kineticAngularVelocity = 0.0;
        }
    }

    /**
     * Solid-rectangle inertia m(w² + d²)/12, floored at 1; for example, mass 1 with a 16 × 16 box
     * gives about 42.7.
     */
    private double momentOfInertia(SemanticActionEntity entity) {
        double width = halfForward(entity) * 2.0;
        double depth = halfSide(entity) * 2.0;
        return Math.max(1.0, entity.kineticMass * (width * width + depth * depth) / 12.0);
    }

    private double bodyAngle(SemanticActionEntity entity) {
        return SemanticKineticBodyPose.angle(entity);
    }

    private double normalizeAngle(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private double boundingRadius(SemanticActionEntity entity) {
        return SemanticKineticBodyPose.broadRadius(entity);
    }

    private double halfForward(SemanticActionEntity entity) {
        // Uses raw depth and width without the collision scale; a body with no size falls back to
        // its radius, at least 8.
        return entity.depth > 0 ? entity.depth * 0.5 : Math.max(8.0, entity.radius);
    }

    private double halfSide(SemanticActionEntity entity) {
        return entity.width > 0 ? entity.width * 0.5 : Math.max(8.0, entity.radius);
    }

    /**
     * Deepest contact from the last successful overlap: its depth and the unit normal from first
     * to second.
     */
    private static final class Collision {
        double penetration;
        double normalX;
        double normalY;
    }
}
