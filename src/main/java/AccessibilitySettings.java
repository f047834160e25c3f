/*
 * Holds the process-wide accessibility state that rendering code reads: a motion level from 0 to
 * 2, high contrast, redundant state cues, a colour-vision mode, reduced flashes and screen shake,
 * with text scale kept in UiTheme. The seven-argument configure is the only writer. It normalises
 * its inputs, returns early when nothing differs and otherwise stores every value and bumps a
 * counter. version() adds that counter to UiTheme's palette version, so callers can tell when a
 * setting has been applied. primaryColor and accessibleColor remap stat colours for the active
 * colour-vision mode.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;

/**
 * Small accessibility switchboard for rendering decisions.
 */
final class AccessibilitySettings {
    /**
     * Motion level: 0 is static, 1 is reduced and 2 is full motion. The default is full.
     */
    private static int motionIntensityIndex = 2;
    private static boolean highContrast;
    private static boolean redundantStateCues;
    private static ColorVisionMode colorVisionMode = ColorVisionMode.STANDARD;
    private static boolean reducedFlashes;
    private static boolean screenShakeEnabled = true;
    /**
     * Raised once by each call to configure that changes something; read through version().
     */
    private static int version;

    private AccessibilitySettings() {}

    static void configure(boolean reduceMotion, boolean highContrast, boolean redundantStateCues,
                          ColorVisionMode mode, boolean reducedFlashes, boolean screenShakeEnabled,
                          double textScale) {
        // A true reduceMotion maps to level 0 (static), not level 1 (reduced).
        configure(reduceMotion ? 0 : 2, highContrast, redundantStateCues, mode, reducedFlashes, screenShakeEnabled,
                textScale);
    }

    static void configure(int intensityIndex, boolean highContrast, boolean redundantStateCues,
                          ColorVisionMode mode, boolean reducedFlashes, boolean screenShakeEnabled,
                          double textScale) {
        ColorVisionMode resolvedMode = mode == null ? ColorVisionMode.STANDARD : mode;
        // Clamps into 0..2, so 5 becomes 2 and -1 becomes 0.
        int clampedIndex = Math.max(0, Math.min(2, intensityIndex));
        // When every value already matches, the method returns before bumping version, so caches
        // keyed on version stay valid. Text scale uses a 0.001 tolerance because it is a double.
        if (AccessibilitySettings.motionIntensityIndex == clampedIndex
                && AccessibilitySettings.highContrast == highContrast
                && AccessibilitySettings.redundantStateCues == redundantStateCues
                && AccessibilitySettings.colorVisionMode == resolvedMode
                && AccessibilitySettings.reducedFlashes == reducedFlashes
                && AccessibilitySettings.screenShakeEnabled == screenShakeEnabled
                && Math.abs(UiTheme.textScale() - textScale) < 0.001) {
            return;
        }
        AccessibilitySettings.motionIntensityIndex = clampedIndex;
        AccessibilitySettings.highContrast = highContrast;
        AccessibilitySettings.redundantStateCues = redundantStateCues;
        AccessibilitySettings.colorVisionMode = resolvedMode;
        AccessibilitySettings.reducedFlashes = reducedFlashes;
        AccessibilitySettings.screenShakeEnabled = screenShakeEnabled;
        UiTheme.setTextScale(textScale);
        version++;
    }

    static boolean reducedMotion() {
        // True for both the static and the reduced level.
        return motionIntensityIndex < 2;
    }

    static boolean staticMotion() {
        return motionIntensityIndex == 0;
    }

    static int motionIntensityIndex() {
        return motionIntensityIndex;
    }

    /**
     * Scale factor per level: static 0, reduced 0.45, full 1.
     */
    static double motionIntensity() {
        return switch (motionIntensityIndex) {
            case 0 -> 0.0;
            case 1 -> 0.45;
            default -> 1.0;
        };
    }

    /**
     * Full motion advances with every tick, reduced motion at a third of the
     * rate, and static motion freezes the animation clock.
     */
    static long animationTick(long tick) {
        return switch (motionIntensityIndex) {
            case 0 -> 0;
            case 1 -> tick / 3;
            default -> tick;
        };
    }

    static boolean highContrast() {
        return highContrast;
    }

    static boolean redundantStateCues() {
        return redundantStateCues;
    }

    static ColorVisionMode colorVisionMode() {
        return colorVisionMode;
    }

    static boolean reducedFlashes() {
        return reducedFlashes;
    }

    static boolean screenShakeEnabled() {
        return screenShakeEnabled;
    }

    static Color primaryColor(PrimaryStat stat) {
        // A null stat gets the primary text colour. PRISMATIC and COMMON keep their own colour in
        // every mode, as does every stat in STANDARD mode.
        if (stat == null || stat == PrimaryStat.PRISMATIC || stat == PrimaryStat.COMMON
                || colorVisionMode == ColorVisionMode.STANDARD) {
            return stat == null ? UiTheme.TEXT_PRIMARY : stat.color;
        }
        return switch (colorVisionMode) {
            case PROTANOPIA -> switch (stat) {
                case RED -> new Color(255, 188, 48);
                case GREEN -> new Color(38, 210, 224);
                case BLUE -> new Color(66, 112, 255);
                case YELLOW -> new Color(255, 238, 112);
                default -> stat.color;
            };
            case DEUTERANOPIA -> switch (stat) {
                case RED -> new Color(238, 112, 196);
                case GREEN -> new Color(76, 184, 255);
                case BLUE -> new Color(50, 104, 218);
                case YELLOW -> new Color(255, 205, 74);
                default -> stat.color;
            };
            case TRITANOPIA -> switch (stat) {
                case RED -> new Color(213, 94, 0);
                case GREEN -> new Color(0, 158, 115);
                case BLUE -> new Color(204, 121, 167);
                case YELLOW -> new Color(230, 159, 0);
                default -> stat.color;
            };
            default -> stat.color;
        };
    }

    /**
     * Maps a colour close to one of the primary families onto the active
     * colour-vision palette, keeping its alpha; other colours are returned
     * unchanged.
     */
    static Color accessibleColor(Color color) {
        if (color == null || colorVisionMode == ColorVisionMode.STANDARD) {
            return color;
        }
        PrimaryStat nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        // Finds the closest stat by squared RGB distance. Because the comparison is strict, a tie
        // keeps the earlier candidate.
        for (PrimaryStat candidate : PrimaryStat.colorValues()) {
            long dr = color.getRed() - candidate.color.getRed();
            long dg = color.getGreen() - candidate.color.getGreen();
            long db = color.getBlue() - candidate.color.getBlue();
            long distance = dr * dr + dg * dg + db * db;
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        // Only remap colours within an RGB distance of 150 (squared) of a primary.
        if (nearest == null || nearestDistance > 22_500) {
            return color;
        }
        // The remapped colour takes the caller's alpha, so a half-transparent red stays
        // half-transparent.
        Color mapped = primaryColor(nearest);
        return new Color(mapped.getRed(), mapped.getGreen(), mapped.getBlue(), color.getAlpha());
    }

    static int version() {
        // Changes when configure applies a change or when UiTheme's palette version changes.
        return version + UiTheme.paletteVersion();
    }
}
