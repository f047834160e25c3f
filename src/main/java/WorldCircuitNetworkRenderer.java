/*
 * Draws a circuit-board style layer for a WorldCircuitNetwork in two passes: a static layer of
 * buses, components and terminal chips baked into 320-pixel square chunk images, and an animated
 * layer of current pulses, terminal state rings and component flashes drawn every frame.
 * drawStatic builds static chunks on demand. prewarmAhead builds them ahead of time, rendering one
 * chunk a few items per call, and drawStatic can take over that half-done chunk through the shared
 * warming field. The chunk cache and any chunk in progress are dropped whenever the network
 * instance or the accessibility version changes, since baked colors come from both. drawCurrents
 * draws in world coordinates on a translated copy of the caller's graphics, and it skips shapes
 * whose sample points fall outside an optional visibility grid.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * All mutable state lives in instance fields that every draw call reads and overwrites without
 * locking.
 */
final class WorldCircuitNetworkRenderer {
    /**
     * Side length in pixels of each cached static chunk. A chunk covers world pixels [chunkX *
     * 320, chunkX * 320 + 320) and holds 320 * 320 = 102,400 pixels. prewarmAhead also uses a
     * fifth of it, 64 px, as its search margin.
     */
    private static final int STATIC_CHUNK_SIZE = 320;
    /**
     * Unit of 1,048,576 pixels used when sizing the chunk cache.
     */
    private static final long MEGAPIXEL = 1024L * 1024L;
    /**
     * Scratch output for pointAlong, reused for every pulse so no array is allocated per pulse.
     * The next pointAlong call overwrites it, so the caller must read both values first.
     */
    private final double[] pulsePosition = new double[2];
    /**
     * Maps a packed chunk key (chunkY in the high 32 bits, chunkX's low 32 bits below) to its
     * baked image, or to null for a chunk known to be empty. Lookups use containsKey so that a
     * null entry still counts as cached. Example: chunkX = -1, chunkY = 2 gives (2L << 32) ^
     * 0xFFFFFFFFL.
     */
    private final Map<Long, BufferedImage> staticChunkCache = new BoundedCache<>("worldCircuitStaticChunks", 64, 5L * MEGAPIXEL);
    /**
     * Network instance the cached chunks were drawn from; ensureNetwork compares it by reference,
     * not by content.
     */
    private WorldCircuitNetwork staticChunkNetwork;
    /**
     * Starts at Integer.MIN_VALUE so the first ensureNetwork call sees any other accessibility
     * version as a change.
     */
    private int staticChunkAccessibilityVersion = Integer.MIN_VALUE;
    /**
     * Build time summed over every chunk staticChunkImage built during the last drawStatic call.
     */
    private long lastStaticBuildNanos;
    /**
     * Time of the last drawStatic chunk loop with the build time subtracted, leaving only the
     * image drawing.
     */
    private long lastStaticBlitNanos;
    /**
     * Chunks built synchronously in the last drawStatic call, empty ones included.
     */
    private int lastStaticChunksBuilt;
    /**
     * Chunk being rendered across several prewarmAhead calls. drawStatic takes it over if it needs
     * that chunk before it is finished.
     */
    private WarmStaticChunk warming;
    /**
     * Elapsed time and item count of the last prewarmAhead call; both are reset at its start.
     */
    private long lastPrewarmNanos;
    private int lastPrewarmItems;
    /**
     * Entity position at the previous prewarmAhead call. NaN means there is no earlier sample, so
     * motion extrapolation is skipped. Only the X field is tested for NaN, so previousWarmY needs
     * no sentinel of its own.
     */
    private double previousWarmX = Double.NaN;
    private double previousWarmY;
    /**
     * Most static items prewarmAhead renders in one call; the 1 ms time check can stop it sooner.
     */
    private static final int PREWARM_ITEM_LIMIT = 24;

    /**
     * A partly rendered chunk: its grid coordinates, its world region, the image it draws into and
     * the flat index of the next item to draw.
     */
    private static final class WarmStaticChunk {
        final int x;
        final int y;
        final Rectangle2D region;
        final BufferedImage image;
        /**
         * Next index into the flat bus, component, terminal order of staticItemCount; it equals
         * that count once the image is complete.
         */
        int item;

        WarmStaticChunk(int x, int y, Rectangle2D region, BufferedImage image) {
            this.x = x;
            this.y = y;
            this.region = region;
            this.image = image;
        }
    }

    /**
     * Diagnostics from the last prewarmAhead call.
     */
    long lastPrewarmNanos() { return lastPrewarmNanos; }
    int lastPrewarmItems() { return lastPrewarmItems; }

    /**
     * Drops every cached chunk and any chunk in progress when the network instance or the
     * accessibility version changes, because baked colors come from AccessibilitySettings and the
     * network's biome. It also clears the motion sample so the next prewarm does not extrapolate
     * from a position in the old network.
     */
    private void ensureNetwork(WorldCircuitNetwork network) {
        int accessibilityVersion = AccessibilitySettings.version();
        if (staticChunkNetwork != network || staticChunkAccessibilityVersion != accessibilityVersion) {
            staticChunkCache.clear();
            cancelWarm();
            previousWarmX = Double.NaN;
            staticChunkNetwork = network;
            staticChunkAccessibilityVersion = accessibilityVersion;
        }
    }

    private void cancelWarm() {
        // The image never reached the cache, so its resources are released here. staticChunkImage
        // clears warming before adopting an image, so an image already in the cache is not
        // flushed.
        if (warming != null) warming.image.flush();
        warming = null;
    }

    // Incrementally renders the nearest uncached chunk in the direction of motion, within a small item and time budget.
    void prewarmAhead(WorldCircuitNetwork network, double entityX, double entityY, int viewWidth, int viewHeight) {
        // Both diagnostics are reset first so an early return reports zero work.
        long startNanos = System.nanoTime();
        lastPrewarmItems = 0;
        lastPrewarmNanos = 0L;
        // Called before the null check, so passing a null network still clears the cache and
        // cancels warming.
        ensureNetwork(network);
        if (network == null || network.isEmpty()) return;
        // Velocity extrapolation: the displacement since the last call times 24, clamped to one
        // chunk (±320) on each axis. Example: a move of 5 px gives dx = 120, and a move of 20 px
        // gives 480, clamped to 320.
        double dx = Double.isNaN(previousWarmX) ? 0.0 : Math.max(-320.0, Math.min(320.0, (entityX - previousWarmX) * 24.0));
        double dy = Double.isNaN(previousWarmX) ? 0.0 : Math.max(-320.0, Math.min(320.0, (entityY - previousWarmY) * 24.0));
        previousWarmX = entityX;
        previousWarmY = entityY;
        // Chunk range covering the predicted view plus a 64 px margin on each side, with entityX
        // used as the view's left edge. Example: entityX + dx = 1000 and viewWidth = 800 give minX
        // = floorDiv(936, 320) = 2 and maxX = floorDiv(1864, 320) = 5.
        int minX = Math.floorDiv((int) Math.floor(entityX + dx) - STATIC_CHUNK_SIZE / 5, STATIC_CHUNK_SIZE);
        int minY = Math.floorDiv((int) Math.floor(entityY + dy) - STATIC_CHUNK_SIZE / 5, STATIC_CHUNK_SIZE);
        int maxX = Math.floorDiv((int) Math.floor(entityX + dx) + viewWidth + STATIC_CHUNK_SIZE / 5, STATIC_CHUNK_SIZE);
        int maxY = Math.floorDiv((int) Math.floor(entityY + dy) + viewHeight + STATIC_CHUNK_SIZE / 5, STATIC_CHUNK_SIZE);
        // A chunk that has drifted out of the predicted range is abandoned and its progress is
        // lost.
        if (warming != null && (warming.x < minX || warming.x > maxX || warming.y < minY || warming.y > maxY)) cancelWarm();
        // Picks the uncached chunk whose center is nearest, by squared distance, to the predicted
        // view center. Empty chunks already stored as null count as cached and are skipped.
        if (warming == null) {
            double bestDistance = Double.POSITIVE_INFINITY;
            int bestX = 0;
            int bestY = 0;
            for (int chunkY = minY; chunkY <= maxY; chunkY++) {
                for (int chunkX = minX; chunkX <= maxX; chunkX++) {
                    // Same key packing as staticChunkImage; the two must stay identical or
                    // prewarmed chunks would never be found.
                    if (staticChunkCache.containsKey(((long) chunkY << 32) ^ (chunkX & 0xFFFFFFFFL))) continue;
                    double centerX = (chunkX + 0.5) * STATIC_CHUNK_SIZE - (entityX + dx + viewWidth * 0.5);
                    double centerY = (chunkY + 0.5) * STATIC_CHUNK_SIZE - (entityY + dy + viewHeight * 0.5);
                    double distance = centerX * centerX + centerY * centerY;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestX = chunkX;
                        bestY = chunkY;
                    }
                }
            }
            // bestDistance stays infinite only when every chunk in range is already cached, and
            // then nothing new is started.
            if (Double.isFinite(bestDistance)) {
                Rectangle2D.Double region = new Rectangle2D.Double((double) bestX * STATIC_CHUNK_SIZE,
                        (double) bestY * STATIC_CHUNK_SIZE, STATIC_CHUNK_SIZE, STATIC_CHUNK_SIZE);
                // Only chunks with content get an image. An empty one is recorded as a null entry
                // so later searches and drawStatic skip it without testing it again.
                if (hasStaticContent(network, region))
                    warming = new WarmStaticChunk(bestX, bestY, region, RenderImageFactory.softwareTranslucent(
                            STATIC_CHUNK_SIZE, STATIC_CHUNK_SIZE, "WorldCircuitNetworkRenderer"));
                else staticChunkCache.put(((long) bestY << 32) ^ (bestX & 0xFFFFFFFFL), null);
            }
        }
        // Resumes the chunk from chunk.item. Each call makes a fresh Graphics2D, translated so
        // that world coordinates land in the chunk image.
        if (warming != null) {
            WarmStaticChunk chunk = warming;
            Graphics2D graphics = chunk.image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.translate(-chunk.region.getX(), -chunk.region.getY());
            try {
                // Item count is read each call; a change of network instance has already cancelled
                // the chunk in ensureNetwork before this point.
                int itemCount = staticItemCount(network);
                // The time check runs after each item, so at least one item is drawn per call even
                // on a slow frame. With both limits, a call draws at most 24 items.
                while (chunk.item < itemCount && lastPrewarmItems < PREWARM_ITEM_LIMIT) {
                    renderStaticItems(graphics, network, chunk.region, chunk.item, chunk.item + 1);
                    chunk.item++;
                    lastPrewarmItems++;
                    if (System.nanoTime() - startNanos >= 1_000_000L) break;
                }
                // Only a finished chunk is cached. A partial one stays in warming for the next
                // call, or for staticChunkImage to finish.
                if (chunk.item == itemCount) {
                    staticChunkCache.put(((long) chunk.y << 32) ^ (chunk.x & 0xFFFFFFFFL), chunk.image);
                    warming = null;
                }
            } finally { graphics.dispose(); }
        }
        lastPrewarmNanos = System.nanoTime() - startNanos;
    }

    /**
     * Blits the cached chunks that overlap the visible part of the view at world offset (originX,
     * originY), building any missing chunk synchronously.
     */
    void drawStatic(Graphics2D graphics, WorldCircuitNetwork network, int originX, int originY, int viewWidth, int viewHeight) {
        lastStaticBuildNanos = 0L;
        lastStaticBlitNanos = 0L;
        lastStaticChunksBuilt = 0;
        // Unlike prewarmAhead, a null or empty network returns before ensureNetwork, leaving the
        // cache untouched.
        if (network == null || network.isEmpty()) return;
        ensureNetwork(network);
        // The view rectangle is narrowed by the caller's clip, so chunks outside a partial repaint
        // are neither built nor drawn.
        Rectangle viewport = new Rectangle(0, 0, viewWidth, viewHeight);
        Rectangle clip = graphics.getClipBounds();
        if (clip != null) viewport = viewport.intersection(clip);
        if (viewport.isEmpty()) return;
        // Inclusive chunk range in world pixels. The -1 keeps a view that ends exactly on a chunk
        // edge from pulling in the next chunk. Example: originX = 500 and width = 800 give chunks
        // floorDiv(500, 320) = 1 through floorDiv(1299, 320) = 4.
        int minChunkX = Math.floorDiv(originX + viewport.x, STATIC_CHUNK_SIZE);
        int maxChunkX = Math.floorDiv(originX + viewport.x + viewport.width - 1, STATIC_CHUNK_SIZE);
        int minChunkY = Math.floorDiv(originY + viewport.y, STATIC_CHUNK_SIZE);
        int maxChunkY = Math.floorDiv(originY + viewport.y + viewport.height - 1, STATIC_CHUNK_SIZE);
        long blitStart = System.nanoTime();
        for (int chunkY = minChunkY; chunkY <= maxChunkY; chunkY++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                // Null means the chunk has no static content.
                BufferedImage image = staticChunkImage(network, chunkX, chunkY);
                if (image == null) continue;
                // Chunk image placed at its world corner minus the origin, which is view
                // coordinates.
                graphics.drawImage(image, chunkX * STATIC_CHUNK_SIZE - originX, chunkY * STATIC_CHUNK_SIZE - originY, null);
            }
        }
        // staticChunkImage adds its build time into lastStaticBuildNanos during the loop, so
        // subtracting it leaves only drawing time. The clamp below keeps the reported value at
        // zero or above.
        lastStaticBlitNanos = System.nanoTime() - blitStart - lastStaticBuildNanos;
        if (lastStaticBlitNanos < 0L) lastStaticBlitNanos = 0L;
    }

    long lastStaticBuildNanos() { return lastStaticBuildNanos; }
    long lastStaticBlitNanos() { return lastStaticBlitNanos; }
    int lastStaticChunksBuilt() { return lastStaticChunksBuilt; }
    /**
     * Counts null entries for empty chunks as well as images.
     */
    int cachedStaticChunkCount() { return staticChunkCache.size(); }

    /**
     * Sums width * height of the non-null cached images, skipping entries that mark empty chunks;
     * each full chunk adds 102,400.
     */
    long retainedStaticPixels() {
        return staticChunkCache.values().stream().filter(Objects::nonNull)
                .mapToLong(image -> (long) image.getWidth() * image.getHeight()).sum();
    }

    /**
     * Returns the cached image or builds it now. If prewarmAhead has this chunk in progress, this
     * method adopts its image and resumes at the saved item index, so earlier items are not drawn
     * twice over the translucent image.
     */
    private BufferedImage staticChunkImage(WorldCircuitNetwork network, int chunkX, int chunkY) {
        long key = ((long) chunkY << 32) ^ (chunkX & 0xFFFFFFFFL);
        // A cache hit returns even a stored null, so each empty chunk is tested only once.
        if (staticChunkCache.containsKey(key)) return staticChunkCache.get(key);
        long buildStart = System.nanoTime();
        double minX = (double) chunkX * STATIC_CHUNK_SIZE;
        double minY = (double) chunkY * STATIC_CHUNK_SIZE;
        Rectangle2D.Double region = new Rectangle2D.Double(minX, minY, STATIC_CHUNK_SIZE, STATIC_CHUNK_SIZE);
        WarmStaticChunk done = warming != null &&
                warming.x == chunkX && warming.y == chunkY ? warming : null;
        // Clearing warming hands the image to this method, so a later cancelWarm cannot flush an
        // image that is now in the cache.
        if (done != null) warming = null;
        BufferedImage image = done == null ? null : done.image;
        // A warming chunk was only created after hasStaticContent passed, so the content test is
        // skipped for it.
        if (done != null || hasStaticContent(network, region)) {
            if (image == null) image = RenderImageFactory.softwareTranslucent(
                    STATIC_CHUNK_SIZE, STATIC_CHUNK_SIZE, "WorldCircuitNetworkRenderer");
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Translated by the chunk's world corner so that items draw with world coordinates.
            graphics.translate(-minX, -minY);
            renderStaticItems(graphics, network, region, done == null ? 0 : done.item, staticItemCount(network));
            graphics.dispose();
        }
        // Caches built images and also null for empty chunks. The build counter and timer below
        // count empty chunks as well.
        staticChunkCache.put(key, image);
        lastStaticBuildNanos += System.nanoTime() - buildStart;
        lastStaticChunksBuilt++;
        return image;
    }

    /**
     * Cheap pre-test that decides whether a chunk needs an image at all. Its bounds must match
     * those in renderStaticItems: bus bounds, a 48 px half-size square around component anchors
     * and 54 px around terminal anchors. Otherwise a chunk could be cached as empty while an item
     * would draw into it.
     */
    private boolean hasStaticContent(WorldCircuitNetwork network, Rectangle2D region) {
        for (WorldCircuitNetwork.Bus bus : network.buses()) {
            if (region.intersects(bus.bounds())) return true;
        }
        for (WorldCircuitNetwork.Component component : network.components()) {
            if (intersectsAnchor(region, component.anchor(), 48.0)) return true;
        }
        for (WorldCircuitNetwork.Terminal terminal : network.terminals()) {
            WorldCircuitNetwork.Point anchor = terminal.anchor();
            if (intersectsAnchor(region, anchor, 54.0)) return true;
        }
        return false;
    }

    /**
     * Tests the square of side 2 * halfSize, centered on the point, against the region.
     */
    private boolean intersectsAnchor(Rectangle2D region, WorldCircuitNetwork.Point point, double halfSize) {
        return region.intersects(point.x() - halfSize, point.y() - halfSize, halfSize * 2.0, halfSize * 2.0);
    }

    /**
     * Length of the flat item order: buses first, then components, then terminals.
     */
    private int staticItemCount(WorldCircuitNetwork network) {
        return network.buses().size() + network.components().size() + network.terminals().size();
    }

    /**
     * Draws the items with flat indexes in [start, end) that touch region. prewarmAhead passes
     * single items, and staticChunkImage passes the remaining range. Example: with 3 buses and 2
     * components, index 4 is component 1 and index 5 is terminal 0.
     */
    private void renderStaticItems(Graphics2D graphics, WorldCircuitNetwork network, Rectangle2D region,
                                   int start, int end) {
        // Colors are recomputed on each call, so incremental warming gets the same values as a
        // one-shot build while the accessibility version is unchanged.
        Color accent = AccessibilitySettings.accessibleColor(network.biome().accent());
        Color lineColor = UiTheme.mix(network.biome().floorLine, accent, 0.24);
        int busCount = network.buses().size();
        int componentCount = network.components().size();
        for (int index = start; index < end; index++) {
            if (index < busCount) {
                WorldCircuitNetwork.Bus bus = network.buses().get(index);
                if (region.intersects(bus.bounds())) drawBusChassis(graphics, bus, lineColor);
            } else if (index < busCount + componentCount) {
                WorldCircuitNetwork.Component component = network.components().get(index - busCount);
                if (intersectsAnchor(region, component.anchor(), 48.0)) drawComponent(graphics, component, lineColor, accent);
            } else {
                WorldCircuitNetwork.Terminal terminal = network.terminals().get(index - busCount - componentCount);
                if (intersectsAnchor(region, terminal.anchor(), 54.0)) drawTerminalChassis(graphics, terminal, lineColor, accent);
            }
        }
    }

    /**
     * Overload with no activity service, so component activity falls back to node state.
     */
    void drawCurrents(Graphics2D graphics, WorldCircuitNetwork network, double originX, double originY,
                      int viewWidth, int viewHeight, long tick, boolean[][] visibility, int visStepX) {
        drawCurrents(graphics, network, originX, originY, viewWidth, viewHeight, tick, visibility, visStepX, null);
    }

    /**
     * Draws the animated layer in world coordinates over the static chunks, in three groups. First
     * come pulses along visible buses, then state rings on terminals that have nodes, then diode
     * and capacitor activity. Each shape is skipped when its disc fails the visibility grid.
     */
    void drawCurrents(Graphics2D graphics, WorldCircuitNetwork network, double originX, double originY,
                      int viewWidth, int viewHeight, long tick, boolean[][] visibility, int visStepX,
                      WorldCircuitRoomActivityService activity) {
        if (network == null || network.isEmpty()) return;
        // All animation phases below use this tick from AccessibilitySettings rather than the raw
        // tick.
        long motionTick = AccessibilitySettings.animationTick(tick);
        // Drawing goes to a copy so the translation, hints, strokes and colors do not leak into
        // the caller's graphics; the copy is disposed at the end.
        Graphics2D motionGraphics = (Graphics2D) graphics.create();
        motionGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        motionGraphics.translate(-originX, -originY);
        for (WorldCircuitNetwork.Bus bus : network.buses()) {
            // Buses outside the view plus 64 px, or with length 1 or less, get no pulses.
            if (!visible(bus.bounds(), originX, originY, viewWidth, viewHeight, 64.0) || bus.length() <= 1.0) continue;
            ChromaticNode signalNode = signalNode(bus);
            Color signal = signalNode == null ? AccessibilitySettings.accessibleColor(network.biome().accent())
                    : AccessibilitySettings.accessibleColor(signalNode.color());
            // Brightness falls back to 0.45 with no node; with a node it is the node's stored
            // color, floored at 0.20.
            double brightness = signalNode == null ? 0.45 : Math.max(0.20, signalNode.storedColor);
            boolean active = signalNode != null && signalNode.state != ChromaticNode.State.DORMANT;
            // Pulse count is 1 on a local bus, lanes + 1 on an active bus, and otherwise lanes - 1
            // with a floor of 1. Static motion forces a single pulse.
            int pulses = bus.local() ? 1 : (active ? bus.lanes() + 1 : Math.max(1, bus.lanes() - 1));
            if (AccessibilitySettings.staticMotion()) pulses = 1;
            for (int pulse = 0; pulse < pulses; pulse++) {
                double pulseSpeed = active ? 0.0048 : 0.0022;
                // Pulses are spaced evenly by pulse / pulses and offset per bus by seed mod 101.
                // Example: tick 1000 at active speed 0.0048, pulse 1 of 3 and seed 202 give 4.8 +
                // 0.333 + 0 = 5.133, so progress is 0.133.
                double progress = fractional(motionTick * pulseSpeed + (double) pulse / pulses + Math.floorMod(bus.seed(), 101L) / 101.0);
                // When the chosen node is the bus's from node, the pulse runs backwards along the
                // point list.
                if (signalNode != null && signalNode == bus.fromNode()) progress = 1.0 - progress;
                pointAlong(bus, progress, pulsePosition);
                // Base alpha is 150 when active or 58 when idle, scaled by brightness; for example
                // 150 * 0.8 = 120.
                int alpha = (int) Math.round((active ? 150 : 58) * brightness);
                // Siphoning flicker: for 5 ticks in every 31, offset per bus by id * 7, alpha
                // drops to a third with a floor of 28.
                if (signalNode != null && signalNode.state == ChromaticNode.State.SIPHONING
                        && Math.floorMod(motionTick + bus.id() * 7L, 31L) < 5L) alpha = Math.max(28, alpha / 3);
                // Core radius is 1.65 on a local bus and otherwise 2 + 0.8 per lane; the halo is
                // 2.1 times that.
                double size = bus.local() ? 1.65 : 2.0 + bus.lanes() * 0.8;
                // The halo radius is tested, so a pulse is drawn only if its whole glow samples as
                // visible.
                if (!isDiscVisible(visibility, visStepX, pulsePosition[0], pulsePosition[1], size * 2.10)) continue;
                // The halo is drawn at a quarter of the alpha, then the core at full alpha on top.
                motionGraphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(),
                        clampAlpha(alpha / 4)));
                fillCircle(motionGraphics, pulsePosition[0], pulsePosition[1], size * 2.10);
                motionGraphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), clampAlpha(alpha)));
                fillCircle(motionGraphics, pulsePosition[0], pulsePosition[1], size);
            }
        }
        for (WorldCircuitNetwork.Terminal terminal : network.terminals()) {
            // Terminals without a node have no state ring.
            if (terminal.node() == null || !visible(terminal.room(), originX, originY, viewWidth, viewHeight, 64.0)) continue;
            // Radius tested against the visibility grid so it covers the ring that
            // drawTerminalState draws.
            double stateRadius = 20.0 + terminal.importance() * 5.0;
            if (!isDiscVisible(visibility, visStepX, terminal.anchor().x(), terminal.anchor().y(), stateRadius)) continue;
            drawTerminalState(motionGraphics, terminal, motionTick);
        }
        for (WorldCircuitNetwork.Component component : network.components()) {
            // Only diodes and capacitors animate; other kinds exist only in the static layer.
            if ((component.kind() != WorldCircuitNetwork.ComponentKind.DIODE
                    && component.kind() != WorldCircuitNetwork.ComponentKind.CAPACITOR)
                    || !visible(component.room(), originX, originY, viewWidth, viewHeight, 40.0)
                    || !isDiscVisible(visibility, visStepX, component.anchor().x(), component.anchor().y(), 16.0)) continue;
            // Without an activity service, a component counts as active when it has a node that is
            // not STABILIZED. With a service, the service decides by room index.
            boolean roomActive = activity == null
                    ? component.node() != null && component.node().state != ChromaticNode.State.STABILIZED
                    : activity.unsettled(component.roomIndex());
            Color signal = component.node() == null ? AccessibilitySettings.accessibleColor(network.biome().accent())
                    : AccessibilitySettings.accessibleColor(component.node().color());
            if (component.kind() == WorldCircuitNetwork.ComponentKind.DIODE) {
                drawDiodeActivity(motionGraphics, component, motionTick, signal, roomActive);
            } else {
                drawCapacitorActivity(motionGraphics, component, motionTick, signal, roomActive);
            }
        }
        motionGraphics.dispose();
    }

    /**
     * Diode glow follows a per-component 71-tick cycle. Ticks 0 to 7 are a dim phase at 0.16,
     * ticks 8 to 14 a bright phase at 0.88, and the rest a sine wave between 0.34 and 0.68. Idle
     * diodes, and all diodes under static motion, hold 0.62.
     */
    private void drawDiodeActivity(Graphics2D graphics, WorldCircuitNetwork.Component component, long tick,
                                   Color signal, boolean active) {
        double brightness = 0.62;
        if (active && !AccessibilitySettings.staticMotion()) {
            long cycle = Math.floorMod(tick + component.seed(), 71L);
            double waveform = 0.5 + 0.5 * Math.sin((tick + Math.floorMod(component.seed(), 43L)) * 0.19);
            brightness = cycle < 8L ? 0.16 : cycle < 15L ? 0.88 : 0.34 + waveform * 0.34;
        }
        // Reduced flashes squeezes brightness into 0.44..0.72; for example 0.88 becomes 0.686 and
        // 0.16 becomes 0.485.
        if (AccessibilitySettings.reducedFlashes()) brightness = 0.44 + brightness * 0.28;
        double x = component.anchor().x();
        double y = component.anchor().y();
        // Halo radius grows with scale; the core and a small pale highlight, offset up and left,
        // sit inside it.
        double halo = 7.0 + component.scale() * 1.5;
        int haloAlpha = clampAlpha((int) Math.round(42.0 * brightness));
        int coreAlpha = clampAlpha((int) Math.round(188.0 * brightness));
        graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), haloAlpha));
        fillCircle(graphics, x, y, halo);
        graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), coreAlpha));
        fillCircle(graphics, x, y, 2.0 + component.scale() * 0.35);
        graphics.setColor(new Color(246, 250, 240, clampAlpha(coreAlpha / 2)));
        fillCircle(graphics, x - 0.6, y - 0.6, 0.85);
    }

    /**
     * Capacitor spark is a zigzag drawn only while active, for 4 ticks in every 89 offset by seed.
     * It is never drawn under static motion.
     */
    private void drawCapacitorActivity(Graphics2D graphics, WorldCircuitNetwork.Component component, long tick,
                                       Color signal, boolean active) {
        if (!active || AccessibilitySettings.staticMotion()) return;
        if (Math.floorMod(tick + component.seed(), 89L) >= 4L) return;
        double x = component.anchor().x();
        double y = component.anchor().y();
        // An odd orientation runs the zigzag along x and an even one along y; the bends are offset
        // on the other axis.
        boolean vertical = (component.orientation() & 1) != 0;
        double axisX = vertical ? 1.0 : 0.0;
        double axisY = vertical ? 0.0 : 1.0;
        // The zigzag spans from -(5 + scale) to 9 + 2 * scale along its axis, for example -7 to 13
        // at scale 2.
        double start = -(5.0 + component.scale());
        double end = 9.0 + component.scale() * 2.0;
        double startX = x + axisX * start;
        double startY = y + axisY * start;
        double endX = x + axisX * end;
        double endY = y + axisY * end;
        // Seed parity picks the side of the first bend; the second bend goes the other way at 0.65
        // of the size.
        double side = (component.seed() & 1L) == 0L ? 1.0 : -1.0;
        double bend = 4.0 * side;
        Path2D arc = new Path2D.Double();
        arc.moveTo(startX, startY);
        arc.lineTo(x + axisY * bend - axisX * 1.0, y + axisX * bend - axisY * 1.0);
        arc.lineTo(x - axisY * bend * 0.65 + axisX * 3.0, y - axisX * bend * 0.65 + axisY * 3.0);
        arc.lineTo(endX, endY);
        // A wide translucent pass at a quarter of the alpha comes first, then a thin pale core.
        // Reduced flashes lowers the alpha from 178 to 96.
        int alpha = AccessibilitySettings.reducedFlashes() ? 96 : 178;
        graphics.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), alpha / 4));
        graphics.draw(arc);
        graphics.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(238, 248, 242, alpha));
        graphics.draw(arc);
    }

    /**
     * Static bus look, bottom to top: an optional colonized trace, a dark outer band, one thin
     * line per lane, then a dot at each point.
     */
    private void drawBusChassis(Graphics2D graphics, WorldCircuitNetwork.Bus bus, Color lineColor) {
        List<WorldCircuitNetwork.Point> points = bus.points();
        // Only local buses with a signal node get the colonized trace, drawn first so the chassis
        // lies over it.
        if (bus.local() && signalNode(bus) != null) {
            drawColonizedTrace(graphics, bus, signalNode(bus));
        }
        // Outer band width is 3.8 on a local bus, else 5 + 3.2 per lane; three lanes give 14.6.
        float outerStroke = bus.local() ? 3.8f : 5.0f + bus.lanes() * 3.2f;
        graphics.setStroke(new BasicStroke(outerStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(5, 10, 15, bus.local() ? 92 : 112));
        graphics.draw(path(points));

        double laneSpacing = bus.local() ? 2.0 : 3.2;
        for (int lane = 0; lane < bus.lanes(); lane++) {
            // Lanes are centered on the path. Example: three lanes at spacing 3.2 sit at offsets
            // -3.2, 0 and 3.2.
            double offset = (lane - (bus.lanes() - 1) / 2.0) * laneSpacing;
            graphics.setStroke(new BasicStroke(bus.lanes() == 3 ? 1.45f : 1.20f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), bus.local() ? 92 : 72 + bus.lanes() * 14));
            drawOffsetSegments(graphics, points, offset);
        }

        for (WorldCircuitNetwork.Point point : points) {
            double radius = bus.local() ? 2.0 : 2.4 + bus.lanes() * 0.65;
            graphics.setColor(new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 104));
            graphics.fill(new Ellipse2D.Double(point.x() - radius, point.y() - radius, radius * 2.0, radius * 2.0));
        }
    }

    /**
     * Draws a soft wide glow and a thin line along the bus in the node's color, then one curled
     * side bulge with an end dot per segment.
     */
    private void drawColonizedTrace(Graphics2D graphics, WorldCircuitNetwork.Bus bus, ChromaticNode node) {
        Color bioColor = AccessibilitySettings.accessibleColor(node.color());
        List<WorldCircuitNetwork.Point> points = bus.points();
        graphics.setStroke(new BasicStroke(7.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(bioColor.getRed(), bioColor.getGreen(), bioColor.getBlue(), 28));
        graphics.draw(path(points));
        graphics.setStroke(new BasicStroke(1.15f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(bioColor.getRed(), bioColor.getGreen(), bioColor.getBlue(), 104));
        graphics.draw(path(points));
        for (int segment = 1; segment < points.size(); segment++) {
            WorldCircuitNetwork.Point start = points.get(segment - 1);
            WorldCircuitNetwork.Point end = points.get(segment);
            double dx = end.x() - start.x();
            double dy = end.y() - start.y();
            // Length is floored at 1 so coincident points do not divide by zero.
            double length = Math.max(1.0, Math.hypot(dx, dy));
            double midX = (start.x() + end.x()) * 0.5;
            double midY = (start.y() + end.y()) * 0.5;
            // Seed bit number segment picks the bulge side. The bulge size runs from 6 to 13, from
            // (seed + 11 * segment) mod 8.
            double sign = ((bus.seed() >>> segment) & 1L) == 0L ? -1.0 : 1.0;
            double bulgeSize = 6.0 + Math.floorMod(bus.seed() + segment * 11L, 8L);
            // (-dy, dx) / length is the segment's unit normal, so the bulge ends off to one side
            // of the segment midpoint.
            double bulgeX = midX - (dy / length) * bulgeSize * sign;
            double bulgeY = midY + (dx / length) * bulgeSize * sign;
            Path2D bulge = new Path2D.Double();
            bulge.moveTo(midX, midY);
            bulge.quadTo(midX + dx / length * 3.0, midY + dy / length * 3.0, bulgeX, bulgeY);
            // Uses the 1.15 stroke and the color set above.
            graphics.draw(bulge);
            double dotSize = 2.2 + Math.floorMod(bus.seed() + segment, 3L) * 0.6;
            graphics.fill(new Ellipse2D.Double(bulgeX - dotSize, bulgeY - dotSize,
                    dotSize * 2.0, dotSize * 2.0));
        }
    }

    /**
     * Each segment is shifted along its own unit normal by offset and drawn as a separate line, so
     * each lane keeps a constant distance from every segment.
     */
    private void drawOffsetSegments(Graphics2D graphics, List<WorldCircuitNetwork.Point> points, double offset) {
        for (int segment = 1; segment < points.size(); segment++) {
            WorldCircuitNetwork.Point start = points.get(segment - 1);
            WorldCircuitNetwork.Point end = points.get(segment);
            double dx = end.x() - start.x();
            double dy = end.y() - start.y();
            double length = Math.max(1.0, Math.hypot(dx, dy));
            double normalX = -(dy / length) * offset;
            double normalY = (dx / length) * offset;
            graphics.draw(new Line2D.Double(start.x() + normalX, start.y() + normalY, end.x() + normalX, end.y() + normalY));
        }
    }

    /**
     * Chip-shaped terminal, drawn in this order so later parts overlap earlier ones: spur to its
     * node, solder posts, shadow, body, outline, top highlight, notch, pin dot, markings and
     * purpose glyph.
     */
    private void drawTerminalChassis(Graphics2D graphics, WorldCircuitNetwork.Terminal terminal,
                                     Color lineColor, Color accent) {
        double x = terminal.anchor().x();
        double y = terminal.anchor().y();
        if (terminal.node() != null) drawNodeSpur(graphics, terminal, lineColor);
        // Primary chips have half-sizes of 16 + 4 * importance by 9 + 2 * importance; others 9 +
        // 2i by 5 + i. Example: a primary chip at importance 2 gives a 48 by 26 body.
        int halfWidth = terminal.primary() ? 16 + terminal.importance() * 4 : 9 + terminal.importance() * 2;
        int halfHeight = terminal.primary() ? 9 + terminal.importance() * 2 : 5 + terminal.importance();
        int minX = (int) Math.round(x) - halfWidth;
        int minY = (int) Math.round(y) - halfHeight;
        int width = halfWidth * 2;
        int height = halfHeight * 2;
        // Posts are drawn before the body so the body covers their inner ends.
        drawSolderPosts(graphics, terminal, minX, minY, width, height, accent);
        graphics.setColor(new Color(2, 6, 9, 190));
        graphics.fillRoundRect(minX - 3, minY + 3, width + 6, height + 5, 7, 7);
        graphics.setColor(UiTheme.mix(new Color(8, 14, 18), lineColor, 0.22));
        graphics.fillRoundRect(minX, minY, width, height, 5, 5);
        graphics.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.setColor(UiTheme.mix(lineColor, accent, 0.34));
        graphics.drawRoundRect(minX, minY, width, height, 5, 5);
        graphics.setColor(new Color(225, 235, 226, 178));
        graphics.drawLine(minX + 7, minY + 5, minX + width - 7, minY + 5);
        // Semicircle notch centered on the top edge, a fifth of the body width but at least 4 px.
        int notchWidth = Math.max(4, width / 5);
        graphics.setColor(new Color(2, 6, 9));
        graphics.fillArc((int) Math.round(x) - notchWidth / 2, minY - notchWidth / 2,
                notchWidth, notchWidth, 180, 180);
        int pinSize = 4;
        int pinX = minX + 7;
        int pinY = minY + 9;
        graphics.setColor(new Color(226, 190, 91));
        graphics.fillOval(pinX - pinSize / 2, pinY - pinSize / 2, pinSize, pinSize);
        drawChipMarkings(graphics, terminal, minX, minY, width, height, accent);
        // The glyph sits 2 px below center. Primary chips use size max(6, 0.52 * halfHeight) and
        // others max(3.2, 0.42 * halfHeight).
        drawPurpose(graphics, terminal.purpose(), x, y + 2.0,
                terminal.primary() ? Math.max(6.0, halfHeight * 0.52) : Math.max(3.2, halfHeight * 0.42), accent);
    }

    /**
     * Draws posts in pairs on the left and right edges, evenly spaced down the body.
     */
    private void drawSolderPosts(Graphics2D graphics, WorldCircuitNetwork.Terminal terminal,
                                 int minX, int minY, int width, int height, Color accent) {
        // Primary chips get 3 + importance posts, others 2.
        int posts = terminal.primary() ? 3 + terminal.importance() : 2;
        Color solder = UiTheme.mix(new Color(188, 177, 142), accent, 0.16);
        graphics.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        for (int index = 0; index < posts; index++) {
            // Integer spacing of (index + 1) * height / (posts + 1). Example: height 26 with 5
            // posts gives offsets 4, 8, 13, 17 and 21.
            int postY = minY + (index + 1) * height / (posts + 1);
            graphics.setColor(new Color(3, 7, 10));
            graphics.fillRect(minX - 7, postY - 3, 8, 6);
            graphics.fillRect(minX + width, postY - 3, 8, 6);
            graphics.setColor(solder);
            graphics.fillRect(minX - 6, postY - 2, 6, 4);
            graphics.fillRect(minX + width + 1, postY - 2, 6, 4);
            graphics.setColor(new Color(242, 225, 170));
            graphics.drawLine(minX - 5, postY - 1, minX - 1, postY - 1);
            graphics.drawLine(minX + width + 2, postY - 1, minX + width + 6, postY - 1);
        }
    }

    /**
     * Draws a component's static body by kind at its rounded anchor, with infection tendrils on
     * top when it has a node.
     */
    private void drawComponent(Graphics2D graphics, WorldCircuitNetwork.Component component,
                               Color lineColor, Color accent) {
        int x = (int) Math.round(component.anchor().x());
        int y = (int) Math.round(component.anchor().y());
        boolean vertical = (component.orientation() & 1) != 0;
        // Scale is clamped to 1..3 for the body; drawComponentInfection reads the raw scale.
        int scale = Math.max(1, Math.min(3, component.scale()));
        Color leadColor = UiTheme.mix(new Color(178, 174, 148), accent, 0.18);
        Color bodyColor = UiTheme.mix(new Color(8, 13, 17), lineColor, 0.26);
        // Signal color falls back to the biome accent when there is no node.
        Color signal = component.node() == null ? AccessibilitySettings.accessibleColor(accent)
                : AccessibilitySettings.accessibleColor(component.node().color());

        switch (component.kind()) {
            case DIODE -> drawDiode(graphics, x, y, vertical, scale, bodyColor, leadColor, signal);
            case CAPACITOR -> drawCapacitor(graphics, x, y, vertical, scale, bodyColor, leadColor, signal);
            case ENERGY_TANK -> drawEnergyTank(graphics, x, y, vertical, scale, bodyColor, leadColor, signal);
            case COLOR_CACHE -> drawColorCache(graphics, x, y, vertical, scale, bodyColor, leadColor, signal);
        }
        if (component.node() != null) drawComponentInfection(graphics, component, x, y, signal);
    }

    /**
     * Diode body along its axis, with leads 12 px longer than the body, a shadow, and an arrow
     * with a bar at its tip in the signal color.
     */
    private void drawDiode(Graphics2D graphics, int x, int y, boolean vertical, int scale,
                           Color body, Color lead, Color signal) {
        int bodyLength = 16 + scale * 4;
        int bodyThickness = 7 + scale;
        drawLeads(graphics, x, y, vertical, bodyLength + 12, lead);
        int minX = x - (vertical ? bodyThickness : bodyLength) / 2;
        int minY = y - (vertical ? bodyLength : bodyThickness) / 2;
        int width = vertical ? bodyThickness : bodyLength;
        int height = vertical ? bodyLength : bodyThickness;
        graphics.setColor(new Color(2, 5, 8, 178));
        graphics.fillRoundRect(minX - 2, minY + 2, width + 4, height + 3, 4, 4);
        graphics.setColor(body);
        graphics.fillRoundRect(minX, minY, width, height, 3, 3);
        graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), 148));
        Path2D arrow = new Path2D.Double();
        if (vertical) {
            arrow.moveTo(x - bodyThickness * 0.30, y - 3);
            arrow.lineTo(x + bodyThickness * 0.30, y - 3);
            arrow.lineTo(x, y + 3);
            arrow.closePath();
            graphics.fill(arrow);
            graphics.drawLine(x - bodyThickness / 3, y + 5, x + bodyThickness / 3, y + 5);
        } else {
            arrow.moveTo(x - 3, y - bodyThickness * 0.30);
            arrow.lineTo(x - 3, y + bodyThickness * 0.30);
            arrow.lineTo(x + 3, y);
            arrow.closePath();
            graphics.fill(arrow);
            graphics.drawLine(x + 5, y - bodyThickness / 3, x + 5, y + bodyThickness / 3);
        }
    }

    private void drawCapacitor(Graphics2D graphics, int x, int y, boolean vertical, int scale,
                               Color body, Color lead, Color signal) {
        // These sizes are for the vertical case; a horizontal capacitor swaps them.
        int height = 15 + scale * 4;
        int width = 12 + scale * 3;
        if (!vertical) {
            int swap = width;
            width = height;
            height = swap;
        }
        // Leads run along the body's extent on its axis, extended by 12.
        drawLeads(graphics, x, y, vertical, (vertical ? height : width) + 12, lead);
        int minX = x - width / 2;
        int minY = y - height / 2;
        graphics.setColor(new Color(2, 5, 8, 184));
        graphics.fillRoundRect(minX - 2, minY + 3, width + 4, height + 3, 5, 5);
        graphics.setColor(body);
        graphics.fillRoundRect(minX, minY, width, height, 4, 4);
        graphics.setColor(new Color(lead.getRed(), lead.getGreen(), lead.getBlue(), 182));
        // Two plate lines cross the body 5 px apart, in the lead color.
        if (vertical) {
            graphics.drawLine(minX + 3, y - 2, minX + width - 3, y - 2);
            graphics.drawLine(minX + 3, y + 3, minX + width - 3, y + 3);
        } else {
            graphics.drawLine(x - 2, minY + 3, x - 2, minY + height - 3);
            graphics.drawLine(x + 3, minY + 3, x + 3, minY + height - 3);
        }
        graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), 92));
        graphics.fillOval(x - 3, y - 3, 6, 6);
    }

    /**
     * Energy tank: a larger rounded body with no leads, a signal-tinted inner panel and two bands
     * across the ends.
     */
    private void drawEnergyTank(Graphics2D graphics, int x, int y, boolean vertical, int scale,
                                Color body, Color lead, Color signal) {
        int height = 21 + scale * 7;
        int width = 16 + scale * 5;
        if (!vertical) {
            int swap = width;
            width = height;
            height = swap;
        }
        int minX = x - width / 2;
        int minY = y - height / 2;
        graphics.setColor(new Color(2, 5, 8, 188));
        graphics.fillRoundRect(minX - 3, minY + 4, width + 6, height + 4, 8, 8);
        graphics.setColor(body);
        graphics.fillRoundRect(minX, minY, width, height, 7, 7);
        graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), 72));
        // The inner panel is inset 4 and 5 px, with width and height floored at 1 so small bodies
        // still give a valid rectangle.
        graphics.fillRoundRect(minX + 4, minY + 5, Math.max(1, width - 8), Math.max(1, height - 10), 5, 5);
        graphics.setColor(new Color(lead.getRed(), lead.getGreen(), lead.getBlue(), 184));
        graphics.drawRoundRect(minX, minY, width, height, 7, 7);
        if (vertical) {
            graphics.drawLine(minX - 3, minY + 6, minX + width + 3, minY + 6);
            graphics.drawLine(minX - 3, minY + height - 6, minX + width + 3, minY + height - 6);
        } else {
            graphics.drawLine(minX + 6, minY - 3, minX + 6, minY + height + 3);
            graphics.drawLine(minX + width - 6, minY - 3, minX + width - 6, minY + height + 3);
        }
    }

    /**
     * Base sizes here are horizontal and swap when vertical, the reverse of the capacitor and
     * tank.
     */
    private void drawColorCache(Graphics2D graphics, int x, int y, boolean vertical, int scale,
                                Color body, Color lead, Color signal) {
        int width = 21 + scale * 5;
        int height = 15 + scale * 4;
        if (vertical) {
            int swap = width;
            width = height;
            height = swap;
        }
        int minX = x - width / 2;
        int minY = y - height / 2;
        graphics.setColor(new Color(2, 5, 8, 184));
        graphics.fillRoundRect(minX - 2, minY + 3, width + 4, height + 3, 5, 5);
        graphics.setColor(body);
        graphics.fillRoundRect(minX, minY, width, height, 4, 4);
        graphics.setColor(new Color(lead.getRed(), lead.getGreen(), lead.getBlue(), 168));
        graphics.drawRoundRect(minX, minY, width, height, 4, 4);
        // 3 + scale cells run across the width. With scale at most 3, alpha tops out at 54 + 5 *
        // 22 = 164, below the 178 cap.
        int cells = 3 + scale;
        // Cell width comes from splitting the inner width evenly, with a minimum of 3 px.
        int cellWidth = Math.max(3, (width - 8) / cells);
        for (int cell = 0; cell < cells; cell++) {
            int cellX = minX + 4 + cell * cellWidth;
            int alpha = Math.min(178, 54 + cell * 22);
            graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), alpha));
            graphics.fillRect(cellX, minY + 4, Math.max(2, cellWidth - 2), Math.max(2, height - 8));
        }
    }

    /**
     * A dark wide line under a thin colored one, centered on the anchor, length pixels long.
     */
    private void drawLeads(Graphics2D graphics, int x, int y, boolean vertical, int length, Color color) {
        graphics.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.setColor(new Color(2, 6, 9, 190));
        if (vertical) graphics.drawLine(x, y - length / 2, x, y + length / 2);
        else graphics.drawLine(x - length / 2, y, x + length / 2, y);
        graphics.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.setColor(color);
        if (vertical) graphics.drawLine(x, y - length / 2, x, y + length / 2);
        else graphics.drawLine(x - length / 2, y, x + length / 2, y);
    }

    private void drawComponentInfection(Graphics2D graphics, WorldCircuitNetwork.Component component,
                                        int x, int y, Color signal) {
        graphics.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(signal.getRed(), signal.getGreen(), signal.getBlue(), 132));
        // 2 to 4 tendrils, counted from the low 32 bits of the seed. Each angle in degrees is
        // (seed + 127 per tendril) mod 360.
        int tendrils = 2 + Math.floorMod((int) component.seed(), 3);
        for (int tendril = 0; tendril < tendrils; tendril++) {
            double angle = Math.floorMod(component.seed() + tendril * 127L, 360L) * Math.PI / 180.0;
            // Reach grows with scale and by 2 px per tendril. Each curve bends toward angle + 0.35
            // rad at 55% of the reach.
            double reach = 9.0 + component.scale() * 3.0 + tendril * 2.0;
            double endX = x + Math.cos(angle) * reach;
            double endY = y + Math.sin(angle) * reach;
            Path2D path = new Path2D.Double();
            path.moveTo(x, y);
            path.quadTo(x + Math.cos(angle + 0.35) * reach * 0.55,
                    y + Math.sin(angle + 0.35) * reach * 0.55, endX, endY);
            graphics.draw(path);
            // Dot size alternates between 3 and 4 px.
            int dotSize = 3 + tendril % 2;
            graphics.fillOval((int) Math.round(endX) - dotSize / 2, (int) Math.round(endY) - dotSize / 2,
                    dotSize, dotSize);
        }
    }

    private void drawChipMarkings(Graphics2D graphics, WorldCircuitNetwork.Terminal terminal,
                                  int minX, int minY, int width, int height, Color accent) {
        int chipBottom = minY + height - 6;
        // Folds both halves of the 64-bit seed together and keeps 0..7, a three-bit pattern.
        int seed = Math.floorMod((int) (terminal.seed() ^ (terminal.seed() >>> 32)), 8);
        graphics.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        graphics.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 148));
        // Each set bit draws a short tick mark: bit 0 at width - 7 from the left edge, and each
        // next bit 5 px further left. Example: pattern 5 sets bits 0 and 2, giving marks at minX +
        // width - 7 and minX + width - 17.
        for (int bit = 0; bit < 3; bit++) {
            if ((seed & (1 << bit)) != 0) {
                int markX = minX + width - 7 - bit * 5;
                graphics.drawLine(markX, chipBottom - 3, markX, chipBottom + 1);
            }
        }
        graphics.setColor(new Color(196, 211, 203, 132));
        graphics.drawLine(minX + 7, chipBottom, minX + width / 2 - 5, chipBottom);
    }

    /**
     * Right-angle spur from the terminal anchor to its node's position, taking the longer axis
     * first.
     */
    private void drawNodeSpur(Graphics2D graphics, WorldCircuitNetwork.Terminal terminal, Color lineColor) {
        ChromaticNode node = terminal.node();
        // If the horizontal gap is at least the vertical one, the path goes across to node.x and
        // then down to node.y; otherwise it goes down first and then across. Either way one of the
        // four points repeats.
        double midX = Math.abs(node.x - terminal.anchor().x()) >= Math.abs(node.y - terminal.anchor().y())
                ? node.x : terminal.anchor().x();
        Path2D spur = new Path2D.Double();
        spur.moveTo(terminal.anchor().x(), terminal.anchor().y());
        spur.lineTo(midX, terminal.anchor().y());
        spur.lineTo(midX, node.y);
        spur.lineTo(node.x, node.y);
        graphics.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 92));
        graphics.draw(spur);
    }

    /**
     * Draws a line glyph at (x, y), scaled by size. Purposes share glyphs three at a time: rings,
     * arrow with bar, crossed diamond, paired arcs, and a circle with an inner arc and a radial
     * line.
     */
    private void drawPurpose(Graphics2D graphics, WorldCircuitNetwork.Purpose purpose,
                             double x, double y, double size, Color color) {
        graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 104));
        graphics.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (purpose) {
            case OPTICAL_RELAY, SPECTRAL_APERTURE, MEMORY_WELL -> {
                graphics.draw(new Ellipse2D.Double(x - size * 0.70, y - size * 0.70, size * 1.40, size * 1.40));
                graphics.draw(new Ellipse2D.Double(x - size * 0.30, y - size * 0.30, size * 0.60, size * 0.60));
            }
            case DIODE_BANK, VECTOR_DRIVE, EXHAUST_GATE -> {
                Path2D arrow = new Path2D.Double();
                arrow.moveTo(x - size * 0.65, y - size * 0.55);
                arrow.lineTo(x + size * 0.65, y);
                arrow.lineTo(x - size * 0.65, y + size * 0.55);
                arrow.closePath();
                graphics.draw(arrow);
                graphics.draw(new Line2D.Double(x + size * 0.70, y - size * 0.60, x + size * 0.70, y + size * 0.60));
            }
            case REFRACTION_GATE, SHEAR_JUNCTION, NULL_LATCH -> {
                Path2D diamond = new Path2D.Double();
                diamond.moveTo(x, y - size * 0.78);
                diamond.lineTo(x + size * 0.78, y);
                diamond.lineTo(x, y + size * 0.78);
                diamond.lineTo(x - size * 0.78, y);
                diamond.closePath();
                graphics.draw(diamond);
                graphics.draw(new Line2D.Double(x - size * 0.45, y, x + size * 0.45, y));
            }
            case CAPILLARY_SWITCH, MEMBRANE_REGULATOR, GROWTH_LATCH -> {
                graphics.draw(new Arc2D.Double(x - size, y - size * 0.60, size * 1.10, size * 1.20, -72, 144, Arc2D.OPEN));
                graphics.draw(new Arc2D.Double(x - size * 0.10, y - size * 0.60, size * 1.10, size * 1.20, 108, 144, Arc2D.OPEN));
            }
            case RESONANCE_CLOCK, PHASE_DIVIDER, RECURSION_COIL -> {
                graphics.draw(new Ellipse2D.Double(x - size * 0.72, y - size * 0.72, size * 1.44, size * 1.44));
                graphics.draw(new Arc2D.Double(x - size * 0.42, y - size * 0.42, size * 0.84, size * 0.84, 25, 275, Arc2D.OPEN));
                graphics.draw(new Line2D.Double(x, y, x + size * 0.55, y - size * 0.28));
            }
        }
    }

    /**
     * State ring around the terminal, sized from the primary chip dimensions whatever primary()
     * returns, plus a pulsing margin.
     */
    private void drawTerminalState(Graphics2D graphics, WorldCircuitNetwork.Terminal terminal, long tick) {
        ChromaticNode node = terminal.node();
        Color color = AccessibilitySettings.accessibleColor(node.color());
        // phase runs 0..1 on a sine with a period of about 78.5 ticks, offset by seed mod 91. The
        // radius swings from 3 to 6 px and is fixed at 4.35 under static motion.
        double phase = 0.5 + Math.sin((tick + Math.floorMod(terminal.seed(), 91L)) * 0.08) * 0.5;
        double radius = 3.0 + (AccessibilitySettings.staticMotion() ? 0.45 : phase) * 3.0;
        // Alpha depends on node state; a siphoning node flickers to 28 for 5 ticks in every 23,
        // offset by room index.
        int alpha = switch (node.state) {
            case SIPHONING -> Math.floorMod(tick + terminal.roomIndex(), 23L) < 5L ? 28 : 92;
            case STABILIZED -> 120;
            case DORMANT -> 36;
        };
        graphics.setStroke(new BasicStroke(1.2f + terminal.importance() * 0.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        int halfWidth = 16 + terminal.importance() * 4;
        int halfHeight = 9 + terminal.importance() * 2;
        graphics.drawRoundRect((int) Math.floor(terminal.anchor().x() - halfWidth - radius),
                (int) Math.floor(terminal.anchor().y() - halfHeight - radius),
                Math.max(1, (int) Math.ceil((halfWidth + radius) * 2.0)),
                Math.max(1, (int) Math.ceil((halfHeight + radius) * 2.0)), 7, 7);
    }

    /**
     * Picks the node that sets a bus's color and direction. A siphoning end wins first, from
     * before to, then a stabilized end, then whichever end exists. It returns null only when both
     * ends are null.
     */
    private ChromaticNode signalNode(WorldCircuitNetwork.Bus bus) {
        if (bus.fromNode() != null && bus.fromNode().state == ChromaticNode.State.SIPHONING) return bus.fromNode();
        if (bus.toNode() != null && bus.toNode().state == ChromaticNode.State.SIPHONING) return bus.toNode();
        if (bus.fromNode() != null && bus.fromNode().state == ChromaticNode.State.STABILIZED) return bus.fromNode();
        if (bus.toNode() != null && bus.toNode().state == ChromaticNode.State.STABILIZED) return bus.toNode();
        return bus.fromNode() != null ? bus.fromNode() : bus.toNode();
    }

    /**
     * Polyline through the points; an empty list gives an empty path.
     */
    private Shape path(List<WorldCircuitNetwork.Point> points) {
        Path2D path = new Path2D.Double();
        if (points.isEmpty()) return path;
        path.moveTo(points.get(0).x(), points.get(0).y());
        for (int index = 1; index < points.size(); index++) path.lineTo(points.get(index).x(), points.get(index).y());
        return path;
    }

    /**
     * Writes the point at fraction progress of bus.length() into out, by walking segments and
     * subtracting each segment's length. Example: points (0,0), (30,0), (30,40) with length 70 and
     * progress 0.5 give target 35, then 5 into the second segment, local 0.125, so (30, 5).
     */
    private void pointAlong(WorldCircuitNetwork.Bus bus, double progress, double[] out) {
        List<WorldCircuitNetwork.Point> points = bus.points();
        if (points.isEmpty()) { out[0] = 0.0; out[1] = 0.0; return; }
        // fractional wraps progress into [0, 1).
        double target = bus.length() * fractional(progress);
        for (int index = 1; index < points.size(); index++) {
            WorldCircuitNetwork.Point a = points.get(index - 1);
            WorldCircuitNetwork.Point b = points.get(index);
            double length = distance(a, b);
            // The last segment always takes the remainder, clamped to its end, so a target beyond
            // the summed segment lengths lands on the last point.
            if (target <= length || index == points.size() - 1) {
                // Near-zero segments use their start point rather than dividing by a tiny length.
                double local = length <= 0.001 ? 0.0 : Math.min(1.0, target / length);
                out[0] = a.x() + (b.x() - a.x()) * local;
                out[1] = a.y() + (b.y() - a.y()) * local;
                return;
            }
            target -= length;
        }
        // Reached only when the list has a single point, since the loop otherwise returns on its
        // last segment.
        WorldCircuitNetwork.Point last = points.get(points.size() - 1);
        out[0] = last.x();
        out[1] = last.y();
    }

    /**
     * Padded overlap test of bounds against the view rectangle at (originX, originY), in world
     * coordinates.
     */
    private boolean visible(Rectangle2D bounds, double originX, double originY, int width, int height, double padding) {
        return bounds.getMaxX() >= originX - padding
                && bounds.getMinX() <= originX + width + padding
                && bounds.getMaxY() >= originY - padding
                && bounds.getMinY() <= originY + height + padding;
    }

    /**
     * A disc counts as visible only if all nine samples are: the center, four axis points at
     * radius, and four diagonals at 0.72 * radius, close to radius / sqrt 2. A null or empty grid,
     * or a step of 0 or less, turns the check off.
     */
    boolean isDiscVisible(boolean[][] visibility, int visStepX, double centerX, double centerY, double radius) {
        if (visibility == null || visibility.length == 0 || visStepX <= 0) return true;
        double oblique = radius * 0.72;
        return isPointVisible(visibility, visStepX, centerX, centerY)
                && isPointVisible(visibility, visStepX, centerX - radius, centerY)
                && isPointVisible(visibility, visStepX, centerX + radius, centerY)
                && isPointVisible(visibility, visStepX, centerX, centerY - radius)
                && isPointVisible(visibility, visStepX, centerX, centerY + radius)
                && isPointVisible(visibility, visStepX, centerX - oblique, centerY - oblique)
                && isPointVisible(visibility, visStepX, centerX + oblique, centerY - oblique)
                && isPointVisible(visibility, visStepX, centerX - oblique, centerY + oblique)
                && isPointVisible(visibility, visStepX, centerX + oblique, centerY + oblique);
    }

    /**
     * The grid is indexed [row][column], with square cells of visStepX world pixels. Points off
     * the grid or in a null row count as hidden. Example: step 8 and point (20, 35) read
     * visibility[4][2].
     */
    private boolean isPointVisible(boolean[][] visibility, int visStepX, double x, double y) {
        int row = (int) Math.floor(y / visStepX);
        int column = (int) Math.floor(x / visStepX);
        return row >= 0 && row < visibility.length
                && visibility[row] != null
                && column >= 0 && column < visibility[row].length
                && visibility[row][column];
    }

    /**
     * Fills the integer box covering the circle: the left edge is floored and the diameter rounded
     * up, with a minimum of 1. Example: center 10.3 with radius 2 gives x 8 and diameter 4.
     */
    private void fillCircle(Graphics2D graphics, double centerX, double centerY, double radius) {
        int diameter = Math.max(1, (int) Math.ceil(radius * 2.0));
        graphics.fillOval((int) Math.floor(centerX - radius), (int) Math.floor(centerY - radius), diameter, diameter);
    }

    private double distance(WorldCircuitNetwork.Point a, WorldCircuitNetwork.Point b) {
        return Math.hypot(b.x() - a.x(), b.y() - a.y());
    }

    /**
     * Fractional part that stays in [0, 1) for negatives too; for example -0.25 gives 0.75.
     */
    private double fractional(double value) {
        return value - Math.floor(value);
    }

    /**
     * Keeps computed alpha in the 0..255 range that Color accepts.
     */
    private int clampAlpha(int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }
}
