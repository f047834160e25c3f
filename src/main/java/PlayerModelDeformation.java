/*
 * Derives a squash-and-stretch pose for the player model from its motion. update takes the
 * position once per tick and keeps smoothed velocity, a travel phase, and acceleration and turn
 * responses. pose combines that state with dash, attack, action and aim inputs into scale, angle,
 * offset and roundness values. Facing turns toward its target at a capped rate per tick, and each
 * result is pulled toward neutral by the accessibility motion intensity.
 */
import dev.branolio.render.OrganicShapeGeometry;

final class PlayerModelDeformation {
    /**
     * Distance for one full travel cycle; a jump of at least this much in one update counts as a
     * teleport and resets tracking.
     */
    private static final double TRAVEL_CYCLE_DISTANCE = 96.0;
    private static final double MAX_FACING_TURN_PER_TICK = Math.toRadians(14.0);
    private static final double QUICK_FACING_TURN_PER_TICK = Math.toRadians(22.0);
    private static final int ACTION_RETURN_FRAMES = 5;

    private double lastX;
    private double lastY;
    private double velocityX;
    private double velocityY;
    private double facingAngle;
    private double travelPhase;
    private double previousStepX;
    private double previousStepY;
    private double accelerationResponse;
    private double turnResponse;
    private long tick;
    private boolean initialized;
    private boolean facingInitialized;
    private long facingTick = Long.MIN_VALUE;
    /**
     * Through this tick the faster turn rate applies, after an action angle was given.
     */
    private long quickFacingUntilTick = Long.MIN_VALUE;

    void update(double x, double y, long currentTick) {
        long elapsed = currentTick - tick;
        tick = currentTick;
        double dx = x - lastX;
        double dy = y - lastY;
        double displacement = Math.hypot(dx, dy);
        // Resets on the first call, a backwards tick, a gap of more than 8 ticks or a teleport,
        // taking the new position as a still baseline.
        if (!initialized
                || elapsed < 0L
                || elapsed > 8L
                || displacement >= TRAVEL_CYCLE_DISTANCE) {
            initialized = true;
            velocityX = velocityY = previousStepX = previousStepY = 0.0;
            travelPhase = accelerationResponse = turnResponse = 0.0;
            facingInitialized = false;
            lastX = x;
            lastY = y;
            return;
        }
        // A repeat call within the same tick changes nothing.
        if (elapsed == 0L) return;

        // Per-tick step, so a 10-unit move over 2 ticks reads as speed 5.
        double stepX = dx / elapsed;
        double stepY = dy / elapsed;
        double speed = Math.hypot(stepX, stepY);
        double previousSpeed = Math.hypot(previousStepX, previousStepY);
        // Weight 0.35 on the new sample; a speed gain of 6 per tick saturates the sample at 1.
        accelerationResponse = accelerationResponse * 0.65
                + clamp((speed - previousSpeed) / 6.0, -1.0, 1.0) * 0.35;

        double turnAmount = 0.0;
        if (previousSpeed > 0.08 && speed > 0.08) {
            double dot = (stepX * previousStepX + stepY * previousStepY)
                    / (speed * previousSpeed);
            // Maps straight ahead to 0, a right angle to 0.5 and a reversal to 1; near-still steps
            // count as no turn.
            turnAmount = (1.0 - clamp(dot, -1.0, 1.0)) * 0.5;
        }
        turnResponse = turnResponse * 0.65 + turnAmount * 0.35;
        previousStepX = stepX;
        previousStepY = stepY;

        if (displacement > 0.01) {
            // The phase advances a full 2π per 96 units traveled.
            travelPhase = (travelPhase
                    + displacement * Math.PI * 2.0 / TRAVEL_CYCLE_DISTANCE)
                    % (Math.PI * 2.0);
            velocityX = velocityX * 0.68 + stepX * 0.32;
            velocityY = velocityY * 0.68 + stepY * 0.32;
        } else {
            // With no real move the velocity decays instead of blending in the zero step.
            velocityX *= 0.72;
            velocityY *= 0.72;
        }
        lastX = x;
        lastY = y;
    }

    Pose pose(double maxMoveSpeed, int dashTicks, int actionAttackTicks,
            double aimX, double aimY, double actionProgress, double defaultAngle) {
        return pose(maxMoveSpeed, dashTicks, actionAttackTicks, aimX, aimY,
                actionProgress, defaultAngle,
                PlayerActionAnimationState.Motion.REST, Double.NaN);
    }

    Pose pose(double maxMoveSpeed, int dashTicks, int actionAttackTicks,
            double aimX, double aimY, double actionProgress, double defaultAngle,
            PlayerActionAnimationState.Motion actionMotion, double actionAngle) {
        double speed = Math.hypot(velocityX, velocityY);
        double speedRatio = clamp(speed / Math.max(1.0, maxMoveSpeed), 0.0, 1.25);
        // Target is the action angle if given, else the heading while moving, else defaultAngle.
        double targetAngle = Double.isFinite(actionAngle)
                ? actionAngle
                : speed > 0.08 ? Math.atan2(velocityY, velocityX) : defaultAngle;
        // Set before smoothing, so the quick rate applies on the action tick itself and for 5
        // ticks after.
        if (Double.isFinite(actionAngle)) quickFacingUntilTick = tick + ACTION_RETURN_FRAMES;
        double angle = smoothedFacingAngle(
                targetAngle,
                tick <= quickFacingUntilTick);

        // Travel bobbing is added only while dashTicks is positive.
        double travelPulse = dashTicks > 0 ? Math.sin(travelPhase) * 0.025 * speedRatio : 0.0;
        double responsePulse = accelerationResponse * 0.045 - turnResponse * 0.035;
        double alongScale = 1.0 + speedRatio * 0.075 + travelPulse + responsePulse;
        double acrossScale = 1.0 - speedRatio * 0.050 - travelPulse * 0.55
                - responsePulse * 0.70;
        double settle = Math.sin(travelPhase + Math.PI * 0.5) * speedRatio * 0.7;

        if (actionAttackTicks > 0 && actionProgress < 0.12) {
            // attack runs from 0 at 18 ticks left to 1 at 0; at 9 ticks, windup is 0 and release
            // about 0.88, stretching along by about 0.11.
            double attack = clamp(1.0 - actionAttackTicks / 18.0, 0.0, 1.0);
            double windup = Math.sin(Math.PI * clamp(attack * 2.0, 0.0, 1.0));
            double release = Math.sin(Math.PI * clamp((attack - 0.24) / 0.76, 0.0, 1.0));
            alongScale += release * 0.130 - windup * 0.035;
            acrossScale += windup * 0.065 - release * 0.075;
            settle -= release * 1.2;
            if (Math.hypot(aimX, aimY) > 0.01) {
                // Aim overrides the angle for this pose only; the stored facing angle is
                // unchanged.
                angle = Math.atan2(aimY, aimX);
            }
        }
        if (actionProgress > 0.0) {
            double questing = clamp(actionProgress, 0.0, 1.0);
            double flutter = Math.sin((1.0 - questing) * Math.PI * 2.2) * 0.055;
            alongScale -= questing * 0.19;
            acrossScale += questing * 0.17 + flutter * 0.6;
            settle += questing * 1.3;
        }
        PlayerActionAnimationState.Motion motion = actionMotion == null
                ? PlayerActionAnimationState.Motion.REST : actionMotion;
        alongScale *= motion.scaleAlong();
        acrossScale *= motion.scaleAcross();
        double forwardOffset = motion.forwardOffset();
        settle += motion.settleOffset();
        angle += motion.angleOffset();
        double intensity = AccessibilitySettings.motionIntensity();
        // Clamped, then pulled toward 1 by intensity: along 1.2 with intensity 0.5 becomes 1.1.
        alongScale = 1.0 + (clamp(alongScale, 0.76, 1.28) - 1.0) * intensity;
        acrossScale = 1.0 + (clamp(acrossScale, 0.80, 1.24) - 1.0) * intensity;
        forwardOffset *= intensity;
        settle *= intensity;
        // Scales and settle are rounded to steps of 1/128.
        return new Pose(quantize(alongScale), quantize(acrossScale), angle,
                forwardOffset, quantize(settle),
                OrganicShapeGeometry.bucket(speedRatio * (1.0 - actionProgress * 0.85)
                        * intensity) / 3.0);
    }

    /**
     * The first call snaps to the target; later calls turn at most 14 degrees per elapsed tick, or
     * 22 in the quick window, counting at most 8 ticks.
     */
    private double smoothedFacingAngle(double targetAngle, boolean actionReturn) {
        if (!facingInitialized) {
            facingAngle = normalizeAngle(targetAngle);
            facingInitialized = true;
            facingTick = tick;
            return facingAngle;
        }
        long elapsed = Math.max(0L, tick - facingTick);
        if (elapsed <= 0L) return facingAngle;
        double delta = shortestAngleDifference(facingAngle, targetAngle);
        double maxTurn = (actionReturn
                ? QUICK_FACING_TURN_PER_TICK
                : MAX_FACING_TURN_PER_TICK) * Math.min(8L, elapsed);
        facingAngle = normalizeAngle(facingAngle + clamp(delta, -maxTurn, maxTurn));
        facingTick = tick;
        return facingAngle;
    }

    /**
     * Signed shortest turn: from 170 degrees to -170 degrees gives +20 degrees.
     */
    private static double shortestAngleDifference(double from, double to) {
        return normalizeAngle(to - from);
    }

    private static double normalizeAngle(double angle) {
        // Java's % keeps the dividend's sign, so the two steps fold the result into (-π, π]; 3π/2
        // becomes -π/2.
        double result = angle % (Math.PI * 2.0);
        if (result <= -Math.PI) result += Math.PI * 2.0;
        if (result > Math.PI) result -= Math.PI * 2.0;
        return result;
    }

    private static double quantize(double value) {
        return Math.round(value * 128.0) / 128.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    record Pose(double scaleAlong, double scaleAcross, double angle,
            double forwardOffset, double settleOffset, double roundness) {
    }

}
