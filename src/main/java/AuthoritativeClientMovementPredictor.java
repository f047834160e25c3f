/*
 * Predicts the local player's position tick by tick and reconciles it with server poses. advance
 * runs one predicted tick, either a dash step or normal movement through the collision system, and
 * records the resulting pose in a bounded history keyed by tick. reconcile finds the prediction
 * for the authoritative tick and drops history up to that tick. It then ignores small drift,
 * shifts the body and all later poses by a blended share of the error, or hard-snaps to the server
 * pose. A render offset absorbs each soft shift so that x() and y() stay continuous, then decays
 * toward the simulated position; nothing advances until resumeFromAuthority or a first reconcile
 * sets ready.
 */
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerMovementCommandSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/** Local movement prediction reconciled against authoritative poses with distance-scaled correction. */
final class AuthoritativeClientMovementPredictor {
    /** Optional runtime-material provider; without one no surface materials apply. */
    interface Materials {
        int resin(double x, double y);
        int solvent(double x, double y);
    }

    /**
     * Number of poses kept for matching; an authoritative tick older than this many ticks behind
     * the newest prediction forces a full reinitialize.
     */
    private static final int MAX_HISTORY = 192;
    /** Drift up to this distance is left uncorrected. */
    private static final double TOLERATED_DRIFT = 6.0;
    /** At or beyond this distance the full correction is applied at once. */
    private static final double FULL_CORRECTION_DISTANCE = 32.0;
    /**
     * Corrections at or beyond this distance snap at once with no blending, even when the target
     * point is not blocked.
     */
    private static final double HARD_SNAP_DISTANCE = 128.0;
    /** Per-frame decay of the render offset left by a correction. */
    private static final double OFFSET_DECAY = 0.68;
    /**
     * Offset components below this are zeroed so the decay ends instead of shrinking forever.
     */
    private static final double OFFSET_EPSILON = 0.04;

    private record PredictedPose(long tick, double x, double y) {}

    private final PlayerMovementState movementState = new PlayerMovementState();
    private final Deque<PredictedPose> history = new ArrayDeque<>();
    private final PredictionBody body = new PredictionBody();
    private boolean ready;
    /**
     * Tick of the newest predicted or adopted pose; the sentinel value only exists while ready is
     * false.
     */
    private long latestTick = Long.MIN_VALUE;
    /**
     * Highest command sequence the server has acknowledged; only profilerText reads it.
     */
    private long acknowledgedSequence;
    /**
     * Sequence and remaining ticks of a server-imposed movement lock; after initialization, a lock
     * is adopted only from a newer sequence.
     */
    private long actionSequence;
    private int actionMovementLockTicks;
    /**
     * Visual displacement added to the body in x() and y(); collision and history never use it.
     */
    private double renderOffsetX;
    private double renderOffsetY;
    /**
     * Correction statistics for profilerText; reset keeps them.
     */
    private long correctionCount;
    private long hardSnapCount;
    private double lastCorrectionDistance;
    private double maximumCorrectionDistance;
    private double correctionDistanceTotal;

    /**
     * Returns to the not-ready state; the correction statistics are kept.
     */
    void reset() {
        ready = false;
        latestTick = Long.MIN_VALUE;
        acknowledgedSequence = 0L;
        actionSequence = 0L;
        actionMovementLockTicks = 0;
        renderOffsetX = 0.0;
        renderOffsetY = 0.0;
        stopDash();
        movementState.clearSurfaceMomentum();
        history.clear();
    }

    boolean ready() { return ready; }
    boolean dashActive() { return movementState.dashVelocityTimer > 0; }
    double x() { return body.x + renderOffsetX; }
    double y() { return body.y + renderOffsetY; }

    void resumeFromAuthority(long tick, double x, double y) {
        initialize(tick, x, y);
    }

    /** Entry for callers that do not model dashes. */
    void reconcile(
            long authorityTick, double authoritativeX, double authoritativeY, long acknowledgedCommandSequence,
            double collisionRadius, int collisionSides, int rotationBucket,
            WorldCollisionSystem collisionSystem
    ) {
        reconcile(authorityTick, authoritativeX, authoritativeY, acknowledgedCommandSequence, 0, 0.0, 0.0,
                collisionRadius, collisionSides, rotationBucket, collisionSystem);
    }

    void reconcile(
            long authorityTick, double authoritativeX, double authoritativeY, long acknowledgedCommandSequence,
            int authoritativeDashTicks, double dashVelocityX, double dashVelocityY,
            double collisionRadius, int collisionSides, int rotationBucket,
            WorldCollisionSystem collisionSystem
    ) {
        reconcile(authorityTick, authoritativeX, authoritativeY, acknowledgedCommandSequence,
                authoritativeDashTicks, dashVelocityX, dashVelocityY, 0L, 0,
                collisionRadius, collisionSides, rotationBucket, collisionSystem);
    }

    void reconcile(
            long authorityTick, double authoritativeX, double authoritativeY, long acknowledgedCommandSequence,
            int authoritativeDashTicks, double dashVelocityX, double dashVelocityY,
            long actionMovementSequence, int actionMovementLockTicks,
            double collisionRadius, int collisionSides, int rotationBucket,
            WorldCollisionSystem collisionSystem
    ) {
        // Acknowledgement is kept as a maximum, so a late packet cannot lower it.
        acknowledgedSequence = Math.max(acknowledgedSequence, acknowledgedCommandSequence);
        // ready is tested first, so the subtraction never runs on the Long.MIN_VALUE sentinel. An
        // authority tick more than MAX_HISTORY behind can no longer match a stored pose, so
        // position, dash and lock are all rebuilt from the server values.
        if (!ready || authorityTick < latestTick - MAX_HISTORY) {
            initialize(authorityTick, authoritativeX, authoritativeY);
            synchronizeDash(authoritativeDashTicks, dashVelocityX, dashVelocityY);
            this.actionSequence = actionMovementSequence;
            this.actionMovementLockTicks = Math.max(0, actionMovementLockTicks);
            return;
        }
        // Only a lock with a newer sequence replaces the local countdown, so repeated snapshots of
        // the same lock do not restart it.
        synchronizeActionMovementLock(actionMovementSequence, actionMovementLockTicks);
        PredictedPose matching = null;
        for (PredictedPose pose : history) {
            if (pose.tick == authorityTick) { matching = pose; break; }
        }
        // No stored pose matches this tick. A newer authority tick means the server is ahead of
        // prediction, so the body jumps to its pose; an older unmatched tick is ignored.
        if (matching == null) {
            if (authorityTick > latestTick) {
                rebase(authorityTick, authoritativeX, authoritativeY);
                synchronizeDash(authoritativeDashTicks, dashVelocityX, dashVelocityY);
            }
            return;
        }
        double dx = authoritativeX - matching.x;
        double dy = authoritativeY - matching.y;
        // Every matched reconcile counts toward the statistics, including drift that is then
        // tolerated.
        double distance = Math.hypot(dx, dy);
        lastCorrectionDistance = distance;
        maximumCorrectionDistance = Math.max(maximumCorrectionDistance, distance);
        correctionDistanceTotal += distance;
        correctionCount++;
        while (!history.isEmpty() && history.peekFirst().tick <= authorityTick) history.removeFirst();
        if (distance <= TOLERATED_DRIFT) return;

        // The blend rises linearly from 0 at 6 px to 1 at 32 px. For example, a 19 px error gives
        // (19 - 6) / 26 = 0.5, so half of dx and dy is applied now and later reconciles handle the
        // rest.
        double blend = distance >= FULL_CORRECTION_DISTANCE ? 1.0 : (distance - TOLERATED_DRIFT)
                / (FULL_CORRECTION_DISTANCE - TOLERATED_DRIFT);
        double shiftX = dx * blend;
        double shiftY = dy * blend;
        // The displayed position is captured before the body moves so that the offset can preserve
        // it.
        double displayBeforeX = x();
        double displayBeforeY = y();
        // The collision check tests the shifted point, not the authoritative one. A soft shift
        // landing in static geometry is replaced by a full snap to the server pose.
        boolean blocked = distance >= HARD_SNAP_DISTANCE
                || collisionSystem.isBlockedStaticWorldPoint(
                        body.x + shiftX, body.y + shiftY, collisionRadius, collisionSides, rotationBucket);
        if (blocked) {
            // A snap adopts the server pose and tick, cancels any dash and clears the offset so
            // the jump shows at once. It also drops all history, because every stored prediction
            // was built from the wrong pose.
            body.x = authoritativeX;
            body.y = authoritativeY;
            latestTick = authorityTick;
            stopDash();
            renderOffsetX = 0.0;
            renderOffsetY = 0.0;
            history.clear();
            hardSnapCount++;
            return;
        }

        // Move the simulation endpoint, then solve the required render offset so this frame still
        // begins from the pose the player actually saw.
        body.x += shiftX;
        body.y += shiftY;
        // Example: the player saw x = 100 and the body moves from 100 to 110, so the offset
        // becomes -10 and x() still returns 100 this frame.
        renderOffsetX = displayBeforeX - body.x;
        renderOffsetY = displayBeforeY - body.y;
        // Later predictions were built on the uncorrected pose, so they get the same shift;
        // otherwise the next reconcile would measure the correction just applied a second time.
        if (!history.isEmpty()) {
            Deque<PredictedPose> shifted = new ArrayDeque<>(history.size());
            for (PredictedPose pose : history) {
                shifted.addLast(new PredictedPose(pose.tick, pose.x + shiftX, pose.y + shiftY));
            }
            history.clear();
            history.addAll(shifted);
        }
    }

    /**
     * Variant without surface materials, so resin and solvent read as 0.
     */
    void advance(
            PlayerCommandFrame command, double normalMovementSpeed, double collisionRadius,
            int collisionSides, int rotationBucket, double dashMovementPerTick,
            int dashDurationTicks, WorldCollisionSystem collisionSystem
    ) {
        advance(command, normalMovementSpeed, collisionRadius, collisionSides, rotationBucket,
                dashMovementPerTick, dashDurationTicks, collisionSystem, null);
    }

    void advance(
            PlayerCommandFrame command, double normalMovementSpeed, double collisionRadius,
            int collisionSides, int rotationBucket, double dashMovementPerTick,
            int dashDurationTicks, WorldCollisionSystem collisionSystem, Materials materials
    ) {
        // Without ready or a command, no tick advances and no pose is recorded.
        if (!ready || command == null) return;
        // The offset shrinks by 32% per tick: 10 px becomes 6.8, then about 4.6, and is zeroed
        // once below 0.04.
        renderOffsetX *= OFFSET_DECAY;
        renderOffsetY *= OFFSET_DECAY;
        if (Math.abs(renderOffsetX) < OFFSET_EPSILON) renderOffsetX = 0.0;
        if (Math.abs(renderOffsetY) < OFFSET_EPSILON) renderOffsetY = 0.0;
        // Shape and rotation are refreshed every tick because the collision queries read them from
        // the body.
        body.sides = collisionSides;
        body.rotationBucket = rotationBucket;
        // Predicted ticks run consecutively from the last recorded or adopted tick.
        long tick = latestTick + 1L;
        // Action 17 starts a dash.
        if (command.actionPressed(17) && movementState.dashVelocityTimer <= 0) {
            // The dash direction comes from the move input. With no input it points from the body
            // to the aim point, and if the aim sits on the body no dash starts.
            double directionX = command.moveX();
            double directionY = command.moveY();
            double length = Math.hypot(directionX, directionY);
            if (length <= 0.001) {
                directionX = command.aimWorldX() - body.x;
                directionY = command.aimWorldY() - body.y;
                length = Math.hypot(directionX, directionY);
            }
            if (length > 0.001) {
                // Starting a dash cancels any action lock.
                actionMovementLockTicks = 0;
                movementState.beginDash(directionX, directionY, dashMovementPerTick, dashDurationTicks, true);
            }
        }
        // The lock is decremented before it is checked, so a lock of 3 blocks movement on two
        // ticks and normal movement resumes on the third.
        actionMovementLockTicks = Math.max(0, actionMovementLockTicks - 1);
        // Materials are sampled at the position before this tick's move.
        int resin = materials == null ? 0 : materials.resin(body.x, body.y);
        int solvent = materials == null ? 0 : materials.solvent(body.x, body.y);
        // A running dash replaces normal movement: surface drag is applied first, then a swept
        // move. During a lock with no dash the body stays put, but a pose is still recorded.
        if (movementState.dashVelocityTimer > 0) {
            movementState.applySurfaceDrag(resin, solvent);
            WorldCollisionSystem.SweptMovement movement = collisionSystem.movePlayerSwept(
                    body, movementState.dashVelocityX, movementState.dashVelocityY,
                    collisionRadius, normalMovementSpeed);
            movementState.completeDashStep(movement);
        } else if (actionMovementLockTicks <= 0) {
            PlayerMovementCommandSystem.Step step = PlayerMovementCommandSystem.step(
                    command.moveX(), command.moveY(), normalMovementSpeed, solvent, resin,
                    movementState.surfaceMomentumX, movementState.surfaceMomentumY);
            movementState.surfaceMomentumX = step.momentumX();
            movementState.surfaceMomentumY = step.momentumY();
            collisionSystem.movePlayer(body, step.dx(), step.dy(), collisionRadius, normalMovementSpeed);
        }
        // Every tick is recorded, idle ones included, so reconcile can find one pose per tick; the
        // oldest poses are dropped past MAX_HISTORY.
        latestTick = tick;
        history.addLast(new PredictedPose(tick, body.x, body.y));
        while (history.size() > MAX_HISTORY) history.removeFirst();
    }

    /**
     * Reports the last, average and maximum correction distance, the snap count and the latest
     * acknowledgement; the average is 0 before any correction.
     */
    String profilerText() {
        double average = correctionCount == 0L ? 0.0 : correctionDistanceTotal / correctionCount;
        return String.format(Locale.ROOT,
                "prediction=%.1f/%.1f/%.1fpx snaps=%d ack=%d",
                lastCorrectionDistance, average, maximumCorrectionDistance, hardSnapCount, acknowledgedSequence);
    }

    /**
     * Full reset to a server pose: offset, dash, surface momentum and history are all cleared.
     */
    private void initialize(long tick, double x, double y) {
        ready = true;
        latestTick = tick;
        body.x = x;
        body.y = y;
        renderOffsetX = 0.0;
        renderOffsetY = 0.0;
        stopDash();
        movementState.clearSurfaceMomentum();
        history.clear();
    }

    /**
     * Unlike initialize, this keeps surface momentum and leaves any dash to the caller's
     * synchronizeDash.
     */
    private void rebase(long tick, double x, double y) {
        latestTick = tick;
        body.x = x;
        body.y = y;
        renderOffsetX = 0.0;
        renderOffsetY = 0.0;
        history.clear();
    }

    private void stopDash() {
        movementState.stopDashVelocity();
    }

    /**
     * A non-positive duration cancels the dash. Otherwise the server's remaining ticks and
     * velocity are copied and a ricochet is made available again.
     */
    private void synchronizeDash(int durationTicks, double velocityX, double velocityY) {
        if (durationTicks <= 0) {
            stopDash();
            return;
        }
        movementState.dashVelocityTimer = durationTicks;
        movementState.dashVelocityX = velocityX;
        movementState.dashVelocityY = velocityY;
        movementState.dashRicochetAvailable = true;
    }

    private void synchronizeActionMovementLock(long authoritativeSequence, int authoritativeLockTicks) {
        if (authoritativeSequence <= actionSequence) return;
        actionSequence = authoritativeSequence;
        actionMovementLockTicks = Math.max(0, authoritativeLockTicks);
    }

    /**
     * Mutable collision body handed to the collision system, which moves it through setPosition.
     */
    private static final class PredictionBody implements WorldCollisionSystem.PlayerBody {
        private double x;
        private double y;
        private int sides = 0;
        private int rotationBucket;

        @Override public double x() { return x; }
        @Override public double y() { return y; }
        @Override public int collisionSides() { return sides; }
        @Override public int collisionRotationBucket() { return rotationBucket; }
        @Override public void setPosition(double x, double y) { this.x = x; this.y = y; }
    }
}
