/*
 * Builds and paints the fitted overlay that sits on a gear emblem. family sorts a recipe by
 * substrings of its icon id. For a non-negative slot, fitting cuts a ring band out of the emblem
 * and keeps only the wedge aimed at the focus angle; for a negative slot it builds a core housing
 * shrunk to lie inside the emblem. draw paints that shape with an optional shadow, outlines and
 * the progression overlay, and for cores adds an inner housing with an eye. All scaling is about
 * (cx, cy).
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

final class GearFittedAppearance {
    enum Family { ARMOR, CHASSIS, SHELL }

    /**
     * The checks run in order, so an id containing both "arc" and "star" is a SHELL.
     */
    static Family family(GearVisualRecipe recipe) {
        String id = recipe.icon().id();
        if (id.contains("circle") || id.contains("octagon") || id.contains("arc")) return Family.SHELL;
        if (id.contains("star") || id.contains("vector") || id.contains("chord")) return Family.CHASSIS;
        return Family.ARMOR;
    }

    /**
     * Translating to the origin, scaling and translating back scales about (cx, cy): with ratio
     * 0.5, the point (cx+10, cy) moves to (cx+5, cy).
     */
    static Shape scaled(Shape source, double centerX, double centerY, double ratio) {
        AffineTransform transform = new AffineTransform();
        transform.translate(centerX, centerY);
        transform.scale(ratio, ratio);
        transform.translate(-centerX, -centerY);
        return transform.createTransformedShape(source);
    }

    /**
     * Keeps the area between the outer and inner scaled copies; an inner ratio at or above the
     * outer ratio leaves nothing.
     */
    static Area band(Shape source, double cx, double cy, double outer, double inner) {
        Area result = new Area(scaled(source, cx, cy, outer));
        result.subtract(new Area(scaled(source, cx, cy, inner)));
        return result;
    }

    /**
     * Stage 0 uses a thin band from 1.015 down to 0.78, and later stages widen it to 0.68. CHASSIS
     * cuts a groove from 0.91 to 0.82, and later-stage SHELL adds an inner ring from 0.64 to 0.56.
     */
    static Shape fitting(Shape emblem, GearVisualRecipe recipe, double cx, double cy,
                         double radius, double focus) {
        Family family = family(recipe);
        if (recipe.slot() < 0)
            return GearSilhouetteDetail.apply(
                    coreHousing(emblem, recipe, cx, cy, radius), recipe, cx, cy, radius, focus);
        Area tissue = band(emblem, cx, cy, 1.015, recipe.stage() == 0 ? 0.78 : 0.68);
        if (family == Family.CHASSIS) tissue.subtract(band(emblem, cx, cy, 0.91, 0.82));
        else if (family == Family.SHELL && recipe.stage() > 0)
            tissue.add(band(emblem, cx, cy, 0.64, 0.56));
        // The wedge spans focus ± sweep radians, about 65° in total for CHASSIS and 74° otherwise.
        // It is approximated by 12 edges reaching out to twice the radius.
        double sweep = family == Family.CHASSIS ? 0.57 : 0.65;
        Path2D cone = new Path2D.Double();
        cone.moveTo(cx, cy);
        for (int i = 0; i <= 12; i++) {
            double a = focus - sweep + 2.0 * sweep * i / 12.0;
            cone.lineTo(cx + Math.cos(a) * radius * 2.0, cy + Math.sin(a) * radius * 2.0);
        }
        cone.closePath();
        tissue.intersect(new Area(cone));
        return GearSilhouetteDetail.apply(tissue, recipe, cx, cy, radius, focus);
    }

    /**
     * Starts from the icon's primary shape at 0.64 × radius, moved to (cx, cy), and
     * binary-searches its scale against the emblem shrunk to 0.86.
     */
    private static Shape coreHousing(Shape emblem, GearVisualRecipe recipe,
                                     double cx, double cy, double radius) {
        Shape source = new ProceduralIconRenderer().primaryShape(
                recipe.icon(), 0, 0, (int) Math.round(radius * 0.64));
        Shape ring = AffineTransform.getTranslateInstance(cx, cy).createTransformedShape(source);
        Area outer = new Area(scaled(emblem, cx, cy, 0.86));
        // Binary search for the largest scale that keeps the housing inside the emblem.
        double low = 0.0, high = 1.0;
        // Twelve halvings leave low within 1/4096 of the boundary. Example: 0.5 fits, so low
        // becomes 0.5; 0.75 spills over, so high becomes 0.75. If no tested scale fits, low stays
        // 0 and the housing collapses to a point.
        for (int i = 0; i < 12; i++) {
            double mid = (low + high) / 2.0;
            Area housing = new Area(scaled(ring, cx, cy, mid));
            housing.subtract(outer);
            if (housing.isEmpty()) low = mid;
            else high = mid;
        }
        return scaled(ring, cx, cy, low);
    }

    static void draw(Graphics2D g, Shape emblem, GearVisualRecipe recipe,
                     double cx, double cy, int size, double focus, boolean shadow) {
        // Drawing on a copy keeps the stroke, paint and clip changes from reaching the caller's
        // Graphics2D; the finally block disposes of it.
        Graphics2D work = (Graphics2D) g.create();
        try {
            Shape fitted = fitting(emblem, recipe, cx, cy, size, focus);
            Color material = recipe.material();
            if (shadow) {
                // The shadow offset is 1.8% of size, clamped to 1.1..2.8; size 100 gives 1.8.
                double offset = Math.max(1.1, Math.min(2.8, size * 0.018));
                Shape cast = AffineTransform.getTranslateInstance(
                        offset * 0.55, offset).createTransformedShape(fitted);
                work.setColor(new Color(4, 9, 16, 190));
                work.setStroke(new BasicStroke((float) (offset * 2), BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND));
                work.fill(cast); work.draw(cast);
                work.setColor(new Color(material.getRed() / 3,
                        material.getGreen() / 3, material.getBlue() / 3));
                work.setStroke(new BasicStroke((float) (offset * 2.3),
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                work.draw(fitted);
            }
            work.setStroke(new BasicStroke(Math.max(.7f, size * .013f),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            work.setColor(new Color(15, 27, 36, 205));
            work.draw(fitted);
            work.setColor(material); work.fill(fitted);
            GearProgressionRenderer.draw(work, fitted, recipe, shadow);
            // Lifts each channel by 42, capped at 255. With a shadow, the gradient below replaces
            // this paint before the rim stroke.
            work.setColor(new Color(Math.min(255, material.getRed() + 42),
                    Math.min(255, material.getGreen() + 42),
                    Math.min(255, material.getBlue() + 42)));
            if (shadow) {
                Rectangle2D material_bound = fitted.getBounds2D();
                Color bright = new Color(Math.min(255, material.getRed() + 65),
                        Math.min(255, material.getGreen() + 65),
                        Math.min(255, material.getBlue() + 65));
                Color dark = new Color(material.getRed() / 2, material.getGreen() / 2,
                        material.getBlue() / 2);
                work.setPaint(new GradientPaint(
                        (float) material_bound.getMinX(), (float) material_bound.getMinY(), bright,
                        (float) material_bound.getMaxX(), (float) material_bound.getMaxY(), dark));
            }
            work.setStroke(new BasicStroke(shadow ? Math.max(1.05f, size * .008f)
                    : Math.max(.6f, size * .006f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            work.draw(fitted);
            // For cores, a second housing at 72% of the fitted one is filled with a gradient from
            // two-thirds of the material colour to full material colour, then used as a clip so
            // the eye stays inside it.
            if (recipe.slot() < 0) {
                Shape housing = scaled(
                        coreHousing(emblem, recipe, cx, cy, size), cx, cy, 0.72);
                Rectangle2D bounds = housing.getBounds2D();
                work.setPaint(new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(),
                        new Color(material.getRed() * 2 / 3, material.getGreen() * 2 / 3,
                                material.getBlue() * 2 / 3),
                        (float) bounds.getMaxX(), (float) bounds.getMaxY(), material));
                work.fill(housing);
                work.setColor(material.brighter()); work.draw(housing);
                work.clip(housing);
                // The eye scales with size: CHASSIS draws a 4 × 0.8 eye bar, and other families
                // draw a circle two eyes wide, pale when etched and in the rarity colour
                // otherwise.
                double eye = size * 0.055;
                work.setColor(recipe.etched() ? new Color(234, 245, 242)
                                : recipe.rarity());
                if (family(recipe) == Family.CHASSIS)
                    work.fill(new RoundRectangle2D.Double(cx - eye * 2, cy - eye * .4,
                            eye * 4, eye * .8, eye * .4, eye * .4));
                else work.fill(new Ellipse2D.Double(cx - eye, cy - eye, eye * 2, eye * 2));
            }
        } finally {
            work.dispose();
        }
    }
}
