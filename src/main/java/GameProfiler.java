/*
 * Collects per-tick and per-paint timings and counters for the game loop. It rolls them into
 * one-second values, a ten-second window and 5-second graph buckets, then shows them as a cached
 * in-game overlay, a separate graph panel and copyable text snapshots. Callers run beginTick, the
 * increment methods, then recordTick for each simulation step. For each frame they wrap
 * recordRenderLayer, recordPaintPhases and recordFlowPhase calls between beginPaint and
 * recordPaint. Every tick or paint record passes through updateWindow, which publishes the
 * finished second and zeroes the per-second counters, while string flow-phase labels map to fixed
 * slots holding a smoothed time and, while the overlay is shown, a worst time.
 */
import dev.branolio.cache.CacheProfiler;
import dev.branolio.render.CombatRenderBudget;
import dev.branolio.render.GameplayFrameTelemetry;
import dev.branolio.render.LayerRasterComposer;
import dev.branolio.render.RenderBackendMode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state lives in plain instance fields without locking; only managementMetricsAvailable is
 * volatile, so concurrent calls on one instance would race on every counter and cache field.
 */
final class GameProfiler {
    /**
     * Implemented by the game to hand the profiler live counts and preformatted status strings.
     * Most methods are read only while drawing the overlay or building a snapshot. During a
     * captured paint, lightingChunkBuildCount is read at begin and end, and lightingProfilerText
     * and uiCacheProfilerText are read only when a new slowest frame is kept.
     */
    interface Context {
        Color profilerAccentColor();
        int activeEffectCount();
        int enemyCount();
        int visibleEnemyCount();
        int projectileCount();
        int sparkProjectileCount();
        int dropCount();
        int floatingTextCount();
        int activeColorTrialCount();
        int colorTrialMoteCount();
        int combatRenderBudgetTier();
        String simulationClockProfilerText();
        String frameCanvasProfilerText();
        String projectileBackendName();
        String enemySystemProfilerText();
        String entityDeltaProfilerText();
        String lightingProfilerText();
        /**
         * Defaults to zero, so an implementation that does not count chunk builds still compiles
         * and its lightingChunks delta in the frame diagnostic is always 0.
         */
        default long lightingChunkBuildCount() { return 0L; }
        String surfaceProfilerText();
        String uiCacheProfilerText();
        /**
         * Receives short confirmation texts from handleMousePressed after a button acts, such as
         * the name of the newly selected page.
         */
        void showProfilerMessage(String message);
        /**
         * Receives the text built by compactSnapshot or worstSnapshot when the Copy or Worst
         * button is pressed; what happens to it is up to the implementation.
         */
        void copyProfilerSnapshot(String snapshot);
    }

    private static final Font TITLE_FONT = new Font("Arial", Font.BOLD, 13);
    private static final Font BODY_FONT = new Font("Arial", Font.PLAIN, 12);
    /**
     * Number of draw calls for which a raster is reused before it is rebuilt. The cache signatures
     * hold only layout and graph position, not live numbers, so this countdown is what refreshes
     * the displayed values; at 60 draws per second, 90 calls is 1.5 seconds.
     */
    private static final int REFRESH_FRAMES = 90;
    /**
     * Number of cache names kept per 5-second bucket; storeCacheGraphSegments keeps the largest
     * counts and drawCacheGraph stacks them as coloured bar segments.
     */
    private static final int CACHE_GRAPH_SEGMENTS = 4;
    /**
     * Indexed by pageIndex. drawOverlayUncached, overlayHeight and activeGraphTitle branch on the
     * same numbers 0 to 4, so adding or reordering a page means updating all of them together.
     */
    private static final String[] PAGE_LABELS = {"Summary", "Enemy", "Render", "Event", "Flow"};
    /**
     * Accepted layer names for recordRenderLayer, in the same order as RENDER_LAYER_LABELS. The
     * index found here selects the label, the renderLayerMs slot and the flow key, so both arrays
     * must keep the same length and order.
     */
    private static final String[] RENDER_LAYER_KEYS = {
            "queries", "world", "hazards", "objects", "dropsProjectiles",
            "walls", "lighting", "labels", "actors", "lightingRelief",
            "semanticForeground", "foreground", "telegraphs", "weather",
            "fog", "readability", "hud"
    };
    /**
     * Display names matched to RENDER_LAYER_KEYS by index; renderLayerTopText shows these instead
     * of the keys.
     */
    private static final String[] RENDER_LAYER_LABELS = {
            "Queries", "World", "Hazards", "Objects", "Drops/Proj",
            "Walls", "Lighting", "Labels", "Actors", "Light Relief",
            "Friendly FX", "Foreground", "Telegraphs", "Weather", "Fog",
            "Readability", "HUD"
    };
    /**
     * Static fields initialise top to bottom, so this must stay below RENDER_LAYER_KEYS; placed
     * above it, renderLayerFlowKeys would read a null array. Each entry is the key prefixed with
     * paint., so layer timings also appear under the paint. flow filters.
     */
    private static final String[] RENDER_LAYER_FLOW_KEYS = renderLayerFlowKeys();
    /**
     * Upper bound on distinct flow phase labels. It sizes every per-phase array and the frame
     * telemetry, and once this many labels exist flowPhaseIndex refuses new ones, which are then
     * counted as dropped.
     */
    private static final int MAX_FLOW_PHASES = 256;
    /**
     * Holder class: the JVM initialises it, and so fetches the collector list, on first access to
     * BEANS. A failure during that initialisation surfaces as ExceptionInInitializerError, a
     * LinkageError, which the catch blocks in the GC helpers turn into managementMetricsAvailable
     * = false.
     */
    private static final class GcCollectors {
        static final List<GarbageCollectorMXBean> BEANS =
                ManagementFactory.getGarbageCollectorMXBeans();
    }
    /**
     * Shared by every profiler instance. Once any management query throws, it becomes false and
     * nothing here sets it back, so GC and non-heap figures read as 0, - or n/a for the rest of
     * the run.
     */
    private static volatile boolean managementMetricsAvailable = true;
    /**
     * Nanoseconds per flow slot for the frame being captured, summed by recordFlowPhase for paint.
     * labels; cleared at each captured beginPaint and handed to the telemetry when the frame ends.
     */
    private final long[] paintFramePhases = new long[MAX_FLOW_PHASES];
    /**
     * Copy of paintFramePhases for the slowest captured frame since the last worst reset, read by
     * slowPaintText together with flowPhaseNames.
     */
    private final long[] slowPaintPhases = new long[MAX_FLOW_PHASES];
    /**
     * Per-frame record of captured gameplay paints, sized to the flow phase limit so its phase
     * arrays line up with flowPhaseNames slots.
     */
    private final GameplayFrameTelemetry frameTelemetry =
            new GameplayFrameTelemetry(MAX_FLOW_PHASES);
    /**
     * Thread CPU time read at the start of a captured paint; finishPaintCapture turns it into a
     * CPU delta.
     */
    private long paintCpu;
    /**
     * Duration of the slowest captured paint; 0 means none since the last reset, which
     * slowPaintText reports as empty.
     */
    private long slowPaintNanos;
    private String slowPaintDetails = "";
    /**
     * Gates drawing and mouse handling; worst values and frame capture are only collected while it
     * is true.
     */
    private boolean overlayVisible = false;
    private boolean detailedTimingsEnabled = false;
    private boolean graphVisible = false;
    private boolean testerGraphVisible = false;
    /**
     * Set by both beginTick and beginPaint, so it reflects whichever started last; recordFlowPhase
     * uses it to decide whether a sample also counts toward the active-play worst.
     */
    private boolean activePlayScope;

    /**
     * Index into PAGE_LABELS of the page shown; cycled by the page button and part of the overlay
     * cache signature.
     */
    private int pageIndex = 0;
    /**
     * Exponentially smoothed per-sample times in milliseconds, updated through smoothValue; unlike
     * the 10-second averages they react to every tick or paint.
     */
    private double tickMs = 0.0;
    private double paintMs = 0.0;
    private double paintSetupMs = 0.0;
    private double paintAppMs = 0.0;
    private double paintOverlayMs = 0.0;
    private double paintBlitMs = 0.0;
    /**
     * beginTick clears the per-tick counters and recordTick copies them to the published pair, so
     * the displayed values belong to the last finished tick, not to a per-second total.
     */
    private int spatialRebuildsThisTick = 0;
    private int spatialRebuilds = 0;
    private int enemyCollisionChecksThisTick = 0;
    private int enemyCollisionChecks = 0;
    /**
     * Cache figures from the last finished second, copied from the CacheProfiler snapshot in
     * updateWindow and shown by cacheTopText, cacheActivityText and cacheMissText.
     */
    private int cacheEntriesExceeded = 0;
    private int cacheFullClears = 0;
    private String cacheTopName = "";
    private int cacheTopCount = 0;
    private String cacheActivityName = "";
    private int cacheActivityCalls = 0;
    private int cacheActivityHits = 0;
    private int cacheActivityMisses = 0;
    private String cacheMissName = "";
    private int cacheMissCalls = 0;
    private int cacheMissHits = 0;
    private int cacheMissMisses = 0;
    /**
     * The ThisSecond fields are summed by the record methods and moved to the published fields
     * when updateWindow closes a second.
     */
    private int directorSpawns = 0;
    private int directorDeferrals = 0;
    private int clutterSpawnBudget = 0;
    private int directorSpawnsThisSecond = 0;
    private int directorDeferralsThisSecond = 0;
    private int clutterSpawnBudgetThisSecond = 0;

    /**
     * Ten-slot ring buffers of per-second totals, one slot per finished second, written at
     * windowIndex; together with windowFilled they feed the 10-second averages.
     */
    private final int[] frameWindow = new int[10];
    private final int[] tickWindow = new int[10];
    private final long[] tickNanosWindow = new long[10];
    private final long[] paintNanosWindow = new long[10];
    /**
     * Running totals for the current second; updateWindow copies them into the ring and the graph
     * accumulators, then zeroes them.
     */
    private int frameCount = 0;
    private int tickCount = 0;
    private long tickNanosThisSecond = 0L;
    private long paintNanosThisSecond = 0L;
    /**
     * Per-second maxima over ticks or frames, so one busy tick sets the second's value even if the
     * rest were quiet.
     */
    private int collisionChecksPeakThisSecond = 0;
    private int activePeakThisSecond = 0;
    private int visibleEnemiesPeakThisSecond = 0;
    private int projectilePeakThisSecond = 0;
    private int sparkProjectilePeakThisSecond = 0;
    private int beamPeakThisSecond = 0;
    private int areaEffectPeakThisSecond = 0;
    private int transientParticlePeakThisSecond = 0;
    private int projectileSpawnsThisSecond = 0;
    private int sparkProjectileSpawnsThisSecond = 0;
    private int projectileWallChecksThisSecond = 0;
    private int projectileWallCheckDeferralsThisSecond = 0;
    private int projectileWallChecks = 0;
    private int projectileWallCheckDeferrals = 0;
    /**
     * Draw counts for the frame in progress, reset by beginPaint; recordPaint folds them into
     * per-second peaks, and the published fields below hold the peak of the last finished second.
     */
    private int enemyDrawsThisFrame = 0;
    private int enemyOverlayDrawsThisFrame = 0;
    private int telegraphDrawsThisFrame = 0;
    private int transientDrawsThisFrame = 0;
    private int eventDrawsThisFrame = 0;
    private int enemyDraws = 0;
    private int enemyOverlayDraws = 0;
    private int telegraphDraws = 0;
    private int transientDraws = 0;
    private int eventDraws = 0;
    /**
     * Each ThisSecond field keeps the largest value passed to recordEnemyFieldMaskStats during the
     * second; the published fields hold the last finished second.
     */
    private int enemyFieldMaskClusters = 0;
    private int enemyFieldMaskAttacks = 0;
    private int enemyFieldMaskTestedTiles = 0;
    private int enemyFieldMaskDrawnTiles = 0;
    private long enemyFieldMaskBlitPixels = 0L;
    private long enemyFieldMaskMaxClusterPixels = 0L;
    private int enemyFieldMaskClustersThisSecond = 0;
    private int enemyFieldMaskAttacksThisSecond = 0;
    private int enemyFieldMaskTestedTilesThisSecond = 0;
    private int enemyFieldMaskDrawnTilesThisSecond = 0;
    private long enemyFieldMaskBlitPixelsThisSecond = 0L;
    private long enemyFieldMaskMaxClusterPixelsThisSecond = 0L;
    /**
     * Smoothed milliseconds per render layer, indexed like RENDER_LAYER_KEYS; a layer that stops
     * reporting keeps its last smoothed time.
     */
    private final double[] renderLayerMs = new double[RENDER_LAYER_KEYS.length];
    /**
     * Flow phase registry: flowPhaseIndexes maps a label to a slot and flowPhaseNames holds the
     * label at that slot. Slots are handed out in first-seen order and never freed, so every
     * per-phase array here is indexed by the same slot number.
     */
    private final String[] flowPhaseNames = new String[MAX_FLOW_PHASES];
    private final Map<String, Integer> flowPhaseIndexes = new HashMap<>();
    /**
     * Smoothed time per slot, seeded with the first sample.
     */
    private final double[] flowPhaseMs = new double[MAX_FLOW_PHASES];
    /**
     * Largest single sample per slot while the overlay was visible; cleared by
     * clearWorstFlowPhases.
     */
    private final double[] flowPhaseWorstMs = new double[MAX_FLOW_PHASES];
    /**
     * Like flowPhaseWorstMs but only from samples recorded while activePlayScope was set.
     */
    private final double[] flowPhaseActivePlayWorstMs = new double[MAX_FLOW_PHASES];
    private final int[] flowPhaseSamples = new int[MAX_FLOW_PHASES];
    /**
     * nanoTime of each slot's latest sample, used to hide phases silent for more than
     * FLOW_PHASE_STALE_NANOS from the smoothed listings.
     */
    private final long[] flowPhaseLastNanos = new long[MAX_FLOW_PHASES];
    private final long[] flowPhaseWorstNanos = new long[MAX_FLOW_PHASES];
    /**
     * Labels refused because all slots were taken; the per-second count is published to
     * droppedFlowPhaseLabels and shown as flowDropped.
     */
    private int droppedFlowPhaseLabelsThisSecond = 0;
    private int droppedFlowPhaseLabels = 0;
    /**
     * Two seconds in nanoseconds. sortedFlowPhaseIndexes skips phases whose last sample is older
     * than this, while the worst listings ignore age.
     */
    private static final long FLOW_PHASE_STALE_NANOS = 2_000_000_000L;
    private int enemyDrawsPeakThisSecond = 0;
    private int enemyOverlayDrawsPeakThisSecond = 0;
    private int telegraphDrawsPeakThisSecond = 0;
    private int transientDrawsPeakThisSecond = 0;
    private int eventDrawsPeakThisSecond = 0;
    /**
     * Frames and ticks counted in the last finished second.
     */
    private int framesPerSecond = 0;
    private int ticksPerSecond = 0;
    /**
     * windowIndex is the next ring slot to write, and windowFilled counts valid slots up to 10.
     * Writing starts at slot 0, so slots 0 to windowFilled-1 are always the valid ones, which
     * averageCount relies on.
     */
    private int windowIndex = 0;
    private int windowFilled = 0;

    /**
     * Graph history of 18 buckets of 5 seconds each, up to 90 seconds. All these arrays share
     * graphHistoryIndex as the next slot to write and graphHistoryFilled as the number of valid
     * buckets.
     */
    private final double[] graphFpsHistory = new double[18];
    private final double[] graphPaintMsHistory = new double[18];
    private final double[] graphTickMsHistory = new double[18];
    private final int[] graphCollisionPeakHistory = new int[18];
    private final int[] graphActivePeakHistory = new int[18];
    private final int[] graphVisibleEnemiesPeakHistory = new int[18];
    private final int[] graphProjectilePeakHistory = new int[18];
    private final int[] graphSparkProjectilePeakHistory = new int[18];
    private final int[] graphBeamPeakHistory = new int[18];
    private final int[] graphAreaEffectPeakHistory = new int[18];
    private final int[] graphTransientParticlePeakHistory = new int[18];
    private final int[] graphProjectileSpawnHistory = new int[18];
    private final int[] graphSparkProjectileSpawnHistory = new int[18];
    private final int[] graphProjectileWallCheckHistory = new int[18];
    private final int[] graphProjectileWallCheckDeferralHistory = new int[18];
    private final int[] graphEnemyDrawPeakHistory = new int[18];
    private final int[] graphEnemyOverlayDrawPeakHistory = new int[18];
    private final int[] graphTelegraphDrawPeakHistory = new int[18];
    private final int[] graphTransientDrawPeakHistory = new int[18];
    private final int[] graphDirectorSpawnHistory = new int[18];
    private final int[] graphDirectorDeferralHistory = new int[18];
    private final int[] graphClutterSpawnBudgetHistory = new int[18];
    private final int[] graphCacheExceededHistory = new int[18];
    private final int[] graphCacheClearHistory = new int[18];
    private final long[] graphGcTimeMsHistory = new long[18];
    /**
     * Per bucket, up to CACHE_GRAPH_SEGMENTS cache names with their summed counts, largest first;
     * unused positions hold an empty name and 0.
     */
    private final String[][] graphCacheNames = new String[18][CACHE_GRAPH_SEGMENTS];
    private final int[][] graphCacheCounts = new int[18][CACHE_GRAPH_SEGMENTS];
    private int graphHistoryIndex = 0;
    private int graphHistoryFilled = 0;
    /**
     * Seconds folded into the accumulators since the last bucket was written; reaching 5 writes a
     * bucket.
     */
    private int graphSecondsSinceAggregate = 0;
    /**
     * Accumulators for the bucket in progress: counts and nanoseconds are summed over its seconds,
     * peaks keep the maximum, and all are zeroed once the bucket is stored.
     */
    private int graphFrameAccumulator = 0;
    private long graphPaintNanosAccumulator = 0L;
    private int graphPaintFrameAccumulator = 0;
    private long graphTickNanosAccumulator = 0L;
    private int graphTickCountAccumulator = 0;
    private int graphCollisionPeakAccumulator = 0;
    private int graphActivePeakAccumulator = 0;
    private int graphVisibleEnemiesPeakAccumulator = 0;
    private int graphProjectilePeakAccumulator = 0;
    private int graphSparkProjectilePeakAccumulator = 0;
    private int graphBeamPeakAccumulator = 0;
    private int graphAreaEffectPeakAccumulator = 0;
    private int graphTransientParticlePeakAccumulator = 0;
    private int graphProjectileSpawnAccumulator = 0;
    private int graphSparkProjectileSpawnAccumulator = 0;
    private int graphProjectileWallCheckAccumulator = 0;
    private int graphProjectileWallCheckDeferralAccumulator = 0;
    private int graphEnemyDrawPeakAccumulator = 0;
    private int graphEnemyOverlayDrawPeakAccumulator = 0;
    private int graphTelegraphDrawPeakAccumulator = 0;
    private int graphTransientDrawPeakAccumulator = 0;
    private int graphDirectorSpawnAccumulator = 0;
    private int graphDirectorDeferralAccumulator = 0;
    private int graphClutterSpawnBudgetAccumulator = 0;
    private int graphCacheExceededAccumulator = 0;
    private int graphCacheClearAccumulator = 0;
    private long graphGcTimeMsAccumulator = 0L;
    /**
     * Cache name to summed entries-exceeded count across the seconds of the bucket in progress,
     * filled by accumulateCacheSnapshot.
     */
    private final Map<String, Integer> graphCacheAccumulator = new HashMap<>();
    /**
     * Cumulative GC time at the last closed second; the next reading minus this gives the GC
     * milliseconds of that second. Initialising it here also loads the collector list at
     * construction.
     */
    private long lastGcCollectionTimeMs = gcCollectionTimeMillis();
    /**
     * Whole second of the nanoTime clock that the per-second counters belong to. nanoTime has an
     * arbitrary origin, so only differences matter; updateWindow advances it one second per loop
     * pass.
     */
    private long windowSecond = System.nanoTime() / 1_000_000_000L;
    /**
     * Overlay raster caches: a BufferedImage fallback and an accelerated VolatileImage, both keyed
     * by overlayCacheKey and rebuilt when overlayRefreshFrames runs out.
     */
    private BufferedImage overlayCache;
    private VolatileImage overlayVolatileCache;
    private String overlayCacheKey = "";
    private int overlayRefreshFrames = 0;
    /**
     * Separate raster for the tester graph panel, with its own signature and countdown.
     */
    private BufferedImage testerGraphCache;
    private String testerGraphCacheKey = "";
    private int testerGraphRefreshFrames = 0;
    /**
     * Raster rebuilds of either panel in the current and the last finished second, reported as
     * profilerOverlay redraws.
     */
    private int overlayRasterBuildsThisSecond = 0;
    private int overlayRasterBuilds = 0;

    boolean isOverlayVisible() {
        return overlayVisible;
    }

    boolean isDetailedTimingsEnabled() {
        return detailedTimingsEnabled;
    }

    /**
     * Besides the flag, only the overlay cache is touched, so the next drawOverlay rebuilds its
     * raster.
     */
    void setDetailedTimingsEnabled(boolean enabled) {
        detailedTimingsEnabled = enabled;
        invalidateOverlayCache();
    }

    /**
     * Showing or hiding drops both overlay rasters and clears the worst values, so worst figures
     * only cover the span since the overlay was last toggled.
     */
    void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
        if (visible) {
            GameplayFrameTelemetry.currentThreadCpuNanos();
        }
        invalidateOverlayCache();
        clearWorstFlowPhases();
    }

    boolean isTesterGraphVisible() {
        return testerGraphVisible;
    }

    /**
     * Hiding flushes and drops the graph raster; zeroing the countdown makes the next draw rebuild
     * it.
     */
    void setTesterGraphVisible(boolean visible) {
        testerGraphVisible = visible;
        if (!visible && testerGraphCache != null) {
            testerGraphCache.flush();
            testerGraphCache = null;
        }
        testerGraphRefreshFrames = 0;
    }

    /**
     * 0 shows the rendering graph and 1 the network page; it is also part of the tester graph
     * cache signature.
     */
    private int testerGraphPage = 0;

    /**
     * Must run before the tick's incrementSpatialRebuilds and incrementEnemyCollisionChecks calls,
     * since it zeroes those counters; recordTick then publishes them.
     */
    void beginTick(boolean activePlayScope) {
        this.activePlayScope = activePlayScope;
        spatialRebuildsThisTick = 0;
        enemyCollisionChecksThisTick = 0;
    }

    /**
     * Steps through three states: hidden, Rendering (page 0), Network (page 1), then hidden again,
     * so three calls from hidden end hidden with page 0. The raster is dropped whenever the panel
     * ends hidden, and the countdown is zeroed in every case so the next draw shows the new page.
     */
    void cycleTesterGraphPage() {
        if (!testerGraphVisible) {
            testerGraphVisible = true;
            testerGraphPage = 0;
        } else if (testerGraphPage == 0) {
            testerGraphPage = 1;
        } else {
            testerGraphVisible = false;
            testerGraphPage = 0;
        }
        if (!testerGraphVisible && testerGraphCache != null) {
            testerGraphCache.flush();
            testerGraphCache = null;
        }
        testerGraphRefreshFrames = 0;
    }

    String testerGraphPageLabel() {
        return testerGraphPage == 0 ? "Rendering" : "Network";
    }

    /**
     * Starts a frame's draw counts; the two-argument overload calls this and adds paint capture.
     */
    void beginPaint(boolean activePlayScope) {
        this.activePlayScope = activePlayScope;
        enemyDrawsThisFrame = 0;
        enemyOverlayDrawsThisFrame = 0;
        telegraphDrawsThisFrame = 0;
        transientDrawsThisFrame = 0;
        eventDrawsThisFrame = 0;
    }

    private boolean capturingPaint;
    private Context paintContext;
    private long paintImages; private long paintPixels; private long paintMisses;
    private long paintEvictions; private long paintLighting; private long paintGc;
    /**
     * Captures a frame only when the overlay is visible and the scope is active play; otherwise it
     * calls breakCadence on the telemetry and keeps no context. While capturing, it stores
     * baselines of thread CPU time, image and pixel counts, cache misses and evictions, lighting
     * chunk builds and GC time, which finishPaintCapture subtracts from later readings.
     * recordPaint must follow to end the capture.
     */
    void beginPaint(boolean activePlayScope, Context context) {
        beginPaint(activePlayScope); capturingPaint = overlayVisible && activePlayScope;
        paintContext = capturingPaint ? context : null;
        if (!capturingPaint) { frameTelemetry.breakCadence(); return; }
        paintCpu = GameplayFrameTelemetry.currentThreadCpuNanos();
        frameTelemetry.begin(System.nanoTime());
        // Phase sums from the previous captured frame are cleared so recordFlowPhase adds this
        // frame's paint. phases from zero.
        Arrays.fill(paintFramePhases, 0L); paintImages = RenderImageFactory.threadImages();
        paintPixels = RenderImageFactory.threadPixels(); paintMisses = CacheProfiler.threadMisses();
        paintEvictions = CacheProfiler.threadEvictions(); paintLighting = context.lightingChunkBuildCount();
        paintGc = gcCollectionTimeMillis();
    }

    /**
     * Ends the capture started in beginPaint. It hands the duration and CPU time to the telemetry
     * and, when a non-negative slot comes back, attaches a line of per-frame deltas and the phase
     * sums. A frame slower than any since the last reset also replaces the kept slowest frame.
     * Every path leaves paintContext null.
     */
    private void finishPaintCapture(long paintNanos, int visibleEnemies) {
        if (!capturingPaint) { paintContext = null; return; }
        // Read before the telemetry call and string building, so that work falls outside the
        // measured CPU interval.
        long cpu = GameplayFrameTelemetry.cpuDelta(paintCpu, GameplayFrameTelemetry.currentThreadCpuNanos());
        int slot = frameTelemetry.record(paintNanos, cpu, System.currentTimeMillis());
        capturingPaint = false;
        // A negative slot returns here without building a diagnostic or checking the slowest
        // frame.
        if (slot < 0) { paintContext = null; return; }
        // Each figure is a difference from the beginPaint baseline; for example, 1200 cache misses
        // at start and 1250 now gives cacheMisses=50.
        String diagnostic = " visibleEnemies=" + visibleEnemies
                + " newImages=" + (RenderImageFactory.threadImages() - paintImages)
                + " newPixels=" + (RenderImageFactory.threadPixels() - paintPixels)
                + " cacheMisses=" + (CacheProfiler.threadMisses() - paintMisses)
                + " evictions=" + (CacheProfiler.threadEvictions() - paintEvictions)
                + " lightingChunks=" + (paintContext.lightingChunkBuildCount() - paintLighting)
                + " gcMs=" + (gcCollectionTimeMillis() - paintGc);
        frameTelemetry.describe(slot, diagnostic, paintFramePhases);
        // Strictly greater, so a later frame of equal length keeps the first one.
        if (paintNanos > slowPaintNanos) {
            slowPaintNanos = paintNanos;
            // Phases are copied now because paintFramePhases is cleared at the next captured
            // beginPaint.
            System.arraycopy(paintFramePhases, 0, slowPaintPhases, 0, MAX_FLOW_PHASES);
            slowPaintDetails = diagnostic + GameplayFrameTelemetry.cpuText(paintNanos, cpu)
                    + "\nslowFrameLighting=" + paintContext.lightingProfilerText()
                    + "\nslowFrameUi=" + paintContext.uiCacheProfilerText();
        }
        paintContext = null;
    }

    /**
     * Reports the kept slowest frame: its total, the diagnostic line, then up to 16 phases by
     * descending time. Phase slots come from slowPaintPhases and names from flowPhaseNames, which
     * works because both use flow slot numbers.
     */
    private String slowPaintText() {
        if (slowPaintNanos == 0L) return "No gameplay paint >=20ms captured while profiler open";
        ArrayList<Integer> slots = new ArrayList<>();
        for (int i = 0; i < MAX_FLOW_PHASES; ++i) if (slowPaintPhases[i] > 0L) slots.add(i);
        // Sorted by phase time descending, so slots holding 4, 9 and 1 ms are listed 9, 4, 1.
        slots.sort(Comparator.comparingLong((Integer slot) -> slowPaintPhases[slot]).reversed());
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "%.2fms", slowPaintNanos / 1_000_000.0))
                .append(slowPaintDetails).append("\nslowFramePhases=");
        for (int i = 0; i < Math.min(16, slots.size()); ++i) {
            int slot = slots.get(i);
            if (i > 0) text.append(" / ");
            text.append(flowPhaseNames[slot]).append(String.format(Locale.ROOT, " %.2fms", slowPaintPhases[slot] / 1_000_000.0));
        }
        return text.toString();
    }

    void incrementSpatialRebuilds() {
        spatialRebuildsThisTick++;
    }

    void incrementEnemyCollisionChecks() {
        enemyCollisionChecksThisTick++;
    }

    /**
     * These per-second counters reach the published fields only after updateWindow closes the
     * second, which happens on the next recordTick or recordPaint after a second boundary.
     */
    void recordDirectorSpawn() {
        directorSpawnsThisSecond++;
    }

    void recordDirectorDeferral() {
        directorDeferralsThisSecond++;
    }

    /**
     * Non-positive counts are ignored, so a zero or negative budget cannot lower the total.
     */
    void recordClutterSpawnBudget(int spawnCount) {
        if (spawnCount > 0) {
            clutterSpawnBudgetThisSecond += spawnCount;
        }
    }

    /**
     * Every spawn counts toward the total and spark spawns are also counted on their own, so the
     * spark figure is a subset of the total.
     */
    void recordEnemyProjectileSpawn(boolean sparkProjectile) {
        projectileSpawnsThisSecond++;
        if (sparkProjectile) {
            sparkProjectileSpawnsThisSecond++;
        }
    }

    void recordProjectileWallCheck() {
        projectileWallChecksThisSecond++;
    }

    void recordProjectileWallCheckDeferred() {
        projectileWallCheckDeferralsThisSecond++;
    }

    /**
     * Per-frame draw counters, reset by beginPaint and turned into per-second peaks by
     * recordPaint.
     */
    void recordEnemyDraw() {
        enemyDrawsThisFrame++;
    }

    void recordEnemyOverlayDraw() {
        enemyOverlayDrawsThisFrame++;
    }

    void recordTelegraphDraw() {
        telegraphDrawsThisFrame++;
    }

    void recordTransientDraw() {
        transientDrawsThisFrame++;
    }

    void recordEventDraw() {
        eventDrawsThisFrame++;
    }

    /**
     * Closes one simulation step. updateWindow runs first, so if a second boundary has passed, the
     * previous second is published before this tick is added to the new one. Counts passed in
     * become per-second peaks, with active enemies taken as free plus active.
     */
    void recordTick(long tickNanos,
                    int freeEnemyCount,
                    int activeEnemyCount,
                    int projectileCount,
                    int sparkProjectileCount,
                    int beamCount,
                    int areaEffectCount,
                    int transientParticleCount) {
        long now = System.nanoTime();
        updateWindow(now);
        // Smoothed with weight 0.1 on the new sample: a 10 ms average and a 20 ms tick give 11 ms.
        tickMs = smoothValue(tickMs, tickNanos / 1_000_000.0);
        spatialRebuilds = spatialRebuildsThisTick;
        enemyCollisionChecks = enemyCollisionChecksThisTick;
        tickCount++;
        tickNanosThisSecond += tickNanos;
        collisionChecksPeakThisSecond = Math.max(collisionChecksPeakThisSecond, enemyCollisionChecksThisTick);
        activePeakThisSecond = Math.max(activePeakThisSecond, freeEnemyCount + activeEnemyCount);
        projectilePeakThisSecond = Math.max(projectilePeakThisSecond, projectileCount);
        sparkProjectilePeakThisSecond = Math.max(sparkProjectilePeakThisSecond, sparkProjectileCount);
        beamPeakThisSecond = Math.max(beamPeakThisSecond, beamCount);
        areaEffectPeakThisSecond = Math.max(areaEffectPeakThisSecond, areaEffectCount);
        transientParticlePeakThisSecond = Math.max(transientParticlePeakThisSecond, transientParticleCount);
    }

    /**
     * Closes a frame. The capture is finished before updateWindow, using the context stored at
     * beginPaint; the frame then counts toward the current second's frame total, paint time and
     * draw peaks.
     */
    void recordPaint(long paintNanos, int visibleEnemies) {
        finishPaintCapture(paintNanos, visibleEnemies);
        long now = System.nanoTime();
        updateWindow(now);
        paintMs = smoothValue(paintMs, paintNanos / 1_000_000.0);
        frameCount++;
        paintNanosThisSecond += paintNanos;
        visibleEnemiesPeakThisSecond = Math.max(visibleEnemiesPeakThisSecond, visibleEnemies);
        enemyDrawsPeakThisSecond = Math.max(enemyDrawsPeakThisSecond, enemyDrawsThisFrame);
        enemyOverlayDrawsPeakThisSecond = Math.max(enemyOverlayDrawsPeakThisSecond, enemyOverlayDrawsThisFrame);
        telegraphDrawsPeakThisSecond = Math.max(telegraphDrawsPeakThisSecond, telegraphDrawsThisFrame);
        transientDrawsPeakThisSecond = Math.max(transientDrawsPeakThisSecond, transientDrawsThisFrame);
        eventDrawsPeakThisSecond = Math.max(eventDrawsPeakThisSecond, eventDrawsThisFrame);
    }

    /**
     * Names not in RENDER_LAYER_KEYS are ignored without counting as dropped. Known layers update
     * their smoothed time and are also recorded as flow phase paint.<key>, which takes a flow slot
     * like any other label.
     */
    void recordRenderLayer(String layer, long nanos) {
        int index = renderLayerIndex(layer);
        if (index < 0) {
            return;
        }
        renderLayerMs[index] = smoothValue(renderLayerMs[index], nanos / 1_000_000.0);
        recordFlowPhase(RENDER_LAYER_FLOW_KEYS[index], nanos);
    }

    /**
     * The four parts reach the flow phases, and so the captured frame's phase sums, only while a
     * paint is being captured; the smoothed values shown on the overlay update on every call.
     */
    void recordPaintPhases(long setupNanos,
                           long applicationNanos,
                           long overlayNanos,
                           long blitNanos) {
        if (capturingPaint) {
            recordFlowPhase("paint.frame.setup", setupNanos);
            recordFlowPhase("paint.frame.app", applicationNanos);
            recordFlowPhase("paint.frame.overlay", overlayNanos);
            recordFlowPhase("paint.frame.blit", blitNanos);
        }
        paintSetupMs = smoothValue(paintSetupMs, setupNanos / 1_000_000.0);
        paintAppMs = smoothValue(paintAppMs, applicationNanos / 1_000_000.0);
        paintOverlayMs = smoothValue(paintOverlayMs, overlayNanos / 1_000_000.0);
        paintBlitMs = smoothValue(paintBlitMs, blitNanos / 1_000_000.0);
    }

    /**
     * Registers the label on first use and updates its slot. Blank or null labels are ignored, and
     * a label that finds no free slot only raises the dropped count. Worst values rise only while
     * the overlay is visible, so periods with it hidden never set a worst.
     */
    void recordFlowPhase(String phase, long nanos) {
        if (phase == null || phase.isBlank()) {
            return;
        }
        int index = flowPhaseIndex(phase);
        if (index < 0) {
            droppedFlowPhaseLabelsThisSecond++;
            return;
        }
        double value = nanos / 1_000_000.0;
        // Only paint. labels add to the captured frame's phase sums, so tick phases recorded
        // during a paint do not inflate it.
        if (capturingPaint && phase.startsWith("paint.")) {
            paintFramePhases[index] += nanos;
        }
        long now = System.nanoTime();
        // The first sample replaces rather than blends: a first 3 ms sample reads 3 ms, not 0.3
        // ms.
        flowPhaseMs[index] = flowPhaseSamples[index] == 0
                ? value
                : smoothValue(flowPhaseMs[index], value);
        if (overlayVisible && value > flowPhaseWorstMs[index]) {
            flowPhaseWorstMs[index] = value;
            flowPhaseWorstNanos[index] = now;
        }
        if (overlayVisible && activePlayScope
                && value > flowPhaseActivePlayWorstMs[index]) {
            flowPhaseActivePlayWorstMs[index] = value;
        }
        flowPhaseSamples[index]++;
        flowPhaseLastNanos[index] = now;
    }

    /**
     * Keeps the largest of each figure over the second, separately per field, so the published
     * clusters and pixel counts can come from different calls.
     */
    void recordEnemyFieldMaskStats(int clusters,
                                   int attacks,
                                   int testedTiles,
                                   int drawnTiles,
                                   long blitPixels,
                                   long maxClusterPixels) {
        enemyFieldMaskClustersThisSecond = Math.max(enemyFieldMaskClustersThisSecond, clusters);
        enemyFieldMaskAttacksThisSecond = Math.max(enemyFieldMaskAttacksThisSecond, attacks);
        enemyFieldMaskTestedTilesThisSecond = Math.max(enemyFieldMaskTestedTilesThisSecond, testedTiles);
        enemyFieldMaskDrawnTilesThisSecond = Math.max(enemyFieldMaskDrawnTilesThisSecond, drawnTiles);
        enemyFieldMaskBlitPixelsThisSecond = Math.max(enemyFieldMaskBlitPixelsThisSecond, blitPixels);
        enemyFieldMaskMaxClusterPixelsThisSecond = Math.max(enemyFieldMaskMaxClusterPixelsThisSecond, maxClusterPixels);
    }

    /**
     * True when any one threshold is met: the smoothed last paint, the 10-second average paint or
     * the last tick's collision checks. With thresholds 16 ms, 12 ms and 500, a smoothed paint of
     * 10 ms, an average of 13 ms and 200 checks returns true because of the average.
     */
    boolean indicatesRenderPressure(double paintThresholdMs, double paintAverageThresholdMs, int collisionThreshold) {
        return paintMs >= paintThresholdMs
                || averagePaintMs() >= paintAverageThresholdMs
                || enemyCollisionChecks >= collisionThreshold;
    }

    /**
     * Tests the fixed button rectangles in the order page, graph, copy, reset, copy-worst and
     * returns true when one handled the press. Returns false while hidden; the bounds methods
     * would then return empty rectangles anyway.
     */
    boolean handleMousePressed(int x, int y, Context context) {
        if (!overlayVisible) {
            return false;
        }
        if (pageButtonBounds().contains(x, y)) {
            // Wraps after the last page, so from Flow (4) the next page is Summary (0).
            pageIndex = (pageIndex + 1) % PAGE_LABELS.length;
            invalidateOverlayCache();
            context.showProfilerMessage("Profiler page: " + PAGE_LABELS[pageIndex]);
            return true;
        }
        if (graphButtonBounds().contains(x, y)) {
            graphVisible = !graphVisible;
            invalidateOverlayCache();
            context.showProfilerMessage(graphVisible ? "Profiler graph visible" : "Profiler graph hidden");
            return true;
        }
        if (copyButtonBounds().contains(x, y)) {
            context.copyProfilerSnapshot(compactSnapshot(context));
            context.showProfilerMessage("Profiler snapshot copied");
            return true;
        }
        if (resetWorstButtonBounds().contains(x, y)) {
            clearWorstFlowPhases();
            invalidateOverlayCache();
            context.showProfilerMessage("Profiler worst capture reset");
            return true;
        }
        // The worst snapshot is built before the worst values are cleared, so the copy holds the
        // figures that were being tracked.
        if (copyWorstButtonBounds().contains(x, y)) {
            context.copyProfilerSnapshot(worstSnapshot(context));
            clearWorstFlowPhases();
            context.showProfilerMessage("Profiler worst snapshot copied");
            return true;
        }
        return false;
    }

    /**
     * Builds a multi-line key=value text. Context methods are called now, so entity counts are
     * live, while fps, tick, cache, draw and director figures come from the last finished second
     * and the hot lists from smoothed, non-stale flow phases.
     */
    String compactSnapshot(Context context) {
        return "ShapeRPG profiler"
                + "\npage=" + PAGE_LABELS[pageIndex]
                + "\nfps=" + framesPerSecond + " avg10=" + String.format(Locale.ROOT, "%.1f", averageFramesPerSecond())
                + " worst5=" + worstPressureText()
                + "\ntick=" + ticksPerSecond + "/sec avgMs=" + String.format(Locale.ROOT, "%.2f", averageTickMs())
                + "\nclock=" + context.simulationClockProfilerText()
                + "\npaintAvgMs=" + String.format(Locale.ROOT, "%.2f", averagePaintMs())
                + " phases=" + paintPhaseText()
                + "\nmemory=" + memoryProfilerText()
                + "\nflowHot=" + flowPhaseTopText(null, 8)
                + "\ntickHot=" + flowPhaseTopText("tick.", 6)
                + "\nactiveEffectHot=" + flowPhaseTopText("tick.activeEffects.", 10)
                + "\nenemyTelegraphFireHot=" + flowPhaseTopText("tick.activeEffects.enemyTelegraphs.fire.", 16)
                + "\nregenHot=" + flowPhaseTopText("tick.regenSkills.", 8)
                + "\npaintHot=" + flowPhaseTopText("paint.", 8)
                + "\nworldHot=" + flowPhaseTopText("paint.world.", 8)
                + "\nactorHot=" + flowPhaseTopText("paint.actors.", 8)
                + "\nhazardHot=" + flowPhaseTopText("paint.hazard.", 8)
                + "\nenemyFieldHot=" + flowPhaseTopText("paint.hazard.enemyFields.", 14)
                + "\nfieldMask=" + enemyFieldMaskText()
                + "\ntelegraphHot=" + flowPhaseTopText("paint.hazard.enemyTelegraphs.", 12)
                + "\nutilityHot=" + flowPhaseTopText("paint.hazard.utility.", 8)
                + "\nhudHot=" + flowPhaseTopText("paint.hud.", 8)
                + "\nhudSkillBarHot=" + flowPhaseTopText("paint.hud.skillBar.", 12)
                + "\nhudSlotHot=" + flowPhaseTopText("paint.hud.skillBar.slots.", 12)
                + "\noverlayHot=" + flowPhaseTopText("paint.overlay.", 10)
                + "\nrenderBudget=" + renderBudgetText(context.combatRenderBudgetTier())
                + "\nrenderPipeline=" + RenderPipelineConfig.profilerText()
                + "\nlighting=" + context.lightingProfilerText()
                + "\nsurfaces=" + context.surfaceProfilerText()
                + "\nuiCache=" + context.uiCacheProfilerText()
                + "\nprofilerOverlay redraws=" + overlayRasterBuilds + "/sec refreshFrames=90 flowDropped=" + droppedFlowPhaseLabels + "/sec"
                + "\noverlayComposition=" + LayerRasterComposer.comparisonMode()
                + "\noverlayBoundary=" + LayerRasterComposer.slowBoundary()
                + "\nframeCanvas=" + context.frameCanvasProfilerText()
                + "\nprojectileBackend=" + context.projectileBackendName()
                + "\nlayerTop=" + renderLayerTopText()
                + "\nlayerTotalMs=" + String.format(Locale.ROOT, "%.2f", renderLayerTotalMs())
                + "\ncounts enemies=" + context.enemyCount()
                + " visible=" + context.visibleEnemyCount()
                + " effects=" + context.activeEffectCount()
                + " projectiles=" + projectileLiveText(context)
                + " drops=" + context.dropCount()
                + " texts=" + context.floatingTextCount()
                + "\ndraws enemy/overlay/telegraph/transient/event=" + enemyDraws + "/" + enemyOverlayDraws + "/" + telegraphDraws + "/" + transientDraws + "/" + eventDraws
                + "\ncollisions=" + enemyCollisionChecks
                + " spatialRebuilds=" + spatialRebuilds
                + "\nprojectileWallChecks=" + projectileWallChecks
                + " deferrals=" + projectileWallCheckDeferrals
                + "\ncacheExceeded=" + cacheEntriesExceeded
                + " clears=" + cacheFullClears
                + " top=" + cacheTopText()
                + "\ncacheHot=" + cacheActivityText()
                + " miss=" + cacheMissText()
                + "\ndirector spawns=" + directorSpawns
                + " deferrals=" + directorDeferrals
                + " clutterBudget=" + clutterSpawnBudget
                + "\nenemySystem=" + context.enemySystemProfilerText()
                + "\nentityDelta=" + context.entityDeltaProfilerText();
    }

    /**
     * Shorter variant of compactSnapshot with headline timing, the two broadest hot lists,
     * pipeline, lighting, surfaces, UI cache, counts and entity deltas; it reads no memory figures
     * and none of the CacheProfiler-derived fields.
     */
    String productionSnapshot(Context context) {
        return "fps=" + framesPerSecond + " avg10=" + String.format(Locale.ROOT, "%.1f", averageFramesPerSecond())
                + " worst5=" + worstPressureText()
                + "\ntick=" + ticksPerSecond + "/sec avgMs=" + String.format(Locale.ROOT, "%.2f", averageTickMs())
                + "\nclock=" + context.simulationClockProfilerText()
                + "\npaintAvgMs=" + String.format(Locale.ROOT, "%.2f", averagePaintMs())
                + " phases=" + paintPhaseText()
                + "\nhotFlow=" + flowPhaseTopText(null, 8)
                + "\nhotPaint=" + flowPhaseTopText("paint.", 8)
                + "\nrenderBudget=" + renderBudgetText(context.combatRenderBudgetTier())
                + "\nrenderPipeline=" + RenderPipelineConfig.profilerText()
                + "\nlighting=" + context.lightingProfilerText()
                + "\nsurfaces=" + context.surfaceProfilerText()
                + "\nuiCache=" + context.uiCacheProfilerText()
                + "\ncounts enemies=" + context.enemyCount()
                + " visible=" + context.visibleEnemyCount()
                + " effects=" + context.activeEffectCount()
                + " projectiles=" + projectileLiveText(context)
                + " drops=" + context.dropCount()
                + "\nentityDelta=" + context.entityDeltaProfilerText();
    }

    /**
     * Like compactSnapshot but built around worst values: the slowest captured frame, the
     * telemetry snapshot labelled through flowPhaseNames, and worst listings, which unlike the hot
     * lists include phases that have since gone silent. It clears nothing itself;
     * handleMousePressed clears after copying.
     */
    String worstSnapshot(Context context) {
        return "ShapeRPG profiler worst"
                + "\nslowGameplayFrame=" + slowPaintText()
                + "\n" + frameTelemetry.snapshot(flowPhaseNames)
                + "\npage=" + PAGE_LABELS[pageIndex]
                + "\nfps=" + framesPerSecond + " avg10=" + String.format(Locale.ROOT, "%.1f", averageFramesPerSecond())
                + " worst5=" + worstPressureText()
                + "\ntick=" + ticksPerSecond + "/sec avgMs=" + String.format(Locale.ROOT, "%.2f", averageTickMs())
                + "\nclock=" + context.simulationClockProfilerText()
                + "\npaintAvgMs=" + String.format(Locale.ROOT, "%.2f", averagePaintMs())
                + " phases=" + paintPhaseText()
                + "\nmemory=" + memoryProfilerText()
                + "\nworstFlow=" + worstFlowPhaseTopText(null, 12)
                + "\nworstPlayFlow=" + worstActivePlayFlowPhaseTopText(null, 12)
                + "\nworstPlayTick=" + worstActivePlayFlowPhaseTopText("tick.", 10)
                + "\nworstPlayPaint=" + worstActivePlayFlowPhaseTopText("paint.", 12)
                + "\nworstTick=" + worstFlowPhaseTopText("tick.", 10)
                + "\nworstActiveEffects=" + worstFlowPhaseTopText("tick.activeEffects.", 12)
                + "\nworstEnemyTelegraphFire=" + worstFlowPhaseTopText("tick.activeEffects.enemyTelegraphs.fire.", 16)
                + "\nworstRegen=" + worstFlowPhaseTopText("tick.regenSkills.", 8)
                + "\nworstPaint=" + worstFlowPhaseTopText("paint.", 12)
                + "\nworstWorld=" + worstFlowPhaseTopText("paint.world.", 8)
                + "\nworstActors=" + worstFlowPhaseTopText("paint.actors.", 10)
                + "\nworstHazards=" + worstFlowPhaseTopText("paint.hazard.", 12)
                + "\nworstEnemyFields=" + worstFlowPhaseTopText("paint.hazard.enemyFields.", 14)
                + "\nworstTelegraphs=" + worstFlowPhaseTopText("paint.hazard.enemyTelegraphs.", 10)
                + "\nworstUtility=" + worstFlowPhaseTopText("paint.hazard.utility.", 8)
                + "\nworstHud=" + worstFlowPhaseTopText("paint.hud.", 12)
                + "\nworstSkillBar=" + worstFlowPhaseTopText("paint.hud.skillBar.", 12)
                + "\nworstOverlay=" + worstFlowPhaseTopText("paint.overlay.", 10)
                + "\nrenderBudget=" + renderBudgetText(context.combatRenderBudgetTier())
                + "\nrenderPipeline=" + RenderPipelineConfig.profilerText()
                + "\noverlayComposition=" + LayerRasterComposer.comparisonMode()
                + "\noverlayBoundary=" + LayerRasterComposer.slowBoundary()
                + "\nframeCanvas=" + context.frameCanvasProfilerText()
                + "\nlighting=" + context.lightingProfilerText()
                + "\nsurfaces=" + context.surfaceProfilerText()
                + "\nuiCache=" + context.uiCacheProfilerText()
                + "\nflowDropped=" + droppedFlowPhaseLabels + "/sec"
                + "\ncounts enemies=" + context.enemyCount()
                + " visible=" + context.visibleEnemyCount()
                + " effects=" + context.activeEffectCount()
                + " projectiles=" + projectileLiveText(context)
                + " drops=" + context.dropCount()
                + " texts=" + context.floatingTextCount()
                + "\ncacheHot=" + cacheActivityText()
                + " miss=" + cacheMissText()
                + "\ndirector spawns=" + directorSpawns
                + " deferrals=" + directorDeferrals
                + " clutterBudget=" + clutterSpawnBudget
                + "\nenemySystem=" + context.enemySystemProfilerText()
                + "\nentityDelta=" + context.entityDeltaProfilerText();
    }

    /**
     * Draws at the default offset of 18, 18.
     */
    void drawOverlay(Graphics2D graphics, Context context) {
        drawOverlay(graphics, context, 18, 18);
    }

    /**
     * Draws the overlay at x, y from a cached raster. The signature holds size, accent colour,
     * page, graph flag and graph history position, so a page change or a new 5-second bucket
     * forces a rebuild, while other figures refresh when the countdown runs out. The accelerated
     * path is tried first, and the buffered path runs only if it declines.
     */
    void drawOverlay(Graphics2D graphics, Context context, int x, int y) {
        if (!overlayVisible) {
            return;
        }
        // Panel width is 316; rasters are 8 pixels larger each way to hold the drop shadow drawn
        // at +4, +5, which is why overlayWidth reports 324.
        int width = 316;
        int height = overlayHeight();
        Color ui = context.profilerAccentColor();
        String signature = width + "x" + height
                + ":" + colorKey(ui)
                + ":page=" + pageIndex
                + ":graph=" + graphVisible
                + ":graphHist=" + graphHistoryFilled + ":" + graphHistoryIndex;
        // Decremented on every call, before either path, so both paths share one countdown.
        overlayRefreshFrames--;
        if (drawOverlayVolatile(graphics, context, x, y, width, height, ui, signature)) {
            return;
        }
        // Rebuilds when there is no image, the size changed, the signature differs or the
        // countdown ran out; only a missing image or a size change allocates a new one.
        if (overlayCache == null
                || overlayCache.getWidth() != width + 8
                || overlayCache.getHeight() != height + 8
                || !overlayCacheKey.equals(signature)
                || overlayRefreshFrames <= 0) {
            if (overlayCache == null
                    || overlayCache.getWidth() != width + 8
                    || overlayCache.getHeight() != height + 8) {
                if (overlayCache != null) {
                    overlayCache.flush();
                }
                overlayCache = RenderImageFactory.opaque(width + 8,
                        height + 8, "GameProfiler");
            }
            Graphics2D overlayGraphics = overlayCache.createGraphics();
            overlayGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Cleared to black on each rebuild so the previous contents do not show through the
            // translucent panel fill.
            overlayGraphics.setColor(new Color(0, 0, 0));
            overlayGraphics.fillRect(0, 0, width + 8, height + 8);
            drawOverlayUncached(overlayGraphics, 0, 0, width, height, ui, context);
            overlayGraphics.dispose();
            overlayCacheKey = signature;
            overlayRefreshFrames = REFRESH_FRAMES;
            overlayRasterBuildsThisSecond++;
        }
        graphics.drawImage(overlayCache, x, y, null);
    }

    // Draws through an accelerated volatile image when possible; returns false to fall back to the buffered cache.
    private boolean drawOverlayVolatile(Graphics2D graphics, Context context,
                                        int x, int y, int width, int height,
                                        Color ui, String signature) {
        // Declines when the backend mode is SOFTWARE or LayerRasterComposer reports it applies to
        // this graphics, and also when there is no device or the device is an image buffer.
        if (RenderPipelineConfig.activeBackend() == RenderBackendMode.SOFTWARE
                || LayerRasterComposer.applies(graphics))
            return false;
        GraphicsConfiguration configuration = graphics.getDeviceConfiguration();
        if (configuration == null || configuration.getDevice() == null
                || configuration.getDevice().getType() == GraphicsDevice.TYPE_IMAGE_BUFFER)
            return false;
        int imageWidth = width + 8, imageHeight = height + 8;
        // Starts from the shared countdown and signature, then a redraw is also forced whenever
        // the image is new, restored or lost its contents.
        boolean redraw = overlayRefreshFrames <= 0 || !overlayCacheKey.equals(signature);
        // At most two rounds: a lost or incompatible image gets one retry, and if the second round
        // also fails the method returns false so the buffered path draws instead.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (overlayVolatileCache == null
                    || overlayVolatileCache.getWidth() != imageWidth
                    || overlayVolatileCache.getHeight() != imageHeight) {
                if (overlayVolatileCache != null) overlayVolatileCache.flush();
                // An allocation failure means this call falls back: the image is dropped and the
                // buffered cache draws the overlay.
                try { overlayVolatileCache = configuration.createCompatibleVolatileImage(
                        imageWidth, imageHeight, Transparency.OPAQUE); redraw = true; }
                catch (RuntimeException ex) { overlayVolatileCache = null; return false; }
            }
            // validate must precede use. An incompatible image is flushed and recreated in the
            // next round, while a restored one keeps its surface but has lost its pixels and must
            // be redrawn.
            int validation = overlayVolatileCache.validate(configuration);
            if (validation == VolatileImage.IMAGE_INCOMPATIBLE) {
                overlayVolatileCache.flush(); overlayVolatileCache = null; redraw = true; continue;
            }
            redraw |= validation == VolatileImage.IMAGE_RESTORED;
            if (redraw) {
                Graphics2D canvas = overlayVolatileCache.createGraphics();
                // The Src composite writes opaque black over leftover pixels whatever their alpha;
                // SrcOver is restored before the panel is drawn.
                canvas.setComposite(AlphaComposite.Src); canvas.setColor(Color.BLACK);
                canvas.fillRect(0, 0, imageWidth, imageHeight); canvas.setComposite(AlphaComposite.SrcOver);
                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                drawOverlayUncached(canvas, 0, 0, width, height, ui, context); canvas.dispose();
            }
            graphics.drawImage(overlayVolatileCache, x, y, null);
            // contentsLost after the blit means the copy may be wrong, so the loop redraws and
            // blits again instead of accepting it. The key and countdown are updated only after a
            // successful redrawn blit.
            if (!overlayVolatileCache.contentsLost()) {
                if (redraw) {
                    overlayCacheKey = signature; overlayRefreshFrames = REFRESH_FRAMES;
                    overlayRasterBuildsThisSecond++;
                }
                return true;
            }
            redraw = true;
        }
        return false;
    }

    /**
     * Flushes both rasters and leaves an empty key with a zero countdown, so the next drawOverlay
     * rebuilds on whichever path it takes.
     */
    private void invalidateOverlayCache() {
        if (overlayCache != null) {
            overlayCache.flush();
        }
        if (overlayVolatileCache != null) {
            overlayVolatileCache.flush();
        }
        overlayCache = null;
        overlayVolatileCache = null;
        overlayCacheKey = "";
        overlayRefreshFrames = 0;
    }

    /**
     * Fixed raster width: the 316-pixel panel plus 8 pixels of shadow margin.
     */
    int overlayWidth() {
        return 324;
    }

    /**
     * Height of the drawn raster for the current page and graph state, including the 8-pixel
     * margin.
     */
    int overlayRenderedHeight() {
        return overlayHeight() + 8;
    }

    void drawTesterGraphOverlay(Graphics2D graphics, Context context, int x, int y) {
        drawTesterGraphOverlay(graphics, context, x, y, 316, 164);
    }

    /**
     * Draws the tester panel from its own translucent raster. The signature carries size, accent,
     * page and history position; page 0 then refreshes every 90 calls and the network page every
     * 15, so network figures update more often.
     */
    void drawTesterGraphOverlay(Graphics2D graphics, Context context, int x, int y, int width, int height) {
        Color ui = context.profilerAccentColor();
        String signature = "testerGraph:" + width + "x" + height
                + ":" + colorKey(ui)
                + ":page=" + testerGraphPage
                + ":graphHist=" + graphHistoryFilled + ":" + graphHistoryIndex;
        testerGraphRefreshFrames--;
        if (testerGraphCache == null
                || testerGraphCache.getWidth() != width
                || testerGraphCache.getHeight() != height
                || !testerGraphCacheKey.equals(signature)
                || testerGraphRefreshFrames <= 0) {
            if (testerGraphCache == null || testerGraphCache.getWidth() != width
                    || testerGraphCache.getHeight() != height) {
                if (testerGraphCache != null) {
                    testerGraphCache.flush();
                }
                testerGraphCache = RenderImageFactory.translucent(width, height,
                        "GameProfiler");
            }
            Graphics2D cacheGraphics = testerGraphCache.createGraphics();
            // The Clear composite empties the reused translucent raster to full transparency
            // before redrawing; with SrcOver alone, old text would remain.
            cacheGraphics.setComposite(AlphaComposite.Clear);
            cacheGraphics.fillRect(0, 0, width, height);
            cacheGraphics.setComposite(AlphaComposite.SrcOver);
            cacheGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (testerGraphPage == 0) {
                drawReadablePerformanceGraph(cacheGraphics, 0, 0, width, height, ui);
            } else {
                drawNetworkPage(cacheGraphics, context, 0, 0, width, height, ui);
            }
            cacheGraphics.dispose();
            testerGraphCacheKey = signature;
            testerGraphRefreshFrames = testerGraphPage == 0 ? REFRESH_FRAMES : 15;
            overlayRasterBuildsThisSecond++;
        }
        graphics.drawImage(testerGraphCache, x, y, null);
    }

    /**
     * Compact graph of FPS and paint time over the stored buckets, with the newest values as text.
     * The oldest index comes from the write index: with index 5 and 3 of 18 filled, (5 - 3 + 18) %
     * 18 = 2, so buckets 2, 3 and 4 are drawn. FPS is scaled against 60 and paint ms against 33.4,
     * clamped at the top.
     */
    private void drawReadablePerformanceGraph(Graphics2D graphics, int x, int y, int width, int height, Color ui) {
        graphics.setFont(new Font("Arial", Font.BOLD, 11));
        graphics.setColor(new Color(247, 226, 142));
        graphics.drawString("Rendering performance  ·  F9: Network", x + 8, y + 13);
        // Before the first 5-second bucket exists, only a waiting message is drawn.
        if (graphHistoryFilled == 0) {
            graphics.setFont(BODY_FONT);
            graphics.setColor(new Color(186, 199, 214));
            graphics.drawString("Collecting 5-second samples...", x + 8, y + 42);
            return;
        }
        int left = x + 28;
        int top = y + 48;
        int plotWidth = width - 38;
        int plotHeight = height - 60;
        graphics.setColor(new Color(92, 105, 120, 96));
        for (int row = 0; row <= 3; row++) {
            int lineY = top + (plotHeight * row / 3);
            graphics.drawLine(left, lineY, left + plotWidth, lineY);
        }
        int count = graphHistoryFilled;
        int oldest = (graphHistoryIndex - count + graphFpsHistory.length) % graphFpsHistory.length;
        drawHistoryLine(graphics, oldest, count, left, top, plotWidth, plotHeight, 60.0,
                graphFpsHistory, new Color(132, 231, 188, 230), true);
        drawHistoryLine(graphics, oldest, count, left, top, plotWidth, plotHeight, 33.4,
                graphPaintMsHistory, new Color(255, 161, 122, 220), false);
        // The newest bucket is one behind the write index, wrapping, so index 0 gives 17.
        int index = (graphHistoryIndex - 1 + graphFpsHistory.length) % graphFpsHistory.length;
        graphics.setFont(new Font("Arial", Font.BOLD, 10));
        graphics.setColor(new Color(236, 244, 250));
        graphics.drawString(String.format(Locale.ROOT,
                "%.0f FPS   %.1f ms render   %.1f ms simulation",
                graphFpsHistory[index], graphPaintMsHistory[index], graphTickMsHistory[index]), x + 8, y + 29);
        graphics.setFont(new Font("Arial", Font.PLAIN, 9));
        graphics.setColor(new Color(132, 231, 188));
        graphics.drawString("FPS", x + width - 72, y + 13);
        graphics.setColor(new Color(255, 161, 122));
        graphics.drawString("render ms", x + width - 44, y + 13);
    }

    /**
     * Shows the entity delta text as up to 12 readable tokens in two columns. Pipes become spaces
     * and the text is split on whitespace, so each token is drawn on its own; null or empty text
     * shows the no-traffic line.
     */
    private void drawNetworkPage(Graphics2D graphics, Context context, int x, int y, int width, int height, Color ui) {
        graphics.setFont(new Font("Arial", Font.BOLD, 11));
        graphics.setColor(new Color(247, 226, 142));
        graphics.drawString("Network performance  ·  F9: Close", x + 8, y + 13);
        graphics.setFont(new Font("Arial", Font.PLAIN, 10));
        graphics.setColor(new Color(186, 199, 214));
        String profile = context.entityDeltaProfilerText();
        String[] parts = profile == null ? new String[0] : profile.replace('|', ' ').split("\\s+");
        int rowY = y + 34;
        int shown = 0;
        for (String part : parts) {
            if (part.isBlank()) continue;
            // Tokens fill left then right: token 0 at column 0 row 0, token 1 at column 1 row 0,
            // token 2 at row 1, giving at most 6 rows of 18 pixels.
            int column = shown % 2;
            int row = shown / 2;
            int textX = x + 8 + column * (width / 2);
            graphics.drawString(fitText(graphics, readableNetworkPart(part), (width / 2) - 12),
                    textX, rowY + row * 18);
            shown++;
            if (shown >= 12) break;
        }
        if (shown == 0) {
            graphics.drawString("No multiplayer traffic is active.", x + 8, rowY);
        }
        graphics.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 130));
        graphics.drawLine(x + 8, y + height - 22, x + width - 8, y + height - 22);
        graphics.setColor(new Color(142, 156, 172));
        graphics.drawString("Payload totals exclude TCP/IP framing.", x + 8, y + height - 8);
    }

    /**
     * Rewrites known key= prefixes into words, so ageMs=12 becomes age ms 12; tokens without these
     * prefixes pass through unchanged.
     */
    private String readableNetworkPart(String part) {
        return part.replace("snapshots=", "checkpoints ")
                .replace("deltas=", "deltas ")
                .replace("bytes=", "payload bytes ")
                .replace("ageMs=", "age ms ")
                .replace("netHz=", "updates/sec ")
                .replace("buffered=", "buffered ")
                .replace("interp=", "interpolation ")
                .replace("tick=", "server tick ");
    }

    /**
     * Publishes each finished second and advances windowSecond one second per pass. If calls
     * stopped for a while, later passes publish the already zeroed counters, so a gap from second
     * 100 to 103 writes three seconds, the last two with zero frames and ticks. Each pass also
     * feeds the 5-second graph accumulators and the 10-second ring.
     */
    private void updateWindow(long now) {
        long currentSecond = now / 1_000_000_000L;
        while (currentSecond > windowSecond) {
            framesPerSecond = frameCount;
            ticksPerSecond = tickCount;
            overlayRasterBuilds = overlayRasterBuildsThisSecond;
            droppedFlowPhaseLabels = droppedFlowPhaseLabelsThisSecond;
            // CacheProfiler is queried once per closed second here; the snapshot's top-name list
            // also feeds the graph accumulator further down.
            CacheProfiler.Snapshot cacheProfile = CacheProfiler.drainEntriesExceededSnapshot();
            cacheEntriesExceeded = cacheProfile.total;
            cacheTopName = cacheProfile.topName;
            cacheTopCount = cacheProfile.topCount;
            cacheActivityName = cacheProfile.activityName;
            cacheActivityCalls = cacheProfile.activityCalls;
            cacheActivityHits = cacheProfile.activityHits;
            cacheActivityMisses = cacheProfile.activityMisses;
            cacheMissName = cacheProfile.missName;
            cacheMissCalls = cacheProfile.missCalls;
            cacheMissHits = cacheProfile.missHits;
            cacheMissMisses = cacheProfile.missMisses;
            cacheFullClears = CacheProfiler.drainFullClears();
            directorSpawns = directorSpawnsThisSecond;
            directorDeferrals = directorDeferralsThisSecond;
            clutterSpawnBudget = clutterSpawnBudgetThisSecond;
            projectileWallChecks = projectileWallChecksThisSecond;
            projectileWallCheckDeferrals = projectileWallCheckDeferralsThisSecond;
            enemyDraws = enemyDrawsPeakThisSecond;
            enemyOverlayDraws = enemyOverlayDrawsPeakThisSecond;
            telegraphDraws = telegraphDrawsPeakThisSecond;
            transientDraws = transientDrawsPeakThisSecond;
            eventDraws = eventDrawsPeakThisSecond;
            enemyFieldMaskClusters = enemyFieldMaskClustersThisSecond;
            enemyFieldMaskAttacks = enemyFieldMaskAttacksThisSecond;
            enemyFieldMaskTestedTiles = enemyFieldMaskTestedTilesThisSecond;
            enemyFieldMaskDrawnTiles = enemyFieldMaskDrawnTilesThisSecond;
            enemyFieldMaskBlitPixels = enemyFieldMaskBlitPixelsThisSecond;
            enemyFieldMaskMaxClusterPixels = enemyFieldMaskMaxClusterPixelsThisSecond;

            // Frames go into two accumulators: one is divided by 5 for FPS, the other divides the
            // paint nanoseconds for average paint time.
            graphFrameAccumulator += frameCount;
            graphPaintNanosAccumulator += paintNanosThisSecond;
            graphPaintFrameAccumulator += frameCount;
            graphTickNanosAccumulator += tickNanosThisSecond;
            graphTickCountAccumulator += tickCount;
            graphCollisionPeakAccumulator = Math.max(graphCollisionPeakAccumulator, collisionChecksPeakThisSecond);
            graphActivePeakAccumulator = Math.max(graphActivePeakAccumulator, activePeakThisSecond);
            graphVisibleEnemiesPeakAccumulator = Math.max(graphVisibleEnemiesPeakAccumulator, visibleEnemiesPeakThisSecond);
            graphProjectilePeakAccumulator = Math.max(graphProjectilePeakAccumulator, projectilePeakThisSecond);
            graphSparkProjectilePeakAccumulator = Math.max(graphSparkProjectilePeakAccumulator, sparkProjectilePeakThisSecond);
            graphBeamPeakAccumulator = Math.max(graphBeamPeakAccumulator, beamPeakThisSecond);
            graphAreaEffectPeakAccumulator = Math.max(graphAreaEffectPeakAccumulator, areaEffectPeakThisSecond);
            graphTransientParticlePeakAccumulator = Math.max(graphTransientParticlePeakAccumulator, transientParticlePeakThisSecond);
            graphProjectileSpawnAccumulator += projectileSpawnsThisSecond;
            graphSparkProjectileSpawnAccumulator += sparkProjectileSpawnsThisSecond;
            graphProjectileWallCheckAccumulator += projectileWallChecksThisSecond;
            graphProjectileWallCheckDeferralAccumulator += projectileWallCheckDeferralsThisSecond;
            graphEnemyDrawPeakAccumulator = Math.max(graphEnemyDrawPeakAccumulator, enemyDrawsPeakThisSecond);
            graphEnemyOverlayDrawPeakAccumulator = Math.max(graphEnemyOverlayDrawPeakAccumulator, enemyOverlayDrawsPeakThisSecond);
            graphTelegraphDrawPeakAccumulator = Math.max(graphTelegraphDrawPeakAccumulator, telegraphDrawsPeakThisSecond);
            graphTransientDrawPeakAccumulator = Math.max(graphTransientDrawPeakAccumulator, transientDrawsPeakThisSecond);
            // These add the values just published for this second, which equal its ThisSecond
            // counts.
            graphDirectorSpawnAccumulator += directorSpawns;
            graphDirectorDeferralAccumulator += directorDeferrals;
            graphClutterSpawnBudgetAccumulator += clutterSpawnBudget;
            graphCacheExceededAccumulator += cacheEntriesExceeded;
            graphCacheClearAccumulator += cacheFullClears;
            long currentGcTimeMs = gcCollectionTimeMillis();
            // Clamped at zero, so a lower reading, such as the 0 returned once metrics become
            // unavailable, adds nothing.
            graphGcTimeMsAccumulator += Math.max(0L, currentGcTimeMs - lastGcCollectionTimeMs);
            lastGcCollectionTimeMs = currentGcTimeMs;
            accumulateCacheSnapshot(cacheProfile);

            frameWindow[windowIndex] = frameCount;
            tickWindow[windowIndex] = tickCount;
            tickNanosWindow[windowIndex] = tickNanosThisSecond;
            paintNanosWindow[windowIndex] = paintNanosThisSecond;
            windowIndex = (windowIndex + 1) % frameWindow.length;
            windowFilled = Math.min(frameWindow.length, windowFilled + 1);
            graphSecondsSinceAggregate++;
            // Graph history stores one point per five seconds.
            if (graphSecondsSinceAggregate >= 5) {
                // Average FPS over the bucket: 290 frames in 5 seconds gives 58.0.
                graphFpsHistory[graphHistoryIndex] = graphFrameAccumulator / 5.0;
                // Average paint time per frame: 1,450,000,000 ns over 290 frames is 5.0 ms. Zero
                // frames give 0 instead of a division by zero.
                graphPaintMsHistory[graphHistoryIndex] = graphPaintFrameAccumulator <= 0
                        ? 0.0
                        : graphPaintNanosAccumulator / 1_000_000.0 / graphPaintFrameAccumulator;
                graphTickMsHistory[graphHistoryIndex] = graphTickCountAccumulator <= 0
                        ? 0.0
                        : graphTickNanosAccumulator / 1_000_000.0 / graphTickCountAccumulator;
                graphCollisionPeakHistory[graphHistoryIndex] = graphCollisionPeakAccumulator;
                graphActivePeakHistory[graphHistoryIndex] = graphActivePeakAccumulator;
                graphVisibleEnemiesPeakHistory[graphHistoryIndex] = graphVisibleEnemiesPeakAccumulator;
                graphProjectilePeakHistory[graphHistoryIndex] = graphProjectilePeakAccumulator;
                graphSparkProjectilePeakHistory[graphHistoryIndex] = graphSparkProjectilePeakAccumulator;
                graphBeamPeakHistory[graphHistoryIndex] = graphBeamPeakAccumulator;
                graphAreaEffectPeakHistory[graphHistoryIndex] = graphAreaEffectPeakAccumulator;
                graphTransientParticlePeakHistory[graphHistoryIndex] = graphTransientParticlePeakAccumulator;
                graphProjectileSpawnHistory[graphHistoryIndex] = graphProjectileSpawnAccumulator;
                graphSparkProjectileSpawnHistory[graphHistoryIndex] = graphSparkProjectileSpawnAccumulator;
                graphProjectileWallCheckHistory[graphHistoryIndex] = graphProjectileWallCheckAccumulator;
                graphProjectileWallCheckDeferralHistory[graphHistoryIndex] = graphProjectileWallCheckDeferralAccumulator;
                graphEnemyDrawPeakHistory[graphHistoryIndex] = graphEnemyDrawPeakAccumulator;
                graphEnemyOverlayDrawPeakHistory[graphHistoryIndex] = graphEnemyOverlayDrawPeakAccumulator;
                graphTelegraphDrawPeakHistory[graphHistoryIndex] = graphTelegraphDrawPeakAccumulator;
                graphTransientDrawPeakHistory[graphHistoryIndex] = graphTransientDrawPeakAccumulator;
                graphDirectorSpawnHistory[graphHistoryIndex] = graphDirectorSpawnAccumulator;
                graphDirectorDeferralHistory[graphHistoryIndex] = graphDirectorDeferralAccumulator;
                graphClutterSpawnBudgetHistory[graphHistoryIndex] = graphClutterSpawnBudgetAccumulator;
                graphCacheExceededHistory[graphHistoryIndex] = graphCacheExceededAccumulator;
                graphCacheClearHistory[graphHistoryIndex] = graphCacheClearAccumulator;
                graphGcTimeMsHistory[graphHistoryIndex] = graphGcTimeMsAccumulator;
                // Cache segments are chosen from the accumulator before it is cleared below.
                storeCacheGraphSegments(graphHistoryIndex);
                graphHistoryIndex = (graphHistoryIndex + 1) % graphFpsHistory.length;
                graphHistoryFilled = Math.min(graphFpsHistory.length, graphHistoryFilled + 1);
                graphSecondsSinceAggregate = 0;
                graphFrameAccumulator = 0;
                graphPaintNanosAccumulator = 0L;
                graphPaintFrameAccumulator = 0;
                graphTickNanosAccumulator = 0L;
                graphTickCountAccumulator = 0;
                graphCollisionPeakAccumulator = 0;
                graphActivePeakAccumulator = 0;
                graphVisibleEnemiesPeakAccumulator = 0;
                graphProjectilePeakAccumulator = 0;
                graphSparkProjectilePeakAccumulator = 0;
                graphBeamPeakAccumulator = 0;
                graphAreaEffectPeakAccumulator = 0;
                graphTransientParticlePeakAccumulator = 0;
                graphProjectileSpawnAccumulator = 0;
                graphSparkProjectileSpawnAccumulator = 0;
                graphProjectileWallCheckAccumulator = 0;
                graphProjectileWallCheckDeferralAccumulator = 0;
                graphEnemyDrawPeakAccumulator = 0;
                graphEnemyOverlayDrawPeakAccumulator = 0;
                graphTelegraphDrawPeakAccumulator = 0;
                graphTransientDrawPeakAccumulator = 0;
                graphDirectorSpawnAccumulator = 0;
                graphDirectorDeferralAccumulator = 0;
                graphClutterSpawnBudgetAccumulator = 0;
                graphCacheExceededAccumulator = 0;
                graphCacheClearAccumulator = 0;
                graphGcTimeMsAccumulator = 0L;
                graphCacheAccumulator.clear();
            }
            // Per-second counters are zeroed at the end of every pass, so a further pass in the
            // same call publishes zeros for the skipped second.
            frameCount = 0;
            tickCount = 0;
            overlayRasterBuildsThisSecond = 0;
            droppedFlowPhaseLabelsThisSecond = 0;
            tickNanosThisSecond = 0L;
            paintNanosThisSecond = 0L;
            collisionChecksPeakThisSecond = 0;
            activePeakThisSecond = 0;
            visibleEnemiesPeakThisSecond = 0;
            projectilePeakThisSecond = 0;
            sparkProjectilePeakThisSecond = 0;
            beamPeakThisSecond = 0;
            areaEffectPeakThisSecond = 0;
            transientParticlePeakThisSecond = 0;
            projectileSpawnsThisSecond = 0;
            sparkProjectileSpawnsThisSecond = 0;
            projectileWallChecksThisSecond = 0;
            projectileWallCheckDeferralsThisSecond = 0;
            enemyDrawsPeakThisSecond = 0;
            enemyOverlayDrawsPeakThisSecond = 0;
            telegraphDrawsPeakThisSecond = 0;
            transientDrawsPeakThisSecond = 0;
            eventDrawsPeakThisSecond = 0;
            enemyFieldMaskClustersThisSecond = 0;
            enemyFieldMaskAttacksThisSecond = 0;
            enemyFieldMaskTestedTilesThisSecond = 0;
            enemyFieldMaskDrawnTilesThisSecond = 0;
            enemyFieldMaskBlitPixelsThisSecond = 0L;
            enemyFieldMaskMaxClusterPixelsThisSecond = 0L;
            directorSpawnsThisSecond = 0;
            directorDeferralsThisSecond = 0;
            clutterSpawnBudgetThisSecond = 0;
            windowSecond++;
        }
    }

    /**
     * Sums each named count across the bucket's seconds, skipping blank or null names and
     * non-positive counts; the two arrays are walked only as far as the shorter one.
     */
    private void accumulateCacheSnapshot(CacheProfiler.Snapshot cacheProfile) {
        for (int i = 0; i < cacheProfile.topNames.length && i < cacheProfile.topCounts.length; i++) {
            String name = cacheProfile.topNames[i];
            int count = cacheProfile.topCounts[i];
            if (name == null || name.isBlank() || count <= 0) {
                continue;
            }
            graphCacheAccumulator.merge(name, count, Integer::sum);
        }
    }

    /**
     * Resets the bucket's four positions, then fills them with the largest summed counts. With
     * Tile 30, Enemy 12, Font 12, Icon 5 and Fx 2, the first four are kept; the order of the two
     * 12s follows map iteration, since the sort compares counts only.
     */
    private void storeCacheGraphSegments(int historyIndex) {
        Arrays.fill(graphCacheNames[historyIndex], "");
        Arrays.fill(graphCacheCounts[historyIndex], 0);
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(graphCacheAccumulator.entrySet());
        entries.sort(Comparator.comparingInt((Map.Entry<String, Integer> entry) -> entry.getValue()).reversed());
        for (int i = 0; i < Math.min(CACHE_GRAPH_SEGMENTS, entries.size()); i++) {
            Map.Entry<String, Integer> entry = entries.get(i);
            graphCacheNames[historyIndex][i] = entry.getKey();
            graphCacheCounts[historyIndex][i] = entry.getValue();
        }
    }

    /**
     * FPS averaged over the valid seconds in the 10-second ring.
     */
    private double averageFramesPerSecond() {
        return averageCount(frameWindow);
    }

    private double averageTicksPerSecond() {
        return averageCount(tickWindow);
    }

    /**
     * Time per tick weighted by tick count: the window's total nanoseconds over its total ticks,
     * not an average of per-second averages.
     */
    private double averageTickMs() {
        return averageNanosPerSample(tickNanosWindow, tickWindow);
    }

    private double averagePaintMs() {
        return averageNanosPerSample(paintNanosWindow, frameWindow);
    }

    /**
     * Mean over the valid slots only, returning 0 before the first second closes; seconds of 60,
     * 58 and 59 frames give 59.0.
     */
    private double averageCount(int[] values) {
        if (windowFilled == 0) {
            return 0.0;
        }
        int total = 0;
        for (int index = 0; index < windowFilled; index++) {
            total += values[index];
        }
        return total / (double) windowFilled;
    }

    /**
     * Divides total nanoseconds by total samples, so 3,000,000,000 ns over 600 frames gives 5.0
     * ms; zero samples give 0.
     */
    private double averageNanosPerSample(long[] nanos, int[] sampleCounts) {
        long totalNanos = 0L;
        int samples = 0;
        for (int index = 0; index < windowFilled; index++) {
            totalNanos += nanos[index];
            samples += sampleCounts[index];
        }
        return samples <= 0 ? 0.0 : totalNanos / 1_000_000.0 / samples;
    }

    /**
     * Paints the panel at x, y onto a raster: shadow, body, accent border, title and buttons, then
     * the page chosen by pageIndex. Pages 1 to 4 delegate and return, and page 0 draws the summary
     * here with rows 18 pixels apart from y + 46.
     */
    private void drawOverlayUncached(Graphics2D g2, int x, int y, int width, int height, Color ui, Context context) {
        g2.setColor(new Color(0, 0, 0, 116));
        g2.fillRoundRect(x + 4, y + 5, width, height, 8, 8);
        g2.setColor(new Color(8, 12, 18, 226));
        g2.fillRoundRect(x, y, width, height, 8, 8);
        g2.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 170));
        g2.setStroke(new BasicStroke(2.0f));
        g2.drawRoundRect(x, y, width, height, 8, 8);

        g2.setFont(TITLE_FONT);
        g2.setColor(new Color(247, 226, 142));
        g2.drawString("Profiler", x + 14, y + 22);
        drawPageButton(g2, x, y, width, ui);
        drawGraphButton(g2, x, y, width, ui);
        drawCopyButton(g2, x, y, width, ui);
        drawResetWorstButton(g2, x, y, width, ui);
        drawCopyWorstButton(g2, x, y, width, ui);

        g2.setFont(BODY_FONT);
        int lineY = y + 46;
        if (pageIndex == 1) {
            drawEnemyPage(g2, context, x, y, width, lineY, ui);
            return;
        }
        if (pageIndex == 2) {
            drawRenderPage(g2, context, x, y, width, lineY, ui);
            return;
        }
        if (pageIndex == 3) {
            drawEventPage(g2, context, x, y, width, lineY, ui);
            return;
        }
        if (pageIndex == 4) {
            drawFlowPage(g2, context, x, y, width, lineY, ui);
            return;
        }
        drawLine(g2, "FPS", String.valueOf(framesPerSecond), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "FPS 10s avg", String.format(Locale.ROOT, "%.1f", averageFramesPerSecond()), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Worst 5s", worstPressureText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Memory", usedMemoryText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Max memory", maxMemoryText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "GC collections", gcCollectionsText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Tick 10s avg", String.format(Locale.ROOT, "%.1f / sec", averageTicksPerSecond()), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Tick ms 10s", String.format(Locale.ROOT, "%.2f ms", averageTickMs()), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Paint ms 10s", String.format(Locale.ROOT, "%.2f ms", averagePaintMs()), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Render pipeline", RenderPipelineConfig.profilerText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Enemies / effects", context.enemyCount() + " / " + context.activeEffectCount(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Drops / texts", context.dropCount() + " / " + context.floatingTextCount(), x + 14, lineY);

        // Summary rows end at y + 244 and the graph starts at y + 278; overlayHeight adds 160
        // pixels while the graph is shown to make room for its 148-pixel height.
        if (graphVisible) {
            drawCacheGraph(g2, x + 14, y + 278, width - 28, 148, ui, activeGraphTitle());
        }
    }

    /**
     * Panel height per page, matched to each page's rows and graph position; each graph-visible
     * height is the hidden height plus 160. A page that gains rows needs its value here raised
     * too, or text runs past the panel.
     */
    private int overlayHeight() {
        if (pageIndex == 1) {
            return graphVisible ? 386 : 226;
        }
        if (pageIndex == 2) {
            return graphVisible ? 512 : 352;
        }
        if (pageIndex == 3) {
            return graphVisible ? 458 : 298;
        }
        if (pageIndex == 4) {
            return graphVisible ? 550 : 390;
        }
        return graphVisible ? 458 : 298;
    }

    /**
     * Enemy page: four rows, then up to three rows of enemy system text; its graph sits higher, at
     * y + 206, because the page is shorter.
     */
    private void drawEnemyPage(Graphics2D g2, Context context, int x, int y, int width, int lineY, Color ui) {
        drawLine(g2, "Enemies / visible", context.enemyCount() + " / " + context.visibleEnemyCount(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Effects", String.valueOf(context.activeEffectCount()), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Spatial rebuilds", String.valueOf(spatialRebuilds), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Collision checks", String.valueOf(enemyCollisionChecks), x + 14, lineY);
        lineY += 18;
        drawEnemySystemLines(g2, context.enemySystemProfilerText(), x + 14, lineY);

        if (graphVisible) {
            drawCacheGraph(g2, x + 14, y + 206, width - 28, 148, ui, activeGraphTitle());
        }
    }

    /**
     * Render page: sixteen rows from y + 46 to y + 316, with the graph at y + 332.
     */
    private void drawRenderPage(Graphics2D g2, Context context, int x, int y, int width, int lineY, Color ui) {
        drawLine(g2, "Render pipeline", RenderPipelineConfig.profilerText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Projectile backend", context.projectileBackendName(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Render budget", renderBudgetText(context.combatRenderBudgetTier()), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Simulation clock", context.simulationClockProfilerText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Frame canvas", context.frameCanvasProfilerText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Layer top", renderLayerTopText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Layer total", String.format(Locale.ROOT, "%.2f ms", renderLayerTotalMs()), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Paint extra", paintPhaseText(), x + 14, lineY);
        lineY += 18;
        // Draws of enemies, enemy overlays, telegraphs and transients, each the peak single-frame
        // count of the last finished second.
        drawLine(g2, "Draws e/o/t/p", enemyDraws + "/" + enemyOverlayDraws + "/" + telegraphDraws + "/" + transientDraws, x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Projectiles", projectileLiveText(context), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Field mask", enemyFieldMaskText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Cache Entries Exceeded", cacheEntriesExceeded + " / clears " + cacheFullClears, x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Cache top", cacheTopText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Cache hot", cacheActivityText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Cache misses", cacheMissText(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Drops / texts", context.dropCount() + " / " + context.floatingTextCount(), x + 14, lineY);

        if (graphVisible) {
            drawCacheGraph(g2, x + 14, y + 332, width - 28, 148, ui, activeGraphTitle());
        }
    }

    /**
     * Smoothed frame parts with one decimal each, for example setup 0.4 app 9.8 ui 1.2 blit 0.6.
     */
    private String paintPhaseText() {
        return String.format(Locale.ROOT,
                "setup %.1f app %.1f ui %.1f blit %.1f",
                paintSetupMs,
                paintAppMs,
                paintOverlayMs,
                paintBlitMs);
    }

    /**
     * Shows none when the last second saw neither clusters nor attacks; pixel figures are in
     * millions, so 2,350,000 pixels prints as 2.35mp.
     */
    private String enemyFieldMaskText() {
        if (enemyFieldMaskClusters <= 0 && enemyFieldMaskAttacks <= 0) {
            return "none";
        }
        return "clusters=" + enemyFieldMaskClusters
                + " attacks=" + enemyFieldMaskAttacks
                + " tiles=" + enemyFieldMaskDrawnTiles + "/" + enemyFieldMaskTestedTiles
                + " area=" + String.format(Locale.ROOT, "%.2fmp", enemyFieldMaskBlitPixels / 1_000_000.0)
                + " maxCluster=" + String.format(Locale.ROOT, "%.2fmp", enemyFieldMaskMaxClusterPixels / 1_000_000.0);
    }

    /**
     * Key of the smoothed paint parts at 0.1 ms resolution: 2.34 ms becomes 23, so smaller changes
     * leave the key unchanged.
     */
    private String paintPhaseSummaryKey() {
        return Math.round(paintSetupMs * 10.0)
                + "," + Math.round(paintAppMs * 10.0)
                + "," + Math.round(paintOverlayMs * 10.0)
                + "," + Math.round(paintBlitMs * 10.0);
    }

    /**
     * The tier is clamped through CombatRenderBudget first; 1 to 3 map to named levels and any
     * other result to Normal.
     */
    private String renderBudgetText(int tier) {
        return switch (CombatRenderBudget.clamp(tier)) {
            case 1 -> "Pressure";
            case 2 -> "Heavy";
            case 3 -> "Critical";
            default -> "Normal";
        };
    }

    /**
     * Linear search over the 17 keys; unknown names, including null, give -1.
     */
    private int renderLayerIndex(String layer) {
        for (int i = 0; i < RENDER_LAYER_KEYS.length; i++) {
            if (RENDER_LAYER_KEYS[i].equals(layer)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sum of the separately smoothed layer times, so it is not itself a measured frame time.
     */
    private double renderLayerTotalMs() {
        double total = 0.0;
        for (double value : renderLayerMs) {
            total += value;
        }
        return total;
    }

    /**
     * Finds the two largest smoothed layers in one pass: values 1, 3, 2 end with first = layer 1
     * and second = layer 2. Ties keep the earlier layer since comparisons are strict, and the
     * second entry is shown only above 0.01 ms.
     */
    private String renderLayerTopText() {
        int first = -1;
        int second = -1;
        for (int i = 0; i < renderLayerMs.length; i++) {
            if (first < 0 || renderLayerMs[i] > renderLayerMs[first]) {
                second = first;
                first = i;
            } else if (second < 0 || renderLayerMs[i] > renderLayerMs[second]) {
                second = i;
            }
        }
        if (first < 0) {
            return "No samples";
        }
        String text = RENDER_LAYER_LABELS[first] + " " + String.format(Locale.ROOT, "%.2f", renderLayerMs[first]) + "ms";
        if (second >= 0 && renderLayerMs[second] > 0.01) {
            text += " / " + RENDER_LAYER_LABELS[second] + " " + String.format(Locale.ROOT, "%.2f", renderLayerMs[second]) + "ms";
        }
        return text;
    }

    /**
     * Key of all layer times at 0.01 ms resolution, comma-separated in key order.
     */
    private String renderLayerSummaryKey() {
        StringBuilder key = new StringBuilder();
        for (double value : renderLayerMs) {
            key.append(Math.round(value * 100.0)).append(',');
        }
        return key.toString();
    }

    /**
     * Returns the slot for a label, registering it at the next free slot on first sight, so the
     * first three distinct labels get 0, 1 and 2. Once 256 labels exist, new ones get -1 while
     * known labels keep working.
     */
    private int flowPhaseIndex(String phase) {
        Integer existing = flowPhaseIndexes.get(phase);
        if (existing != null) {
            return existing;
        }
        int index = flowPhaseIndexes.size();
        if (index >= flowPhaseNames.length) {
            return -1;
        }
        flowPhaseNames[index] = phase;
        flowPhaseIndexes.put(phase, index);
        return index;
    }

    /**
     * Lists up to maxRows fresh phases under the prefix, slowest first, with the prefix stripped:
     * prefix tick. turns tick.ai into ai. A null prefix lists every phase under its full name.
     */
    private String flowPhaseTopText(String prefix, int maxRows) {
        int[] indices = sortedFlowPhaseIndexes(prefix);
        if (indices.length == 0) {
            return "No samples";
        }
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < indices.length && row < maxRows; row++) {
            if (text.length() > 0) {
                text.append(" / ");
            }
            int index = indices[row];
            text.append(shortPhaseName(flowPhaseNames[index], prefix))
                    .append(' ')
                    .append(String.format(Locale.ROOT, "%.2f", flowPhaseMs[index]))
                    .append("ms");
        }
        return text.toString();
    }

    private String worstFlowPhaseTopText(String prefix, int maxRows) {
        return worstFlowPhaseTopText(prefix, maxRows, flowPhaseWorstMs);
    }

    /**
     * Maps each layer key to its flow label, so walls becomes paint.walls.
     */
    private static String[] renderLayerFlowKeys() {
        String[] keys = new String[RENDER_LAYER_KEYS.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "paint." + RENDER_LAYER_KEYS[i];
        }
        return keys;
    }

    private String worstActivePlayFlowPhaseTopText(String prefix, int maxRows) {
        return worstFlowPhaseTopText(prefix, maxRows, flowPhaseActivePlayWorstMs);
    }

    /**
     * Same layout as flowPhaseTopText but reads the given worst array, listing every phase above
     * 0.001 ms regardless of when it was last sampled.
     */
    private String worstFlowPhaseTopText(String prefix, int maxRows, double[] valuesMs) {
        int[] indices = sortedWorstFlowPhaseIndexes(prefix, valuesMs);
        if (indices.length == 0) {
            return "No samples";
        }
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < indices.length && row < maxRows; row++) {
            if (text.length() > 0) {
                text.append(" / ");
            }
            int index = indices[row];
            text.append(shortPhaseName(flowPhaseNames[index], prefix))
                    .append(' ')
                    .append(String.format(Locale.ROOT, "%.2f", valuesMs[index]))
                    .append("ms");
        }
        return text.toString();
    }

    /**
     * Collects slots that have samples, a smoothed time above 0.001 ms, a sample within the last 2
     * seconds and the prefix, then sorts them by smoothed time descending. Matching is plain
     * startsWith, so paint.hud would also match paint.hudX; the callers pass prefixes ending in a
     * dot.
     */
    private int[] sortedFlowPhaseIndexes(String prefix) {
        long now = System.nanoTime();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < flowPhaseNames.length; i++) {
            if (flowPhaseNames[i] == null || flowPhaseSamples[i] <= 0 || flowPhaseMs[i] <= 0.001) {
                continue;
            }
            if (now - flowPhaseLastNanos[i] > FLOW_PHASE_STALE_NANOS) {
                continue;
            }
            if (prefix == null || flowPhaseNames[i].startsWith(prefix)) {
                indices.add(i);
            }
        }
        indices.sort(Comparator.comparingDouble((Integer index) -> flowPhaseMs[index]).reversed());
        int[] result = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    private int[] sortedWorstFlowPhaseIndexes(String prefix) {
        return sortedWorstFlowPhaseIndexes(prefix, flowPhaseWorstMs);
    }

    /**
     * Worst counterpart with no sample-count or age filter: only a registered name, a value above
     * 0.001 ms and the prefix are required.
     */
    private int[] sortedWorstFlowPhaseIndexes(String prefix, double[] valuesMs) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < flowPhaseNames.length; i++) {
            if (flowPhaseNames[i] == null || valuesMs[i] <= 0.001) {
                continue;
            }
            if (prefix == null || flowPhaseNames[i].startsWith(prefix)) {
                indices.add(i);
            }
        }
        indices.sort(Comparator.comparingDouble((Integer index) -> valuesMs[index]).reversed());
        int[] result = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    /**
     * Clears everything the worst views read: the frame telemetry, the slowest frame, both worst
     * arrays and their times, plus LayerRasterComposer's boundary record. Smoothed values and slot
     * registrations stay.
     */
    private void clearWorstFlowPhases() {
        frameTelemetry.reset();
        LayerRasterComposer.resetBoundary();
        slowPaintNanos = 0L; slowPaintDetails = ""; Arrays.fill(slowPaintPhases, 0L);
        Arrays.fill(flowPhaseWorstMs, 0.0);
        Arrays.fill(flowPhaseActivePlayWorstMs, 0.0);
        Arrays.fill(flowPhaseWorstNanos, 0L);
    }

    /**
     * Strips the prefix only when the phase starts with it; otherwise the full name is kept.
     */
    private String shortPhaseName(String phase, String prefix) {
        if (phase == null) {
            return "";
        }
        if (prefix != null && phase.startsWith(prefix)) {
            return phase.substring(prefix.length());
        }
        return phase;
    }

    /**
     * Flow page: five single-line hot lists of three entries each, then up to 7 tick rows and 6
     * paint rows under their own headings, separated by gaps of 24 and 8 pixels.
     */
    private void drawFlowPage(Graphics2D g2, Context context, int x, int y, int width, int lineY, Color ui) {
        drawLine(g2, "Tick hot", flowPhaseTopText("tick.", 3), x + 14, lineY, width - 28);
        lineY += 18;
        drawLine(g2, "Paint hot", flowPhaseTopText("paint.", 3), x + 14, lineY, width - 28);
        lineY += 18;
        drawLine(g2, "All hot", flowPhaseTopText(null, 3), x + 14, lineY, width - 28);
        lineY += 18;
        drawLine(g2, "Hazard hot", flowPhaseTopText("paint.hazard.", 3), x + 14, lineY, width - 28);
        lineY += 18;
        drawLine(g2, "HUD hot", flowPhaseTopText("paint.hud.", 3), x + 14, lineY, width - 28);
        lineY += 24;
        g2.setColor(new Color(247, 226, 142));
        g2.drawString("Tick phases", x + 14, lineY);
        lineY += 18;
        lineY = drawFlowPhaseRows(g2, "tick.", x + 14, lineY, width - 28, 7);
        lineY += 8;
        g2.setColor(new Color(247, 226, 142));
        g2.drawString("Paint phases", x + 14, lineY);
        lineY += 18;
        drawFlowPhaseRows(g2, "paint.", x + 14, lineY, width - 28, 6);

        if (graphVisible) {
            drawCacheGraph(g2, x + 14, y + 352, width - 28, 148, ui, activeGraphTitle());
        }
    }

    /**
     * Draws up to maxRows fresh phases for the prefix and returns the y for the next row; with no
     * data it draws one placeholder row and still advances by 18.
     */
    private int drawFlowPhaseRows(Graphics2D g2, String prefix, int x, int lineY, int width, int maxRows) {
        int[] indices = sortedFlowPhaseIndexes(prefix);
        if (indices.length == 0) {
            drawLine(g2, "Samples", "Waiting for phase data", x, lineY, width);
            return lineY + 18;
        }
        for (int row = 0; row < indices.length && row < maxRows; row++) {
            int index = indices[row];
            drawLine(g2,
                    shortPhaseName(flowPhaseNames[index], prefix),
                    String.format(Locale.ROOT, "%.2f ms", flowPhaseMs[index]),
                    x,
                    lineY,
                    width);
            lineY += 18;
        }
        return lineY;
    }

    /**
     * The Event and Transient rows show the last finished second's peak, then the running peak of
     * the current second.
     */
    private void drawEventPage(Graphics2D g2, Context context, int x, int y, int width, int lineY, Color ui) {
        drawLine(g2, "Color trials", context.activeColorTrialCount() + " active / " + context.colorTrialMoteCount() + " motes", x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Event draws", eventDraws + " peak " + eventDrawsPeakThisSecond, x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Transient draws", transientDraws + " peak " + transientDrawsPeakThisSecond, x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Drops / texts", context.dropCount() + " / " + context.floatingTextCount(), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Director spawns", directorSpawns + " / def " + directorDeferrals, x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Clutter budget", String.valueOf(clutterSpawnBudget), x + 14, lineY);
        lineY += 18;
        drawLine(g2, "Cache top", cacheTopText(), x + 14, lineY, width - 28);
        lineY += 18;
        drawLine(g2, "Cache hot", cacheActivityText(), x + 14, lineY, width - 28);
        lineY += 18;
        drawLine(g2, "Cache misses", cacheMissText(), x + 14, lineY, width - 28);

        if (graphVisible) {
            drawCacheGraph(g2, x + 14, y + 278, width - 28, 148, ui, activeGraphTitle());
        }
    }

    /**
     * Handles two text formats. With a pipe, up to three segments become rows, each split at its
     * first colon into label and value; Path: 12 (cap 40) draws label Path with value 12, and a
     * segment without a colon is labelled Enemy. Without a pipe, the first four whitespace tokens
     * form the Pathing row and the rest the Sight row, and null text draws both rows empty.
     */
    private void drawEnemySystemLines(Graphics2D g2, String text, int x, int lineY) {
        if (text != null && text.contains("|")) {
            String[] segments = text.split("\\|");
            for (int i = 0; i < segments.length && i < 3; i++) {
                String segment = segments[i].trim();
                int colon = segment.indexOf(':');
                if (colon > 0) {
                    drawLine(g2, segment.substring(0, colon), profilerDisplayValue(segment.substring(colon + 1).trim()), x, lineY + i * 18);
                } else {
                    drawLine(g2, "Enemy", segment, x, lineY + i * 18);
                }
            }
            return;
        }
        String[] parts = text == null ? new String[0] : text.split("\\s+");
        String pathing = joinProfilerParts(parts, 0, 4);
        String sight = joinProfilerParts(parts, 4, parts.length);
        drawLine(g2, "Pathing", pathing, x, lineY);
        drawLine(g2, "Sight", sight, x, lineY + 18);
    }

    /**
     * Cuts at the first space followed by an opening parenthesis, so 8 ms (max 20) becomes 8 ms.
     */
    private String profilerDisplayValue(String value) {
        int parenthetical = value.indexOf(" (");
        return parenthetical > 0 ? value.substring(0, parenthetical) : value;
    }

    /**
     * Joins parts[start..end) with single spaces, stopping at the array end, so ranges past the
     * data just yield fewer parts.
     */
    private String joinProfilerParts(String[] parts, int start, int end) {
        StringBuilder text = new StringBuilder();
        for (int i = start; i < end && i < parts.length; i++) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(parts[i]);
        }
        return text.toString();
    }

    /**
     * The default content width of 288 puts the value column between x + 172 and x + 288, 116
     * pixels wide.
     */
    private void drawLine(Graphics2D g2, String label, String value, int x, int y) {
        drawLine(g2, label, value, x, y, 288);
    }

    /**
     * Values are shortened to fit, with at least 24 pixels allowed even when contentWidth is
     * smaller than the 172-pixel label column.
     */
    private void drawLine(Graphics2D g2, String label, String value, int x, int y, int contentWidth) {
        g2.setColor(new Color(186, 199, 214));
        g2.drawString(label, x, y);
        g2.setColor(new Color(236, 244, 250));
        int valueX = x + 172;
        g2.drawString(fitText(g2, value, Math.max(24, x + contentWidth - valueX)), valueX, y);
    }

    /**
     * Heap in use: allocated heap minus free heap, which includes garbage not yet collected.
     */
    private String usedMemoryText() {
        Runtime runtime = Runtime.getRuntime();
        return formatMemory(runtime.totalMemory() - runtime.freeMemory());
    }

    private String maxMemoryText() {
        return formatMemory(Runtime.getRuntime().maxMemory());
    }

    /**
     * Sums collection counts across collectors, skipping negative values, which the management API
     * returns when a count is undefined. A LinkageError or SecurityException switches management
     * metrics off for all instances and returns -.
     */
    private String gcCollectionsText() {
        if (!managementMetricsAvailable) return "-";
        long total = 0L;
        try {
            for (GarbageCollectorMXBean collector : GcCollectors.BEANS) {
                long count = collector.getCollectionCount();
                if (count > 0L) total += count;
            }
        } catch (LinkageError | SecurityException ex) {
            managementMetricsAvailable = false;
            return "-";
        }
        return String.valueOf(total);
    }

    /**
     * Cumulative collection time in ms over all collectors, undefined (-1) values skipped, and 0
     * once metrics are off. Static, and called from a field initialiser during construction.
     */
    private static long gcCollectionTimeMillis() {
        if (!managementMetricsAvailable) return 0L;
        long total = 0L;
        try {
            for (GarbageCollectorMXBean collector : GcCollectors.BEANS) {
                long time = collector.getCollectionTime();
                if (time > 0L) total += time;
            }
            return total;
        } catch (LinkageError | SecurityException ex) {
            managementMetricsAvailable = false;
            return 0L;
        }
    }

    /**
     * -1 signals unavailable, which formatMemory prints as n/a.
     */
    private static long nonHeapMemoryBytes() {
        if (!managementMetricsAvailable) return -1L;
        try {
            return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
        } catch (LinkageError | SecurityException ex) {
            managementMetricsAvailable = false;
            return -1L;
        }
    }

    /**
     * One line of heap used/allocated, max heap, non-heap use and GC count/time.
     */
    private String memoryProfilerText() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long total = runtime.totalMemory();
        long max = runtime.maxMemory();
        long nonHeap = nonHeapMemoryBytes();
        return "heap=" + formatMemory(used) + "/" + formatMemory(total)
                + " max=" + formatMemory(max)
                + " nonheap=" + formatMemory(nonHeap)
                + " gc=" + gcCollectionsText() + "/" + gcCollectionTimeMillis() + "ms";
    }

    /**
     * Whole megabytes, rounded half up: 1,572,864 bytes is 1.5 MB and prints as 2 MB. Negative
     * input prints n/a.
     */
    private String formatMemory(long bytes) {
        if (bytes < 0L) {
            return "n/a";
        }
        return String.format(Locale.ROOT, "%.0f MB", bytes / 1024.0 / 1024.0);
    }

    /**
     * Hit rectangles for handleMousePressed in fixed coordinates, not shifted by the x and y
     * passed to drawOverlay; while hidden they are empty, so contains is always false.
     */
    private Rectangle graphButtonBounds() {
        return overlayVisible ? new Rectangle(284, 26, 44, 24) : new Rectangle();
    }

    private Rectangle pageButtonBounds() {
        return overlayVisible ? new Rectangle(224, 26, 58, 24) : new Rectangle();
    }

    private Rectangle copyButtonBounds() {
        return overlayVisible ? new Rectangle(86, 26, 44, 24) : new Rectangle();
    }

    private Rectangle copyWorstButtonBounds() {
        return overlayVisible ? new Rectangle(180, 26, 42, 24) : new Rectangle();
    }

    private Rectangle resetWorstButtonBounds() {
        return overlayVisible ? new Rectangle(132, 26, 46, 24) : new Rectangle();
    }

    /**
     * Placed from the panel's right edge inside the raster and labelled with the current page
     * name.
     */
    private void drawPageButton(Graphics2D g2, int x, int y, int width, Color ui) {
        Rectangle button = new Rectangle(width - 110, y + 8, 58, 22);
        g2.setColor(new Color(0, 0, 0, 92));
        g2.fillRoundRect(button.x + 2, button.y + 2, button.width, button.height, 7, 7);
        g2.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 78));
        g2.fillRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        g2.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 210));
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        drawCenteredText(g2, PAGE_LABELS[pageIndex], button.y + 15, new Font("Arial", Font.BOLD, 10), new Color(236, 244, 250), button.x, button.width);
    }

    /**
     * Filled with the accent colour while the graph is shown and dark otherwise, with a stronger
     * border when on.
     */
    private void drawGraphButton(Graphics2D g2, int x, int y, int width, Color ui) {
        Rectangle button = new Rectangle(width - 50, y + 8, 44, 22);
        Color fill = graphVisible ? new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 78) : new Color(12, 16, 23, 214);
        g2.setColor(new Color(0, 0, 0, 92));
        g2.fillRoundRect(button.x + 2, button.y + 2, button.width, button.height, 7, 7);
        g2.setColor(fill);
        g2.fillRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        g2.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), graphVisible ? 220 : 150));
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        drawCenteredText(g2, "Graph", button.y + 15, new Font("Arial", Font.BOLD, 10), new Color(236, 244, 250), button.x, button.width);
    }

    private void drawCopyButton(Graphics2D g2, int x, int y, int width, Color ui) {
        Rectangle button = new Rectangle(width - 248, y + 8, 44, 22);
        g2.setColor(new Color(0, 0, 0, 92));
        g2.fillRoundRect(button.x + 2, button.y + 2, button.width, button.height, 7, 7);
        g2.setColor(new Color(12, 16, 23, 214));
        g2.fillRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        g2.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 150));
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        drawCenteredText(g2, "Copy", button.y + 15, new Font("Arial", Font.BOLD, 10), new Color(236, 244, 250), button.x, button.width);
    }

    /**
     * Uses a fixed gold border and text instead of the accent colour.
     */
    private void drawCopyWorstButton(Graphics2D g2, int x, int y, int width, Color ui) {
        Rectangle button = new Rectangle(width - 154, y + 8, 42, 22);
        g2.setColor(new Color(0, 0, 0, 92));
        g2.fillRoundRect(button.x + 2, button.y + 2, button.width, button.height, 7, 7);
        g2.setColor(new Color(12, 16, 23, 214));
        g2.fillRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        g2.setColor(new Color(247, 205, 92, 170));
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        drawCenteredText(g2, "Worst", button.y + 15, new Font("Arial", Font.BOLD, 9), new Color(247, 226, 142), button.x, button.width);
    }

    private void drawResetWorstButton(Graphics2D g2, int x, int y, int width, Color ui) {
        Rectangle button = new Rectangle(width - 202, y + 8, 46, 22);
        g2.setColor(new Color(0, 0, 0, 92));
        g2.fillRoundRect(button.x + 2, button.y + 2, button.width, button.height, 7, 7);
        g2.setColor(new Color(12, 16, 23, 214));
        g2.fillRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        g2.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 140));
        g2.setStroke(new BasicStroke(1.4f));
        g2.drawRoundRect(button.x, button.y, button.width, button.height, 7, 7);
        drawCenteredText(g2, "Reset", button.y + 15, new Font("Arial", Font.BOLD, 9), new Color(218, 230, 236), button.x, button.width);
    }

    /**
     * Graph title per page, using the same page numbers as PAGE_LABELS.
     */
    private String activeGraphTitle() {
        return switch (pageIndex) {
            case 1 -> "Enemy pressure, 5s buckets";
            case 2 -> "Render pressure, 5s buckets";
            case 3 -> "Event pressure, 5s buckets";
            case 4 -> "Flow pressure, 5s buckets";
            default -> "FPS / pressure, 5s buckets";
        };
    }

    /**
     * Overload chain: without a title the summary title is used, and without the flag the
     * background is drawn.
     */
    private void drawCacheGraph(Graphics2D g2, int x, int y, int width, int height, Color ui) {
        drawCacheGraph(g2, x, y, width, height, ui, "FPS / pressure, 5s buckets");
    }

    private void drawCacheGraph(Graphics2D g2, int x, int y, int width, int height, Color ui, String title) {
        drawCacheGraph(g2, x, y, width, height, ui, title, true);
    }

    /**
     * Draws the pressure graph: title, four lines of newest-bucket figures, a legend, then the
     * plot. Per bucket it draws a thin collision bar, a stacked cache bar and a red dot when
     * caches were fully cleared, with the FPS, paint, active-enemy and projectile lines on top. At
     * the 148-pixel height the pages use, the plot is 148 - 92 - 14 = 42 pixels high.
     */
    private void drawCacheGraph(Graphics2D g2, int x, int y, int width, int height, Color ui, String title, boolean drawBackground) {
        if (drawBackground) {
            g2.setColor(new Color(0, 0, 0, 92));
            g2.fillRoundRect(x + 2, y + 2, width, height, 7, 7);
            g2.setColor(new Color(7, 10, 15, 210));
            g2.fillRoundRect(x, y, width, height, 7, 7);
            g2.setColor(new Color(ui.getRed(), ui.getGreen(), ui.getBlue(), 110));
            g2.setStroke(new BasicStroke(1.3f));
            g2.drawRoundRect(x, y, width, height, 7, 7);
        }

        g2.setFont(new Font("Arial", Font.BOLD, 10));
        g2.setColor(new Color(247, 226, 142));
        g2.drawString(fitText(g2, title, width - 20), x + 10, y + 15);

        // Before any bucket exists, only a waiting message appears under the title.
        if (graphHistoryFilled == 0) {
            g2.setFont(BODY_FONT);
            g2.setColor(new Color(186, 199, 214));
            int textY = y + 52;
            g2.drawString("Collecting 5s aggregates...", x + 10, textY);
            return;
        }

        int leftPad = 28;
        int rightPad = 14;
        int topPad = 92;
        int bottomPad = 14;
        int plotLeft = x + leftPad;
        int plotTop = y + topPad;
        int plotWidth = width - leftPad - rightPad;
        int plotHeight = height - topPad - bottomPad;

        int count = graphHistoryFilled;
        int oldest = (graphHistoryIndex - count + graphFpsHistory.length) % graphFpsHistory.length;

        g2.setFont(new Font("Arial", Font.PLAIN, 9));

        g2.setColor(new Color(92, 105, 120, 96));
        for (int i = 0; i <= 3; i++) {
            int lineY = plotTop + (int) Math.round(plotHeight * i / 3.0);
            g2.drawLine(plotLeft, lineY, plotLeft + plotWidth, lineY);
        }

        // Scales start at 1 so an all-zero history never divides by zero and draws nothing.
        int maxCacheExceeded = 1;
        int maxCollisionPeak = 1;
        int maxActivePeak = 1;
        int maxProjectilePeak = 1;
        for (int i = 0; i < count; i++) {
            int historyIndex = (oldest + i) % graphCacheExceededHistory.length;
            maxCacheExceeded = Math.max(maxCacheExceeded, graphCacheExceededHistory[historyIndex]);
            maxCollisionPeak = Math.max(maxCollisionPeak, graphCollisionPeakHistory[historyIndex]);
            maxActivePeak = Math.max(maxActivePeak, graphActivePeakHistory[historyIndex]);
            maxProjectilePeak = Math.max(maxProjectilePeak, graphProjectilePeakHistory[historyIndex]);
        }

        // Bar width is plotWidth / (2 × count) limited to 3..14, so a 246-pixel plot with 18
        // buckets gives 6. count is never 0 here because of the early return above.
        int barWidth = Math.max(3, Math.min(14, count == 0 ? 8 : plotWidth / Math.max(1, count * 2)));
        for (int i = 0; i < count; i++) {
            int historyIndex = (oldest + i) % graphCacheExceededHistory.length;
            int cacheExceeded = graphCacheExceededHistory[historyIndex];
            // Buckets are spread evenly from the left edge to the right edge; a single bucket is
            // placed at the right edge.
            int cx = plotLeft + (count == 1 ? plotWidth : (int) Math.round((plotWidth * (double) i) / (count - 1)));
            int collisionHeight = (int) Math.round(plotHeight * (graphCollisionPeakHistory[historyIndex] / (double) maxCollisionPeak));
            if (collisionHeight > 0) {
                g2.setColor(new Color(184, 146, 255, 96));
                g2.fillRect(cx + barWidth / 2 + 2, plotTop + plotHeight - collisionHeight, Math.max(2, barWidth / 3), collisionHeight);
            }

            // Bars scale to the largest exceeded count in view, with a 2-pixel minimum so small
            // nonzero counts stay visible.
            int barHeight = cacheExceeded > 0 ? Math.max(2, (int) Math.round(plotHeight * (cacheExceeded / (double) maxCacheExceeded))) : 0;
            int stackY = plotTop + plotHeight;
            int usedHeight = 0;
            for (int segmentIndex = 0; segmentIndex < CACHE_GRAPH_SEGMENTS; segmentIndex++) {
                String name = graphCacheNames[historyIndex][segmentIndex];
                int segmentCount = graphCacheCounts[historyIndex][segmentIndex];
                if (name == null || name.isBlank() || segmentCount <= 0 || cacheExceeded <= 0) {
                    continue;
                }
                // Each named cache gets its share of the bar. With bar 42, total 10 and counts 6
                // and 3, the heights are round(25.2) = 25 and round(12.6) = 13, and the remaining
                // 4 pixels are filled grey for unnamed caches. The last position, or a segment
                // that would overflow, takes what is left, at least 2 pixels.
                int segmentHeight = Math.max(2, (int) Math.round(barHeight * (segmentCount / (double) cacheExceeded)));
                if (segmentIndex == CACHE_GRAPH_SEGMENTS - 1 || usedHeight + segmentHeight > barHeight) {
                    segmentHeight = Math.max(2, barHeight - usedHeight);
                }
                if (segmentHeight <= 0) {
                    continue;
                }
                g2.setColor(cacheSegmentColor(name, 174));
                g2.fillRect(cx - barWidth / 2, stackY - usedHeight - segmentHeight, barWidth, segmentHeight);
                usedHeight += segmentHeight;
            }
            if (cacheExceeded > 0 && usedHeight < barHeight) {
                g2.setColor(new Color(142, 151, 160, 118));
                g2.fillRect(cx - barWidth / 2, stackY - barHeight, barWidth, barHeight - usedHeight);
            } else if (cacheExceeded <= 0) {
                // A faint 2-pixel mark along the baseline shows buckets with no exceeded entries.
                g2.setColor(new Color(255, 161, 122, 42));
                g2.fillRoundRect(cx - barWidth / 2, plotTop + plotHeight - 2, barWidth, 2, 3, 3);
            }
            if (graphCacheClearHistory[historyIndex] > 0) {
                g2.setColor(new Color(255, 111, 118, 230));
                g2.fillOval(cx - 3, plotTop + plotHeight - barHeight - 8, 6, 6);
            }
        }

        g2.setColor(new Color(186, 199, 214));
        // Axis labels match the FPS line's scale of 60; the paint line uses 20 ms at full height,
        // so these numbers do not apply to it.
        g2.drawString("60", x + 8, plotTop + 4);
        g2.drawString("30", x + 8, plotTop + plotHeight / 2 + 4);
        g2.drawString("0", x + 13, plotTop + plotHeight + 4);

        // Lines are drawn after the bars so they sit on top. Paint time is scaled to 20 ms here,
        // whereas the tester graph uses 33.4 ms; active and projectile peaks use the history
        // maxima found above.
        drawHistoryLine(g2, oldest, count, plotLeft, plotTop, plotWidth, plotHeight, 60.0, graphFpsHistory, new Color(132, 231, 188, 230), true);
        drawHistoryLine(g2, oldest, count, plotLeft, plotTop, plotWidth, plotHeight, 20.0, graphPaintMsHistory, new Color(255, 161, 122, 210), false);
        drawIntHistoryLine(g2, oldest, count, plotLeft, plotTop, plotWidth, plotHeight, maxActivePeak, graphActivePeakHistory, new Color(111, 224, 255, 172));
        drawIntHistoryLine(g2, oldest, count, plotLeft, plotTop, plotWidth, plotHeight, maxProjectilePeak, graphProjectilePeakHistory, new Color(255, 111, 168, 166));
        int latestIndex = (graphHistoryIndex - 1 + graphFpsHistory.length) % graphFpsHistory.length;
        double latestFps = graphFpsHistory[latestIndex];
        double latestPaint = graphPaintMsHistory[latestIndex];
        double latestTick = graphTickMsHistory[latestIndex];
        int latestCollision = graphCollisionPeakHistory[latestIndex];
        int latestActive = graphActivePeakHistory[latestIndex];
        int latestVisible = graphVisibleEnemiesPeakHistory[latestIndex];
        int latestProjectile = graphProjectilePeakHistory[latestIndex];
        int latestSpark = graphSparkProjectilePeakHistory[latestIndex];
        int latestProjectileSpawn = graphProjectileSpawnHistory[latestIndex];
        int latestSparkSpawn = graphSparkProjectileSpawnHistory[latestIndex];
        int latestWallChecks = graphProjectileWallCheckHistory[latestIndex];
        int latestWallDeferrals = graphProjectileWallCheckDeferralHistory[latestIndex];
        int latestBeam = graphBeamPeakHistory[latestIndex];
        int latestArea = graphAreaEffectPeakHistory[latestIndex];
        int latestParticle = graphTransientParticlePeakHistory[latestIndex];
        int latestDirectorSpawn = graphDirectorSpawnHistory[latestIndex];
        int latestDirectorDeferral = graphDirectorDeferralHistory[latestIndex];
        int latestClutterBudget = graphClutterSpawnBudgetHistory[latestIndex];
        int latestCacheExceeded = graphCacheExceededHistory[latestIndex];
        int latestCacheClear = graphCacheClearHistory[latestIndex];
        g2.setFont(new Font("Arial", Font.BOLD, 10));
        g2.setColor(new Color(236, 244, 250));
        // The text rows show the newest bucket only, one behind graphHistoryIndex.
        g2.drawString(String.format(Locale.ROOT,
                "Latest: FPS %.1f paint %.1f tick %.2f",
                latestFps,
                latestPaint,
                latestTick), x + 10, y + 29);
        g2.drawString(String.format(Locale.ROOT,
                "coll %d active %d vis %d cache %d/%d",
                latestCollision,
                latestActive,
                latestVisible,
                latestCacheExceeded,
                latestCacheClear), x + 10, y + 42);
        g2.drawString(String.format(Locale.ROOT,
                "proj %d/s%d n%d/%d w%d d%d",
                latestProjectile,
                latestSpark,
                latestProjectileSpawn,
                latestSparkSpawn,
                latestWallChecks,
                latestWallDeferrals), x + 10, y + 55);
        g2.drawString(String.format(Locale.ROOT,
                "beam %d area %d part %d dir %d/%d",
                latestBeam,
                latestArea,
                latestParticle,
                latestDirectorSpawn,
                latestDirectorDeferral), x + 10, y + 68);
        g2.setColor(new Color(255, 161, 122));
        // Largest exceeded count in view, which is what a full-height cache bar stands for.
        g2.drawString("Cache max " + maxCacheExceeded, x + width - 78, plotTop + plotHeight + 4);
        drawGraphLegend(g2, x + 10, y + 80, width - 20, latestIndex);
    }

    /**
     * Connects the buckets from oldest to newest, each value divided by maxValue and clamped to
     * 0..1, so values above maxValue sit at the top. Dots are drawn only when drawPoints is set,
     * which also selects the thicker stroke.
     */
    private void drawHistoryLine(Graphics2D g2, int oldest, int count, int plotLeft, int plotTop,
                                 int plotWidth, int plotHeight, double maxValue, double[] values,
                                 Color color, boolean drawPoints) {
        int lastX = -1;
        int lastY = -1;
        g2.setStroke(new BasicStroke(drawPoints ? 2.2f : 1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < count; i++) {
            double value = values[(oldest + i) % values.length];
            double ratio = clamp(value / maxValue, 0.0, 1.0);
            int px = plotLeft + (count == 1 ? plotWidth : (int) Math.round((plotWidth * (double) i) / (count - 1)));
            int py = plotTop + plotHeight - (int) Math.round(plotHeight * ratio);
            if (lastX >= 0) {
                g2.setColor(color);
                g2.drawLine(lastX, lastY, px, py);
            }
            if (drawPoints) {
                g2.setColor(new Color(236, 244, 250, 230));
                g2.fillOval(px - 3, py - 3, 6, 6);
            }
            lastX = px;
            lastY = py;
        }
    }

    /**
     * Integer variant without dots; a maxValue below 1 is treated as 1.
     */
    private void drawIntHistoryLine(Graphics2D g2, int oldest, int count, int plotLeft, int plotTop,
                                    int plotWidth, int plotHeight, int maxValue, int[] values,
                                    Color color) {
        int lastX = -1;
        int lastY = -1;
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < count; i++) {
            int value = values[(oldest + i) % values.length];
            double ratio = clamp(value / (double) Math.max(1, maxValue), 0.0, 1.0);
            int px = plotLeft + (count == 1 ? plotWidth : (int) Math.round((plotWidth * (double) i) / (count - 1)));
            int py = plotTop + plotHeight - (int) Math.round(plotHeight * ratio);
            if (lastX >= 0) {
                g2.setColor(color);
                g2.drawLine(lastX, lastY, px, py);
            }
            lastX = px;
            lastY = py;
        }
    }

    /**
     * Shows - when there is nothing to report for the last second, otherwise the compacted name
     * and count.
     */
    private String cacheTopText() {
        if (cacheEntriesExceeded <= 0 || cacheTopName == null || cacheTopName.isBlank()) {
            return "-";
        }
        return compactCacheName(cacheTopName) + " " + cacheTopCount;
    }

    /**
     * Hot cache as hits/calls then m and misses, for example Tile 80/100 m20.
     */
    private String cacheActivityText() {
        if (cacheActivityCalls <= 0 || cacheActivityName == null || cacheActivityName.isBlank()) {
            return "-";
        }
        return compactCacheName(cacheActivityName)
                + " " + cacheActivityHits + "/" + cacheActivityCalls
                + " m" + cacheActivityMisses;
    }

    /**
     * Missing cache as misses/calls then h and hits, for example Font 30/40 h10.
     */
    private String cacheMissText() {
        if (cacheMissMisses <= 0 || cacheMissName == null || cacheMissName.isBlank()) {
            return "-";
        }
        return compactCacheName(cacheMissName)
                + " " + cacheMissMisses + "/" + cacheMissCalls
                + " h" + cacheMissHits;
    }

    /**
     * Joins the hot and miss cache figures with colons.
     */
    private String cacheActivitySummaryKey() {
        return compactCacheName(cacheActivityName) + ":" + cacheActivityCalls + ":" + cacheActivityHits + ":"
                + cacheActivityMisses + ":"
                + compactCacheName(cacheMissName) + ":" + cacheMissCalls + ":" + cacheMissHits + ":" + cacheMissMisses;
    }

    /**
     * Mixes live and bucketed numbers: live projectile and spark counts come from the context,
     * while spawns and wall checks come from the newest 5-second bucket, 0 before one exists.
     * Output looks like 12/s3 n40/10 w200 d5.
     */
    private String projectileLiveText(Context context) {
        int latestIndex = (graphHistoryIndex - 1 + graphFpsHistory.length) % graphFpsHistory.length;
        int projectileSpawns = graphHistoryFilled == 0 ? 0 : graphProjectileSpawnHistory[latestIndex];
        int sparkSpawns = graphHistoryFilled == 0 ? 0 : graphSparkProjectileSpawnHistory[latestIndex];
        int wallChecks = graphHistoryFilled == 0 ? 0 : graphProjectileWallCheckHistory[latestIndex];
        int wallDeferrals = graphHistoryFilled == 0 ? 0 : graphProjectileWallCheckDeferralHistory[latestIndex];
        return String.format(Locale.ROOT,
                "%d/s%d n%d/%d w%d d%d",
                context.projectileCount(),
                context.sparkProjectileCount(),
                projectileSpawns,
                sparkSpawns,
                wallChecks,
                wallDeferrals);
    }

    /**
     * Picks the stored bucket with the lowest average FPS, the earliest on ties, and reports its
     * collision peak, the four draw peaks and GC milliseconds.
     */
    private String worstPressureText() {
        if (graphHistoryFilled == 0) {
            return "collecting";
        }
        int oldest = (graphHistoryIndex - graphHistoryFilled + graphFpsHistory.length) % graphFpsHistory.length;
        int worstIndex = oldest;
        for (int i = 1; i < graphHistoryFilled; i++) {
            int index = (oldest + i) % graphFpsHistory.length;
            if (graphFpsHistory[index] < graphFpsHistory[worstIndex]) {
                worstIndex = index;
            }
        }
        return String.format(Locale.ROOT,
                "%.1f fps c%d d%d/%d/%d/%d gc%dms",
                graphFpsHistory[worstIndex],
                graphCollisionPeakHistory[worstIndex],
                graphEnemyDrawPeakHistory[worstIndex],
                graphEnemyOverlayDrawPeakHistory[worstIndex],
                graphTelegraphDrawPeakHistory[worstIndex],
                graphTransientDrawPeakHistory[worstIndex],
                graphGcTimeMsHistory[worstIndex]);
    }

    /**
     * Fixed series entries come first, then the newest bucket's cache names until the width runs
     * out. A fixed entry that does not fit is skipped and later ones are still tried, while the
     * cache loop stops at the first name that does not fit.
     */
    private void drawGraphLegend(Graphics2D g2, int x, int y, int width, int latestIndex) {
        int cursorX = x;
        g2.setFont(new Font("Arial", Font.BOLD, 9));
        cursorX = drawLegendEntry(g2, cursorX, x + width, y, new Color(132, 231, 188, 230), "FPS");
        cursorX = drawLegendEntry(g2, cursorX, x + width, y, new Color(255, 161, 122, 210), "Paint");
        cursorX = drawLegendEntry(g2, cursorX, x + width, y, new Color(184, 146, 255, 160), "Coll");
        cursorX = drawLegendEntry(g2, cursorX, x + width, y, new Color(111, 224, 255, 172), "Active");
        cursorX = drawLegendEntry(g2, cursorX, x + width, y, new Color(255, 111, 168, 166), "Proj");
        for (int i = 0; i < CACHE_GRAPH_SEGMENTS; i++) {
            String name = graphCacheNames[latestIndex][i];
            int segmentCount = graphCacheCounts[latestIndex][i];
            if (name == null || name.isBlank() || segmentCount <= 0) {
                continue;
            }
            String label = compactCacheName(name) + " " + segmentCount;
            // Cache labels are capped at 72 pixels including the 18-pixel swatch allowance and
            // shortened with fitText to match.
            int labelWidth = Math.min(72, g2.getFontMetrics().stringWidth(label) + 18);
            if (cursorX + labelWidth > x + width) {
                break;
            }
            g2.setColor(cacheSegmentColor(name, 210));
            g2.fillRoundRect(cursorX, y - 8, 9, 9, 3, 3);
            g2.setColor(new Color(215, 226, 238));
            g2.drawString(fitText(g2, label, labelWidth - 15), cursorX + 13, y);
            cursorX += labelWidth + 8;
        }
    }

    /**
     * Returns the x for the next entry: unchanged when this one was skipped, otherwise past it
     * plus an 8-pixel gap.
     */
    private int drawLegendEntry(Graphics2D g2, int x, int maxX, int y, Color color, String label) {
        int labelWidth = g2.getFontMetrics().stringWidth(label) + 18;
        if (x + labelWidth > maxX) {
            return x;
        }
        g2.setColor(color);
        g2.fillRoundRect(x, y - 8, 9, 9, 3, 3);
        g2.setColor(new Color(215, 226, 238));
        g2.drawString(label, x + 13, y);
        return x + labelWidth + 8;
    }

    /**
     * One of six colours is picked by the name's hash, so a cache has the same colour in every bar
     * and in the legend; floorMod keeps negative hash codes in range.
     */
    private Color cacheSegmentColor(String name, int alpha) {
        Color[] colors = {
                new Color(255, 161, 122, alpha),
                new Color(247, 205, 92, alpha),
                new Color(132, 231, 188, alpha),
                new Color(111, 224, 255, alpha),
                new Color(184, 146, 255, alpha),
                new Color(255, 111, 118, alpha)
        };
        return colors[Math.floorMod(name == null ? 0 : name.hashCode(), colors.length)];
    }

    /**
     * Removes SpriteCache, then Frames, then Cache, and cuts names longer than 18 characters to 17
     * plus a dot, so EnemySpriteCache becomes Enemy. The order matters: stripping Cache first
     * would leave Sprite behind.
     */
    private String compactCacheName(String name) {
        String compact = name.replace("SpriteCache", "")
                .replace("Frames", "")
                .replace("Cache", "");
        return compact.length() <= 18 ? compact : compact.substring(0, 17) + ".";
    }

    /**
     * Drops one character at a time from the end until the rest plus ... fits; if nothing fits,
     * ... alone is returned even when wider than maxWidth. Null text draws nothing.
     */
    private String fitText(Graphics2D g2, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        FontMetrics metrics = g2.getFontMetrics();
        if (metrics.stringWidth(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int end = text.length();
        while (end > 0 && metrics.stringWidth(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return end <= 0 ? suffix : text.substring(0, end) + suffix;
    }

    /**
     * Centres the text horizontally in the given span using the font set here; y is the baseline.
     */
    private void drawCenteredText(Graphics2D g2, String text, int y, Font font, Color color, int x, int width) {
        g2.setFont(font);
        FontMetrics metrics = g2.getFontMetrics();
        g2.setColor(color);
        g2.drawString(text, x + (width - metrics.stringWidth(text)) / 2, y);
    }

    /**
     * Exponential moving average with weight 0.1 for the new value. A current value of 0 or less
     * counts as no data and is replaced by the sample, so a series that really averaged 0 re-seeds
     * on the next sample.
     */
    private double smoothValue(double current, double next) {
        return current <= 0.0 ? next : (current * 0.9) + (next * 0.1);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Includes alpha, so a change in accent transparency also invalidates the cached rasters.
     */
    private String colorKey(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
    }
}
