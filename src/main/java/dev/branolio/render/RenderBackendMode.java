/*
 * Lists the selectable rendering backends with their label keys. It also cycles through them and
 * parses them, so that DIRECT3D is skipped or replaced by SOFTWARE off Windows.
 */
package dev.branolio.render;

import java.util.Locale;

public enum RenderBackendMode {
    OPENGL("options.renderBackend.opengl"),
    DIRECT3D("options.renderBackend.direct3d"),
    SOFTWARE("options.renderBackend.software");

    public final String labelKey;

    RenderBackendMode(String labelKey) { this.labelKey = labelKey; }

    public RenderBackendMode next(int delta) {
        return next(delta, isWindows());
    }

    /**
     * Only the sign of delta matters: negative steps back one, and zero or positive steps forward
     * one. When Direct3D is unsupported it is skipped, so OPENGL forward gives SOFTWARE, and
     * SOFTWARE forward wraps to OPENGL.
     */
    public RenderBackendMode next(int delta, boolean directSupported) {
        RenderBackendMode[] values = values();
        int step = delta < 0 ? -1 : 1;
        int index = ordinal();
        do {
            index = Math.floorMod(index + step, values.length);
        } while (!directSupported && values[index] == DIRECT3D);
        return values[index];
    }

    public RenderBackendMode supportedOn(boolean windows) {
        return this == DIRECT3D && !windows ? SOFTWARE : this;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    }

    /**
     * Matching trims the text and ignores case. Null, blank or unknown text returns fallback
     * unchanged, without the supportedOn check that parsed values get.
     */
    public static RenderBackendMode parse(String raw, RenderBackendMode fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT)).supportedOn(isWindows());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
