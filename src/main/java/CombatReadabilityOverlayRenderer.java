/*
 * Draws a combat threat warning: tinted gradient bands along all four screen edges, plus a label
 * naming the snapshot's primary threat kind and cause, with an optional audio caption box. The
 * shorter draw overloads fill in defaults and pass everything to the eight-argument version. That
 * version picks a severity and color for the kind, scales severity by the accessibility
 * damage-warning intensity, and draws the edge bands on the caller's graphics. The label and
 * caption go on a scaled copy of the graphics. When there is no threat, or the intensity setting
 * is zero or less, only the caption is drawn.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

final class CombatReadabilityOverlayRenderer {
    private static final Font THREAT_FONT = new Font("Arial", Font.BOLD, 12);

    private CombatReadabilityOverlayRenderer() {
    }

    /**
     * Passes an empty caption, which drawAudioCaption treats as blank and skips.
     */
    static void draw(Graphics2D graphics, int width, int height, CombatThreatSnapshot snapshot, long nowMillis, int anchorY) {
        draw(graphics, width, height, snapshot, nowMillis, anchorY, "");
    }

    static void draw(Graphics2D graphics,
                     int width,
                     int height,
                     CombatThreatSnapshot snapshot,
                     long nowMillis,
                     int anchorY,
                     String caption) {
        // Builds a 360x75 alert box centered horizontally, with its top 175 pixels above anchorY;
        // for width 1280 and anchorY 600 the box starts at (460, 425).
        draw(graphics, width, height, snapshot, nowMillis,
                new Rectangle(width / 2 - 180, anchorY - 175, 360, 75), caption);
    }

    static void draw(Graphics2D graphics,
                     int width,
                     int height,
                     CombatThreatSnapshot snapshot,
                     long nowMillis,
                     Rectangle bounds,
                     String caption) {
        // A scale of 1.0 draws the alert at its natural size.
        draw(graphics, width, height, snapshot, nowMillis, bounds, caption, 1.0);
    }

    static void draw(Graphics2D graphics,
                     int width,
                     int height,
                     CombatThreatSnapshot snapshot,
                     long nowMillis,
                     Rectangle bounds,
                     String caption,
                     double scale) {
        // A null graphics or snapshot draws nothing, not even the caption.
        if (graphics == null || snapshot == null) {
            return;
        }
        // Null bounds fall back to a centered box whose top sits 300 pixels above the bottom edge.
        Rectangle alertBounds = bounds == null
                ? new Rectangle(width / 2 - 180, height - 300, 360, 75)
                : bounds;
        CombatThreatSnapshot.Kind kind = snapshot.primaryKind();
        double damageWarningIntensity = CombatAccessibilitySettings.damageWarningIntensity();
        // With no threat, or with warnings turned off, the caption is still shown on its own
        // scaled copy, and that copy is disposed after use.
        if (kind == CombatThreatSnapshot.Kind.NONE || damageWarningIntensity <= 0.0) {
            if (caption != null && !caption.isBlank()) {
                Graphics2D captionGraphics = scaledAlertGraphics(graphics, alertBounds, scale);
                drawAudioCaption(captionGraphics, alertBounds, caption);
                captionGraphics.dispose();
            }
            return;
        }

        // Severity is in 0 to 1 before the setting is applied; a CRITICAL_SHAPE with shapeRatio
        // 0.21 gives 0.5, which at intensity 1.0 yields a band thickness of 35 and passes
        // round(0.5 × 92) = 46 to HudMotionPolicy.alpha alongside 34.
        double severity = intensity(snapshot, kind);
        severity *= damageWarningIntensity;
        Color color = color(kind);
        int edgeAlpha = HudMotionPolicy.alpha(HudMotionPolicy.Cue.URGENT, nowMillis, 34, (int) Math.round(severity * 92.0));
        int thickness = 20 + (int) Math.round(severity * 30.0);
        // The bands use the unscaled graphics, so they span the full width and height whatever the
        // alert scale is.
        drawEdgeBands(graphics, width, height, color, edgeAlpha, thickness);

        Graphics2D alertGraphics = scaledAlertGraphics(graphics, alertBounds, scale);
        // The finally block disposes the scaled copy even if drawing throws.
        try {
            drawAlert(alertGraphics, alertBounds, snapshot, kind, color, caption);
        } finally {
            alertGraphics.dispose();
        }
    }

    /**
     * Translating to the bounds' corner, scaling, then translating back makes the scale pivot on
     * the bounds' top-left corner rather than on the origin; the work happens on a create() copy,
     * so the caller's transform is untouched.
     */
    private static Graphics2D scaledAlertGraphics(Graphics2D graphics,
                                                  Rectangle bounds,
                                                  double scale) {
        Graphics2D scaled = (Graphics2D) graphics.create();
        scaled.translate(bounds.x, bounds.y);
        scaled.scale(scale, scale);
        scaled.translate(-bounds.x, -bounds.y);
        return scaled;
    }

    private static void drawAlert(Graphics2D graphics,
                                  Rectangle bounds,
                                  CombatThreatSnapshot snapshot,
                                  CombatThreatSnapshot.Kind kind,
                                  Color color,
                                  String caption) {
        // The label column is at most 280 wide and centered in the bounds, with its baseline 4
        // pixels above the bottom edge, while the caption sits near the top; the label color
        // raises each channel by 54, capped at 255, so (255, 82, 98) becomes (255, 136, 152) at
        // alpha 235.
        int textWidth = Math.min(280, bounds.width);
        int textX = bounds.x + (bounds.width - textWidth) / 2;
        int textY = bounds.y + bounds.height - 4;
        String text = label(kind);
        // The cause must be non-null because isBlank is called on it directly; it is appended
        // after " - " only when it is not blank.
        if (!snapshot.cause().isBlank()) {
            text += " - " + snapshot.cause();
        }
        drawCenteredText(graphics, text, textY, THREAT_FONT,
                new Color(Math.min(255, color.getRed() + 54),
                        Math.min(255, color.getGreen() + 54),
                        Math.min(255, color.getBlue() + 54),
                        235),
                textX,
                textWidth);
        drawAudioCaption(graphics, bounds, caption);
    }

    private static void drawAudioCaption(Graphics2D graphics, Rectangle bounds, String caption) {
        if (caption == null || caption.isBlank()) {
            return;
        }
        Font font = UiTheme.BODY_STRONG;
        // The box is the caption's width plus 34 of padding, at least 170 and at most the bounds'
        // width; a caption 200 pixels wide gives a 234-wide box spanning bounds.y + 5 to bounds.y
        // + 35.
        int boxWidth = Math.min(bounds.width, Math.max(170, graphics.getFontMetrics(font).stringWidth(caption) + 34));
        int boxX = bounds.x + (bounds.width - boxWidth) / 2;
        int baseY = bounds.y + 27;
        graphics.setColor(new Color(5, 8, 13, 208));
        graphics.fillRoundRect(boxX, baseY - 22, boxWidth, 30, 7, 7);
        graphics.setColor(new Color(230, 238, 245, 190));
        graphics.drawRoundRect(boxX, baseY - 22, boxWidth, 30, 7, 7);
        drawCenteredText(graphics, caption, baseY - 1, font, Color.WHITE, boxX, boxWidth);
    }

    /**
     * CRITICAL_SHAPE grows as shapeRatio drops below 0.42 and is clamped to 0.35–1.0, so a ratio
     * of 0 gives 1.0; DAMAGE_OVER_TIME adds 0.06 per stack to 0.42 and reaches the 1.0 cap at 10
     * stacks; NONE never arrives here because draw returns first.
     */
    private static double intensity(CombatThreatSnapshot snapshot, CombatThreatSnapshot.Kind kind) {
        return switch (kind) {
            case CRITICAL_SHAPE -> clamp((0.42 - snapshot.shapeRatio()) / 0.42, 0.35, 1.0);
            case DAMAGE_OVER_TIME -> clamp(0.42 + snapshot.damageOverTimeStacks() * 0.06, 0.42, 1.0);
            case ACTION_LOCKED -> 0.72;
            case MOVEMENT_IMPAIRED -> 0.58;
            case RECOVERY_BLOCKED -> 0.52;
            case VULNERABLE -> 0.46;
            default -> 0.0;
        };
    }

    /**
     * Labels are localized through the Text keys; a kind with no case gives an empty label.
     */
    private static String label(CombatThreatSnapshot.Kind kind) {
        return switch (kind) {
            case CRITICAL_SHAPE -> Text.t("hud.threat.lowShape");
            case DAMAGE_OVER_TIME -> Text.t("hud.threat.damageOverTime");
            case ACTION_LOCKED -> Text.t("hud.threat.stunned");
            case MOVEMENT_IMPAIRED -> Text.t("hud.threat.slowed");
            case RECOVERY_BLOCKED -> Text.t("hud.threat.recoveryBlocked");
            case VULNERABLE -> Text.t("hud.threat.exposed");
            default -> "";
        };
    }

    private static Color color(CombatThreatSnapshot.Kind kind) {
        return switch (kind) {
            case CRITICAL_SHAPE -> new Color(255, 82, 98);
            case DAMAGE_OVER_TIME -> new Color(126, 232, 118);
            case ACTION_LOCKED -> new Color(226, 104, 255);
            case MOVEMENT_IMPAIRED -> new Color(111, 178, 255);
            case RECOVERY_BLOCKED -> new Color(190, 150, 255);
            case VULNERABLE -> new Color(255, 142, 116);
            default -> Color.WHITE;
        };
    }

    /**
     * Each band runs from the clamped alpha, at most 170, at the edge to fully transparent
     * bandSize pixels inward; the corners are painted by two bands and so look denser, and the
     * caller's paint is restored afterwards.
     */
    private static void drawEdgeBands(Graphics2D graphics,
                                      int width,
                                      int height,
                                      Color color,
                                      int alpha,
                                      int bandSize) {
        Color strong = new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(170, Math.max(0, alpha)));
        Color faded = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
        Paint previousPaint = graphics.getPaint();
        graphics.setPaint(new GradientPaint(0f, 0f, strong, 0f, bandSize, faded));
        graphics.fillRect(0, 0, width, bandSize);
        graphics.setPaint(new GradientPaint(0f, height, strong, 0f, height - bandSize, faded));
        graphics.fillRect(0, height - bandSize, width, bandSize);
        graphics.setPaint(new GradientPaint(0f, 0f, strong, bandSize, 0f, faded));
        graphics.fillRect(0, 0, bandSize, height);
        graphics.setPaint(new GradientPaint(width, 0f, strong, width - bandSize, 0f, faded));
        graphics.fillRect(width - bandSize, 0, bandSize, height);
        graphics.setPaint(previousPaint);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Centers the text in the span from x to x + width, with y as the baseline; text wider than
     * the span gets a negative offset and spills left, and the font and color stay set on the
     * graphics.
     */
    private static void drawCenteredText(Graphics2D graphics,
                                         String text,
                                         int y,
                                         Font font,
                                         Color color,
                                         int x,
                                         int width) {
        graphics.setFont(font);
        FontMetrics metrics = graphics.getFontMetrics();
        graphics.setColor(color);
        graphics.drawString(text, x + (width - metrics.stringWidth(text)) / 2, y);
    }
}
