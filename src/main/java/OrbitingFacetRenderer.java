/*
 * Draws each orbiting facet that belongs to one owner around a world origin shifted by the camera.
 * Each facet gets a pulsing translucent halo, its shape drawn through the supplied sprite
 * renderer, and a thin pale ring. Opacity follows remaining life, and the halo breathes with the
 * world tick.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

final class OrbitingFacetRenderer {
    private OrbitingFacetRenderer() {
    }

    static void draw(Graphics2D g, List<OrbitingFacet> facets, long ownerPlayerId,
                     double originX, double originY, double cameraX, double cameraY,
                     long worldTicks, Color hueColor, boolean shapeOnly,
                     ShapeSpriteRenderer shapeRenderer, boolean useSprite) {
        if (facets == null || facets.isEmpty()) {
            return;
        }
        // Advances only for facets that are drawn, and shifts each one's pulse phase by one radian
        // so neighbouring facets do not pulse in step.
        int ordinal = 0;
        for (OrbitingFacet facet : facets) {
            if (facet.ownerPlayerId != ownerPlayerId) {
                continue;
            }
            double sx = originX + Math.cos(facet.angle) * facet.radius - cameraX;
            // Uses the same 0.86 vertical factor as the position OrbitingFacet reports in its
            // snapshot.
            double sy = originY + Math.sin(facet.angle) * facet.radius * 0.86 - cameraY;
            double life = clamp(facet.life / (double) Math.max(1, facet.maxLife), 0.0, 1.0);
            double pulse = 0.5 + 0.5 * Math.sin(worldTicks * 0.16 + ordinal);
            // Fill alpha grows from 92 at no life to 210 at full life; at half life it is 92 + 59
            // = 151.
            int fillAlpha = (int) Math.round(92 + life * 118);
            // Halo alpha swings between 28 and 46 with the pulse. Shape-only mode sets it to 0,
            // which skips the halo entirely.
            int haloAlpha = shapeOnly ? 0 : (int) Math.round(28 + pulse * 18);
            if (haloAlpha > 0) {
                g.setColor(new Color(hueColor.getRed(), hueColor.getGreen(), hueColor.getBlue(), haloAlpha));
                int halo = 24 + (int) Math.round(pulse * 5);
                g.fillOval((int) Math.round(sx) - halo, (int) Math.round(sy) - halo, halo * 2, halo * 2);
            }
            Color fill = new Color(hueColor.getRed(), hueColor.getGreen(), hueColor.getBlue(), Math.min(235, fillAlpha));
            shapeRenderer.drawShape(g, facet.shape, sx, sy, 24, 0.92, 0.92, fill, facet.angle, true, useSprite, worldTicks);
            g.setColor(new Color(245, 248, 255, Math.min(210, fillAlpha)));
            g.setStroke(new BasicStroke(1.6f));
            int outline = 18;
            g.drawOval((int) Math.round(sx) - outline, (int) Math.round(sy) - outline,
                outline * 2, outline * 2);
            ordinal++;
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
