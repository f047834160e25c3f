/*
 * Software frame quality levels, each carrying a label key, a scale factor and a target frame
 * rate. They can be stepped through cyclically and parsed leniently from stored text.
 */
package dev.branolio.render;

import java.util.Locale;

public enum SoftwareFrameQuality {
    NATIVE("options.softwareFrame.native", 1.0, 60),
    BALANCED("options.softwareFrame.balanced", 0.80, 45),
    PERFORMANCE("options.softwareFrame.performance", 0.60, 30);

    public final String labelKey;
    public final double scale;
    public final int targetFps;

    SoftwareFrameQuality(String labelKey, double scale, int targetFps) {
        this.labelKey = labelKey;
        this.scale = scale;
        this.targetFps = targetFps;
    }

    public SoftwareFrameQuality next(int direction) {
        SoftwareFrameQuality[] values = values();
        // Stepping wraps at both ends, so PERFORMANCE.next(1) returns NATIVE and NATIVE.next(-1)
        // returns PERFORMANCE.
        int index = Math.floorMod(ordinal() + direction, values.length);
        return values[index];
    }

    public static SoftwareFrameQuality parse(String raw) {
        if (raw == null || raw.isBlank()) {
            // Null, blank and unrecognised text fall back to BALANCED, the middle level, rather
            // than to NATIVE.
            return BALANCED;
        }
        try {
            return SoftwareFrameQuality.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BALANCED;
        }
    }
}
