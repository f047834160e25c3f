/*
 * Paints a region map's ground as a grid of square tiles. Each tile belongs to the nearby node
 * whose ragged rectangular zone it sits deepest inside, and is blended with the runner-up along
 * borders. It then adds biome-specific detail strokes, node housings and drifting particles.
 * drawTerritories runs two passes: it first gathers the best two node scores per grid cell into a
 * map, then paints each cell once. field and hash derive deterministic noise from integer cell
 * coordinates, so tile patterns stay fixed while the view pans or zooms. The substrate and
 * atmosphere calls share one RecursionAtmosphereRenderer instance.
 */
import dev.branolio.render.RecursionAtmosphereRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

final class RecursionBiomeRegionRenderer {
    private final RecursionAtmosphereRenderer atmosphere = new RecursionAtmosphereRenderer();

    void drawSubstrate(
            Graphics2D g,
            Rectangle rectangle,
            Point worldOffset,
            double zoom
    ) {
        // Draws the atmosphere as a still image: frame 0, with the same final flag drawAtmosphere
        // passes when motion is off.
        atmosphere.draw(g, rectangle, worldOffset, zoom, 0L, true);
    }

    void drawAtmosphere(
            Graphics2D g,
            Rectangle rectangle,
            Point worldOffset,
            double zoom,
            long frame,
            boolean motion
    ) {
        atmosphere.draw(g, rectangle, worldOffset, zoom, frame, !motion);
    }

    /**
     * Side length of one ground tile in graph units; the screen size is this value times zoom.
     */
    static final int VISUAL_TILE_SIZE = 22;
    /**
     * Horizontal and vertical half-extents of a node's zone. A cell's normalized distance is
     * max(|dx|/85, |dy|/75), which gives a rectangle rather than a circle.
     */
    private static final double INFLUENCE_X = 85.0;
    private static final double INFLUENCE_Y = 75.0;
    /**
     * Base zone edge above 1.0, so neighbouring zones overlap and cells between them get two
     * candidates. The noise in drawTerritories adds under 0.38, so the edge stays below 1.53.
     */
    private static final double EDGE_OVERLAP = 1.15;

    void drawTerritories(
            Graphics2D source,
            List<RecursionBoard.Node> regions,
            Predicate<RecursionBoard.Node> included,
            Function<RecursionBoard.Node, Point> projection,
            double zoom
    ) {
        // A non-finite or non-positive zoom, or an empty region list, draws nothing.
        if (!Double.isFinite(zoom) || zoom <= 0 || regions.isEmpty()) return;
        // The node with the lowest id anchors the graph origin on screen: originX = projected x −
        // graphX × zoom. For example, graphX 100 at zoom 0.5 projected to x 300 gives originX 250.
        // Every cell then uses this one origin, so tiles offered by different nodes line up.
        RecursionBoard.Node origin = regions.stream().min(Comparator.comparingInt(node -> node.id)).orElseThrow();
        Point originProjection = projection.apply(origin);
        double originX = originProjection.x - origin.graphX * zoom;
        double originY = originProjection.y - origin.graphY * zoom;
        // Works on a copy so the clip changes made for detail drawing never reach the caller's
        // Graphics; the copy is disposed in finally.
        Graphics2D g = (Graphics2D) source.create();
        try {
            Map<GroundCell, GroundSample> samples = new HashMap<>();
            for (RecursionBoard.Node node : regions) {
                if (!included.test(node)) continue;
                Point center = projection.apply(node);
                // Coarse screen-space cull: nodes whose padded box misses the clip skip their
                // whole grid scan.
                int influencePixels = (int) Math.ceil(155.0 * zoom) + 2;
                if (g.getClipBounds() != null && !g.getClipBounds().intersects(
                        center.x - influencePixels,
                        center.y - influencePixels,
                        influencePixels * 2,
                        influencePixels * 2)) continue;
                double offsetX = originX;
                double offsetY = originY;
                // Scans ±140 graph units horizontally and ±125 vertically, which exceeds the
                // largest possible reach of about 1.53 × 85 ≈ 130 and 1.53 × 75 ≈ 115. floorDiv
                // rounds negatives down, so graphX 0 scans columns −7 to 6.
                int minimumGridX = Math.floorDiv(node.graphX - 140, VISUAL_TILE_SIZE);
                int maximumGridX = Math.floorDiv(node.graphX + 140, VISUAL_TILE_SIZE);
                int minimumGridY = Math.floorDiv(node.graphY - 125, VISUAL_TILE_SIZE);
                int maximumGridY = Math.floorDiv(node.graphY + 125, VISUAL_TILE_SIZE);
                for (int y = minimumGridY; y <= maximumGridY; y++) {
                    for (int x = minimumGridX; x <= maximumGridX; x++) {
                        // Centre of the cell in graph units, used for the distance test.
                        double cellX = (x + 0.5) * VISUAL_TILE_SIZE;
                        double cellY = (y + 0.5) * VISUAL_TILE_SIZE;
                        // For example, a cell 60 units right of and 30 below the node gives
                        // max(0.706, 0.4) = 0.706.
                        double normalized = Math.max(
                                Math.abs(cellX - node.graphX) / INFLUENCE_X,
                                Math.abs(cellY - node.graphY) / INFLUENCE_Y);
                        // Noise sampled at a third of the cell frequency, so the zone boundary
                        // wobbles smoothly across roughly three tiles.
                        double edge = EDGE_OVERLAP + field(x / 3.0, y / 3.0, 17) * 0.38;
                        if (normalized > edge) continue;
                        // Per-cell cull against the clip, with two extra pixels so rounding never
                        // drops an edge tile.
                        int screenX = (int) Math.floor(offsetX + x * VISUAL_TILE_SIZE * zoom);
                        int screenY = (int) Math.floor(offsetY + y * VISUAL_TILE_SIZE * zoom);
                        int screenWidth = (int) Math.ceil(VISUAL_TILE_SIZE * zoom) + 2;
                        if (g.getClipBounds() != null && !g.getClipBounds().intersects(
                                screenX, screenY, screenWidth, screenWidth)) continue;
                        // The score is the margin left inside the noisy edge, so larger means
                        // deeper inside. An edge of 1.3 with a distance of 0.706 offers 0.594. A
                        // cell reached from several nodes keeps the top two in its GroundSample.
                        samples.computeIfAbsent(new GroundCell(x, y),
                                        ignored -> new GroundSample())
                                .offer(node, edge - normalized, offsetX, offsetY);
                    }
                }
            }
            // Second pass: each collected cell is painted exactly once, whatever number of nodes
            // offered it.
            for (Map.Entry<GroundCell, GroundSample> entry : samples.entrySet()) {
                GroundCell cell = entry.getKey();
                GroundSample sample = entry.getValue();
                // Both cell edges are rounded independently, so adjacent tiles share a boundary
                // pixel with no seams; width and height are at least 1.
                int left = (int) Math.round(
                        sample.originX + cell.x * VISUAL_TILE_SIZE * zoom);
                int top = (int) Math.round(
                        sample.originY + cell.y * VISUAL_TILE_SIZE * zoom);
                int width = Math.max(1, (int) Math.round(
                        sample.originX + (cell.x + 1) * VISUAL_TILE_SIZE * zoom) - left);
                int height = Math.max(1, (int) Math.round(
                        sample.originY + (cell.y + 1) * VISUAL_TILE_SIZE * zoom) - top);
                // One organic value feeds both the owner's color and the runner-up's, so their
                // blend varies consistently.
                double organic = field(cell.x / 4.0, cell.y / 4.0, 39);
                Color base = groundColor(sample.owner, organic);
                // When the runner-up trails by less than 0.35, its color is mixed in by (0.35 −
                // gap) / 0.70. This ranges from 0 up to 0.5 at a tie; for example, a gap of 0.07
                // gives 0.4.
                if (sample.other != null && sample.score - sample.otherScore < 0.35) {
                    double blend = (0.35 - (sample.score - sample.otherScore)) / 0.70;
                    base = mix(base, groundColor(sample.other, organic), blend);
                }
                // Opacity is 245 × clamp(score × 2.8, 0.12, 1.0), so tiles fade near zone edges. A
                // score of 0.1 gives alpha 68, and any score from about 0.357 up is fully 245.
                int alpha = (int) (245 * Math.min(1.0, Math.max(0.12, sample.score * 2.8)));
                g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
                g.fillRect(left, top, width, height);
                // Detail is drawn only when zoomed in enough and well inside a zone, clipped to
                // the tile. The previous clip is restored so the next tile's fill is not cut off.
                if (zoom >= 0.35 && sample.score > 0.18) {
                    Shape previous = g.getClip();
                    g.clipRect(left, top, width, height);
                    drawGroundDetail(g, sample.owner, cell, left, top, width, height, organic, zoom);
                    g.setClip(previous);
                }
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Unedited terrain gets a neutral slate whatever its biome. Otherwise the organic value in [0,
     * 1) picks a shade between two biome colors.
     */
    private static Color groundColor(RecursionBoard.Node node, double organic) {
        if (node.terrainTile.unedited()) {
            return mix(new Color(32, 43, 52), new Color(46, 59, 69), organic);
        }
        return switch (node.regionBiome) {
            case ASHEN_VECTOR -> {
                // Ashen ground has three bands: dark below 0.47, a rust seam stretched over the
                // 0.08-wide band from 0.47 to 0.55, and lighter ash above it.
                if (organic < 0.47) {
                    yield mix(new Color(12, 14, 18), new Color(27, 24, 24), organic / 0.47);
                } else if (organic < 0.55) {
                    yield mix(new Color(75, 38, 29), new Color(43, 31, 29), (organic - 0.47) / 0.08);
                }
                yield mix(new Color(40, 35, 35), new Color(62, 48, 43), organic);
            }
            case VERDANT_MOSAIC -> mix(new Color(17, 31, 29), new Color(40, 67, 44), organic);
            case GILDED_FRACTAL -> mix(new Color(32, 29, 24), new Color(66, 57, 36), organic);
            case VIOLET_DEPTHS -> mix(new Color(24, 23, 35), new Color(50, 36, 68), organic);
            default -> mix(new Color(33, 47, 59), new Color(58, 76, 90), organic);
        };
    }

    /**
     * Adds per-tile strokes chosen by biome, using a per-cell hash so each tile's decoration stays
     * the same from frame to frame. The stroke width follows zoom, with a floor of 0.6.
     */
    private static void drawGroundDetail(
            Graphics2D g,
            RecursionBoard.Node node,
            GroundCell cell,
            int left,
            int top,
            int width,
            int height,
            double organic,
            double zoom
    ) {
        double hash = hash(cell.x, cell.y, 73);
        g.setStroke(new BasicStroke(Math.max(0.6f, (float) zoom)));
        if (!node.terrainTile.unedited() && node.regionBiome == MapBiome.ASHEN_VECTOR) {
            // Ashen seam tiles get a diagonal crack, and about 27% of them (hash > 0.73) also get
            // a small ember square. Other ashen tiles get a faint dash in roughly 45% of cases.
            if (organic > 0.45 && organic < 0.55) {
                g.setColor(new Color(156, 74, 39, 75));
                g.drawLine(left, top + height, left + width, top);
                if (hash > 0.73) {
                    g.setColor(new Color(220, 126, 61, 140));
                    g.fillRect(left + width / 2, top + height / 2,
                            Math.max(1, width / 8), Math.max(1, height / 8));
                }
            } else if (hash > 0.55) {
                g.setColor(new Color(99, 85, 77, 32));
                g.drawLine(left + width / 4, top + height / 2,
                        left + width * 3 / 4, top + height / 2);
            }
        } else if (!node.terrainTile.unedited()
                && node.regionBiome == MapBiome.VERDANT_MOSAIC) {
            // Each bend is hashed from the coordinates of the shared edge. This tile's right bend
            // uses (x+1, y), the same input its right neighbour uses for its left bend, so vines
            // meet at tile borders and run continuously.
            double leftBend = 0.20 + 0.60 * hash(cell.x, cell.y, 181);
            double rightBend = 0.20 + 0.60 * hash(cell.x + 1, cell.y, 181);
            double topBend = 0.20 + 0.60 * hash(cell.x, cell.y, 193);
            double bottomBend = 0.20 + 0.60 * hash(cell.x, cell.y + 1, 193);
            double controlX = left + width * (0.30 + 0.40 * hash);
            double controlY = top + height * (0.30 + 0.40 * hash(cell.x, cell.y, 197));
            Path2D.Double curve = new Path2D.Double();
            // Every third row skips horizontal vines and every third column skips vertical ones,
            // leaving gaps in the mesh.
            if (Math.floorMod(cell.y, 3) != 0) {
                curve.moveTo(left, top + height * leftBend);
                curve.quadTo(controlX, controlY, left + width, top + height * rightBend);
            }
            if (Math.floorMod(cell.x, 3) != 0) {
                curve.moveTo(left + width * topBend, top);
                curve.curveTo(controlX, controlY - height * 0.20,
                        controlX, controlY + height * 0.20,
                        left + width * bottomBend, top + height);
            }
            g.setColor(new Color(105, 146, 74, 85));
            g.draw(curve);
            if (organic > 0.56 && hash > 0.45) {
                g.setColor(new Color(75, 118, 63, 60));
                g.fillOval(left + width / 3, top + height / 3,
                        Math.max(2, width / 3), Math.max(2, height / 3));
            }
        } else {
            // The default pattern draws a faint grid line on every fourth column and every third
            // row, plus a speck on about 16% of tiles.
            g.setColor(new Color(139, 165, 180, node.terrainTile.unedited() ? 40 : 55));
            if (Math.floorMod(cell.x, 4) == 0) g.drawLine(left, top, left, top + height);
            if (Math.floorMod(cell.y, 3) == 0) g.drawLine(left, top, left + width, top);
            if (hash > 0.84) g.fillRect(left + width / 2, top + height / 2,
                    Math.max(1, width / 10), Math.max(1, height / 10));
        }
    }

    /**
     * Linear interpolation per channel, truncated toward zero: amount 0 gives first, 1 gives
     * second. Alpha is not carried, so the result is opaque.
     */
    private static Color mix(Color first, Color second, double amount) {
        return new Color(
                (int) (first.getRed() + (second.getRed() - first.getRed()) * amount),
                (int) (first.getGreen() + (second.getGreen() - first.getGreen()) * amount),
                (int) (first.getBlue() + (second.getBlue() - first.getBlue()) * amount));
    }

    /**
     * Value noise: the four hashed lattice corners are blended bilinearly with smoothstep easing
     * 3t² − 2t³. The result stays in [0, 1). At x = 2.5 the eased weight is 0.5, so the value is
     * the corners' average.
     */
    private static double field(double x, double y, int salt) {
        int minimumX = (int) Math.floor(x);
        int minimumY = (int) Math.floor(y);
        double fractionX = x - minimumX;
        double fractionY = y - minimumY;
        double easedX = fractionX * fractionX * (3 - 2 * fractionX);
        double easedY = fractionY * fractionY * (3 - 2 * fractionY);
        double top = hash(minimumX, minimumY, salt) * (1 - easedX)
                + hash(minimumX + 1, minimumY, salt) * easedX;
        double bottom = hash(minimumX, minimumY + 1, salt) * (1 - easedX)
                + hash(minimumX + 1, minimumY + 1, salt) * easedX;
        return top * (1 - easedY) + bottom * easedY;
    }

    /**
     * Mixes the coordinates and salt into 64 bits with an xor-shift-multiply finalizer. The top 53
     * bits are then scaled by 2⁻⁵³ into [0, 1). The same inputs always return the same value.
     */
    private static double hash(int x, int y, int salt) {
        long value = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ salt;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return (value >>> 11) * 0x1.0p-53;
    }

    private record GroundCell(int x, int y) {}

    /**
     * Tracks the best and second-best node for one cell. Scores start at −Double.MAX_VALUE, so the
     * first offer always wins.
     */
    private static final class GroundSample {
        RecursionBoard.Node owner;
        RecursionBoard.Node other;
        double score = -Double.MAX_VALUE;
        double otherScore = -Double.MAX_VALUE;
        double originX;
        double originY;

        void offer(RecursionBoard.Node node, double candidate, double originX, double originY) {
            // Ties go to the node with the smaller uid, so ownership does not depend on iteration
            // order. A displaced owner becomes the runner-up rather than being lost. The origin is
            // taken from the owner's offer.
            if (candidate > score
                    || (candidate == score && node.uid.compareTo(owner.uid) < 0)) {
                other = owner;
                otherScore = score;
                owner = node;
                score = candidate;
                this.originX = originX;
                this.originY = originY;
            } else if (candidate > otherScore
                    || (candidate == otherScore
                    && (other == null || node.uid.compareTo(other.uid) < 0))) {
                other = node;
                otherScore = candidate;
            }
        }
    }

    /**
     * Draws a node's frame, with the shape chosen by kind and a size of radius plus 4. The frame
     * is filled dark and outlined in the biome accent when cleared or selected, otherwise in grey.
     * Trunk nodes get a thicker stroke. It returns the outline color it used and works on a
     * disposed copy of the Graphics.
     */
    Color drawNodeHousing(Graphics2D source, RecursionBoard.Node node, Point point, int radius,
            boolean selected, Color existingAccent) {
        Graphics2D g = (Graphics2D) source.create();
        boolean verdant = !node.terrainTile.unedited()
                && node.regionBiome == MapBiome.VERDANT_MOSAIC;
        Color accent = node.terrainTile.unedited()
                ? new Color(133, 153, 165) : node.regionBiome.accent();
        Color outline = node.cleared || selected ? accent : new Color(86, 99, 108);
        int outer = radius + 4;
        Shape frame = switch (node.kind) {
            case CACHE -> new RoundRectangle2D.Double(point.x - outer, point.y - outer + 3,
                    outer * 2, outer * 2 - 6, verdant ? 12 : 3, verdant ? 12 : 3);
            case MINIBOSS, GATE -> new Polygon(
                    new int[] {
                            point.x - outer, point.x - outer / 2, point.x + outer / 2,
                            point.x + outer, point.x + outer, point.x - outer
                    },
                    new int[] {
                            point.y + outer, point.y - outer, point.y - outer,
                            point.y + outer / 2, point.y + outer, point.y + outer
                    }, 6);
            case AMPLIFIER -> new Polygon(
                    new int[] {
                            point.x, point.x + outer, point.x + outer / 2,
                            point.x - outer / 2, point.x - outer
                    },
                    new int[] {
                            point.y - outer, point.y + outer, point.y + outer / 2,
                            point.y + outer / 2, point.y + outer
                    }, 5);
            case EVENT, TESSERA -> new Polygon(
                    new int[] {point.x, point.x + outer, point.x, point.x - outer},
                    new int[] {point.y - outer, point.y, point.y + outer, point.y}, 4);
            default -> new Ellipse2D.Double(point.x - outer, point.y - outer,
                    outer * 2, outer * 2);
        };
        g.setColor(new Color(8, 15, 20, 245));
        g.fill(frame);
        g.setStroke(new BasicStroke(node.trunk ? 2.3f : 1.7f));
        g.setColor(outline);
        g.draw(frame);
        // Verdant housings get an arc and two tendrils. Every other housing gets a stud and tick
        // on each side.
        if (verdant) {
            g.drawArc(point.x - outer - 3, point.y - outer + 3,
                    outer * 2 + 6, outer + 5, 20, 145);
            g.drawLine(point.x - outer, point.y, point.x - outer - 5, point.y + 5);
            g.drawLine(point.x + outer, point.y, point.x + outer + 5, point.y - 4);
        } else {
            for (int side : new int[] {-1, 1}) {
                g.fillRect(point.x + side * (outer - 2) - 1, point.y - 2, 3, 4);
                g.drawLine(point.x + side * (outer - 1), point.y - 6,
                        point.x + side * (outer + 3), point.y - 6);
            }
        }
        // The inner glow is brighter for cleared nodes, alpha 50 versus 24.
        g.setColor(new Color(outline.getRed(), outline.getGreen(), outline.getBlue(),
                node.cleared ? 50 : 24));
        g.fillOval(point.x - radius + 3, point.y - radius + 3,
                (radius - 3) * 2, (radius - 3) * 2);
        g.dispose();
        return outline;
    }

    /**
     * Animates a few accent-colored particles around each included, edited node: four for ashen,
     * two otherwise. It works on a copy of the Graphics clipped to the given rectangle.
     */
    void drawAmbience(
            Graphics2D source,
            Rectangle clip,
            List<RecursionBoard.Node> regions,
            Predicate<RecursionBoard.Node> included,
            Function<RecursionBoard.Node, Point> projection,
            long frame
    ) {
        Graphics2D g = (Graphics2D) source.create();
        g.clip(clip);
        for (RecursionBoard.Node node : regions) {
            if (node.terrainTile.unedited() || !included.test(node)) continue;
            Point point = projection.apply(node);
            // Skips nodes whose 180-pixel box around the projected point misses the clip.
            if (!clip.intersects(point.x - 90, point.y - 90, 180, 180)) continue;
            Color color = node.regionBiome.accent();
            int particles = node.regionBiome == MapBiome.ASHEN_VECTOR ? 4 : 2;
            for (int index = 0; index < particles; index++) {
                // Offsets by node id and particle index so particles do not move in step.
                long phase = frame + node.id * 41L + index * 67L;
                double angle = phase * 0.018 + index * 2.1;
                // The orbit radius ranges from 25 to 58 pixels.
                double radius = 25 + Math.floorMod(node.id * 13 + index * 19, 34);
                int x = point.x + (int) Math.round(Math.cos(angle) * radius);
                // Ashen particles rise up to 45 pixels and then wrap back to the start. Other
                // biomes bob by up to ±18 pixels on a sine.
                int y = point.y
                        + (node.regionBiome == MapBiome.ASHEN_VECTOR
                        ? -Math.floorMod((int) phase, 46)
                        : (int) Math.round(Math.sin(angle * 0.7) * 18));
                y += (int) Math.round(Math.sin(angle) * radius * 0.45);
                int size = node.regionBiome == MapBiome.GILDED_FRACTAL ? 3 : 2;
                // Alpha cycles between 36 and 77. Gilded particles are drawn as size-3 crosses and
                // the rest as dots.
                int alpha = 36 + Math.floorMod((int) phase, 42);
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                if (node.regionBiome == MapBiome.GILDED_FRACTAL) {
                    g.drawLine(x - size, y, x + size, y);
                    g.drawLine(x, y - size, x, y + size);
                } else {
                    g.fillOval(x - size, y - size, size * 2, size * 2);
                }
            }
        }
        g.dispose();
    }
}
