/**
 * Times one action from a start tick through the anticipation and recovery windows of an
 * ActionPresentationProfile. The owner calls start, polls releaseDue and completionDue each tick
 * and acknowledges them with markReleased and markCompleted so each fires once; cancel drops the
 * profile and both flags. motion turns elapsed ticks into a quantized squash-and-offset pose per
 * gesture, and facingAngle returns the stored aim angle during a slightly shorter window.
 */
final class PlayerActionAnimationState {

    private static final int FACING_RECOVERY_TRIM_FRAMES = 3;

    record Motion(
            double scaleAlong,
            double scaleAcross,
            double forwardOffset,
            double settleOffset,
            double angleOffset
    ) {
        /**
         * Identity pose: unit scales and no offsets, returned whenever no action is active.
         */
        static final Motion REST = new Motion(1, 1, 0, 0, 0);
    }

    private ActionPresentationProfile profile;
    private long startedTick;
    private boolean releasePending;
    private boolean completionPending;
    private double aimX = 1;
    private double aimY;

    void start(ActionPresentationProfile profile, double aimX, double aimY, long tick) {
        this.profile = profile;
        startedTick = tick;
        double length = Math.hypot(aimX, aimY);
        // A near-zero aim keeps the previous direction, initially (1, 0), so the stored aim is
        // never a zero vector.
        if (length > 0.001) {
            this.aimX = aimX / length;
            this.aimY = aimY / length;
        }
        releasePending = profile != null;
        completionPending = profile != null;
    }

    void cancel() {
        profile = null;
        releasePending = false;
        completionPending = false;
    }

    boolean releaseDue(long tick) {
        return releasePending && profile != null
                && tick - startedTick >= profile.anticipationFrames();
    }

    void markReleased() {
        releasePending = false;
    }

    boolean completionDue(long tick) {
        // Strictly after the last active tick: with anticipation 4 and recovery 6, active holds
        // through elapsed 10 and completion is due at 11.
        return completionPending && profile != null
                && tick - startedTick > profile.anticipationFrames() + profile.recoveryFrames();
    }

    void markCompleted() {
        completionPending = false;
    }

    boolean active(long tick) {
        if (profile == null) {
            return false;
        }
        return tick - startedTick
                <= profile.anticipationFrames() + profile.recoveryFrames();
    }

    double aimX() {
        return aimX;
    }

    double aimY() {
        return aimY;
    }

    double facingAngle(long tick) {
        return facingActive(tick) ? Math.atan2(aimY, aimX) : Double.NaN;
    }

    private boolean facingActive(long tick) {
        if (profile == null) {
            return false;
        }
        // Facing ends three frames before recovery but lasts at least one frame past anticipation:
        // recovery 6 gives anticipation + 3, recovery 2 gives anticipation + 1.
        int facingRecovery = Math.max(
                1,
                profile.recoveryFrames() - FACING_RECOVERY_TRIM_FRAMES
        );
        return tick - startedTick
                <= profile.anticipationFrames() + facingRecovery;
    }

    Motion motion(long tick) {
        if (!active(tick)) {
            return Motion.REST;
        }
        // A tick before the start counts as elapsed 0.
        long elapsed = Math.max(0, tick - startedTick);
        int anticipation = profile.anticipationFrames();
        if (elapsed < anticipation) {
            double rawProgress = anticipation <= 0
                    ? 1
                    : smooth(elapsed / (double) anticipation);
            return anticipationMotion(profile.gesture(), rawProgress, profile.intensity());
        }
        // Recovery eases back from the full release pose (progress 1) to rest. A recoveryFrames of
        // 0 goes straight to rest.
        double rawReturn = profile.recoveryFrames() <= 0
                ? 1
                : smooth(Math.min(
                1,
                (elapsed - anticipation) / (double) profile.recoveryFrames()
        ));
        // On the first recovery tick rawReturn is 0, so the pose switches straight from the
        // wind-up to the full release pose.
        return releaseMotion(profile.gesture(), 1 - rawReturn, profile.intensity());
    }

    private static Motion anticipationMotion(
            ActionPresentationProfile.Gesture gesture,
            double progress,
            double intensity
    ) {
        // Negative along coefficients shrink the pose along the aim during wind-up and the release
        // entries stretch it; with no default, every Gesture constant needs a case here and in
        // releaseMotion.
        return switch (gesture) {
            case THRUST -> motion(-0.13, 0.085, -3, 0, -0.06, progress, intensity);
            case PROJECT -> motion(-0.12, 0.080, -2.5, 0, -0.09, progress, intensity);
            case EMANATE -> motion(-0.11, -0.11, 0, 0, 0, progress, intensity);
            case INSCRIBE -> motion(-0.07, 0.11, -1, 2.2, 0.14, progress, intensity);
            case ASSEMBLE -> motion(-0.14, -0.14, 0, -1.6, -0.16, progress, intensity);
            case CONSTRUCT -> motion(-0.21, 0.165, -2.5, 4, 0.11, progress, intensity);
            case SLAM -> motion(-0.18, 0.21, -1, 5.5, 0, progress, intensity);
            case ATTUNE -> motion(-0.06, -0.06, 0, 1.4, 0.09, progress, intensity);
            case TRAVERSE -> motion(-0.08, 0.06, -2, 0, -0.045, progress, intensity);
        };
    }

    private static Motion releaseMotion(
            ActionPresentationProfile.Gesture gesture,
            double progress,
            double intensity
    ) {
        return switch (gesture) {
            case THRUST -> motion(0.24, -0.12, 5.5, 0, 0.040, progress, intensity);
            case PROJECT -> motion(0.20, -0.10, 4.0, 0, 0.065, progress, intensity);
            case EMANATE -> motion(0.18, 0.18, 0, 0, 0, progress, intensity);
            case INSCRIBE -> motion(0.12, -0.06, 3, -1.8, -0.10, progress, intensity);
            case ASSEMBLE -> motion(0.15, 0.15, 0, 1.5, 0.13, progress, intensity);
            case CONSTRUCT -> motion(0.225, 0.185, 3.5, -3.5, -0.085, progress, intensity);
            case SLAM -> motion(0.26, 0.24, 1.5, -5, 0, progress, intensity);
            case ATTUNE -> motion(0.10, 0.10, 0, -1.2, -0.07, progress, intensity);
            case TRAVERSE -> motion(0.22, -0.11, 6, 0, 0.035, progress, intensity);
        };
    }

    private static Motion motion(
            double along,
            double across,
            double forward,
            double settle,
            double angle,
            double progress,
            double intensity
    ) {
        // THRUST release at progress 1 and intensity 1 gives raw scaleAlong 1.24, scaleAcross 0.88
        // and angle 0.04, which quantize turns into 5/128 = 0.0390625.
        double amount = progress * intensity;
        return new Motion(
                quantize(1 + along * amount),
                quantize(1 + across * amount),
                quantize(forward * amount),
                quantize(settle * amount),
                quantize(angle * amount)
        );
    }

    /**
     * Clamps to 0..1 then applies 3v² − 2v³, flat at both ends: 0.25 maps to 0.15625 and 0.5 stays
     * 0.5.
     */
    private static double smooth(double value) {
        value = Math.max(0, Math.min(1, value));
        return value * value * (3 - (2 * value));
    }

    private static double quantize(double value) {
        // Snaps to multiples of 1/128, so nearby progress values give identical poses.
        return Math.round(value * 128) / 128.0;
    }

}
