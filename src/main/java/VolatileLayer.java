/*
 * Renders a layer by having a Painter draw into an offscreen buffer, optionally at reduced
 * resolution, and then stretching that buffer onto the target graphics over the requested
 * rectangle. It first tries an accelerated VolatileImage kept across calls. It falls back to a
 * cached BufferedImage when the software backend is active, the Linux OpenGL raster path applies,
 * the target has no usable device, or the volatile contents are lost twice. Both buffers are only
 * ever regrown, and invalidate() releases them. Counters record each outcome for profilerText().
 */
import dev.branolio.render.LayerRasterComposer;
import dev.branolio.render.RenderBackendMode;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

final class VolatileLayer {
    private final int transparency;
    private final boolean rasterizeOnLinuxOpenGl;
    private VolatileImage volatileImage;
    private BufferedImage fallbackImage;
    /**
     * Counters only increase; profilerText prints volatile, fallback and lost counts, then created
     * and incompatible surface counts, e.g. "10/2/1 c/i=3/0".
     */
    private int volatileDraws;
    private int fallbackDraws;
    private int lostFrames;
    private int createdSurfaces;
    private int incompatibleSurfaces;

    VolatileLayer(int transparency) {
        this(transparency, false);
    }

    VolatileLayer(int transparency, boolean rasterizeOnLinuxOpenGl) {
        this.transparency = transparency;
        this.rasterizeOnLinuxOpenGl = rasterizeOnLinuxOpenGl;
    }

    void draw(Graphics2D graphics, int x, int y, int width, int height, Painter painter) {
        drawScaled(graphics, x, y, width, height, 1.0, painter);
    }

    void drawScaled(Graphics2D graphics, int x, int y, int width, int height, double scale, Painter painter) {
        int sourceWidth = Math.max(1, width);
        int sourceHeight = Math.max(1, height);
        // Scale is clamped to 0.25..1.0, and each buffer side is ceil(side × scale) but at least
        // 1; e.g. width 301 at scale 0.5 gives ceil(150.5) = 151, scale 3 becomes 1.0 and scale
        // 0.1 becomes 0.25.
        double clampedScale = Math.max(0.25, Math.min(1.0, scale));
        int scaledWidth = Math.max(1, (int) Math.ceil(sourceWidth * clampedScale));
        int scaledHeight = Math.max(1, (int) Math.ceil(sourceHeight * clampedScale));
        if (drawVolatile(graphics, x, y, sourceWidth, sourceHeight, scaledWidth, scaledHeight, clampedScale, painter)) {
            volatileDraws++;
            return;
        }
        fallbackDraws++;
        drawBuffered(graphics, x, y, sourceWidth, sourceHeight, scaledWidth, scaledHeight, clampedScale, painter);
    }

    String profilerText() {
        return volatileDraws + "/" + fallbackDraws + "/" + lostFrames
                + " c/i=" + createdSurfaces + "/" + incompatibleSurfaces;
    }

    private boolean drawVolatile(Graphics2D graphics, int x, int y, int width, int height,
                                 int bufferWidth, int bufferHeight, double scale, Painter painter) {
        if (RenderPipelineConfig.activeBackend() == RenderBackendMode.SOFTWARE) {
            return false;
        }
        if (rasterizeOnLinuxOpenGl && LayerRasterComposer.applies(graphics)) {
            return false;
        }
        GraphicsConfiguration configuration = acceleratedConfiguration(graphics);
        if (configuration == null) {
            return false;
        }
        VolatileImage image = volatileImage(configuration, bufferWidth, bufferHeight);
        if (image == null) {
            return false;
        }
        // Each pass clears and repaints the whole buffer, because a volatile surface may lose its
        // contents at any time. If both passes lose them, the method returns false and drawScaled
        // repaints into the fallback buffer, so the painter can run up to three times in one call.
        for (int attempt = 0; attempt < 2; attempt++) {
            // An incompatible surface cannot be reused, so the cached field is dropped to force
            // volatileImage() to allocate a new one; other validate results fall through because
            // the repaint below overwrites everything anyway.
            if (image.validate(configuration) == VolatileImage.IMAGE_INCOMPATIBLE) {
                incompatibleSurfaces++;
                volatileImage = null;
                image = volatileImage(configuration, bufferWidth, bufferHeight);
                if (image == null) return false;
            }
            Graphics2D bufferGraphics = image.createGraphics();
            clear(bufferGraphics, bufferWidth, bufferHeight);
            if (scale != 1.0) bufferGraphics.scale(scale, scale);
            painter.paint(bufferGraphics);
            bufferGraphics.dispose();
            if (!image.contentsLost()) {
                // Cached buffers may be larger than requested, so only the top-left bufferWidth ×
                // bufferHeight region is sampled and stretched to width × height.
                drawComposited(graphics, image, x, y, width, height, bufferWidth, bufferHeight);
                return true;
            }
            lostFrames++;
        }
        return false;
    }

    private VolatileImage volatileImage(GraphicsConfiguration configuration, int width, int height) {
        // The buffer is reallocated only when missing or too small in either dimension, so a
        // larger one is reused and never shrunk. A RuntimeException from allocation leaves the
        // field null, which makes the caller fall back.
        if (volatileImage == null || volatileImage.getWidth() < width || volatileImage.getHeight() < height) {
            try {
                volatileImage = configuration.createCompatibleVolatileImage(width, height, transparency);
                createdSurfaces++;
            } catch (RuntimeException ignored) {
                volatileImage = null;
            }
        }
        return volatileImage;
    }

    void invalidate() {
        if (volatileImage != null) volatileImage.flush();
        if (fallbackImage != null) fallbackImage.flush();
        volatileImage = null;
        fallbackImage = null;
    }

    private GraphicsConfiguration acceleratedConfiguration(Graphics2D graphics) {
        GraphicsConfiguration deviceConfiguration = graphics.getDeviceConfiguration();
        // Targets on an image-buffer device, such as graphics drawing into a BufferedImage, return
        // null and take the software path.
        return deviceConfiguration != null
                && deviceConfiguration.getDevice() != null
                && deviceConfiguration.getDevice().getType() != GraphicsDevice.TYPE_IMAGE_BUFFER
                ? deviceConfiguration : null;
    }

    private void drawBuffered(Graphics2D graphics, int x, int y, int width, int height,
                              int bufferWidth, int bufferHeight, double scale, Painter painter) {
        BufferedImage image = fallbackImage(bufferWidth, bufferHeight);
        Graphics2D bufferGraphics = image.createGraphics();
        // With an identity transform, the optional scale below is the only transform applied to
        // the painter.
        bufferGraphics.setTransform(new AffineTransform());
        clear(bufferGraphics, bufferWidth, bufferHeight);
        if (scale != 1.0) bufferGraphics.scale(scale, scale);
        painter.paint(bufferGraphics);
        bufferGraphics.dispose();
        drawComposited(graphics, image, x, y, width, height, bufferWidth, bufferHeight);
    }

    private void drawComposited(Graphics2D graphics, Image image, int x, int y, int width, int height,
                                int sourceWidth, int sourceHeight) {
        Graphics2D g = (Graphics2D) graphics.create();
        // Nearest-neighbour sampling is requested only when the buffer is being stretched, i.e.
        // when scale was below 1.
        if (sourceWidth != width || sourceHeight != height) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }
        g.drawImage(image, x, y, x + width, y + height, 0, 0, sourceWidth, sourceHeight, null);
        g.dispose();
    }

    private BufferedImage fallbackImage(int width, int height) {
        if (fallbackImage == null || fallbackImage.getWidth() < width
                || fallbackImage.getHeight() < height) {
            fallbackImage = transparency == Transparency.OPAQUE
                    ? RenderImageFactory.opaque(width, height)
                    : RenderImageFactory.translucent(width, height);
        }
        return fallbackImage;
    }

    private void clear(Graphics2D graphics, int width, int height) {
        Composite composite = graphics.getComposite();
        // Opaque layers are overwritten with Src and translucent ones are set to fully transparent
        // with Clear, so nothing from an earlier frame survives in the reused buffer; the prior
        // composite is restored and antialiasing is enabled for the painter.
        graphics.setComposite(transparency == Transparency.OPAQUE
                ? AlphaComposite.Src : AlphaComposite.Clear);
        graphics.fillRect(0, 0, width, height);
        graphics.setComposite(composite);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * Receives a cleared buffer graphics already scaled, so it paints in unscaled layer
     * coordinates and may be invoked more than once per draw.
     */
    interface Painter {
        void paint(Graphics2D graphics);
    }
}
