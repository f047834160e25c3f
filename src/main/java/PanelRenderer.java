/*
 * Builds menu overlay chrome (a full-screen backdrop, an outer shell, an inner content panel and
 * an optional title plate) and draws it as cached images. Each public overload fills in defaults
 * and passes its arguments down to one full-argument method. The defaults are a textured
 * background, the SQUARE shape and the neutral chromatic profile. The overlay is rendered once
 * into a screen-sized translucent image and copied to the screen until its cache key changes. The
 * title plate has its own single-entry cache, and it is rendered into the overlay image during an
 * overlay rebuild. Both caches are static, shared by every caller, and cleared together by
 * invalidate.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/** Draws reusable menu panel chrome. */
final class PanelRenderer {
    /**
     * Holds only the most recently rendered overlay, so alternating between two different layouts
     * re-renders on every switch.
     */
    private static BufferedImage cachedOverlayImage;
    /**
     * Starts empty, which never equals a built key because built keys always contain "x" and
     * "|o=", so the first call always renders.
     */
    private static String cachedOverlayKey = "";
    /**
     * Single-entry title cache, keyed separately from the overlay so a title plate can be reused
     * without a full overlay rebuild.
     */
    private static BufferedImage cachedTitleImage;
    private static String cachedTitleKey = "";

    private PanelRenderer() {}

    /**
     * Forces every cached frame to be rendered again.
     */
    static void invalidate() {
        // Flushing releases the images' resources before the references are dropped; the next call
        // sees a null image and renders again.
        if (cachedOverlayImage != null) cachedOverlayImage.flush();
        if (cachedTitleImage != null) cachedTitleImage.flush();
        cachedOverlayImage = null;
        cachedTitleImage = null;
        cachedOverlayKey = "";
        cachedTitleKey = "";
    }

    /**
     * Shortest overload: textured background on, then the next overload adds SQUARE, and the one
     * after that adds the neutral profile.
     */
    static void drawOverlay(Graphics2D g, int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink) {
        drawOverlay(g, screenWidth, screenHeight, outer, inner, titlePanel, title, ink, true);
    }

    static void drawOverlay(Graphics2D g, int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink, boolean texturedBackground) {
        drawOverlay(g, screenWidth, screenHeight, outer, inner, titlePanel, title, ink, texturedBackground, ShapeChoice.SQUARE);
    }

    static void drawOverlay(Graphics2D g, int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink, boolean texturedBackground, ShapeChoice shape) {
        drawOverlay(g, screenWidth, screenHeight, outer, inner, titlePanel, title, ink, texturedBackground, shape, InterfaceBackgroundChrome.ChromaticProfile.neutral());
    }

    static void drawOverlay(Graphics2D g, int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink, boolean texturedBackground, ShapeChoice shape, InterfaceBackgroundChrome.ChromaticProfile materialProfile) {
        // All drawing happens inside overlayImage; this only copies the full-screen result at the
        // origin, covering the whole screen.
        g.drawImage(overlayImage(screenWidth, screenHeight, outer, inner, titlePanel, title, ink, texturedBackground, shape, materialProfile), 0, 0, null);
    }

    /**
     * Renders the overlay ahead of time without touching any screen graphics.
     */
    static void prewarmOverlay(int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, Color ink, boolean texturedBackground) {
        prewarmOverlay(screenWidth, screenHeight, outer, inner, titlePanel, ink, texturedBackground, ShapeChoice.SQUARE);
    }

    static void prewarmOverlay(int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, Color ink, boolean texturedBackground, ShapeChoice shape) {
        // A null title gives the same key as an empty title, so a later drawOverlay with no title
        // and the same geometry reuses this image, while any real title forces a rebuild. This
        // path always uses the neutral profile.
        overlayImage(screenWidth, screenHeight, outer, inner, titlePanel, null, ink, texturedBackground, shape);
    }

    private static BufferedImage overlayImage(int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink, boolean texturedBackground, ShapeChoice shape) {
        return overlayImage(screenWidth, screenHeight, outer, inner, titlePanel, title, ink, texturedBackground, shape, InterfaceBackgroundChrome.ChromaticProfile.neutral());
    }

    private static BufferedImage overlayImage(int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink, boolean texturedBackground, ShapeChoice shape, InterfaceBackgroundChrome.ChromaticProfile materialProfile) {
        String key = overlayCacheKey(screenWidth, screenHeight, outer, inner, titlePanel, title, ink, texturedBackground, shape, materialProfile);
        // Rebuilds when there is no image, when the size differs, or when any keyed input differs;
        // for example, a change of ink colour changes the accent part of the key.
        if (cachedOverlayImage == null || cachedOverlayImage.getWidth() != screenWidth || cachedOverlayImage.getHeight() != screenHeight || !cachedOverlayKey.equals(key)) {
            if (cachedOverlayImage != null) cachedOverlayImage.flush();
            // Allocates a new screen-sized image on every rebuild rather than clearing the old
            // one, which has just been flushed.
            cachedOverlayImage = RenderImageFactory.translucent(screenWidth, screenHeight);
            Graphics2D cacheGraphics = cachedOverlayImage.createGraphics();
            drawOverlayDirect(cacheGraphics, screenWidth, screenHeight, outer, inner, titlePanel, title, ink, texturedBackground, shape, materialProfile);
            cacheGraphics.dispose();
            cachedOverlayKey = key;
        }
        return cachedOverlayImage;
    }

    private static String overlayCacheKey(int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink, boolean texturedBackground, ShapeChoice shape, InterfaceBackgroundChrome.ChromaticProfile materialProfile) {
        // Every visual input goes into the key, including the accessibility version, so changing
        // those settings forces a re-render; ink is keyed by getRGB, which includes alpha.
        return screenWidth + "x" + screenHeight + "|o=" + rectKey(outer) + "|c=" + rectKey(inner) + "|t=" + rectKey(titlePanel) + "|title=" + (title == null ? "" : title) + "|accent=" + ink.getRGB() + "|textured=" + texturedBackground + "|shape=" + shape + "|profile=" + materialProfile.cacheKey() + "|access=" + AccessibilitySettings.version();
    }

    private static String rectKey(Rectangle rectangle) {
        // Includes x and y as well as size, so moving a panel also invalidates the overlay.
        return rectangle.x + "," + rectangle.y + "," + rectangle.width + "," + rectangle.height;
    }

    private static void drawOverlayDirect(Graphics2D g, int screenWidth, int screenHeight, Rectangle outer, Rectangle inner, Rectangle titlePanel, String title, Color ink, boolean texturedBackground, ShapeChoice shape, InterfaceBackgroundChrome.ChromaticProfile materialProfile) {
        // Fills the whole image first, so every pixel outside the panels shows the backdrop
        // colour.
        g.setColor(UiTheme.BACKDROP);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Shape outerShape = InterfaceBackgroundChrome.structuralShape(outer, shape, InterfaceBackgroundChrome.Layer.SHELL);
        Shape innerShape = InterfaceBackgroundChrome.structuralShape(inner, shape, InterfaceBackgroundChrome.Layer.CONTENT);
        g.setColor(UiTheme.SURFACE_LOW);
        g.fill(outerShape);
        if (texturedBackground) {
            // Texture is drawn through a clipped copy so it stays inside the outer shape and the
            // clip does not carry over to the border and inner panel drawn next on g.
            Graphics2D clipped = (Graphics2D) g.create();
            clipped.clip(outerShape);
            drawFrozenTexture(clipped, outer, ink, false, shape, materialProfile);
            clipped.dispose();
        }
        // Only ink's RGB is used; the outer border gets alpha 210 and the inner border 105,
        // whatever ink's own alpha is.
        g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 210));
        // This 2px stroke stays set on g and is also used for the inner outline below.
        g.setStroke(new BasicStroke(2)); g.draw(outerShape);
        g.setColor(UiTheme.SURFACE);
        g.fill(innerShape);
        if (texturedBackground) {
            Graphics2D clipped = (Graphics2D) g.create();
            clipped.clip(innerShape);
            drawFrozenTexture(clipped, inner, ink, true, shape, materialProfile);
            clipped.dispose();
        }
        g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 105));
        g.draw(innerShape);
        // A null or blank title skips the plate; otherwise drawTitle composites its own cached
        // plate into this overlay image.
        if (title != null && !title.isBlank()) drawTitle(g, title, titlePanel, ink, shape, materialProfile);
    }

    static void drawSoftInfoCard(Graphics2D g, int x, int y, int width, int height, Color ink) {
        UiVisualLanguage.drawPanel(g, new Rectangle(x, y, width, height), UiVisualLanguage.Role.INFORMATION, ink);
    }

    static void drawFrozenTexture(Graphics2D g, Rectangle bounds, Color ink, boolean content) {
        drawFrozenTexture(g, bounds, ink, content, ShapeChoice.SQUARE);
    }

    static void drawFrozenTexture(Graphics2D g, Rectangle bounds, Color ink, boolean content, ShapeChoice shape) {
        drawFrozenTexture(g, bounds, ink, content, shape, InterfaceBackgroundChrome.ChromaticProfile.neutral());
    }

    static void drawFrozenTexture(Graphics2D g, Rectangle bounds, Color ink, boolean content, ShapeChoice shape, InterfaceBackgroundChrome.ChromaticProfile materialProfile) {
        // The content flag selects the CONTENT layer; otherwise the SHELL layer is drawn.
        InterfaceBackgroundChrome.draw(g, bounds, ink, shape,
            content ? InterfaceBackgroundChrome.Layer.CONTENT : InterfaceBackgroundChrome.Layer.SHELL,
            materialProfile);
    }

    static void drawTitle(Graphics2D g, String title, Rectangle panel, Color ink) {
        drawTitle(g, title, panel, ink, ShapeChoice.SQUARE);
    }

    static void drawTitle(Graphics2D g, String title, Rectangle panel, Color ink, ShapeChoice shape) {
        drawTitle(g, title, panel, ink, shape, InterfaceBackgroundChrome.ChromaticProfile.neutral());
    }

    static void drawTitle(Graphics2D graphics, String title, Rectangle panel, Color ink, ShapeChoice shape, InterfaceBackgroundChrome.ChromaticProfile materialProfile) {
        // Keyed on panel size, not position, because the cached plate is drawn at the origin and
        // placed at panel.x and panel.y only when it is copied.
        String key = panel.width + "x" + panel.height + "|" + title + "|" + ink.getRGB() + "|shape=" + shape + "|profile=" + materialProfile.cacheKey() + "|access=" + AccessibilitySettings.version();
        if (cachedTitleImage == null || !cachedTitleKey.equals(key)) {
            if (cachedTitleImage != null) cachedTitleImage.flush();
            // One extra pixel in each direction keeps the column and row at width and height,
            // where the 2px outline's right and bottom edges land; the shadow's 5px and 7px offset
            // runs past the image and is cut off.
            cachedTitleImage = RenderImageFactory.translucent(panel.width + 1, panel.height + 1);
            Graphics2D cache = cachedTitleImage.createGraphics();
            // Renders at the origin so the same image can be copied to any panel position.
            drawTitleDirect(cache, title, new Rectangle(0, 0, panel.width, panel.height), ink, shape, materialProfile);
            cache.dispose();
            cachedTitleKey = key;
        }
        graphics.drawImage(cachedTitleImage, panel.x, panel.y, null);
    }

    private static void drawTitleDirect(Graphics2D g, String title, Rectangle panel, Color ink, ShapeChoice shape, InterfaceBackgroundChrome.ChromaticProfile materialProfile) {
        // Here x and y are zero when called from drawTitle, because that caller passes an origin
        // rectangle.
        int w = panel.width, h = panel.height, x = panel.x, y = panel.y;
        g.setColor(UiTheme.SHADOW);
        // Shadow goes first, offset 5px right and 7px down, so the plate drawn next covers all of
        // it except the offset edge.
        g.fill(InterfaceBackgroundChrome.structuralShape(new Rectangle(x + 5, y + 7, w, h), shape, InterfaceBackgroundChrome.Layer.TITLE));
        g.setPaint(new GradientPaint(x, y, UiTheme.SURFACE_LOW, x + w, y + h, UiTheme.SURFACE_RAISED));
        Shape titleShape = InterfaceBackgroundChrome.structuralShape(panel, shape, InterfaceBackgroundChrome.Layer.TITLE);
        g.fill(titleShape);
        // Layer texture is drawn over the gradient fill, and the outline is stroked last so it
        // sits on top.
        InterfaceBackgroundChrome.draw(g, panel, ink, shape,
                InterfaceBackgroundChrome.Layer.TITLE, materialProfile);
        g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), 165));
        g.setStroke(new BasicStroke(2));
        g.draw(titleShape);
        // The baseline is fixed 41px below the plate top whatever the plate height; the text is
        // only centred horizontally.
        drawCenteredText(g, title, y + 41, UiTheme.DISPLAY, UiTheme.TEXT_PRIMARY, x, w);
    }

    private static void drawCenteredText(Graphics2D g, String text, int y, Font font, Color colour, int panelX, int panelWidth) {
        // Centring uses panelX plus half the spare width; for a 300px panel and 120px text, startX
        // is panelX + 90. Text wider than the panel gets a negative offset and is not trimmed.
        g.setFont(font); g.setColor(colour); int startX = panelX + (panelWidth - g.getFontMetrics().stringWidth(text)) / 2; g.drawString(text, startX, y);
    }
}
