/*
 * Adjusts a motion retention factor: a positive primary value caps it, otherwise a positive
 * secondary value raises its floor.
 */
package dev.branolio.simulation;

/** Shared, loader-free surface motion retention policy. */
public final class SurfaceMotionPolicy {
    private SurfaceMotionPolicy() {}

    public static double retention(double currentRetention, int primary, int secondary) {
        int primaryClamped = Math.clamp(primary, 0, 100);
        int secondaryClamped = Math.clamp(secondary, 0, 100);
        // Primary 50 caps retention at 0.62 + 50 × 0.0018 = 0.71; primary 100 caps it at 0.62.
        if (primaryClamped > 0) return Math.min(currentRetention, 0.62 + (100 - primaryClamped) * 0.0018);
        // Secondary 100 raises the floor to 0.99; secondary 20 raises it to 0.95.
        if (secondaryClamped > 0) return Math.max(currentRetention, 0.94 + secondaryClamped * 0.0005);
        return currentRetention;
    }
}
