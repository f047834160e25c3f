/*
 * Caches the floor and wall lighting layers as one image per 8-tile chunk, so a frame repaints
 * only the chunks whose content changed. Each frame calls prepare, or prewarm, which ignores the
 * refresh budget, before drawing. render walks the visible chunks and compares the signatures from
 * the caller's providers. It repaints chunks through the Painters as needed and records each
 * chunk's screen offset. drawFloors and drawWalls then blit what the last pass recorded, and they
 * draw nothing after invalidate until the next pass.
 */
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class WorldLightingChunkCache {
	/**
	 * Paints one chunk into a graphics context already scaled to logical pixels. originX/originY
	 * is the chunk's world pixel origin, and width/height is its logical size.
	 */
	interface Painter {
		void paint(Graphics2D graphics, double originX, double originY, int width, int height);
	}

	/**
	 * The returned value must change whenever the chunk's painted content would change, because an
	 * equal value lets the cached image be reused.
	 */
	interface SignatureProvider {
		long signature(int chunkY, int chunkX, double originX, double originY, int width, int height);
	}

	private static final int CHUNK_TILES = 8;
	private static final int MAX_CACHED_CHUNKS = 256;
	private static final int MAX_VISIBLE_CHUNKS = 256;
	private static final int MAX_FLOOR_REFRESHES = 2;
	private static final long FLOOR_REFRESH_BUDGET_NANOS = 2_000_000L;

	/**
	 * Holds a chunk's cached images plus the signatures and render scale they were painted with.
	 * The MIN_VALUE signatures are placeholders, since a first build is detected by a null image.
	 */
	private static final class Chunk {
		BufferedImage floor;
		BufferedImage walls;
		long floorSignature = Long.MIN_VALUE;
		long wallSignature = Long.MIN_VALUE;
		double scale;

		void flush() {
			if (floor != null) {
				floor.flush();
			}
			if (walls != null) {
				walls.flush();
			}
			floor = null;
			walls = null;
		}
	}

	// Access-ordered so trim() evicts the least recently used chunks first
	private final LinkedHashMap<Long, Chunk> chunks = new LinkedHashMap<>(64, 0.75f, true);
	/**
	 * These parallel arrays are filled by render and read by drawPrepared, with one slot per
	 * visible chunk in pass order.
	 */
	private final Chunk[] preparedChunks = new Chunk[MAX_VISIBLE_CHUNKS];
	private final double[] preparedScreenX = new double[MAX_VISIBLE_CHUNKS];
	private final double[] preparedScreenY = new double[MAX_VISIBLE_CHUNKS];
	private final int[] preparedLogicalWidth = new int[MAX_VISIBLE_CHUNKS];
	private final int[] preparedLogicalHeight = new int[MAX_VISIBLE_CHUNKS];
	private int preparedChunkCount;
	/**
	 * Build and reuse totals accumulate over all passes, while the dirty, cold, changed, resized
	 * and deferred counts are reset at the start of each pass.
	 */
	private int floorBuilds;
	private int wallBuilds;
	private int floorReuses;
	private int wallReuses;
	private int visibleChunks;
	private int dirtyFloorChunks;
	private int dirtyWallChunks;
	private long rebuiltPixels;
	private boolean rebuiltLastDraw;
	private int deferredFloorChunks;
	private int coldFloorChunks;
	private int changedFloorChunks;
	private int resizedFloorChunks;
	/**
	 * Holds the visible-chunk index just after the last budgeted floor refresh. The next pass
	 * reduces it modulo the visible count.
	 */
	private int refreshCursor;

	void prewarm(double cameraX,
			double cameraY,
			int viewWidth,
			int viewHeight,
			int worldHeight,
			int worldWidth,
			int pixelScale,
			double renderScale,
			SignatureProvider floorSignatures,
			Painter floorPainter,
			SignatureProvider wallSignatures,
			Painter wallPainter) {
		render(cameraX, cameraY, viewWidth, viewHeight, worldHeight, worldWidth, pixelScale,
				renderScale, floorSignatures, floorPainter, wallSignatures, wallPainter, true);
	}

	void prepare(double cameraX,
			double cameraY,
			int viewWidth,
			int viewHeight,
			int worldHeight,
			int worldWidth,
			int pixelScale,
			double renderScale,
			SignatureProvider floorSignatures,
			Painter floorPainter,
			SignatureProvider wallSignatures,
			Painter wallPainter) {
		render(cameraX, cameraY, viewWidth, viewHeight, worldHeight, worldWidth, pixelScale,
				renderScale, floorSignatures, floorPainter, wallSignatures, wallPainter, false);
	}

	void drawFloors(Graphics2D graphics) {
		drawPrepared(graphics, false);
	}

	void drawWalls(Graphics2D graphics) {
		drawPrepared(graphics, true);
	}

	/**
	 * Flushes every image and drops all chunks and prepared slots, so the next pass builds every
	 * visible chunk cold.
	 */
	void invalidate() {
		for (Chunk chunk : chunks.values()) {
			chunk.flush();
		}
		chunks.clear();
		preparedChunkCount = 0;
	}

	int builds() { return floorBuilds; }
	int wallBuilds() { return wallBuilds; }
	int reuses() { return floorReuses; }
	boolean rebuiltLastDraw() { return rebuiltLastDraw; }

	String profilerText() {
		return "chunks " + chunks.size() + "/" + visibleChunks
				+ " retainedPx=" + retainedPixels()
				+ " build f/w=" + floorBuilds + "/" + wallBuilds
				+ " reuse f/w=" + floorReuses + "/" + wallReuses
				+ " dirty f/w=" + dirtyFloorChunks + "/" + dirtyWallChunks
				+ " floor cold/change/resize/defer=" + coldFloorChunks
				+ "/" + changedFloorChunks
				+ "/" + resizedFloorChunks
				+ "/" + deferredFloorChunks
				+ " px=" + rebuiltPixels;
	}

	private long retainedPixels() {
		long pixels = 0L;
		for (Chunk chunk : chunks.values()) {
			if (chunk.floor != null) {
				pixels += (long) chunk.floor.getWidth() * chunk.floor.getHeight();
			}
			if (chunk.walls != null) {
				pixels += (long) chunk.walls.getWidth() * chunk.walls.getHeight();
			}
		}
		return pixels;
	}

	private void render(double cameraX,
			double cameraY,
			int viewWidth,
			int viewHeight,
			int worldHeight,
			int worldWidth,
			int pixelScale,
			double renderScale,
			SignatureProvider floorSignatures,
			Painter floorPainter,
			SignatureProvider wallSignatures,
			Painter wallPainter,
			boolean force) {
		int scale = Math.max(1, pixelScale);
		int chunkPixels = CHUNK_TILES * scale;
		// Gives the highest chunk index per axis: a worldWidth of 50 gives (50 - 1) / 8 = 6. A
		// world size of 0 or less is treated as one tile.
		int maxChunkY = Math.max(0, (Math.max(1, worldHeight) - 1) / CHUNK_TILES);
		int maxChunkX = Math.max(0, (Math.max(1, worldWidth) - 1) / CHUNK_TILES);
		// Example: with pixelScale 4 a chunk is 32 pixels, so cameraX 100 and viewWidth 200 span
		// chunks floor(100/32) = 3 to floor(300/32) = 9, which is then clamped to maxChunkX.
		int firstChunkX = clamp((int) Math.floor(cameraX / chunkPixels), 0, maxChunkX);
		int firstChunkY = clamp((int) Math.floor(cameraY / chunkPixels), 0, maxChunkY);
		int lastChunkX = clamp((int) Math.floor((cameraX + viewWidth) / chunkPixels), 0, maxChunkX);
		int lastChunkY = clamp((int) Math.floor((cameraY + viewHeight) / chunkPixels), 0, maxChunkY);
		double clampedRenderScale = Math.max(0.25, Math.min(1.0, renderScale));

		rebuiltLastDraw = false;
		dirtyFloorChunks = 0;
		dirtyWallChunks = 0;
		resizedFloorChunks = 0;
		changedFloorChunks = 0;
		coldFloorChunks = 0;
		deferredFloorChunks = 0;
		int floorRebuildsThisPass = 0;
		long floorRebuildNanos = 0L;
		preparedChunkCount = 0;
		visibleChunks = Math.max(0, lastChunkX - firstChunkX + 1)
				* Math.max(0, lastChunkY - firstChunkY + 1);
		int columnCount = lastChunkX - firstChunkX + 1;
		// Start where the last budgeted refresh stopped so deferred chunks get their turn
		int startIndex = Math.floorMod(refreshCursor, Math.max(1, visibleChunks));
		// Visible chunks are numbered row by row as row × columnCount + column, and the two lines
		// below decode that number back to chunk coordinates.
		for (int n = 0; n < visibleChunks; n++) {
			int index = (startIndex + n) % visibleChunks;
			int chunkY = firstChunkY + (index / columnCount);
			int chunkX = firstChunkX + (index % columnCount);
			double chunkOriginX = chunkX * (double) chunkPixels;
			double chunkOriginY = chunkY * (double) chunkPixels;
			// Edge chunks are cut to the world's pixel extent. A worldWidth of 50 at scale 4 is
			// 200 pixels, so chunk 6 at origin 192 gets a width of 8.
			int logicalWidth = Math.min(chunkPixels, Math.max(0, worldWidth * scale - (int) chunkOriginX));
			int logicalHeight = Math.min(chunkPixels, Math.max(0, worldHeight * scale - (int) chunkOriginY));
			if (logicalWidth <= 0 || logicalHeight <= 0) {
				continue;
			}
			// Puts chunkY in the high 32 bits and chunkX in the low 32 bits, masked so a negative
			// x cannot sign-extend over the y bits.
			long key = ((long) chunkY << 32) ^ (chunkX & 0xffff_ffffL);
			Chunk chunk = chunks.computeIfAbsent(key, ignored -> new Chunk());
			// The image size is the logical size times the render scale (clamped to 0.25..1),
			// rounded up and at least 1. For example, a 32-pixel chunk at 0.5 gives 16.
			int cachedPixelWidth = Math.max(1, (int) Math.ceil(logicalWidth * clampedRenderScale));
			int cachedPixelHeight = Math.max(1, (int) Math.ceil(logicalHeight * clampedRenderScale));
			// A new chunk starts with scale 0, so this is true for it as well, but its null image
			// already forces a build.
			boolean scaleChanged = Math.abs(chunk.scale - clampedRenderScale) > 0.0001;
			long floorSignature = floorSignatures.signature(chunkY, chunkX, chunkOriginX, chunkOriginY,
					logicalWidth, logicalHeight);
			boolean firstBuild = chunk.floor == null;
			boolean resized = !firstBuild && (chunk.floor.getWidth() != cachedPixelWidth
					|| chunk.floor.getHeight() != cachedPixelHeight || scaleChanged);
			// Only a signature change on a correctly sized image counts as mutable. Cold and
			// resized images are rebuilt whatever their signature.
			boolean mutable = !firstBuild && !resized && chunk.floorSignature != floorSignature;
			if (firstBuild) {
				coldFloorChunks++;
			}
			if (resized) {
				resizedFloorChunks++;
			}
			if (mutable) {
				changedFloorChunks++;
			}
			// Content-only changes are limited per pass by count and time; cold and resized chunks always build
			boolean budgetAllows = floorRebuildsThisPass < MAX_FLOOR_REFRESHES
					&& (floorRebuildsThisPass == 0
					|| floorRebuildNanos < FLOOR_REFRESH_BUDGET_NANOS);
			if (firstBuild || resized || (mutable && (force || budgetAllows))) {
				long floorStart = System.nanoTime();
				chunk.floor = rebuild(chunk.floor, cachedPixelWidth, cachedPixelHeight, clampedRenderScale,
						chunkOriginX, chunkOriginY, logicalWidth, logicalHeight, floorPainter);
				// Only content refreshes use up the budget and move the cursor, so the next pass
				// begins with the chunk after this one.
				if (mutable) {
					floorRebuildsThisPass++;
					floorRebuildNanos += System.nanoTime() - floorStart;
					refreshCursor = index + 1;
				}
				chunk.floorSignature = floorSignature;
				floorBuilds++;
				dirtyFloorChunks++;
				rebuiltPixels += (long) cachedPixelWidth * cachedPixelHeight;
				rebuiltLastDraw = true;
			} else if (mutable) {
				deferredFloorChunks++;
				floorReuses++;
			} else {
				floorReuses++;
			}

			long wallSignature = wallSignatures.signature(chunkY, chunkX, chunkOriginX, chunkOriginY,
					logicalWidth, logicalHeight);
			// Wall layers have no budget, so any change of size, scale or signature rebuilds them
			// in the same pass.
			if (chunk.walls == null || chunk.walls.getWidth() != cachedPixelWidth
					|| chunk.walls.getHeight() != cachedPixelHeight || scaleChanged
					|| chunk.wallSignature != wallSignature) {
				chunk.walls = rebuild(chunk.walls, cachedPixelWidth, cachedPixelHeight, clampedRenderScale,
						chunkOriginX, chunkOriginY, logicalWidth, logicalHeight, wallPainter);
				chunk.wallSignature = wallSignature;
				wallBuilds++;
				dirtyWallChunks++;
				rebuiltPixels += (long) cachedPixelWidth * cachedPixelHeight;
				rebuiltLastDraw = true;
			} else {
				wallReuses++;
			}
			// Stored after both layers, so the next pass compares against the scale these images
			// were just checked or built at.
			chunk.scale = clampedRenderScale;
			// There are only 256 slots, so in a view with more chunks, those past the 256th are
			// still built and counted but are not recorded for drawing.
			if (preparedChunkCount < preparedChunks.length) {
				preparedChunks[preparedChunkCount] = chunk;
				preparedScreenX[preparedChunkCount] = chunkOriginX - cameraX;
				preparedScreenY[preparedChunkCount] = chunkOriginY - cameraY;
				preparedLogicalWidth[preparedChunkCount] = logicalWidth;
				preparedLogicalHeight[preparedChunkCount] = logicalHeight;
				preparedChunkCount++;
			}
		}
		// Trim runs after the pass and keeps every visible chunk, so the cache can briefly hold more
		// than 256 chunks during it, and keeps more while the view covers more than 256.
		trim();
	}

	/**
	 * Reuses the image when its size matches; otherwise it flushes the old image and allocates a
	 * new one. The Clear fill wipes pixels left from an earlier paint. The scale lets the painter
	 * work in logical pixels while the image stays at its reduced size.
	 */
	private BufferedImage rebuild(BufferedImage image,
			int pixelWidth,
			int pixelHeight,
			double scale,
			double originX,
			double originY,
			int logicalWidth,
			int logicalHeight,
			Painter painter) {
		if (image == null || image.getWidth() != pixelWidth || image.getHeight() != pixelHeight) {
			if (image != null) {
				image.flush();
			}
			image = RenderImageFactory.translucent(pixelWidth, pixelHeight, "WorldLightingChunkCache");
		}
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, pixelWidth, pixelHeight);
		g.setComposite(AlphaComposite.SrcOver);
		g.scale(scale, scale);
		painter.paint(g, originX, originY, logicalWidth, logicalHeight);
		g.dispose();
		return image;
	}

	/**
	 * Each chunk is translated to its screen offset and then scaled back to its logical size, so a
	 * 16-pixel image covering 32 logical pixels is scaled by 2. Nearest-neighbour sampling is
	 * used, and the old interpolation hint is restored only when one was set.
	 */
	private void drawPrepared(Graphics2D graphics, boolean walls) {
		if (graphics == null || preparedChunkCount <= 0) {
			return;
		}
		Object previousInterpolation =
				graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		for (int index = 0; index < preparedChunkCount; index++) {
			Chunk chunk = preparedChunks[index];
			BufferedImage image = walls ? chunk.walls : chunk.floor;
			AffineTransform transform = AffineTransform.getTranslateInstance(
					preparedScreenX[index], preparedScreenY[index]);
			transform.scale(
					preparedLogicalWidth[index] / (double) image.getWidth(),
					preparedLogicalHeight[index] / (double) image.getHeight());
			graphics.drawImage(image, transform, null);
		}
		if (previousInterpolation != null) {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					previousInterpolation);
		}
	}

	/**
	 * Evicts from the head of the access order, least recently used first, until the size is at
	 * most the larger of 256 and the visible chunk count.
	 */
	private void trim() {
		Iterator<Map.Entry<Long, Chunk>> iterator = chunks.entrySet().iterator();
		while (chunks.size() > Math.max(MAX_CACHED_CHUNKS, visibleChunks) && iterator.hasNext()) {
			iterator.next().getValue().flush();
			iterator.remove();
		}
	}

	private int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
