/*
 * Draws shape sprites: squares, circles, triangles and regular polygons, each with a diagonal
 * light-to-dark gradient fill, faint inner outline rings, optional facing marks, optional damage
 * cracks and a dark outer outline. The short drawShape overloads all feed the longest one, filling
 * in defaults of a -π/2 rotation, no facing texture, zero damage and zero softness. Outline shapes
 * come from the injected ShapeRenderGeometry, and OrganicShapeGeometry softens them. drawShape
 * does its detail work in a clipped copy of the context, while drawRegularPolygonShape clips the
 * caller's context and then restores the earlier clip. Both leave the caller's paint, color and
 * stroke changed.
 */
import dev.branolio.render.OrganicShapeGeometry;
import dev.branolio.render.ShapeRenderGeometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;

final class ShapeSpriteRenderer {
    /**
     * Supplies every outline and inset shape drawn here; the last int argument of its calls is the
     * inset in pixels, 0 for the fill.
     */
    private final ShapeRenderGeometry geometry;

    ShapeSpriteRenderer(ShapeRenderGeometry geometry) {
        this.geometry = geometry;
    }

    void drawShape(Graphics2D g, ShapeChoice shape, double x, double y, int radius, Color color, boolean showTimingHints, long ticks) {
        // Circle-style entry point: the radius is used as the base size at unit scale, with the
        // default rotation of -π/2, which points up in Java2D's y-down space.
        drawShape(g, shape, x, y, radius, 1.0, 1.0, color, -Math.PI / 2.0, false, 0.0, showTimingHints, ticks);
    }

    void drawShape(Graphics2D g, ShapeChoice shape, double x, double y, int baseSize, double scaleX, double scaleY, Color color, boolean showTimingHints, long ticks) {
        drawShape(g, shape, x, y, baseSize, scaleX, scaleY, color, -Math.PI / 2.0, false, 0.0, showTimingHints, ticks);
    }

    void drawShape(Graphics2D g, ShapeChoice shape, double x, double y, int baseSize, double scaleX, double scaleY, Color color, double rotation, boolean facingTexture, boolean showTimingHints, long ticks) {
        drawShape(g, shape, x, y, baseSize, scaleX, scaleY, color, rotation, facingTexture, 0.0, showTimingHints, ticks);
    }

    void drawShape(Graphics2D g, ShapeChoice shape, double x, double y, int baseSize, double scaleX, double scaleY, Color color, double rotation, boolean facingTexture, double damage, boolean showTimingHints, long ticks) {
        drawShape(g, shape, x, y, baseSize, scaleX, scaleY, color, rotation, facingTexture, damage, 0.0, showTimingHints, ticks);
    }

    void drawShape(Graphics2D g, ShapeChoice shape, double x, double y, int baseSize, double scaleX, double scaleY, Color color, double rotation, boolean facingTexture, double damage, double softness, boolean showTimingHints, long ticks) {
        // Each side is clamped to at least 4 px, e.g. baseSize 20 with scaleX 0.1 rounds to 2 and
        // becomes 4.
        int width = Math.max(4, (int)Math.round(baseSize * scaleX));
        int height = Math.max(4, (int)Math.round(baseSize * scaleY));
        // Top-left corner of the bounding box, truncated to int; the gradient runs from here to
        // the opposite corner.
        int drawX = (int)(x - width / 2.0);
        int drawY = (int)(y - height / 2.0);
        // A square follows the rotation only when facingTexture is set and is otherwise
        // axis-aligned. Any choice other than SQUARE or CIRCLE is drawn as a rotated triangle.
        Shape clipShape = shape == ShapeChoice.SQUARE
            ? (facingTexture ? this.geometry.orientedRectangle(x, y, width, height, rotation, 0) : this.geometry.translated("rect", x, y, width, height, 0.0, 0))
            : (shape == ShapeChoice.CIRCLE
            ? this.geometry.translated("oval", x, y, width, height, 0.0, 0)
            : this.geometry.triangle(x, y, width, height, rotation, 0));
        // Softening comes before damage, so the damage pass works on the softened outline.
        clipShape = OrganicShapeGeometry.soften(clipShape, x, y, width, height, softness);
        // Damage is capped at 0.72. The outline is deformed above 0.01 and cracks appear only
        // above 0.04, so 0.02 dents the edge without drawing cracks.
        double clampedDamage = clamp(damage, 0.0, 0.72);
        if (clampedDamage > 0.01) {
            clipShape = this.geometry.damaged(clipShape, x, y, width, height, rotation, clampedDamage);
        }
        // For pure red (255,0,0), light is (255,61,61) and dark is (158,0,0).
        Color light = blend(color, Color.WHITE, 0.24);
        Color dark = blend(color, Color.BLACK, 0.38);
        g.setPaint(new GradientPaint(drawX, drawY, light, (drawX + width), (drawY + height), dark));
        g.fill(clipShape);
        // Antialiasing and the clip are set on a copy, so they do not leak into the caller's
        // context; it is disposed before the outer outline.
        Graphics2D detail = (Graphics2D)g.create();
        detail.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        detail.setClip(clipShape);
        // With timing hints on, only the outermost ring is drawn. Otherwise four rings are drawn,
        // inset 0, 2, 4 and 6 px, with alpha falling 42, 34, 26, 18.
        int outlineSteps = showTimingHints ? 1 : 4;
        for (int i = 0; i < outlineSteps; ++i) {
            int outlineInset = i * 2;
            detail.setColor(new Color(0, 0, 0, 42 - i * 8));
            detail.setStroke(new BasicStroke(2.0f));
            if (shape == ShapeChoice.SQUARE) {
                if (facingTexture) {
                    detail.draw(this.geometry.orientedRectangle(x, y, width, height, rotation, outlineInset));
                } else {
                    detail.draw(this.geometry.translated("rect", x, y, width, height, 0.0, outlineInset));
                }
            } else if (shape == ShapeChoice.CIRCLE) {
                detail.draw(this.geometry.translated("oval", x, y, width, height, 0.0, outlineInset));
            } else {
                detail.draw(this.geometry.triangle(x, y, width, height, rotation, outlineInset));
            }
        }
        if (facingTexture) {
            this.drawFacingTexture(detail, shape, x, y, width, height, rotation, color);
        }
        if (clampedDamage > 0.04) {
            this.drawShapeDamageCracks(detail, shape, x, y, width, height, rotation, clampedDamage, ticks);
        }
        detail.dispose();
        // Drawn on the unclipped context, so half of the 3 px stroke falls outside the filled
        // shape.
        g.setColor(ShapeSpriteRenderer.shapeOutlineColor(color));
        g.setStroke(new BasicStroke(3.0f));
        g.draw(clipShape);
    }

    /**
     * Draws 2 + floor(damage×7) bent strokes, so 0.05 gives 2 and the 0.72 cap gives 7. They sit
     * inside a radius of 0.42 of the shorter side. Darkness and width both grow with damage: at
     * 0.72 the alpha is round(48 + 66.24) = 114 and the width is about 2.1.
     */
    void drawShapeDamageCracks(Graphics2D g, ShapeChoice shape, double x, double y, int width, int height, double rotation, double damage, long ticks) {
        double clampedDamage = clamp(damage, 0.0, 0.72);
        int cracks = 2 + (int)Math.floor(clampedDamage * 7.0);
        double crackRadius = Math.min(width, height) * 0.42;
        g.setStroke(new BasicStroke((float)(1.1 + clampedDamage * 1.4), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < cracks; ++i) {
            // Steps of 2.078 rad, about 119°, spread neighbouring cracks roughly a third of a turn
            // apart. The tick-driven sine adds a wobble of at most ±0.03 rad.
            double angle = rotation + 0.45 + i * 2.078 + Math.sin(ticks * 0.01 + i) * 0.03;
            // The inner start alternates between 0.44 and 0.52 of crackRadius, and the outer end
            // cycles through 0.86, 0.82 and 0.78.
            double innerRadius = crackRadius * (0.44 + 0.08 * (i % 2));
            double outerRadius = crackRadius * (0.86 - 0.04 * (i % 3));
            int ax = (int)Math.round(x + Math.cos(angle) * innerRadius);
            int ay = (int)Math.round(y + Math.sin(angle) * innerRadius);
            // The bend point is the midpoint of the crack's start and end, pushed sideways by 10%
            // of crackRadius along the perpendicular direction.
            int bx = (int)Math.round((ax + (int)Math.round(x + Math.cos(angle) * outerRadius)) * 0.5 + Math.cos(angle + Math.PI / 2.0) * crackRadius * 0.1);
            int by = (int)Math.round((ay + (int)Math.round(y + Math.sin(angle) * outerRadius)) * 0.5 + Math.sin(angle + Math.PI / 2.0) * crackRadius * 0.1);
            int cx = (int)Math.round(x + Math.cos(angle) * outerRadius);
            int cy = (int)Math.round(y + Math.sin(angle) * outerRadius);
            g.setColor(new Color(0, 0, 0, (int)Math.round(48.0 + clampedDamage * 92.0)));
            Path2D.Double crack = new Path2D.Double();
            crack.moveTo(ax, ay);
            crack.lineTo(bx, by);
            crack.lineTo(cx, cy);
            g.draw(crack);
            // On squares, every even crack gets a short pale spur from its bend, 0.16 of
            // crackRadius long and angled 0.8 rad off the crack.
            if (shape == ShapeChoice.SQUARE && i % 2 == 0) {
                g.setColor(new Color(255, 248, 220, (int)Math.round(18.0 + clampedDamage * 34.0)));
                g.drawLine(bx, by, (int)Math.round(bx + Math.cos(angle - 0.8) * crackRadius * 0.16), (int)Math.round(by + Math.sin(angle - 0.8) * crackRadius * 0.16));
            }
        }
    }

    /**
     * Same fill, ring and outline scheme as drawShape but for a polygon with the given number of
     * sides, with rounded caps and joins and no damage or softening. The caller's clip is saved
     * and restored around the detail drawing.
     */
    void drawRegularPolygonShape(Graphics2D g, int sides, double x, double y, int baseSize, double scaleX, double scaleY, Color color, double rotation, boolean facingTexture, boolean showTimingHints) {
        int width = Math.max(4, (int)Math.round(baseSize * scaleX));
        int height = Math.max(4, (int)Math.round(baseSize * scaleY));
        int drawX = (int)(x - width / 2.0);
        int drawY = (int)(y - height / 2.0);
        Shape polygon = this.geometry.regularPolygon(sides, x, y, width, height, rotation, 0);
        Color light = blend(color, Color.WHITE, 0.24);
        Color dark = blend(color, Color.BLACK, 0.38);
        g.setPaint(new GradientPaint(drawX, drawY, light, (drawX + width), (drawY + height), dark));
        g.fill(polygon);
        Shape oldClip = g.getClip();
        g.setClip(polygon);
        int outlineSteps = showTimingHints ? 1 : 4;
        for (int i = 0; i < outlineSteps; ++i) {
            int outlineInset = i * 2;
            g.setColor(new Color(0, 0, 0, 42 - i * 8));
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(this.geometry.regularPolygon(sides, x, y, width, height, rotation, outlineInset));
        }
        if (facingTexture) {
            this.drawPolygonFacingTexture(g, sides, x, y, width, height, rotation, color);
        }
        g.setClip(oldClip);
        g.setColor(ShapeSpriteRenderer.shapeOutlineColor(color));
        g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(polygon);
    }

    /**
     * Brightens each channel by 8% (capped at 255), mixes 35% toward that, then 72% toward black,
     * and clamps alpha into 190–245. E.g. (200,100,50,255) becomes (206,103,51) and then
     * (58,29,14) with alpha 245.
     */
    static Color shapeOutlineColor(Color color) {
        Color brighter = new Color(Math.min(255, (int)Math.round(color.getRed() * 1.08)), Math.min(255, (int)Math.round(color.getGreen() * 1.08)), Math.min(255, (int)Math.round(color.getBlue() * 1.08)), color.getAlpha());
        Color outline = blend(blend(color, brighter, 0.35), Color.BLACK, 0.72);
        return new Color(outline.getRed(), outline.getGreen(), outline.getBlue(), Math.min(245, Math.max(190, color.getAlpha())));
    }

    /**
     * Draws one faint spoke per side, from 22% to 78% of a radius of 0.42 of the shorter side. The
     * spoke at the rotation angle is brighter, at alpha 58 versus 28, and a centre dot 0.36 of the
     * radius wide is tinted with the sprite color.
     */
    private void drawPolygonFacingTexture(Graphics2D g, int sides, double x, double y, int width, int height, double rotation, Color color) {
        double radius = Math.min(width, height) * 0.42;
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < sides; ++i) {
            double angle = rotation + i * (Math.PI * 2) / sides;
            double innerX = x + Math.cos(angle) * radius * 0.22;
            double innerY = y + Math.sin(angle) * radius * 0.22;
            double outerX = x + Math.cos(angle) * radius * 0.78;
            double outerY = y + Math.sin(angle) * radius * 0.78;
            g.setColor(new Color(255, 255, 255, i == 0 ? 58 : 28));
            g.drawLine((int)Math.round(innerX), (int)Math.round(innerY), (int)Math.round(outerX), (int)Math.round(outerY));
        }
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 52));
        g.fillOval((int)Math.round(x - radius * 0.18), (int)Math.round(y - radius * 0.18), (int)Math.round(radius * 0.36), (int)Math.round(radius * 0.36));
    }

    /**
     * Marks direction with a light line from 18% of the radius out to the full radius (0.45 of the
     * shorter side), a 10 px tinted dot at 38%, and a dark 10 px crossbar at 34% behind the
     * centre. Circles use a 3 px stroke, other shapes 2 px.
     */
    private void drawFacingTexture(Graphics2D g, ShapeChoice shape, double x, double y, int width, int height, double rotation, Color color) {
        double radius = Math.min(width, height) * 0.45;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // (px, py) is the facing direction turned 90°; it orients the crossbar.
        double px = -sin;
        double py = cos;
        int noseX = (int)Math.round(x + cos * radius);
        int noseY = (int)Math.round(y + sin * radius);
        int coreX = (int)Math.round(x + cos * radius * 0.18);
        int coreY = (int)Math.round(y + sin * radius * 0.18);
        g.setStroke(new BasicStroke(shape == ShapeChoice.CIRCLE ? 3.0f : 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(255, 255, 255, 42));
        g.drawLine(coreX, coreY, noseX, noseY);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 46));
        g.fillOval((int)Math.round(x + cos * radius * 0.38 - 5.0), (int)Math.round(y + sin * radius * 0.38 - 5.0), 10, 10);
        g.setColor(new Color(0, 0, 0, 34));
        g.drawLine((int)Math.round(x - cos * radius * 0.34 + px * 5.0), (int)Math.round(y - sin * radius * 0.34 + py * 5.0), (int)Math.round(x - cos * radius * 0.34 - px * 5.0), (int)Math.round(y - sin * radius * 0.34 - py * 5.0));
    }

    /**
     * Linear interpolation of every channel, alpha included, with the ratio clamped to 0–1 and
     * each channel rounded.
     */
    private static Color blend(Color a, Color b, double ratio) {
        double amount = ShapeSpriteRenderer.clamp(ratio, 0.0, 1.0);
        int r = (int)Math.round(a.getRed() + (b.getRed() - a.getRed()) * amount);
        int green = (int)Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * amount);
        int blue = (int)Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * amount);
        int alpha = (int)Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * amount);
        return new Color(r, green, blue, alpha);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
