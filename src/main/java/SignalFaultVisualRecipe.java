/*
 * Draws one of ten glyph styles for a signal fault, picked from a "FAULT_" primitive string by
 * fromPrimitive. paint derives a half radius, a core color and a half-alpha echo color from the
 * field strength, sets a round stroke on the shared Graphics2D, then calls the painter for the
 * constant. Each painter places a fixed number of marks around the center, using the seed to
 * rotate or shift them, and leaves its last color and stroke set on g.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;

enum SignalFaultVisualRecipe {
    LATTICE,
    SOLVENT,
    FILAMENT,
    CHROMATIC,
    ECHO,
    RESIN,
    VIRAL,
    FACET,
    NULL_FRONT,
    SHEAR;

    /**
     * Returns null for null input, for strings without the FAULT_ prefix and for any unlisted
     * FAULT_ name; FAULT_NULL maps to NULL_FRONT.
     */
    static SignalFaultVisualRecipe fromPrimitive(String primitive) {
        if (primitive == null || !primitive.startsWith("FAULT_")) return null;
        return switch (primitive) {
            case "FAULT_LATTICE" -> LATTICE;
            case "FAULT_SOLVENT" -> SOLVENT;
            case "FAULT_FILAMENT" -> FILAMENT;
            case "FAULT_CHROMATIC" -> CHROMATIC;
            case "FAULT_ECHO" -> ECHO;
            case "FAULT_RESIN" -> RESIN;
            case "FAULT_VIRAL" -> VIRAL;
            case "FAULT_FACET" -> FACET;
            case "FAULT_NULL" -> NULL_FRONT;
            case "FAULT_SHEAR" -> SHEAR;
            default -> null;
        };
    }

    /**
     * Uses radius / 2 with a floor of 12 (radius 40 gives 20, radius 10 gives 12) and alpha 205 ×
     * field clamped to 0..255, so field 0.5 gives 103 for core and 51 for echo; color must be
     * non-null because rgba reads its channels.
     */
    void paint(Graphics2D g, int cx, int cy, int radius, int visualLod,
            double field, int seed, Color color, boolean streamJoin) {
        int r = Math.max(12, radius / 2);
        int alpha = Math.max(0, Math.min(255, (int) Math.round(205.0 * field)));
        Color core = rgba(color, alpha);
        Color echo = rgba(color, Math.max(0, alpha / 2));
        // NULL_FRONT and SHEAR replace this stroke with their own.
        g.setStroke(new BasicStroke(streamJoin ? 2.0f : 2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (this) {
            case LATTICE -> paintLattice(g, cx, cy, r, core, echo);
            case SOLVENT -> paintSolvent(g, cx, cy, r, seed, core, echo);
            case FILAMENT -> paintFilament(g, cx, cy, r, seed, core, echo);
            // CHROMATIC and SHEAR ignore the given color and pass the raw alpha to a fixed
            // three-color palette.
            case CHROMATIC -> paintChromatic(g, cx, cy, r, alpha, seed);
            case ECHO -> paintEcho(g, cx, cy, r, visualLod, seed, core, echo);
            case RESIN -> paintResin(g, cx, cy, r, core, echo);
            case VIRAL -> paintViral(g, cx, cy, r, seed, core, echo);
            case FACET -> paintFacet(g, cx, cy, r, seed, core, echo);
            case NULL_FRONT -> paintNullFront(g, cx, cy, r, seed, core, echo);
            case SHEAR -> paintShear(g, cx, cy, r, alpha, seed);
        }
    }

    /**
     * Three horizontal and three vertical lines at -step, 0 and +step span the full 2r, then a
     * 5-pixel square marks each of the nine crossings; r 30 gives step 10.
     */
    private static void paintLattice(Graphics2D g, int cx, int cy, int r, Color core, Color echo) {
        int step = Math.max(10, r / 3);
        g.setColor(echo);
        for (int offset = -step; offset <= step; offset += step) {
            g.drawLine(cx - r, cy + offset, cx + r, cy + offset);
            g.drawLine(cx + offset, cy - r, cx + offset, cy + r);
        }
        g.setColor(core);
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                g.fillRect(cx + x * step - 2, cy + y * step - 2, 5, 5);
            }
        }
    }

    private static void paintSolvent(Graphics2D g, int cx, int cy, int r, int seed,
            Color core, Color echo) {
        // Five S-shaped lanes stacked max(6, r / 5) apart; because Java % returns -1 for odd
        // negative sums, those also pick echo, as odd positive sums do.
        for (int band = -2; band <= 2; band++) {
            int y = cy + band * Math.max(6, r / 5);
            Path2D lane = new Path2D.Double();
            lane.moveTo(cx - r, y);
            lane.curveTo(cx - r / 3.0, y - r / 5.0, cx + r / 3.0, y + r / 5.0,
                    cx + r, y);
            g.setColor((band + seed) % 2 == 0 ? core : echo);
            g.draw(lane);
            // The blob's x offset from the left end is floorMod(seed × 11 + band × 23, 2r), so r
            // 20, seed 1, band 0 puts it 11 pixels in.
            int blob = Math.floorMod(seed * 11 + band * 23, Math.max(1, r * 2));
            g.fillOval(cx - r + blob - 2, y - 4, 5, 9);
        }
    }

    private static void paintFilament(Graphics2D g, int cx, int cy, int r, int seed,
            Color core, Color echo) {
        // Seven curved strands run from 0.12r to r, bending through a control point at 0.58r
        // turned ±0.25 radians on alternate strands.
        for (int strand = 0; strand < 7; strand++) {
            double angle = strand * 2.399963229728653 + seed * 0.13;
            int x1 = cx + (int) Math.round(Math.cos(angle) * r * 0.12);
            int y1 = cy + (int) Math.round(Math.sin(angle) * r * 0.12);
            int cxp = cx + (int) Math.round(Math.cos(angle + (strand % 2 == 0 ? 0.25 : -0.25)) * r * 0.58);
            int cyp = cy + (int) Math.round(Math.sin(angle + (strand % 2 == 0 ? 0.25 : -0.25)) * r * 0.58);
            int x2 = cx + (int) Math.round(Math.cos(angle) * r);
            int y2 = cy + (int) Math.round(Math.sin(angle) * r);
            g.setColor(strand % 2 == 0 ? core : echo);
            g.draw(new QuadCurve2D.Double(x1, y1, cxp, cyp, x2, y2));
            g.fillOval(x2 - 3, y2 - 3, 7, 7);
            // The offset is the control-to-tip vector rotated a quarter turn and scaled to one
            // fifth, giving a short barb perpendicular to the strand.
            g.drawLine(cxp, cyp, cxp + (y2 - cyp) / 5, cyp - (x2 - cxp) / 5);
        }
    }

    private static void paintChromatic(Graphics2D g, int cx, int cy, int r, int alpha, int seed) {
        Color[] palette = {
                AccessibilitySettings.accessibleColor(new Color(238, 90, 112, alpha)),
                AccessibilitySettings.accessibleColor(new Color(88, 224, 145, alpha)),
                AccessibilitySettings.accessibleColor(new Color(92, 170, 248, alpha))
        };
        // Nine ovals on rings at 0.18, 0.40, 0.62 and 0.84 r chosen by i % 4, each twice as wide
        // as tall, with half width max(7, r / 5 + (i % 3) × 3).
        for (int i = 0; i < 9; i++) {
            double angle = i * 2.399963229728653 + seed * 0.2;
            double spread = r * (0.18 + (i % 4) * 0.22);
            int x = cx + (int) Math.round(Math.cos(angle) * spread);
            int y = cy + (int) Math.round(Math.sin(angle) * spread);
            int shard = Math.max(7, r / 5 + i % 3 * 3);
            g.setColor(palette[i % palette.length]);
            g.fillOval(x - shard, y - Math.max(3, shard / 2), shard * 2, Math.max(6, shard));
        }
    }

    private static void paintEcho(Graphics2D g, int cx, int cy, int r, int visualLod, int seed,
            Color core, Color echo) {
        // Each ring shrinks by max(7, r / 5) but not below visualLod / 2 and slides right by step
        // and up by step / 2; r 20 gives radii 20, 13 and 6 with step 5, each a 218-degree arc.
        int echoes = 3;
        int step = Math.max(5, r / 8);
        for (int ring = 0; ring < echoes; ring++) {
            int rr = Math.max(visualLod / 2, r - ring * Math.max(7, r / 5));
            g.setColor(ring == 0 ? core : echo);
            g.drawArc(cx - rr + ring * step, cy - rr - ring * step / 2,
                    rr * 2, rr * 2, seed * 37 + ring * 76, 218);
        }
    }

    private static void paintResin(Graphics2D g, int cx, int cy, int r, Color core, Color echo) {
        // A filled echo disc of radius max(5, r / 8) marks the center, with eight spokes every 45
        // degrees out to 0.82r; odd spokes get beads one pixel larger in echo.
        int amber = Math.max(5, r / 8);
        g.setColor(echo);
        g.fillOval(cx - amber, cy - amber, amber * 2, amber * 2);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            int x = cx + (int) Math.round(Math.cos(angle) * r * 0.82);
            int y = cy + (int) Math.round(Math.sin(angle) * r * 0.82);
            int bead = Math.max(4, r / 10 + i % 2);
            g.setColor(i % 2 == 0 ? core : echo);
            g.drawLine(cx, cy, x, y);
            g.fillOval(x - bead, y - bead, bead * 2, bead * 2);
        }
    }

    private static void paintViral(Graphics2D g, int cx, int cy, int r, int seed,
            Color core, Color echo) {
        int[][] tips = new int[10][2];
        // Node i links back to node (i - 1) / 2, which has a smaller index and so is already
        // stored in tips, forming a binary tree on rings from 0.14 to 0.74 r.
        for (int i = 0; i < tips.length; i++) {
            double angle = i * 2.399963229728653 + seed * 0.17;
            double depth = r * (0.14 + (i % 4) * 0.20);
            tips[i][0] = cx + (int) Math.round(Math.cos(angle) * depth);
            tips[i][1] = cy + (int) Math.round(Math.sin(angle) * depth);
            if (i > 0) {
                int parent = (i - 1) / 2;
                g.setColor(echo);
                g.drawLine(tips[parent][0], tips[parent][1], tips[i][0], tips[i][1]);
            }
            int capsid = Math.max(4, r / 12 + i % 3);
            g.setColor(i % 3 == 0 ? core : echo);
            g.drawOval(tips[i][0] - capsid, tips[i][1] - capsid, capsid * 2, capsid * 2);
            if (i % 2 == 0) {
                g.fillOval(tips[i][0] - 2, tips[i][1] - 2, 5, 5);
            }
        }
    }

    private static void paintFacet(Graphics2D g, int cx, int cy, int r, int seed,
            Color core, Color echo) {
        // Nine triangles on rings at 0.22, 0.50 and 0.78 r picked by i % 3, each with a top
        // vertex, a lower-right vertex and a left vertex size / 2 below the point.
        for (int i = 0; i < 9; i++) {
            double angle = i * 2.399963229728653 + seed * 0.11;
            double spread = r * (0.22 + (i % 3) * 0.28);
            int x = cx + (int) Math.round(Math.cos(angle) * spread);
            int y = cy + (int) Math.round(Math.sin(angle) * spread);
            int size = Math.max(6, r / 8 + i % 3);
            Path2D facet = new Path2D.Double();
            facet.moveTo(x, y - size);
            facet.lineTo(x + size, y + size);
            facet.lineTo(x - size, y + size / 2.0);
            facet.closePath();
            g.setColor(i % 2 == 0 ? core : echo);
            g.draw(facet);
        }
    }

    private static void paintNullFront(Graphics2D g, int cx, int cy, int r, int seed,
            Color core, Color echo) {
        // floorMod keeps tilt at -1, 0 or 1 even for negative seeds; the bars sit max(8, r / 5)
        // above and below center and slope by tilt × r / 4 at each end.
        int tilt = Math.floorMod(seed, 3) - 1;
        int offset = Math.max(8, r / 5);
        g.setStroke(new BasicStroke(Math.max(3.0f, r / 10.0f),
                BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.setColor(echo);
        g.drawLine(cx - r, cy - offset + tilt * r / 4,
                cx + r, cy - offset - tilt * r / 4);
        g.setColor(core);
        g.drawLine(cx - r, cy + offset + tilt * r / 4,
                cx + r, cy + offset - tilt * r / 4);
        // The five ticks at i × r / 3 keep the core color set for the lower bar.
        g.setStroke(new BasicStroke(1.4f));
        for (int i = -2; i <= 2; i++) {
            int x = cx + i * r / 3;
            g.drawLine(x, cy - offset / 2, x, cy + offset / 2);
        }
    }

    private static void paintShear(Graphics2D g, int cx, int cy, int r, int alpha, int seed) {
        Color[] palette = {
                AccessibilitySettings.accessibleColor(new Color(238, 90, 112, alpha)),
                AccessibilitySettings.accessibleColor(new Color(88, 224, 145, alpha)),
                AccessibilitySettings.accessibleColor(new Color(92, 170, 248, alpha))
        };
        // Seven parallel diagonals, each shifted sideways by a third of i × max(7, r / 5), cycle
        // colors by floorMod(i + seed, 3).
        g.setStroke(new BasicStroke(Math.max(2.0f, r / 18.0f),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = -3; i <= 3; i++) {
            int offset = i * Math.max(7, r / 5);
            g.setColor(palette[Math.floorMod(i + seed, palette.length)]);
            g.drawLine(cx - r + offset / 3, cy + r, cx + r + offset / 3, cy - r);
        }
    }

    private static Color rgba(Color base, int alpha) {
        return new Color(base.getRed(), base.getGreen(), base.getBlue(),
                Math.max(0, Math.min(255, alpha)));
    }
}
