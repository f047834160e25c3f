/*
 * Draws the minimap floor and wall layout into an offscreen translucent image sized in device
 * pixels and copies that image to the screen, rebuilding it only when something affecting its
 * pixels has changed. draw compares size, display scale, biome, zoom and a revision counter with
 * the values stored at the last build; invalidate marks the image stale when the grid content
 * changes. A rebuild clears the image, applies device scale plus a zoom centred on the map, then
 * fills one rectangle per occupied cell. Build and blit timings and counts feed profilerText.
 */
import dev.branolio.render.DeviceRasterCopy;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Locale;

final class MinimapLayoutRenderer {
    /**
     * Reused across builds and only replaced when the device size changes.
     */
    private BufferedImage cache;
    private boolean dirty = true;
    private long revision;
    /**
     * Starts at -1 while revision starts at 0, so the cached revision can't match before the first
     * build.
     */
    private long cachedRevision = -1L;
    private long builds;
    private long reuses;
    /**
     * Negative sentinels can't equal a real zoom or scale, backing up the initial dirty flag.
     */
    private double cachedZoom = -1.0;
    private double cachedScaleX = -1.0;
    private double cachedScaleY = -1.0;
    private MapBiome cachedBiome;
    private long lastBuildNanos;
    private long worstBuildNanos;
    private long worstBlitNanos;

    void invalidate() {
        dirty = true;
        revision++;
    }

    void draw(Graphics2D g, int x, int y, int width, int height,
              boolean[][] occupied, boolean[][] walls, int[][] floorVariants,
              int gridWidth, int gridHeight, MapBiome biome, double localizedZoom) {
        final MapBiome resolvedBiome = biome == null ? MapBiome.PRISM_GALLERY : biome;
        final double scaleX = DeviceRasterCopy.scaleX(g);
        final double scaleY = DeviceRasterCopy.scaleY(g);
        // Device size rounds up so the image covers the whole logical area; e.g. width 101 at
        // scale 1.5 gives 151.5, so 152 pixels.
        final int deviceWidth = (int) Math.ceil(width * scaleX);
        final int deviceHeight = (int) Math.ceil(height * scaleY);
        final boolean cacheCurrent = cache != null
                && cache.getWidth() == deviceWidth
                && cache.getHeight() == deviceHeight
                && !dirty
                && cachedScaleX == scaleX
                && cachedScaleY == scaleY
                && cachedRevision == revision
                && cachedBiome == resolvedBiome
                && !(Math.abs(cachedZoom - localizedZoom) > 0.001);
        if (!cacheCurrent) {
            final long build = System.nanoTime();
            if (cache == null || cache.getWidth() != deviceWidth || cache.getHeight() != deviceHeight) {
                // The old image is flushed to release its resources before it is replaced.
                if (cache != null) cache.flush();
                cache = RenderImageFactory.softwareTranslucent(deviceWidth, deviceHeight);
            }
            final Graphics2D layoutGraphics = cache.createGraphics();
            // The reused image is wiped to fully transparent first, or old pixels would show
            // through the translucent cells.
            layoutGraphics.setComposite(AlphaComposite.Clear);
            layoutGraphics.fillRect(0, 0, cache.getWidth(), cache.getHeight());
            layoutGraphics.setComposite(AlphaComposite.SrcOver);
            // Scaling first keeps drawing in logical units while filling device pixels; the clip
            // bounds drawing to the logical map area.
            layoutGraphics.scale(scaleX, scaleY);
            layoutGraphics.setClip(0, 0, width, height);
            final AffineTransform previousTransform = layoutGraphics.getTransform();
            // Translate, scale, translate zooms about the map centre; e.g. width 200 at zoom 2
            // keeps x 100 fixed and sends x 0 to -100, outside the clip.
            layoutGraphics.translate(width / 2.0, height / 2.0);
            layoutGraphics.scale(localizedZoom, localizedZoom);
            layoutGraphics.translate(-width / 2.0, -height / 2.0);
            drawUncached(layoutGraphics, 0, 0, width, height, occupied, walls, floorVariants,
                    gridWidth, gridHeight, resolvedBiome);
            layoutGraphics.setTransform(previousTransform);
            layoutGraphics.dispose();
            // Records this build's inputs so the next draw can decide whether the image is still
            // current.
            dirty = false;
            cachedRevision = revision;
            cachedZoom = localizedZoom;
            cachedBiome = resolvedBiome;
            cachedScaleX = scaleX;
            cachedScaleY = scaleY;
            builds++;
            lastBuildNanos = System.nanoTime() - build;
            worstBuildNanos = Math.max(worstBuildNanos, lastBuildNanos);
        } else {
            reuses++;
        }
        final long blit = System.nanoTime();
        // The copy runs on every draw, cached or rebuilt, and only its worst time is kept.
        DeviceRasterCopy.draw(g, cache, x, y);
        worstBlitNanos = Math.max(worstBlitNanos, System.nanoTime() - blit);
    }

    String profilerText() {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return "layoutRev=" + revision + " builds=" + builds + " reuse=" + reuses
                + String.format(Locale.ROOT,
                " layoutMs last/max/blit=%.2f/%.2f/%.2f", lastBuildNanos / 1_000_000.0,
                worstBuildNanos / 1_000_000.0, worstBlitNanos / 1_000_000.0);
    }

    void draw(Graphics2D g, int x, int y, int width, int height,
              boolean[][] occupied, boolean[][] walls, int[][] floorVariants,
              int gridWidth, int gridHeight) {
        // Uses the default biome and no zoom.
        draw(g, x, y, width, height, occupied, walls, floorVariants, gridWidth, gridHeight,
                MapBiome.PRISM_GALLERY, 1.0);
    }

    private void drawUncached(Graphics2D g, int x, int y, int width, int height,
                              boolean[][] occupied, boolean[][] walls, int[][] floorVariants,
                              int gridWidth, int gridHeight, MapBiome biome) {
        // Cell positions are floored and sizes ceiled, with at least one pixel, so neighbours
        // overlap rather than leave gaps; e.g. width 100 over 30 columns gives 3.33, column 1
        // drawn at 3 and column 2 at 6, each 4 wide.
        final double cellWidth = width / (double) gridWidth;
        final double cellHeight = height / (double) gridHeight;
        for (int row = 0; row < gridHeight; row++) {
            for (int column = 0; column < gridWidth; column++) {
                // Arrays are indexed [row][column] and must span at least gridHeight by gridWidth.
                if (!occupied[row][column]) continue;
                final int drawX = x + (int) Math.floor(column * cellWidth);
                final int drawY = y + (int) Math.floor(row * cellHeight);
                final int drawWidth = Math.max(1, (int) Math.ceil(cellWidth));
                final int drawHeight = Math.max(1, (int) Math.ceil(cellHeight));
                // The mapped overlay variant picks the biome colour, while floorColor also gets
                // the raw variant for property lookup.
                final int overlayVariant = WorldFloorSubstrate.visualVariant(floorVariants[row][column]);
                g.setColor(walls[row][column]
                        ? wallColor(biome, overlayVariant)
                        : floorColor(biome, floorVariants[row][column], row, column, overlayVariant));
                g.fillRect(drawX, drawY, drawWidth, drawHeight);
            }
        }
    }

    /**
     * Walls are lightened by 116 per channel capped at 245, with alpha 205; e.g. red 40 becomes
     * 156 and red 150 becomes 245.
     */
    private Color wallColor(MapBiome biome, int variant) {
        final Color wall = biome.wall(variant);
        return new Color(
                Math.min(245, 116 + wall.getRed()),
                Math.min(245, 116 + wall.getGreen()),
                Math.min(245, 116 + wall.getBlue()),
                205
        );
    }

    /**
     * Floors blend the biome floor colour with a colour chosen by floor property at factor 0.68,
     * then use alpha 112, fainter than walls.
     */
    private Color floorColor(MapBiome biome, int floorVariant, int row, int column, int overlayVariant) {
        final WorldFloorSubstrate.Property property = minimapProperty(biome, floorVariant, row, column);
        final Color channel = switch (property) {
            case HARD -> new Color(70, 121, 153);
            case POROUS -> new Color(153, 98, 72);
            case OVERGROWN -> new Color(69, 139, 88);
            case FACETED -> new Color(129, 91, 155);
            case INERT -> new Color(80, 86, 96);
        };
        final Color tinted = UiTheme.mix(biome.floor(overlayVariant), channel, 0.68);
        return new Color(tinted.getRed(), tinted.getGreen(), tinted.getBlue(),
                112);
    }

    /**
     * The first matching property wins in the order OVERGROWN, POROUS, FACETED, HARD, with INERT
     * when none match.
     */
    private WorldFloorSubstrate.Property minimapProperty(MapBiome biome, int floorVariant, int row, int column) {
        if (WorldFloorSubstrate.has(WorldFloorSubstrate.Property.OVERGROWN, biome, floorVariant, row, column, false)) {
            return WorldFloorSubstrate.Property.OVERGROWN;
        }
        if (WorldFloorSubstrate.has(WorldFloorSubstrate.Property.POROUS, biome, floorVariant, row, column, false)) {
            return WorldFloorSubstrate.Property.POROUS;
        }
        if (WorldFloorSubstrate.has(WorldFloorSubstrate.Property.FACETED, biome, floorVariant, row, column, false)) {
            return WorldFloorSubstrate.Property.FACETED;
        }
        if (WorldFloorSubstrate.has(WorldFloorSubstrate.Property.HARD, biome, floorVariant, row, column, false)) {
            return WorldFloorSubstrate.Property.HARD;
        }
        return WorldFloorSubstrate.Property.INERT;
    }
}
