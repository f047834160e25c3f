/*
 * Renders a tile world by baking fixed-size square chunks of tiles into cached images and blitting
 * the chunks that cover the view. Each chunk has two layers: an opaque base image and a
 * translucent wall overlay, each in its own bounded cache. drawWorldViewport fills a background
 * and then draws base chunks, while drawWallOccluders draws overlay chunks; both go through
 * drawChunks, which builds any missing chunk on demand. prewarmAhead spreads chunk building over
 * many calls by filling one in-progress WarmChunk a few tiles at a time, and an on-demand build
 * adopts that partial image through takeWarm. The invalidate methods drop cached chunks and any
 * matching in-progress chunk so that edited tiles are redrawn.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.DevicePixelSpriteCache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;

final class WorldChunkRenderer {
    /**
     * 16 * 1024 * 1024 = 16,777,216, passed to both chunk caches together with an entry limit of
     * 512.
     */
    private static final long CHUNK_CACHE_PIXEL_BUDGET = 16L * 1024L * 1024L;
    /**
     * Per-layer device copy caches, used only when drawChunks opens a batch on the OpenGL
     * pipeline; invalidation tells them to forget an image before it is flushed.
     */
    private final DevicePixelSpriteCache baseCopies = new DevicePixelSpriteCache("worldBaseDeviceCopies", 8L << 20, RenderImageFactory::softwareOpaque, false, DevicePixelSpriteCache.Sizing.SHARED_EDGES, true);
    private final DevicePixelSpriteCache wallCopies = new DevicePixelSpriteCache("worldWallDeviceCopies", 8L << 20, RenderImageFactory::softwareTranslucent, false, DevicePixelSpriteCache.Sizing.SHARED_EDGES, true);
    private final int screenWidth;
    private final int screenHeight;
    private final int tileSize;
    private final int chunkTiles;
    private long lastBuildNanos;
    private long lastBlitNanos;

    /**
     * The single chunk being filled across prewarmAhead calls, or null when none is in progress.
     */
    private WarmChunk warming;
    /**
     * NaN means prewarmAhead has not run yet, so the first call gets no movement bias;
     * previousWarmY is only read once X holds a number.
     */
    private double previousWarmX = Double.NaN;
    private double previousWarmY;

    private static final int PREWARM_TILE_LIMIT = 64;
    private long lastPrewarmNanos;
    long lastPrewarmNanos() { return lastPrewarmNanos; }

    /**
     * Partly drawn chunk: col and row are chunk coordinates, cols and rows are tile counts clipped
     * at the world edge, overlay selects the layer, and tile is the next tile index in row-major
     * order.
     */
    private static final class WarmChunk {
        final int col;
        final int row;
        final int cols;
        final int rows;
        final boolean overlay;
        final BufferedImage image;
        int tile;

        WarmChunk(int col, int row, int cols, int rows, boolean overlay, int tileSize) {
            this.col = col;
            this.row = row;
            this.cols = cols;
            this.rows = rows;
            this.overlay = overlay;
            this.image = overlay
                    ? RenderImageFactory.softwareTranslucent(cols * tileSize, rows * tileSize, "WorldChunkRenderer")
                    : RenderImageFactory.softwareOpaque(cols * tileSize, rows * tileSize, "WorldChunkRenderer");
        }
    }

    /**
     * Picks the uncached chunk nearest the predicted view centre within the visible chunks plus
     * one chunk of margin, then draws a time-limited batch of its tiles. It should be called
     * often; a chunk only reaches its cache once every tile has been drawn.
     */
    void prewarmAhead(double x, double y, int worldTileCols, int worldTileRows,
                      boolean[][] blocked, int[][] materialIds, long worldSeed, MapBiome biome,
                      WorldPaletteProfile profile) {
        long start = System.nanoTime();
        int chunkSizePx = chunkTiles * tileSize;
        // Bias the choice of chunk toward the direction the camera is moving.
        double dirX = Double.isNaN(previousWarmX) ? 0.0
                : Math.max(-chunkSizePx, Math.min(chunkSizePx, (x - previousWarmX) * 24.0));
        // Also tests previousWarmX, because previousWarmY carries no NaN marker. Example: if the
        // camera moved 2 px down since the last call, dirY = 48 px of lead, clamped to plus or
        // minus one chunk width.
        double dirY = Double.isNaN(previousWarmX) ? 0.0
                : Math.max(-chunkSizePx, Math.min(chunkSizePx, (y - previousWarmY) * 24.0));
        previousWarmX = x;
        previousWarmY = y;
        // Visible chunk range widened by one chunk on each side and clamped to the world. Example
        // with 512 px chunks: x = 700 gives floorDiv 1, so firstCol = 0.
        int firstCol = Math.max(0, Math.floorDiv((int) Math.floor(x), chunkSizePx) - 1);
        int firstRow = Math.max(0, Math.floorDiv((int) Math.floor(y), chunkSizePx) - 1);
        // (worldTileCols - 1) / chunkTiles is the last chunk index; e.g. 40 columns with 16-tile
        // chunks gives 2.
        int lastCol = Math.min((worldTileCols - 1) / chunkTiles, Math.floorDiv((int) Math.floor(x + screenWidth), chunkSizePx) + 1);
        int lastRow = Math.min((worldTileRows - 1) / chunkTiles, Math.floorDiv((int) Math.floor(y + screenHeight), chunkSizePx) + 1);
        // A chunk that drifted out of the window is dropped; its image is flushed and its progress
        // is lost.
        if (warming != null && (warming.col < firstCol || warming.col > lastCol
                || warming.row < firstRow || warming.row > lastRow)) {
            cancelWarm();
        }
        if (warming == null) {
            double nearest = Double.POSITIVE_INFINITY;
            int chosenCol = -1;
            int chosenRow = -1;
            boolean overlayReady = false;
            for (int chunkRow = firstRow; chunkRow <= lastRow; chunkRow++) {
                for (int chunkCol = firstCol; chunkCol <= lastCol; chunkCol++) {
                    long key = chunkKey(chunkCol, chunkRow);
                    // Chunks whose two layers are both cached are not candidates.
                    if (baseChunkCache.containsKey(key) && wallOverlayChunkCache.containsKey(key)) {
                        continue;
                    }
                    double centerX = (chunkCol + 0.5) * chunkSizePx;
                    double centerY = (chunkRow + 0.5) * chunkSizePx;
                    double predictedX = x + screenWidth / 2.0 + dirX;
                    double predictedY = y + screenHeight / 2.0 + dirY;
                    double dx = centerX - predictedX;
                    double dy = centerY - predictedY;
                    // Squared distance is enough, because it is only compared.
                    double distance = dx * dx + dy * dy;
                    if (distance < nearest) {
                        nearest = distance;
                        chosenCol = chunkCol;
                        chosenRow = chunkRow;
                        // With the base already cached the overlay is warmed next; otherwise the
                        // base goes first.
                        overlayReady = baseChunkCache.containsKey(key);
                    }
                }
            }
            // chosenCol stays -1 when every chunk in the window is already cached.
            if (chosenCol >= 0) {
                // Edge chunks are smaller; e.g. 40 world columns, 16-tile chunks, chunk column 2
                // gives min(16, 40 - 32) = 8 columns.
                warming = new WarmChunk(chosenCol, chosenRow,
                        Math.min(chunkTiles, worldTileCols - chosenCol * chunkTiles),
                        Math.min(chunkTiles, worldTileRows - chosenRow * chunkTiles),
                        overlayReady, tileSize);
            }
        }
        if (warming != null) {
            WarmChunk chunk = warming;
            Graphics2D g = chunk.image.createGraphics();
            try {
                // Stops after 64 tiles, or after the tile that crosses 1 ms since start, so each
                // call draws at least one tile.
                for (int done = 0; done < PREWARM_TILE_LIMIT && chunk.tile < chunk.cols * chunk.rows; done++) {
                int localY = chunk.tile / chunk.cols;
                int localX = chunk.tile % chunk.cols;
                int row = chunk.row * chunkTiles + localY;
                int col = chunk.col * chunkTiles + localX;
                // The overlay layer draws only blocked tiles; the pixels of other tiles are not
                // touched.
                if (chunk.overlay) {
                    if (blocked[row][col]) {
                        WorldLayerRenderer.drawWallOverlayTile(g, localX * tileSize, localY * tileSize, tileSize,
                                materialIds[row][col], WorldMaterialTopology.wallPerimeterMask(blocked, row, col),
                                WorldMaterialTopology.wallSeams(blocked, materialIds, biome, row, col),
                                biome, profile);
                    }
                } else {
                    drawBaseTile(g, row, col, localX, localY, blocked, materialIds, worldSeed, biome, profile);
                }
                chunk.tile++;
                if (System.nanoTime() - start >= 1_000_000L) {
                    break;
                }
                }
            } finally {
                g.dispose();
            }
            // Publishes the finished image to the cache of its layer. An overlay chunk with no
            // blocked tiles is stored as an image here, whereas wallOverlayChunkImage stores null
            // for it.
            if (chunk.tile == chunk.cols * chunk.rows) {
                (chunk.overlay ? wallOverlayChunkCache : baseChunkCache)
                        .put(chunkKey(chunk.col, chunk.row), chunk.image);
                warming = null;
            }
        }
        // Covers the whole call, chunk selection included, not just tile drawing.
        lastPrewarmNanos = System.nanoTime() - start;
    }

    /**
     * Flushes the image of the in-progress chunk and forgets it.
     */
    private void cancelWarm() {
        if (warming != null) {
            warming.image.flush();
        }
        warming = null;
    }

    /**
     * Cancels only when chunk position and layer all match, so editing a base tile leaves an
     * overlay warm running.
     */
    private void cancelWarm(int col, int row, boolean overlay) {
        if (warming != null && warming.col == col && warming.row == row
                && warming.overlay == overlay) {
            cancelWarm();
        }
    }

    /**
     * Hands the matching partial chunk to the caller, which takes over its image and resumes
     * drawing from its tile index.
     */
    private WarmChunk takeWarm(int col, int row, boolean overlay) {
        if (warming != null && warming.col == col && warming.row == row
                && warming.overlay == overlay) {
            WarmChunk chunk = warming;
            warming = null;
            return chunk;
        }
        return null;
    }

    /**
     * Builds both layers synchronously for every chunk that touches the screen plus one tile of
     * margin. The division turns tile bounds into chunk indices, e.g. tiles 0..33 with 16-tile
     * chunks give chunks 0..2.
     */
    void prewarmVisible(double cameraX, double cameraY, int worldTileCols, int worldTileRows,
                        boolean[][] blocked, int[][] materialIds, long worldSeed, MapBiome biome,
                        WorldPaletteProfile profile) {
        int startCol = Math.max(0, tileCol(cameraX) - 1) / chunkTiles;
        int endCol = Math.min(worldTileCols - 1, tileCol(cameraX + screenWidth) + 1) / chunkTiles;
        int startRow = Math.max(0, tileRow(cameraY) - 1) / chunkTiles;
        int endRow = Math.min(worldTileRows - 1, tileRow(cameraY + screenHeight) + 1) / chunkTiles;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                worldBaseChunkImage(col, row, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, profile);
                wallOverlayChunkImage(col, row, worldTileCols, worldTileRows, blocked, materialIds, biome, profile);
            }
        }
    }

    long lastBuildNanos() {
        return lastBuildNanos;
    }

    long lastBlitNanos() {
        return lastBlitNanos;
    }

    /**
     * Build and blit counters are reset at the start of each drawChunks pass, so they describe
     * only the latest pass plus any builds made after it.
     */
    int lastBuilds() {
        return lastBuilds;
    }

    int lastBlits() {
        return lastBlits;
    }
    private int lastBuilds;
    private int lastBlits;
    /**
     * Keyed by chunkKey. The overlay cache may map a key to null for a chunk without walls, so
     * callers use containsKey to tell "known empty" from "not built".
     */
    private final Map<Long, BufferedImage> baseChunkCache = new BoundedCache<>("worldBaseChunks", 512, CHUNK_CACHE_PIXEL_BUDGET);
    private final Map<Long, BufferedImage> wallOverlayChunkCache = new BoundedCache<>("worldWallOverlayChunks", 512, CHUNK_CACHE_PIXEL_BUDGET);

    WorldChunkRenderer(int screenWidth, int screenHeight, int tileSize, int chunkTiles) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.tileSize = tileSize;
        this.chunkTiles = chunkTiles;
    }
    /**
     * Convenience overloads derive the palette profile from the biome.
     */
    void drawWorld(Graphics2D g, double cameraX, double cameraY, int worldTileCols, int worldTileRows,
                   boolean[][] blocked, int[][] materialIds, long worldSeed, MapBiome biome) {
        drawWorld(g, cameraX, cameraY, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, WorldPaletteProfile.fromBiome(biome));
    }

    void drawWorld(Graphics2D g, double cameraX, double cameraY, int worldTileCols, int worldTileRows,
                   boolean[][] blocked, int[][] materialIds, long worldSeed, MapBiome biome,
                   WorldPaletteProfile profile) {
        drawWorldViewport(g, cameraX, cameraY, screenWidth, screenHeight, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, profile);
    }

    void drawWorldViewport(Graphics2D g, double cameraX, double cameraY, int viewportWidth, int viewportHeight,
                           int worldTileCols, int worldTileRows, boolean[][] blocked, int[][] materialIds,
                           long worldSeed, MapBiome biome) {
        drawWorldViewport(g, cameraX, cameraY, viewportWidth, viewportHeight, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, WorldPaletteProfile.fromBiome(biome));
    }

    /**
     * The background fill shows wherever no chunk is drawn, such as past the world edge.
     */
    void drawWorldViewport(Graphics2D g, double cameraX, double cameraY, int viewportWidth, int viewportHeight,
                           int worldTileCols, int worldTileRows, boolean[][] blocked, int[][] materialIds,
                           long worldSeed, MapBiome biome, WorldPaletteProfile profile) {
        g.setColor(new Color(22, 26, 33));
        g.fillRect(0, 0, viewportWidth, viewportHeight);
        drawChunks(g, cameraX, cameraY, viewportWidth, viewportHeight, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, profile, false);
    }

    void drawWallOccluders(Graphics2D g, double cameraX, double cameraY, int worldTileCols, int worldTileRows,
                           boolean[][] blocked, int[][] materialIds, long worldSeed, MapBiome biome) {
        drawWallOccluders(g, cameraX, cameraY, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, WorldPaletteProfile.fromBiome(biome));
    }

    void drawWallOccluders(Graphics2D g, double cameraX, double cameraY, int worldTileCols, int worldTileRows,
                           boolean[][] blocked, int[][] materialIds, long worldSeed, MapBiome biome,
                           WorldPaletteProfile profile) {
        // Draws the wall overlay over the full screen size with no background fill, so it can be
        // painted over what was drawn before it.
        drawChunks(g, cameraX, cameraY, screenWidth, screenHeight, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, profile, true);
    }

    /**
     * Drops device copies, the in-progress chunk, and both chunk caches.
     */
    void clear() {
        baseCopies.clear();
        wallCopies.clear();
        cancelWarm();
        baseChunkCache.clear();
        wallOverlayChunkCache.clear();
    }

    /**
     * Rejects negative tiles, because integer division would map -1 to chunk 0. Only the base
     * layer of the chunk holding the tile is dropped.
     */
    void invalidateBaseTile(int row, int col) {
        if (row < 0 || col < 0) return;
        cancelWarm(col / chunkTiles, row / chunkTiles, false);
        BufferedImage image = baseChunkCache.remove(chunkKey(col / chunkTiles, row / chunkTiles));
        if (image != null) {
            baseCopies.forget(image);
            image.flush();
        }
    }

    /**
     * Drops both layers of the chunk holding the tile. A cached null overlay is removed as well,
     * so the chunk is rechecked for walls on its next build.
     */
    void invalidateTile(int row, int col) {
        if (row < 0 || col < 0) return;
        cancelWarm(col / chunkTiles, row / chunkTiles, false);
        cancelWarm(col / chunkTiles, row / chunkTiles, true);
        long key = chunkKey(col / chunkTiles, row / chunkTiles);
        BufferedImage base = baseChunkCache.remove(key);
        BufferedImage overlay = wallOverlayChunkCache.remove(key);
        if (base != null) {
            baseCopies.forget(base);
            base.flush();
        }
        if (overlay != null) {
            wallCopies.forget(overlay);
            overlay.flush();
        }
    }

    /**
     * Invalidates each chunk overlapping the region by passing its top-left tile. Example with
     * 16-tile chunks: rows 10..40 cover chunk rows 0..2.
     */
    void invalidateRegion(int minRow, int minCol, int maxRow, int maxCol) {
        for (int row = Math.max(0, minRow) / chunkTiles; row <= maxRow / chunkTiles; row++) {
            for (int col = Math.max(0, minCol) / chunkTiles; col <= maxCol / chunkTiles; col++) {
                invalidateTile(row * chunkTiles, col * chunkTiles);
            }
        }
    }

    /**
     * Resets the timing and count fields so they describe this pass only, then computes the
     * visible tile range with one tile of margin, clamped to the world.
     */
    private void drawChunks(Graphics2D g, double cameraX, double cameraY, int viewportWidth, int viewportHeight,
                            int worldTileCols, int worldTileRows, boolean[][] blocked, int[][] materialIds,
                            long worldSeed, MapBiome biome, WorldPaletteProfile profile, boolean overlay) {
        lastBuildNanos = 0L;
        lastBlitNanos = 0L;
        lastBuilds = 0;
        lastBlits = 0;
        int startCol = Math.max(0, tileCol(cameraX) - 1);
        int endCol = Math.min(worldTileCols - 1, tileCol(cameraX + viewportWidth) + 1);
        int startRow = Math.max(0, tileRow(cameraY) - 1);
        int endRow = Math.min(worldTileRows - 1, tileRow(cameraY + viewportHeight) + 1);
        Rectangle clip = g.getClipBounds();
        if (clip != null) {
            // Narrows the range to the clip; width and height are exclusive, hence the -1.
            startCol = Math.max(startCol, tileCol(cameraX + clip.x));
            endCol = Math.min(endCol, tileCol(cameraX + clip.x + clip.width - 1));
            startRow = Math.max(startRow, tileRow(cameraY + clip.y));
            endRow = Math.min(endRow, tileRow(cameraY + clip.y + clip.height - 1));
        }
        // Returns when the clip misses the world entirely.
        if (startCol > endCol || startRow > endRow) {
            return;
        }
        int startChunkCol = startCol / chunkTiles;
        int endChunkCol = endCol / chunkTiles;
        int startChunkRow = startRow / chunkTiles;
        int endChunkRow = endRow / chunkTiles;
        // A batch is opened only on the OpenGL pipeline. Try-with-resources skips close on a null
        // resource, so the plain drawImage path needs no batch.
        try (DevicePixelSpriteCache.Batch batch = RenderPipelineConfig.java2dOpenGlEnabled()
                ? (overlay ? wallCopies : baseCopies).begin(g) : null) {
            for (int chunkY = startChunkRow; chunkY <= endChunkRow; chunkY++) {
                for (int chunkX = startChunkCol; chunkX <= endChunkCol; chunkX++) {
                    BufferedImage chunk = overlay
                            ? wallOverlayChunkImage(chunkX, chunkY, worldTileCols, worldTileRows, blocked, materialIds, biome, profile)
                            : worldBaseChunkImage(chunkX, chunkY, worldTileCols, worldTileRows, blocked, materialIds, worldSeed, biome, profile);
                    // Null means an overlay chunk with no walls, so nothing is drawn.
                    if (chunk != null) {
                        // Math.floor rather than a cast keeps negative offsets consistent: -3.5
                        // becomes -4, not -3, so adjacent chunks still line up.
                        int drawX = screenFloor(chunkX * chunkTiles * tileSize - cameraX);
                        int drawY = screenFloor(chunkY * chunkTiles * tileSize - cameraY);
                        long blitStart = System.nanoTime();
                        if (batch == null) {
                            g.drawImage(chunk, drawX, drawY, null);
                        } else {
                            batch.draw(chunk, drawX, drawY, chunk.getWidth(), chunk.getHeight());
                        }
                        lastBlitNanos += System.nanoTime() - blitStart;
                        lastBlits++;
                    }
                }
            }
        }
    }

    /**
     * Returns the cached base chunk or builds it, resuming from a matching warm chunk when one
     * exists. Build time and count are added to the per-pass totals.
     */
    private BufferedImage worldBaseChunkImage(int chunkX, int chunkY, int worldTileCols, int worldTileRows, boolean[][] blocked, int[][] materialIds, long worldSeed, MapBiome biome, WorldPaletteProfile profile) {
        long key = chunkKey(chunkX, chunkY);
        BufferedImage existing = baseChunkCache.get(key);
        if (existing != null) return existing;
        WarmChunk warm = takeWarm(chunkX, chunkY, false);
        int startX = chunkX * chunkTiles;
        long buildStart = System.nanoTime();
        int startY = chunkY * chunkTiles;
        int cols = Math.max(0, Math.min(chunkTiles, worldTileCols - startX));
        int rows = Math.max(0, Math.min(chunkTiles, worldTileRows - startY));
        // On the OpenGL pipeline a software image is made, since drawing there goes through the
        // device copy batch; otherwise RenderImageFactory.opaque is used. Width and height are at
        // least 1 px.
        BufferedImage chunk = warm != null ? warm.image
                : RenderPipelineConfig.java2dOpenGlEnabled()
                        ? RenderImageFactory.softwareOpaque(Math.max(1, cols * tileSize), Math.max(1, rows * tileSize), "WorldChunkRenderer")
                        : RenderImageFactory.opaque(Math.max(1, cols * tileSize), Math.max(1, rows * tileSize), "WorldChunkRenderer");
        Graphics2D cg = chunk.createGraphics();
        // A resumed chunk starts at its saved tile index, so tiles drawn by prewarmAhead are not
        // drawn again.
        for (int tile = warm == null ? 0 : warm.tile; tile < cols * rows; tile++) {
            int y = tile / cols;
            int x = tile % cols;
            drawBaseTile(cg, startY + y, startX + x, x, y, blocked, materialIds, worldSeed, biome, profile);
        }
        cg.dispose();
        baseChunkCache.put(key, chunk);
        lastBuildNanos += System.nanoTime() - buildStart;
        lastBuilds++;
        return chunk;
    }

    /**
     * Gathers the neighbour data for one tile and draws it at its position inside the chunk. Walls
     * get a wall perimeter mask and seams; floors get a floor perimeter mask and an overgrowth
     * mask.
     */
    private void drawBaseTile(Graphics2D g, int row, int col, int chunkX, int chunkY, boolean[][] blocked, int[][] materialIds,
                              long worldSeed, MapBiome biome, WorldPaletteProfile profile) {
        int materialId = materialIds[row][col];
        int perimeterMask = blocked[row][col]
                ? WorldMaterialTopology.wallPerimeterMask(blocked, row, col)
                : WorldMaterialTopology.floorPerimeterMask(blocked, materialIds, biome, row, col);
        int bushNeighborMask = blocked[row][col] ? 0
                : WorldMaterialTopology.overgrownNeighborMask(blocked, materialIds, biome, row, col);
        WorldMaterialTopology.WallSeams wallSeams = blocked[row][col]
                ? WorldMaterialTopology.wallSeams(blocked, materialIds, biome, row, col)
                : WorldMaterialTopology.WallSeams.NONE;
        // The second seed is derived from the same formula with row and column offset by 19 and
        // 23, giving a second value per tile that is still stable.
        WorldLayerRenderer.drawBaseTile(g, row, col, chunkX * tileSize, chunkY * tileSize, tileSize,
                blocked[row][col], materialId, perimeterMask, wallSeams, bushNeighborMask,
                tileSeed(row, col, materialId, worldSeed), tileSeed(row + 19, col + 23, materialId, worldSeed), biome, profile);
    }

    private BufferedImage wallOverlayChunkImage(int chunkX, int chunkY, int worldTileCols, int worldTileRows,
                                                boolean[][] blocked, int[][] materialIds, MapBiome biome,
                                                WorldPaletteProfile profile) {
        long key = chunkKey(chunkX, chunkY);
        // containsKey comes first, because a cached null means "no walls here" and must not
        // trigger a rebuild.
        if (wallOverlayChunkCache.containsKey(key)) return wallOverlayChunkCache.get(key);
        WarmChunk warm = takeWarm(chunkX, chunkY, true);
        long buildStart = System.nanoTime();
        int startX = chunkX * chunkTiles;
        int startY = chunkY * chunkTiles;
        int cols = Math.max(0, Math.min(chunkTiles, worldTileCols - startX));
        int rows = Math.max(0, Math.min(chunkTiles, worldTileRows - startY));
        // A wall-free chunk caches null, and the image of any adopted warm chunk is flushed
        // because it is not kept.
        if (!chunkHasBlockedTiles(startX, startY, cols, rows, blocked)) {
            if (warm != null) {
                warm.image.flush();
            }
            wallOverlayChunkCache.put(key, null);
            return null;
        }
        BufferedImage chunk = warm != null ? warm.image
                : RenderImageFactory.translucent(Math.max(1, cols * tileSize), Math.max(1, rows * tileSize), "WorldChunkRenderer");
        Graphics2D cg = chunk.createGraphics();
        // Only blocked tiles are drawn; the others keep the image's initial pixels.
        for (int tile = warm == null ? 0 : warm.tile; tile < cols * rows; tile++) {
            int y = tile / cols;
            int x = tile % cols;
            int row = startY + y;
            int col = startX + x;
            if (blocked[row][col]) {
                WorldLayerRenderer.drawWallOverlayTile(cg, x * tileSize, y * tileSize, tileSize, materialIds[row][col],
                        WorldMaterialTopology.wallPerimeterMask(blocked, row, col),
                        WorldMaterialTopology.wallSeams(blocked, materialIds, biome, row, col), biome, profile);
            }
        }
        cg.dispose();
        wallOverlayChunkCache.put(key, chunk);
        lastBuildNanos += System.nanoTime() - buildStart;
        lastBuilds++;
        return chunk;
    }

    /**
     * Scans the chunk's tiles row by row and returns true at the first blocked one.
     */
    private boolean chunkHasBlockedTiles(int startX, int startY, int cols, int rows, boolean[][] blocked) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (blocked[startY + y][startX + x]) return true;
            }
        }
        return false;
    }

    /**
     * Packs the chunk row into the high 32 bits and the column into the low 32 bits; the mask
     * stops a negative column from sign-extending over the row. Example: column 3, row 2 gives
     * 0x0000000200000003.
     */
    private long chunkKey(int chunkX, int chunkY) {
        return ((long) chunkY << 32) ^ (chunkX & 0xffffffffL);
    }

    /**
     * Mixes position, material and both halves of the world seed, then applies an xorshift 13/17/5
     * scramble. Int overflow wraps, and the same inputs always give the same value, so rebuilt
     * chunks look identical.
     */
    private int tileSeed(int row, int col, int materialId, long worldSeed) {
        int value = row * 928371 + col * 689287 + materialId * 31337 + (int) (worldSeed ^ (worldSeed >>> 32));
        value ^= value << 13;
        value ^= value >>> 17;
        value ^= value << 5;
        return value;
    }

    /**
     * Flooring maps negative coordinates to negative tiles; e.g. x = -5 with 32 px tiles gives -1,
     * not 0.
     */
    private int tileCol(double x) {
        return (int) Math.floor(x / tileSize);
    }

    private int tileRow(double y) {
        return (int) Math.floor(y / tileSize);
    }

    private int screenFloor(double value) {
        return (int) Math.floor(value);
    }
}
