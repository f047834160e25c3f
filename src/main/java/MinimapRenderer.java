/*
 * Draws the minimap HUD panel in layers, back to front. First come a cached panel image
 * (background, frame, title, depth badge) and a cached summary strip of tags below the map. Then
 * the tile layout, drawn by MinimapLayoutRenderer, and a cached image of world objects. Last come
 * enemy pips, party peers and the player dot, which are redrawn every frame. Each cache is a
 * translucent image sized in device pixels. It is rebuilt only when its size changes or when a
 * 64-bit key, mixed from the inputs that shape it plus the device scale, changes. All game data
 * and some drawing helpers come through Source.
 */
import dev.branolio.render.DeviceRasterCopy;
import dev.branolio.render.VisualPresentationSettings;
import dev.branolio.simulation.PlayerId;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Renders the frozen/cacheable minimap panel and reveal layout through the
 * shared map renderer, while keeping enemy pips and the player dot outside
 * the static map layer.
 */
final class MinimapRenderer {
    /**
     * Everything the renderer reads: map geometry and tile grids, object lists, player and station
     * positions, revision counters used in cache keys, and drawing helpers it delegates to.
     */
    interface Source {
        int screenWidth();
        Rectangle bounds();
        int worldWidth();
        int worldHeight();
        int mapCols();
        int mapRows();
        int mapDepth();
        MapBiome mapBiome();
        boolean inEchoNexus();
        boolean isMapComplete();
        boolean isBossDepth();
        boolean[][] exploredTiles();
        boolean[][] blockedTiles();
        int[][] tileVariant();
        List<MapClutter> mapClutters();
        List<MapTessera> mapTesserae();
        List<ChromaticNode> chromaticNodes();
        List<RecipePrism> recipePrisms();
        List<ColorTrial> colorTrials();
        List<WorldPortal> worldPortals();
        int enemyCount();
        List<MinimapEnemyMemoryService.Pip> enemyPips();
        long enemyPipRevision();
        List<GearDrop> gearDrops();
        boolean highlightGearDrop(GearDrop drop);
        /**
         * Falls back to white when the drop or its item is null; otherwise uses the item's rarity
         * color.
         */
        default Color gearDropPipColor(GearDrop drop) {
            return drop != null && drop.item != null ? drop.item.rarity.color : Color.WHITE;
        }
        List<MapDrop> mapDrops();
        double playerX();
        double playerY();
        /** Party peers, drawn as colored shapes. */
        default List<PlayerRuntimeState> partyPlayers() { return List.of(); }
        double nexusPortalStationX();
        double nexusPortalStationY();
        double nexusCraftingX();
        double nexusCraftingY();
        double nexusStashX();
        double nexusStashY();
        double echoArchiveX();
        double echoArchiveY();
        Color uiAccentColor();
        long activeMapModsRevision();
        long activeMapItemRevision();
        /**
         * Drawing helpers the renderer calls but does not implement; the polygon helper backs
         * every octagon, pentagon and diamond pip.
         */
        void drawPanelFrozenTexture(Graphics2D g, Rectangle rect, Color accent, boolean frozen);
        void drawCenteredText(Graphics2D g, String text, int y, Font font, Color color, int x, int width);
        void drawActiveMapModTagsCompact(Graphics2D g, int x, int y, int width);
        Shape regularPolygonShape(int sides, double centerX, double centerY, int radiusX, int radiusY, double rotation, int skipIndex);
        boolean isWorldPointExplored(double x, double y);
    }

    /**
     * Owns the tile layer and its own cache; invalidate and invalidateLayout both reset it.
     */
    private final MinimapLayoutRenderer layoutRenderer = new MinimapLayoutRenderer();
    /**
     * Panel image in device pixels, reused between rebuilds while its size holds.
     */
    private BufferedImage panelCache;
    private BufferedImage summaryCache;
    /**
     * Long.MIN_VALUE marks a key as unset; the image is also null then, so the first draw rebuilds
     * regardless of the key.
     */
    private long summaryKey = Long.MIN_VALUE;
    private long panelCacheKey = Long.MIN_VALUE;
    private BufferedImage dynamicCache;
    private long dynamicCacheKey = Long.MIN_VALUE;
    /**
     * Rebuild counters reported by profilerText; the summary cache has no counter.
     */
    private long panelBuilds;
    private long dynamicBuilds;

    /**
     * Flushes every cached image to release its raster and resets all keys, so the next draw
     * reallocates and redraws every layer.
     */
    void invalidate() {
        layoutRenderer.invalidate();
        if (panelCache != null) panelCache.flush();
        if (dynamicCache != null) dynamicCache.flush();
        if (summaryCache != null) summaryCache.flush();
        summaryCache = null;
        summaryKey = Long.MIN_VALUE;
        panelCache = null;
        panelCacheKey = Long.MIN_VALUE;
        dynamicCache = null;
        dynamicCacheKey = Long.MIN_VALUE;
    }

    /**
     * Lighter reset: the layout renderer and the object layer are rebuilt on the next draw, while
     * the panel and summary images and the object image buffer are kept.
     */
    void invalidateLayout() {
        layoutRenderer.invalidate();
        dynamicCacheKey = Long.MIN_VALUE;
    }

    /**
     * The call order is the stacking order: panel first, then tiles, objects, enemies, peers, and
     * the local player on top.
     */
    void draw(Graphics2D g, Source ctx) {
        Rectangle bounds = ctx.bounds();
        int panelW = bounds.width;
        int panelH = bounds.height;
        int panelX = bounds.x;
        int panelY = bounds.y;
        // Map area is inset 12 px at each side, starts 28 px down to leave room for the title row,
        // and is a fixed 218 px tall. For bounds (10,20,300,400) it is (22,48,276,218), and the
        // summary starts at 48+218+14 = 280 with height 20+400-280 = 140.
        int x = panelX + 12;
        int y = panelY + 28;
        int w = panelW - 24;
        int h = 218;
        drawPanelCached(g, ctx, new Rectangle(panelX, panelY, panelW, panelH), new Rectangle(x, y, w, h));
        double zoom = VisualPresentationSettings.minimapZoom();
        layoutRenderer.draw(g, x, y, w, h, ctx.exploredTiles(), ctx.blockedTiles(), ctx.tileVariant(),
                ctx.mapCols(), ctx.mapRows(), ctx.mapBiome(), zoom);
        drawDynamicCached(g, ctx, x, y, w, h);
        drawEnemyPips(g, ctx, x, y, w, h);
        drawPartyPlayers(g, ctx, x, y, w, h);
        drawPlayer(g, ctx, x, y, w, h);
    }

    /**
     * Builds or reuses the panel image, copies it to the screen, then always passes the panel key
     * on to the summary cache.
     */
    private void drawPanelCached(Graphics2D g, Source ctx, Rectangle panel, Rectangle mapRect) {
        double sx = DeviceRasterCopy.scaleX(g);
        double sy = DeviceRasterCopy.scaleY(g);
        // Image size follows the device scale: a 300 px wide panel at scale 1.5 needs ceil(450) =
        // 450 device pixels.
        int imageW = (int) Math.ceil(panel.width * sx);
        int imageH = (int) Math.ceil(panel.height * sy);
        // The scale's bit patterns are mixed into the key, so a scale change forces a redraw even
        // when the rounded pixel size comes out the same.
        long key = mix(mix(panelCacheKey(ctx, panel, mapRect), Double.doubleToLongBits(sx)), Double.doubleToLongBits(sy));
        boolean stale = panelCache == null
                || panelCache.getWidth() != imageW
                || panelCache.getHeight() != imageH
                || panelCacheKey != key;
        if (stale) {
            // A new image is allocated only when the size differs; a key change alone reuses the
            // existing image after clearing it.
            if (panelCache == null || panelCache.getWidth() != imageW || panelCache.getHeight() != imageH) {
                if (panelCache != null) panelCache.flush();
                panelCache = RenderImageFactory.softwareTranslucent(imageW, imageH);
            }
            Graphics2D cg = panelCache.createGraphics();
            // The Clear composite wipes earlier content to full transparency; SrcOver is then
            // restored for normal painting.
            cg.setComposite(AlphaComposite.Clear);
            cg.fillRect(0, 0, panelCache.getWidth(), panelCache.getHeight());
            cg.setComposite(AlphaComposite.SrcOver);
            // Scaling first, then translating by the panel origin, lets drawPanelUncached use
            // screen coordinates while its output lands at the image origin.
            cg.scale(sx, sy);
            cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            cg.translate(-panel.x, -panel.y);
            cg.setClip(panel.x, panel.y, panel.width, panel.height);
            drawPanelUncached(cg, ctx, panel, mapRect);
            cg.dispose();
            panelCacheKey = key;
            panelBuilds++;
        }
        DeviceRasterCopy.draw(g, panelCache, panel.x, panel.y);
        drawSummaryCached(g, ctx, panel, mapRect, key);
    }

    /**
     * The summary strip runs from 14 px below the map to the panel's bottom, clamped to at least 1
     * px so the image height stays positive.
     */
    private void drawSummaryCached(Graphics2D g, Source ctx, Rectangle panel, Rectangle mapRect, long panelKey) {
        int summaryY = mapRect.y + mapRect.height + 14;
        int summaryH = Math.max(1, panel.y + panel.height - summaryY);
        double sx = DeviceRasterCopy.scaleX(g);
        double sy = DeviceRasterCopy.scaleY(g);
        int imageW = (int) Math.ceil(panel.width * sx);
        int imageH = (int) Math.ceil(summaryH * sy);
        // Besides the panel key, the strip depends on the monster count, target count, map-mod and
        // map-item revisions and the boss-depth flag; any change among them redraws it.
        long key = mix(mix(mix(mix(mix(panelKey, ctx.enemyCount()), destinationCount(ctx)),
                ctx.activeMapModsRevision()), ctx.activeMapItemRevision()), ctx.isBossDepth() ? 1L : 0L);
        boolean stale = summaryCache == null
                || summaryCache.getWidth() != imageW
                || summaryCache.getHeight() != imageH
                || summaryKey != key;
        if (stale) {
            if (summaryCache == null || summaryCache.getWidth() != imageW || summaryCache.getHeight() != imageH) {
                if (summaryCache != null) summaryCache.flush();
                summaryCache = RenderImageFactory.softwareTranslucent(imageW, imageH);
            }
            Graphics2D cg = summaryCache.createGraphics();
            // The finally block disposes the image's graphics even when drawing throws.
            try {
                cg.setComposite(AlphaComposite.Clear);
                cg.fillRect(0, 0, imageW, imageH);
                cg.setComposite(AlphaComposite.SrcOver);
                cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                cg.scale(sx, sy);
                cg.translate(-panel.x, -summaryY);
                drawSummary(cg, ctx, panel.x + 12, summaryY, panel.width - 24);
            } finally {
                cg.dispose();
            }
            summaryKey = key;
        }
        DeviceRasterCopy.draw(g, summaryCache, panel.x, summaryY);
    }

    /**
     * Only inputs that change the panel's look enter this key: both rectangles, the
     * presentation-settings version, accent color, nexus state, depth and completion.
     */
    private long panelCacheKey(Source ctx, Rectangle panel, Rectangle mapRect) {
        // Fixed starting value for the mix chain.
        long value = 5569068491006365253L;
        value = mix(value, rectSignature(panel));
        value = mix(value, rectSignature(mapRect));
        value = mix(value, VisualPresentationSettings.version());
        value = mix(value, ctx.uiAccentColor().getRGB());
        value = mix(value, ctx.inEchoNexus() ? 1L : 0L);
        value = mix(value, ctx.mapDepth());
        value = mix(value, ctx.isMapComplete() ? 1L : 0L);
        return value;
    }

    /**
     * Paints into the cache graphics in screen coordinates; the map rectangle gets a dark fill and
     * grey border beneath the tile layer drawn later.
     */
    private void drawPanelUncached(Graphics2D g, Source ctx, Rectangle panel, Rectangle mapRect) {
        Color accent = MapCompletionHudStyle.accent(ctx.isMapComplete(), ctx.inEchoNexus(), ctx.uiAccentColor());
        // The background comes from MapCompletionHudStyle, given completion and nexus state and
        // the dark translucent color as its base argument.
        g.setColor(MapCompletionHudStyle.panelBackground(ctx.isMapComplete(), ctx.inEchoNexus(), new Color(5, 8, 13, 220)));
        g.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 8, 8);
        ctx.drawPanelFrozenTexture(g, panel, accent, true);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 150));
        g.setStroke(new BasicStroke(2f));
        g.drawRoundRect(panel.x, panel.y, panel.width, panel.height, 8, 8);
        g.setColor(new Color(20, 26, 34));
        g.fillRect(mapRect.x, mapRect.y, mapRect.width, mapRect.height);
        g.setColor(new Color(70, 82, 96));
        g.drawRect(mapRect.x, mapRect.y, mapRect.width, mapRect.height);
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.setColor(Color.WHITE);
        g.drawString(Text.t("hud.minimap"), panel.x + 12, panel.y + 18);
        drawDepthIndicator(g, ctx, panel, accent);
    }

    /**
     * Badge text is the nexus label in the nexus, otherwise "D" plus the depth, clamped to at
     * least 1.
     */
    private void drawDepthIndicator(Graphics2D g, Source ctx, Rectangle panel, Color accent) {
        String label = ctx.inEchoNexus() ? Text.t("hud.nexus") : "D" + Math.max(1, ctx.mapDepth());
        Font oldFont = g.getFont();
        Stroke oldStroke = g.getStroke();
        g.setFont(new Font("Arial", Font.BOLD, 11));
        FontMetrics fm = g.getFontMetrics();
        // The badge is at least 42 px wide and right-aligned 10 px inside the panel. A label 14 px
        // wide gives max(42, 30) = 42.
        int width = Math.max(42, fm.stringWidth(label) + 16);
        int height = 18;
        int x = panel.x + panel.width - width - 10;
        int y = panel.y + 5;
        g.setColor(new Color(5, 8, 13, 225));
        g.fillRoundRect(x, y, width, height, 6, 6);
        g.setStroke(new BasicStroke(1.5f));
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 190));
        g.drawRoundRect(x, y, width, height, 6, 6);
        g.setColor(new Color(235, 241, 248));
        g.drawString(label, x + (width - fm.stringWidth(label)) / 2, y + 13);
        // Font and stroke are restored because the caller goes on painting with the same graphics.
        g.setStroke(oldStroke);
        g.setFont(oldFont);
    }

    /**
     * Draws world objects into an image covering only the map rectangle, in local coordinates from
     * (0,0). The result is then copied to (x,y).
     */
    private void drawDynamicCached(Graphics2D g, Source ctx, int x, int y, int w, int h) {
        double sx = DeviceRasterCopy.scaleX(g);
        double sy = DeviceRasterCopy.scaleY(g);
        int imageW = (int) Math.ceil(w * sx);
        int imageH = (int) Math.ceil(h * sy);
        // Uses the same scale mixing as the panel key.
        long key = mix(mix(dynamicCacheKey(ctx, w, h), Double.doubleToLongBits(sx)), Double.doubleToLongBits(sy));
        boolean stale = dynamicCache == null
                || dynamicCache.getWidth() != imageW
                || dynamicCache.getHeight() != imageH
                || dynamicCacheKey != key;
        if (stale) {
            if (dynamicCache == null || dynamicCache.getWidth() != imageW || dynamicCache.getHeight() != imageH) {
                if (dynamicCache != null) dynamicCache.flush();
                dynamicCache = RenderImageFactory.softwareTranslucent(imageW, imageH);
            }
            Graphics2D cg = dynamicCache.createGraphics();
            cg.setComposite(AlphaComposite.Clear);
            cg.fillRect(0, 0, dynamicCache.getWidth(), dynamicCache.getHeight());
            cg.setComposite(AlphaComposite.SrcOver);
            cg.scale(sx, sy);
            cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The clip keeps zoomed-out objects inside the map area; the zoom then scales about
            // the area's center.
            cg.setClip(0, 0, w, h);
            applyZoom(cg, w, h);
            drawObjects(cg, ctx, 0, 0, w, h);
            cg.setColor(new Color(70, 82, 96));
            // The border is drawn after the zoom transform, so it shares that transform and the
            // clip.
            cg.drawRect(0, 0, w, h);
            cg.dispose();
            dynamicCacheKey = key;
            dynamicBuilds++;
        }
        DeviceRasterCopy.draw(g, dynamicCache, x, y);
    }

    /**
     * Enemy pips are drawn every frame, not cached. A copy of the graphics keeps the translation,
     * clip and zoom from leaking to later layers.
     */
    private void drawEnemyPips(Graphics2D g, Source ctx, int x, int y, int w, int h) {
        Graphics2D ig = (Graphics2D) g.create();
        ig.translate(x, y);
        ig.setClip(0, 0, w, h);
        applyZoom(ig, w, h);
        for (MinimapEnemyMemoryService.Pip pip : ctx.enemyPips()) {
            // World coordinates are mapped to the map area as a fraction of world size times the
            // area size, then truncated to whole pixels.
            int mx = (int) (pip.x() / ctx.worldWidth() * w);
            int my = (int) (pip.y() / ctx.worldHeight() * h);
            int base = pip.elite() ? 6 : 4;
            int size = scaledPip(base);
            Color fill = pip.elite() ? new Color(255, 142, 116) : new Color(231, 80, 72);
            // Currently visible enemies get a filled dot. Remembered ones get a hollow ring 2 px
            // wider at alpha 150: a normal enemy at scale 1 is a 4 px dot, or a 6 px ring.
            if (pip.visible()) {
                ig.setColor(fill);
                ig.fillOval(mx - size / 2, my - size / 2, size, size);
            } else {
                int memorySize = size + 2;
                ig.setColor(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 150));
                ig.setStroke(new BasicStroke(1.2f));
                ig.drawOval(mx - memorySize / 2, my - memorySize / 2, memorySize, memorySize);
            }
        }
        ig.dispose();
    }

    /**
     * Shows how often each cache was rebuilt, followed by the layout renderer's own figures.
     */
    String profilerText() {
        return "minimap panel=" + panelBuilds + " dynamic=" + dynamicBuilds + " " + layoutRenderer.profilerText();
    }

    /**
     * Only list sizes enter this key, so the object layer rebuilds when an object is added or
     * removed. Chromatic nodes are the exception: their state is folded in through
     * chromaticNodeStateKey.
     */
    private long dynamicCacheKey(Source ctx, int w, int h) {
        long value = 5569068490806611521L;
        value = mix(value, w);
        value = mix(value, h);
        value = mix(value, ctx.worldWidth());
        value = mix(value, ctx.worldHeight());
        value = mix(value, ctx.gearDrops().size());
        value = mix(value, ctx.mapDrops().size());
        value = mix(value, ctx.mapClutters().size());
        value = mix(value, ctx.mapTesserae().size());
        value = mix(value, ctx.recipePrisms().size());
        value = mix(value, ctx.colorTrials().size());
        value = mix(value, ctx.worldPortals().size());
        value = mix(value, chromaticNodeStateKey(ctx.chromaticNodes()));
        value = mix(value, ctx.inEchoNexus() ? 1L : 0L);
        value = mix(value, VisualPresentationSettings.version());
        return value;
    }

    /**
     * Draws each object kind in turn, skipping any whose world point is not explored. Later kinds
     * paint over earlier ones, and the Nexus stations come last.
     */
    private void drawObjects(Graphics2D g, Source ctx, int x, int y, int w, int h) {
        Graphics2D og = (Graphics2D) g.create();
        og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (MapClutter clutter : ctx.mapClutters()) {
            if (!ctx.isWorldPointExplored(clutter.x, clutter.y)) continue;
            // Example: world width 2000, clutter at x 500 and map width 276 give 500/2000*276 = 69
            // px from the left edge.
            int mx = x + (int) (clutter.x / ctx.worldWidth() * w);
            int my = y + (int) (clutter.y / ctx.worldHeight() * h);
            int outer = scaledPip(8);
            int inner = scaledPip(5);
            // Mosaic-cache clutter uses cyan and cream; other clutter uses greens. An 8 px
            // translucent square holds a 5 px brighter core.
            og.setColor(clutter.mosaicCache ? new Color(111, 224, 255, 105) : new Color(106, 214, 143, 82));
            og.fillRect(mx - outer / 2, my - outer / 2, outer, outer);
            og.setColor(clutter.mosaicCache ? new Color(255, 248, 220, 232) : new Color(185, 250, 195, 225));
            og.fillRect(mx - inner / 2, my - inner / 2, inner, inner);
            og.setColor(new Color(6, 12, 10, 175));
            og.drawRect(mx - outer / 2, my - outer / 2, outer, outer);
        }
        for (MapTessera tessera : ctx.mapTesserae()) {
            // Activated tesserae are hidden; pending ones show as an octagon turned by pi/8,
            // inside a larger gold glow octagon.
            if (tessera.activated || !ctx.isWorldPointExplored(tessera.x, tessera.y)) continue;
            int mx = x + (int) (tessera.x / ctx.worldWidth() * w);
            int my = y + (int) (tessera.y / ctx.worldHeight() * h);
            int rx = scaledPip(16);
            int glow = scaledPip(20);
            Shape jewel = ctx.regularPolygonShape(8, mx, my, rx, rx, Math.PI / 8.0, 0);
            og.setColor(new Color(247, 205, 92, 90));
            og.fill(ctx.regularPolygonShape(8, mx, my, glow, glow, Math.PI / 8.0, 0));
            og.setColor(new Color(111, 224, 255, 225));
            og.fill(jewel);
            og.setColor(new Color(255, 248, 220, 235));
            og.draw(jewel);
        }
        for (ChromaticNode node : ctx.chromaticNodes()) {
            // Null nodes are skipped here and in the state key.
            if (node == null || !ctx.isWorldPointExplored(node.x, node.y)) continue;
            drawChromaticNodePip(og, node, x + (int) (node.x / ctx.worldWidth() * w), y + (int) (node.y / ctx.worldHeight() * h));
        }
        for (RecipePrism prism : ctx.recipePrisms()) {
            if (!ctx.isWorldPointExplored(prism.x, prism.y)) continue;
            int mx = x + (int) (prism.x / ctx.worldWidth() * w);
            int my = y + (int) (prism.y / ctx.worldHeight() * h);
            int radius = scaledPip(12);
            int glow = scaledPip(16);
            // Prisms are pentagons turned by -pi/2. The 1.5 px stroke set here, like the stroke
            // set in drawChromaticNodePip, stays on og for every outline drawn after it in this
            // method.
            Shape gem = ctx.regularPolygonShape(5, mx, my, radius, radius, -Math.PI / 2.0, 0);
            og.setColor(new Color(111, 224, 255, 105));
            og.fill(ctx.regularPolygonShape(5, mx, my, glow, glow, -Math.PI / 2.0, 0));
            og.setColor(new Color(111, 224, 255, 238));
            og.fill(gem);
            og.setColor(new Color(235, 247, 255, 230));
            og.setStroke(new BasicStroke(1.5f));
            og.draw(gem);
        }
        for (ColorTrial trial : ctx.colorTrials()) {
            // Completed trials are hidden. The halo ring is 2 px wider than the core: an active
            // trial at scale 1 has an 8 px core radius and a 20 px halo.
            if (trial.completed || !ctx.isWorldPointExplored(trial.x, trial.y)) continue;
            int mx = x + (int) (trial.x / ctx.worldWidth() * w);
            int my = y + (int) (trial.y / ctx.worldHeight() * h);
            int dot = scaledPip(trial.active ? 8 : 6);
            og.setColor(new Color(trial.color.getRed(), trial.color.getGreen(), trial.color.getBlue(), trial.active ? 150 : 96));
            og.fillOval(mx - dot - 2, my - dot - 2, (dot + 2) * 2, (dot + 2) * 2);
            og.setColor(new Color(trial.color.getRed(), trial.color.getGreen(), trial.color.getBlue(), 238));
            og.fillOval(mx - dot, my - dot, dot * 2, dot * 2);
            og.setColor(new Color(255, 248, 220, 230));
            og.drawOval(mx - dot, my - dot, dot * 2, dot * 2);
        }
        for (WorldPortal portal : ctx.worldPortals()) {
            if (!ctx.isWorldPointExplored(portal.x, portal.y)) continue;
            int mx = x + (int) (portal.x / ctx.worldWidth() * w);
            int my = y + (int) (portal.y / ctx.worldHeight() * h);
            // Portals back to the nexus use a fixed green; others use their own color. The square
            // is turned by pi/4 to form a diamond.
            Color c = portal.nexusReturn ? new Color(132, 231, 188) : portal.color;
            int outer = scaledPip(13);
            int glow = scaledPip(18);
            Shape pip = ctx.regularPolygonShape(4, mx, my, outer, outer, Math.PI / 4.0, 0);
            og.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 108));
            og.fill(ctx.regularPolygonShape(4, mx, my, glow, glow, Math.PI / 4.0, 0));
            og.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 238));
            og.fill(pip);
            og.setColor(new Color(255, 248, 220, 235));
            og.draw(pip);
        }
        for (GearDrop drop : ctx.gearDrops()) {
            // Drops are skipped when null, when itemless, or when Source does not ask for them to
            // be highlighted.
            if (drop == null || drop.item == null || !ctx.highlightGearDrop(drop) || !ctx.isWorldPointExplored(drop.x, drop.y)) continue;
            int mx = x + (int) (drop.x / ctx.worldWidth() * w);
            int my = y + (int) (drop.y / ctx.worldHeight() * h);
            Color c = ctx.gearDropPipColor(drop);
            int outer = scaledPip(12);
            int ring = scaledPip(6);
            og.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 92));
            og.fillOval(mx - outer / 2, my - outer / 2, outer, outer);
            og.setColor(c);
            og.fillOval(mx - ring / 2, my - ring / 2, ring, ring);
            og.setColor(new Color(255, 248, 220, 235));
            og.drawOval(mx - outer / 2, my - outer / 2, outer, outer);
        }
        drawNexusStationPips(og, ctx, x, y, w, h);
        og.dispose();
    }

    /**
     * Computing an absolute position and then subtracting x gives the same local offset as mapping
     * the fraction directly; the translation to (x,y) is applied on the graphics instead.
     */
    private void drawPlayer(Graphics2D g, Source ctx, int x, int y, int w, int h) {
        Graphics2D og = (Graphics2D) g.create();
        og.setClip(x, y, w, h);
        og.translate(x, y);
        applyZoom(og, w, h);
        int absoluteX = x + (int) (ctx.playerX() / ctx.worldWidth() * w);
        int absoluteY = y + (int) (ctx.playerY() / ctx.worldHeight() * h);
        int px = absoluteX - x;
        int py = absoluteY - y;
        int base = 4;
        // The dot's radius is scaledPip(4), so an 8 px green disc at scale 1, ringed in white 1 px
        // outside. The ring's stroke is at least 1 px.
        int player = scaledPip(base);
        og.setColor(new Color(106, 214, 143));
        og.fillOval(px - player, py - player, player * 2, player * 2);
        og.setColor(Color.WHITE);
        og.setStroke(new BasicStroke(Math.max(1f, (float) VisualPresentationSettings.minimapPipScale())));
        og.drawOval(px - player - 1, py - player - 1, player * 2 + 2, player * 2 + 2);
        og.dispose();
    }

    // Party pip fills and their translucent halos, by kit shape.
    private static final Color PARTY_SQUARE = new Color(111, 224, 255);
    private static final Color PARTY_CIRCLE = new Color(187, 142, 255);
    private static final Color PARTY_TRIANGLE = new Color(255, 142, 116);
    private static final Color PARTY_DEFEATED = new Color(112, 120, 130);
    private static final Color PARTY_SQUARE_HALO = new Color(111, 224, 255, 74);
    private static final Color PARTY_CIRCLE_HALO = new Color(187, 142, 255, 74);
    private static final Color PARTY_TRIANGLE_HALO = new Color(255, 142, 116, 74);
    private static final Color PARTY_DEFEATED_HALO = new Color(112, 120, 130, 74);
    /**
     * One near-white outline is shared by every kit shape.
     */
    private static final Color PARTY_OUTLINE = new Color(246, 249, 252, 235);

    /** Party peers as shapes colored by kit. Local player stays the green dot. */
    private void drawPartyPlayers(Graphics2D g, Source ctx, int x, int y, int w, int h) {
        // Same translate, clip and zoom setup as the enemy layer, so peers share its coordinate
        // frame.
        Graphics2D og = (Graphics2D) g.create();
        og.setClip(x, y, w, h);
        og.translate(x, y);
        applyZoom(og, w, h);
        int size = scaledPip(5);
        for (PlayerRuntimeState peer : ctx.partyPlayers()) {
            // The local player is skipped because drawPlayer draws it.
            if (peer == null || PlayerId.LOCAL.equals(peer.id)) continue;
            int px = (int) (peer.x / ctx.worldWidth() * w);
            int py = (int) (peer.y / ctx.worldHeight() * h);
            // Being defeated overrides kit color. Java requires this switch expression over the
            // enum to cover every constant, so these three cases are all of ShapeChoice.
            Color fill = peer.defeated ? PARTY_DEFEATED : switch (peer.shape) {
                case SQUARE -> PARTY_SQUARE;
                case CIRCLE -> PARTY_CIRCLE;
                case TRIANGLE -> PARTY_TRIANGLE;
            };
            Color halo = peer.defeated ? PARTY_DEFEATED_HALO : switch (peer.shape) {
                case SQUARE -> PARTY_SQUARE_HALO;
                case CIRCLE -> PARTY_CIRCLE_HALO;
                case TRIANGLE -> PARTY_TRIANGLE_HALO;
            };
            og.setColor(halo);
            // The halo extends 3 px beyond the pip on each side: radius size+3.
            og.fillOval(px - size - 3, py - size - 3, (size + 3) * 2, (size + 3) * 2);
            og.setColor(fill);
            // Only square kits get a filled square; circle and triangle kits get a filled disc,
            // with the triangle shape shown by its outline alone.
            if (peer.shape == ShapeChoice.SQUARE) {
                og.fillRect(px - size, py - size, size * 2, size * 2);
            } else {
                og.fillOval(px - size, py - size, size * 2, size * 2);
            }
            og.setColor(PARTY_OUTLINE);
            if (peer.shape == ShapeChoice.TRIANGLE) {
                // Triangle outline: apex 1 px above the pip top, base along its bottom edge,
                // widened 1 px each side.
                og.drawLine(px, py - size - 1, px - size - 1, py + size);
                og.drawLine(px - size - 1, py + size, px + size + 1, py + size);
                og.drawLine(px + size + 1, py + size, px, py - size - 1);
            } else if (peer.shape == ShapeChoice.SQUARE) {
                og.drawRect(px - size, py - size, size * 2, size * 2);
            } else {
                og.drawOval(px - size, py - size, size * 2, size * 2);
            }
            if (peer.defeated) {
                // A cross over the pip marks a downed peer.
                og.drawLine(px - size, py - size, px + size, py + size);
                og.drawLine(px + size, py - size, px - size, py + size);
            }
        }
        og.dispose();
    }


    /**
     * Node radius is 6 for major nodes and 5 otherwise, before pip scaling. Stabilized nodes are
     * drawn fainter, at alpha 142 instead of 226.
     */
    private void drawChromaticNodePip(Graphics2D g, ChromaticNode node, int px, int py) {
        int r = scaledPip(node.major ? 6 : 5);
        int alpha = node.state == ChromaticNode.State.STABILIZED ? 142 : 226;
        // The stored level is clamped to [0,1], and stabilized nodes are raised to at least 0.68
        // so they never look empty.
        double storedLevel = Math.max(0.0, Math.min(1.0, node.storedColor));
        if (node.state == ChromaticNode.State.STABILIZED) {
            storedLevel = Math.max(0.68, storedLevel);
        }
        // Blends a neutral grey with the accessibility-adjusted node color at weight 0.22 +
        // level*0.78, from 0.22 when empty to 1.0 when full; level 0.5 gives 0.61.
        Color node2d = UiTheme.mix(new Color(82, 88, 96), AccessibilitySettings.accessibleColor(node.color()),
                0.22 + storedLevel * 0.78);
        Color outline = UiTheme.mix(node2d, new Color(5, 10, 16), 0.68);
        // Siphoning nodes get a halo scaledPip(2) wider than the node, brighter (alpha 84 versus
        // 48) while a reversal timer runs.
        if (node.state == ChromaticNode.State.SIPHONING) {
            int halo = r + scaledPip(2);
            int haloAlpha = node.reversalTimer > 0 ? 84 : 48;
            g.setColor(new Color(node2d.getRed(), node2d.getGreen(), node2d.getBlue(), haloAlpha));
            g.fillOval(px - halo, py - halo, halo * 2, halo * 2);
        }
        g.setStroke(new BasicStroke(Math.max(1f, (float) VisualPresentationSettings.minimapPipScale()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Spokes start straight up and turn pi/8 per channel ordinal: ordinal 2 gives -pi/2 + pi/4
        // = -pi/4. The three spokes are 120 degrees apart.
        double channelAngle = -Math.PI / 2 + node.channel.ordinal() * Math.PI / 8.0;
        int spokeR = Math.max(3, r);
        for (int i = 0; i < 3; i++) {
            double a = channelAngle + i * Math.PI * 2 / 3.0;
            // Spoke tips sit at 0.43 of the radius, and each tip dot is at least 3 px across.
            int mx = px + (int) Math.round(Math.cos(a) * r * 0.43);
            int my = py + (int) Math.round(Math.sin(a) * r * 0.43);
            g.setColor(new Color(node2d.getRed(), node2d.getGreen(), node2d.getBlue(), alpha));
            g.fillOval(mx - spokeR / 2, my - spokeR / 2, spokeR, spokeR);
            g.setColor(new Color(outline.getRed(), outline.getGreen(), outline.getBlue(), 212));
            g.drawLine(px, py, mx, my);
        }
        // Hub diameter is half the radius but at least 3: r 6 gives 3.
        int hub = Math.max(3, r / 2);
        g.setColor(new Color(outline.getRed(), outline.getGreen(), outline.getBlue(), 238));
        g.fillOval(px - hub / 2, py - hub / 2, hub, hub);
        g.setColor(new Color(node2d.getRed(), node2d.getGreen(), node2d.getBlue(), Math.min(255, alpha + 20)));
        g.drawOval(px - hub / 2, py - hub / 2, hub, hub);
    }

    /**
     * Folds the node states into the object-layer key, so the cached layer redraws when a node
     * changes state or reversal flag, or when its stored level crosses into another band.
     */
    private static long chromaticNodeStateKey(List<ChromaticNode> nodes) {
        int dormant = 0;
        int siphoning = 0;
        int stabilized = 0;
        // Positional hash over the list order. Int overflow wraps silently, which only affects key
        // spread.
        int storedBand = 1;
        for (ChromaticNode node : nodes) {
            if (node == null) continue;
            switch (node.state) {
                case DORMANT -> dormant++;
                case SIPHONING -> siphoning++;
                case STABILIZED -> stabilized++;
            }
            // Stored color is quantized to bands 0..7: 0.5 gives round(3.5) = 4, contributing 8,
            // plus 1 while reversing.
            int band = Math.max(0, Math.min(7, (int) Math.round(node.storedColor * 7.0)));
            storedBand = storedBand * 31 + band * 2 + (node.reversalTimer > 0 ? 1 : 0);
        }
        return mix(mix(mix(dormant, siphoning), stabilized), storedBand);
    }

    /**
     * Scales about the center of the w by h area. With zoom 2 and w 276, x maps to (x-138)*2+138,
     * so the center stays put and x=0 moves out to -138, where the clip hides it.
     */
    private void applyZoom(Graphics2D g, int w, int h) {
        double zoom = VisualPresentationSettings.minimapZoom();
        g.translate(w / 2.0, h / 2.0);
        g.scale(zoom, zoom);
        g.translate(-w / 2.0, -h / 2.0);
    }

    /**
     * Pips never shrink below 2 px: base 4 at scale 0.3 rounds to 1, so 2 is used.
     */
    private int scaledPip(int baseSize) {
        return Math.max(2, (int) Math.round(baseSize * VisualPresentationSettings.minimapPipScale()));
    }

    /**
     * Station pips appear only in the nexus. Each gets a label offset; the stash label is the one
     * placed to the left.
     */
    private void drawNexusStationPips(Graphics2D g, Source ctx, int x, int y, int w, int h) {
        if (!ctx.inEchoNexus()) return;
        drawNexusStationPip(g, ctx, x, y, w, h, ctx.nexusPortalStationX(), ctx.nexusPortalStationY(), Text.t("minimap.station.portal"), new Color(247, 205, 92), 9, -8);
        drawNexusStationPip(g, ctx, x, y, w, h, ctx.nexusCraftingX(), ctx.nexusCraftingY(), Text.t("minimap.station.craft"), new Color(111, 224, 255), 9, 11);
        drawNexusStationPip(g, ctx, x, y, w, h, ctx.nexusStashX(), ctx.nexusStashY(), Text.t("minimap.station.stash"), new Color(132, 231, 188), -46, 11);
        drawNexusStationPip(g, ctx, x, y, w, h, ctx.echoArchiveX(), ctx.echoArchiveY(), Text.t("minimap.station.archive"), new Color(187, 142, 255), 9, -8);
    }

    private void drawNexusStationPip(Graphics2D g, Source ctx, int x, int y, int w, int h,
                                     double worldX, double worldY, String label, Color color, int labelDx, int labelDy) {
        // Unlike other pips, station positions are rounded rather than truncated.
        int px = x + (int) Math.round(worldX / ctx.worldWidth() * w);
        int py = y + (int) Math.round(worldY / ctx.worldHeight() * h);
        int outer = scaledPip(12);
        int inner = scaledPip(6);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 86));
        g.fillOval(px - outer / 2, py - outer / 2, outer, outer);
        g.setColor(color);
        g.fillOval(px - inner / 2, py - inner / 2, inner, inner);
        g.setColor(new Color(255, 248, 220, 225));
        g.drawOval(px - outer / 2, py - outer / 2, outer, outer);

        Font oldFont = g.getFont();
        g.setFont(new Font("Arial", Font.BOLD, 9));
        int textW = g.getFontMetrics().stringWidth(label) + 8;
        int textH = 13;
        int lx = px + labelDx;
        int ly = py + labelDy;
        // A left-side label is pushed further left by any width beyond 42, so its right edge stays
        // near the pip. For textW 50 and labelDx -46, lx = px-54 and the box ends at px-4.
        if (labelDx < 0) lx = px + labelDx - Math.max(0, textW - 42);
        // Labels are clamped inside the map area: horizontally to [x+2, x+w-textW-2], and the
        // baseline anchor to [y+textH+1, y+h-3].
        lx = Math.max(x + 2, Math.min(lx, x + w - textW - 2));
        ly = Math.max(y + textH + 1, Math.min(ly, y + h - 3));
        g.setColor(new Color(4, 9, 13, 202));
        // The box top is textH-2 above the anchor line, and the text baseline 3 px above it.
        g.fillRoundRect(lx, ly - textH + 2, textW, textH, 5, 5);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 180));
        g.drawRoundRect(lx, ly - textH + 2, textW, textH, 5, 5);
        g.setColor(new Color(238, 246, 255, 238));
        g.drawString(label, lx + 4, ly - 3);
        g.setFont(oldFont);
    }

    /**
     * Tags flow left to right, each drawTag returning the next x. In the nexus only the nexus tag
     * precedes Targets. Map-mod tags go 28 px below the first row.
     */
    private void drawSummary(Graphics2D g, Source ctx, int x, int y, int w) {
        int sx = x;
        int sy = y;
        if (ctx.inEchoNexus()) {
            sx = drawTag(g, ctx, Text.t("hud.nexus"), sx, sy, x, x + w, new Color(132, 231, 188));
        } else {
            sx = drawTag(g, ctx, "Monsters " + ctx.enemyCount(), sx, sy, x, x + w, new Color(255, 142, 116));
            sx = drawTag(g, ctx, completionText(ctx), sx, sy, x, x + w, ctx.isMapComplete() ? new Color(132, 231, 188) : new Color(247, 205, 92));
        }
        drawTag(g, ctx, "Targets " + destinationCount(ctx), sx, sy, x, x + w, new Color(111, 224, 255));
        ctx.drawActiveMapModTagsCompact(g, x, y + 28, w);
    }

    /**
     * Every portal and prism counts as a target, but tesserae and trials count only while pending.
     * Exploration is not considered, and the same count feeds the summary key.
     */
    private int destinationCount(Source ctx) {
        int count = ctx.worldPortals().size();
        for (MapTessera tessera : ctx.mapTesserae()) if (!tessera.activated) count++;
        for (ColorTrial trial : ctx.colorTrials()) if (!trial.completed) count++;
        count += ctx.recipePrisms().size();
        return count;
    }

    /**
     * Picks the completion label; a complete map takes precedence over boss depth.
     */
    private String completionText(Source ctx) {
        if (ctx.inEchoNexus()) return Text.t("hud.nexus");
        if (ctx.isMapComplete()) return Text.t("hud.mapComplete");
        return ctx.isBossDepth() ? Text.t("hud.bossArena") : "In progress";
    }

    /**
     * A tag is 14 px wider than its text and 18 px tall. It wraps to the left edge, 22 px lower,
     * only when it would pass the right edge and is not already at the left. A tag wider than the
     * whole row is therefore drawn at the left without wrapping.
     */
    private int drawTag(Graphics2D g, Source ctx, String text, int x, int y, int left, int right, Color color) {
        Font font = new Font("Arial", Font.BOLD, 10);
        g.setFont(font);
        int w = g.getFontMetrics().stringWidth(text) + 14;
        if (x > left && x + w > right) { x = left; y += 22; }
        g.setColor(new Color(5, 8, 13, 188));
        g.fillRoundRect(x, y, w, 18, 7, 7);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 150));
        g.drawRoundRect(x, y, w, 18, 7, 7);
        ctx.drawCenteredText(g, text, y + 13, font, new Color(230, 238, 245), x, w);
        // Leaves a 7 px gap before the next tag.
        return x + w + 7;
    }

    /**
     * Reduces a rectangle to one key value so position or size changes alter the cache keys.
     */
    private static long rectSignature(Rectangle r) {
        long value = r.x;
        value = mix(value, r.y);
        value = mix(value, r.width);
        value = mix(value, r.height);
        return value;
    }

    /**
     * XORs the value in, multiplies by a large odd constant, and folds the high 32 bits into the
     * low. The result depends on argument order, so each key's mixing sequence must stay fixed.
     */
    private static long mix(long seed, long value) {
        long h = seed ^ value;
        h *= 1099511628211L;
        return h ^ (h >>> 32);
    }

}
