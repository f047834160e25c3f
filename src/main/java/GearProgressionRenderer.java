/*
 * Paints progression decoration inside a gear shape: a diagonal light-to-dark gradient, inset
 * outline rings by stage, dye-colored rays in a cross, and a central diamond for trim or etch.
 * stage maps a level to 0–3 and rarity maps a rarity name to 0–3; draw reads stage, trim, dyes,
 * material, rarity color and etch flag from a GearVisualRecipe. All drawing happens on a clipped
 * copy of the graphics context that is disposed in finally, so the caller's clip, paint and stroke
 * stay unchanged.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

final class GearProgressionRenderer {
    /**
     * Thresholds are 12, 30 and 60: level 11 gives 0, level 29 gives 1, level 30 gives 2.
     */
    static int stage(int level) {
        return level >= 60 ? 3 : level >= 30 ? 2 : level >= 12 ? 1 : 0;
    }

    /**
     * The match is exact and case-sensitive, so unknown names or other casing give 0; a null value
     * throws, as any String switch does.
     */
    static int rarity(String value) {
        switch (value) {
            case "LEGENDARY": return 3;
            case "RARE": return 2;
            case "UNCOMMON": return 1;
            default: return 0;
        }
    }

    static void draw(Graphics2D output, Shape shape, GearVisualRecipe recipe, boolean compact) {
        Graphics2D g = (Graphics2D) output.create();
        try {
            g.clip(shape);
            Rectangle2D bounds = shape.getBounds2D();
            double cx = bounds.getCenterX(), cy = bounds.getCenterY();
            double width = bounds.getWidth(), height = bounds.getHeight();
            int stage = recipe.stage();
            int trim = recipe.trim();
            // Stage 0 uses a fainter gradient (alpha 25/30 rather than 45/60).
            g.setPaint(new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(),
                    new Color(255, 255, 255, stage == 0 ? 25 : 45), (float) bounds.getMaxX(),
                    (float) bounds.getMaxY(), new Color(0, 0, 0, stage == 0 ? 30 : 60)));
            g.fill(shape);
            if (stage > 0) {
                g.setStroke(new BasicStroke((float) Math.max(1.0, Math.min(width, height) * 0.045), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Compact shapes whose smaller side is under 24 get at most one ring; for example,
                // stage 3 at 20 pixels draws one ring instead of three.
                int rings = compact && Math.min(width, height) < 24 ? Math.min(1, stage) : stage;
                for (int ring = 0; ring < rings; ring++) {
                    // Each ring is the shape scaled about its center, at 0.78, 0.59 and 0.40 for
                    // rings 0, 1 and 2.
                    double inset = 0.78 - ring * 0.19;
                    Shape scaled = AffineTransform.getTranslateInstance(cx, cy).createTransformedShape(
                            AffineTransform.getScaleInstance(inset, inset).createTransformedShape(
                                    AffineTransform.getTranslateInstance(-cx, -cy).createTransformedShape(shape)));
                    g.setColor(new Color(0, 0, 0, 165)); g.draw(scaled);
                    g.setStroke(new BasicStroke(1)); g.setColor(UiTheme.withAlpha(recipe.material().brighter(), 150));
                    g.draw(scaled);
                }
            }
            int[] counts = {recipe.dyes().red(), recipe.dyes().green(), recipe.dyes().blue(), recipe.dyes().yellow()};
            Color[] colors = {new Color(255, 142, 116), new Color(106, 214, 143), new Color(111, 224, 255), new Color(247, 205, 92)};
            // Stages 1 to 3 give 3, 4 and 5 rays, and any dye raises the count to at least 4.
            int rays = stage == 0 ? 0 : stage + 2;
            for (int index = 0; index < Math.max(rays, recipe.dyes().isEmpty() ? 0 : 4); index++) {
                // Rays step 90 degrees starting straight up, so red is up, green right, blue down
                // and yellow left; a fifth ray at stage 3 repeats the upward direction. A color
                // with no dye falls back to the brightened material.
                double angle = -Math.PI / 2 + index * Math.PI / 2, dx = Math.cos(angle) * width, dy = Math.sin(angle) * height;
                Color color = counts[index % 4] > 0 ? colors[index % 4] : recipe.material().brighter();
                g.setStroke(new BasicStroke(stage >= 2 ? 1.6f : 1f)); g.setColor(UiTheme.withAlpha(color, 190));
                // Each ray spans 16% to 37% of the width or height out from the center.
                Line2D ray = new Line2D.Double(cx + dx * 0.16, cy + dy * 0.16, cx + dx * 0.37, cy + dy * 0.37);
                g.draw(ray);
                if (stage >= 2) {
                    g.fill(new Rectangle2D.Double(cx + dx * 0.37 - 1, cy + dy * 0.37 - 1, 2, 2));
                }
            }
            if (trim > 0 || recipe.etched()) {
                // The radius is 10.5% of the smaller side for trim 3 and 7% otherwise, at least
                // 1.5; a 40-pixel shape gives 4.2 or 2.8.
                double radius = Math.max(1.5, Math.min(width, height) * (trim == 3 ? 0.105 : 0.07));
                g.setColor(new Color(4, 7, 12, 240));
                g.fill(new Ellipse2D.Double(cx - radius - 1, cy - radius - 1, radius * 2 + 2, radius * 2 + 2));
                // An etched item gets a near-white diamond in place of the rarity color.
                g.setColor(recipe.etched() ? new Color(246, 245, 255) : recipe.rarity());
                Path2D diamond = new Path2D.Double();
                diamond.moveTo(cx, cy - radius); diamond.lineTo(cx + radius, cy); diamond.lineTo(cx, cy + radius); diamond.lineTo(cx - radius, cy); diamond.closePath();
                g.fill(diamond);
            }
        } finally {
            g.dispose();
        }
    }
}
