/*
 * Turns a UI control state and an accent color into a Treatment, which sets the phase, surface
 * colors, border, signal alpha and stain growth. It then paints that treatment in one of two ways.
 * drawMaterial resolves the treatment, picks a tile size from the bounds height, and fetches or
 * renders a texture in the shared MATERIAL_CACHE. It then tiles that texture, clipped to the given
 * shape. drawStateCue draws a small phase-specific mark straight onto the caller's graphics. The
 * cache key combines size bucket, state, quantized accent and the accessibility settings version,
 * so a change in that version produces fresh keys instead of reusing textures.
 */
import dev.branolio.cache.WeightedRenderCache;
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/** One cohesive material grammar for value, status, interaction, selection, and availability. */
final class InterfaceStateGrammar {
    /**
     * Budget of 12 × 1024 × 1024 = 12,582,912 bytes for all cached material textures together.
     */
    private static final long MATERIAL_CACHE_BUDGET_BYTES = 12L * 1024L * 1024L;

    enum Phase {
        STATIC_CHASSIS, DORMANT, QUIET, SENSING, COMPRESSED, COMMITTED, EMERGENT, HAZARD
    }

    /**
     * Resolved look for one state. borderAlpha only matters for emphasized phases, because resolve
     * gives every other phase a neutral border at alpha 255.
     */
    record Treatment(Phase phase, Color accent, Color chassisTop, Color chassisBottom, Color border,
            int borderAlpha, int signalAlpha, float borderWidth, double growth,
            boolean interactive, boolean emphasized) {}

    /**
     * imageBytes estimates four bytes per pixel. A CONTROL tile of 160×40 has 6,400 pixels, weighs
     * 25,600 bytes, and roughly 490 of them fit the budget.
     */
    private static final WeightedRenderCache<String, BufferedImage> MATERIAL_CACHE = new WeightedRenderCache<>(
            "interfaceStateGrammar", 128, MATERIAL_CACHE_BUDGET_BYTES,
            InterfaceStateGrammar::imageBytes,
            image -> image == null ? 0L : (long) image.getWidth() * image.getHeight(),
            Image::flush);

    private InterfaceStateGrammar() {}

    /**
     * A null state is treated as IDLE. DANGER always takes UiTheme.DANGER whatever accent is
     * passed, and a null accent falls back to UiTheme.ACCENT. Every color goes through
     * AccessibilitySettings.accessibleColor before use.
     */
    static Treatment resolve(UiControlState state, Color accentSource) {
        UiControlState resolved = state == null ? UiControlState.IDLE : state;
        Color accent = AccessibilitySettings.accessibleColor(resolved == UiControlState.DANGER ? UiTheme.DANGER
                : accentSource == null ? UiTheme.ACCENT : accentSource);
        Phase phase = phase(resolved);
        // Emphasized covers every phase except STATIC_CHASSIS, DORMANT and QUIET. Only emphasized
        // phases draw their border in the accent color.
        boolean emphasized = phase == Phase.SENSING || phase == Phase.COMPRESSED || phase == Phase.COMMITTED
                || phase == Phase.EMERGENT || phase == Phase.HAZARD;
        boolean interactive = phase != Phase.STATIC_CHASSIS && phase != Phase.DORMANT;
        // Hover, focus and press replace any caller accent with the theme accent. This runs after
        // the phase is chosen, so only the colors change, not the phase.
        if (resolved == UiControlState.FOCUSED || resolved == UiControlState.HOVERED
                || resolved == UiControlState.PRESSED) {
            accent = AccessibilitySettings.accessibleColor(UiTheme.ACCENT);
        }

        // These defaults are overwritten for colors, alphas and growth by every case below. Width
        // keeps its 1.0 for STATIC_CHASSIS, DORMANT and QUIET, the phases that set no width.
        Color top = UiTheme.SURFACE_RAISED, bottom = UiTheme.SURFACE;
        int borderAlpha = 132, signalAlpha = 24;
        float width = 1.0f;
        double growth = 0.12;
        switch (phase) {
            case STATIC_CHASSIS -> {
                top = UiTheme.mix(UiTheme.SURFACE_RAISED, UiTheme.SURFACE, 0.34);
                bottom = UiTheme.SURFACE;
                borderAlpha = 92; signalAlpha = 12; growth = 0.04;
            }
            case DORMANT -> {
                top = UiTheme.SURFACE; bottom = UiTheme.SURFACE_LOW;
                borderAlpha = 58; signalAlpha = 7; growth = 0.00;
            }
            case QUIET -> {
                top = UiTheme.SURFACE_RAISED; bottom = UiTheme.SURFACE;
                borderAlpha = 128; signalAlpha = 27; growth = 0.14;
            }
            case SENSING -> {
                top = UiTheme.tintedRaisedSurface(accent, 0.14, 246);
                bottom = UiTheme.tintedSurface(accent, 0.055, 244);
                borderAlpha = 220; signalAlpha = 104; width = 2.0f; growth = 0.64;
            }
            case COMPRESSED -> {
                top = UiTheme.tintedSurface(accent, 0.08, 244);
                bottom = UiTheme.tintedRaisedSurface(accent, 0.16, 246);
                borderAlpha = 242; signalAlpha = 132; width = 2.3f; growth = 0.78;
            }
            case COMMITTED -> {
                top = UiTheme.tintedRaisedSurface(accent, 0.20, 248);
                bottom = UiTheme.tintedSurface(accent, 0.10, 246);
                borderAlpha = 238; signalAlpha = 148; width = 2.4f; growth = 0.88;
            }
            case EMERGENT -> {
                top = UiTheme.tintedRaisedSurface(accent, 0.15, 247);
                bottom = UiTheme.tintedSurface(accent, 0.07, 244);
                borderAlpha = 214; signalAlpha = 116; width = 1.9f; growth = 0.72;
            }
            case HAZARD -> {
                top = UiTheme.tintedRaisedSurface(accent, 0.18, 248);
                bottom = UiTheme.tintedSurface(accent, 0.09, 246);
                borderAlpha = 246; signalAlpha = 142; width = 2.4f; growth = 0.80;
            }
        }
        // In high contrast, QUIET goes from alpha 128 and width 1.0 to alpha 255 and width 2.0.
        // COMMITTED's 2.4 width rises to 3.0.
        if (AccessibilitySettings.highContrast()) {
            borderAlpha = interactive ? 255 : Math.max(150, borderAlpha);
            width = Math.max(width, emphasized ? 3.0f : 2.0f);
        }
        return new Treatment(phase, accent, top, bottom,
                emphasized ? accent : UiTheme.BORDER_NEUTRAL, emphasized ? borderAlpha : 255,
                signalAlpha, width, growth, interactive, emphasized);
    }

    static boolean showsInteractionInk(UiControlState state) {
        return state == UiControlState.HOVERED || state == UiControlState.FOCUSED
                || state == UiControlState.PRESSED;
    }

    static void drawMaterial(Graphics2D g, Rectangle bounds, UiControlState state,
            Color accent, Shape shape) {
        // Bounds of two pixels or less in either dimension draw nothing. A null shape is allowed
        // and falls back to clipping to the bounds.
        if (g == null || bounds == null || bounds.width <= 2 || bounds.height <= 2) return;
        Treatment treatment = resolve(state, accent);
        // The tile is anchored at the bounds origin and repeats every bucket width and height. A
        // 300×60 area uses the 256×72 CARD tile and repeats it horizontally after 256 pixels.
        MaterialBucket bucket = MaterialBucket.forHeight(bounds.height);
        BufferedImage material = texture(bucket, state, treatment);
        // Painting happens on a copy, so the clip and paint set here never reach the caller's
        // Graphics2D. The copy is disposed once the fill is done.
        Graphics2D clipped = (Graphics2D) g.create();
        clipped.clip(shape == null ? bounds : shape);
        clipped.setPaint(new TexturePaint(material, new Rectangle(bounds.x, bounds.y, bucket.width, bucket.height)));
        clipped.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        clipped.dispose();
    }

    /**
     * Reports the shared cache's entry count and total weight, and does not change them.
     */
    static int cachedMaterialCount() {
        return MATERIAL_CACHE.size();
    }

    static long cachedMaterialBytes() {
        return MATERIAL_CACHE.weight();
    }

    /**
     * Draws straight onto g, so the color and stroke set here stay on g afterwards. Cue alpha is
     * signalAlpha + 72 with a floor of 100, for example 104 + 72 = 176 for SENSING, and 255 in
     * high contrast.
     */
    static void drawStateCue(Graphics2D g, Rectangle b, UiControlState state, Color accent) {
        if (g == null || b == null || b.width <= 4 || b.height <= 4) return;
        Treatment treatment = resolve(state, accent);
        Color signal = UiTheme.withAlpha(treatment.accent(),
                AccessibilitySettings.highContrast() ? 255 : Math.max(100, treatment.signalAlpha() + 72));
        // The underline spans the width inset by 7 pixels on each side and sits 4 pixels above the
        // bottom edge.
        int x1 = b.x + 7, x2 = b.x + b.width - 7, y = b.y + b.height - 4;
        switch (treatment.phase()) {
            case HAZARD -> {
                g.setColor(signal);
                g.fillRect(b.x + 3, b.y + 5, 3, Math.max(4, b.height - 10));
            }
            case SENSING -> {
                // Hover also maps to SENSING but gets no cue; only keyboard focus draws corner
                // brackets.
                if (state != UiControlState.FOCUSED) return;
                g.setColor(UiTheme.withAlpha(Color.WHITE,
                        AccessibilitySettings.highContrast() ? 235 : 174));
                g.setStroke(new BasicStroke(1.2f));
                drawFocusCorners(g, b);
            }
            case COMMITTED -> {
                g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(signal);
                g.drawLine(x1, y, x2, y);
                // The underline carries dots at both ends and at the horizontal center.
                for (int x : new int[] {x1, b.x + b.width / 2, x2}) g.fillOval(x - 2, y - 2, 5, 5);
            }
            case EMERGENT -> {
                g.setColor(signal);
                // NEW gets a dot with crosshair near the top-right corner. AVAILABLE and PRIMARY
                // get a shorter underline ending in a dot.
                if (state == UiControlState.NEW) {
                    int cx = b.x + b.width - 10, cy = b.y + 8;
                    g.fillOval(cx - 3, cy - 3, 7, 7);
                    g.setStroke(new BasicStroke(1.2f));
                    g.drawLine(cx - 7, cy, cx + 7, cy);
                    g.drawLine(cx, cy - 7, cx, cy + 7);
                } else {
                    g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // The line ends at 62% of the width: at width 100 it runs from x + 7 to x +
                    // 62. It always extends at least 2 pixels.
                    int end = Math.max(x1 + 2, b.x + (int) Math.round(b.width * 0.62));
                    g.drawLine(x1, y, end, y);
                    g.fillOval(end - 2, y - 2, 5, 5);
                }
            }
            // STATIC_CHASSIS, DORMANT, QUIET and COMPRESSED draw no cue.
            default -> { }
        }
    }

    static Phase phase(UiControlState state) {
        if (state == null) return Phase.QUIET;
        // With no default, this switch expression must name every UiControlState constant, so
        // adding a constant means adding a case here.
        return switch (state) {
            case STATIC -> Phase.STATIC_CHASSIS;
            case DISABLED -> Phase.DORMANT;
            case HOVERED, FOCUSED -> Phase.SENSING;
            case PRESSED -> Phase.COMPRESSED;
            case ACTIVE, SELECTED -> Phase.COMMITTED;
            case AVAILABLE, NEW, PRIMARY -> Phase.EMERGENT;
            case DANGER -> Phase.HAZARD;
            case IDLE -> Phase.QUIET;
        };
    }

    /**
     * The texture is rendered from resolve(key, quantized accent), not from the treatment passed
     * in; that treatment only supplies the accent. This keeps the image consistent with its cache
     * key.
     */
    private static BufferedImage texture(MaterialBucket bucket, UiControlState state, Treatment treatment) {
        UiControlState key = state == null ? UiControlState.IDLE : state;
        Color accent = quantizedAccent(treatment.accent());
        // A key looks like "CARD|SELECTED|<24-bit rgb>|access=<version>". The alpha byte is masked
        // off so only the RGB accent distinguishes entries.
        String id = bucket.name() + "|" + key + "|" + (accent.getRGB() & 0xffffff)
                + "|access=" + AccessibilitySettings.version();
        return MATERIAL_CACHE.getOrCreate(id, () ->
                renderTexture(bucket.width, bucket.height, resolve(key, accent)));
    }

    /**
     * Masking each channel with 0xf0 drops its low four bits, so 0x3A becomes 0x30. Nearby accents
     * share one texture, which caps the distinct accents at 4,096.
     */
    private static Color quantizedAccent(Color color) {
        return new Color(color.getRed() & 0xf0, color.getGreen() & 0xf0, color.getBlue() & 0xf0);
    }

    private static long imageBytes(BufferedImage image) {
        // The product is computed in long so large images cannot overflow int.
        return image == null ? 0L : (long) image.getWidth() * image.getHeight() * 4L;
    }

    private static BufferedImage renderTexture(int width, int height, Treatment treatment) {
        BufferedImage image = RenderImageFactory.translucent(width, height);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawQuietChassis(g, width, height, treatment);
        // Only DORMANT, with growth 0, skips the accent stain and keeps just the chassis capsule.
        if (treatment.growth() > 0.001) drawChromaticStain(g, width, height, treatment);
        g.dispose();
        return image;
    }

    private static void drawQuietChassis(Graphics2D g, int width, int height, Treatment treatment) {
        // The capsule is faintest for DORMANT at 8, 15 for STATIC_CHASSIS and 18 otherwise. Its
        // color is muted text tinted 8% toward the accent.
        int alpha = treatment.phase() == Phase.DORMANT ? 8
                : treatment.phase() == Phase.STATIC_CHASSIS ? 15 : 18;
        g.setColor(UiTheme.withAlpha(UiTheme.mix(UiTheme.TEXT_MUTED, treatment.accent(), 0.08), alpha));
        // For a 160×40 CONTROL tile this gives inset 16 and capsule height 8 at y 16, with width
        // 128. Using the height as the arc makes the ends fully round.
        int capsuleInset = Math.max(8, width / 10);
        int capsuleHeight = Math.max(5, height / 5);
        g.fillRoundRect(capsuleInset, (height - capsuleHeight) / 2, Math.max(1, width - capsuleInset * 2),
                capsuleHeight, capsuleHeight, capsuleHeight);
    }

    private static void drawChromaticStain(Graphics2D g, int width, int height, Treatment treatment) {
        Color accent = treatment.accent();
        int alpha = Math.max(2, treatment.signalAlpha());
        // For CONTROL 160×40 in SENSING (growth 0.64, alpha 104): center is (60.8, 20.8), radius
        // is max(32, 49.152) = 49.152, and the stops fade 104 → 90 → 26 → 0.
        float centerX = (float) (width * (0.22 + treatment.growth() * 0.25));
        float centerY = height * 0.52f;
        float radius = (float) Math.max(height * 0.80, width * (0.16 + treatment.growth() * 0.23));
        g.setPaint(new RadialGradientPaint(centerX, centerY, radius,
                new float[] {0.00f, 0.42f, 0.78f, 1.00f},
                new Color[] {
                        UiTheme.withAlpha(accent, alpha),
                        UiTheme.withAlpha(accent, Math.max(2, alpha - 14)),
                        UiTheme.withAlpha(accent, Math.max(1, alpha / 4)),
                        UiTheme.withAlpha(accent, 0)}));
        // The oval is only 0.58 × radius tall above and below center while the gradient is
        // circular. In the example it fills (12, -8, 98, 57), cutting the gradient off vertically.
        g.fillOval(Math.round(centerX - radius), Math.round(centerY - radius * 0.58f),
                Math.round(radius * 2), Math.round(radius * 1.16f));
    }

    private static void drawFocusCorners(Graphics2D g, Rectangle b) {
        // Brackets sit 4 pixels inside each corner. Arm length is a quarter of the shorter side,
        // clamped to 4–9, so 7 for a 100×30 box.
        int i = 4, c = Math.max(4, Math.min(9, Math.min(b.width, b.height) / 4));
        int x1 = b.x + i, y1 = b.y + i, x2 = b.x + b.width - i, y2 = b.y + b.height - i;
        g.drawLine(x1, y1, x1 + c, y1); g.drawLine(x1, y1, x1, y1 + c);
        g.drawLine(x2, y1, x2 - c, y1); g.drawLine(x2, y1, x2, y1 + c);
        g.drawLine(x1, y2, x1 + c, y2); g.drawLine(x1, y2, x1, y2 - c);
        g.drawLine(x2, y2, x2 - c, y2); g.drawLine(x2, y2, x2, y2 - c);
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Texture tile sizes. Height up to 48 selects CONTROL, 49–112 selects CARD, and anything
     * taller selects PANEL; the tile height stays fixed whatever the real height.
     */
    private enum MaterialBucket {
        CONTROL(160, 40), CARD(256, 72), PANEL(384, 128);
        final int width, height;
        MaterialBucket(int width, int height) { this.width = width; this.height = height; }
        static MaterialBucket forHeight(int height) {
            return height <= 48 ? CONTROL : height <= 112 ? CARD : PANEL;
        }
    }
}
