/*
 * Draws a boss on a Java2D canvas at its world position minus the camera offset. A View holds just
 * the fields drawing needs and can be built from a live Boss or from a simulation snapshot entity,
 * so both sources share one drawing path. draw paints a pulsing halo, then branches on kind:
 * STAR_REAVER gets a gradient star with a counter-rotating inner star and a swinging triangle, and
 * every other kind gets two nested pentagons with a round core. The polygon and star helpers build
 * the outlines, blend and alpha tint them, and all motion comes only from tick and the view's
 * wobble seed.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

final class BossWorldRenderer {
    record View(BossKind kind, double x, double y, int size, int phase, int hurtTimer, double wobbleSeed, Color color) {
        static View of(Boss boss) {
            return new View(boss.kind, boss.x, boss.y, boss.size, boss.phase, boss.hurtTimer, boss.wobbleSeed, boss.color);
        }

        /**
         * Snapshot fields are mapped onto boss fields: width becomes size, depth becomes phase
         * (floored at 1), and visualLife becomes the hurt timer. The wobble seed comes from
         * position modulo 6.28, about one full turn; for example x=100, y=200 gives 2.1 + 3.4 =
         * 5.5. BossKind.valueOf throws IllegalArgumentException when typeId is not a constant
         * name, and the true flag keeps the alpha byte of the ARGB colour.
         */
        static View of(DynamicWorldSnapshot.EntityState state) {
            var presentation = state.presentation();
            return new View(BossKind.valueOf(state.typeId()), state.x(), state.y(),
                    presentation.width(),
                    Math.max(1, presentation.depth()),
                    presentation.visualLife(), (state.x() * 0.021 + state.y() * 0.017) % 6.28,
                    new Color(presentation.primaryArgb(), true));
        }
    }

    void draw(Graphics2D graphics, View view, double cameraX, double cameraY, long tick) {
        double x = view.x() - cameraX;
        double y = view.y() - cameraY;
        // pulse swings between 0 and 1, and the seed shifts its phase, so views with different
        // seeds pulse out of step.
        double pulse = 0.5 + 0.5 * Math.sin(tick * 0.08 + view.wobbleSeed());
        // A timer of 12 gives hurt 1.0 and a 45% blend toward white, and a timer of 6 gives 22.5%.
        // blend clamps the amount, so timers of about 27 or more turn the boss fully white.
        double hurt = view.hurtTimer() / 12.0;
        // In phase 2 the base colour is blended 48% toward a warm orange-red before any hurt flash
        // is applied on top.
        Color color = view.phase() == 2 ? blend(view.color(), new Color(255, 142, 116), 0.48) : view.color();
        if (hurt > 0.0) color = blend(color, Color.WHITE, hurt * 0.45);

        // Although named a radius, this value is passed to the oval calls as the diameter, and
        // half of it is subtracted to centre the halo. For example, size 100 and pulse 0.5 give
        // 100 + 44 + 9 = 153.
        int haloRadius = view.size() + 44 + (int) (pulse * 18.0);
        // The halo is a translucent fill plus a pale outline, and both are more opaque in phase 2.
        graphics.setColor(alpha(color, view.phase() == 2 ? 82 : 58));
        graphics.fillOval((int) x - haloRadius / 2, (int) y - haloRadius / 2, haloRadius, haloRadius);
        graphics.setColor(new Color(255, 248, 220, view.phase() == 2 ? 100 : 64));
        graphics.setStroke(new BasicStroke(2f));
        graphics.drawOval((int) x - haloRadius / 2, (int) y - haloRadius / 2, haloRadius, haloRadius);

        if (view.kind() == BossKind.STAR_REAVER) drawStar(graphics, view, x, y, color, pulse, hurt, tick);
        else drawPrism(graphics, view, x, y, color, pulse, hurt, tick);
    }

    private void drawPrism(Graphics2D graphics, BossWorldRenderer.View view, double x, double y, Color color, double pulse, double hurt, long tick) {
        // The outer pentagon starts pointing up, turns slowly, swells with pulse and hurt, and is
        // filled.
        drawPolygon(graphics, 5, x, y, view.size() * 0.50 * (1.0 + pulse * 0.04 + hurt * 0.08), -Math.PI / 2 + tick * 0.006, color, true);
        // The inner pentagon turns the opposite way and is drawn as an outline only, so the outer
        // fill shows through it.
        drawPolygon(graphics, 5, x, y, view.size() * 0.31 * (1.0 - pulse * 0.04), -Math.PI / 2 - tick * 0.008, blend(color, new Color(111, 224, 255), 0.32), false);
        graphics.setColor(blend(color, new Color(247, 205, 92), 0.45));
        // The core's radius is 15% of size, so its diameter is 30%.
        int core = (int) Math.round(view.size() * 0.15);
        graphics.fillOval((int) x - core, (int) y - core, core * 2, core * 2);
    }

    private void drawStar(Graphics2D graphics, BossWorldRenderer.View view, double x, double y,
                          Color color, double pulse, double hurt, long tick) {
        // The star starts pointing up, spins slowly, and rocks by up to 0.1 rad around that spin.
        double rotation = -Math.PI / 2 + tick * 0.004 + Math.sin(tick * 0.029 + view.wobbleSeed()) * 0.1;
        // The outer tips sit at 0.58 × size and grow with pulse and hurt, and the inner notches
        // sit at 0.28 × size.
        Shape star = star(x, y, view.size() * (0.58 + pulse * 0.035 + hurt * 0.08),
                view.size() * (0.28 + hurt * 0.04), 5, rotation);
        // The gradient runs diagonally across a box twice the size, from a lightened colour at the
        // top-left to a darkened colour at the bottom-right.
        graphics.setPaint(new GradientPaint((float) (x - view.size()), (float) (y - view.size()),
                blend(color, Color.WHITE, 0.22), (float) (x + view.size()), (float) (y + view.size()),
                blend(color, Color.BLACK, 0.34)));
        graphics.fill(star);
        graphics.setColor(blend(color, Color.BLACK, 0.45));
        graphics.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.draw(star);

        // The inner star turns against the outer one at 72% of its angle.
        Shape inner = star(x, y, view.size() * 0.35, view.size() * 0.16, 5, -rotation * 0.72);
        graphics.setColor(new Color(88, 54, 42, 170));
        graphics.fill(inner);
        graphics.setColor(new Color(255, 238, 176, view.phase() == 2 ? 170 : 125));
        graphics.setStroke(new BasicStroke(2f));
        graphics.draw(inner);
        // The triangle's heading spins faster in phase 2, and two sine terms add an irregular
        // swing of up to about ±1.1 rad.
        double drive = -Math.PI / 2 + tick * (view.phase() == 2 ? 0.034 : 0.023)
                + Math.sin(tick * 0.17 + view.wobbleSeed()) * 0.72
                + Math.sin(tick * 0.047) * 0.38;
        drawPolygon(graphics, 3, x, y, view.size() * 0.19 * (1.0 + hurt * 0.08), drive,
                blend(color, new Color(255, 238, 176), 0.48), true);
    }

    private void drawPolygon(Graphics2D graphics, int sides, double centerX, double centerY,
                             double radius, double rotation, Color color, boolean fill) {
        // The vertices are evenly spaced around the centre, starting at rotation. The outline is
        // always drawn in a 45%-darkened colour with a 3-pixel stroke, whether or not the shape is
        // filled, and the graphics colour and stroke are left set to those outline values.
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < sides; i++) {
            double angle = rotation + i * Math.PI * 2.0 / sides;
            double x = centerX + Math.cos(angle) * radius;
            double y = centerY + Math.sin(angle) * radius;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.closePath();
        graphics.setColor(color);
        if (fill) graphics.fill(path);
        graphics.setColor(blend(color, Color.BLACK, 0.45));
        graphics.setStroke(new BasicStroke(3f));
        graphics.draw(path);
    }

    /**
     * The star has 2 × points vertices, spaced π/points apart, and they alternate between the
     * outer and inner radius starting with outer. For 5 points that gives 10 vertices at 36°
     * steps.
     */
    private Shape star(double x, double y, double outer, double inner, int points, double rotation) {
        Path2D.Double star = new Path2D.Double();
        for (int i = 0; i < points * 2; i++) {
            double radius = i % 2 == 0 ? outer : inner;
            double angle = rotation + i * Math.PI / points;
            double px = x + Math.cos(angle) * radius;
            double py = y + Math.sin(angle) * radius;
            if (i == 0) star.moveTo(px, py);
            else star.lineTo(px, py);
        }
        star.closePath();
        return star;
    }

    private Color blend(Color source, Color target, double amount) {
        // The amount is clamped to 0..1 and each RGB channel is interpolated linearly. The result
        // is built without alpha, so it is always opaque.
        double t = Math.max(0.0, Math.min(1.0, amount));
        return new Color(
                (int) Math.round(source.getRed() * (1 - t) + target.getRed() * t),
                (int) Math.round(source.getGreen() * (1 - t) + target.getGreen() * t),
                (int) Math.round(source.getBlue() * (1 - t) + target.getBlue() * t));
    }

    private Color alpha(Color color, int alpha) {
        // Only the alpha channel is replaced; the RGB channels are kept.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }
}
