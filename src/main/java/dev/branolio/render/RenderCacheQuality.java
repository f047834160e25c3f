/*
 * Three render-cache quality levels, each pairing a label key with a scale factor. next steps
 * through them cyclically, and parse turns stored text back into a level.
 */
package dev.branolio.render;

import java.util.Locale;

public enum RenderCacheQuality {
    NATIVE("options.renderCache.native", 1.0),
    BALANCED("options.renderCache.balanced", 0.80),
    PERFORMANCE("options.renderCache.performance", 0.67);

    public final String labelKey;
    public final double scale;

    RenderCacheQuality(String labelKey, double scale) {
        this.labelKey = labelKey;
        this.scale = scale;
    }

    public RenderCacheQuality next(int direction) {
        RenderCacheQuality[] values = values();
        // floorMod wraps at both ends, so PERFORMANCE.next(1) gives NATIVE and NATIVE.next(-1)
        // gives PERFORMANCE.
        int index = Math.floorMod(ordinal() + direction, values.length);
        return values[index];
    }

    public static RenderCacheQuality parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return NATIVE;
        }
        try {
            // Case and surrounding spaces are ignored; null, blank or unknown text yields NATIVE.
            return RenderCacheQuality.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NATIVE;
        }
    }
}
