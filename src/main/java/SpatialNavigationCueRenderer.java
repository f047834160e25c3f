/*
 * Draws a pulsing guide from a controller point to the top-centre of a target rectangle, made of a
 * translucent line, evenly spaced shape motes, the focused-state decoration, a rounded outline and
 * the context label. All animation comes from tick, so successive ticks make it pulse. The method
 * does nothing if any argument is null or the target is empty.
 */
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

final class SpatialNavigationCueRenderer {
    private SpatialNavigationCueRenderer() { }

    static void draw(Graphics2D graphics, Point controller,
            Rectangle target, UiNavigationContextService.Context context,
            ShapeChoice choice, long tick) {
        if (graphics == null || controller == null || target == null
                || context == null || choice == null || target.isEmpty()) {
            return;
        }
        Color color = context.focus().accent();
        // pulse runs from 0 to 1 with a period of about 84 ticks (2π / 0.075), so alpha runs from
        // 70 to 125.
        double pulse = 0.5 + 0.5 * Math.sin(tick * 0.075);
        int alpha = 70 + (int) Math.round(pulse * 55.0);
        int targetX = target.x + target.width / 2;
        int targetY = target.y;
        graphics.setColor(new Color(color.getRed(),
                color.getGreen(), color.getBlue(), alpha));
        graphics.setStroke(new BasicStroke(1.5F));
        graphics.drawLine(controller.x, controller.y, targetX, targetY);
        // The mote count comes from the vertical distance alone, divided by 28 and clamped to
        // 3–12. At 200 px the count is 7, and the loop draws 6 motes at each seventh between the
        // two ends.
        int count = Math.max(3, Math.min(12,
                Math.abs(targetY - controller.y) / 28));
        for (int index = 1; index < count; index++) {
            double ratio = index / (double) count;
            int x = (int) Math.round(
                    controller.x + (targetX - controller.x) * ratio);
            int y = (int) Math.round(
                    controller.y + (targetY - controller.y) * ratio);
            // Odd indices get radius 5 and even indices radius 4.
            drawMote(graphics, x, y, 4 + index % 2, choice, color);
        }
        GeometricStateRenderer.draw(graphics, target, UiControlState.FOCUSED,
                choice, color, tick);
        graphics.setColor(new Color(color.getRed(),
                color.getGreen(), color.getBlue(), 180));
        graphics.setStroke(new BasicStroke(2.0F + (float) pulse));
        graphics.drawRoundRect(target.x - 4, target.y - 4,
                target.width + 8, target.height + 8, 8, 8);
        graphics.setFont(UiTheme.LABEL);
        graphics.setColor(UiTheme.TEXT_PRIMARY);
        // The baseline is kept at 16 or below-the-top, so the label stays visible when the target
        // sits near the top edge.
        graphics.drawString(context.label(), target.x + 10,
                Math.max(16, target.y - 10));
    }

    private static void drawMote(Graphics2D graphics, int x, int y,
            int radius, ShapeChoice choice, Color color) {
        graphics.setColor(new Color(color.getRed(),
                color.getGreen(), color.getBlue(), 190));
        switch (choice) {
            case CIRCLE -> graphics.fill(new Ellipse2D.Double(
                    x - radius, y - radius, radius * 2.0, radius * 2.0));
            case SQUARE -> graphics.fillRect(x - radius, y - radius,
                    radius * 2, radius * 2);
            case TRIANGLE -> {
                Path2D shape = new Path2D.Double();
                shape.moveTo(x, y - radius);
                shape.lineTo(x - radius, y + radius);
                shape.lineTo(x + radius, y + radius);
                shape.closePath();
                graphics.fill(shape);
            }
            // Any other shape choice draws no mote.
            default -> { }
        }
    }
}
