/*
 * Paints one tile of a surface stain of the given kind into a size-by-size area of the graphics
 * context. drawMaterial unions three ellipses, adds edge and corner rectangles chosen by mask
 * bits, and fills the result with an alpha that grows with intensity. On a child graphics it then
 * strokes the outline, except along connected edges, and adds kind-specific detail clipped to the
 * stain. detailNoise turns phase, index and a salt into repeatable positions, so equal inputs
 * always paint the same tile.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

final class PigmentPuddleRenderer {

    private PigmentPuddleRenderer() {
    }

    static void draw(
            Graphics2D g,
            int size,
            int mask,
            int intensity,
            Color color,
            int phase
    ) {
        drawMaterial(g, size, mask, intensity, color, phase, WorldSurfaceRuntime.Kind.PIGMENT);
    }

    static void drawMaterial(
            Graphics2D g,
            int size,
            int mask,
            int intensity,
            Color color,
            int phase,
            WorldSurfaceRuntime.Kind kind
    ) {
        boolean solvent = kind == WorldSurfaceRuntime.Kind.SOLVENT;
        boolean resin = kind == WorldSurfaceRuntime.Kind.RESIN;
        // Edge bands are inset by this margin; at size 32 a pigment tile gets margin 5.76 and
        // innerSize 20.48, a solvent tile 7.68 and 16.64.
        double margin = size * (solvent ? 0.24 : resin ? 0.15 : 0.18);
        double innerSize = size - margin * 2.0;
        Area stain = new Area(new Ellipse2D.Double(size * 0.08, size * 0.11, size * 0.84, size * 0.80));
        // For non-negative phase, odd phases shift the second ellipse right and the third up by 8%
        // of size, so the outline alternates between two shapes.
        double splash = phase % 2 * size * 0.08;
        stain.add(new Area(new Ellipse2D.Double(size * 0.18 + splash, size * 0.12, size * 0.48, size * 0.57)));
        stain.add(new Area(new Ellipse2D.Double(size * 0.34, size * 0.36 - splash, size * 0.50, size * 0.52)));

        // Low bits extend the stain toward the top, right, bottom and left edges;
        // high bits together with both adjacent edge bits fill the matching corner.
        if ((mask & 1) != 0) {
            // The band starts at -2 and runs 2 past the border, so the fill overshoots the tile
            // edge rather than ending on it.
            stain.add(new Area(new Rectangle2D.Double(margin, -2, innerSize, size * 0.52 + 2)));
        }
        if ((mask & 2) != 0) {
            stain.add(new Area(new Rectangle2D.Double(size * 0.48, margin, size * 0.52 + 2, innerSize)));
        }
        if ((mask & 4) != 0) {
            stain.add(new Area(new Rectangle2D.Double(margin, size * 0.48, innerSize, size * 0.52 + 2)));
        }
        if ((mask & 8) != 0) {
            stain.add(new Area(new Rectangle2D.Double(-2, margin, size * 0.52 + 2, innerSize)));
        }
        // Example: mask 0x13 holds 0x10, top (1) and right (2), so the top-right quadrant fills;
        // 0x10 with only the top bit adds nothing.
        if ((mask & 0x13) == 0x13) {
            stain.add(new Area(new Rectangle2D.Double(size * 0.48, -2, size * 0.52 + 2, size * 0.52 + 2)));
        }
        if ((mask & 0x26) == 0x26) {
            stain.add(new Area(new Rectangle2D.Double(size * 0.48, size * 0.48, size * 0.52 + 2, size * 0.52 + 2)));
        }
        if ((mask & 0x4c) == 0x4c) {
            stain.add(new Area(new Rectangle2D.Double(-2, size * 0.48, size * 0.52 + 2, size * 0.52 + 2)));
        }
        if ((mask & 0x89) == 0x89) {
            stain.add(new Area(new Rectangle2D.Double(-2, -2, size * 0.52 + 2, size * 0.52 + 2)));
        }

        // Pigment at intensity 3 fills with alpha 60 + 3 * 15 = 105.
        int base = solvent ? 8 : resin ? 22 : 60;
        int step = solvent ? 3 : resin ? 5 : 15;
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), base + intensity * step));
        g.fill(stain);

        // Clip, stroke, rotation and color are set on a copy so the caller's g keeps its state;
        // finally disposes it even if painting throws.
        Graphics2D detail = (Graphics2D) g.create();
        try {
            // Cutting a 2-pixel strip off each masked edge hides the outline where the stain
            // continues into the next tile.
            Area openEdges = new Area(new Rectangle(0, 0, size, size));
            if ((mask & 1) != 0) {
                openEdges.subtract(new Area(new Rectangle2D.Double(0, 0, size, 2)));
            }
            if ((mask & 2) != 0) {
                openEdges.subtract(new Area(new Rectangle2D.Double(size - 2, 0, 2, size)));
            }
            if ((mask & 4) != 0) {
                openEdges.subtract(new Area(new Rectangle2D.Double(0, size - 2, size, 2)));
            }
            if ((mask & 8) != 0) {
                openEdges.subtract(new Area(new Rectangle2D.Double(0, 0, 2, size)));
            }
            detail.clip(openEdges);
            detail.setStroke(new BasicStroke(resin ? 2.0f : 1.1f));
            // Color throws on alpha above 255, so with this outline alpha pigment intensity must
            // stay at or below 12 (100 + 144) and resin at or below 10.
            detail.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (solvent ? 90 : resin ? 125 : 100) + intensity * 12));
            detail.draw(stain);
            // Intersects the existing clip, so detail stays inside both the stain and the
            // open-edge region.
            detail.clip(stain);
            // Only the pigment arc uses this color and the 1.1 stroke; solvent and resin set their
            // own colors.
            detail.setColor(new Color(235, 248, 255, 35));
            if (solvent) {
                // Both are zero at phase 1.5 and flip sign around it: phase 0 gives bend -0.0675
                // and a -0.21 radian turn about the center, phase 3 the opposite.
                double bend = (phase - 1.5) * 0.045;
                detail.rotate((phase - 1.5) * 0.14, size * 0.50, size * 0.50);
                detail.setColor(new Color(225, 250, 255, 175));
                detail.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                detail.draw(new CubicCurve2D.Double(
                        size * 0.22, size * 0.43,
                        size * 0.35, size * (0.25 + bend),
                        size * 0.56, size * (0.31 - bend),
                        size * (0.69 + phase * 0.025), size * 0.27
                ));
                detail.setColor(new Color(165, 225, 245, 125));
                detail.draw(new CubicCurve2D.Double(
                        size * (0.26 + phase * 0.025), size * 0.63,
                        size * 0.43, size * (0.48 - bend),
                        size * 0.62, size * (0.57 + bend),
                        size * 0.77, size * 0.47
                ));
            } else if (resin) {
                // Specks alternate light and dark, x spanning 12%..84% of size and diameter
                // 1.8%..3.6%, fixed per phase.
                for (int index = 0; index < 22; index++) {
                    double x = size * (0.12 + detailNoise(phase, index, 71) * 0.72);
                    double y = size * (0.14 + detailNoise(phase, index, 83) * 0.70);
                    double diameter = size * (0.018 + detailNoise(phase, index, 97) * 0.018);
                    detail.setColor(index % 2 == 0
                            ? new Color(248, 199, 96, 110)
                            : new Color(60, 40, 18, 100));
                    detail.fill(new Ellipse2D.Double(x, y, diameter, diameter));
                }
                detail.setStroke(new BasicStroke(1.4f));
                // Draws 2 to 4 bubbles for non-negative phase, each a dark disc with a light arc
                // from 20 to 180 degrees on its upper edge.
                for (int index = 0; index < 2 + phase % 3; index++) {
                    double x = size * (0.22 + detailNoise(phase, index, 11) * 0.48);
                    double y = size * (0.26 + detailNoise(phase, index, 29) * 0.42);
                    double diameter = size * (0.055 + detailNoise(phase, index, 47) * 0.07);
                    detail.setColor(new Color(25, 20, 12, 90));
                    detail.fill(new Ellipse2D.Double(x, y, diameter, diameter));
                    detail.setColor(new Color(255, 231, 166, 115));
                    detail.draw(new Arc2D.Double(x, y, diameter, diameter, 20, 160, Arc2D.OPEN));
                }
            } else if ((mask & 0xf) != 0xf && phase % 2 == 0) {
                // Pigment gets one highlight arc, only on even phases and only when at least one
                // of the four edge bits is clear.
                detail.draw(new Arc2D.Double(size * (0.23 + phase * 0.015), size * 0.25, size * 0.36, size * 0.22, 30, 125, Arc2D.OPEN));
            }
        } finally {
            detail.dispose();
        }
    }

    private static double detailNoise(int a, int b, int salt) {
        // Multiplies by fixed constants, wrapping on int overflow, and xor-shifts; the low 10 bits
        // give one of 1024 steps from 0.0 to 1.0 inclusive.
        int value = (a + 1) * 73856093 ^ (b + 1) * 19349663 ^ salt * 83492791;
        value = (value ^ (value >>> 16)) * 73244475;
        value ^= value >>> 16;
        return (value & 1023) / 1023.0;
    }
}
