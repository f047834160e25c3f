/*
 * Converts a desired camera centre into a start coordinate on one axis.
 */
package dev.branolio.render;

public final class WorldCameraBounds {
    private WorldCameraBounds() {
    }

    public static double target(double desiredCenter, double worldExtent, double visibleExtent, double anchor) {
        double safeWorldExtent = Math.max(0.0, worldExtent);
        double safeVisibleExtent = visibleExtent;
        // For example, centre 120, world 100, visible 40 and anchor 0 clamp to 100, giving 100 -
        // 20 + 0 = 80.
        double clampedCenter = Math.max(0.0, Math.min(desiredCenter, safeWorldExtent));
        return clampedCenter - safeVisibleExtent / 2.0 + anchor;
    }
}
