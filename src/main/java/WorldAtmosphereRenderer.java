/*
 * Draws two overlays on top of a tile map: fog of war and ambient weather particles, each painted
 * into its own LayerRasterComposer layer. Fog is built from a Snapshot in two passes sharing one
 * sprite batch: a tinted pass over tiles that are not currently visible, then a dark pass over
 * tiles that are neither visible nor explored. Each pass computes per-tile neighbor masks, runs
 * them through a per-layer transition, fills plain runs as rectangles and stamps contour sprites
 * on edge tiles. Weather draws a biome particle pattern, then an environment overlay, all placed
 * from the map seed, animation tick and camera origin.
 */
import dev.branolio.render.DevicePixelSpriteCache;
import dev.branolio.render.LayerRasterComposer;
import dev.branolio.render.VisualPresentationSettings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;

final class WorldAtmosphereRenderer {
    /**
     * Fog and weather use separate composers, so each keeps its own construction and composition
     * timings, read through the four accessors below; both are reset at the start of every draw
     * call.
     */
    private final LayerRasterComposer fogComposition = new LayerRasterComposer(true);
    private final LayerRasterComposer weatherComposition = new LayerRasterComposer(true);

    long fogConstructionNanos() { return fogComposition.constructionNanos(); }
    long fogCompositionNanos() { return fogComposition.compositionNanos(); }
    long weatherConstructionNanos() { return weatherComposition.constructionNanos(); }
    long weatherCompositionNanos() { return weatherComposition.compositionNanos(); }

    /**
     * Offsets are {columnDelta, rowDelta}, and entry n maps to bit n of a neighbor mask: bit 0
     * top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left, 6 bottom, 7 bottom-right. For
     * example, a tile whose only qualifying neighbor is to its right gets mask 1 << 4 = 16.
     */
    private static final int[][] FOG_NEIGHBORS = {
        {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}
    };

    /**
     * Immutable per-frame input for both fog and weather; the tile grids are indexed [row][column]
     * and may be null or jagged.
     */
    record Snapshot(boolean drawFog,
            boolean[][] visibleTiles,
            boolean[][] exploredTiles,
            int mapCols,
            int mapRows,
            int tileSize,
            int viewportWidth,
            int viewportHeight,
            Color exploredFogColor,
            boolean drawWeather,
            MapBiome biome,
            long mapSeed,
            long animationTick,
            EnvironmentDirector.Effect environment,
            int environmentRating,
            boolean environmentActive) {
        /**
         * Any out-of-range index, null grid or null row counts as not visible, so neighbor scans
         * may step off the map edge without checks.
         */
        boolean isTileVisible(int row, int column) { return visibleTiles != null && row >= 0 && row < visibleTiles.length && visibleTiles[row] != null && column >= 0 && column < visibleTiles[row].length && visibleTiles[row][column]; }
        /**
         * Same bounds rules as isTileVisible, applied to the explored grid.
         */
        boolean isTileExplored(int row, int column) { return exploredTiles != null && row >= 0 && row < exploredTiles.length && exploredTiles[row] != null && column >= 0 && column < exploredTiles[row].length && exploredTiles[row][column]; }
    }

    /**
     * Per-layer transition state kept across frames: one for the visible-tile fog, one for the
     * explored/unknown fog. Both are cleared whenever fog drawing is switched off.
     */
    private final FogVisibilityTransition visibleFade = new FogVisibilityTransition();
    private final FogVisibilityTransition knownFade = new FogVisibilityTransition();
    /**
     * Nine shared composites with alpha 0/8 through 8/8, indexed by a transition level, so a level
     * must lie in 0..8 or the lookup throws.
     */
    private static final AlphaComposite[] FOG_OPACITY = new AlphaComposite[9];
    static {
        for (int i = 0; i < FOG_OPACITY.length; i++) FOG_OPACITY[i] = AlphaComposite.SrcOver.derive(i / 8f);
    }
    private static final Color FOG_COLOR = new Color(0x01, 0x03, 0x08);
    /**
     * Default tint for the hidden-but-explored layer, used when the snapshot supplies no explored
     * fog color.
     */
    private static final Color EXPLORED_FOG_COLOR = new Color(0x2D, 0x32, 0x3A, 194);
    private static final Color VERDANT_LEAF = new Color(174, 230, 154);
    private static final Color VERDANT_MOTE = new Color(108, 206, 140);
    private static final Color ASHEN_EMBER = new Color(214, 86, 58);
    private static final Color ASHEN_ASH = new Color(172, 122, 108);
    private static final Color VIOLET_SPARK = new Color(111, 224, 255);
    private static final Color VIOLET_MOTE = new Color(184, 142, 255);
    /**
     * Separate contour atlases per layer, since the two layers ask for sprites in different
     * colors.
     */
    private final FogContourAtlas visibilityContours = new FogContourAtlas("visibilityFogContours");
    private final FogContourAtlas unknownContours = new FogContourAtlas("unknownFogContours");
    /**
     * Device-pixel sprite cache shared by both fog layers through one batch per frame, with a
     * capacity argument of 2,097,152.
     */
    private final DevicePixelSpriteCache contourCopies =
            new DevicePixelSpriteCache("fogDeviceSprites", 2L * 1024L * 1024L,
                    RenderImageFactory::softwareTranslucent);
    /**
     * Scratch arrays holding one transition result per tile of the current window, in row-major
     * order; they grow on demand and are reused across frames instead of being reallocated.
     */
    private int[] visibleMasks = new int[0];
    private int[] knownMasks = new int[0];

    /**
     * Entry point for fog; when fog is off it clears both transitions and draws nothing, otherwise
     * the composer supplies a viewport-sized layer graphics to paint into.
     */
    void drawVisibilityFog(Graphics2D graphics, double originX, double originY,
            Snapshot snapshot) {
        fogComposition.resetTimings();
        if (!snapshot.drawFog) { visibleFade.clear(); knownFade.clear(); return; }
        fogComposition.draw(graphics, snapshot.viewportWidth, snapshot.viewportHeight,
                layer -> drawVisibilityFogContents(layer, originX, originY, snapshot));
    }

    private void drawVisibilityFogContents(Graphics2D graphics, double originX, double originY,
            Snapshot snapshot) {
        if (!snapshot.drawFog) return;
        int tileSize = snapshot.tileSize;
        // The window covers the viewport plus a one-tile margin on each side, clamped to the map.
        // Example: originX 40, tileSize 32, width 200 gives tileIndex 1 and 7, so columns 0
        // through 8, capped at mapCols - 1.
        int firstCol = Math.max(0, tileIndex(originX, tileSize) - 1);
        int lastCol = Math.min(snapshot.mapCols - 1,
                tileIndex(originX + snapshot.viewportWidth, tileSize) + 1);
        int firstRow = Math.max(0, tileIndex(originY, tileSize) - 1);
        int lastRow = Math.min(snapshot.mapRows - 1,
                tileIndex(originY + snapshot.viewportHeight, tileSize) + 1);
        Color exploredColor = snapshot.exploredFogColor == null
                ? EXPLORED_FOG_COLOR : snapshot.exploredFogColor;
        // Both transitions are prepared with this map's seed and size before any update call of
        // the frame.
        visibleFade.prepare(snapshot.mapSeed, snapshot.mapCols, snapshot.mapRows);
        knownFade.prepare(snapshot.mapSeed, snapshot.mapCols, snapshot.mapRows);
        // Contour thickness is about a third of a tile, never below 4: tileSize 32 gives
        // round(10.88) = 11, and tileSize 8 gives 3, raised to 4.
        int contourSize = Math.max(4, (int) Math.round(tileSize * 0.34));
        // The batch stays open across both passes and is closed by try-with-resources. The hidden
        // layer goes first, so the darker unknown fog lands on top of it.
        try (DevicePixelSpriteCache.Batch batch = contourCopies.begin(graphics)) {
            drawHiddenLayer(graphics, batch, originX, originY, snapshot, exploredColor, contourSize,
                    firstRow, lastRow, firstCol, lastCol);
            drawUnknownLayer(graphics, batch, originX, originY, snapshot, contourSize,
                    firstRow, lastRow, firstCol, lastCol);
        }
    }

    private void drawHiddenLayer(Graphics2D graphics, DevicePixelSpriteCache.Batch batch,
            double originX, double originY, Snapshot snapshot, Color color, int contourSize,
            int firstRow, int lastRow, int firstCol, int lastCol) {
        int tileSize = snapshot.tileSize;
        // One slot per tile in the window; for example 9 columns by 7 rows needs 63.
        ensureMaskCapacity((lastRow - firstRow + 1) * (lastCol - firstCol + 1));
        int maskIndex = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // -1 marks a visible tile, which a neighbor mask cannot produce because masks only
                // range over 0..255.
                int mask = snapshot.isTileVisible(row, col) ? -1
                        : visibleNeighborMask(snapshot, row, col);
                // As read below, the stored result means -1 or 0: no per-tile sprite; -2: a fading
                // tile drawn through the transition's own mask and level; anything else: a contour
                // mask.
                visibleMasks[maskIndex++] = visibleFade.update(row, col, mask,
                        snapshot.animationTick, AccessibilitySettings.staticMotion());
            }
        }
        graphics.setColor(color);
        // Tiles that are not visible and store 0 have no visible neighbors, so whole runs of them
        // are painted as plain rectangles before the contour sprites.
        fillSolidRuns(batch, color, originX, originY, snapshot, visibleMasks,
                firstRow, lastRow, firstCol, lastCol, false);
        int index = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int maskValue = visibleMasks[index++];
                // -1 is a visible tile left clear, and 0 was already covered by fillSolidRuns.
                if (maskValue == -1 || maskValue == 0) continue;
                if (maskValue == -2) {
                    drawFadingTile(batch, visibleFade, visibilityContours, color,
                            row, col, originX, originY, tileSize, contourSize);
                    continue;
                }
                // Screen positions are floored from the same origin for every tile, so adjacent
                // sprites and run rectangles meet without gaps.
                int tileScreenX = screenTileOrigin(col, tileSize, originX);
                int tileScreenY = screenTileOrigin(row, tileSize, originY);
                batch.draw(visibilityContours.sprite(tileSize, contourSize, color, maskValue),
                        tileScreenX, tileScreenY, tileSize, tileSize);
            }
        }
    }

    private void drawUnknownLayer(Graphics2D graphics, DevicePixelSpriteCache.Batch batch,
            double originX, double originY, Snapshot snapshot, int contourSize,
            int firstRow, int lastRow, int firstCol, int lastCol) {
        int tileSize = snapshot.tileSize;
        ensureMaskCapacity((lastRow - firstRow + 1) * (lastCol - firstCol + 1));
        int maskIndex = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // Explored tiles count as known here, so this pass only darkens tiles never seen,
                // and its neighbor mask treats explored neighbors like visible ones.
                int mask = (snapshot.isTileVisible(row, col)
                        || snapshot.isTileExplored(row, col))
                        ? -1 : knownNeighborMask(snapshot, row, col);
                knownMasks[maskIndex++] = knownFade.update(row, col, mask,
                        snapshot.animationTick, AccessibilitySettings.staticMotion());
            }
        }
        graphics.setColor(FOG_COLOR);
        // includeExplored is true so explored tiles that happen to store 0 are not painted over
        // with unknown fog.
        fillSolidRuns(batch, FOG_COLOR, originX, originY, snapshot, knownMasks,
                firstRow, lastRow, firstCol, lastCol, true);
        int index = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int maskValue = knownMasks[index++];
                if (maskValue == -1 || maskValue == 0) continue;
                if (maskValue == -2) {
                    drawFadingTile(batch, knownFade, unknownContours, FOG_COLOR,
                            row, col, originX, originY, tileSize, contourSize);
                    continue;
                }
                int tileScreenX = screenTileOrigin(col, tileSize, originX);
                int tileScreenY = screenTileOrigin(row, tileSize, originY);
                batch.draw(unknownContours.sprite(tileSize, contourSize, FOG_COLOR, maskValue),
                        tileScreenX, tileScreenY, tileSize, tileSize);
            }
        }
    }

    private void drawFadingTile(DevicePixelSpriteCache.Batch batch, FogVisibilityTransition transition,
            FogContourAtlas atlas, Color color,
            int row, int col, double originX, double originY, int tileSize, int contourSize) {
        // The sprite comes from the transition's own mask for this tile, not from the -2 marker,
        // and its opacity is level/8 through the shared composite table.
        batch.drawWithComposite(atlas.sprite(tileSize, contourSize, color, transition.mask(row, col)),
                screenTileOrigin(col, tileSize, originX),
                screenTileOrigin(row, tileSize, originY), tileSize, tileSize,
                FOG_OPACITY[transition.level(row, col)]);
    }

    // Fills each horizontal run of fully fogged tiles (no neighbor mask) with a single rectangle.
    private void fillSolidRuns(DevicePixelSpriteCache.Batch batch, Color color, double originX,
            double originY, Snapshot snapshot, int[] masks,
            int firstRow, int lastRow, int firstCol, int lastCol, boolean includeExplored) {
        int tileSize = snapshot.tileSize;
        // Masks are stored row-major with rowWidth entries per row, so tile (row, col) is at (row
        // - firstRow) * rowWidth + (col - firstCol).
        int rowWidth = lastCol - firstCol + 1;
        for (int row = firstRow; row <= lastRow; row++) {
            int rowOffset = (row - firstRow) * rowWidth;
            int col = firstCol;
            while (col <= lastCol) {
                // A tile starts or extends a run only when it is outside the layer's known set and
                // its stored value is exactly 0. Any other tile is skipped one column at a time.
                boolean uniform = !(snapshot.isTileVisible(row, col)
                        || (includeExplored && snapshot.isTileExplored(row, col)))
                        && masks[rowOffset + col - firstCol] == 0;
                if (!uniform) {
                    col++;
                    continue;
                }
                int runStart = col++;
                while (col <= lastCol) {
                    boolean nextUniform = !(snapshot.isTileVisible(row, col)
                            || (includeExplored && snapshot.isTileExplored(row, col)))
                            && masks[rowOffset + col - firstCol] == 0;
                    if (!nextUniform) break;
                    col++;
                }
                // Each run becomes one rectangle; for example, columns 5 to 8 all qualifying yield
                // a single fill 4 * tileSize wide.
                batch.fillRect(color, screenTileOrigin(runStart, tileSize, originX),
                        screenTileOrigin(row, tileSize, originY),
                        (col - runStart) * tileSize, tileSize);
            }
        }
    }

    /**
     * Only the visible array's length is checked because both arrays are always reallocated
     * together. The second call in a frame asks for the same size and returns at once; old
     * contents need no clearing because every slot in range is written before it is read.
     */
    private void ensureMaskCapacity(int required) {
        if (visibleMasks.length >= required) return;
        visibleMasks = new int[required];
        knownMasks = new int[required];
    }

    /**
     * Sets bit n for each neighbor from FOG_NEIGHBORS that is currently visible; off-map neighbors
     * never set a bit.
     */
    private int visibleNeighborMask(Snapshot snapshot, int row, int column) {
        int mask = 0;
        for (int n = 0; n < FOG_NEIGHBORS.length; n++) {
            if (snapshot.isTileVisible(row + FOG_NEIGHBORS[n][1], column + FOG_NEIGHBORS[n][0])) {
                mask |= 1 << n;
            }
        }
        return mask;
    }

    /**
     * Like visibleNeighborMask, but a neighbor also sets its bit when it is merely explored.
     */
    private int knownNeighborMask(Snapshot snapshot, int row, int column) {
        int mask = 0;
        for (int n = 0; n < FOG_NEIGHBORS.length; n++) {
            int neighborRow = row + FOG_NEIGHBORS[n][1];
            int neighborCol = column + FOG_NEIGHBORS[n][0];
            if (snapshot.isTileVisible(neighborRow, neighborCol)
                    || snapshot.isTileExplored(neighborRow, neighborCol)) {
                mask |= 1 << n;
            }
        }
        return mask;
    }

    /**
     * Floors tile position minus camera origin. Example: col 3, tileSize 32, origin 40.5 gives 96
     * - 40.5 = 55.5, so 55.
     */
    private int screenTileOrigin(int tileIndex, int tileSize, double origin) {
        return (int) Math.floor(tileIndex * tileSize - origin);
    }

    void drawBiomeWeather(Graphics2D graphics, double originX, double originY,
            Snapshot snapshot) {
        weatherComposition.resetTimings();
        if (!snapshot.drawWeather) return;
        // The biome switch needs a non-null biome, because a switch on a null enum throws
        // NullPointerException.
        boolean biomeWeatherActive = switch (snapshot.biome) {
            case VERDANT_MOSAIC, ASHEN_VECTOR, VIOLET_DEPTHS -> true;
            default -> false;
        };
        // The composer layer is skipped entirely when the biome has no particles and no
        // environment effect is active.
        if (!biomeWeatherActive && (!snapshot.environmentActive
                || snapshot.environment == null)) return;
        weatherComposition.draw(graphics, snapshot.viewportWidth, snapshot.viewportHeight,
                layer -> drawBiomeWeatherContents(layer, originX, originY, snapshot));
    }

    private void drawBiomeWeatherContents(Graphics2D graphics, double originX, double originY,
            Snapshot snapshot) {
        if (!snapshot.drawWeather) return;
        switch (snapshot.biome) {
            case VERDANT_MOSAIC -> drawVerdantWeather(graphics, originX, originY, snapshot);
            case ASHEN_VECTOR -> drawAshenWeather(graphics, originX, originY, snapshot);
            case VIOLET_DEPTHS -> drawVioletWeather(graphics, originX, originY, snapshot);
            default -> {
            }
        }
        // The environment overlay is drawn after the biome particles so it appears on top of them.
        drawEnvironment(graphics, originX, originY, snapshot);
    }

    private void drawEnvironment(Graphics2D graphics, double originX, double originY, Snapshot snapshot) {
        if (!snapshot.environmentActive || snapshot.environment == null) return;
        // This switch expression has no default, so every Effect constant needs a case here.
        Color color = switch (snapshot.environment) {
            case STATIC_PRESSURE -> new Color(247, 205, 92);
            case VIRAL_TIDE -> new Color(99, 224, 128);
            case FACET_STORM -> new Color(116, 199, 255);
            case NULL_FRONT -> new Color(174, 198, 207);
            case CHROMATIC_DRIFT -> new Color(218, 121, 224);
            case PRISMATIC_SHEAR -> new Color(239, 132, 190);
            case SOLVENT_CONDENSATION -> new Color(111, 224, 255);
            case RESONANCE_CYCLE -> new Color(224, 215, 255);
            case SPORE_INTERVAL -> new Color(106, 214, 143);
            case COMPRESSION_FRONT -> new Color(190, 137, 224);
        };
        Composite composite = graphics.getComposite();
        // Base count grows by 6 per rating step from 14 and is capped at 42: rating 0 gives 14,
        // rating 3 gives 32, rating 5 would give 44 and is capped to 42. The presentation settings
        // then adjust the capped value.
        int effectCount = VisualPresentationSettings.effectCount(
                Math.min(42, 14 + snapshot.environmentRating * 6));
        // Mixing the effect ordinal into the seed gives each effect a different particle layout on
        // the same map.
        int seedMix = seedBase(snapshot.mapSeed) ^ (snapshot.environment.ordinal() * 7919);
        long animationTick = AccessibilitySettings.animationTick(snapshot.animationTick);
        for (int particle = 0; particle < effectCount; particle++) {
            int particleSeed = seedMix + particle * 6151;
            // Each particle moves at its own speed factor between 0.35 and 0.50 per tick, picked
            // from particleSeed mod 7.
            double phase = animationTick
                    * (0.35 + Math.floorMod(particleSeed, 7) * 0.025);
            // Camera motion shifts particles by only 10%, giving a parallax feel. Wrapping by
            // viewport size plus 100, then subtracting 50, keeps x in [-50, width + 49], so shapes
            // can drift in from beyond the edges; for a width of 800 that is -50 to 849.
            int x = Math.floorMod((int) Math.round(particleSeed * 13L + phase * 3
                    - originX * 0.10), snapshot.viewportWidth + 100) - 50;
            int y = Math.floorMod((int) Math.round(particleSeed * 29L + phase
                    - originY * 0.10), snapshot.viewportHeight + 100) - 50;
            // Alpha ranges from 30/255 to 64/255 per particle.
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (30 + Math.floorMod(particleSeed, 35)) / 255f));
            graphics.setColor(color);
            switch (snapshot.environment) {
                case STATIC_PRESSURE -> {
                    graphics.fillOval(x - 4, y - 4, 8, 8);
                    graphics.drawLine(x - 11, y, x + 11, y);
                }
                case VIRAL_TIDE -> {
                    graphics.drawLine(x - 5, y + 3, x + 4, y - 2);
                    graphics.drawOval(x - 7, y, 6, 6);
                    graphics.drawOval(x + 1, y - 5, 8, 8);
                    graphics.fillOval(x + 3, y - 2, 3, 3);
                }
                case FACET_STORM ->
                    graphics.drawPolygon(new int[] {x, x + 5, x - 4},
                            new int[] {y - 6, y + 4, y + 5}, 3);
                case NULL_FRONT -> {
                    graphics.drawLine(x - 14, y - 4, x + 14, y - 4);
                    graphics.drawLine(x - 14, y + 4, x + 14, y + 4);
                }
                case CHROMATIC_DRIFT -> {
                    Color[] colors = {
                        new Color(238, 102, 112), new Color(102, 225, 150),
                        new Color(105, 177, 247)
                    };
                    for (int i = 0; i < colors.length; i++) {
                        // Each of the three dots is passed through the accessibility color mapping
                        // before it is drawn.
                        graphics.setColor(AccessibilitySettings.accessibleColor(colors[i]));
                        graphics.fillOval(x - 6 + i * 4, y - 3 + (i % 2) * 3,
                                8, 5);
                    }
                }
                case PRISMATIC_SHEAR -> {
                    Color[] colors = {
                        new Color(238, 102, 112), new Color(102, 225, 150),
                        new Color(105, 177, 247)
                    };
                    graphics.setColor(colors[Math.floorMod(particleSeed, colors.length)]);
                    graphics.drawLine(x - 7, y + 5, x + 7, y - 5);
                }
                case SOLVENT_CONDENSATION -> graphics.fillOval(x, y, 3, 7);
                case RESONANCE_CYCLE -> {
                    // Both arcs share a per-particle start angle, the second offset by 82 degrees,
                    // sweeping 205 and 152 degrees.
                    int floorMod = Math.floorMod(particleSeed, 360);
                    graphics.drawArc(x - 7, y - 7, 14, 14, floorMod, 205);
                    graphics.drawArc(x - 3, y - 10, 14, 14, floorMod + 82, 152);
                }
                case SPORE_INTERVAL -> {
                    graphics.drawLine(x - 7, y + 4, x, y);
                    graphics.drawLine(x, y, x + 7, y - 5);
                    graphics.drawLine(x, y, x + 5, y + 6);
                    graphics.fillOval(x - 2, y - 2, 4, 4);
                }
                case COMPRESSION_FRONT -> {
                    graphics.drawLine(x - 10, y, x + 10, y);
                    graphics.drawLine(x, y - 6, x, y + 6);
                    graphics.fillRect(x - 2, y - 2, 5, 5);
                }
            }
        }
        // Only the composite is restored here; the color set last stays on the layer graphics.
        graphics.setComposite(composite);
    }

    private void drawVerdantWeather(Graphics2D graphics, double originX, double originY,
            Snapshot snapshot) {
        Composite previous = graphics.getComposite();
        int seedBase = seedBase(snapshot.mapSeed);
        long animationTick = AccessibilitySettings.animationTick(snapshot.animationTick);
        // Base count of 38 before the presentation settings adjust it. Seeds step by 7919 per
        // particle and may wrap around in int arithmetic.
        for (int particle = 0; particle < VisualPresentationSettings.effectCount(38); particle++) {
            int seed = seedBase + particle * 7919;
            // Speed factors range from 0.18 to 0.27, and drift is mostly sideways (7 per phase
            // unit in x, 2 in y), with a 16% and 10% camera parallax.
            double phase = animationTick * (0.18 + Math.floorMod(seed, 7) * 0.015);
            int x = Math.floorMod((int) Math.round(seed * 17 + phase * 7 - originX * 0.16),
                    snapshot.viewportWidth + 80) - 40;
            int y = Math.floorMod((int) Math.round(seed * 31 + phase * 2 - originY * 0.10),
                    snapshot.viewportHeight + 80) - 40;
            // Leaf size runs from 3 to 7; ovals are two pixels wider than tall. Alpha runs from
            // 24/255 to 57/255.
            int size = 3 + Math.floorMod(seed, 5);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (24 + Math.floorMod(seed / 11, 34)) / 255f));
            graphics.setColor(Math.floorMod(seed, 3) == 0 ? VERDANT_LEAF : VERDANT_MOTE);
            graphics.fillOval(x, y, size + 2, size);
            // Seeds whose two low bits are both zero also get a short streak through the leaf.
            if ((seed & 3) == 0) {
                graphics.drawLine(x - 2, y + size / 2, x + size + 4, y + size / 2 - 1);
            }
        }
        graphics.setComposite(previous);
    }

    private void drawAshenWeather(Graphics2D graphics, double originX, double originY,
            Snapshot snapshot) {
        Composite previous = graphics.getComposite();
        int seedBase = seedBase(snapshot.mapSeed);
        long animationTick = AccessibilitySettings.animationTick(snapshot.animationTick);
        for (int particle = 0; particle < VisualPresentationSettings.effectCount(44); particle++) {
            int seed = seedBase + particle * 6151;
            // Speed factors range from 0.34 to 0.484. The negative x term moves ash leftward while
            // y falls at 5.2 per phase unit.
            double phase = animationTick * (0.34 + Math.floorMod(seed, 9) * 0.018);
            int x = Math.floorMod((int) Math.round(seed * 23 - phase * 1.7 - originX * 0.08),
                    snapshot.viewportWidth + 100) - 50;
            int y = Math.floorMod((int) Math.round(seed * 41 + phase * 5.2 - originY * 0.12),
                    snapshot.viewportHeight + 100) - 50;
            // Streak length runs from 4 to 11, and alpha from 28/255 to 71/255; every fifth seed
            // residue is drawn as an ember.
            int size = 4 + Math.floorMod(seed, 8);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (28 + Math.floorMod(seed / 13, 44)) / 255f));
            graphics.setColor(Math.floorMod(seed, 5) == 0 ? ASHEN_EMBER : ASHEN_ASH);
            graphics.drawLine(x, y, x + size, y + 1 + size / 3);
            // Seeds divisible by 7 get a 2-pixel dot at the streak's start row.
            if (Math.floorMod(seed, 7) == 0) graphics.fillOval(x + size, y, 2, 2);
        }
        graphics.setComposite(previous);
    }

    private void drawVioletWeather(Graphics2D graphics, double originX, double originY,
            Snapshot snapshot) {
        Composite previous = graphics.getComposite();
        int seedBase = seedBase(snapshot.mapSeed);
        long animationTick = AccessibilitySettings.animationTick(snapshot.animationTick);
        for (int particle = 0; particle < VisualPresentationSettings.effectCount(34); particle++) {
            int seed = seedBase + particle * 9187;
            // Speed factors range from 0.10 to 0.15. The seed * 0.001 term offsets each particle's
            // phase so the sways are not in step.
            double phase = animationTick * (0.10 + Math.floorMod(seed, 6) * 0.01)
                    + seed * 0.001;
            int x = Math.floorMod((int) Math.round(seed * 29 + Math.sin(phase) * 28
                    - originX * 0.12), snapshot.viewportWidth + 90) - 45;
            // Sparks rise steadily by 0.85 per tick in screen y, with a cosine sway of up to 16
            // pixels; x sways by sine up to 28 pixels.
            int y = Math.floorMod((int) Math.round(seed * 37 + animationTick * 0.85
                    + Math.cos(phase * 0.7) * 16 - originY * 0.14),
                    snapshot.viewportHeight + 90) - 45;
            // Spark size runs from 2 to 5, and alpha from 22/255 to 63/255. Seeds divisible by 6
            // also get an outline ring 3 pixels larger on each side.
            int size = 2 + Math.floorMod(seed, 4);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (22 + Math.floorMod(seed / 17, 42)) / 255f));
            graphics.setColor(Math.floorMod(seed, 4) == 0 ? VIOLET_SPARK : VIOLET_MOTE);
            graphics.fillOval(x, y, size, size);
            if (Math.floorMod(seed, 6) == 0) {
                graphics.drawOval(x - 3, y - 3, size + 6, size + 6);
            }
        }
        graphics.setComposite(previous);
    }

    /**
     * Folds the 64-bit map seed into 32 bits by XOR-ing its high and low halves; for example
     * 0x0000000100000002 gives 1 ^ 2 = 3.
     */
    private int seedBase(long seed) {
        return (int) (seed ^ (seed >>> 32));
    }

    /**
     * Flooring keeps negative coordinates in the tile to their left: -10 with tileSize 32 gives
     * -1, not 0.
     */
    private int tileIndex(double coordinate, int tileSize) {
        return (int) Math.floor(coordinate / tileSize);
    }

}
