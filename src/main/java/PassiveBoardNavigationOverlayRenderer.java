/*
 * Draws two navigation overlays on a Graphics2D: a focus highlight around a node and a dashed,
 * arrow-tipped trace pointing from a previous node toward the current one. The highlight itself is
 * drawn by PassiveNodeBacklightRenderer. Both methods work on a g.create() copy clipped to base
 * and dispose it when done, so the caller's clip, stroke and composite are untouched. A null
 * required argument makes either method return without drawing.
 */
import dev.branolio.ui.UiControlState;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Path2D;

final class PassiveBoardNavigationOverlayRenderer {
    void drawNodeFocus(Graphics2D g, Rectangle base, Rectangle center, Color hover,
                       UiControlState state, long clockMs) {
        if (g == null || base == null || center == null || hover == null) {
            return;
        }
        Graphics2D clipped = (Graphics2D) g.create();
        clipped.clip(base);
        // The backlight gets its hovered flag only from UiControlState.HOVERED; every other state
        // draws the plain focus.
        PassiveNodeBacklightRenderer.drawFocus(
                clipped, center, hover, state == UiControlState.HOVERED, clockMs);
        clipped.dispose();
    }

    /**
     * Only a window of the start-to-end line is drawn, from 34 px out to min(length - 4, 118) px.
     * For example, a length of 100 gives a dash from 34 to 96. A length of 30 gives an end of 26,
     * which is below the start, so nothing is drawn.
     */
    void drawPreviousNodeTrace(Graphics2D g, Rectangle base, Point start, Point end,
                               double alpha, Color channelColor) {
        if (g == null || base == null || start == null || end == null || alpha <= 0.0) {
            return;
        }
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        // Lengths under 2 px are dropped before dividing by length for the unit vector.
        if (length < 2.0) {
            return;
        }
        double unitX = dx / length;
        double unitY = dy / length;
        double arrowLength = 11.0;
        double arrowWidth = 6.5;
        double startOffset = 34.0;
        double endOffset = Math.min(length - 4.0, 118.0);
        if (endOffset <= startOffset) {
            return;
        }
        Point traceStart = new Point(
                (int) Math.round(start.x + unitX * startOffset),
                (int) Math.round(start.y + unitY * startOffset));
        Point traceEnd = new Point(
                (int) Math.round(start.x + unitX * endOffset),
                (int) Math.round(start.y + unitY * endOffset));

        Graphics2D copy = (Graphics2D) g.create();
        copy.clip(base);
        Composite originalComposite = copy.getComposite();
        // Any positive alpha is clamped into [0.16, 1], so a fading trace never becomes fully
        // invisible before it stops.
        copy.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0.16, Math.min(1.0, alpha))));
        // When channelColor is null, a fixed green is used. The line uses alpha 205 and the
        // arrowhead 232, on top of the composite alpha.
        Color route = channelColor == null ? new Color(132, 231, 188) : channelColor;
        Stroke oldStroke = copy.getStroke();
        copy.setColor(new Color(route.getRed(), route.getGreen(), route.getBlue(), 205));
        copy.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                10.0f, new float[]{7.0f, 6.0f}, 0.0f));
        copy.drawLine(traceStart.x, traceStart.y, traceEnd.x, traceEnd.y);

        // The triangle's tip is at traceEnd. Its base sits 11 px back along the direction and
        // spreads ±6.5 px along the perpendicular (-unitY, unitX).
        Path2D arrow = new Path2D.Double();
        arrow.moveTo(traceEnd.x, traceEnd.y);
        arrow.lineTo(traceEnd.x - unitX * arrowLength - unitY * arrowWidth,
                traceEnd.y - unitY * arrowLength + unitX * arrowWidth);
        arrow.lineTo(traceEnd.x - unitX * arrowLength + unitY * arrowWidth,
                traceEnd.y - unitY * arrowLength - unitX * arrowWidth);
        arrow.closePath();
        copy.setColor(new Color(route.getRed(), route.getGreen(), route.getBlue(), 232));
        copy.fill(arrow);
        copy.setStroke(oldStroke);
        copy.setComposite(originalComposite);
        copy.dispose();
    }
}
