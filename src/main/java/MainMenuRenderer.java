/*
 * Paints the main-menu shape selection screen and the shape confirmation screen, leaving text,
 * buttons, layout rectangles and shape drawing to the caller-supplied Source. Both entry points
 * either paint straight into the given graphics or, on Linux with the Java2D OpenGL pipeline and a
 * non-image target, paint into a reused opaque frame and submit it with one drawImage. The
 * animated background layers a cached opaque backdrop, three overscanned translucent parallax
 * images rebuilt only when the backdrop key changes, and a per-frame selection signal and weather
 * streaks. The caches live in instance fields and are flushed and replaced when their string keys
 * change. Animation reads a tick that menuVisualTick forces to zero under reduced motion or
 * reduced flashes.
 */
import dev.branolio.input.InterfaceBindings;
import dev.branolio.ui.MainMenuLayout;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.function.Consumer;

final class MainMenuRenderer {
    /**
     * Evaluated once at class load; a missing os.name falls back to the empty string, which yields
     * false.
     */
    private static final boolean LINUX =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux");
    /**
     * Opaque full-UI frame for the raster path, reused across frames and recreated only when the
     * UI size changes.
     */
    private BufferedImage compositionFrame;
    /**
     * Opaque backdrop of gradient, geometric field and bottom shade, valid while backdropCacheKey
     * matches the current key.
     */
    private BufferedImage backdropCache;
    /**
     * Starts empty so that, with the null image, the first paint always builds the backdrop.
     */
    private String backdropCacheKey = "";
    /**
     * Each parallax layer is (w + 48) x (h + 48): the UI size plus 24 pixels of overscan on every
     * side.
     */
    private BufferedImage recursionLayerCache;
    private BufferedImage circuitLayerCache;
    private BufferedImage fragmentLayerCache;
    /**
     * Keyed only by its width, so a new emblem is rendered only when the clamped emblem size
     * changes.
     */
    private BufferedImage titleEmblemCache;
    /**
     * Set to the backdrop key plus ":parallax"; when it matches, ensureParallaxLayers returns
     * without rebuilding.
     */
    private String parallaxLayerCacheKey = "";
    /**
     * Pre-rendered confirm panel with its shadow and ghost shape, valid while confirmPanelCacheKey
     * matches.
     */
    private BufferedImage confirmPanelCache;
    private String confirmPanelCacheKey = "";

    /**
     * Host callbacks supplying screen size, pointer, selection, layout rectangles and the shared
     * drawing helpers; the renderer keeps no game state of its own.
     */
    interface Source {
        int uiWidth();
        int uiHeight();
        long animationTick();
        int mouseX();
        int mouseY();
        boolean pointerOwnsFocus();
        /**
         * Returns the display name of the key bound to action number index in
         * InterfaceBindings.ACTIONS; drawControlKeycaps reads indices 0, 1, 4 and 5.
         */
        default String menuPrompt(int index) {
            return KeyEvent.getKeyText(InterfaceBindings.ACTIONS.get(index).key());
        }
        /**
         * Used directly as an index into ShapeChoice.values() and shapeSelectCardBounds, so it
         * must be a valid ordinal.
         */
        int menuIndex();
        boolean hasAnySave();
        Rectangle shapeSelectCardBounds(int index);
        Rectangle shapeConfirmPanelBounds();
        Rectangle shapeConfirmColumn(Rectangle panel, int column);
        Rectangle shapeConfirmBackBounds();
        Rectangle shapeConfirmStartBounds();
        /**
         * Called with -1 for the previous-shape button and 1 for the next-shape button.
         */
        Rectangle shapeConfirmCycleBounds(int direction);
        Rectangle guidedFirstPortalBounds();
        boolean guidedFirstPortal();
        void drawTitleCardText(Graphics2D d, String value, int baseline, int size);
        void drawCenteredText(Graphics2D d, String value, int baseline, Font font, Color color);
        void drawCenteredText(Graphics2D d, String value, int baseline, Font font, Color color, int x, int width);
        void drawWrappedText(Graphics2D d, String value, int x, int y, int width, int lineHeight, int maxLines);
        void drawFooterHint(Graphics2D d, String value, int baseline);
        void drawOverlay(Graphics2D d);
        void drawSoftInfoCard(Graphics2D d, int x, int y, int width, int height, Color accent);
        void drawMenuShape(Graphics2D d, ShapeChoice shape, double centerX, double centerY, int size,
                double scaleX, double scaleY, Color color, double rotation);
        void drawMainLoadGameButton(Graphics2D d);
        void drawMainMultiplayerButton(Graphics2D d);
        void drawMainOptionsButton(Graphics2D d);
        void drawMainKeyBindingsButton(Graphics2D d);
        void drawMainHudLayoutButton(Graphics2D d);
        void drawMainChangelogButton(Graphics2D d);
        void drawMainExitButton(Graphics2D d);
        void drawShapeConfirmStats(Graphics2D d, ShapeChoice shape, int x, int y);
        void drawShapeIdentity(Graphics2D d, ShapeChoice shape, int x, int y, int width);
        void drawShapeConfirmSkill(Graphics2D d, ShapeChoice shape, int x, int y);
        void drawShapeDerivedStats(Graphics2D d, ShapeChoice shape, int x, int y);
        void drawShapeCombatPreview(Graphics2D d, ShapeChoice shape, int x, int y);
        void drawConfirmShapeButton(Graphics2D d, Rectangle bounds, String label, boolean primary);
        void drawVersionLabel(Graphics2D d);
        Color startingShapeColor(ShapeChoice shape);
        Color blend(Color from, Color to, double amount);
        String titleCase(String value);
    }

    /** Routes the full main-menu title composition through Linux's retained raster path. */
    void drawShapeSelect(Graphics2D d, Source source) {
        if (useRasterComposition(d)) {
            drawRasterized(d, source, false);
        } else {
            drawShapeSelectContents(d, source);
        }
    }

    /**
     * On Linux with the Java2D OpenGL pipeline, non-image targets get the menu painted into a
     * persistent opaque image first, then submitted with a single draw.
     */
    private static boolean useRasterComposition(Graphics2D d) {
        // All three must hold: Linux, the OpenGL pipeline switched on, and a target that is not
        // itself an image buffer, so painting into a BufferedImage goes direct.
        return LINUX
                && RenderPipelineConfig.java2dOpenGlEnabled()
                && d.getDeviceConfiguration().getDevice().getType() != java.awt.GraphicsDevice.TYPE_IMAGE_BUFFER;
    }

    /**
     * The confirm flag picks which composition is painted into the offscreen frame; the same frame
     * serves both screens.
     */
    void drawRasterized(Graphics2D d, Source source, boolean confirm) {
        int w = source.uiWidth();
        int h = source.uiHeight();
        // Only a size change forces a new image; the old one is flushed first to release its
        // cached resources.
        if (compositionFrame == null
                || compositionFrame.getWidth() != w
                || compositionFrame.getHeight() != h) {
            if (compositionFrame != null) compositionFrame.flush();
            compositionFrame = RenderImageFactory.opaque(w, h);
        }
        Graphics2D frame = compositionFrame.createGraphics();
        try {
            // Copies the caller's hints so text and shape antialiasing match the direct path.
            frame.setRenderingHints(d.getRenderingHints());
            if (confirm) drawShapeConfirmContents(frame, source);
            else drawShapeSelectContents(frame, source);
        } finally {
            // Disposed in finally so the frame's graphics is released even if a Source callback
            // throws.
            frame.dispose();
        }
        // The opaque frame covers the whole w x h area, so it fully replaces whatever the target
        // held there.
        d.drawImage(compositionFrame, 0, 0, null);
    }

    /**
     * Paint order sets the stacking: backdrop, then emblem and titles, then cards, keycaps and
     * buttons, and finally the hints and version label on top.
     */
    private void drawShapeSelectContents(Graphics2D d, Source source) {
        int h = source.uiHeight();
        ShapeChoice[] choices = ShapeChoice.values();
        // Background uses the currently selected card's colour for dynamic tinting
        drawAnimatedBackground(d, source, choices[source.menuIndex()]);
        drawTitleEmblem(d, source.uiWidth(), h);
        // Title baseline and size scale with height; at h = 720 the baseline is 72 and the size is
        // max(48, 51) = 51.
        source.drawTitleCardText(d, Text.t("select.title"), (int)(h * 0.100), Math.max(48, (int)(h * 0.072)));
        source.drawCenteredText(d, Text.t("select.subtitle"), (int)(h * 0.163),
                UiTheme.SUBHEADING, UiTheme.TEXT_SECONDARY);
        for(int i = 0; i < choices.length; i++) {
            drawShapeChoiceCard(d, source, choices[i], i);
        }
        drawControlKeycaps(d, source, source.uiWidth(), (int)(h * 0.535));
        source.drawMainLoadGameButton(d);
        source.drawMainMultiplayerButton(d);
        source.drawMainOptionsButton(d);
        source.drawMainKeyBindingsButton(d);
        source.drawMainExitButton(d);
        source.drawMainHudLayoutButton(d);
        source.drawMainChangelogButton(d);
        // The locked-load hint is drawn only when Source reports no save at all.
        if(!source.hasAnySave()) {
            source.drawCenteredText(d, Text.t("select.loadLocked"), MainMenuLayout.lockedSaveBaseline(source.uiWidth(), h),
                    new Font("Arial", Font.PLAIN, Math.max(12, (int)(h * 0.016))), new Color(154, 168, 182));
        }
        source.drawCenteredText(d, Text.t("select.credit"), MainMenuLayout.creditBaseline(source.uiWidth(), h),
                new Font("Arial", Font.BOLD, Math.max(13, (int)(h * 0.018))), new Color(230, 218, 188));
        source.drawVersionLabel(d);
    }

    /** Shows the currently bound keys for choosing, confirming and going back. */
    private void drawControlKeycaps(Graphics2D d, Source source, int uiWidth, int y) {
        // Each row is {key text, caption}; the first pairs the two keys bound to actions 4 and 5
        // with a slash.
        String[][] items = {
                {source.menuPrompt(4) + " / " + source.menuPrompt(5), Text.t("menu.hint.choose")},
                {source.menuPrompt(1), Text.t("menu.hint.confirm")},
                {source.menuPrompt(0), Text.t("button.back")}
        };
        // The first pass estimates the row width from a fixed per-item allowance plus measured key
        // and caption widths, so the row can be centred before anything is drawn.
        int width = 0;
        for (String[] item : items) width += 52 + d.getFontMetrics(UiTheme.LABEL).stringWidth(item[0])
                + d.getFontMetrics(UiTheme.CAPTION).stringWidth(item[1]);
        int x = (uiWidth - width) / 2;
        for (String[] item : items) {
            // The keycap box is 18 pixels wider than its text, giving 9 pixels of padding on each
            // side.
            int keyWidth = 18 + d.getFontMetrics(UiTheme.LABEL).stringWidth(item[0]);
            d.setFont(UiTheme.LABEL);
            d.setColor(UiTheme.SURFACE_LOW);
            // The box spans y - 20 to y + 6 and the text baseline sits at y - 3, inside it.
            d.fillRoundRect(x, y - 20, keyWidth, 26, 7, 7);
            d.setColor(UiTheme.ACCENT);
            d.drawRoundRect(x, y - 20, keyWidth, 26, 7, 7);
            d.setColor(Color.WHITE);
            d.drawString(item[0], x + 9, y - 3);
            // Moves past the keycap plus an 8-pixel gap to the caption, then past the caption plus
            // 30 pixels to the next item.
            x += keyWidth + 8;
            d.setFont(UiTheme.CAPTION);
            d.setColor(UiTheme.TEXT_SECONDARY);
            d.drawString(item[1], x, y - 3);
            x += 30 + d.getFontMetrics(UiTheme.CAPTION).stringWidth(item[1]);
        }
    }

    private void drawTitleEmblem(Graphics2D real, int w, int h) {
        // Clamped to 180..260 pixels; at h = 720 it is round(194.4) = 194.
        int size = Math.max(180, Math.min(260, (int)Math.round(h * 0.27)));
        if (titleEmblemCache == null || titleEmblemCache.getWidth() != size) {
            if (titleEmblemCache != null) titleEmblemCache.flush();
            titleEmblemCache = LauncherIconRenderer.render(size);
        }
        // Draws on a copy so the 16 % alpha composite does not leak into the caller's graphics.
        Graphics2D d = (Graphics2D)real.create();
        d.setComposite(AlphaComposite.SrcOver.derive(0.16f));
        // The emblem is centred at 7.7 % of height; at h = 720 that is y = 55, so a 194-pixel
        // emblem starts at y = -42 and is partly cut off at the top.
        int cy = (int)Math.round(h * 0.077);
        d.drawImage(titleEmblemCache, w / 2 - size / 2, cy - size / 2, null);
        d.dispose();
    }

    /** Submits the confirmation composition through the same full-frame raster path on Linux. */
    void drawShapeConfirm(Graphics2D d, Source source) {
        if (useRasterComposition(d)) {
            drawRasterized(d, source, true);
        } else {
            drawShapeConfirmContents(d, source);
        }
    }

    private void drawShapeConfirmContents(Graphics2D d, Source source) {
        // Assumes menuIndex is a valid ShapeChoice ordinal.
        ShapeChoice shape = ShapeChoice.values()[source.menuIndex()];
        Color color = source.startingShapeColor(shape);
        drawAnimatedBackground(d, source, shape);
        source.drawOverlay(d);
        Rectangle panel = source.shapeConfirmPanelBounds();
        // The cached panel art goes down before any text so the headings and columns sit on top of
        // it.
        drawConfirmPanelLayer(d, source, shape, panel, color);
        int y = panel.y;
        int h = panel.height;
        // Heading is the localized prefix followed by the title-cased enum name; its size scales
        // with panel height with a 34-point floor.
        source.drawCenteredText(d, Text.t("confirm.beginPrefix") + source.titleCase(shape.name()), y + (int)(h * 0.080),
                new Font("Arial", Font.BOLD, Math.max(34, (int)(h * 0.065))), Color.WHITE);
        source.drawCenteredText(d, Text.t("select.role." + shape.name().toLowerCase(Locale.ROOT)),
                y + (int)(h * 0.131), UiTheme.SUBHEADING, UiTheme.TEXT_SECONDARY);

        // Columns 0, 1 and 2 come from Source; each vertical position below is a fraction of the
        // panel height measured from panel.y.
        Rectangle identityColumn = source.shapeConfirmColumn(panel, 0);
        Rectangle statsColumn = source.shapeConfirmColumn(panel, 1);
        Rectangle skillColumn = source.shapeConfirmColumn(panel, 2);
        drawHeroShapeWell(d, source, shape, identityColumn, panel);
        source.drawShapeIdentity(d, shape, identityColumn.x, y + (int)(h * 0.610), identityColumn.width);

        source.drawShapeConfirmStats(d, shape, statsColumn.x, y + (int)(h * 0.256));
        source.drawShapeDerivedStats(d, shape, statsColumn.x, y + (int)(h * 0.551));

        source.drawShapeConfirmSkill(d, shape, skillColumn.x, y + (int)(h * 0.273));
        source.drawShapeCombatPreview(d, shape, skillColumn.x, y + (int)(h * 0.611));

        // Draws the previous and next shape buttons, each previewing the neighbouring shape.
        drawShapeCycleButton(d, source, -1);
        drawShapeCycleButton(d, source, 1);
        drawGuidedFirstPortalToggle(d, source, color);
        source.drawConfirmShapeButton(d, source.shapeConfirmBackBounds(), Text.t("button.back"), false);
        source.drawConfirmShapeButton(d, source.shapeConfirmStartBounds(), Text.t("button.startGame"), true);
        source.drawFooterHint(d, Text.t("confirm.footer"), (int)(source.uiHeight() * 0.893));
    }

    /** Draws the guided-first-portal checkbox with its label. */
    private void drawGuidedFirstPortalToggle(Graphics2D d, Source source, Color color) {
        Rectangle bounds = source.guidedFirstPortalBounds();
        boolean on = source.guidedFirstPortal();
        // Hover counts only while the pointer owns focus, so a pointer left over the toggle during
        // keyboard use does not highlight it.
        boolean hover = source.pointerOwnsFocus() && bounds.contains(source.mouseX(), source.mouseY());
        Graphics2D g = (Graphics2D)d.create();
        g.setColor(new Color(8, 13, 20, hover ? 225 : 195));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
        // The border keeps the shape colour and signals state through alpha (225 on, 105 off) and
        // stroke width.
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), on ? 225 : 105));
        g.setStroke(new BasicStroke(on ? 2.4f : 1.5f));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
        int box = 18;
        int x = bounds.x + 14;
        // Centres the 18-pixel checkbox vertically inside the toggle bounds.
        int y = bounds.y + (bounds.height - box) / 2;
        g.drawRect(x, y, box, box);
        if (on) {
            g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Two strokes form the check mark inside the box.
            g.drawLine(x + 4, y + 10, x + 8, y + 14);
            g.drawLine(x + 8, y + 14, x + 15, y + 5);
        }
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(on ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_MUTED);
        g.drawString(Text.t("confirm.guidedPortal"), x + 30, bounds.y + bounds.height / 2 + 5);
        g.dispose();
    }

    private void drawShapeCycleButton(Graphics2D d, Source source, int direction) {
        ShapeChoice[] shapes = ShapeChoice.values();
        // floorMod wraps both ways: with index 0 and direction -1 it picks the last shape, and
        // from the last shape +1 returns to the first.
        ShapeChoice shape = shapes[Math.floorMod(source.menuIndex() + direction, shapes.length)];
        Rectangle bounds = source.shapeConfirmCycleBounds(direction);
        Color color = source.startingShapeColor(shape);
        boolean hover = source.pointerOwnsFocus() && bounds.contains(source.mouseX(), source.mouseY());
        Graphics2D g = (Graphics2D)d.create();
        g.setColor(new Color(8, 13, 20, hover ? 235 : 210));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 16, 16);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), hover ? 235 : 165));
        g.setStroke(new BasicStroke(hover ? 3f : 2f));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 16, 16);
        // Leaves 15 pixels of margin per side between the preview shape and the button edge.
        int drawSize = Math.min(bounds.width, bounds.height) - 30;
        source.drawMenuShape(g, shape, bounds.getCenterX(), bounds.getCenterY(), drawSize,
                hover ? 1.08 : 1.0, hover ? 1.08 : 1.0, color,
                shape == ShapeChoice.TRIANGLE ? -Math.PI / 2.0 : 0.0);
        g.dispose();
    }

    /** Draws the cached backdrop, the parallax layers, the selection signal and the weather streaks. */
    private void drawAnimatedBackground(Graphics2D d, Source source, ShapeChoice selected) {
        int w = source.uiWidth();
        int h = source.uiHeight();
        // Zero under reduced motion or reduced flashes, which freezes the signal dot and the
        // weather streaks.
        long tick = menuVisualTick(source.animationTick());
        Color accent = source.startingShapeColor(selected);
        // The key covers size, selected shape, accent RGB and palette version, so any of them
        // changing rebuilds the backdrop and, through the derived key, the parallax layers.
        String key = w + "x" + h + ":" + selected + ":" + accent.getRGB() + ":" + UiTheme.paletteVersion();
        if (backdropCache == null || !backdropCacheKey.equals(key)) {
            if (backdropCache != null) backdropCache.flush();
            backdropCache = RenderImageFactory.opaque(w, h);
            Graphics2D cache = backdropCache.createGraphics();
            cache.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            cache.setPaint(new GradientPaint(0, 0, UiTheme.SURFACE_LOW,
                    w, h, UiTheme.SURFACE));
            cache.fillRect(0, 0, w, h);
            drawGeometricField(cache, source, w, h, accent);
            // Second pass shades from fully transparent at the top to alpha 110 at the bottom.
            cache.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 0), 0, h, new Color(0, 0, 0, 110)));
            cache.fillRect(0, 0, w, h);
            cache.dispose();
            backdropCacheKey = key;
        }
        d.drawImage(backdropCache, 0, 0, null);
        // Parallax offsets are clamped to the cache overscan, eliminating transparent borders.
        ensureParallaxLayers(source, w, h, accent, key);
        // Maps the pointer to -1..1 from the screen centre; Math.max(1.0, ...) guards a zero
        // width. With w = 1280 and mouseX = 960 it gives (960 - 640) / 640 = 0.5.
        double pointerX = Math.max(-1.0,
                Math.min(1.0, (source.mouseX() - w * 0.5) / Math.max(1.0, w * 0.5)));
        double pointerY = Math.max(-1.0,
                Math.min(1.0, (source.mouseY() - h * 0.5) / Math.max(1.0, h * 0.5)));
        // Reduced motion pins every parallax layer and the signal start at their rest offsets.
        if (AccessibilitySettings.motionIntensity() < 1.0) pointerX = pointerY = 0.0;
        // Maximum shifts of 2, 5 and 9 pixels make deeper layers move less; the fragment layer is
        // drawn last, in front of the weather.
        drawParallaxLayer(d, recursionLayerCache, pointerX, pointerY, 2);
        drawParallaxLayer(d, circuitLayerCache, pointerX, pointerY, 5);
        drawSelectionSignal(d, source, w, h, tick, accent, pointerX, pointerY);
        Graphics2D weather = (Graphics2D)d.create();
        weather.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawWeather(weather, w, h, tick, accent);
        weather.dispose();
        drawParallaxLayer(d, fragmentLayerCache, pointerX, pointerY, 9);
    }

    /** Rebuilds the parallax layers only when the backdrop key changes. */
    private void ensureParallaxLayers(Source source, int w, int h, Color accent, String backdropKey) {
        String key = backdropKey + ":parallax";
        if (key.equals(parallaxLayerCacheKey)) return;
        // The 24-pixel overscan must stay at least as large as the largest parallax shift (9) so
        // no layer edge shows.
        int o = 24;
        recursionLayerCache = rebuildLayer(recursionLayerCache, w, h, o, g ->
                drawDormantRecursionBoard(g, w, h, o, accent));
        circuitLayerCache = rebuildLayer(circuitLayerCache, w, h, o, g ->
                drawCircuitTraces(g, source, w, h, o, accent));
        fragmentLayerCache = rebuildLayer(fragmentLayerCache, w, h, o, g ->
                drawForegroundFragments(g, w, h, o, accent));
        parallaxLayerCacheKey = key;
    }

    /**
     * The old image is flushed before its replacement is built; the renderer draws in layer
     * coordinates and must translate by the overscan itself.
     */
    private BufferedImage rebuildLayer(BufferedImage old, int w, int h, int overscan, Consumer<Graphics2D> renderer) {
        if (old != null) old.flush();
        BufferedImage image = RenderImageFactory.translucent(w + overscan * 2, h + overscan * 2);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderer.accept(g);
        g.dispose();
        return image;
    }

    private void drawParallaxLayer(Graphics2D d, BufferedImage layer, double pointerX,
            double pointerY, int maxOffset) {
        if (layer == null) return;
        // Recovers the overscan from the size difference, e.g. (1328 - 1280) / 2 = 24, with 24 as
        // the fallback when no backdrop exists.
        int baseX = backdropCache == null ? 24 : (layer.getWidth() - backdropCache.getWidth()) / 2;
        int baseY = backdropCache == null ? 24 : (layer.getHeight() - backdropCache.getHeight()) / 2;
        // With pointerX = 1 and maxOffset = 9 the layer is drawn at x = -15, and its right edge at
        // -15 + 1328 = 1313 still covers a 1280-wide screen.
        d.drawImage(layer,
                -baseX + (int)Math.round(pointerX * maxOffset),
                -baseY + (int)Math.round(pointerY * maxOffset), null);
    }

    /** Scatters faint ring-and-stem glyphs over a jittered grid. */
    private void drawDormantRecursionBoard(Graphics2D d, int w, int h, int origin, Color accent) {
        // Shifting by the overscan lets the drawing use screen coordinates, which land back on
        // screen once drawParallaxLayer offsets the image by -24.
        d.translate(origin, origin);
        int spacingX = Math.max(150, w / 9);
        int spacingY = Math.max(120, h / 7);
        d.setStroke(new BasicStroke(1.2f));
        // Starting at -1 and going one past the last cell lets the jittered glyphs also fill the
        // overscan margins.
        for (int y = -1; y <= h / spacingY + 1; y++) {
            for (int x = -1; x <= w / spacingX + 1; x++) {
                // The seed depends only on the cell, so every rebuild gives the same layout. At x
                // = 1, y = 0 the seed is 71: radius 9, alpha 19, no inner ring (odd seed), stem 49
                // and, since bit 1 is set, a downward drop of 30 + 27 = 57.
                int seed = y * 43 + x * 71;
                // Jitter stays within half a cell, and spacing is at least 150 x 120, so the
                // modulus is never zero.
                int px = x * spacingX + Math.floorMod(seed * 17, spacingX / 2);
                int py = y * spacingY + Math.floorMod(seed * 29, spacingY / 2);
                int radius = 8 + Math.floorMod(seed, 5);
                d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(),
                        18 + Math.floorMod(seed, 14)));
                d.drawOval(px - radius, py - radius, radius * 2, radius * 2);
                if ((seed & 1) == 0) d.drawOval(px - radius / 2, py - radius / 2, radius, radius);
                int stem = 48 + Math.floorMod(seed, 70);
                d.drawLine(px + radius, py, px + stem, py);
                if ((seed & 2) != 0) {
                    d.drawLine(px + stem, py, px + stem,
                            py + 30 + Math.floorMod(seed, 44));
                }
            }
        }
    }

    private void drawCircuitTraces(Graphics2D d, Source source, int w, int h, int origin, Color accent) {
        d.translate(origin, origin);
        // Traces converge on a trunk at 12 % of height, the same figure drawSelectionSignal uses
        // for its path.
        int trunkY = (int)(h * 0.12);
        d.setStroke(new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        for (int i = 0; i < ShapeChoice.values().length; i++) {
            Rectangle card = source.shapeSelectCardBounds(i);
            int x = card.x + card.width / 2;
            int y = card.y - 16;
            // Each card's horizontal rail sits 15 pixels below the previous one so rails do not
            // overlap; drawSelectionSignal repeats this formula for its railY.
            int branchY = trunkY + 48 + i * 15;
            Color traceColor = source.startingShapeColor(ShapeChoice.values()[i]);
            d.setColor(new Color(traceColor.getRed(), traceColor.getGreen(),
                    traceColor.getBlue(), 42));
            // Path per card: up from 16 pixels above the card to its rail, across to the screen
            // centre, then up to trunkY + 24, with a dot at the start.
            d.drawLine(x, y, x, branchY);
            d.drawLine(x, branchY, w / 2, branchY);
            d.drawLine(w / 2, branchY, w / 2, trunkY + 24);
            d.fillOval(x - 3, y - 3, 6, 6);
        }
        d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 30));
        // Faint side rules fill the lower 45 % of the screen every 44 pixels, leaving the centre
        // band between a fifth and four fifths of the width clear.
        for (int y = (int)(h * 0.55); y < h; y += 44) {
            d.drawLine(30, y, w / 5, y);
            d.drawLine(w * 4 / 5, y, w - 30, y);
        }
    }

    private void drawForegroundFragments(Graphics2D d, int w, int h, int origin, Color accent) {
        d.translate(origin, origin);
        d.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 18; i++) {
            // Fixed multipliers scatter 18 fragments deterministically; the offsets let x range
            // over -50..w+49 and y over -40..h+39, partly into the overscan.
            int x = Math.floorMod(i * 263 + 91, w + 100) - 50;
            int y = Math.floorMod(i * 157 + 47, h + 80) - 40;
            int size = 9 + (i % 4) * 5;
            d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(),
                    24 + (i % 3) * 10));
            // i % 3 cycles square, circle and triangular shard, while i % 4 and i % 3 vary size
            // and alpha independently.
            if (i % 3 == 0) d.drawRect(x - size, y - size, size * 2, size * 2);
            else if (i % 3 == 1) d.drawOval(x - size, y - size, size * 2, size * 2);
            else {
                Path2D.Double shard = new Path2D.Double();
                shard.moveTo(x, y - size); shard.lineTo(x + size, y + size);
                shard.lineTo(x - size, y + size); shard.closePath();
                d.draw(shard);
            }
        }
    }

    /** Animates a dot from the selected card along its trace to the title emblem. */
    private void drawSelectionSignal(Graphics2D d, Source source, int w, int h, long tick,
            Color accent, double pointerX, double pointerY) {
        Rectangle selected = source.shapeSelectCardBounds(source.menuIndex());
        // Loops every 150 ticks; a frozen tick of 0 keeps the dot at the start point.
        double phase = Math.floorMod(tick, 150) / 150.0;
        // The signal leaves the selected shape, reaches its trace, then travels into the logo.
        int startX = selected.x + selected.width / 2
                + (int)Math.round(pointerX * 5);
        // Only the start point follows the pointer (up to 5 pixels); the rail and the emblem end
        // stay fixed.
        int startY = selected.y - 16 + (int)Math.round(pointerY * 5);
        int railY = (int)(h * 0.12) + 48 + source.menuIndex() * 15;
        int emblemX = w / 2;
        int x;
        int y;
        // Three legs: 42 % of the cycle rising to the rail, 40 % running along it to the centre,
        // 18 % rising to trunkY + 24. At tick 100 the phase is 0.667, on the horizontal leg at
        // local 0.617.
        if (phase < 0.42) {
            double local = phase / 0.42;
            x = startX;
            y = (int)Math.round(startY + (railY - startY) * local);
        } else if (phase < 0.82) {
            double local = (phase - 0.42) / 0.40;
            x = (int)Math.round(startX + (emblemX - startX) * local);
            y = railY;
        } else {
            double local = (phase - 0.82) / 0.18;
            x = emblemX;
            y = (int)Math.round(railY + ((int)(h * 0.12) + 24 - railY) * local);
        }
        // A translucent 16-pixel halo in the accent colour behind a near-white 6-pixel core.
        d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 72));
        d.fillOval(x - 8, y - 8, 16, 16);
        d.setColor(new Color(245, 250, 255, 210));
        d.fillOval(x - 3, y - 3, 6, 6);
    }

    private void drawGeometricField(Graphics2D d, Source source, int w, int h, Color accent) {
        // One cell per 1/24 of the width, at least 54 pixels; the loops start one cell before and
        // end one cell past the screen.
        int cell = Math.max(54, w / 24);
        d.setStroke(new BasicStroke(1f));
        for(int y = -cell; y < h + cell; y += cell) {
            for(int x = -cell; x < w + cell; x += cell) {
                // The seed can be negative at the first row and column; Math.abs keeps the alpha
                // within 18..35, and seed & 3 still yields 0..3, choosing both the outline and the
                // 0.1..0.4 blend toward cyan.
                int seed = x * 31 + y * 17;
                // Sine and cosine of the seed add a fixed sub-cell offset of up to 8 and 6 pixels,
                // breaking the grid without animation.
                double drift = Math.sin(seed * 0.006) * 8.0;
                int alpha = 18 + Math.abs(seed % 18);
                Color tint = source.blend(accent, new Color(111, 224, 255), ((seed & 3) + 1) * 0.1);
                d.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), alpha));
                int px = x + cell / 2 + (int)Math.round(drift);
                int py = y + cell / 2 + (int)Math.round(Math.cos(seed * 0.005) * 6.0);
                int s = Math.max(12, cell / 5);
                if((seed & 3) == 0) d.drawRect(px - s, py - s, s * 2, s * 2);
                else if((seed & 3) == 1) d.drawOval(px - s, py - s, s * 2, s * 2);
                else {
                    Path2D tri = new Path2D.Double();
                    tri.moveTo(px, py - s);
                    tri.lineTo(px - s, py + s);
                    tri.lineTo(px + s, py + s);
                    tri.closePath();
                    d.draw(tri);
                }
            }
        }
    }

    private void drawWeather(Graphics2D d, int w, int h, long tick, Color accent) {
        d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for(int i = 0; i < 54; i++) {
            int seed = i * 97;
            // Long arithmetic avoids overflow on large ticks; floorMod wraps each streak over a
            // range 180 pixels wider than the screen, so it leaves one edge and re-enters from the
            // other. Horizontal speed is 2..4 pixels per tick and vertical 1..2.
            int x = Math.floorMod(seed * 23L + tick * (2 + i % 3), w + 180) - 90;
            int y = Math.floorMod(seed * 41L + tick * (1 + i % 2), h + 140) - 70;
            int len = 16 + (i % 5) * 5;
            int alpha = 28 + (i % 4) * 11;
            // Every third streak is a fixed warm yellow; the rest take the accent.
            Color streak = (i % 3 == 0) ? new Color(247, 205, 92) : accent;
            d.setColor(new Color(streak.getRed(), streak.getGreen(), streak.getBlue(), alpha));
            // Each streak rises to the right, half as tall as it is long.
            d.drawLine(x, y, x + len, y - len / 2);
        }
    }

    private void drawShapeChoiceCard(Graphics2D d, Source source,
            ShapeChoice choice, int i) {
        Rectangle card = source.shapeSelectCardBounds(i);
        boolean selected = i == source.menuIndex();
        boolean hover = source.pointerOwnsFocus() && card.contains(source.mouseX(), source.mouseY());
        Color color = source.startingShapeColor(choice);
        long tick = menuVisualTick(source.animationTick());
        // pulse runs 0..1, and the i * 0.85 phase staggers cards so they do not pulse together; a
        // zero tick gives 0.
        double pulse = tick == 0 ? 0.0 : (Math.sin(tick * 0.06 + i * 0.85) * 0.5) + 0.5;
        // Hover lifts 8 pixels and selection 4; reduced motion keeps every card flat.
        int lift = AccessibilitySettings.motionIntensity() < 1.0 ? 0 : hover ? 8 : selected ? 4 : 0;
        Rectangle rendered = new Rectangle(card.x, card.y - lift, card.width, card.height);
        d.setColor(new Color(0, 0, 0, hover ? 92 : 62));
        // The shadow keeps the unlifted offset from the lifted card, so a raised card shows more
        // shadow.
        d.fillRoundRect(rendered.x + 8, rendered.y + 11, rendered.width, rendered.height, 8, 8);
        d.setColor(selected ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE_RAISED);
        d.fillRoundRect(rendered.x, rendered.y, rendered.width, rendered.height, 8, 8);
        d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
            hover ? 245 : selected ? 218 : 128));
        d.setStroke(new BasicStroke(hover ? 4f : (selected ? 3f : 2f)));
        d.drawRoundRect(rendered.x, rendered.y, rendered.width, rendered.height, 8, 8);

        // Hover spins continuously with the tick, selection sways within ±0.16 radians, and other
        // cards stay still.
        double interactionSpin = hover ? tick * 0.075
                : (selected ? Math.sin(tick * 0.035) * 0.16 : 0.0);
        double scale = AccessibilitySettings.motionIntensity() < 1.0 ? 1.0
                : hover ? 1.12 : (selected ? 1.06 + pulse * 0.025 : 1.0);
        // The shape is centred at 38 % of card height with a 56-pixel minimum size.
        int shapeSize = Math.max(56, (int)(rendered.height * 0.38));
        source.drawMenuShape(d, choice, rendered.x + rendered.width / 2.0,
                rendered.y + rendered.height * 0.38, shapeSize, scale, scale, color,
                -Math.PI / 2 + interactionSpin);
        source.drawCenteredText(d, source.titleCase(choice.name()), rendered.y + rendered.height - 43,
                UiTheme.SUBHEADING, UiTheme.TEXT_PRIMARY,
                rendered.x, rendered.width);
        d.setFont(UiTheme.LABEL);
        // The role text is fitted to the card width less 20 pixels; the label font is set first so
        // fitText can measure with it.
        source.drawCenteredText(d, PresentationSupport.fitText(d,
                Text.t("select.role." + choice.name().toLowerCase(Locale.ROOT)),
                rendered.width - 20), rendered.y + rendered.height - 17,
            UiTheme.LABEL, UiTheme.TEXT_SECONDARY,
            rendered.x, rendered.width);
    }

    /** Freezes motion-derived menu state when reduced motion or reduced flashes is enabled. */
    static long menuVisualTick(long tick) {
        // Either accessibility option yields tick 0, which every animated term in this renderer
        // treats as the rest state.
        return AccessibilitySettings.motionIntensity() < 1.0 || AccessibilitySettings.reducedFlashes()
                ? 0 : tick;
    }

    private void drawCardTexture(Graphics2D d, Rectangle bounds, Color accent, long tick, int seed) {
        // The clip is saved and restored so the texture lines, which overrun the bounds, do not
        // leak clipping into later drawing.
        Shape previousClip = d.getClip();
        d.setClip(bounds);
        d.setStroke(new BasicStroke(1f));
        // Starting one height to the left lets the 45° lines also cover the bottom-left corner;
        // lines are spaced 22 pixels apart.
        for(int x = -bounds.height; x < bounds.width + bounds.height; x += 22) {
            // Alpha varies 16..33 by position, tick and seed; the cached panel passes tick 0, so
            // its texture is static.
            int alpha = 16 + Math.floorMod(x + tick + seed * 17L, 18);
            d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
            d.drawLine(bounds.x + x, bounds.y + bounds.height,
                    bounds.x + x + bounds.height, bounds.y);
        }
        d.setClip(previousClip);
    }

    /** Reuses the panel art across frames; rebuilt when bounds, shape, colour or accessibility settings change. */
    private void drawConfirmPanelLayer(Graphics2D d, Source source, ShapeChoice shape,
            Rectangle panel, Color color) {
        // The key includes the accessibility version; the ghost shape's rotation is captured when
        // the cache is built and stays fixed while the key is unchanged.
        String key = panel.x + "," + panel.y + "," + panel.width + "x" + panel.height
                + ":" + shape + ":" + color.getRGB() + ":" + AccessibilitySettings.version();
        if (confirmPanelCache == null || !confirmPanelCacheKey.equals(key)) {
            if (confirmPanelCache != null) confirmPanelCache.flush();
            // The extra 14 x 16 pixels hold the shadow drawn 8 right and 10 down plus the border
            // stroke.
            confirmPanelCache = RenderImageFactory.translucent(panel.width + 14, panel.height + 16);
            Graphics2D g = confirmPanelCache.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Translating by the panel origin lets the panel code draw in screen coordinates while
            // landing at the image's origin.
            g.translate(-panel.x, -panel.y);
            drawConfirmPanel(g, source, panel, color, 0L);
            drawLargeGhostShape(g, source, shape, panel, color);
            g.dispose();
            confirmPanelCacheKey = key;
        }
        d.drawImage(confirmPanelCache, panel.x, panel.y, null);
    }

    private void drawConfirmPanel(Graphics2D d, Source source, Rectangle panel, Color color, long tick) {
        d.setColor(new Color(0, 0, 0, 104));
        // Drop shadow offset 8 right and 10 down, under the gradient fill.
        d.fillRoundRect(panel.x + 8, panel.y + 10, panel.width, panel.height, 8, 8);
        d.setPaint(new GradientPaint(panel.x, panel.y, UiTheme.SURFACE_RAISED,
                panel.x + panel.width, panel.y + panel.height,
                source.blend(UiTheme.SURFACE_LOW, color, 0.10)));
        d.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 8, 8);
        d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 172));
        d.setStroke(new BasicStroke(2f));
        d.drawRoundRect(panel.x, panel.y, panel.width, panel.height, 8, 8);
        drawCardTexture(d, new Rectangle(panel.x + 18, panel.y + 18,
                panel.width - 36, panel.height - 36), color, tick, 7);
        d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 42));
        // A 104-pixel tinted band across the top of the inset area sits behind the heading and
        // role text.
        d.fillRoundRect(panel.x + 18, panel.y + 18, panel.width - 36, 104, 8, 8);
    }

    private void drawLargeGhostShape(Graphics2D d, Source source, ShapeChoice shape,
            Rectangle panel, Color color) {
        Graphics2D ghost = (Graphics2D)d.create();
        Composite old = ghost.getComposite();
        // 7.5 % opacity; the shape is centred at 83 % of panel width, at least 260 pixels, and
        // whatever falls outside the cache image is cut off.
        ghost.setComposite(AlphaComposite.SrcOver.derive(0.075f));
        source.drawMenuShape(ghost, shape, panel.x + panel.width * 0.83,
                panel.y + panel.height * 0.27, Math.max(260, panel.height / 2),
                1.0, 1.0, color, menuVisualTick(source.animationTick()) * 0.01);
        ghost.setComposite(old);
        ghost.dispose();
    }

    private void drawHeroShapeWell(Graphics2D d, Source source, ShapeChoice shape,
            Rectangle identityColumn, Rectangle panel) {
        Color color = source.startingShapeColor(shape);
        // The well fits the column and a third of the panel height; with a 600-pixel panel and a
        // 300-pixel column it is 198.
        int well = Math.min(identityColumn.width, (int)(panel.height * 0.33));
        int x = identityColumn.x + (identityColumn.width - well) / 2;
        int y = panel.y + (int)(panel.height * 0.230);
        d.setColor(new Color(0, 0, 0, 72));
        d.fillOval(x + 10, y + 18, well - 20, well - 10);
        // Four concentric rings, each inset 18 pixels further, fading in alpha from 92 to 41.
        for (int ring = 0; ring < 4; ring++) {
            int inset = ring * 18;
            d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                92 - ring * 17));
            d.setStroke(new BasicStroke(2f));
            d.drawOval(x + inset, y + inset, well - inset * 2, well - inset * 2);
        }
        // A slow idle rotation added to the upright -π/2; it stays at rest when menuVisualTick
        // returns 0.
        double idle = menuVisualTick(source.animationTick()) * 0.018;
        source.drawMenuShape(d, shape, identityColumn.x + identityColumn.width / 2.0,
                panel.y + panel.height * 0.415, Math.max(112, (int)(panel.height * 0.202)),
                1.0, 1.0, color, -Math.PI / 2 + idle);
    }
}
