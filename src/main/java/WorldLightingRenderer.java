/*
 * Renders the world lighting pass: darkness with light cut into it, wall shading, actor shadows
 * and light-facing rims. drawEnvironment collects lights and shadow casters near the viewport,
 * hands the chunk cache signature and painter callbacks for static floor and wall chunks, picks
 * one unoccluded dominant light per projected caster, and paints a scaled viewport layer.
 * drawActorRelief must follow with the same Snapshot to stroke rims from that selection. Per-light
 * occlusion masks and their tints are cached under revision and topology keys that the invalidate
 * methods drop. Some fields only carry frame data into callbacks while those run.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.render.DevicePixelSpriteCache;
import dev.branolio.render.LightMaskPixels;
import dev.branolio.render.LightingFrameMetrics;
import dev.branolio.render.TileOcclusionCaster;
import dev.branolio.render.WorldLightingTopologyRevisions;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Every frame reuses the same scratch lists, arrays, counters and handoff fields, so calls on one
 * instance must not overlap, and drawEnvironment, drawActorRelief and prewarm all overwrite the
 * shared per-frame lists.
 */
final class WorldLightingRenderer {
    /**
     * Device-pixel copies of light masks and tints, used only when drawLight is asked for device
     * sprites, which happens for the dynamic lights in the viewport layer; static lights painted
     * into chunks draw their masks directly. The cache is given 8 × 1024 × 1024 as its capacity
     * argument.
     */
    private final DevicePixelSpriteCache lightCopies = new DevicePixelSpriteCache(
            "lightDeviceSprites", 8L*1024L*1024L, RenderImageFactory::softwareTranslucent,
            true, DevicePixelSpriteCache.Sizing.STABLE_EXTENT);
    /**
     * Key for one light's occlusion mask. occlusionRevision orphans every older entry when
     * invalidateOcclusion runs, the identity hash of the blocked array separates different grid
     * arrays, topologySignature changes when tiles within the light's reach change, and tileSize
     * is the mask's pixels per tile, so a render-scale change yields new keys instead of reusing
     * masks of the wrong resolution.
     */
    private  record OcclusionMaskKey(long revision, int blockedIdentity,
                                             long topologySignature,
                                             int col, int row, int radius, int tileSize) {}
    /**
     * BufferedImage keeps Object equality, so this key matches only the very same mask instance
     * combined with the same ARGB colour; a rebuilt mask always gets a fresh tint.
     */
    private  record TintedMaskKey(BufferedImage source, int color) {}
    /**
     * Falloff alphas depend only on the radius in tiles and the mask's pixels per tile, so lights
     * of the same radius share one array.
     */
    private  record FalloffKey(int radius, int pixelsPerTile) {}

    /**
     * Holds one alpha byte per mask pixel for up to 16 radius and tile-size pairs; each array is
     * shared by every mask built from it and is not written after creation.
     */
    private final RenderCache<FalloffKey, byte[]> radialFalloffs =
            new RenderCache<>("worldLightRadialFalloffs", 16);
    /**
     * MASK_TILE_SIZE is the mask's pixels per tile before RenderCacheSettings scaling,
     * MAX_VISIBLE_LIGHTS caps the dynamic lights drawn per frame, MAX_OCCLUSION_CANDIDATES is how
     * many best lights per caster get an occlusion test, and CIRCLE_SHADOW_ARC_STEPS splits an
     * ellipse's rear arc into 12 segments, giving 13 contour points.
     */
    private static final int MASK_TILE_SIZE = 12; private static final long MASK_CACHE_PIXEL_BUDGET = 12L*1024L*1024L; private static final int MAX_VISIBLE_LIGHTS = 28; private static final int MAX_OCCLUSION_CANDIDATES = 3; private static final int
            CIRCLE_SHADOW_ARC_STEPS = 12;

    /**
     * Screen-space result of one projection: three shapes of growing sideways spread that share
     * the caster's rear contour as their near edge, plus the contact and far centres that anchor
     * the gradient.
     */
    private  record ShadowProjection(Path2D core, Path2D penumbra, Path2D outerPenumbra,
                                             Point2D.Double nearCenter, Point2D.Double farCenter) {}

    /**
     * One caster paired with the light chosen for it. score is the light's rendered intensity
     * times the square root of its local falloff, localDistance is the centre-to-centre distance
     * in world pixels and radius is the light radius in world pixels.
     */
    private  record CasterLighting(WorldShadowCaster caster, WorldLightSource light,
                                           double score, double localDistance, double radius) {}

     /**
      * Frame inputs handed in by the caller. drawActorRelief compares it by reference with the
      * instance drawEnvironment last finished, so both calls must receive the same object.
      * blockedTiles is indexed [row][column]; the wall passes skip rows that are null or shorter
      * than mapCols.
      */
     record Snapshot(boolean enabled,
                            boolean inNexus,
                            boolean[][] blockedTiles,
                            int mapRows,
                            int mapCols,
                            int tileSize,
                            int viewportWidth,
                            int viewportHeight,
                            MapBiome biome,
                            long animationTick,
                            int renderBudgetTier,
                            boolean combatActive,
                            List<WorldLightSource> lights,
                            List<WorldShadowCaster> shadowCasters) {}

    /**
     * Turns the blocked grid into a per-tile visibility grid around a light, which
     * createOcclusionMask reads as [row][column] over 2 × radius + 1 tiles each way.
     */
    private final TileOcclusionCaster occlusionCaster = new TileOcclusionCaster();
    /**
     * Supplies topology signatures for single lights and tile regions; the mask keys and chunk
     * signatures use them to notice changed tiles, invalidateTopologyTile marks one tile and
     * invalidateOcclusion resets it all.
     */
    private final WorldLightingTopologyRevisions topologyRevisions =
            new WorldLightingTopologyRevisions();
    private final RenderCache<OcclusionMaskKey, BufferedImage> occlusionMasks =
            new RenderCache<>("worldLightOcclusionMasks", 192, MASK_CACHE_PIXEL_BUDGET);
    private final RenderCache<TintedMaskKey, BufferedImage> tintedMasks =
            new RenderCache<>("worldLightTintedMasks", 192, MASK_CACHE_PIXEL_BUDGET);
    /**
     * Chunked cache of static floor lighting and wall stencils around the camera; it is given
     * signature and painter callbacks for both kinds, and its build and reuse counts feed the
     * public counters.
     */
    private final WorldLightingChunkCache lightmap = new WorldLightingChunkCache();
    /**
     * Offscreen viewport layer that drawEnvironment renders at the budget-tier scale through
     * paintViewportLightLayer and draws into the viewport rectangle.
     */
    private final VolatileLayer viewportLightLayer = new VolatileLayer(3, true);
    private final LightingScalePolicy scalePolicy = new LightingScalePolicy();
    /**
     * Rebuilt every frame from visibleLights; lookups by caster position return the lights the
     * caster passes consider, so a light missing from visibleLights never shadows or rims a
     * caster.
     */
    private final WorldLightingSpatialIndex lightSpatialIndex =
            new WorldLightingSpatialIndex();
    private final LightingFrameMetrics frameMetrics = new LightingFrameMetrics();
    /**
     * Sprite atlas for casters whose kind uses cheap cached shadows; prewarmEnemyShadow can fill
     * it ahead of first use.
     */
    private final WorldActorShadowAtlas actorShadowAtlas =
            new WorldActorShadowAtlas();
    /**
     * Lights whose padded bounds touch the viewport, static and dynamic alike; they feed the
     * spatial index.
     */
    private final ArrayList<WorldLightSource> visibleLights = new ArrayList<>(32);
    /**
     * Non-static visible lights in list order, cut off at MAX_VISIBLE_LIGHTS; only these are drawn
     * live in the viewport layer.
     */
    private final ArrayList<WorldLightSource> visibleDynamicLights = new ArrayList<>(24);
    /**
     * Casters handled by projected shadows and relief; the split from cachedActorCasters is
     * decided per kind and budget tier in prepareVisibleWork.
     */
    private final ArrayList<WorldShadowCaster> relevantShadowCasters = new ArrayList<>(64);
    private final ArrayList<WorldShadowCaster> cachedActorCasters = new ArrayList<>(128);
    /**
     * At most one entry per caster: the highest-scoring candidate light that passes the occlusion
     * test. It is built in drawEnvironment and read again by drawActorRelief, so it must survive
     * between the two calls.
     */
    private final ArrayList<CasterLighting> dominantCasterLighting = new ArrayList<>(64);
    /**
     * Keyed by light identity so each light's mask is looked up once per frame even when many
     * casters test against it; cleared in prepareVisibleWork.
     */
    private final IdentityHashMap<WorldLightSource, BufferedImage> frameOcclusionMasks =
            new IdentityHashMap<>(32);
    /**
     * Scratch contour buffers shared by the contour fillers and shadowProjection: shadowContour
     * holds the caster's rear contour in world pixels and each Far pair holds the matching far
     * ends for core, penumbra and outer penumbra, index-aligned. Ellipses use 13 entries; the
     * polygon walk writes up to sides + 1, so these hold casters of at most 23 sides.
     */
    private final double[] shadowContourX = new double[24];
    private final double[] shadowContourY = new double[24];
    private final double[] shadowCoreFarX = new double[24];
    private final double[] shadowCoreFarY = new double[24];
    private final double[] shadowPenumbraFarX = new double[24];
    private final double[] shadowPenumbraFarY = new double[24];
    private final double[] shadowOuterFarX = new double[24];
    private final double[] shadowOuterFarY = new double[24];
    /**
     * Parallel arrays kept sorted by descending score, reset per caster by clearLightCandidates
     * and filled by considerLightCandidate.
     */
    private final WorldLightSource[] candidateLights =
            new WorldLightSource[MAX_OCCLUSION_CANDIDATES];
    private final double[] candidateScores = new double[MAX_OCCLUSION_CANDIDATES];
    private final double[] candidateDistances = new double[MAX_OCCLUSION_CANDIDATES];
    private final double[] candidateRadii = new double[MAX_OCCLUSION_CANDIDATES];
    /**
     * Incremented by invalidateOcclusion and written into every occlusion mask key.
     */
    private long occlusionRevision;
    /**
     * Per-frame counters and timings read by the getters and profilerText; drawEnvironment zeroes
     * most of them before a pass, while lastDynamicLightCount is set by prepareVisibleWork.
     */
    private int lastDynamicLightCount;
    private int lastPlayerShadowCount;
    private int lastSecondaryShadowCount;
    private int lastCachedActorShadowCount;
    private int lastReliefCount;
    private int lastOccludedPairCount;
    private int lastOcclusionTestCount;
    private long lastFieldNanos;
    private long lastPrepareNanos;
    private long lastLightmapNanos;
    private long lastCachedShadowNanos;
    private long lastSelectionNanos;
    private long lastShadowNanos;
    private long lastReliefNanos;
    private long lastEnvironmentNanos;
    /**
     * Set only when drawEnvironment finishes a full pass; drawActorRelief accepts only this
     * instance and clears it, so relief runs at most once per environment pass.
     */
    private Snapshot preparedSnapshot;
    /**
     * Handoffs for the chunk signature and painter callbacks, which receive only area and grid
     * values; they are set only while prepareLightmapChunks runs.
     */
    private Snapshot chunkSnapshot;
    private BiomeLightingProfile chunkProfile;
    /**
     * Handoffs for paintViewportLightLayer. layerSnapshot and layerProfile are cleared after
     * drawScaled returns or throws, which makes a stray layer repaint return at once; the camera
     * values are simply overwritten next frame.
     */
    private double layerCameraX;
    private double layerCameraY;
    private Snapshot layerSnapshot;
    private BiomeLightingProfile layerProfile;
    /**
     * The callbacks are bound once as method references and passed to the layer and chunk cache
     * every frame.
     */
    private final VolatileLayer.Painter viewportLightPainter =
            this::paintViewportLightLayer;
    private final WorldLightingChunkCache.SignatureProvider floorChunkSignatures =
            this::floorChunkSignature;
    private final WorldLightingChunkCache.Painter floorChunkPainter =
            this::paintFloorChunk;
    private final WorldLightingChunkCache.SignatureProvider wallChunkSignatures =
            this::wallChunkSignature;
    private final WorldLightingChunkCache.Painter wallChunkPainter =
            this::paintWallChunk;

    /**
     * Counters indexed by Kind.ordinal for the profiler: casters kept this frame (cached and
     * projected both), projected shadows actually filled, and rims drawn. All three are zeroed at
     * the start of each drawEnvironment pass.
     */
    private final int[] relevantCasterKinds = new int[WorldShadowCaster.Kind.values().length];
    private final int[] projectedShadowKinds = new int[WorldShadowCaster.Kind.values().length];
    private final int[] reliefKinds = new int[WorldShadowCaster.Kind.values().length];

    /**
     * Draws both phases with one snapshot; relief does nothing if the environment pass returned
     * early.
     */
    void draw(Graphics2D graphics, double cameraX, double cameraY, Snapshot snapshot) {
        drawEnvironment(graphics, cameraX, cameraY, snapshot);
        drawActorRelief(graphics, cameraX, cameraY, snapshot);
    }

    /**
     * Runs the environment phase: reset counters, collect visible work, update lightmap chunks,
     * choose dominant lights, then paint the scaled viewport layer. A disabled snapshot or an
     * empty viewport draws nothing and leaves the previous frame's counters in place.
     */
    void drawEnvironment(Graphics2D graphics,
                         double cameraX,
                         double cameraY,
                         Snapshot snapshot) {
        long started = System.nanoTime();
        // Cleared first so an early return, or an exception later in the pass, leaves
        // drawActorRelief disabled for this snapshot.
        preparedSnapshot = null;
        if (snapshot == null || !snapshot.enabled()
                || snapshot.viewportWidth() <= 0
                || snapshot.viewportHeight() <= 0) {
            return;
        }
        lastPlayerShadowCount = 0;
        lastSecondaryShadowCount = 0;
        lastCachedActorShadowCount = 0;
        lastReliefCount = 0; lastOccludedPairCount = 0; lastOcclusionTestCount = 0;
        lastFieldNanos = 0; lastPrepareNanos = 0; lastLightmapNanos = 0;
        lastCachedShadowNanos = 0; lastSelectionNanos = 0; lastShadowNanos = 0;
        lastReliefNanos = 0;
        java.util.Arrays.fill(relevantCasterKinds, 0);
        java.util.Arrays.fill(projectedShadowKinds, 0);
        java.util.Arrays.fill(reliefKinds, 0);
        // Layer resolution comes from the budget tier, adjusted by the global render-cache scale;
        // static chunks use their own scale in prepareLightmapChunks.
        double renderScale = RenderCacheSettings.scaled(
                scalePolicy.scaleFor(snapshot.renderBudgetTier()));
        BiomeLightingProfile profile =
                BiomeLightingProfile.forBiome(snapshot.biome(), snapshot.inNexus());
        long fieldStart = System.nanoTime(); lastFieldNanos = System.nanoTime()-fieldStart;
        long prepareStart = System.nanoTime();
        // Must run first: it fills the visible lists and rebuilds the spatial index that shadow
        // selection and the layer painter read.
        prepareVisibleWork(cameraX, cameraY, snapshot); lastPrepareNanos = System.nanoTime()-prepareStart;
        long lmStart = System.nanoTime();
        prepareLightmapChunks(cameraX, cameraY, snapshot, profile, false); lastLightmapNanos = System.nanoTime()-lmStart;
        // Only selects dominant caster lighting here; the shadows are painted inside the viewport
        // layer callback, after the floor and wall chunks.
        prepareProjectedShadows(cameraX, cameraY, snapshot);
        // Set before drawScaled because paintViewportLightLayer receives only a Graphics2D and
        // reads the frame from these fields.
        layerCameraX = cameraX;
        layerCameraY = cameraY;
        layerSnapshot = snapshot;
        layerProfile = profile;
        try {
            viewportLightLayer.drawScaled(
                    graphics, 0, 0, snapshot.viewportWidth(), snapshot.viewportHeight(),
                    renderScale, viewportLightPainter);
        } finally {
            layerSnapshot = null;
            layerProfile = null;
        }
        lastEnvironmentNanos = System.nanoTime() - started;
        // Published last, so drawActorRelief runs only after a pass that reached this point.
        preparedSnapshot = snapshot;
    }

    /**
     * Second phase: strokes light-facing rims over actors using the dominant lighting chosen by
     * the preceding drawEnvironment call, then records the frame's total lighting time.
     */
    void drawActorRelief(Graphics2D graphics,
                         double cameraX,
                         double cameraY,
                         Snapshot snapshot) {
        // Reference comparison: an equal but different Snapshot object is rejected.
        if (snapshot == null || snapshot != preparedSnapshot) {
            return;
        }
        long started = System.nanoTime();
        if (!dominantCasterLighting.isEmpty()) {
            drawCasterRelief(graphics, dominantCasterLighting,
                    cameraX, cameraY, snapshot);
        }
        lastReliefNanos = System.nanoTime()-started;
        // The frame total is environment plus relief time, recorded together with whether the
        // lightmap rebuilt during this draw.
        frameMetrics.record(lastEnvironmentNanos + lastReliefNanos,
                lightmap.rebuiltLastDraw());
        // Cleared so a repeated call for the same frame draws nothing.
        preparedSnapshot = null;
    }

    /**
     * Builds visible lists, lightmap chunks and dynamic light masks without drawing, so a later
     * draw can find them cached. Unlike drawEnvironment it ignores the enabled flag but requires a
     * blocked grid and a positive tile size. It clears the per-frame lists, so calling it between
     * drawEnvironment and drawActorRelief leaves relief with no work.
     */
    void prewarm(double cameraX,
                 double cameraY,
                 Snapshot snapshot) {
        if (snapshot == null || snapshot.blockedTiles() == null
                || snapshot.tileSize() <= 0 || snapshot.viewportWidth() <= 0
                || snapshot.viewportHeight() <= 0) {
            return;
        }
        prepareVisibleWork(cameraX, cameraY, snapshot);
        prepareLightmapChunks(cameraX, cameraY, snapshot,
                BiomeLightingProfile.forBiome(snapshot.biome(), snapshot.inNexus()), true);
        prewarmDynamicMasks(snapshot);
    }

    /**
     * Skips null or dead enemies and those without a positive shapeValue; others get their shadow
     * sprite built in the atlas ahead of first use.
     */
    void prewarmEnemyShadow(Enemy enemy) {
        if (enemy == null || enemy.dead || enemy.shapeValue <= 0) {
            return;
        }
        actorShadowAtlas.prewarm(WorldShadowCollector.enemyCaster(enemy));
    }

    /**
     * The revision bump makes every existing mask key unreachable, and the explicit clears free
     * the images at once; lightmap chunks are invalidated too. Radial falloffs stay, since they
     * depend only on radius and mask tile size.
     */
    void invalidateOcclusion() {
        occlusionRevision++;
        topologyRevisions.reset();
        occlusionMasks.clear();
        tintedMasks.clear();
        lightmap.invalidate();
    }

    /**
     * Sum of floor and wall chunk builds, widened to long before adding.
     */
    long chunkBuildCount() {
        return (long) lightmap.builds() + lightmap.wallBuilds();
    }

    /**
     * Broadest reset: besides what invalidateRenderScale drops it also empties the per-frame mask
     * map and the actor shadow atlas; clearing preparedSnapshot cancels any pending relief pass.
     */
    void invalidateDisplayConfiguration() {
        preparedSnapshot = null;
        chunkSnapshot = null;
        layerSnapshot = null;
        frameOcclusionMasks.clear();
        occlusionMasks.clear();
        tintedMasks.clear();
        actorShadowAtlas.invalidate();
        viewportLightLayer.invalidate();
        lightmap.invalidate();
    }

    /**
     * Drops everything sized by render scale: the viewport layer, lightmap chunks and both mask
     * caches; clearing preparedSnapshot also cancels the pending relief pass.
     */
    void invalidateRenderScale() {
        preparedSnapshot = null;
        chunkSnapshot = null;
        layerSnapshot = null;
        viewportLightLayer.invalidate();
        lightmap.invalidate();
        occlusionMasks.clear(); tintedMasks.clear();
    }

    /**
     * The topology store is given row before column, the reverse of this method's parameter order.
     */
    void invalidateTopologyTile(boolean[][] blockedTiles, int column, int row) {
        topologyRevisions.invalidateTile(blockedTiles, row, column);
    }

    int cachedOcclusionMaskCount() { return occlusionMasks.size(); }
    int cachedTintMaskCount() { return tintedMasks.size(); }
    /**
     * Combined pixel count of both mask caches, which profilerText shows against their summed
     * budget.
     */
    long cachedMaskPixels() { return occlusionMasks.pixels()+tintedMasks.pixels(); }

    int wallLightmapBuildCount() { return lightmap.wallBuilds(); }

    int lastDynamicLightCount() { return lastDynamicLightCount; }
    int lastPlayerShadowCount() { return lastPlayerShadowCount; }
    int lastSecondaryShadowCount() { return lastSecondaryShadowCount; }
    int lastCachedActorShadowCount() { return lastCachedActorShadowCount; }
    int lastOccludedPairCount() { return lastOccludedPairCount; }
    int lastOcclusionTestCount() { return lastOcclusionTestCount; }

    int lightmapBuildCount() {
        return lightmap.builds();
    }

    int lightmapReuseCount() {
        return lightmap.reuses();
    }

    /**
     * One-line diagnostic summary. The literal 25165824 equals twice MASK_CACHE_PIXEL_BUDGET (2 ×
     * 12 × 1024 × 1024), matching the two mask caches that each receive that budget. The ms group
     * lists, in order, field, prepare, lightmap, cached actor shadow, selection, projected shadow
     * and relief times.
     */
    String profilerText() {
        return "masks " + occlusionMasks.size()
                + " deviceCopies{" + lightCopies.profilerText() + "}"
                + " px " + cachedMaskPixels() + "/25165824"
                + " sample " + maskTileSize()
                + " dynamic " + lastDynamicLightCount
                + " visible " + visibleLights.size() + '/'
                + relevantShadowCasters.size()
                + " cheap " + cachedActorCasters.size()
                + '/' + lastCachedActorShadowCount
                + " atlas " + actorShadowAtlas.size()
                + ' ' + actorShadowAtlas.hits()
                + '/' + actorShadowAtlas.misses()
                + " casters " + casterKindText(relevantCasterKinds)
                + " dominant " + dominantCasterLighting.size()
                + " spatial " + lightSpatialIndex.indexedLights()
                + '/' + lightSpatialIndex.bucketReferences()
                + '/' + lightSpatialIndex.candidateVisits()
                + " occlusion " + lastOcclusionTestCount
                + '/' + lastOccludedPairCount
                + " shadows " + casterKindText(projectedShadowKinds)
                + " relief " + casterKindText(reliefKinds)
                + " ms f/p/l/a/c/s/r " + millis(lastFieldNanos) + '/'
                + millis(lastPrepareNanos) + '/'
                + millis(lastLightmapNanos) + '/'
                + millis(lastCachedShadowNanos) + '/'
                + millis(lastSelectionNanos) + '/'
                + millis(lastShadowNanos) + '/'
                + millis(lastReliefNanos)
                + ' ' + frameMetrics.profilerText()
                + " layer " + viewportLightLayer.profilerText()
                + ' ' + lightmap.profilerText();
    }


    /**
     * Formats nanoseconds as milliseconds rounded half up to two decimals with a padded fraction:
     * 1,234,567 ns gives 123 hundredths and prints "1.23", 50,000 ns gives 5 and prints "0.05".
     * Negative input prints "0.00".
     */
    private String millis(long nanos) {
        long centi = Math.max(0L, (nanos + 5_000L) / 10_000L);
        long fraction = centi % 100L;
        return (centi / 100L) + "." + (fraction < 10L ? "0" : "")
                + fraction;
    }


    /**
     * Signature of a floor chunk covering the given world-pixel area: it mixes the nexus flag, map
     * size, tile size, accessibility version, ambient profile, the topology of the tiles the area
     * spans, and every static light whose padded bounds reach the area. The chunk cache receives
     * this value as the chunk's signature.
     */
    private long lightmapSignature(Snapshot snapshot,
                                   BiomeLightingProfile profile,
                                   double areaX,
                                   double areaY,
                                   int areaWidth,
                                   int areaHeight) {
        long signature = 5497003196159967568L;
        signature = mixLightmapSignature(signature,
                snapshot.inNexus() ? 1L : 0L);
        signature = mixLightmapSignature(signature, snapshot.mapRows());
        signature = mixLightmapSignature(signature, snapshot.mapCols());
        signature = mixLightmapSignature(signature, snapshot.tileSize());
        signature = mixLightmapSignature(signature, AccessibilitySettings.version());
        signature = mixLightmapSignature(signature, profile.ambientTint().getRGB());
        signature = mixLightmapSignature(signature, profile.darknessAlpha());
        // Inclusive tile bounds of the area: with tileSize 32, areaX 0 and width 64, (0 + 64 − 1)
        // / 32 floors to 1, so columns 0 and 1. They are not clamped to the map.
        int minCol = (int) Math.floor(areaX / snapshot.tileSize());
        int minRow = (int) Math.floor(areaY / snapshot.tileSize());
        int maxCol = (int) Math.floor((areaX + areaWidth - 1.0) / snapshot.tileSize());
        int maxRow = (int) Math.floor((areaY + areaHeight - 1.0) / snapshot.tileSize());
        signature = mixLightmapSignature(signature, topologyRevisions.signatureRegion(
                snapshot.blockedTiles(), minRow, minCol, maxRow, maxCol));
        long xor = 0L;
        long sum = 0L;
        int count = 0;
        List<WorldLightSource> lights = snapshot.lights();
        if (lights != null) {
            for (WorldLightSource light : lights) {
                if (light == null || !light.staticSource()
                        || !lightIntersects(light, areaX, areaY,
                        areaWidth, areaHeight, snapshot)) {
                    continue;
                }
                // The light is keyed by its tile, matching drawLight, which places the mask from
                // the tile-snapped centre; moving within one tile leaves the signature unchanged.
                int tileX = (int) Math.floor(light.x() / snapshot.tileSize());
                int tileY = (int) Math.floor(light.y() / snapshot.tileSize());
                long lightSignature = 5497003196160361812L;
                lightSignature = mixLightmapSignature(lightSignature, light.id());
                lightSignature = mixLightmapSignature(lightSignature, tileX);
                lightSignature = mixLightmapSignature(lightSignature, tileY);
                lightSignature = mixLightmapSignature(lightSignature, light.radiusTiles());
                // Colour enters after the accessibility mapping, so a changed accessibility
                // palette changes the key even when the light's own colour stays the same.
                lightSignature = mixLightmapSignature(lightSignature,
                        AccessibilitySettings.accessibleColor(light.color()).getRGB());
                // Intensity is bucketed, so changes smaller than one bucket keep the signature
                // while paintLightmap would draw with the exact new value.
                lightSignature = mixLightmapSignature(lightSignature,
                        staticIntensityBucket(light));
                // Topology around the light within its radius, so a tile change near a light
                // alters the signature of every chunk that light reaches, even outside the chunk's
                // own tiles.
                lightSignature = mixLightmapSignature(lightSignature,
                        topologyRevisions.signature(snapshot.blockedTiles(),
                                tileX, tileY, light.radiusTiles()));
                // Combines per-light values without depending on list order: XOR of each value
                // rotated by its own low six bits plus a wrapping sum of multiplied values. Two
                // identical lights cancel in the XOR but still change the sum and the count.
                xor ^= Long.rotateLeft(lightSignature, (int) (lightSignature & 63L));
                sum += lightSignature * -7046029254386353131L;
                count++;
            }
        }
        signature = mixLightmapSignature(signature, xor);
        signature = mixLightmapSignature(signature, sum);
        return mixLightmapSignature(signature, count);
    }


    /**
     * One mixing step: XOR the value in, multiply by the odd 64-bit constant, then fold the high
     * 32 bits into the low ones so they affect later steps.
     */
    private long mixLightmapSignature(long signature, long value) {
        signature = (signature ^ value) * 0x100000001b3L;
        return signature ^ (signature >>> 32);
    }


    /**
     * Maps staticIntensity onto 0..15 with rounding and clamping: 0.5 gives 7.5, rounded to 8;
     * values above 1 or below 0 pin to 15 or 0.
     */
    private int staticIntensityBucket(WorldLightSource light) {
        return Math.max(0, Math.min(15,
                (int) Math.round(light.staticIntensity() * 15.0)));
    }


    /**
     * Builds the occlusion and tinted masks for the visible dynamic lights chosen by the
     * prepareVisibleWork call just before, so the first real draw can find them cached.
     */
    private void prewarmDynamicMasks(Snapshot snapshot) {
        for (WorldLightSource light : visibleDynamicLights) {
            int centerColumn = (int) Math.floor(light.x() / snapshot.tileSize());
            int centerRow = (int) Math.floor(light.y() / snapshot.tileSize());
            BufferedImage mask = occlusionMask(snapshot.blockedTiles(),
                    centerColumn, centerRow, light.radiusTiles());
            tintedMask(mask, AccessibilitySettings.accessibleColor(light.color()));
        }
    }

    /**
     * Shows player, world geometry, elite and boss counts; "x" adds the enemy and chromatic node
     * counts together.
     */
    private String casterKindText(int[] values) {
        return "p" + values[WorldShadowCaster.Kind.PLAYER.ordinal()]
                + "/g" + values[WorldShadowCaster.Kind.WORLD_GEOMETRY.ordinal()]
                + "/e" + values[WorldShadowCaster.Kind.ELITE.ordinal()]
                + "/b" + values[WorldShadowCaster.Kind.BOSS.ordinal()]
                + "/x" + (values[WorldShadowCaster.Kind.ENEMY.ordinal()]
                + values[WorldShadowCaster.Kind.CHROMATIC_NODE.ordinal()]);
    }

    /**
     * Paints one floor chunk: the whole area is set to the ambient tint at darknessAlpha, every
     * static light reaching the area erases darkness and adds tint through drawLight, and finally
     * blocked tiles are cleared to transparent. cameraX and cameraY here are the chunk's world
     * origin.
     */
    private void paintLightmap(Graphics2D graphics,
                               double cameraX,
                               double cameraY,
                               int lightmapWidth,
                               int lightmapHeight,
                               Snapshot snapshot,
                               BiomeLightingProfile profile) {
        Color ambient = profile.ambientTint();
        // Src overwrites whatever the chunk surface held, alpha included, so a rebuilt chunk never
        // blends with its old content.
        graphics.setComposite(AlphaComposite.Src);
        graphics.setColor(new Color(ambient.getRed(), ambient.getGreen(),
                ambient.getBlue(), profile.darknessAlpha()));
        graphics.fillRect(0, 0, lightmapWidth, lightmapHeight);
        List<WorldLightSource> lights = snapshot.lights();
        if (lights != null) {
            for (WorldLightSource light : lights) {
                if (light == null || !light.staticSource()
                        || !lightIntersects(light, cameraX, cameraY,
                        lightmapWidth, lightmapHeight, snapshot)) {
                    continue;
                }
                // Static lights use their fixed intensity and draw masks directly, not through
                // device sprites.
                drawLight(graphics, cameraX, cameraY, lightmapWidth, lightmapHeight,
                        snapshot, light, light.staticIntensity(), false);
            }
        }
        clearWallPixels(graphics, cameraX, cameraY, lightmapWidth, lightmapHeight,
                snapshot);
    }

    /**
     * Runs the chunk cache with this frame's snapshot and profile exposed to the callbacks. Chunks
     * use the static chunk scale from LightingScalePolicy, independent of the budget tier.
     * warmOnly selects the cache's prewarm path, used by prewarm, instead of prepare.
     */
    private void prepareLightmapChunks(double cameraX,
                                       double cameraY,
                                       Snapshot snapshot,
                                       BiomeLightingProfile profile,
                                       boolean warmOnly) {
        double scale = RenderCacheSettings.scaled(
                LightingScalePolicy.staticChunkScale());
        chunkSnapshot = snapshot;
        chunkProfile = profile;
        try {
            if (warmOnly) {
                lightmap.prewarm(cameraX, cameraY, snapshot.viewportWidth(),
                        snapshot.viewportHeight(), snapshot.mapRows(),
                        snapshot.mapCols(), snapshot.tileSize(), scale,
                        floorChunkSignatures, floorChunkPainter,
                        wallChunkSignatures, wallChunkPainter);
            } else {
                lightmap.prepare(cameraX, cameraY, snapshot.viewportWidth(),
                        snapshot.viewportHeight(), snapshot.mapRows(),
                        snapshot.mapCols(), snapshot.tileSize(), scale,
                        floorChunkSignatures, floorChunkPainter,
                        wallChunkSignatures, wallChunkPainter);
            }
        } finally {
            // Cleared even if a callback throws, so no snapshot stays referenced after the call.
            chunkSnapshot = null;
            chunkProfile = null;
        }
    }

    /**
     * Chunk column and row are ignored; the signature depends only on the area in world pixels.
     */
    private long floorChunkSignature(int column,
                                     int row,
                                     double areaX,
                                     double areaY,
                                     int areaWidth,
                                     int areaHeight) {
        return lightmapSignature(
                chunkSnapshot, chunkProfile, areaX, areaY, areaWidth, areaHeight);
    }

    private void paintFloorChunk(Graphics2D graphics,
                                 double areaX,
                                 double areaY,
                                 int areaWidth,
                                 int areaHeight) {
        paintLightmap(graphics, areaX, areaY, areaWidth, areaHeight,
                chunkSnapshot, chunkProfile);
    }

    private long wallChunkSignature(int column,
                                    int row,
                                    double areaX,
                                    double areaY,
                                    int areaWidth,
                                    int areaHeight) {
        return wallLightmapSignature(
                chunkSnapshot, chunkProfile, areaX, areaY, areaWidth, areaHeight);
    }

    private void paintWallChunk(Graphics2D graphics,
                                double areaX,
                                double areaY,
                                int areaWidth,
                                int areaHeight) {
        paintWallStencil(graphics, areaX, areaY, areaWidth, areaHeight,
                chunkSnapshot, chunkProfile);
    }

    /**
     * Wall chunks do not depend on lights: only the ambient profile, the accessibility version and
     * the topology of the spanned tiles change their signature.
     */
    private long wallLightmapSignature(Snapshot snapshot,
                                       BiomeLightingProfile profile,
                                       double areaX,
                                       double areaY,
                                       int areaWidth,
                                       int areaHeight) {
        int minCol = (int) Math.floor(areaX / snapshot.tileSize());
        int minRow = (int) Math.floor(areaY / snapshot.tileSize());
        int maxCol = (int) Math.floor((areaX + areaWidth - 1.0)
                / snapshot.tileSize());
        int maxRow = (int) Math.floor((areaY + areaHeight - 1.0)
                / snapshot.tileSize());
        long signature = 6287390445367019336L;
        signature = mixLightmapSignature(signature, profile.ambientTint().getRGB());
        signature = mixLightmapSignature(signature, profile.darknessAlpha());
        signature = mixLightmapSignature(signature, AccessibilitySettings.version());
        signature = mixLightmapSignature(signature, topologyRevisions.signatureRegion(
                snapshot.blockedTiles(), minRow, minCol, maxRow, maxCol));
        return signature;
    }

    /**
     * Punches blocked tiles out of a floor chunk with the Clear composite, leaving zero alpha
     * there; wall shading comes from the separate wall stencil. Each tile is filled one pixel
     * wider and taller so fractional camera offsets leave no seam between neighbours. The tile
     * range is clamped to the map, and rows past the array or null are skipped.
     */
    private void clearWallPixels(Graphics2D graphics,
                                 double cameraX,
                                 double cameraY,
                                 int lightmapWidth,
                                 int lightmapHeight,
                                 Snapshot snapshot) {
        boolean[][] tiles = snapshot.blockedTiles();
        if (tiles == null || tiles.length == 0) {
            return;
        }
        int tileSize = snapshot.tileSize();
        int minCol = Math.max(0, (int) Math.floor(cameraX / tileSize));
        int minRow = Math.max(0, (int) Math.floor(cameraY / tileSize));
        int maxCol = Math.min(snapshot.mapCols() - 1,
                (int) Math.floor((cameraX + lightmapWidth - 1.0) / tileSize));
        int maxRow = Math.min(snapshot.mapRows() - 1,
                (int) Math.floor((cameraY + lightmapHeight - 1.0) / tileSize));
        graphics.setComposite(AlphaComposite.Clear);
        for (int row = minRow; row <= maxRow; row++) {
            if (row >= tiles.length || tiles[row] == null) {
                continue;
            }
            for (int column = minCol; column <= maxCol; column++) {
                if (column >= tiles[row].length || !tiles[row][column]) {
                    continue;
                }
                int drawX = (int) Math.floor(column * (double) tileSize - cameraX);
                int drawY = (int) Math.floor(row * (double) tileSize - cameraY);
                graphics.fillRect(drawX, drawY, tileSize + 1, tileSize + 1);
            }
        }
        // Resets to plain SrcOver, not to the composite the caller had.
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    /**
     * Paints the wall stencil for one chunk: a single translucent ambient colour over each blocked
     * tile, with the same tile range and seam overdraw as clearWallPixels.
     */
    private void paintWallStencil(Graphics2D graphics,
                                  double cameraX,
                                  double cameraY,
                                  int lightmapWidth,
                                  int lightmapHeight,
                                  Snapshot snapshot,
                                  BiomeLightingProfile profile) {
        boolean[][] tiles = snapshot.blockedTiles();
        if (tiles == null || tiles.length == 0) {
            return;
        }
        int tileSize = snapshot.tileSize();
        int minCol = Math.max(0, (int) Math.floor(cameraX / tileSize));
        int minRow = Math.max(0, (int) Math.floor(cameraY / tileSize));
        int maxCol = Math.min(snapshot.mapCols() - 1,
                (int) Math.floor((cameraX + lightmapWidth - 1.0) / tileSize));
        int maxRow = Math.min(snapshot.mapRows() - 1,
                (int) Math.floor((cameraY + lightmapHeight - 1.0) / tileSize));
        Color ambient = profile.ambientTint();
        // Wall darkness is 62% of the floor darkness clamped to 24..150: darknessAlpha 200 gives
        // 124, 20 gives 12 raised to 24, 255 gives 158 capped at 150.
        int alpha = Math.max(24, Math.min(150,
                (int) Math.round(profile.darknessAlpha() * 0.62)));
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setColor(new Color(ambient.getRed(), ambient.getGreen(),
                ambient.getBlue(), alpha));
        for (int row = minRow; row <= maxRow; row++) {
            if (row >= tiles.length || tiles[row] == null) {
                continue;
            }
            for (int column = minCol; column <= maxCol; column++) {
                if (column >= tiles[row].length || !tiles[row][column]) {
                    continue;
                }
                int drawX = (int) Math.floor(column * (double) tileSize - cameraX);
                int drawY = (int) Math.floor(row * (double) tileSize - cameraY);
                graphics.fillRect(drawX, drawY, tileSize + 1, tileSize + 1);
            }
        }
    }

    /**
     * Tests the light's square reach, its radius in tiles plus one extra tile, against the area
     * with inclusive edges, so bounds that only touch still count.
     */
    private boolean lightIntersects(WorldLightSource light,
                                    double cameraX,
                                    double cameraY,
                                    int lightmapWidth,
                                    int lightmapHeight,
                                    Snapshot snapshot) {
        double radius = light.radiusTiles() * (double) snapshot.tileSize()
                + snapshot.tileSize();
        double left = light.x() - radius;
        double top = light.y() - radius;
        double right = light.x() + radius;
        double bottom = light.y() + radius;
        return right >= cameraX
                && left <= cameraX + lightmapWidth
                && bottom >= cameraY
                && top <= cameraY + lightmapHeight;
    }

    /**
     * With no visible light or no projected caster, dominantCasterLighting stays empty, since
     * prepareVisibleWork already cleared it.
     */
    private void prepareProjectedShadows(double cameraX,
                                         double cameraY,
                                         Snapshot snapshot) {
        if (visibleLights.isEmpty() || relevantShadowCasters.isEmpty()) return;
        long selectionStart = System.nanoTime();
        selectDominantCasterLighting(cameraX, cameraY, snapshot);
        lastSelectionNanos = System.nanoTime() - selectionStart;
    }

    /**
     * Painter for the viewport layer. Order matters: floor chunks first, then dynamic lights erase
     * their darkness, then wall chunks go over them so walls keep their stencil, then cached actor
     * shadows and projected shadows on top. It returns at once when called outside
     * drawEnvironment, where the handoff fields are null.
     */
    private void paintViewportLightLayer(Graphics2D graphics) {
        Snapshot snapshot = layerSnapshot;
        BiomeLightingProfile profile = layerProfile;
        if (snapshot == null || profile == null) return;
        lightmap.drawFloors(graphics);
        for (WorldLightSource light : visibleDynamicLights) {
            drawLight(graphics, layerCameraX, layerCameraY,
                    snapshot.viewportWidth(), snapshot.viewportHeight(),
                    snapshot, light,
                    light.renderedIntensity(snapshot.animationTick()), true);
        }
        lightmap.drawWalls(graphics);
        long shadowStart = System.nanoTime();
        drawCachedActorShadows(graphics, layerCameraX, layerCameraY, snapshot);
        lastCachedShadowNanos = System.nanoTime()-shadowStart;
        long projected = System.nanoTime();
        // hasProjectedShadowWork keeps the painter from running when no match would pass its
        // per-match filter.
        if (!dominantCasterLighting.isEmpty() && hasProjectedShadowWork(snapshot)) {
            paintProjectedShadows(graphics, dominantCasterLighting,
                    profile.ambientTint(), profile.darknessAlpha(),
                    layerCameraX, layerCameraY, snapshot);
        }
        lastShadowNanos = System.nanoTime()-projected;
    }

    /**
     * Draws pre-rendered shadow sprites for cached-shadow casters, offset away from each caster's
     * best nearby light. The tier budget counts every caster visited, so casters skipped for
     * lacking a light or sprite still use it up. Composite and interpolation hint are restored
     * afterwards.
     */
    private void drawCachedActorShadows(Graphics2D graphics,
                                        double cameraX,
                                        double cameraY,
                                        Snapshot snapshot) {
        if (cachedActorCasters.isEmpty()) return;
        Composite previousComposite = graphics.getComposite();
        Object previousInterpolation =
                graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int remaining = WorldShadowRenderPolicy.cachedActorShadowBudget(
                snapshot.renderBudgetTier());
        for (WorldShadowCaster caster : cachedActorCasters) {
            if (remaining-- <= 0) break;
            WorldLightSource light = cheapDominantLight(caster, snapshot);
            if (light == null) continue;
            BufferedImage sprite = actorShadowAtlas.sprite(caster);
            if (sprite == null) continue;
            double dx = caster.x() - light.x();
            double dy = caster.y() - light.y();
            double distance = Math.max(0.001, Math.hypot(dx, dy));
            double proximity = Math.max(0.0, 1.0 - distance
                    / Math.max(1.0, light.radiusTiles() * (double) snapshot.tileSize()));
            // Offset length: 7 px for elites, 4 for others, scaled by 0.72 + 0.48 × proximity; a
            // caster halfway to the light's edge (proximity 0.5) with base 4 is pushed 3.84 px
            // away from the light.
            double cast = (caster.kind() == WorldShadowCaster.Kind.ELITE ? 7.0 : 4.0)
                    * (0.72 + proximity * 0.48);
            int x = (int) Math.round(caster.x() - cameraX + (dx / distance) * cast
                    - sprite.getWidth() * 0.5);
            int y = (int) Math.round(caster.y() - cameraY + (dy / distance) * cast
                    - sprite.getHeight() * 0.5);
            // Alpha is opacity × (0.32 + 0.36 × proximity) × light intensity, clamped to
            // 0.10..0.72: full opacity, proximity 0.5 and intensity 1 give 0.50.
            float alpha = (float) Math.max(0.10,
                    Math.min(0.72, caster.opacity() * (0.32 + proximity * 0.36)
                            * light.intensity()));
            graphics.setComposite(AlphaComposite.SrcOver.derive(alpha));
            graphics.drawImage(sprite, x, y, null);
            lastCachedActorShadowCount++;
        }
        graphics.setComposite(previousComposite);
        if (previousInterpolation != null) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    previousInterpolation);
        }
    }

    /**
     * Picks the light giving the highest intensity × (1 − d²/r²) at the caster: a caster at half
     * the light radius scores 0.75 × intensity. Lights that cast no actor shadows, share the
     * caster's id, sit within half the caster's radius, or do not reach it are skipped, and the
     * best is returned only if it scores at least 0.025.
     */
    private WorldLightSource cheapDominantLight(WorldShadowCaster caster,
                                                Snapshot snapshot) {
        WorldLightSource best = null; double bestScore = 0.0;
        for (WorldLightSource light
                : lightSpatialIndex.at(caster.x(), caster.y())) {
            if (light == null || !light.castsActorShadows()
                    || light.id() == caster.id()) continue;
            double dx = caster.x() - light.x(), dy = caster.y() - light.y();
            double distanceSquared = dx * dx + dy * dy;
            double radius = light.radiusTiles() * (double) snapshot.tileSize();
            double radiusSquared = radius * radius;
            if (distanceSquared <= caster.radius() * caster.radius() * 0.25
                    || distanceSquared > radiusSquared) continue;
            double score = light.intensity()
                    * (1.0 - distanceSquared / radiusSquared);
            if (score > bestScore) { best = light; bestScore = score; }
        }
        return bestScore >= 0.025 ? best : null;
    }

    /**
     * Same per-match acceptance test as the start of paintProjectedShadows, so the painter runs
     * only when at least one match would draw.
     */
    private boolean hasProjectedShadowWork(Snapshot snapshot) {
        for (CasterLighting candidate : dominantCasterLighting) {
            if (candidate.light().castsActorShadows() && WorldShadowRenderPolicy
                    .projectsShadow(candidate.caster().kind(),
                            snapshot.renderBudgetTier())) return true;
        }
        return false;
    }

    /**
     * For each projected caster, ranks nearby lights by score and keeps the best three, then tests
     * them for occlusion in score order; the first light whose mask reaches the caster becomes its
     * single CasterLighting. A candidate below 0.025 ends the search, and each failed test is
     * counted as an occluded pair.
     */
    private void selectDominantCasterLighting(double cameraX,
                                              double cameraY,
                                              Snapshot snapshot) {
        dominantCasterLighting.clear();
        for (WorldShadowCaster caster : relevantShadowCasters) {
            if (caster == null) continue;
            clearLightCandidates();
            for (WorldLightSource light : lightSpatialIndex.at(caster.x(), caster.y())) {
                if (light == null || light.id() == caster.id()) continue;
                double lightRadius = light.radiusTiles() * (double) snapshot.tileSize();
                double dx = caster.x() - light.x(); double dy = caster.y() - light.y();
                double distanceSquared = dx * dx + dy * dy;
                // innerSquared holds a distance, 0.65 caster radii, which is squared on the next
                // line; lights that close to the caster's centre are skipped.
                double innerSquared = caster.radius() * 0.65;
                if (distanceSquared <= innerSquared * innerSquared) continue;
                // Lights farther than their radius plus the caster radius cannot reach it.
                double outer = lightRadius + caster.radius();
                if (distanceSquared > outer * outer) continue;
                double distance = Math.sqrt(distanceSquared);
                // The viewport check comes before scoring, so offscreen casters whose shadows
                // cannot land on screen never enter the candidate list.
                if (!casterLightingMayAffectViewport(
                        light, caster, distance, cameraX, cameraY, snapshot)) {
                    continue;
                }
                // Score example: a light of rendered intensity 1 at half its radius has falloff
                // 0.5 and scores about 0.707; the square root decays more slowly than the linear
                // falloff.
                double localFalloff = Math.max(0.0,
                        1.0 - distance / Math.max(1.0, lightRadius));
                double score = light.renderedIntensity(snapshot.animationTick())
                        * Math.sqrt(localFalloff);
                considerLightCandidate(light, score, distance, lightRadius);
            }
            for (int index = 0; index < MAX_OCCLUSION_CANDIDATES; index++) {
                WorldLightSource light = candidateLights[index];
                // Candidates are sorted, so the first empty or weak slot means none of the rest
                // qualify.
                if (light == null || candidateScores[index] < 0.025) break;
                lastOcclusionTestCount++;
                if (lightReachesCaster(light, caster, snapshot)) {
                    dominantCasterLighting.add(new CasterLighting(caster, light,
                            candidateScores[index], candidateDistances[index],
                            candidateRadii[index]));
                    break;
                }
                lastOccludedPairCount++;
            }
        }
    }
    /**
     * With every score reset to zero, a light must score above 0 to enter the list.
     */
    private void clearLightCandidates() {
        for(int index=0;index<MAX_OCCLUSION_CANDIDATES;index++) {
            candidateLights[index]=null; candidateScores[index]=0;
            candidateDistances[index]=0; candidateRadii[index]=0;
        }
    }
    /**
     * Insertion into the descending top list: a new score must beat the last slot, then weaker
     * entries shift down one place. Scores [0.9, 0.4, 0.2] with a new 0.5 become [0.9, 0.5, 0.4].
     * Ties keep the earlier light ahead because only strictly greater scores move past.
     */
    private void considerLightCandidate(WorldLightSource light,double score,
            double distance,double radius){
        if(score<=candidateScores[MAX_OCCLUSION_CANDIDATES-1]) return;
        int position=MAX_OCCLUSION_CANDIDATES-1;
        while(position>0&&score>candidateScores[position-1]){
            candidateLights[position]=candidateLights[position-1];
            candidateScores[position]=candidateScores[position-1];
            candidateDistances[position]=candidateDistances[position-1];
            candidateRadii[position]=candidateRadii[position-1]; position--;
        }
        candidateLights[position]=light; candidateScores[position]=score;
        candidateDistances[position]=distance; candidateRadii[position]=radius;
    }

    /**
     * Samples the light's occlusion mask at the caster's centre. The mask covers 2 × radius + 1
     * tiles starting radius tiles left and up of the light's tile, at maskTileSize pixels per
     * tile: with tileSize 32 and mask tile 12 the scale is 0.375, so a caster 40 px right of the
     * mask origin samples column 15. The mask is looked up once per light per frame.
     */
    private boolean lightReachesCaster(WorldLightSource light,
                                       WorldShadowCaster caster,
                                       Snapshot snapshot) {
        int centerCol = (int) Math.floor(light.x() / snapshot.tileSize());
        int centerRow = (int) Math.floor(light.y() / snapshot.tileSize());
        BufferedImage mask = frameOcclusionMasks.get(light);
        if (mask == null) {
            mask = occlusionMask(snapshot.blockedTiles(), centerCol, centerRow,
                    light.radiusTiles());
            frameOcclusionMasks.put(light, mask);
        }
        double scale = maskTileSize() / (double) snapshot.tileSize();
        double startX = (centerCol - light.radiusTiles()) * (double) snapshot.tileSize();
        double startY = (centerRow - light.radiusTiles()) * (double) snapshot.tileSize();
        // A caster outside the mask, or on a pixel whose falloff alpha is 2 or less, counts as
        // unreached even when its tile is in view.
        return maskVisible(mask, (int) Math.floor((caster.x() - startX) * scale),
                (int) Math.floor((caster.y() - startY) * scale));
    }

    /**
     * Decides whether a light-caster pair can show anything on screen. A caster near the viewport
     * always qualifies; otherwise only a projectable shadow can, and its extent is estimated as a
     * box from the caster to a far point reach plus 0.35 visual radii along the light direction,
     * padded by the visual radius, 1.75 penumbra spreads and 3 px.
     */
    private boolean casterLightingMayAffectViewport(WorldLightSource light,
                                                    WorldShadowCaster caster,
                                                    double localDistance,
                                                    double cameraX,
                                                    double cameraY,
                                                    Snapshot snapshot) {
        double casterVisualRadius = caster.radius() * Math.max(
                caster.scaleX(), caster.scaleY());
        if (visible(caster, cameraX, cameraY, snapshot,
                casterVisualRadius + 6.0)) {
            return true;
        }
        // Off screen, a pair whose light casts no actor shadows, whose kind does not project at
        // this tier, or whose light sits at the caster's centre cannot affect the view.
        if (!light.castsActorShadows() || !WorldShadowRenderPolicy.projectsShadow(
                caster.kind(), snapshot.renderBudgetTier())
                || localDistance <= 0.001) {
            return false;
        }
        double directionalFactor = WorldShadowProjectionPolicy.directionalShadowFactor(
                light, caster, localDistance, snapshot.tileSize());
        if (directionalFactor <= 0.001) return false;
        double reach = WorldShadowProjectionPolicy.projectedReach(light, caster,
                localDistance, snapshot.tileSize());
        if (reach < 2.0) return false;
        double factor = WorldShadowProjectionPolicy.projectionFactor(light, caster,
                snapshot.tileSize());
        double rayLength = localDistance * factor;
        // The spread is asked for at the same reach scale that shadowProjection uses, with an
        // unobstructed fraction of 1.
        double penumbra = WorldShadowProjectionPolicy.penumbraSpread(
                light, factor * (reach / Math.max(0.001, rayLength)),
                1.0, snapshot.tileSize()) * 1.75;
        double directionX = (caster.x() - light.x()) / localDistance;
        double directionY = (caster.y() - light.y()) / localDistance;
        double farX = caster.x() + directionX * (reach + casterVisualRadius * 0.35);
        double farY = caster.y() + directionY * (reach + casterVisualRadius * 0.35);
        double pad = casterVisualRadius + penumbra + 3.0;
        double minX = Math.min(caster.x(), farX) - pad;
        double maxX = Math.max(caster.x(), farX) + pad;
        double minY = Math.min(caster.y(), farY) - pad;
        double maxY = Math.max(caster.y(), farY) + pad;
        return maxX >= cameraX && minX <= cameraX + snapshot.viewportWidth()
                && maxY >= cameraY && minY <= cameraY + snapshot.viewportHeight();
    }

    /**
     * Out-of-range coordinates and a null mask read as hidden; alpha above 2 counts as lit, the
     * same threshold maskHasCoverage uses.
     */
    private boolean maskVisible(BufferedImage mask, int x, int y) {
        return mask != null && x >= 0 && y >= 0
                && x < mask.getWidth() && y < mask.getHeight()
                && (mask.getRGB(x, y) >>> 24) > 2;
    }

    /**
     * Rebuilds all per-frame lists for the given camera. Static and dynamic lights both become
     * visible lights, but only non-static ones, in list order up to MAX_VISIBLE_LIGHTS, are drawn
     * live; later dynamic lights are dropped for the frame.
     */
    private void prepareVisibleWork(double cameraX,
                                    double cameraY,
                                    Snapshot snapshot) {
        visibleLights.clear();
        visibleDynamicLights.clear();
        relevantShadowCasters.clear();
        cachedActorCasters.clear();
        dominantCasterLighting.clear();
        frameOcclusionMasks.clear();
        List<WorldLightSource> lights = snapshot.lights();
        if (lights != null) {
            for (WorldLightSource light : lights) {
                if (light == null || !visible(light, cameraX, cameraY, snapshot)) {
                    continue;
                }
                visibleLights.add(light);
                if (!light.staticSource()
                        && visibleDynamicLights.size() < MAX_VISIBLE_LIGHTS) {
                    visibleDynamicLights.add(light);
                }
            }
        }
        lightSpatialIndex.rebuild(visibleLights, snapshot.tileSize());
        lastDynamicLightCount = visibleDynamicLights.size();
        List<WorldShadowCaster> casters = snapshot.shadowCasters();
        // Without visible lights no caster can be lit, so casters are neither collected nor
        // counted.
        if (casters == null || visibleLights.isEmpty()) return;
        for (WorldShadowCaster caster : casters) {
            if (caster == null) continue;
            double visualRadius = caster.radius() * Math.max(
                    caster.scaleX(), caster.scaleY());
            // Casters up to 4.75 tiles beyond the viewport, plus their visual radius, are kept so
            // shadows cast into view from outside still appear.
            double providerPad = visualRadius + snapshot.tileSize()*4.75;
            // The player always casts, even when outside the padded viewport.
            if (caster.kind()!=WorldShadowCaster.Kind.PLAYER
                    && !visible(caster,cameraX,cameraY,snapshot,providerPad)) continue;
            // Kind and budget tier decide whether a caster gets a cached sprite shadow or the
            // projected path; a caster lands in exactly one of the two lists.
            if (WorldShadowRenderPolicy.usesCachedActorShadow(
                    caster.kind(), snapshot.renderBudgetTier())) {
                cachedActorCasters.add(caster);
            } else {
                relevantShadowCasters.add(caster);
            }
            relevantCasterKinds[caster.kind().ordinal()]++;
        }
    }

    /**
     * Erases darkness from the surface through the light's occlusion mask and adds a faint
     * coloured tint. The mask spans 2 × radius + 1 tiles around the light's tile; with radius 3
     * and tileSize 32 it is drawn 224 px square, starting 96 px left and up of that tile's corner.
     * It returns false without drawing for near-zero intensity, a mask wholly off the surface, or
     * a visible part with no lit mask pixels.
     */
    private boolean drawLight(Graphics2D graphics,
                              double cameraX,
                              double cameraY,
                              int surfaceWidth,
                              int surfaceHeight,
                              Snapshot snapshot,
                              WorldLightSource light,
                              double intensity,
                              boolean useDeviceSprite) {
        int centerColumn = (int) Math.floor(light.x() / snapshot.tileSize());
        int centerRow = (int) Math.floor(light.y() / snapshot.tileSize());
        BufferedImage mask = occlusionMask(
                snapshot.blockedTiles(),
                centerColumn,
                centerRow,
                light.radiusTiles());
        int size = (light.radiusTiles() * 2 + 1) * snapshot.tileSize();
        int drawX = (int) Math.floor((centerColumn - light.radiusTiles())
                * snapshot.tileSize() - cameraX);
        int drawY = (int) Math.floor((centerRow - light.radiusTiles())
                * snapshot.tileSize() - cameraY);
        float alpha = (float) intensity;
        if (alpha <= 0.001f) return false;
        int clipLeft = Math.max(0, drawX); int clipTop = Math.max(0, drawY);
        int clipRight = Math.min(surfaceWidth, drawX + size);
        int clipBottom = Math.min(surfaceHeight, drawY + size);
        if (clipRight <= clipLeft || clipBottom <= clipTop) return false;
        // The surface rectangle that stays visible is converted into mask pixels by scaling with
        // mask size over drawn size and rounding outward, so the coverage test inspects only the
        // part that lands on the surface.
        if (!maskHasCoverage(mask,
                Math.max(0, (int) Math.floor((double) ((clipLeft-drawX)*mask.getWidth())/size)),
                Math.max(0, (int) Math.floor((double) ((clipTop-drawY)*mask.getHeight())/size)),
                Math.min(mask.getWidth(), (int) Math.ceil((double) ((clipRight-drawX)*mask.getWidth())/size)),
                Math.min(mask.getHeight(), (int) Math.ceil((double) ((clipBottom-drawY)*mask.getHeight())/size)))) return false;
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // DstOut multiplies existing alpha by 1 − maskAlpha × extra alpha; capping the extra alpha
        // at 0.94 keeps at least 6% of the darkness even at a fully lit pixel.
        graphics.setComposite(AlphaComposite.DstOut.derive(Math.min(0.94f, alpha)));
        if (useDeviceSprite) lightCopies.draw(graphics, mask, drawX, drawY, size, size);
        else graphics.drawImage(mask, drawX, drawY, size, size, null);
        BufferedImage tint = tintedMask(mask,
                AccessibilitySettings.accessibleColor(light.color()));
        // Tint alpha is 28% of intensity capped at 0.30, so intensity 1 gives 0.28. The
        // interpolation hint and composite set here are not restored.
        graphics.setComposite(AlphaComposite.SrcOver.derive(
                Math.min(0.30f, alpha * 0.28f)));
        if (useDeviceSprite) lightCopies.draw(graphics, tint, drawX, drawY, size, size);
        else graphics.drawImage(tint, drawX, drawY, size, size, null);
        return true;
    }

    /**
     * Looks for any lit pixel in the half-open rectangle [left, right) × [top, bottom) of the mask
     * by sampling one pixel per mask tile cell, at the cell centre clamped into the rectangle, and
     * stops at the first alpha above 2. Visibility is decided per tile, so each sample stands for
     * a whole tile.
     */
    private boolean maskHasCoverage(BufferedImage mask, int left, int top,
                                    int right, int bottom) {
        if (mask == null || right<=left || bottom<=top) return false;
        int stride=maskTileSize();
        int firstColumn=Math.max(0,left/stride);
        int firstRow=Math.max(0,top/stride);
        int lastColumn=Math.min((mask.getWidth()-1)/stride,(right-1)/stride);
        int lastRow=Math.min((mask.getHeight()-1)/stride,(bottom-1)/stride);
        for(int row=firstRow;row<=lastRow;row++) {
            int y=Math.max(top,Math.min(bottom-1,row*stride+stride/2));
            for(int column=firstColumn;column<=lastColumn;column++) {
                int x=Math.max(left,Math.min(right-1,column*stride+stride/2));
                if((mask.getRGB(x,y)>>>24)>2) return true;
            }
        }
        return false;
    }

    /**
     * Paints the projected shadow for each match whose light casts actor shadows and whose kind
     * projects at this tier. Each shadow is filled three times, outer penumbra, penumbra, then
     * core, with one ambient gradient and rising alpha; paint and composite are restored
     * afterwards.
     */
    private void paintProjectedShadows(Graphics2D graphics,
                                       List<CasterLighting> matches,
                                       Color ambientTint,
                                       int darknessAlpha,
                                       double cameraX,
                                       double cameraY,
                                       Snapshot snapshot) {
        if (matches == null || matches.isEmpty()) {
            return;
        }
        Composite previousComposite = graphics.getComposite();
        Paint previousPaint = graphics.getPaint();
        int geometryRemaining=WorldShadowRenderPolicy.projectedGeometryBudget(
                snapshot.renderBudgetTier());
        for (CasterLighting match : matches) {
            WorldShadowCaster caster = match.caster();
            if (!match.light().castsActorShadows()
                    || !WorldShadowRenderPolicy.projectsShadow(
                            caster.kind(), snapshot.renderBudgetTier())) {
                continue;
            }
            // World-geometry casters share a per-tier budget that is spent only on casters that
            // passed the filter above; other kinds have no cap here.
            if(caster.kind()==WorldShadowCaster.Kind.WORLD_GEOMETRY) {
                if(geometryRemaining<=0) continue; geometryRemaining--;
            }
            // Strength combines how deep the caster sits inside the light's reach with the
            // policy's directional factor; near-zero values skip the caster.
            float shorteningFactor = (float) shadowInfluence(
                    match.localDistance(),
                    match.radius(),
                    caster.radius(),
                    snapshot.tileSize())
                    * (float) WorldShadowProjectionPolicy.directionalShadowFactor(
                    match.light(), caster, match.localDistance(), snapshot.tileSize());
            if (shorteningFactor<=0.001f) continue;
            float sourceIntensity = (float) match.light().renderedIntensity(
                    snapshot.animationTick());
            // Shadow darkness is the darkness the light removed relative to what stays lit:
            // ambient darkness 0.6 and intensity 0.8 give lit darkness 0.12 and a shadow of (0.6 −
            // 0.12) / (1 − 0.12) ≈ 0.545, capped at 0.78.
            float ambientDarkness = darknessAlpha / 255.0f;
            float litDarkness = ambientDarkness * (1.0f - sourceIntensity);
            float shadowDarkness = Math.max(0.0f, Math.min(0.78f,
                    (ambientDarkness - litDarkness) / Math.max(0.001f,
                            1.0f - litDarkness)));
            ShadowProjection shadow = shadowProjection(match.light(), caster,
                    cameraX, cameraY, match.localDistance(), snapshot);
            if (shadow == null) {
                continue;
            }
            graphics.setPaint(shadowGradient(shadow, ambientTint));
            // The three pass weights are 0.12 × 0.42 = 0.0504, 0.28 × 0.62 = 0.1736 and 0.76 ×
            // 0.82 = 0.6232 of darkness times strength; where the fills overlap their alpha builds
            // up.
            graphics.setComposite(AlphaComposite.SrcOver.derive(
                    shadowDarkness * shorteningFactor * 0.12f * 0.42f));
            graphics.fill(shadow.outerPenumbra());
            graphics.setComposite(AlphaComposite.SrcOver.derive(
                    shadowDarkness * shorteningFactor * 0.28f * 0.62f));
            graphics.fill(shadow.penumbra());
            graphics.setComposite(AlphaComposite.SrcOver.derive(
                    shadowDarkness * shorteningFactor * 0.76f * 0.82f));
            graphics.fill(shadow.core());
            // Counts shadows actually filled, split into the player and all other kinds.
            if (caster.kind() == WorldShadowCaster.Kind.PLAYER) {
                lastPlayerShadowCount++;
            } else {
                lastSecondaryShadowCount++;
            }
            projectedShadowKinds[caster.kind().ordinal()]++;
        }
        graphics.setComposite(previousComposite);
        graphics.setPaint(previousPaint);
    }

    /**
     * Strokes a light-facing rim on each matched caster whose kind receives relief at this tier,
     * lies within its radius plus 6 px of the viewport, and scores at least 0.055. Antialiasing is
     * switched on for the strokes; composite, paint, stroke and the antialias hint are restored
     * afterwards.
     */
    private void drawCasterRelief(Graphics2D graphics,
                                  List<CasterLighting> matches,
                                  double cameraX,
                                  double cameraY,
                                  Snapshot snapshot) {
        if (matches == null || matches.isEmpty()) {
            return;
        }
        Composite previousComposite = graphics.getComposite();
        Paint previousPaint = graphics.getPaint();
        Stroke previousStroke = graphics.getStroke();
        Object previousAntialias = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        for (CasterLighting match : matches) {
            WorldShadowCaster caster = match.caster();
            if (caster == null
                    || !WorldShadowRenderPolicy.receivesRelief(
                            caster.kind(), snapshot.renderBudgetTier())
                    || !visible(caster, cameraX, cameraY, snapshot,
                    caster.radius() + 6.0)
                    || match.score() < 0.055) {
                continue;
            }
            drawLightFacingRim(
                    graphics, caster, match.light(), match.score(), cameraX, cameraY);
            lastReliefCount++;
            reliefKinds[caster.kind().ordinal()]++;
        }
        graphics.setComposite(previousComposite);
        graphics.setPaint(previousPaint);
        graphics.setStroke(previousStroke);
        if (previousAntialias != null) {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialias);
        }
    }

    /**
     * Draws the part of the caster outline facing its light twice: a 3.6 px stroke at 28% of the
     * alpha, then a 1.25 px stroke at full alpha. Alpha is score × opacity × 0.72 clamped to
     * 0..0.62, so score 0.5 at full opacity gives 0.36. The light colour is accessibility-mapped
     * and mixed toward white by UiTheme.mix with weight 0.32.
     */
    private void drawLightFacingRim(Graphics2D graphics,
                                    WorldShadowCaster caster,
                                    WorldLightSource light,
                                    double score,
                                    double cameraX,
                                    double cameraY) {
        double toLightX = light.x() - caster.x();
        double toLightY = light.y() - caster.y();
        double length = Math.max(0.001, Math.hypot(toLightX, toLightY));
        double directionX = toLightX / length;
        double directionY = toLightY / length;
        // Casters with fewer than three sides are treated as ellipses, the rest as polygons.
        Path2D.Double rim = caster.sides() < 3
                ? circleFacingRim(caster, directionX, directionY, cameraX, cameraY)
                : polygonFacingRim(caster, directionX, directionY, cameraX, cameraY);
        if (rim == null) return;
        Color color = UiTheme.mix(AccessibilitySettings.accessibleColor(light.color()),
                Color.WHITE, 0.32);
        float alpha = (float) Math.max(0.0, Math.min(0.62,
                score * caster.opacity() * 0.72));
        if (alpha <= 0.005f) return;
        graphics.setComposite(AlphaComposite.SrcOver.derive(alpha * 0.28f));
        graphics.setColor(color);
        graphics.setStroke(new BasicStroke(3.6f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        graphics.draw(rim);
        graphics.setComposite(AlphaComposite.SrcOver.derive(alpha));
        graphics.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        graphics.draw(rim);
    }

    /**
     * Samples an arc of 132 degrees, 66 each side of the light direction, as 12 segments (13
     * points) on the caster's scaled ellipse, turned by its rotation and shifted to screen
     * coordinates. The angle minus the rotation serves as the ellipse parameter, which points
     * exactly toward the sampled direction only when both scales match.
     */
    private Path2D.Double circleFacingRim(WorldShadowCaster caster,
                                          double directionX,
                                          double directionY,
                                          double cameraX,
                                          double cameraY) {
        double lightAngle = Math.atan2(directionY, directionX);
        double radiusX = caster.radius() * caster.scaleX();
        double radiusY = caster.radius() * caster.scaleY();
        double cos = Math.cos(caster.rotation());
        double sin = Math.sin(caster.rotation());
        Path2D.Double path = new Path2D.Double();
        int segments = 12;
        for (int index = 0; index <= segments; index++) {
            double angle = lightAngle - Math.toRadians(66.0)
                    + Math.toRadians(132.0) * index / segments;
            double localX = Math.cos(angle - caster.rotation()) * radiusX;
            double localY = Math.sin(angle - caster.rotation()) * radiusY;
            double worldX = caster.x() + localX * cos - localY * sin - cameraX;
            double worldY = caster.y() + localX * sin + localY * cos - cameraY;
            if (index == 0) path.moveTo(worldX, worldY); else path.lineTo(worldX, worldY);
        }
        return path;
    }

    /**
     * Collects polygon edges that face the light: an edge qualifies when the unit direction from
     * the caster centre to its midpoint has a dot product of at least 0.10 with the light
     * direction. Each edge is its own subpath, so facing edges need not be contiguous; null is
     * returned when none qualify.
     */
    private Path2D.Double polygonFacingRim(WorldShadowCaster caster,
                                           double directionX,
                                           double directionY,
                                           double cameraX,
                                           double cameraY) {
        int sides = caster.sides();
        double[] vertexX = new double[sides];
        double[] vertexY = new double[sides];
        for (int index = 0; index < sides; index++) {
            vertexX[index] = casterVertexX(caster, index);
            vertexY[index] = casterVertexY(caster, index);
        }
        Path2D.Double path = new Path2D.Double();
        boolean drew = false;
        for (int index = 0; index < sides; index++) {
            int next = (index + 1) % sides;
            double midpointX = (vertexX[index] + vertexX[next]) * 0.5;
            double midpointY = (vertexY[index] + vertexY[next]) * 0.5;
            double length = Math.max(0.001, Math.hypot(midpointX, midpointY));
            double facing = midpointX / length * directionX + midpointY / length * directionY;
            if (facing < 0.10) continue;
            path.moveTo(caster.x() + vertexX[index] - cameraX,
                    caster.y() + vertexY[index] - cameraY);
            path.lineTo(caster.x() + vertexX[next] - cameraX,
                    caster.y() + vertexY[next] - cameraY);
            drew = true;
        }
        return drew ? path : null;
    }

    /**
     * Gradient from the contact centre at full ambient opacity, through alpha 190 at 62%, to
     * transparent at the far centre. Coincident points are moved 1 px apart because
     * LinearGradientPaint rejects equal start and end points.
     */
    private LinearGradientPaint shadowGradient(ShadowProjection shadow,
                                               Color ambientTint) {
        Point2D.Double start = shadow.nearCenter();
        Point2D.Double end = shadow.farCenter();
        if (start.distanceSq(end) < 0.01) {
            end = new Point2D.Double(end.x + 1.0, end.y);
        }
        return new LinearGradientPaint(
                start,
                end,
                new float[] { 0.0f, 0.62f, 1.0f },
                new Color[] {
                        new Color(
                                ambientTint.getRed(),
                                ambientTint.getGreen(),
                                ambientTint.getBlue(),
                                255),
                        new Color(
                                ambientTint.getRed(),
                                ambientTint.getGreen(),
                                ambientTint.getBlue(),
                                190),
                        new Color(
                                ambientTint.getRed(),
                                ambientTint.getGreen(),
                                ambientTint.getBlue(),
                                0)
                });
    }

    /**
     * Builds the shadow shapes for one caster: fill the rear contour facing away from the light,
     * push every contour point outward along its own ray from the light, stop early at walls, and
     * offset the far ends sideways for the two penumbra bands. Returns null when the contour has
     * fewer than two points or no point travels at least 2 px.
     */
    private ShadowProjection shadowProjection(WorldLightSource light,
                                              WorldShadowCaster caster,
                                              double cameraX,
                                              double cameraY,
                                              double localDistance,
                                              Snapshot snapshot) {
        double dx = caster.x() - light.x();
        double dy = caster.y() - light.y();
        // Divides by localDistance, which the selection pass has already checked to lie beyond
        // 0.65 caster radii.
        double directionX=dx/localDistance;
        double directionY=dy/localDistance;
        double perpendicularX = -directionY;
        double perpendicularY = directionX;
        int count = caster.sides() < 3
                ? fillEllipseRearContour(light, caster, directionX, directionY)
                : fillPolygonRearContour(light, caster, directionX, directionY,
                perpendicularX, perpendicularY);
        if (count < 2) return null;
        double factor = WorldShadowProjectionPolicy.projectionFactor(
                light, caster, snapshot.tileSize());
        double idealReach = WorldShadowProjectionPolicy.projectedReach(
                light, caster, localDistance, snapshot.tileSize());
        // When localDistance × factor exceeds 0.001 this reduces to idealReach / localDistance, so
        // each contour point travels in proportion to its own distance from the light: idealReach
        // 60 at localDistance 40 gives 1.5, and a contour point 36 px from the light is pushed 54
        // px.
        double reachScale =factor*(idealReach/Math.max(0.001,localDistance*factor));
        double maxReach = 0.0; double centerX=0.0, centerY=0.0; double maxDepth=Double.NEGATIVE_INFINITY;
        for (int index=0;index<count;index++) {
            double contourX=shadowContourX[index], contourY=shadowContourY[index];
            double fromLightX=contourX-light.x(), fromLightY=contourY-light.y();
            double contourDistance=Math.max(0.001,Math.hypot(fromLightX,fromLightY));
            double rayDirectionX=fromLightX/contourDistance, rayDirectionY=fromLightY/contourDistance;
            double desiredDistance=contourDistance*reachScale;
            double actualDistance=rayReachBeforeWall(contourX,contourY,rayDirectionX,
                    rayDirectionY,desiredDistance,snapshot);
            // Fraction of the wanted distance left after walls, from 0 to 1, which is passed to
            // the policy's penumbra spread.
            double unobstructed=desiredDistance<=0.001?0:Math.max(0,Math.min(1,actualDistance/desiredDistance));
            double farContourX=contourX+rayDirectionX*actualDistance;
            double farContourY=contourY+rayDirectionY*actualDistance;
            // The sign of the point's sideways offset from the centre line decides which way its
            // penumbra spreads; points on the line get no sideways spread.
            double vertexSide=(contourX-caster.x())*perpendicularX+(contourY-caster.y())*perpendicularY;
            double sideDirection=Math.abs(vertexSide)<0.001?0:Math.copySign(1.0,vertexSide);
            double softness=WorldShadowProjectionPolicy.penumbraSpread(
                    light,reachScale,unobstructed,snapshot.tileSize());
            shadowCoreFarX[index]=farContourX; shadowCoreFarY[index]=farContourY;
            shadowPenumbraFarX[index]=farContourX+perpendicularX*sideDirection*softness;
            shadowPenumbraFarY[index]=farContourY+perpendicularY*sideDirection*softness;
            // The outer band spreads 1.75 times as far as the penumbra.
            shadowOuterFarX[index]=farContourX+perpendicularX*sideDirection*softness*1.75;
            shadowOuterFarY[index]=farContourY+perpendicularY*sideDirection*softness*1.75;
            maxReach=Math.max(maxReach,actualDistance);
            centerX+=contourX; centerY+=contourY;
            // maxDepth is the farthest far end measured along the light direction from the caster
            // centre; it places the gradient's far centre.
            maxDepth=Math.max(maxDepth,
                    (farContourX-caster.x())*directionX+(farContourY-caster.y())*directionY);
        }
        if (maxReach < 2.0) return null;
        // The contact centre is the mean of the contour points.
        double contactX=centerX/count;
        double contactY=centerY/count;
        double farCenterX=caster.x()+directionX*maxDepth;
        double farCenterY=caster.y()+directionY*maxDepth;
        Path2D.Double coreShadow = shadowPath(
                count,shadowCoreFarX,shadowCoreFarY,cameraX,cameraY);
        Path2D.Double penumbraShadow = shadowPath(
                count,shadowPenumbraFarX,shadowPenumbraFarY,cameraX,cameraY);
        Path2D.Double outerPenumbraShadow = shadowPath(
                count,shadowOuterFarX,shadowOuterFarY,cameraX,cameraY);
        return new ShadowProjection(coreShadow, penumbraShadow, outerPenumbraShadow,
                new Point2D.Double(contactX-cameraX, contactY-cameraY),
                new Point2D.Double(farCenterX-cameraX, farCenterY-cameraY));
    }

    /**
     * Marches from the start point in fixed policy steps and returns the distance of the last free
     * sample before the first blocked one: with a 4 px step and the first wall hit at 12 px it
     * returns 8. The start point itself is not tested, and sampling stops at the last whole step
     * not beyond maxDistance, after which the full maxDistance is returned.
     */
    private double rayReachBeforeWall(double startX,double startY,double directionX,
                                      double directionY,double maxDistance,
                                      Snapshot snapshot){
        // With no grid or a non-positive distance the wanted distance comes back unchanged.
        if(snapshot.blockedTiles()==null||maxDistance<=0) return maxDistance;
        double step=WorldShadowProjectionPolicy.wallMarchStep(snapshot.tileSize());
        for(double distance=step;distance<=maxDistance;distance+=step){
            double x=startX+directionX*distance, y=startY+directionY*distance;
            int column=(int)Math.floor(x/snapshot.tileSize());
            int row=(int)Math.floor(y/snapshot.tileSize());
            if(blocked(snapshot.blockedTiles(),row,column))
                return Math.max(0,distance-step);
        }
        return maxDistance;
    }
    /**
     * Null grids, null rows and coordinates outside the grid all count as blocked, so rays stop at
     * the map edge.
     */
    private boolean blocked(boolean[][] blocked,int row,int column){
        return blocked==null||row<0||row>=blocked.length||blocked[row]==null
                ||column<0||column>=blocked[row].length||blocked[row][column];
    }

    /**
     * Finds the two silhouette vertices of a polygon as seen from the light, the vertices in front
     * of it with the smallest and largest sideways-to-depth ratio, then writes the chain of
     * vertices between them that lies on the far side into shadowContour, from the near to the far
     * silhouette vertex. Returns the point count, or 0 without two distinct silhouette vertices.
     */
    private int fillPolygonRearContour(WorldLightSource light, WorldShadowCaster caster,
                                        double directionX, double directionY,
                                        double perpendicularX, double perpendicularY) {
        int sides = caster.sides();
        int nearIndex = -1; int farIndex = -1;
        double nearProjection = Double.POSITIVE_INFINITY;
        double farProjection = Double.NEGATIVE_INFINITY;
        for (int index = 0; index < sides; index++) {
            double localX = casterVertexX(caster, index);
            double localY = casterVertexY(caster, index);
            double dx = caster.x() + localX - light.x();
            double dy = caster.y() + localY - light.y();
            double depth = dx * directionX + dy * directionY;
            if (depth <= 0.001) continue;
            // Dividing the sideways offset by depth measures the ray's angle from the light axis,
            // so the extremes are the rays that graze the polygon.
            double side = (dx * perpendicularX + dy * perpendicularY) / depth;
            if (side < nearProjection) { nearProjection = side; nearIndex = index; }
            if (side > farProjection) { farProjection = side; farIndex = index; }
        }
        if (nearIndex < 0 || farIndex < 0 || nearIndex == farIndex) return 0;
        double forwardScore = polygonChainRearScore(caster, nearIndex, farIndex, 1,
                directionX, directionY);
        double reverseScore = polygonChainRearScore(caster, nearIndex, farIndex, -1,
                directionX, directionY);
        // The chain whose vertices average farther along the light direction is the rear one; a
        // tie takes the forward walk.
        int step = forwardScore >= reverseScore ? 1 : -1;
        int count = 0; int index = nearIndex;
        while (count < sides + 1) {
            shadowContourX[count] = caster.x() + casterVertexX(caster, index);
            shadowContourY[count] = caster.y() + casterVertexY(caster, index);
            count++;
            if (index == farIndex) break;
            index = Math.floorMod(index + step, sides);
        }
        // Returns 0 if the walk stopped at the count limit before reaching the far vertex.
        return index == farIndex ? count : 0;
    }

    /**
     * Mean projection of the chain's vertex offsets, near to far inclusive, onto the light
     * direction; a larger value means the chain lies farther from the light.
     */
    private double polygonChainRearScore(WorldShadowCaster caster,
                                          int nearIndex, int farIndex, int step,
                                          double directionX, double directionY) {
        double score = 0.0; int count = 0; int index = nearIndex;
        while (count <= caster.sides()) {
            score += casterVertexX(caster, index) * directionX
                    + casterVertexY(caster, index) * directionY;
            count++;
            if (index == farIndex) return score / count;
            index = Math.floorMod(index + step, caster.sides());
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Works in the ellipse's unit-circle frame: the light is rotated by minus the rotation and
     * divided by the radii. For an outside point p the tangent points are (p ± perp(p) × √(|p|² −
     * 1)) / |p|², and discriminant holds |p|². Of the two arcs between the tangent points, the one
     * whose midpoint lies farther along the shadow direction is sampled into 13 contour points. A
     * light inside or on the ellipse gives no contour.
     */
    private int fillEllipseRearContour(WorldLightSource light, WorldShadowCaster caster,
                                        double directionX, double directionY) {
        double radiusX = caster.radius() * caster.scaleX();
        double radiusY = caster.radius() * caster.scaleY();
        double cos = Math.cos(caster.rotation()); double sin = Math.sin(caster.rotation());
        double lightDx = light.x() - caster.x(); double lightDy = light.y() - caster.y();
        double unitX = (lightDx * cos + lightDy * sin) / radiusX;
        double unitY = (-lightDx * sin + lightDy * cos) / radiusY;
        double discriminant = unitX * unitX + unitY * unitY;
        if (discriminant <= 1.0001) return 0;
        double root = Math.sqrt(discriminant - 1.0);
        // Example in the unit frame with the light at (2, 0): |p|² is 4, the root is √3, and the
        // tangent points are (0.5, 0.866) and (0.5, −0.866), at ±60 degrees.
        double firstX = (unitX - unitY * root) / discriminant;
        double firstY = (unitY + unitX * root) / discriminant;
        double secondX = (unitX + unitY * root) / discriminant;
        double secondY = (unitY - unitX * root) / discriminant;
        double startAngle = Math.atan2(firstY, firstX);
        double arc = positiveAngle(Math.atan2(secondY, secondX) - startAngle);
        double forwardProjection = ellipseAwayProjection(caster,
                startAngle + arc * 0.5, directionX, directionY);
        double reverseProjection = ellipseAwayProjection(caster,
                startAngle + (arc - Math.PI * 2.0) * 0.5, directionX, directionY);
        // Continuing the example, arc is the counterclockwise turn from 60 to −60 degrees, 240
        // degrees; its midpoint at 180 degrees lies on the side away from the light, so the full
        // 240-degree sweep is kept.
        double sweep = forwardProjection >= reverseProjection ? arc : arc - Math.PI * 2.0;
        for (int index = 0; index <= CIRCLE_SHADOW_ARC_STEPS; index++) {
            double angle = startAngle + sweep * index / (double) CIRCLE_SHADOW_ARC_STEPS;
            double localX = Math.cos(angle) * radiusX; double localY = Math.sin(angle) * radiusY;
            shadowContourX[index] = caster.x() + localX * cos - localY * sin;
            shadowContourY[index] = caster.y() + localX * sin + localY * cos;
        }
        return CIRCLE_SHADOW_ARC_STEPS + 1;
    }

    /**
     * World-space offset from the caster centre of the ellipse point at the given parameter,
     * projected onto the shadow direction.
     */
    private double ellipseAwayProjection(WorldShadowCaster caster, double angle,
                                          double directionX, double directionY) {
        double localX = Math.cos(angle) * caster.radius() * caster.scaleX();
        double localY = Math.sin(angle) * caster.radius() * caster.scaleY();
        double cos = Math.cos(caster.rotation()); double sin = Math.sin(caster.rotation());
        return (localX * cos - localY * sin) * directionX
                + (localX * sin + localY * cos) * directionY;
    }

    /**
     * Wraps an angle into [0, 2π): −π/2 becomes 3π/2.
     */
    private double positiveAngle(double angle) {
        double fullTurn = Math.PI * 2.0;
        angle %= fullTurn; return angle < 0.0 ? angle + fullTurn : angle;
    }

    /**
     * Vertex offsets from the caster centre after rotation, not absolute world positions; callers
     * add the caster position.
     */
    static double casterVertexX(WorldShadowCaster caster, int index) {
        double localX=casterLocalVertexX(caster,index);
        double localY=casterLocalVertexY(caster,index);
        return localX*Math.cos(caster.rotation())-localY*Math.sin(caster.rotation());
    }
    static double casterVertexY(WorldShadowCaster caster, int index) {
        double localX=casterLocalVertexX(caster,index);
        double localY=casterLocalVertexY(caster,index);
        return localX*Math.sin(caster.rotation())+localY*Math.cos(caster.rotation());
    }
    /**
     * Local vertex before rotation, with scales applied on the local axes. Regular polygons place
     * vertex 0 at angle 0 on a circle of the radius. The player triangle puts its tip at 4/3
     * radius on +x and both rear corners at −2/3 radius, ±radius in y, so its centroid sits at the
     * caster centre. Other silhouettes take vertices from ActorCollisionGeometry scaled by the
     * radius.
     */
    private static double casterLocalVertexX(WorldShadowCaster caster, int index) {
        double radius = caster.radius();
        if(caster.silhouette()==WorldShadowCaster.Silhouette.REGULAR_POLYGON)
            return radius*Math.cos(Math.PI*2.0*index/caster.sides())*caster.scaleX();
        if(caster.silhouette()==WorldShadowCaster.Silhouette.PLAYER_TRIANGLE)
            return switch(Math.floorMod(index,3)){case 0->radius*4.0/3.0*caster.scaleX();default->-radius*2.0/3.0*caster.scaleX();};
        return ActorCollisionGeometry.vertexX(caster.sides(),index)*radius*caster.scaleX();
    }
    private static double casterLocalVertexY(WorldShadowCaster caster, int index) {
        double radius = caster.radius();
        if(caster.silhouette()==WorldShadowCaster.Silhouette.REGULAR_POLYGON)
            return radius*Math.sin(Math.PI*2.0*index/caster.sides())*caster.scaleY();
        if(caster.silhouette()==WorldShadowCaster.Silhouette.PLAYER_TRIANGLE)
            return switch(Math.floorMod(index,3)){case 0->0.0;case 1->radius*caster.scaleY();default->-radius*caster.scaleY();};
        return ActorCollisionGeometry.vertexY(caster.sides(),index)*radius*caster.scaleY();
    }

    /**
     * Builds one closed quad per adjacent pair of contour points, from the near edge in
     * shadowContour to the matching far edge, all in one path. The near contour is read from the
     * shared scratch arrays, so this must run right after the contour was filled for the same
     * caster. Non-zero winding keeps overlapping same-oriented quads filled where even-odd would
     * cut holes.
     */
    private Path2D.Double shadowPath(int count,
                                     double[] farContourX,
                                     double[] farContourY,
                                     double cameraX,
                                     double cameraY) {
        Path2D.Double shadow = new Path2D.Double(Path2D.WIND_NON_ZERO);
        for (int index = 0; index < count - 1; index++) {
            int nextIndex = index + 1;
            shadow.moveTo(shadowContourX[index] - cameraX,
                    shadowContourY[index] - cameraY);
            shadow.lineTo(shadowContourX[nextIndex] - cameraX,
                    shadowContourY[nextIndex] - cameraY);
            shadow.lineTo(farContourX[nextIndex] - cameraX,
                    farContourY[nextIndex] - cameraY);
            shadow.lineTo(farContourX[index] - cameraX,
                    farContourY[index] - cameraY);
            shadow.closePath();
        }
        return shadow;
    }

    /**
     * Smoothstep of how deeply the caster sits inside the light's reach, its radius plus the
     * caster radius, over a ramp of the larger of 1.75 tiles and 18% of the light radius. With
     * tileSize 32, light radius 160, caster radius 10 and distance 150, the ramp is 56, the amount
     * (170 − 150) / 56 ≈ 0.357 and the result about 0.29; at 114 px or closer it is 1.
     */
    static double shadowInfluence(double localDistance,
                                          double lightRadius,
                                          double casterRadius,
                                          double tileSize) {
        double clearance = Math.max(0.0, casterRadius);
        double amount = (lightRadius + clearance - localDistance)
                / Math.max(Math.max(1.0, tileSize) * 1.75, lightRadius * 0.18);
        double strength = Math.max(0.0, Math.min(1.0, amount));
        return strength * strength * (3.0 - 2.0 * strength);
    }

    /**
     * Returns the cached mask for this light position and radius or builds it; mask resolution
     * follows maskTileSize, not the world tile size.
     */
    private BufferedImage occlusionMask(boolean[][] blocked,
                                        int centerColumn,
                                        int centerRow,
                                        int radius) {
        int tileSize = maskTileSize();
        OcclusionMaskKey key = new OcclusionMaskKey(
                occlusionRevision, System.identityHashCode(blocked),
                topologyRevisions.signature(blocked, centerColumn, centerRow, radius),
                centerColumn, centerRow, radius, tileSize);
        BufferedImage cached = occlusionMasks.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage created = createOcclusionMask(
                blocked, centerColumn, centerRow, radius, tileSize);
        occlusionMasks.put(key, created);
        return created;
    }

    /**
     * Builds a mask of 2 × radius + 1 tiles each way at tileSize mask pixels per tile: tiles
     * marked visible by the occlusion caster copy the radial falloff alpha and the rest stay 0, so
     * shadows edge at tile boundaries while light fades smoothly. Rows are written one at a time
     * through LightMaskPixels.AlphaWriter from the shared row buffer.
     */
    private BufferedImage createOcclusionMask(boolean[][] blocked,
                                              int centerColumn,
                                              int centerRow,
                                              int radius,
                                              int tileSize) {
        boolean[][] visibility = occlusionCaster.localMask(
                blocked, centerColumn, centerRow, radius);
        int span = radius * 2 + 1;
        BufferedImage image = RenderImageFactory.translucent(
                span * tileSize, span * tileSize, "WorldLightingRenderer");
        int imageWidth = image.getWidth(); int[] row = maskRow(imageWidth);
        byte[] softAlpha = radialFalloff(radius, tileSize);
        LightMaskPixels.AlphaWriter writer = new LightMaskPixels.AlphaWriter(image, 0x00ffffff);
        for (int localRow = 0; localRow < span; localRow++) {
            for (int pixelY = 0; pixelY < tileSize; pixelY++) {
                // The row buffer is shared and may still hold the previous row, so it is zeroed
                // before each row.
                java.util.Arrays.fill(row,0,imageWidth,0);
                for (int localColumn = 0; localColumn < span; localColumn++) {
                    if (!visibility[localRow][localColumn]) continue;
                    for (int pixelX = 0; pixelX < tileSize; pixelX++) {
                        // softAlpha is indexed with imageWidth as the row length, which equals the
                        // falloff's row length because both are span × tileSize.
                        int pixel=(localRow*tileSize+pixelY)*imageWidth
                                +localColumn*tileSize+pixelX;
                        row[localColumn*tileSize+pixelX]=softAlpha[pixel]&255;
                    }
                }
                writer.write(localRow*tileSize+pixelY,row);
            }
        }
        return image;
    }

    /**
     * Alpha per mask pixel from its distance, in tiles, to the centre of the middle tile: 255 × (1
     * − d / (radius + 0.35))², zero at or beyond radius + 0.35. With radius 3, the centre of a
     * tile three tiles out has d = 3, giving about 0.0109 × 255, stored as 3. Values above 127
     * wrap to negative bytes and are read back with & 255.
     */
    private byte[] radialFalloff(int radius, int tileSize) {
        FalloffKey key = new FalloffKey(radius, tileSize);
        byte[] cached=radialFalloffs.get(key); if(cached!=null) return cached;
        int imageSize=(radius*2+1)*tileSize; byte[] values=new byte[imageSize*imageSize];
        for(int pixelY=0;pixelY<imageSize;pixelY++) {
            for(int pixelX=0;pixelX<imageSize;pixelX++) {
                // Whole tile offset from the centre plus the sub-tile pixel position.
                double localColumn=pixelX/tileSize-radius+(pixelX%tileSize+0.5)/tileSize-0.5;
                double localRow=pixelY/tileSize-radius+(pixelY%tileSize+0.5)/tileSize-0.5;
                double distance=Math.max(0.0,1.0-Math.sqrt(localColumn*localColumn+localRow*localRow)
                        /Math.max(1.0,radius+0.35));
                values[pixelY*imageSize+pixelX]=(byte)Math.round(255.0*distance*distance);
            }
        }
        radialFalloffs.put(key,values); return values;
    }
    /**
     * Mask pixels per tile: 12 scaled and rounded, never below 6; a scale of 0.4 gives 4.8,
     * rounded to 5 and raised to 6.
     */
    private int maskTileSize() {
        return Math.max(6, (int) Math.round(MASK_TILE_SIZE
                * RenderCacheSettings.scale()));
    }

    /**
     * Grow-only row buffer shared by mask building and tinting; it is never shrunk, so callers use
     * only the first width entries.
     */
    private int[] maskRowPixels = new int[0];
    private int[] maskRow(int width) {
        if(maskRowPixels.length<width) maskRowPixels=new int[width];
        return maskRowPixels;
    }

    /**
     * Returns the cached tint of this exact mask instance in this colour, or builds it with
     * LightMaskPixels.tint through the shared row buffer.
     */
    private BufferedImage tintedMask(BufferedImage source, Color color) {
        TintedMaskKey key = new TintedMaskKey(source, color.getRGB());
        BufferedImage cached = tintedMasks.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage tinted = RenderImageFactory.translucent(
                source.getWidth(), source.getHeight(), "WorldLightingRenderer");
        int[] row=maskRow(source.getWidth());
        LightMaskPixels.tint(source,tinted,color.getRGB(),row);
        tintedMasks.put(key, tinted);
        return tinted;
    }

    /**
     * Same padded square test as lightIntersects, against the viewport: the light's radius in
     * tiles plus one tile, inclusive edges.
     */
    private boolean visible(WorldLightSource light,
                            double cameraX,
                            double cameraY,
                            Snapshot snapshot) {
        double radius = light.radiusTiles() * (double) snapshot.tileSize() + snapshot.tileSize();
        return light.x() + radius >= cameraX
                && light.x() - radius <= cameraX + snapshot.viewportWidth()
                && light.y() + radius >= cameraY
                && light.y() - radius <= cameraY + snapshot.viewportHeight();
    }

    /**
     * Tests the caster centre, padded by pad pixels on every side, against the viewport with
     * inclusive edges.
     */
    private boolean visible(WorldShadowCaster caster,
                            double cameraX,
                            double cameraY,
                            Snapshot snapshot,
                            double pad) {
        return caster.x() + pad >= cameraX
                && caster.x() - pad <= cameraX + snapshot.viewportWidth()
                && caster.y() + pad >= cameraY
                && caster.y() - pad <= cameraY + snapshot.viewportHeight();
    }

}
