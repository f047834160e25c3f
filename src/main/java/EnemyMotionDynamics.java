/**
 * Simulates impulse physics layered on enemy movement, changing only fields on the Enemy objects
 * passed in. Every entry point first derives a Profile from the enemy's shape, size and role, then
 * changes physicsVelocityX/Y, physicsAngularVelocity or physicsRotation in place. collide, strike
 * and reboundFromWall add impulses, and followMovement eases rotation toward the direction of
 * travel. finishMovement reflects blocked axes, applies drag, integrates rotation and zeroes tiny
 * values. Except followMovement, each of these ends with cap, which bounds speed by role and
 * angular velocity to ±0.085, while renderAngle and rotationBucket turn the stored rotation into a
 * bucketed drawing angle.
 */
final class EnemyMotionDynamics {
    private EnemyMotionDynamics() {
    }

    /**
     * The profile is rebuilt on every call, so a changed size, shape or role applies from the next
     * step. Mass scales with size relative to 44, floored at 0.65, and with role: a BLOCKER SQUARE
     * of size 88 gets 1.24 × 2.0 × 1.45 ≈ 3.60. A null enemy uses size 44, CIRCLE and neutral role
     * factors.
     */
    static Profile profile(Enemy enemy) {
        double enemySize = enemy == null ? 44.0 : enemy.size;
        double sizeInertia = Math.max(0.65, enemySize / 44.0);
        ShapeChoice shape = enemy == null || enemy.shape == null ? ShapeChoice.CIRCLE : enemy.shape;
        Profile base = switch (shape) {
            case CIRCLE -> new Profile(0.82, 0.46, 0.925, 0.976, 0.72);
            case TRIANGLE -> new Profile(0.70, 0.58, 0.885, 0.935, 1.18);
            case SQUARE -> new Profile(1.24, 0.22, 0.835, 0.820, 0.34);
        };
        // BLOCKER is heavier and less bouncy, CHARGER lighter and bouncier, and any other role
        // uses 1.0 for both.
        double roleMass = enemy != null && enemy.role == EnemyRole.BLOCKER ? 1.45
                : enemy != null && enemy.role == EnemyRole.CHARGER ? 0.88 : 1.0;
        double roleRest = enemy != null && enemy.role == EnemyRole.CHARGER ? 1.18
                : enemy != null && enemy.role == EnemyRole.BLOCKER ? 0.62 : 1.0;
        // Mass is floored at 0.45 so later divisions by mass stay bounded. Restitution is clamped
        // to 0.10–0.68, e.g. a TRIANGLE CHARGER gives 0.58 × 1.18 = 0.684, stored as 0.68.
        return new Profile(Math.max(0.45, base.mass * sizeInertia * roleMass),
                clamp(base.restitution * roleRest, 0.10, 0.68),
                base.linearDrag,
                base.angularDrag,
                base.angularResponse);
    }

    /**
     * Pushes first against the normal and second along it, then spins both in opposite senses. A
     * null on either side makes the call a no-op.
     */
    static void collide(Enemy first, Enemy second, double normalX, double normalY, double severity) {
        if (first == null || second == null) {
            return;
        }
        Profile firstProfile = profile(first);
        Profile secondProfile = profile(second);
        // A negative value raises the impulse below, a positive one lowers it, with 0.18 as the
        // floor. Example: severity 4 and relativeNormal −2 give 0.88 + 0.56 = 1.44.
        double relativeNormal = (second.physicsVelocityX - first.physicsVelocityX) * normalX
                + (second.physicsVelocityY - first.physicsVelocityY) * normalY;
        double impulse = Math.max(0.18, severity * 0.22 - relativeNormal * 0.28);
        if (first.role == EnemyRole.CHARGER || second.role == EnemyRole.CHARGER) {
            impulse *= 1.24;
        }
        // Dividing by the summed inverse masses (floored at 0.1) and capping at 2.8 gives the
        // shared impulse, which each side then divides by its own mass, so lighter enemies move
        // more. Two mass-1 enemies: 1.44 / 2 = 0.72 change for each.
        double effectiveMass = 1.0 / firstProfile.mass + 1.0 / secondProfile.mass;
        impulse = Math.min(2.8, impulse / Math.max(0.1, effectiveMass));
        first.physicsVelocityX -= normalX * impulse / firstProfile.mass;
        first.physicsVelocityY -= normalY * impulse / firstProfile.mass;
        second.physicsVelocityX += normalX * impulse / secondProfile.mass;
        second.physicsVelocityY += normalY * impulse / secondProfile.mass;
        // Measured after the impulse, along the perpendicular (−normalY, normalX).
        double tangentialSpeed = (second.physicsVelocityX - first.physicsVelocityX) * -normalY
                + (second.physicsVelocityY - first.physicsVelocityY) * normalX;
        // A near-zero slide would give no spin, so the two wobble seeds supply a substitute of
        // magnitude at most 0.78.
        if (Math.abs(tangentialSpeed) < 0.05) {
            tangentialSpeed = Math.sin(first.wobbleSeed * 1.7 - second.wobbleSeed * 1.3) * 0.78;
        }
        first.physicsAngularVelocity -= tangentialSpeed * 0.034 * firstProfile.angularResponse;
        second.physicsAngularVelocity += tangentialSpeed * 0.034 * secondProfile.angularResponse;
        // Both enemies are capped only after both have been changed, so the impulse sees uncapped
        // velocities.
        cap(first);
        cap(second);
    }

    /**
     * Makes no change below speed 0.08 or while |angular velocity| ≥ 0.022, so a running physics
     * spin is not overridden.
     */
    static void followMovement(Enemy enemy, double velocityX, double velocityY) {
        if (enemy == null || Math.hypot(velocityX, velocityY) < 0.08 || Math.abs(enemy.physicsAngularVelocity) >= 0.022) {
            return;
        }
        Profile profile = profile(enemy);
        // Offset by a quarter turn from the heading: moving along +x (atan2 = 0) gives π/2.
        double faceAngle = normalize(Math.atan2(velocityY, velocityX) + Math.PI / 2.0);
        double delta = shortestDelta(enemy.physicsRotation, faceAngle);
        // Largest step per call, scaled by angularResponse, e.g. TRIANGLE 0.30 × 1.18 = 0.354 rad
        // and CIRCLE 0.12 × 0.72 = 0.0864. Any other shape, null included, uses 0.16.
        double maximumRelax = enemy.shape == ShapeChoice.TRIANGLE ? 0.30 : enemy.shape == ShapeChoice.CIRCLE ? 0.12 : 0.16;
        delta = clamp(delta, -maximumRelax * profile.angularResponse, maximumRelax * profile.angularResponse);
        enemy.physicsRotation = normalize(enemy.physicsRotation + delta);
    }

    /**
     * Moves the enemy opposite to (directionX, directionY). The impulse is clamped to 0–2.4 and
     * divided by mass: direction (1, 0), impulse 3 and mass 1.24 subtract 2.4 / 1.24 ≈ 1.94 from
     * velocityX. The direction is not normalized here.
     */
    static void strike(Enemy enemy, double directionX, double directionY, double impulse) {
        if (enemy == null) {
            return;
        }
        Profile profile = profile(enemy);
        double velocityImpulse = Math.min(2.4, Math.max(0.0, impulse)) / profile.mass;
        enemy.physicsVelocityX -= directionX * velocityImpulse;
        enemy.physicsVelocityY -= directionY * velocityImpulse;
        // Equal x and y components cancel, so such a diagonal hit adds no spin.
        enemy.physicsAngularVelocity += (directionX - directionY) * velocityImpulse * 0.018 * profile.angularResponse;
        cap(enemy);
    }

    static void reboundFromWall(Enemy enemy, double wallNormalX, double wallNormalY, double impactSpeed) {
        if (enemy == null) {
            return;
        }
        // A near-zero normal has no direction and is ignored.
        double normalLength = Math.hypot(wallNormalX, wallNormalY);
        if (normalLength <= 0.0001) {
            return;
        }
        double normalX = wallNormalX / normalLength;
        double normalY = wallNormalY / normalLength;
        Profile profile = profile(enemy);
        double normalVelocity = enemy.physicsVelocityX * normalX + enemy.physicsVelocityY * normalY;
        // Moving into the wall reflects the normal velocity with restitution. Example: −2 with
        // restitution 0.46 gives an impulse of 2.92, leaving +0.92 away from the wall.
        if (normalVelocity < 0.0) {
            double reflectionImpulse = -(1.0 + profile.restitution) * normalVelocity;
            enemy.physicsVelocityX += normalX * reflectionImpulse;
            enemy.physicsVelocityY += normalY * reflectionImpulse;
        } else {
            // An enemy already moving away or resting still gets pushed clear by 0.12 + 0.035 ×
            // impactSpeed, capped at 0.62. impactSpeed 10 gives 0.47.
            double separation = Math.min(0.62, 0.12 + Math.max(0.0, impactSpeed) * 0.035);
            enemy.physicsVelocityX += normalX * separation;
            enemy.physicsVelocityY += normalY * separation;
        }
        // Spin comes from the velocity left along the wall after the bounce.
        double tangentialSpeed = enemy.physicsVelocityX * -normalY + enemy.physicsVelocityY * normalX;
        enemy.physicsAngularVelocity += tangentialSpeed * profile.angularResponse * 0.01;
        cap(enemy);
    }

    /**
     * Compares intended and actual displacement for one step. An axis is blocked when the intended
     * movement exceeds 0.04 and the actual one is under 32% of it: intended 2.0 and actual 0.5 is
     * blocked, since 0.5 < 0.64.
     */
    static void finishMovement(Enemy enemy, double intendedX,
                               double intendedY, double actualX,
                               double actualY, boolean speedPenalty) {
        if (enemy == null) {
            return;
        }
        Profile profile = profile(enemy);
        double xMagnitude = Math.abs(intendedX);
        double yMagnitude = Math.abs(intendedY);
        boolean xBlocked = xMagnitude > 0.04 && Math.abs(actualX) < xMagnitude * 0.32;
        boolean yBlocked = yMagnitude > 0.04 && Math.abs(actualY) < yMagnitude * 0.32;
        if (xBlocked) {
            enemy.physicsVelocityX = -enemy.physicsVelocityX * profile.restitution;
            // The spin sign comes from the other axis's intended movement, falling back to this
            // axis when that is zero. The X and Y kicks have opposite signs.
            enemy.physicsAngularVelocity += Math.signum(intendedY == 0.0 ? intendedX : intendedY) * profile.angularResponse * 0.012;
        }
        if (yBlocked) {
            enemy.physicsVelocityY = -enemy.physicsVelocityY * profile.restitution;
            enemy.physicsAngularVelocity -= Math.signum(intendedX == 0.0 ? intendedY : intendedX) * profile.angularResponse * 0.012;
        }
        // Drag values are per-step multipliers, so the penalty's smaller factors slow the enemy
        // faster: CIRCLE 0.925 × 0.68 ≈ 0.629.
        double linearDrag = speedPenalty ? profile.linearDrag * 0.68 : profile.linearDrag;
        double angularDrag = speedPenalty ? profile.angularDrag * 0.58 : profile.angularDrag;
        enemy.physicsVelocityX *= linearDrag;
        enemy.physicsVelocityY *= linearDrag;
        enemy.physicsAngularVelocity *= angularDrag;
        // Rotation advances by the angular velocity after drag, so drag applies before the step.
        enemy.physicsRotation = normalize(enemy.physicsRotation + enemy.physicsAngularVelocity);
        // Snapping small values to zero ends the geometric decay that drag alone would never
        // finish.
        if (Math.abs(enemy.physicsVelocityX) < 0.012) {
            enemy.physicsVelocityX = 0.0;
        }
        if (Math.abs(enemy.physicsVelocityY) < 0.012) {
            enemy.physicsVelocityY = 0.0;
        }
        if (Math.abs(enemy.physicsAngularVelocity) < 0.0004) {
            enemy.physicsAngularVelocity = 0.0;
        }
        cap(enemy);
    }

    static double renderAngle(Enemy enemy) {
        if (enemy == null) {
            return 0.0;
        }
        // The 0.0004 threshold matches the angular snap in finishMovement, so a settled circle is
        // drawn unrotated.
        if (enemy.shape == ShapeChoice.CIRCLE && Math.abs(enemy.physicsAngularVelocity) < 0.0004) {
            return 0.0;
        }
        // Other cases draw at the angle of the rotation bucket, so the drawn angle moves in
        // discrete steps.
        return ActorCollisionGeometry.bucketAngle(rotationBucket(enemy));
    }

    static int rotationBucket(Enemy enemy) {
        // A null enemy maps to bucket 0.
        return enemy == null ? 0 : ActorCollisionGeometry.rotationBucket(enemy.physicsRotation);
    }

    /**
     * Scales the velocity to the role maximum while keeping its direction. A BLOCKER at (3, 4),
     * speed 5, is scaled by 0.31 to (0.93, 1.24).
     */
    private static void cap(Enemy enemy) {
        double speed = Math.hypot(enemy.physicsVelocityX, enemy.physicsVelocityY);
        double maximum = enemy.role == EnemyRole.CHARGER ? 3.20
                : enemy.role == EnemyRole.BLOCKER ? 1.55 : 2.35;
        if (speed > maximum) {
            enemy.physicsVelocityX *= maximum / speed;
            enemy.physicsVelocityY *= maximum / speed;
        }
        enemy.physicsAngularVelocity = clamp(enemy.physicsAngularVelocity, -0.085, 0.085);
    }

    private static double normalize(double angle) {
        double tau = Math.PI * 2.0;
        // Java's % keeps the sign of the dividend, so a negative remainder gets 2π added: −π/2
        // becomes 3π/2.
        double result = angle % tau;
        return result < 0.0 ? result + tau : result;
    }

    /**
     * Gives the signed turn from one angle to the other, between −π and π. From 6.0 to 0.2: 0.2 −
     * 6.0 = −5.8 < −π, so +2π gives about 0.483.
     */
    private static double shortestDelta(double from, double to) {
        double delta = normalize(to) - normalize(from);
        if (delta > Math.PI) {
            delta -= Math.PI * 2.0;
        }
        if (delta < -Math.PI) {
            delta += Math.PI * 2.0;
        }
        return delta;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * mass divides impulses, restitution scales reflections, the two drags multiply velocities
     * each step, and angularResponse scales spin and turning steps.
     */
    record Profile(double mass, double restitution, double linearDrag, double angularDrag, double angularResponse) {
    }
}
