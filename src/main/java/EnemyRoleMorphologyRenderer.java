/*
 * Draws a role-specific accent over an enemy: a forward prow for chargers, a four-bar brace for
 * blockers, and an antenna with a tip dot for casters. Each call strokes the same shape twice,
 * first with a thick near-black outline and then with a thinner tint of the enemy colour mixed
 * toward white. All geometry scales with size and uses the chassis extent from
 * EnemyReadabilityProfile.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

final class EnemyRoleMorphologyRenderer {
    enum Style {
        PROW,
        BRACE,
        ANTENNA
    }

    private EnemyRoleMorphologyRenderer() {}

    /**
     * Anything that is not CHARGER or BLOCKER, including null, falls through to ANTENNA.
     */
    static Style styleFor(EnemyRole role) {
        return role == EnemyRole.CHARGER ? Style.PROW
            : role == EnemyRole.BLOCKER ? Style.BRACE : Style.ANTENNA;
    }

    static void draw(Graphics2D g, EnemyRole role, double cx, double cy, int size, Color color,
                     boolean emphasized, boolean suppressed) {
        // Returns without drawing for a null context, a null role or a suppressed accent. After a
        // draw, the stroke and colour set here stay on the graphics context.
        if (g == null || role == null || suppressed) return;
        Style style = styleFor(role);
        // Stroke widths grow with size above their floors: size 52 gives a body of 4.0 and a trim
        // of 2.08, while size 26 stays at the floors of 3.6 and 1.8.
        float bodyStroke = Math.max(3.6f, size / 13f);
        float trimStroke = Math.max(1.8f, size / 25f);
        g.setStroke(new BasicStroke(bodyStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(2, 5, 8, emphasized ? 224 : 208));
        drawStyle(g, style, cx, cy, size);
        g.setStroke(new BasicStroke(trimStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Emphasis pushes the tint further toward white (58% instead of 42%) and raises the alpha
        // on both passes.
        Color tint = mix(color, Color.WHITE, emphasized ? 0.58 : 0.42);
        g.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), emphasized ? 232 : 206));
        drawStyle(g, style, cx, cy, size);
    }

    private static void drawStyle(Graphics2D g, Style style, double cx, double cy, int size) {
        // The extent is 56% of the size, at least 8: size 50 gives 28.
        int roleChassisExtent = EnemyReadabilityProfile.roleChassisExtent(size);
        if (style == Style.PROW) {
            Path2D path = new Path2D.Double();
            // The prow fans two strokes back from a front point at plus extent on x and adds two
            // short rear fins, so it always points toward plus x.
            path.moveTo(cx + roleChassisExtent, cy);
            path.lineTo(cx + size * 0.31, cy - size * 0.24);
            path.moveTo(cx + roleChassisExtent, cy);
            path.lineTo(cx + size * 0.31, cy + size * 0.24);
            path.moveTo(cx - size * 0.38, cy - size * 0.27);
            path.lineTo(cx - size * 0.53, cy - size * 0.38);
            path.moveTo(cx - size * 0.38, cy + size * 0.27);
            path.lineTo(cx - size * 0.53, cy + size * 0.38);
            g.draw(path);
        } else if (style == Style.BRACE) {
            double bar = size * 0.36;
            // Each bar is 36% of the size long and at least 4 thick, and the four rectangles sit
            // inside the edges of the square set by the extent.
            double thickness = Math.max(4.0, size * 0.10);
            g.draw(new Rectangle2D.Double(cx - bar / 2, cy - roleChassisExtent, bar, thickness));
            g.draw(new Rectangle2D.Double(cx - bar / 2, cy + roleChassisExtent - thickness, bar, thickness));
            g.draw(new Rectangle2D.Double(cx - roleChassisExtent, cy - bar / 2, thickness, bar));
            g.draw(new Rectangle2D.Double(cx + roleChassisExtent - thickness, cy - bar / 2, thickness, bar));
        } else {
            Path2D path = new Path2D.Double();
            path.moveTo(cx, cy - size * 0.34);
            path.lineTo(cx, cy - roleChassisExtent + size * 0.04);
            path.moveTo(cx - size * 0.18, cy - roleChassisExtent + size * 0.14);
            path.lineTo(cx, cy - roleChassisExtent + size * 0.04);
            path.lineTo(cx + size * 0.18, cy - roleChassisExtent + size * 0.14);
            g.draw(path);
            // The tip dot is size/12 pixels, at least 3, and is centred at cy minus the extent,
            // just above where the antenna line ends.
            int dot = Math.max(3, size / 12);
            g.fillRect((int) Math.round(cx - dot / 2.0), (int) Math.round(cy - roleChassisExtent - dot / 2.0), dot, dot);
        }
    }

    private static Color mix(Color base, Color target, double amount) {
        // The amount is clamped to 0..1, and each channel is then a rounded linear blend. The
        // result is opaque, so draw reapplies its own alpha.
        double clamped = Math.max(0, Math.min(1, amount));
        return new Color(
            (int) Math.round(base.getRed() * (1 - clamped) + target.getRed() * clamped),
            (int) Math.round(base.getGreen() * (1 - clamped) + target.getGreen() * clamped),
            (int) Math.round(base.getBlue() * (1 - clamped) + target.getBlue() * clamped));
    }
}
