/*
 * Cycles and parses the three display modes, each carrying its label key.
 */
package dev.branolio.render;

import java.util.Locale;

public enum DisplayModePreference {
    WINDOWED("options.displayMode.windowed"),
    BORDERLESS("options.displayMode.borderless"),
    FULLSCREEN("options.displayMode.fullscreen");

    public final String labelKey;

    DisplayModePreference(String labelKey) { this.labelKey = labelKey; }

    /**
     * Wraps in both directions: FULLSCREEN.next(1) is WINDOWED and WINDOWED.next(-1) is
     * FULLSCREEN.
     */
    public DisplayModePreference next(int direction) {
        DisplayModePreference[] values = values();
        return values[Math.floorMod(ordinal() + direction, values.length)];
    }

    public boolean coversMonitor() { return this != WINDOWED; }

    /** Falls back to BORDERLESS or WINDOWED when the value is missing or unknown. */
    public static DisplayModePreference parse(String value, boolean inWindow) {
        if (value != null && !value.isBlank()) {
            // Trimming and Locale.ROOT upper-casing let a lower-case value with surrounding spaces
            // match its constant regardless of the default locale.
            try { return DisplayModePreference.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        return inWindow ? BORDERLESS : WINDOWED;
    }
}
