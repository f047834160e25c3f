/*
 * Keeps one pre-rendered translucent image per HUD widget and draws it each frame at a given
 * alpha. The painter runs only when the widget has no image yet, its size changed or its
 * fingerprint differs. prewarm runs the same check ahead of time without drawing.
 */
import dev.branolio.ui.HudLayoutService;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.function.Consumer;

final class PersistentHudPanelPresenter {
    private record CachedPanel(BufferedImage image, String fingerprint) {}

    private final EnumMap<HudLayoutService.Widget, CachedPanel> caches =
            new EnumMap<>(HudLayoutService.Widget.class);

    void drawCached(Graphics2D graphics, HudLayoutService.Widget widget,
                    Rectangle bounds, String fingerprint, float alpha,
                    Consumer<Graphics2D> painter) {
        CachedPanel cached = ensure(widget, bounds, fingerprint, painter);
        // Alpha is set on a copy so the caller's composite stays unchanged.
        Graphics2D clone = (Graphics2D) graphics.create();
        clone.setComposite(AlphaComposite.SrcOver.derive(alpha));
        clone.drawImage(cached.image(), bounds.x, bounds.y, null);
        clone.dispose();
    }

    void prewarm(HudLayoutService.Widget widget, Rectangle bounds,
                 String fingerprint, Consumer<Graphics2D> painter) {
        ensure(widget, bounds, fingerprint, painter);
    }

    private CachedPanel ensure(HudLayoutService.Widget widget, Rectangle bounds,
                               String fingerprint, Consumer<Graphics2D> painter) {
        CachedPanel cached = caches.get(widget);
        // Only width, height and fingerprint are compared; a move at the same size reuses the
        // image.
        if (cached == null
                || cached.image().getWidth() != bounds.width
                || cached.image().getHeight() != bounds.height
                || !cached.fingerprint().equals(fingerprint)) {
            if (cached != null) {
                cached.image().flush();
            }
            BufferedImage image = RenderImageFactory
                    .translucent(bounds.width, bounds.height);
            Graphics2D canvas = image.createGraphics();
            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // Translating by -bounds lets the painter draw in screen coordinates while output
            // lands at the image origin; the clip keeps it within the panel.
            canvas.translate(-bounds.x, -bounds.y);
            canvas.setClip(bounds);
            painter.accept(canvas);
            canvas.dispose();
            cached = new CachedPanel(image, fingerprint);
            caches.put(widget, cached);
        }
        return cached;
    }
}
