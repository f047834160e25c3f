/*
 * Draws control frames by drawing a cached pre-rendered image, then overlays interaction ink for
 * states that call for it. frame builds a string key from size, state, accent RGB, shape and the
 * accessibility settings version, and renderFrame paints each new key into a fresh translucent
 * image. The boolean overloads map enabled to IDLE and disabled to DISABLED. The shapeless
 * overloads pass null, which selects a rounded rectangle.
 */
import dev.branolio.cache.WeightedRenderCache;
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

final class ButtonChromeRenderer {
    private static final long FRAME_CACHE_BUDGET_BYTES = 24L * 1024L * 1024L;

    private final WeightedRenderCache<String, BufferedImage> frameCache = new WeightedRenderCache<>(
        "buttonChromeFrameCache",
        256,
        FRAME_CACHE_BUDGET_BYTES,
        image -> (long) image.getWidth() * image.getHeight() * 4L,
        image -> (long) image.getWidth() * image.getHeight(),
        BufferedImage::flush
    );

    void drawFrame(Graphics2D g, int x, int y, int width, int height, boolean enabled, Color accent) {
        drawFrame(g, x, y, width, height, enabled ? UiControlState.IDLE : UiControlState.DISABLED, accent);
    }

    void drawFrame(Graphics2D g, int x, int y, int width, int height, UiControlState state, Color accent) {
        drawFrame(g, x, y, width, height, state, accent, null);
    }

    void drawFrame(Graphics2D g, int x, int y, int width, int height, UiControlState state, Color accent, ShapeChoice shape) {
        // The cached image is one pixel larger than the frame, so the border's outer edge is drawn
        // unclipped.
        g.drawImage(frame(width, height, state, accent, shape), x, y, null);
        if (InterfaceStateGrammar.showsInteractionInk(state)) {
            Rectangle trackedBounds = new Rectangle(x, y, width, height);
            // The ink follows the same structural outline as the frame image. With no shape, it
            // uses the plain rectangle.
            Shape trackedShape = shape == null ? null : InterfaceBackgroundChrome.structuralShape(trackedBounds, shape, InterfaceBackgroundChrome.Layer.TITLE);
            if (trackedShape == null) {
                InteractionInkRenderer.shared().draw(g, trackedBounds, state);
            } else {
                InteractionInkRenderer.shared().draw(g, trackedBounds, state, trackedShape);
            }
        }
    }

    BufferedImage frame(int width, int height, boolean enabled, Color accent) {
        return frame(width, height, enabled ? UiControlState.IDLE : UiControlState.DISABLED, accent);
    }

    BufferedImage frame(int width, int height, UiControlState state, Color accent) {
        return frame(width, height, state, accent, null);
    }

    BufferedImage frame(int width, int height, UiControlState state, Color accent, ShapeChoice shape) {
        // Alpha is masked off the accent, so accents differing only in alpha share one image.
        // Including the accessibility version makes a settings change produce new frames instead
        // of reusing old ones.
        String key = width + "x" + height + "|" + state + "|" + (accent.getRGB() & 0xFFFFFF)
            + "|shape=" + (shape == null ? "control" : shape) + "|access=" + AccessibilitySettings.version();
        return frameCache.getOrCreate(key, () -> renderFrame(width, height, state, accent, shape));
    }

    private BufferedImage renderFrame(int width, int height, UiControlState state, Color accent, ShapeChoice shape) {
        BufferedImage image = RenderImageFactory.translucent(width + 1, height + 1);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        InterfaceStateGrammar.Treatment treatment = InterfaceStateGrammar.resolve(state, accent);
        boolean interactive = treatment.interactive();
        Color traceColor = treatment.accent();
        Shape raisedFrame = shape == null
            ? new RoundRectangle2D.Double(0, 0, width, height, 6, 6)
            : InterfaceBackgroundChrome.structuralShape(new Rectangle(0, 0, width, height), shape, InterfaceBackgroundChrome.Layer.TITLE);

        // Math.max keeps the gradient's end point away from its start when height is 0.
        g.setPaint(new GradientPaint(0, 0, treatment.chassisTop(), 0, Math.max(1, height), treatment.chassisBottom()));
        g.fill(raisedFrame);

        g.setColor(new Color(255, 255, 255, interactive ? 24 : 10));
        g.drawLine(5, 2, Math.max(5, width - 6), 2);
        g.setColor(new Color(0, 0, 0, interactive ? 54 : 36));
        g.drawLine(5, height - 2, Math.max(5, width - 6), height - 2);

        // Non-interactive treatments ignore the treatment border and use the neutral theme border.
        g.setColor(interactive ? UiTheme.withAlpha(treatment.border(), treatment.borderAlpha()) : UiTheme.BORDER_NEUTRAL);
        g.setStroke(new BasicStroke(treatment.borderWidth()));
        g.draw(raisedFrame);
        InterfaceStateGrammar.drawStateCue(g, new Rectangle(0, 0, width, height), state, traceColor);

        // When redundant cues are enabled, a 10 px marker at (5,5) separates states without
        // relying on color: a filled square for SELECTED/ACTIVE, an X for DANGER, and a ring for
        // other non-idle interactive states.
        if (AccessibilitySettings.redundantStateCues() && interactive && state != UiControlState.IDLE && state != UiControlState.STATIC) {
            g.setColor(UiTheme.withAlpha(traceColor, 245));
            switch (state) {
                case SELECTED, ACTIVE -> g.fillRect(5, 5, 10, 10);
                case DANGER -> {
                    g.setStroke(new BasicStroke(2.2f));
                    g.drawLine(5, 5, 15, 15);
                    g.drawLine(15, 5, 5, 15);
                }
                default -> {
                    g.setStroke(new BasicStroke(2.2f));
                    g.drawOval(5, 5, 10, 10);
                }
            }
        }
        // The graphics context is released before the image is returned for caching.
        g.dispose();
        return image;
    }
}
