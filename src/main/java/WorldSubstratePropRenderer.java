/*
 * Paints one world-map prop as a vector silhouette into a caller's Graphics2D, inside the square
 * at x, y with side size. draw lays a translucent ground shadow first, then picks one painter by
 * family, and that painter builds its shape from fractions of the side. The painters share
 * helpers: mix shades the caller's fill toward white or black, gradient turns that into a diagonal
 * light-to-dark paint, and outline sets the stroke and an edge colour that lightens on hover.
 * polygon and shard supply the integer-point hexagons, squares and crystal blades. Painters change
 * the stroke and paint on g and nothing restores them.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.geom.Path2D;

/** Vector silhouettes for recurring, type-specific world-map props. */
final class WorldSubstratePropRenderer {
    /**
     * Entry point for one prop. The shadow always goes down before the silhouette, so the
     * silhouette covers it. The fill only tints each shape; the edge colours are fixed per family
     * and are lightened on hover.
     */
    void draw(
            Graphics2D g,
            int x,
            int y,
            int size,
            Color fill,
            boolean hover,
            WorldSubstratePropPlanService.Family family
    ) {
        // A null family draws nothing at all, not even the shadow.
        if (family == null) {
            return;
        }
        // The shadow's strength depends on the family's substrate property rather than on the
        // family itself.
        drawGroundShadow(g, x, y, size, family.substrate());
        switch (family) {
            case SERVICE_PLINTH -> drawServicePlinth(g, x, y, size, fill, hover);
            case BALLAST_BLOCKS -> drawBallastBlocks(g, x, y, size, fill, hover);
            case DEAD_CABLE_LOOM -> drawDeadCableLoom(g, x, y, size, fill, hover);
            case SEALED_DRUMS -> drawSealedDrums(g, x, y, size, fill, hover);
            case SURVEY_STAKES -> drawSurveyStakes(g, x, y, size, fill, hover);
            case ARMORED_RIBS -> drawArmoredRibs(g, x, y, size, fill, hover);
            case HEAT_SINK_BANK -> drawHeatSinkBank(g, x, y, size, fill, hover);
            case PRESSURE_HOUSING -> drawPressureHousing(g, x, y, size, fill, hover);
            case RIVETED_BRACE -> drawRivetedBrace(g, x, y, size, fill, hover);
            case CONDUIT_TRENCH -> drawConduitTrench(g, x, y, size, fill, hover);
            case HONEYCOMB_MANIFOLD -> drawHoneycombManifold(g, x, y, size, fill, hover);
            case VENT_CHIMNEYS -> drawVentChimneys(g, x, y, size, fill, hover);
            case SINTERED_FOAM -> drawSinteredFoam(g, x, y, size, fill, hover);
            case FILTER_STACK -> drawFilterStack(g, x, y, size, fill, hover);
            case MINERAL_LATTICE -> drawMineralLattice(g, x, y, size, fill, hover);
            case PUSTULE_COLONY -> drawPustuleColony(g, x, y, size, fill, hover);
            case MYCELIAL_FAN -> drawMycelialFan(g, x, y, size, fill, hover);
            case FRUITING_STALKS -> drawFruitingStalks(g, x, y, size, fill, hover);
            case SHED_MEMBRANE -> drawShedMembrane(g, x, y, size, fill, hover);
            case VASCULAR_RESIDUE -> drawVascularResidue(g, x, y, size, fill, hover);
            case GEODE_FAN -> drawGeodeFan(g, x, y, size, fill, hover);
            case SHARD_ROSETTE -> drawShardRosette(g, x, y, size, fill, hover);
            case RESONATOR_CAGE -> drawResonatorCage(g, x, y, size, fill, hover);
            case CLEAVAGE_DEBRIS -> drawCleavageDebris(g, x, y, size, fill, hover);
            case MACHINE_PRISM -> drawMachinePrism(g, x, y, size, fill, hover);
            // Any family without a case above gets only the ground shadow.
            default -> {
            }
        }
    }

    /**
     * A rounded body spans s/8 to 7/8 across and s/4 to 3/4 down, with an inner panel and a rule
     * below it. With s = 48 the body is 36 by 24 at offset (6, 12), and the rule sits 32 down.
     */
    private void drawServicePlinth(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        g.setPaint(gradient(fill, x, y, s, 0.20, 0.44));
        g.fillRoundRect(x + s / 8, y + s / 4, s * 3 / 4, s / 2, 6, 6);
        outline(g, new Color(169, 184, 194), hover, 2f);
        g.drawRoundRect(x + s / 8, y + s / 4, s * 3 / 4, s / 2, 6, 6);
        g.drawRect(x + s / 3, y + s / 3, s / 3, s / 5);
        g.drawLine(x + s / 4, y + s * 2 / 3, x + s * 3 / 4, y + s * 2 / 3);
    }

    /**
     * Draws three stacked blocks, each 2s/5 wide and two thirds as tall. Block 1 sits high on the
     * right and is lightened; blocks 0 and 2 sit low on the left and are darkened. With s = 40 the
     * blocks are 16 by 10 at offsets (3, 13), (20, 5) and (5, 20).
     */
    private void drawBallastBlocks(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int block = s * 2 / 5;
        for (int i = 0; i < 3; i++) {
            int bx = x + (i == 1 ? s / 2 : (i == 2 ? s / 8 : s / 12));
            int by = y + (i == 1 ? s / 7 : (i == 2 ? s / 2 : s / 3));
            g.setColor(mix(fill, i == 1 ? Color.WHITE : Color.BLACK, i == 1 ? 0.14 : 0.22));
            g.fillRect(bx, by, block, block * 2 / 3);
            // The outline is set again on every pass because the next block's setColor replaces
            // the edge colour.
            outline(g, new Color(145, 157, 165), hover, 1.5f);
            g.drawRect(bx, by, block, block * 2 / 3);
        }
    }

    private void drawDeadCableLoom(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        // The stroke is never thinner than 3 px and otherwise scales as s/10.
        g.setStroke(new BasicStroke(Math.max(3f, s / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 4; i++) {
            Path2D cable = new Path2D.Double();
            // Cable i starts on the left at (i+2)/7 of the height and ends on the right at
            // (5-i)/7, so cables 0 and 3 swap ends. Even cables put their control points at the
            // top and bottom edges and bend into an S. Odd cables put both control points at
            // mid-height and stay nearly straight.
            cable.moveTo(x + 3, y + s * (i + 2) / 7.0);
            cable.curveTo(x + s / 3.0, y + ((i & 1) * s / 2.0), x + s * 2 / 3.0, y + s - ((i & 1) * s / 2.0), x + s - 3, y + s * (5 - i) / 7.0);
            g.setColor(mix(fill, i % 2 == 0 ? Color.BLACK : Color.WHITE, i % 2 == 0 ? 0.42 : 0.13));
            g.draw(cable);
        }
        // A small 6 by 12 clamp sits at the centre and is far more opaque while hovered.
        g.setColor(new Color(188, 196, 190, hover ? 210 : 118));
        g.fillRect(x + s / 2 - 3, y + s / 2 - 6, 6, 12);
    }

    /**
     * The drum width is s/3, and the left edges step by (s-w)/2, so the drums sit flush left,
     * centred and flush right. With s = 36 that is w = 12 at offsets 0, 12 and 24. The middle drum
     * drops by s/7.
     */
    private void drawSealedDrums(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int w = s / 3;
        for (int i = 0; i < 3; i++) {
            int dx = x + i * (s - w) / 2;
            int dy = y + (i & 1) * s / 7;
            // The gradient runs horizontally across one drum so each drum is shaded as a cylinder;
            // the body starts s/6 down so the oval lid sits on its top edge.
            g.setPaint(new GradientPaint(dx, dy, mix(fill, Color.WHITE, 0.20), dx + w, dy, mix(fill, Color.BLACK, 0.36)));
            g.fillRoundRect(dx, dy + s / 6, w, s * 2 / 3, w / 2, w / 2);
            outline(g, new Color(176, 184, 178), hover, 1.4f);
            g.drawOval(dx, dy + s / 6, w, s / 6);
            g.drawLine(dx + 2, dy + s / 2, dx + w - 2, dy + s / 2);
        }
    }

    /**
     * Draws a tripod of three legs from one apex at top + s/5 down to the bottom edge. A marker
     * board sits above it, and the board brightens strongly on hover.
     */
    private void drawSurveyStakes(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int cx = x + s / 2;
        int top = y + s / 8;
        g.setStroke(new BasicStroke(Math.max(2f, s / 14f), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(mix(fill, Color.BLACK, 0.38));
        g.drawLine(cx, top + s / 5, x + s / 5, y + s - 4);
        g.drawLine(cx, top + s / 5, x + s * 4 / 5, y + s - 4);
        g.drawLine(cx, top + s / 5, cx, y + s - 2);
        g.setColor(mix(fill, Color.WHITE, hover ? 0.55 : 0.24));
        g.fillRect(cx - s / 5, top, s * 2 / 5, s / 4);
        g.setColor(new Color(8, 13, 17, 190));
        // The dark hole is centred at top + s/8, which is half the board's height of s/4.
        g.fillOval(cx - 3, top + s / 8 - 3, 6, 6);
    }

    /**
     * Draws four upper arcs (start 15°, extent 150°). Each arc is s/6 narrower than the last and
     * shifted by half that amount, so all stay horizontally centred. With s = 48 the widths are
     * 48, 40, 32 and 24.
     */
    private void drawArmoredRibs(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        g.setStroke(new BasicStroke(Math.max(3f, s / 11f), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        for (int i = 0; i < 4; i++) {
            int inset = i * s / 6;
            g.setColor(mix(fill, Color.BLACK, 0.32));
            g.drawArc(x + inset / 2, y + s / 7 + inset / 4, s - inset, s * 2 / 3, 15, 150);
        }
        outline(g, new Color(197, 224, 230), hover, 1.4f);
        g.drawLine(x + s / 8, y + s * 4 / 5, x + s * 7 / 8, y + s * 4 / 5);
    }

    /**
     * Draws a dark base plate under six vertical fins.
     */
    private void drawHeatSinkBank(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        g.setColor(mix(fill, Color.BLACK, 0.38));
        g.fillRoundRect(x + s / 10, y + s * 2 / 3, s * 4 / 5, s / 5, 4, 4);
        int fins = 6;
        for (int i = 0; i < fins; i++) {
            // The expression is evaluated left to right in integer arithmetic. With s = 40 that
            // gives i*120/4/5 = 6i, so the fin centres sit at offsets 5, 11, 17, 23, 29 and 35.
            int fx = x + s / 8 + i * s * 3 / 4 / (fins - 1);
            g.setPaint(new GradientPaint(fx, y + s / 7, mix(fill, Color.WHITE, 0.25), fx, y + s * 3 / 4, mix(fill, Color.BLACK, 0.30)));
            // Odd fins start 3 px lower and are 3 px shorter, so every fin ends at the same bottom
            // line. The vertical gradient lightens the tops.
            g.fillRect(fx - 2, y + s / 7 + (i & 1) * 3, 5, s * 3 / 5 - ((i & 1) * 3));
        }
        outline(g, new Color(185, 222, 236), hover, 1.2f);
        g.drawRect(x + s / 10, y + s * 2 / 3, s * 4 / 5, s / 5);
    }

    /**
     * The rounded housing has corner arcs of s/3. Two seams at s/3 and 2s/3 run its full height
     * from s/5 to 4s/5.
     */
    private void drawPressureHousing(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        g.setPaint(gradient(fill, x, y, s, 0.24, 0.42));
        g.fillRoundRect(x + s / 7, y + s / 5, s * 5 / 7, s * 3 / 5, s / 3, s / 3);
        outline(g, new Color(195, 224, 232), hover, 1.8f);
        g.drawRoundRect(x + s / 7, y + s / 5, s * 5 / 7, s * 3 / 5, s / 3, s / 3);
        g.drawLine(x + s / 3, y + s / 5, x + s / 3, y + s * 4 / 5);
        g.drawLine(x + s * 2 / 3, y + s / 5, x + s * 2 / 3, y + s * 4 / 5);
        // The centre bolt is filled with the outline colour, because outline has just replaced the
        // paint.
        g.fillOval(x + s / 2 - 3, y + s / 2 - 3, 6, 6);
    }

    /**
     * Draws a thick X inset 6 px from the corners, with a stroke of at least 5 px. Five 5 px
     * rivets sit 7 px in from each corner and at the centre, and they are more opaque on hover.
     */
    private void drawRivetedBrace(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        g.setStroke(new BasicStroke(Math.max(5f, s / 7f), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(mix(fill, Color.BLACK, 0.30));
        g.drawLine(x + 6, y + 6, x + s - 6, y + s - 6);
        g.drawLine(x + s - 6, y + 6, x + 6, y + s - 6);
        g.setColor(new Color(224, 231, 211, hover ? 224 : 142));
        for (int[] bolt : new int[][]{{7, 7}, {s - 7, 7}, {7, s - 7}, {s - 7, s - 7}, {s / 2, s / 2}}) {
            g.fillOval(x + bolt[0] - 2, y + bolt[1] - 2, 5, 5);
        }
    }

    /**
     * Draws a near-black pit that holds three pipes at s/3 plus i·s/7; the middle pipe is
     * lightened and the outer two are darkened. The rim is stroked last so it lies over the pipe
     * ends.
     */
    private void drawConduitTrench(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        g.setColor(new Color(2, 7, 10, 196));
        g.fillRoundRect(x + s / 9, y + s / 4, s * 7 / 9, s / 2, 7, 7);
        for (int i = 0; i < 3; i++) {
            int yy = y + s / 3 + i * s / 7;
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(mix(fill, i == 1 ? Color.WHITE : Color.BLACK, 0.20));
            g.drawLine(x + s / 6, yy, x + s * 5 / 6, yy);
        }
        outline(g, new Color(176, 213, 225), hover, 1.2f);
        g.drawRoundRect(x + s / 9, y + s / 4, s * 7 / 9, s / 2, 7, 7);
    }

    /**
     * With rotation π/6, the first vertex lies at 30° and one lands at 90°, which points straight
     * down on screen, so the hexagon has points at top and bottom.
     */
    private void drawHoneycombManifold(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        Polygon outer = polygon(x + s / 2.0, y + s / 2.0, s * 0.45, 6, Math.PI / 6.0);
        g.setPaint(gradient(fill, x, y, s, 0.18, 0.38));
        g.fill(outer);
        outline(g, new Color(235, 190, 154), hover, 1.7f);
        g.draw(outer);
        // Five dark cells sit at the centre and on the four diagonals, at an offset of r, which is
        // never under 4. With s = 48, r = 6 and each cell's radius is about 2.9.
        int r = Math.max(4, s / 8);
        for (int[] p : new int[][]{{0, 0}, {-r, -r}, {r, -r}, {-r, r}, {r, r}}) {
            g.setColor(new Color(10, 8, 7, 174));
            g.fill(polygon(x + s / 2.0 + p[0], y + s / 2.0 + p[1], r * 0.48, 6, Math.PI / 6.0));
        }
    }

    /**
     * Draws three chimneys of width s/4 whose left edges step by 3s/8, all standing on the bottom
     * edge. With s = 40 they are 10 wide at offsets 0, 15 and 30, and 24, 32 and 20 tall.
     */
    private void drawVentChimneys(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int[] heights = {s * 3 / 5, s * 4 / 5, s / 2};
        for (int i = 0; i < 3; i++) {
            int w = s / 4;
            int cx = x + i * s * 3 / 8;
            int cy = y + s - heights[i];
            g.setPaint(new GradientPaint(cx, cy, mix(fill, Color.WHITE, 0.20), cx + w, cy, mix(fill, Color.BLACK, 0.38)));
            // The body starts w/3 below the top, so the dark mouth oval, w/2 tall, overlaps the
            // body's upper end.
            g.fillRoundRect(cx, cy + w / 3, w, heights[i] - w / 3, w / 2, w / 2);
            g.setColor(new Color(8, 7, 6, 190));
            g.fillOval(cx, cy, w, w / 2);
            outline(g, new Color(235, 192, 158), hover, 1.2f);
            g.drawOval(cx, cy, w, w / 2);
        }
    }

    /**
     * Places eight bubbles on an ellipse with radii s/4 across and s/5 down. The radii cycle
     * through s/5, s/5 + s/20 and s/5 + s/10.
     */
    private void drawSinteredFoam(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int count = 8;
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count;
            int r = s / 5 + (i % 3) * s / 20;
            // Subtracting r turns the bubble's centre into the top-left corner that fillOval
            // needs.
            int cx = x + s / 2 + (int) Math.round(Math.cos(angle) * s / 4.0) - r;
            int cy = y + s / 2 + (int) Math.round(Math.sin(angle) * s / 5.0) - r;
            g.setColor(mix(fill, i % 2 == 0 ? Color.WHITE : Color.BLACK, i % 2 == 0 ? 0.15 : 0.18));
            g.fillOval(cx, cy, r * 2, r * 2);
            g.setColor(new Color(13, 9, 7, hover ? 184 : 126));
            // A dark pore is set up and left of each bubble centre. Its size never drops below 3
            // px, and it darkens on hover.
            g.fillOval(cx + r / 2, cy + r / 2, Math.max(3, r / 2), Math.max(3, r / 2));
        }
    }

    /**
     * Draws five plates, each narrowed by s/16 per side and stepped s/8 down. Because each plate
     * is s/5 tall, every plate overlaps the one above it. The last plate is s/2 wide.
     */
    private void drawFilterStack(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        for (int i = 0; i < 5; i++) {
            int inset = i * s / 16;
            int yy = y + s / 7 + i * s / 8;
            g.setColor(mix(fill, i % 2 == 0 ? Color.WHITE : Color.BLACK, i % 2 == 0 ? 0.16 : 0.24));
            g.fillRoundRect(x + inset, yy, s - inset * 2, s / 5, s / 6, s / 6);
            outline(g, new Color(231, 185, 150), hover, 1f);
            g.drawRoundRect(x + inset, yy, s - inset * 2, s / 5, s / 6, s / 6);
        }
    }

    private void drawMineralLattice(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int cx = x + s / 2;
        int cy = y + s * 3 / 5;
        g.setStroke(new BasicStroke(Math.max(2f, s / 14f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 6; i++) {
            // The angles run from -π to 0 in steps of π/5. The six spokes therefore fan across the
            // upper half, with the first and last lying flat.
            double angle = -Math.PI + i * Math.PI / 5.0;
            int ex = cx + (int) Math.round(Math.cos(angle) * s * 0.43);
            int ey = cy + (int) Math.round(Math.sin(angle) * s * 0.43);
            g.setColor(mix(fill, i % 2 == 0 ? Color.WHITE : Color.BLACK, i % 2 == 0 ? 0.18 : 0.20));
            g.drawLine(cx, cy, ex, ey);
            g.fillOval(ex - 3, ey - 3, 7, 7);
        }
    }

    private void drawPustuleColony(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int count = 7;
        for (int i = 0; i < count; i++) {
            // Seven blobs are spread evenly around an ellipse, with the whole ring turned by 0.30
            // radians. Their radii cycle by s/28 steps up from s/6.
            double angle = i * Math.PI * 2 / count + 0.30;
            int r = s / 6 + (i % 3) * s / 28;
            int cx = x + s / 2 + (int) Math.round(Math.cos(angle) * s / 4.0) - r;
            int cy = y + s / 2 + (int) Math.round(Math.sin(angle) * s / 5.0) - r;
            // The radial gradient is centred on each blob and fades from a light core to a dark
            // rim. Its radius is kept at 1 or more because RadialGradientPaint rejects a radius
            // that is not positive.
            g.setPaint(new RadialGradientPaint(cx + r, cy + r, Math.max(1, r), new float[]{0f, 1f},
                    new Color[]{mix(fill, Color.WHITE, hover ? 0.48 : 0.28), mix(fill, Color.BLACK, 0.38)}));
            g.fillOval(cx, cy, r * 2, r * 2);
            g.setColor(new Color(226, 176, 186, hover ? 210 : 122));
            g.fillOval(cx + r - 2, cy + r - 2, 5, 5);
        }
    }

    private void drawMycelialFan(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int ox = x + s / 2;
        int oy = y + s * 4 / 5;
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 7; i++) {
            // The seven angles run from -0.9π to -0.1π, symmetric about straight up. Reach is
            // 0.48s across but 0.72s vertically, so the fan is taller than it is wide.
            double angle = -Math.PI * 0.9 + i * Math.PI * 0.8 / 6.0;
            int tx = ox + (int) Math.round(Math.cos(angle) * s * 0.48);
            int ty = oy + (int) Math.round(Math.sin(angle) * s * 0.72);
            // Each strand is a little lighter than the last, rising from 12% to about 22.8% toward
            // white. Each strand ends in a small half-arc cap.
            g.setColor(mix(fill, Color.WHITE, 0.12 + i * 0.018));
            g.drawLine(ox, oy, tx, ty);
            g.drawArc(tx - s / 8, ty - s / 12, s / 4, s / 6, 0, 180);
        }
        outline(g, new Color(190, 236, 184), hover, 1.1f);
        g.drawArc(x + 2, y + s / 8, s - 4, s * 3 / 4, 5, 170);
    }

    private void drawFruitingStalks(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        // Four stalks stand at 1/5 to 4/5 across. Each stem leans 2 px alternately left and right,
        // and stops s/10 below its cap.
        int[] heights = {s / 2, s * 3 / 4, s * 3 / 5, s * 2 / 5};
        g.setStroke(new BasicStroke(Math.max(2f, s / 15f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < heights.length; i++) {
            int sx = x + s * (i + 1) / 5;
            int top = y + s - heights[i];
            g.setColor(mix(fill, Color.BLACK, 0.18));
            g.drawLine(sx, y + s - 4, sx + (i % 2 == 0 ? -2 : 2), top + s / 10);
            g.setColor(mix(fill, Color.WHITE, hover ? 0.52 : 0.24));
            g.fillOval(sx - s / 9, top, s * 2 / 9, s / 7);
        }
    }

    private void drawShedMembrane(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        Path2D membrane = new Path2D.Double();
        // Two cubic curves leave from and return to the same point, making a closed leaf-like
        // outline. The upper curve reaches toward the top-right corner and the lower curve sweeps
        // near the bottom edge.
        membrane.moveTo(x + s / 10.0, y + s * 3 / 5.0);
        membrane.curveTo(x + s / 5.0, y, x + s * 3 / 5.0, y + s / 4.0, x + s * 9 / 10.0, y + s / 5.0);
        membrane.curveTo(x + s * 4 / 5.0, y + s * 4 / 5.0, x + s / 3.0, y + s, x + s / 10.0, y + s * 3 / 5.0);
        membrane.closePath();
        // The fill's own alpha is discarded. The membrane uses 202, or 232 while hovered.
        g.setColor(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), hover ? 232 : 202));
        g.fill(membrane);
        outline(g, new Color(185, 231, 180), hover, 1.5f);
        g.draw(membrane);
        g.drawLine(x + s / 5, y + s / 2, x + s * 4 / 5, y + s / 3);
        g.drawLine(x + s / 3, y + s * 4 / 5, x + s / 2, y + s / 3);
    }

    private void drawVascularResidue(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int cx = x + s / 2;
        int cy = y + s / 2;
        g.setStroke(new BasicStroke(Math.max(2f, s / 13f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 8; i++) {
            // Eight spokes sit 45° apart, turned by 0.17 radians. They reach 0.47s across and
            // 0.40s down, so the spread is slightly flattened.
            double angle = i * Math.PI / 4.0 + 0.17;
            int ex = cx + (int) Math.round(Math.cos(angle) * s * 0.47);
            int ey = cy + (int) Math.round(Math.sin(angle) * s * 0.40);
            g.setColor(mix(fill, i % 2 == 0 ? Color.BLACK : Color.WHITE, i % 2 == 0 ? 0.28 : 0.15));
            g.drawLine(cx, cy, ex, ey);
            g.fillOval(ex - 3, ey - 3, 7, 7);
        }
        g.setColor(mix(fill, Color.WHITE, hover ? 0.52 : 0.24));
        // The central node is drawn after the spokes so it hides their meeting point.
        g.fillOval(cx - s / 6, cy - s / 6, s / 3, s / 3);
    }

    private void drawGeodeFan(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int ox = x + s / 2;
        int oy = y + s * 4 / 5;
        for (int i = 0; i < 6; i++) {
            // Six blades fan between -0.86π and -0.14π, symmetric about straight up. Their lengths
            // cycle through 0.42s, 0.54s and 0.66s.
            double angle = -Math.PI * 0.86 + i * Math.PI * 0.72 / 5.0;
            Polygon crystal = shard(ox, oy, angle, s * (0.42 + (i % 3) * 0.12), s / 10.0);
            // The paint must be set again on every pass because outline has replaced it with a
            // plain colour.
            g.setPaint(gradient(fill, x, y, s, 0.30, 0.34));
            g.fill(crystal);
            outline(g, new Color(225, 205, 255), hover, 1.2f);
            g.draw(crystal);
        }
    }

    private void drawShardRosette(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int cx = x + s / 2;
        int cy = y + s / 2;
        int count = 9;
        for (int i = 0; i < count; i++) {
            // Nine blades alternate between 0.32s and 0.44s in length. Because nine is odd, blades
            // 8 and 0 are both long and light, and they sit side by side.
            Polygon shardPoly = shard(cx, cy, i * Math.PI * 2 / count, s * (0.32 + (i % 2) * 0.12), s / 12.0);
            g.setColor(mix(fill, i % 2 == 0 ? Color.WHITE : Color.BLACK, i % 2 == 0 ? 0.22 : 0.18));
            g.fill(shardPoly);
            outline(g, new Color(222, 201, 250), hover, 1f);
            g.draw(shardPoly);
        }
        // The hub dot takes the last outline colour.
        g.fillOval(cx - 4, cy - 4, 8, 8);
    }

    private void drawResonatorCage(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        // Draws a stroked hexagon cage around a filled inner square. The square brightens on
        // hover, and only the square and the crosshair change colour with hover, since outline is
        // not used here.
        Polygon outer = polygon(x + s / 2.0, y + s / 2.0, s * 0.46, 6, Math.PI / 6.0);
        // Four sides at rotation π/4 put the vertices on the diagonals, so the square's edges run
        // level. Its half-diagonal is 0.23s.
        Polygon inner = polygon(x + s / 2.0, y + s / 2.0, s * 0.23, 4, Math.PI / 4.0);
        g.setStroke(new BasicStroke(Math.max(2f, s / 15f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        g.setColor(mix(fill, Color.BLACK, 0.26));
        g.draw(outer);
        g.setColor(mix(fill, Color.WHITE, hover ? 0.54 : 0.30));
        g.fill(inner);
        g.drawLine(x + s / 2, y + 2, x + s / 2, y + s - 2);
        g.drawLine(x + 2, y + s / 2, x + s - 2, y + s / 2);
    }

    private void drawCleavageDebris(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        int count = 7;
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count + 0.23;
            int cx = x + s / 2 + (int) Math.round(Math.cos(angle) * s / 4.0);
            int cy = y + s / 2 + (int) Math.round(Math.sin(angle) * s / 5.0);
            // Fragments are triangles, squares and pentagons in turn (3 + i % 3 sides). Their
            // radii rise from 0.08s to 0.13s, and each is turned by its own position angle.
            Polygon fragment = polygon(cx, cy, s * (0.08 + (i % 3) * 0.025), 3 + i % 3, angle);
            g.setColor(mix(fill, i % 2 == 0 ? Color.WHITE : Color.BLACK, 0.24));
            g.fill(fragment);
            outline(g, new Color(215, 194, 244), hover, 0.9f);
            g.draw(fragment);
        }
    }

    private void drawMachinePrism(Graphics2D g, int x, int y, int s, Color fill, boolean hover) {
        g.setColor(new Color(7, 12, 16, 218));
        g.fillRoundRect(x + s / 9, y + s * 2 / 3, s * 7 / 9, s / 5, 5, 5);
        // This is an axis-aligned square with a half-diagonal of 0.34s, centred slightly above the
        // middle and above the dark base slab.
        Polygon prism = polygon(x + s / 2.0, y + s * 7 / 16.0, s * 0.34, 4, Math.PI / 4.0);
        g.setPaint(gradient(fill, x, y, s, 0.34, 0.30));
        g.fill(prism);
        outline(g, new Color(229, 212, 252), hover, 1.7f);
        g.draw(prism);
        // The loop runs only for side = -1 and 1. It gives two legs s/3 either side of centre,
        // each ending in a 6 px foot.
        for (int side = -1; side <= 1; side += 2) {
            int px = x + s / 2 + side * s / 3;
            g.drawLine(px, y + s / 2, px, y + s * 4 / 5);
            g.fillRect(px - 3, y + s * 4 / 5 - 3, 6, 6);
        }
    }

    private void drawGroundShadow(Graphics2D g, int x, int y, int s, WorldFloorSubstrate.Property property) {
        // Overgrown floors get a fainter shadow, with alpha 58 instead of 76. The ellipse fills
        // the lower quarter of the square and is at least 5 px tall.
        int alpha = property == WorldFloorSubstrate.Property.OVERGROWN ? 58 : 76;
        g.setColor(new Color(0, 0, 0, alpha));
        g.fillOval(x + s / 10, y + s * 3 / 4, s * 4 / 5, Math.max(5, s / 4));
    }

    /**
     * The gradient runs from the top-left to the bottom-right corner of the square. light and dark
     * are mix amounts, not colours. GradientPaint is acyclic here, so the end colours continue
     * past the corners.
     */
    private GradientPaint gradient(Color base, int x, int y, int s, double light, double dark) {
        return new GradientPaint(x, y, mix(base, Color.WHITE, light), x + s, y + s, mix(base, Color.BLACK, dark));
    }

    /**
     * This sets both stroke and colour, so any fill that follows it before a new setColor or
     * setPaint also uses the edge colour. Hover lightens the edge colour 42% toward white.
     */
    private void outline(Graphics2D g, Color c, boolean hover, float width) {
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(hover ? mix(c, Color.WHITE, 0.42) : c);
    }

    /**
     * The side count is raised to at least 3, and rotation is the first vertex's angle in radians.
     * Because y grows downward, increasing angles go clockwise on screen. For example, 4 sides at
     * π/4 with radius r give corners at (±r/√2, ±r/√2).
     */
    private Polygon polygon(double cx, double cy, double radius, int sides, double rotation) {
        Polygon poly = new Polygon();
        for (int i = 0; i < Math.max(3, sides); i++) {
            double angle = rotation + i * Math.PI * 2 / Math.max(3, sides);
            poly.addPoint((int) Math.round(cx + Math.cos(angle) * radius), (int) Math.round(cy + Math.sin(angle) * radius));
        }
        return poly;
    }

    /**
     * Builds a four-point kite: a tip at length along the angle, two side points at width at right
     * angles, and a short tail at 12% of length behind the centre. For example, angle 0, length 20
     * and width 4 at the origin give (20,0), (0,4), (-2,0) and (0,-4).
     */
    private Polygon shard(double cx, double cy, double angle, double length, double width) {
        Polygon poly = new Polygon();
        poly.addPoint((int) Math.round(cx + Math.cos(angle) * length), (int) Math.round(cy + Math.sin(angle) * length));
        poly.addPoint((int) Math.round(cx + Math.cos(angle + Math.PI / 2.0) * width), (int) Math.round(cy + Math.sin(angle + Math.PI / 2.0) * width));
        poly.addPoint((int) Math.round(cx + Math.cos(angle + Math.PI) * length * 0.12), (int) Math.round(cy + Math.sin(angle + Math.PI) * length * 0.12));
        poly.addPoint((int) Math.round(cx + Math.cos(angle - Math.PI / 2.0) * width), (int) Math.round(cy + Math.sin(angle - Math.PI / 2.0) * width));
        return poly;
    }

    /**
     * Interpolates each channel, alpha included, linearly. Blending toward WHITE or BLACK, both
     * opaque, therefore pushes a translucent fill toward opaque. For example, (100,50,0) mixed 0.2
     * toward white gives (131,91,51).
     */
    private Color mix(Color base, Color target, double amount) {
        // The clamp keeps every channel between the two inputs, inside 0 to 255, so the Color
        // constructor never throws.
        double t = Math.max(0.0, Math.min(1.0, amount));
        return new Color(
                (int) Math.round(base.getRed() + (target.getRed() - base.getRed()) * t),
                (int) Math.round(base.getGreen() + (target.getGreen() - base.getGreen()) * t),
                (int) Math.round(base.getBlue() + (target.getBlue() - base.getBlue()) * t),
                (int) Math.round(base.getAlpha() + (target.getAlpha() - base.getAlpha()) * t));
    }
}
