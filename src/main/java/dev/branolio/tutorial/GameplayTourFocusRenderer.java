/*
 * Draws the tour's spotlight visuals with Java2D: a dimming layer with a pulsing hole around a
 * world target, a glow with corner brackets around a notification, a veil over the HUD with
 * cut-outs, and an outlined HUD target joined to an anchor by a routed connector. draw,
 * drawNotificationGlow, drawHudVeil and drawHudTarget each paint on their own copy of the caller's
 * Graphics2D and dispose it, so composite, stroke and hint changes stay local. Pulses step every
 * five time units through eight frames, and reduce-motion pins them to one frame.
 */
package dev.branolio.tutorial;

import dev.branolio.render.LayerRasterComposer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.function.Consumer;

/** Shared renderer for dimming, highlighting, and connecting tour targets. */
public final class GameplayTourFocusRenderer {
    /**
     * One composer is kept for the renderer's lifetime and reused by every drawLayer call.
     */
    private final LayerRasterComposer composition = new LayerRasterComposer();

    /** Fade-in length of a prompt, in ticks. */
    private static final int ENTRANCE_TICKS = 18;

    /**
     * Hands the target, size and painter straight to the shared composer; no graphics copy is made
     * here.
     */
    public void drawLayer(Graphics2D target, int width, int height, Consumer<Graphics2D> painter) {
        composition.draw(target, width, height, painter);
    }

    /**
     * One router instance serves every drawHudTarget call.
     */
    private final HudCalloutConnectorRouter connectorRouter = new HudCalloutConnectorRouter();

    /**
     * Dims the whole screen, and when the prompt has a world focus, leaves a circular hole at
     * (focusX, focusY) with a pulsing halo and crosshair arms. The chromatic-node lesson gets a
     * larger hole and halo than other lessons.
     */
    public void draw(Graphics2D target, IntroductoryGameplayTour.Prompt prompt,
                     int focusX, int focusY, int screenWidth, int screenHeight, Color targetColor,
                     long time, boolean reduceMotion) {
        if (target == null || prompt == null) return;
        // The copy keeps the composite, stroke and antialiasing set below away from the caller;
        // both exit paths dispose it.
        Graphics2D g = (Graphics2D) target.create();
        // Under reduce-motion the entrance length passed is zero ticks; a result at or below zero
        // draws nothing.
        float alpha = (float) prompt.entranceProgress(time, reduceMotion ? 0 : ENTRANCE_TICKS);
        if (alpha <= 0f) { g.dispose(); return; }
        g.setComposite(AlphaComposite.SrcOver.derive(alpha));
        // Sizes are floored at 1, so a zero or negative screen size still gives a valid rectangle.
        Area background = new Area(new Rectangle2D.Double(0, 0, Math.max(1, screenWidth), Math.max(1, screenHeight)));
        // Pulse frame runs 0 to 7, stepping every 5 time units (time 37 gives 7, time 40 gives 0);
        // floorMod keeps it non-negative even if the int cast wraps. Reduce-motion fixes it at 2.
        int pulseFrame = reduceMotion ? 2 : Math.floorMod((int) (time / 5), 8);
        if (prompt.hasWorldFocus()) {
            // Hole radius is 112 or 58 plus the pulse, e.g. 58 + 2 = 60 for a normal lesson under
            // reduce-motion.
            int holeSize = (prompt.lesson() == IntroductoryGameplayTour.Lesson.CHROMATIC_NODE ? 112 : 58) + pulseFrame;
            Area hole = new Area(new Ellipse2D.Double(focusX - holeSize, focusY - holeSize,
                    holeSize * 2.0, holeSize * 2.0));
            // Subtracting the ellipse leaves the target undimmed when the area is filled.
            background.subtract(hole);
        }
        g.setColor(new Color(4, 7, 14, 112));
        g.fill(background);
        if (prompt.hasWorldFocus()) {
            Color color = targetColor == null ? new Color(132, 231, 188) : targetColor;
            // The halo grows twice as fast as the hole but stays inside it for every pulse frame:
            // at pulse 7 a normal lesson gives 48 + 14 = 62 against a hole of 65.
            int haloSize = (prompt.lesson() == IntroductoryGameplayTour.Lesson.CHROMATIC_NODE ? 92 : 48) + pulseFrame * 2;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 42));
            g.fillOval(focusX - haloSize, focusY - haloSize, haloSize * 2, haloSize * 2);
            // Five strokes of widths 18, 14, 10, 6 and 2 share one faint alpha; their overlaps
            // stack near the ring's line, so the glow is densest there and fades outward.
            for (int width = 18; width >= 2; width -= 4) {
                g.setStroke(new BasicStroke(width));
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 28));
                g.drawOval(focusX - haloSize, focusY - haloSize, haloSize * 2, haloSize * 2);
            }
            g.setStroke(new BasicStroke(4.2f));
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 235));
            g.drawOval(focusX - haloSize, focusY - haloSize, haloSize * 2, haloSize * 2);
            g.setStroke(new BasicStroke(1.8f));
            g.setColor(new Color(245, 252, 255, 220));
            // The white ring is inset 8 pixels inside the bright outline.
            g.drawOval(focusX - haloSize + 8, focusY - haloSize + 8, (haloSize - 8) * 2, (haloSize - 8) * 2);
            // Arms reach 17 pixels beyond the halo and stop 5 pixels inside it, so each one
            // crosses the ring.
            int arm = haloSize + 17;
            g.setStroke(new BasicStroke(3f));
            g.drawLine(focusX - arm, focusY, focusX - haloSize + 5, focusY);
            g.drawLine(focusX + haloSize - 5, focusY, focusX + arm, focusY);
            g.drawLine(focusX, focusY - arm, focusX, focusY - haloSize + 5);
            g.drawLine(focusX, focusY + haloSize - 5, focusX, focusY + arm);
            // The centre dot uses the white colour set above.
            g.fillOval(focusX - 4, focusY - 4, 8, 8);
        }
        g.dispose();
    }


    /** Paints a pulsing glow with corner brackets around a notification. */
    public void drawNotificationGlow(Graphics2D target, Rectangle notificationBounds,
                                     Color targetColor, IntroductoryGameplayTour.Prompt prompt,
                                     long time, boolean reduceMotion) {
        if (target == null || notificationBounds == null || prompt == null) return;
        // The copy is made before the fade check, so the early return must dispose it too.
        Graphics2D g = (Graphics2D) target.create();
        Color color = targetColor == null ? new Color(132, 231, 188) : targetColor;
        // Reduce-motion pins the pulse at 3 here; spread pads the outline by 5 to 12 pixels around
        // the bounds.
        int pulse = reduceMotion ? 3 : Math.floorMod((int) (time / 5), 8);
        int spread = 5 + pulse;
        // Base alpha runs from 112 to 210 with the pulse, or is 126 under reduce-motion.
        int alpha = reduceMotion ? 126 : 112 + pulse * 14;
        float animatedAlpha = (float) prompt.entranceProgress(time, reduceMotion ? 0 : ENTRANCE_TICKS);
        if (animatedAlpha <= 0f) { g.dispose(); return; }
        g.setComposite(AlphaComposite.SrcOver.derive(animatedAlpha));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Layers run from width 22 down to 6, and alpha is divided by at least 3 and floored at
        // 20. With base 126, width 22 gives 126 / 11 = 11, raised to 20, while width 6 gives 126 /
        // 3 = 42, so wider layers are fainter.
        for (int layer = 22; layer >= 6; layer -= 4) {
            g.setStroke(new BasicStroke(layer));
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    Math.max(20, alpha / Math.max(3, layer / 2))));
            g.drawRoundRect(notificationBounds.x - spread, notificationBounds.y - spread,
                    notificationBounds.width + spread * 2, notificationBounds.height + spread * 2,
                    14, 14);
        }
        g.setStroke(new BasicStroke(3.4f));
        // A crisp outline drawn over the glow, with alpha capped at 220.
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(220, alpha + 70)));
        g.drawRoundRect(notificationBounds.x - spread, notificationBounds.y - spread,
                notificationBounds.width + spread * 2, notificationBounds.height + spread * 2,
                14, 14);
        // Brackets sit 5 pixels outside the outline, and their arms grow from 18 to 25 pixels with
        // the pulse; each corner gets one horizontal and one vertical line.
        int arm = 18 + pulse;
        int left = notificationBounds.x - spread - 5;
        int right = notificationBounds.x + notificationBounds.width + spread + 5;
        int top = notificationBounds.y - spread - 5;
        int bottom = notificationBounds.y + notificationBounds.height + spread + 5;
        g.setStroke(new BasicStroke(3f));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(245, alpha + 82)));
        g.drawLine(left, top, left + arm, top); g.drawLine(left, top, left, top + arm);
        g.drawLine(right - arm, top, right, top); g.drawLine(right, top, right, top + arm);
        g.drawLine(left, bottom, left + arm, bottom); g.drawLine(left, bottom - arm, left, bottom);
        g.drawLine(right - arm, bottom, right, bottom); g.drawLine(right, bottom - arm, right, bottom);
        g.dispose();
    }

    /** Dims the HUD except around the protected rectangle and the other given rectangles. */
    public void drawHudVeil(Graphics2D target, int width, int height, Rectangle protectedRectangle,
                            Rectangle... clearedRectangles) {
        if (target == null) return;
        // No entrance fade or pulse here; the area is built before the graphics copy is made.
        Area veil = new Area(new Rectangle2D.Double(0, 0, Math.max(1, width), Math.max(1, height)));
        if (protectedRectangle != null) {
            // The protected rectangle gets a 12-pixel margin, and the other rectangles get 14.
            Rectangle protectedBounds = expanded(protectedRectangle, 12);
            veil.subtract(new Area(new Rectangle2D.Double(protectedBounds.x, protectedBounds.y,
                    protectedBounds.width, protectedBounds.height)));
        }
        if (clearedRectangles != null) {
            for (Rectangle rectangle : clearedRectangles) {
                // Null or empty rectangles are skipped, so callers may pass unset bounds.
                if (rectangle == null || rectangle.width <= 0 || rectangle.height <= 0) continue;
                Rectangle veilBounds = expanded(rectangle, 14);
                veil.subtract(new Area(new Rectangle2D.Double(
                        veilBounds.x, veilBounds.y, veilBounds.width, veilBounds.height)));
            }
        }
        Graphics2D g = (Graphics2D) target.create();
        g.setColor(new Color(3, 7, 13, 86));
        g.fill(veil);
        g.dispose();
    }

    /** Outlines a HUD rectangle and draws a connector to it from the anchor. */
    public void drawHudTarget(Graphics2D target, Rectangle bounds, Rectangle connectorAnchor,
                              Color targetColor, long time, boolean reduceMotion) {
        // A null anchor suppresses the whole target, while a zero-size anchor still gets the
        // outline but no connector, because the router then returns an empty path.
        if (target == null || bounds == null || connectorAnchor == null) return;
        Graphics2D g = (Graphics2D) target.create();
        Color color = targetColor == null ? new Color(132, 231, 188) : targetColor;
        // Pulse runs 0 to 7, or is 3 under reduce-motion; spread is 6 to 13 pixels and base alpha
        // is 150 to 227, or 180.
        int pulse = reduceMotion ? 3 : Math.floorMod((int) (time / 5), 8);
        int spread = 6 + pulse;
        int alpha = reduceMotion ? 180 : 150 + pulse * 11;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Strokes of widths 16, 12, 8 and 4 divide alpha by width / 2 + 2. With base 180 that
        // gives 18, 22, 30 and 45, so the outermost layer is faintest.
        for (int width = 16; width >= 4; width -= 4) {
            g.setStroke(new BasicStroke(width));
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    Math.max(18, alpha / (width / 2 + 2))));
            g.drawRoundRect(bounds.x - spread, bounds.y - spread,
                    bounds.width + spread * 2, bounds.height + spread * 2, 14, 14);
        }
        g.setStroke(new BasicStroke(3f));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(245, alpha + 48)));
        g.drawRoundRect(bounds.x - spread, bounds.y - spread,
                bounds.width + spread * 2, bounds.height + spread * 2, 14, 14);
        // The connector aims at the same padded rectangle as the outline, so it ends on the drawn
        // outline rather than on the raw bounds.
        Rectangle haloBounds = new Rectangle(bounds.x - spread, bounds.y - spread,
                bounds.width + spread * 2, bounds.height + spread * 2);
        List<Point> path = connectorRouter.route(connectorAnchor, haloBounds);
        g.setStroke(new BasicStroke(2.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Joins consecutive points; a path of two or four points gives one or three segments.
        for (int index = 1; index < path.size(); index++) {
            Point a = path.get(index - 1); Point b = path.get(index);
            g.drawLine(a.x, a.y, b.x, b.y);
        }
        // The dot marks the last point, the end on the padded rectangle.
        if (!path.isEmpty()) {
            Point tip = path.get(path.size() - 1);
            g.fillOval(tip.x - 4, tip.y - 4, 8, 8);
        }
        g.dispose();
    }

    /**
     * Grows a rectangle by amount on each side: 10x4 at (0, 0) expanded by 12 becomes 34x28 at
     * (-12, -12).
     */
    private Rectangle expanded(Rectangle rectangle, int amount) {
        return new Rectangle(rectangle.x - amount, rectangle.y - amount,
                rectangle.width + amount * 2, rectangle.height + amount * 2);
    }
}
