/*
 * Draws outline-only action icons from catalog recipes. The two public entry points look up a
 * recipe either by active-skill id or by recipe string, then share one private draw. That draw
 * strokes each primitive in list order. Coordinates and sizes are given as percentages of the
 * target box. No colour or stroke is set here, so every primitive uses the Graphics2D's current
 * state. The boolean result tells the caller whether anything was attempted: false for a null
 * recipe or an empty box.
 */
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

final class ProceduralActionIconRenderer {
    private ProceduralActionIconRenderer() {}

    static boolean draw(
        Graphics2D g,
        ActiveSkillBalanceConfig.ActiveSkillId id,
        int x,
        int y,
        int width,
        int height
    ) {
        return draw(g, ActionIconRecipeCatalog.forAction(id), x, y, width, height);
    }

    static boolean draw(Graphics2D g, String recipeId, int x, int y, int width, int height) {
        return draw(g, ActionIconRecipeCatalog.forRecipe(recipeId), x, y, width, height);
    }

    private static boolean draw(
        Graphics2D g,
        ActionIconRecipeCatalog.Recipe recipe,
        int x,
        int y,
        int width,
        int height
    ) {
        // A null recipe or a box with zero or negative width or height draws nothing and reports
        // false.
        if (recipe == null || width <= 0 || height <= 0) return false;

        for (ActionIconRecipeCatalog.Primitive primitive : recipe.primitives()) {
            drawPrimitive(g, primitive, x, y, width, height);
        }
        return true;
    }

    private static void drawPrimitive(
        Graphics2D g,
        ActionIconRecipeCatalog.Primitive primitive,
        int x,
        int y,
        int width,
        int height
    ) {
        double[] values = primitive.values();
        // Value layout by type: LINE uses two points; OVAL and RECT use left, top, width, height;
        // ARC adds start and extent in degrees, which are not scaled; CURVE uses four points. Any
        // other type draws nothing.
        switch (primitive.type()) {
            case LINE -> g.drawLine(
                px(x, width, values[0]),
                py(y, height, values[1]),
                px(x, width, values[2]),
                py(y, height, values[3])
            );
            case POLYLINE, POLYGON -> {
                Path2D path = new Path2D.Double();
                path.moveTo(px(x, width, values[0]), py(y, height, values[1]));
                // Points are read in x,y pairs, and an unpaired trailing value is ignored. For
                // example, a length of 7 uses pairs starting at 0, 2 and 4 and skips values[6].
                for (int index = 2; index + 1 < values.length; index += 2) {
                    path.lineTo(px(x, width, values[index]), py(y, height, values[index + 1]));
                }
                if (primitive.type() == ActionIconRecipeCatalog.PrimitiveType.POLYGON) {
                    path.closePath();
                }
                g.draw(path);
            }
            case OVAL -> g.draw(new Ellipse2D.Double(
                px(x, width, values[0]),
                py(y, height, values[1]),
                span(width, values[2]),
                span(height, values[3])
            ));
            // values[4] and values[5] go to Arc2D unchanged as start and extent angles in degrees.
            case ARC -> g.draw(new Arc2D.Double(
                px(x, width, values[0]),
                py(y, height, values[1]),
                span(width, values[2]),
                span(height, values[3]),
                values[4],
                values[5],
                Arc2D.OPEN
            ));
            case RECT -> g.draw(new Rectangle2D.Double(
                px(x, width, values[0]),
                py(y, height, values[1]),
                span(width, values[2]),
                span(height, values[3])
            ));
            case CURVE -> g.draw(new CubicCurve2D.Double(
                px(x, width, values[0]),
                py(y, height, values[1]),
                px(x, width, values[2]),
                py(y, height, values[3]),
                px(x, width, values[4]),
                py(y, height, values[5]),
                px(x, width, values[6]),
                py(y, height, values[7])
            ));
            default -> {}
        }
    }

    private static int px(int origin, int size, double percent) {
        // Example: x 10, width 48, percent 25 gives 10 + round(12.0) = 22.
        return origin + (int) Math.round(size * percent / 100.0);
    }

    private static int py(int origin, int size, double percent) {
        return origin + (int) Math.round(size * percent / 100.0);
    }

    /**
     * Unlike px and py, the result is not rounded, so shape widths and heights keep fractional
     * pixels.
     */
    private static double span(int size, double percent) {
        return size * percent / 100.0;
    }
}
