/*
 * Holds process-wide display preferences as small indices into preset tables. From them it derives
 * effect counts, cursor, combat-outline and minimap values. configure is the only writer: it
 * clamps each index into range, and bumps a version counter only when something actually changes.
 * Readers can compare version() with a stored value to know when derived data needs rebuilding.
 */
package dev.branolio.render;

import java.awt.Color;

public final class VisualPresentationSettings {
    /**
     * Each table is indexed by its matching field below. The starting indices select density 0.75,
     * cursor scale 1.00, full trail, and zoom and pip scale 1.00.
     */
    private static final double[] WORLD_EFFECT_DENSITY = {0.50, 0.75, 1.00};
    private static final double[] CURSOR_SCALE = {0.78, 1.00, 1.24, 1.50};
    private static final double[] CURSOR_TRAIL_INTENSITY = {0.0, 0.5, 1.0};
    private static final double[] MINIMAP_ZOOM = {0.86, 1.00, 1.20};
    private static final double[] MINIMAP_PIP_SCALE = {0.78, 1.00, 1.28};

    private static int worldEffectDensityIndex = 1;
    private static int cursorSizeIndex = 1;
    /**
     * Cursor colour and combat contrast have no table. Their ranges, 0..3 and 0..2, are fixed in
     * configure and in the switches that read them.
     */
    private static int cursorColorIndex = 0;
    private static int cursorTrailIntensityIndex = 2;
    private static int combatContrastIndex = 0;
    private static int minimapZoomIndex = 1;
    private static int minimapPipScaleIndex = 1;
    /**
     * Calling configure with the current settings leaves this unchanged.
     */
    private static int version = 0;

    private VisualPresentationSettings() {
    }

    public static void configure(
        int requestedWorldEffectDensityIndex,
        int requestedCursorSizeIndex,
        int requestedCursorColorIndex,
        int requestedCursorTrailIntensityIndex,
        int requestedCombatContrastIndex,
        int requestedMinimapZoomIndex,
        int requestedMinimapPipScaleIndex
    ) {
        // Out-of-range requests are clamped rather than rejected, e.g. a density index of 7
        // becomes 2.
        int nextWorldEffectDensityIndex = clamp(requestedWorldEffectDensityIndex, 0, WORLD_EFFECT_DENSITY.length - 1);
        int nextCursorSizeIndex = clamp(requestedCursorSizeIndex, 0, CURSOR_SCALE.length - 1);
        int nextCursorColorIndex = clamp(requestedCursorColorIndex, 0, 3);
        int nextCursorTrailIntensityIndex = clamp(requestedCursorTrailIntensityIndex, 0, CURSOR_TRAIL_INTENSITY.length - 1);
        int nextCombatContrastIndex = clamp(requestedCombatContrastIndex, 0, 2);
        int nextMinimapZoomIndex = clamp(requestedMinimapZoomIndex, 0, MINIMAP_ZOOM.length - 1);
        int nextMinimapPipScaleIndex = clamp(requestedMinimapPipScaleIndex, 0, MINIMAP_PIP_SCALE.length - 1);
        if (worldEffectDensityIndex == nextWorldEffectDensityIndex
            && cursorSizeIndex == nextCursorSizeIndex
            && cursorColorIndex == nextCursorColorIndex
            && cursorTrailIntensityIndex == nextCursorTrailIntensityIndex
            && combatContrastIndex == nextCombatContrastIndex
            && minimapZoomIndex == nextMinimapZoomIndex
            && minimapPipScaleIndex == nextMinimapPipScaleIndex) {
            return;
        }
        worldEffectDensityIndex = nextWorldEffectDensityIndex;
        cursorSizeIndex = nextCursorSizeIndex;
        cursorColorIndex = nextCursorColorIndex;
        cursorTrailIntensityIndex = nextCursorTrailIntensityIndex;
        combatContrastIndex = nextCombatContrastIndex;
        minimapZoomIndex = nextMinimapZoomIndex;
        minimapPipScaleIndex = nextMinimapPipScaleIndex;
        version++;
    }

    public static int effectCount(int baseCount) {
        if (baseCount <= 0) {
            return 0;
        }
        // Rounds the scaled count and keeps at least one: base 10 at 0.5 gives 5, and base 1 gives
        // round(0.5) = 1.
        return Math.max(1, (int) Math.round(baseCount * WORLD_EFFECT_DENSITY[worldEffectDensityIndex]));
    }

    public static boolean includeDecorativeEffect(long animationTick) {
        int keepPerFour = switch (worldEffectDensityIndex) {
            case 0 -> 2;
            case 1 -> 3;
            default -> 4;
        };
        // Keeps 2, 3 or 4 of every four consecutive ticks. floorMod maps negative ticks into 0..3
        // too.
        return Math.floorMod(animationTick, 4L) < keepPerFour;
    }

    public static int surfaceAnimationDivisor() {
        // Lower density means a larger divisor: 3, 2 and 1 for indices 0, 1 and 2.
        return switch (worldEffectDensityIndex) {
            case 0 -> 3;
            case 1 -> 2;
            default -> 1;
        };
    }

    public static double worldEffectDensity() {
        return WORLD_EFFECT_DENSITY[worldEffectDensityIndex];
    }

    public static double cursorScale() {
        return CURSOR_SCALE[cursorSizeIndex];
    }

    public static double cursorTrailIntensity() {
        return CURSOR_TRAIL_INTENSITY[cursorTrailIntensityIndex];
    }

    public static int cursorTrailLimit() {
        // Gives 0, 14 or 28 for the three trail intensities.
        return (int) Math.round(28.0 * cursorTrailIntensity());
    }

    public static int combatContrastIndex() {
        return combatContrastIndex;
    }

    public static float combatOutlineWidth() {
        return switch (combatContrastIndex) {
            case 1 -> 1.55F;
            case 2 -> 2.15F;
            default -> 1.0F;
        };
    }

    public static int combatAlphaBonus() {
        // Adds 0, 34 or 68 for contrast 0, 1 or 2.
        return combatContrastIndex * 34;
    }

    public static double minimapZoom() {
        return MINIMAP_ZOOM[minimapZoomIndex];
    }

    public static double minimapPipScale() {
        return MINIMAP_PIP_SCALE[minimapPipScaleIndex];
    }

    public static int version() {
        return version;
    }

    public static Color cursorColor(Color fallback) {
        return switch (cursorColorIndex) {
            case 1 -> new Color(245, 248, 255);
            case 2 -> new Color(87, 226, 241);
            case 3 -> new Color(255, 190, 74);
            // Index 0 uses the caller's colour, or a fixed default colour when that is null.
            default -> fallback == null ? new Color(132, 231, 188) : fallback;
        };
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
