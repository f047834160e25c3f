/*
 * Paints decorative backgrounds for a board view: a circuit pattern anchored to world coordinates
 * behind everything, starter regions filled with a pattern chosen by shape kind, and module
 * outlines with four edge terminals. Each public method returns early on null or empty input and
 * restores the stroke it found, plus the clip wherever it clips. Paint and color are left changed.
 * The background maps the clip rectangle into world space through Projection and walks a fixed
 * world lattice, so its pattern stays attached to the world while the view pans or zooms. Scale
 * arguments multiply every size, and each size has a floor so small scales stay visible.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

final class PassiveBoardBackdropRenderer {
    private PassiveBoardBackdropRenderer() {
    }

    /**
     * The base color is filled before the clip is saved and narrowed, so the whole clip area is
     * covered even where no grid node lands.
     */
    static void drawBoard(Graphics2D graphics, Rectangle clip, Projection projection) {
        if (graphics == null || clip == null || projection == null || clip.isEmpty()) {
            return;
        }
        graphics.setColor(new Color(18, 26, 36));
        graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
        Shape previousClip = graphics.getClip();
        Stroke previousStroke = graphics.getStroke();
        // Intersects with the current clip rather than replacing it, so overscanned grid pieces
        // outside the requested rectangle are not painted. The previous clip is put back at the
        // end.
        graphics.clip(clip);
        drawCircuitSubstrate(graphics, clip, projection, projection.zoom());
        graphics.setStroke(previousStroke);
        graphics.setClip(previousClip);
    }

    /**
     * Any kind other than "circle" or "triangle", including null, gets the square pattern, because
     * equals is called on the literal.
     */
    static void drawStarterRegion(Graphics2D graphics, Shape shape, Rectangle bounds, String kind, Color accent, Color base, double drawingScale) {
        if (graphics == null || shape == null || bounds == null || bounds.isEmpty()) {
            return;
        }
        Shape previousClip = graphics.getClip();
        Stroke previousStroke = graphics.getStroke();
        graphics.setPaint(new GradientPaint(bounds.x, bounds.y, withAlpha(base, 48), bounds.x + bounds.width, bounds.y + bounds.height, withAlpha(accent, 20)));
        graphics.fill(shape);
        // Patterns are clipped to the region shape, and the clip is restored before the outlines
        // so the wide stroke can spread on both sides of the edge.
        graphics.clip(shape);
        drawMembraneCells(graphics, bounds, accent, drawingScale);
        if ("circle".equals(kind)) {
            drawCircleCircuit(graphics, bounds, accent, drawingScale);
        } else if ("triangle".equals(kind)) {
            drawTriangleCircuit(graphics, bounds, accent, drawingScale);
        } else {
            drawSquareCircuit(graphics, bounds, accent, drawingScale);
        }
        graphics.setClip(previousClip);
        // Two-pass outline: a wide dark stroke, then a thin accent stroke over it. At scale 0.25,
        // 9*0.25 is 2.25, so the floor of 3.0 applies.
        graphics.setStroke(new BasicStroke(Math.max(3.0f, (float) (9 * drawingScale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(1, 4, 8, 150));
        graphics.draw(shape);
        graphics.setStroke(new BasicStroke(Math.max(1.4f, (float) (3.2 * drawingScale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(withAlpha(accent, 132));
        graphics.draw(shape);
        graphics.setStroke(previousStroke);
    }

    static void drawModuleBoundary(Graphics2D graphics, Rectangle bounds, String kind, Color accent, boolean active, double drawingScale) {
        if (graphics == null || bounds == null || bounds.isEmpty() || accent == null) {
            return;
        }
        Stroke previousStroke = graphics.getStroke();
        // Active modules get brighter, opaque gradient ends. For accent (200,100,50) with
        // multiplier 0.35 and base 28, the start color is (98,63,46), since 17.5 rounds to 18.
        graphics.setPaint(new GradientPaint(bounds.x, bounds.y, opaqueModuleColor(accent, active ? 0.35 : 0.28, active ? 28 : 24), bounds.x + bounds.width, bounds.y + bounds.height, opaqueModuleColor(accent, active ? 0.22 : 0.16, active ? 20 : 18)));
        PassiveModuleShapeRenderer.fill(graphics, bounds, kind);
        // At scale 1 the inset is 18 px. inset() limits it further to a third of the smaller side.
        Rectangle inner = inset(bounds, Math.max(8, (int) Math.round(18 * drawingScale)));
        graphics.setColor(withAlpha(accent, active ? 24 : 14));
        PassiveModuleShapeRenderer.draw(graphics, inner, kind);
        graphics.setStroke(new BasicStroke(Math.max(3.0f, (float) (7 * drawingScale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(1, 3, 7, 152));
        PassiveModuleShapeRenderer.draw(graphics, bounds, kind);
        graphics.setStroke(new BasicStroke(Math.max(1.0f, (float) (1.7 * drawingScale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(withAlpha(accent, active ? 154 : 72));
        PassiveModuleShapeRenderer.draw(graphics, bounds, kind);
        // Terminals are drawn after both outlines so their leads sit on top. The faint inner
        // outline follows with its own thin stroke.
        drawModuleTerminals(graphics, bounds, accent, active, drawingScale);
        graphics.setStroke(new BasicStroke(Math.max(0.7f, (float) (1.1 * drawingScale))));
        graphics.setColor(withAlpha(accent, active ? 58 : 30));
        PassiveModuleShapeRenderer.draw(graphics, inner, kind);
        graphics.setStroke(previousStroke);
    }

    /**
     * Draws a staggered grid of rounded cells extending one spacing beyond the bounds on every
     * side, so the clipped edges are always covered.
     */
    private static void drawMembraneCells(Graphics2D graphics, Rectangle bounds, Color accent, double drawingScale) {
        int spacingX = Math.max(24, (int) Math.round(148 * drawingScale));
        int spacingY = Math.max(18, (int) Math.round(112 * drawingScale));
        int cellW = Math.max(18, (int) Math.round(92 * drawingScale));
        int cellH = Math.max(12, (int) Math.round(58 * drawingScale));
        graphics.setStroke(new BasicStroke(Math.max(0.6f, (float) (1.15 * drawingScale))));
        for (int y = bounds.y - spacingY; y < bounds.y + bounds.height + spacingY; y += spacingY) {
            for (int x = bounds.x - spacingX; x < bounds.x + bounds.width + spacingX; x += spacingX) {
                // Odd rows shift by half the spacing. At scale 1 that is 74 px.
                int offset = ((y / spacingY) & 1) == 0 ? 0 : spacingX / 2;
                graphics.setColor(withAlpha(accent, 20));
                graphics.drawRoundRect(x + offset, y, cellW, cellH, Math.max(6, cellH / 2), Math.max(6, cellH / 2));
            }
        }
    }

    /**
     * Works in world units with a 320 by 260 pitch and a 180 unit overscan, so traces and
     * components anchored just off-screen still reach into view.
     */
    private static void drawCircuitSubstrate(Graphics2D graphics, Rectangle clip, Projection projection, double zoom) {
        int pitchX = 320;
        int pitchY = 260;
        int overscan = 180;
        // Snapping the start down to a pitch multiple keeps nodes on the same world lattice
        // whatever the clip. worldX 100 gives -80, which floors to -320.
        int minWorldX = floorToStep(projection.worldX(clip.x) - overscan, pitchX);
        int maxWorldX = projection.worldX(clip.x + clip.width) + overscan;
        int minWorldY = floorToStep(projection.worldY(clip.y) - overscan, pitchY);
        int maxWorldY = projection.worldY(clip.y + clip.height) + overscan;
        int nodeRadius = Math.max(2, (int) Math.round(5.0 * zoom));
        graphics.setStroke(new BasicStroke(Math.max(0.65f, (float) (1.25 * zoom)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int wy = minWorldY; wy <= maxWorldY; wy += pitchY) {
            for (int wx = minWorldX; wx <= maxWorldX; wx += pitchX) {
                int gy = Math.floorDiv(wy, pitchY);
                int gx = Math.floorDiv(wx, pitchX);
                // Offsets derived from the grid cell, so each node keeps the same jitter across repaints.
                int jitterX = Math.floorMod(gy * 97, 96) - 48;
                int jitterY = Math.floorMod(gx * 71, 72) - 36;
                int sx = projection.screenX(wx + jitterX);
                int sy = projection.screenY(wy + jitterY);
                // The right end is the neighbor node's jittered position. It shares this row's X
                // jitter, and its Y jitter uses gx + 1, so each trace ends exactly on the next
                // node.
                int rx = projection.screenX(wx + pitchX + jitterX);
                int ry = projection.screenY(wy + Math.floorMod((gx + 1) * 71, 72) - 36);
                // The elbow sits at 2/5, 3/5 or 4/5 of the way across. With sx 0, rx 100 and
                // (gx+gy) mod 3 = 1, it is 100*3/5 = 60.
                int via = sx + (rx - sx) * (2 + Math.floorMod(gx + gy, 3)) / 5;
                Path2D.Double trace = new Path2D.Double();
                trace.moveTo(sx, sy);
                trace.lineTo(via, sy);
                trace.lineTo(via, ry);
                trace.lineTo(rx, ry);
                graphics.setColor(new Color(89, 139, 164, 31));
                graphics.draw(trace);
                graphics.setColor(new Color(104, 206, 196, 42));
                graphics.drawOval(sx - nodeRadius, sy - nodeRadius, nodeRadius * 2, nodeRadius * 2);
                // Since 7*gy is always a multiple of 7, this reduces to 13*gx mod 7 == 0, which
                // holds when gx is a multiple of 7.
                if (Math.floorMod(gx * 13 + gy * 7, 7) == 0) {
                    drawCircuitComponent(graphics, sx, sy, zoom);
                }
            }
        }
    }

    /**
     * Centers a dark rounded chip on (x, y) with pin leads above and below, drawn in the outline
     * color set just before.
     */
    private static void drawCircuitComponent(Graphics2D graphics, int x, int y, double drawingScale) {
        int width = Math.max(8, (int) Math.round(38 * drawingScale));
        int height = Math.max(6, (int) Math.round(22 * drawingScale));
        int leadLength = Math.max(2, (int) Math.round(7 * drawingScale));
        int left = x - width / 2;
        int top = y - height / 2;
        graphics.setColor(new Color(6, 12, 19, 168));
        graphics.fillRoundRect(left, top, width, height, Math.max(3, height / 4), Math.max(3, height / 4));
        graphics.setColor(new Color(118, 165, 186, 46));
        graphics.drawRoundRect(left, top, width, height, Math.max(3, height / 4), Math.max(3, height / 4));
        // At scale 1, width 38 gives a step of 9, so pins sit at left+9, 18, 27 and 36: four
        // pairs.
        int leadStep = Math.max(3, width / 4);
        for (int pinX = left + leadStep; pinX < left + width; pinX += leadStep) {
            graphics.drawLine(pinX, top - leadLength, pinX, top);
            graphics.drawLine(pinX, top + height, pinX, top + height + leadLength);
        }
    }

    /**
     * floorDiv rounds toward negative infinity, so -80 with step 320 gives -320, whereas plain
     * division would give 0.
     */
    private static int floorToStep(int value, int step) {
        return Math.floorDiv(value, step) * step;
    }

    /**
     * Builds a fully opaque color, with each channel at base plus the scaled accent channel,
     * capped at 255.
     */
    private static Color opaqueModuleColor(Color accent, double multiplier, int base) {
        return new Color(
                Math.min(255, base + (int) Math.round(accent.getRed() * multiplier)),
                Math.min(255, base + (int) Math.round(accent.getGreen() * multiplier)),
                Math.min(255, base + (int) Math.round(accent.getBlue() * multiplier))
        );
    }

    /**
     * Draws one stepped horizontal trace per spacing band, each with a jog down by a third of the
     * spacing.
     */
    private static void drawSquareCircuit(Graphics2D graphics, Rectangle bounds, Color accent, double drawingScale) {
        graphics.setStroke(new BasicStroke(Math.max(0.8f, (float) (1.8 * drawingScale)), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        int spacing = Math.max(18, (int) Math.round(126 * drawingScale));
        for (int row = bounds.y + spacing; row < bounds.y + bounds.height; row += spacing) {
            // The shift varies the bend point by row. For width 300 and row 126, 2142 mod 100 is
            // 42, so the bend lands at x+114. The max(1, ...) guard keeps the modulus nonzero when
            // the width is under 3.
            int shift = Math.floorMod(row * 17, Math.max(1, bounds.width / 3));
            Path2D.Double trace = new Path2D.Double();
            trace.moveTo(bounds.x, row);
            trace.lineTo(bounds.x + bounds.width / 3 + shift / 3, row);
            trace.lineTo(bounds.x + bounds.width / 3 + shift / 3, row + spacing / 3.0);
            trace.lineTo(bounds.x + bounds.width, row + spacing / 3.0);
            graphics.setColor(withAlpha(accent, 34));
            graphics.draw(trace);
        }
    }

    /**
     * Seven line pairs run from points on levels at i/8 of the height, spread wider further down,
     * and all meet at the center. Alpha rises from 29 to 41.
     */
    private static void drawTriangleCircuit(Graphics2D graphics, Rectangle bounds, Color accent, double drawingScale) {
        int cx = bounds.x + bounds.width / 2;
        int cy = bounds.y + bounds.height / 2;
        graphics.setStroke(new BasicStroke(Math.max(0.8f, (float) (1.7 * drawingScale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 1; i <= 7; i++) {
            double ratio = i / 8.0;
            int y = (int) Math.round(bounds.y + bounds.height * ratio);
            int spread = (int) Math.round(bounds.width * ratio * 0.46);
            graphics.setColor(withAlpha(accent, 27 + i * 2));
            graphics.drawLine(cx - spread, y, cx, cy);
            graphics.drawLine(cx + spread, y, cx, cy);
        }
    }

    /**
     * Six 218 degree arcs at 2/8 through 7/8 of the radius. Each starts ring*31 degrees further
     * round, so the gaps rotate.
     */
    private static void drawCircleCircuit(Graphics2D graphics, Rectangle bounds, Color accent, double drawingScale) {
        int cx = bounds.x + bounds.width / 2;
        int cy = bounds.y + bounds.height / 2;
        int maxRadius = Math.min(bounds.width, bounds.height) / 2;
        graphics.setStroke(new BasicStroke(Math.max(0.8f, (float) (1.7 * drawingScale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int ring = 2; ring <= 7; ring++) {
            int radius = maxRadius * ring / 8;
            graphics.setColor(withAlpha(accent, 24 + ring * 2));
            graphics.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, ring * 31, 218);
        }
        // Twelve spokes at 30 degree steps, from a quarter of the radius out to 5/8, 6/8 or 7/8 in
        // turn. They reuse the last ring color, alpha 38.
        for (int spoke = 0; spoke < 12; spoke++) {
            double angle = spoke * Math.PI / 6.0;
            int inner = maxRadius / 4;
            int outer = maxRadius * (5 + (spoke % 3)) / 8;
            graphics.drawLine(cx + (int) (Math.cos(angle) * inner), cy + (int) (Math.sin(angle) * inner),
                    cx + (int) (Math.cos(angle) * outer), cy + (int) (Math.sin(angle) * outer));
        }
    }

    private static void drawModuleTerminals(Graphics2D graphics, Rectangle bounds, Color accent, boolean active, double drawingScale) {
        int length = Math.max(5, (int) Math.round(18 * drawingScale));
        int radius = Math.max(2, (int) Math.round(4 * drawingScale));
        // Each entry holds the anchor x and y on an edge midpoint (top, right, bottom, left), then
        // the unit direction pointing outward.
        int[][] terminals = {
                {bounds.x + bounds.width / 2, bounds.y, 0, -1},
                {bounds.x + bounds.width, bounds.y + bounds.height / 2, 1, 0},
                {bounds.x + bounds.width / 2, bounds.y + bounds.height, 0, 1},
                {bounds.x, bounds.y + bounds.height / 2, -1, 0}
        };
        graphics.setStroke(new BasicStroke(Math.max(1.0f, (float) (1.6 * drawingScale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int[] terminal : terminals) {
            int ex = terminal[0] + terminal[2] * length;
            int ey = terminal[1] + terminal[3] * length;
            graphics.setColor(withAlpha(accent, active ? 172 : 88));
            graphics.drawLine(terminal[0], terminal[1], ex, ey);
            graphics.fill(new Ellipse2D.Double(ex - radius, ey - radius, radius * 2.0, radius * 2.0));
        }
    }

    /**
     * Caps the inset at a third of the smaller side and keeps at least 1 px, so the inner
     * rectangle never inverts. For 40 by 30 with inset 18, safe is 10, giving 20 by 10.
     */
    private static Rectangle inset(Rectangle bounds, int inset) {
        int safe = Math.min(inset, Math.max(0, Math.min(bounds.width, bounds.height) / 3));
        return new Rectangle(bounds.x + safe, bounds.y + safe, Math.max(1, bounds.width - safe * 2), Math.max(1, bounds.height - safe * 2));
    }

    /**
     * Clamps alpha into 0..255, so computed alphas can be passed without Color rejecting them.
     */
    private static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Maps integer coordinates between world and screen space. drawBoard uses the world methods
     * for clip edges, the screen methods for placement, and zoom for sizes.
     */
    interface Projection {
        int screenX(int worldX);

        int screenY(int worldY);

        int worldX(int screenX);

        int worldY(int screenY);

        double zoom();
    }
}
