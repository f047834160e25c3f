/*
 * Paints a layer in one of two ways. It either draws straight onto the target, or draws into an
 * offscreen premultiplied ARGB image at device resolution and then copies that image with one
 * untransformed drawImage. The offscreen path is taken only when the policy allows it and the
 * surface is not an image buffer and uses opaque SrcOver. For comparison-eligible instances, the
 * policy can be overridden by the overlayComposition mode. Each draw stores its construction and
 * composition times on the instance. Comparison-eligible instances also keep the slowest time
 * seen, with a description of it, in static fields.
 */
package dev.branolio.render;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

public final class LayerRasterComposer {
    /**
     * Read once when the class loads. It needs Linux, the OpenGL pipeline property set to true,
     * and layerComposition not set to false (it defaults to true).
     */
    private static final boolean ENABLED = System.getProperty("os.name", "").startsWith("Linux") &&
        Boolean.parseBoolean(System.getProperty("sun.java2d.opengl", "false")) &&
        Boolean.parseBoolean(System.getProperty("shape.render.layerComposition", "true"));

    /**
     * The offscreen image is reused across draws until the device-space size changes.
     */
    private BufferedImage image;
    private final boolean comparisonEligible;

    private long constructionNanos;

    private long compositionNanos;

    /**
     * Shared by all instances; only comparison-eligible instances update it.
     */
    private static long slowestCompositionNanos;

    private static String slowBoundary = "No buffered composition captured";

    public static String slowBoundary() {

        return slowBoundary;
    }

    public static void resetBoundary() {
        slowestCompositionNanos = 0L;
        slowBoundary = "No buffered composition captured";
    }

    /**
     * Describes the source image's size, type, premultiplication and colour model, together with
     * the target's state.
     */
    public static String describeBoundary(Graphics2D graphics, BufferedImage source) {
        return "source=" + source.getWidth() + "x" + source.getHeight() + "/type=" + source.getType()
            + "/premult=" + source.isAlphaPremultiplied() + "/colorModel=" + source.getColorModel().getClass().getSimpleName()
            + ' ' + describeTarget(graphics);
    }

    private static String describeTarget(Graphics2D graphics) {
        return "target=" + graphics.getDeviceConfiguration().getClass().getName()
            + " transform=" + graphics.getTransform()
            + " deviceTransform=" + graphics.getDeviceConfiguration().getDefaultTransform()
            + " interpolation=" + graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION)
            + " composite=" + (graphics.getComposite() instanceof AlphaComposite alpha
            ? "rule=" + alpha.getRule() + "/alpha=" + alpha.getAlpha() : graphics.getComposite().getClass().getName())
            + " clip=" + graphics.getClipBounds();
    }

    public LayerRasterComposer() {
        this(false);
    }

    public LayerRasterComposer(boolean comparisonEligible) { this.comparisonEligible = comparisonEligible; }

    public long constructionNanos() {
        return constructionNanos;
    }

    public long compositionNanos() {
        return compositionNanos;
    }

    public void resetTimings() {
        compositionNanos = 0L;
        constructionNanos = 0L;
    }

    public static String comparisonMode() { return System.getProperty("shape.render.overlayComposition", "default"); }

    /**
     * When OpenGL is not requested, the mode is ignored. Otherwise "direct" forces false,
     * "buffered" forces true, and any other value, including "default", falls back to
     * productionPolicy.
     */
    public static boolean comparisonEnabled(String mode, boolean openGlRequested, boolean productionPolicy) {
        if (!openGlRequested) {
            return productionPolicy;
        }
        return switch (mode) {
            case "direct" -> false;
            case "buffered" -> true;
            default -> productionPolicy;
        };
    }

    public static boolean applies(Graphics2D graphics) {
        return ENABLED && eligibleSurface(graphics);
    }

    /**
     * Only opaque SrcOver qualifies, so any other composite rule or an alpha below 1 always takes
     * the direct path. Image-buffer devices, meaning targets that are themselves images, are also
     * excluded.
     */
    private static boolean eligibleSurface(Graphics2D graphics) {
        return graphics.getDeviceConfiguration() != null &&
            graphics.getDeviceConfiguration().getDevice().getType() != GraphicsDevice.TYPE_IMAGE_BUFFER &&
            graphics.getComposite() instanceof AlphaComposite alpha &&
            alpha.getRule() == AlphaComposite.SRC_OVER && alpha.getAlpha() == 1f;
    }

    /**
     * On the direct path, all painter time goes into constructionNanos and compositionNanos stays
     * 0. In "direct" mode that time competes for the same static slowest-time record as buffered
     * compositions.
     */
    public void draw(Graphics2D graphics, int width, int height, Consumer<Graphics2D> painter) {
        resetTimings();
        boolean buffered = comparisonEligible
            ? comparisonEnabled(comparisonMode(), Boolean.parseBoolean(System.getProperty("sun.java2d.opengl", "false")), ENABLED)
            : ENABLED;
        if (!buffered || !eligibleSurface(graphics)) {
            long construction = System.nanoTime();
            painter.accept(graphics);
            constructionNanos = System.nanoTime() - construction;
            if (comparisonEligible && "direct".equals(comparisonMode()) && constructionNanos > slowestCompositionNanos) {
                slowestCompositionNanos = constructionNanos;
                slowBoundary = "stage=direct-target nanos=" + constructionNanos +
                    " logical=" + width + "x" + height + ' ' + describeTarget(graphics);
            }
            return;
        }
        drawRasterized(graphics, width, height, painter);
    }

    /**
     * This method can be called without the checks in draw(). If the size is zero or negative, or
     * the device bounds are empty, it returns with both timings at 0.
     */
    public void drawRasterized(Graphics2D graphics, int width, int height, Consumer<Graphics2D> painter) {
        resetTimings();
        if (width <= 0 || height <= 0) {
            return;
        }
        long construction = System.nanoTime();
        AffineTransform transform = graphics.getTransform();
        Rectangle logical = new Rectangle(0,0,width,height);
        // These are the device-pixel bounds of the logical area. For example, a pure 2x scale
        // turns 100x50 into 200x100 at 0,0.
        Rectangle physical = transform.createTransformedShape(logical).getBounds();
        if (physical.isEmpty()) {
            return;
        }
        Shape clip = graphics.getClip();
        // A new image is allocated only when the size changes. The old one is flushed first so it
        // releases its cached resources.
        if (image == null || image.getWidth() != physical.width || image.getHeight() != physical.height) {
            if (image != null) {
                image.flush();
            }
            image = new BufferedImage(physical.width, physical.height, BufferedImage.TYPE_INT_ARGB_PRE);
        }

        Graphics2D buffer = image.createGraphics();
        try {
            // Because the image is reused, the Clear fill wipes the previous frame's pixels before
            // painting.
            buffer.setComposite(AlphaComposite.Clear);
            buffer.fillRect(0,0,physical.width,physical.height);
            buffer.setComposite(AlphaComposite.SrcOver);
            // The target's hints, font, stroke and paint are copied, so the painter starts with
            // the same state it would have on the target.
            buffer.setRenderingHints(graphics.getRenderingHints());
            buffer.setFont(graphics.getFont());
            buffer.setStroke(graphics.getStroke());
            buffer.setPaint(graphics.getPaint());
            // Shifting by the device origin before applying the painter's transform maps device
            // pixel (physical.x, physical.y) to buffer pixel (0,0).
            buffer.translate(-physical.x, -physical.y);
            buffer.transform(transform);
            // Limits painting to the logical rectangle, then intersects that with the caller's
            // clip. Both are in the painter's user space.
            buffer.setClip(logical);
            if (clip != null) {
                buffer.clip(clip);
            }
            painter.accept(buffer);
        } finally {
            buffer.dispose();
        }
        constructionNanos = System.nanoTime() - construction;

        long composition = System.nanoTime();
        Graphics2D target = (Graphics2D) graphics.create();
        try {
            // With an identity transform the image lands one buffer pixel per device pixel. The
            // caller's clip is therefore converted to device space, and nearest-neighbour
            // interpolation is set for the copy.
            target.setTransform(new AffineTransform());
            target.setClip(clip == null ? null : transform.createTransformedShape(clip));
            target.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            target.drawImage(image, physical.x, physical.y, null);
            compositionNanos = System.nanoTime() - composition;
            // Only composition time is compared here. Construction time on this path is not
            // recorded in the static slowest-time fields.
            if (comparisonEligible && compositionNanos > slowestCompositionNanos) {
                slowestCompositionNanos = compositionNanos;
                slowBoundary = "stage=buffered-compose nanos=" + compositionNanos +
                    ' ' + describeBoundary(target, image) +
                    " painterTransform=" + transform +
                    " origin=" + physical.x + ',' + physical.y;
            }
        } finally {
            target.dispose();
        }
    }
}
