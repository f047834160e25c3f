/*
 * Holds the UI's visual constants as static fields that painting code reads directly. Colors and
 * fonts are mutable so that two switches can replace them while the program runs. setColorScheme
 * rebuilds ten colors from the chosen scheme's packed RGB values, derives the disabled text color
 * from them and increments paletteVersion. setTextScale rebuilds every font at a clamped multiple
 * of its base size and does not touch that counter. mix, withAlpha and the tinted-surface helpers
 * derive further colors from whatever surfaces are current.
 */
package dev.branolio.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * Shared design tokens: colors, radii, spacing and typography, with switchable color schemes and text scale.
 */
public final class UiTheme {
    public static final int RADIUS_SMALL = 4;
    public static final int RADIUS_CONTROL = 6;
    public static final int RADIUS_PANEL = 8;
    public static final int SPACE_1 = 4;
    public static final int SPACE_2 = 8;
    public static final int SPACE_3 = 12;
    public static final int SPACE_4 = 16;
    public static final int SPACE_5 = 24;

    /**
     * Non-final colors are reassigned by setColorScheme, so a reference copied earlier keeps the
     * old color; read the field at paint time instead.
     */
    public static Color TEXT_PRIMARY = new Color(241, 244, 255);
    public static Color TEXT_SECONDARY = new Color(184, 197, 220);
    public static Color TEXT_MUTED = new Color(163, 177, 203);
    public static Color TEXT_DISABLED = new Color(139, 151, 174);
    public static Color ACCENT = new Color(185, 164, 255);
    /**
     * Final colors (backdrop, shadow and the three status colors) stay the same under every
     * scheme.
     */
    public static final Color BACKDROP = new Color(4, 7, 11, 176);
    public static final Color SHADOW = new Color(0, 0, 0, 76);

    public static Color SURFACE_LOW = new Color(17, 22, 41);
    public static Color SURFACE = new Color(27, 34, 57);
    public static Color SURFACE_RAISED = new Color(35, 44, 70);
    public static Color SURFACE_SELECTED = new Color(53, 49, 83);
    public static Color BORDER_NEUTRAL = new Color(109, 124, 154);
    public static Color BORDER_SUBTLE = new Color(65, 79, 107);
    public static final Color POSITIVE = new Color(112, 224, 166);
    public static final Color WARNING = new Color(245, 196, 83);
    public static final Color DANGER = new Color(232, 99, 109);

    public static Font DISPLAY = font(Font.BOLD, 34, 1.0);
    public static Font HEADING = font(Font.BOLD, 20, 1.0);
    public static Font SUBHEADING = font(Font.BOLD, 16, 1.0);
    public static Font BODY = font(Font.PLAIN, 14, 1.0);
    public static Font BODY_STRONG = font(Font.BOLD, 14, 1.0);
    public static Font LABEL = font(Font.BOLD, 12, 1.0);
    public static Font CONTROL = font(Font.BOLD, 15, 1.0);
    public static Font CAPTION = font(Font.PLAIN, 12, 1.0);

    private static double textScale = 1.0;
    /**
     * The starting scheme equals the null fallback, so requesting it at startup returns early and
     * the literal colors above stay in place.
     */
    private static UiColorScheme colorScheme = UiColorScheme.PRISMATIC_ARCADE;
    /**
     * Starts at 0 and increments only when the scheme actually changes, so a cache of derived
     * colors can compare it to detect a stale palette.
     */
    private static int paletteVersion;

    public static UiColorScheme colorScheme() {
        return colorScheme;
    }

    public static int paletteVersion() {
        return paletteVersion;
    }

    public static void setColorScheme(UiColorScheme requested) {
        UiColorScheme resolved = requested == null ? UiColorScheme.PRISMATIC_ARCADE : requested;
        // Requesting the current scheme also leaves paletteVersion unchanged.
        if (colorScheme == resolved) return;
        colorScheme = resolved;
        int[] colors = resolved.colors;
        SURFACE_LOW = new Color(colors[0]);
        SURFACE = new Color(colors[1]);
        SURFACE_RAISED = new Color(colors[2]);
        SURFACE_SELECTED = new Color(colors[3]);
        TEXT_PRIMARY = new Color(colors[4]);
        TEXT_SECONDARY = new Color(colors[5]);
        TEXT_MUTED = new Color(colors[6]);
        // Disabled text has no slot of its own: it is muted text moved 20% toward the surface, so
        // channels 100 and 50 give 90. It must follow the assignments of TEXT_MUTED and SURFACE.
        TEXT_DISABLED = mix(TEXT_MUTED, SURFACE, .20);
        ACCENT = new Color(colors[7]);
        BORDER_NEUTRAL = new Color(colors[8]);
        BORDER_SUBTLE = new Color(colors[9]);
        paletteVersion++;
    }

    private UiTheme() {}

    public static void setTextScale(double scale) {
        // Requests are clamped to 0.85–1.35, so 2.0 becomes 1.35 and DISPLAY becomes round(34 ×
        // 1.35) = 46 pt. Changes under 0.001 are ignored.
        double clamped = Math.max(.85, Math.min(1.35, scale));
        if (Math.abs(textScale - clamped) < .001) return;
        textScale = clamped;
        DISPLAY = font(Font.BOLD, 34, clamped);
        HEADING = font(Font.BOLD, 20, clamped);
        SUBHEADING = font(Font.BOLD, 16, clamped);
        BODY = font(Font.PLAIN, 14, clamped);
        BODY_STRONG = font(Font.BOLD, 14, clamped);
        LABEL = font(Font.BOLD, 12, clamped);
        CONTROL = font(Font.BOLD, 15, clamped);
        CAPTION = font(Font.PLAIN, 12, clamped);
    }

    public static Font scaledFont(Font font) {
        // Null, or a scale of 1, returns the font unchanged. Otherwise its size is multiplied, so
        // 10 pt at 0.85 becomes 8.5 pt, with a floor of 8.
        if (font == null || Math.abs(textScale - 1.0) < .001) return font;
        return font.deriveFont(Math.max(8f, (float) (font.getSize2D() * textScale)));
    }

    public static double textScale() {
        return textScale;
    }

    private static Font font(int style, int size, double scale) {
        // Sizes round to whole points with an 8 pt floor; CAPTION at 0.85 is round(10.2) = 10.
        return new Font("Arial", style, Math.max(8, (int) Math.round(size * scale)));
    }

    public static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), clampChannel(alpha));
    }

    /**
     * The amount is clamped to 0–1, where 0 yields base and 1 yields overlay. Every channel, alpha
     * included, is interpolated and rounded, so red 100 to 200 at 0.25 gives 125.
     */
    public static Color mix(Color base, Color overlay, double amount) {
        double t = Math.max(0.0, Math.min(1.0, amount));
        return new Color(
                interpolate(base.getRed(), overlay.getRed(), t),
                interpolate(base.getGreen(), overlay.getGreen(), t),
                interpolate(base.getBlue(), overlay.getBlue(), t),
                interpolate(base.getAlpha(), overlay.getAlpha(), t));
    }

    /**
     * Blends the current SURFACE toward the tint, then replaces alpha (clamped to 0–255), so the
     * result follows the active scheme.
     */
    public static Color tintedSurface(Color tint, double amount, int alpha) {
        return withAlpha(mix(SURFACE, tint, amount), alpha);
    }

    public static Color tintedRaisedSurface(Color tint, double amount, int alpha) {
        return withAlpha(mix(SURFACE_RAISED, tint, amount), alpha);
    }

    private static int interpolate(int from, int to, double t) {
        return clampChannel((int) Math.round(from + (to - from) * t));
    }

    private static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
