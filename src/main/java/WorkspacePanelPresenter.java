/*
 * Draws a panel through a PanelCache. When the cache reports that the revision or size has
 * changed, the content callback repaints into a fresh translucent, antialiased offscreen image,
 * which is stored with that revision. On every call the cached image is then drawn at the origin.
 * Rebuild and draw times go to the profiler under "paint.panelCache.<name>.rebuild" and ".draw",
 * but only when a non-blank profile name is given.
 */
import dev.branolio.ui.PanelCache;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class WorkspacePanelPresenter {
    private final BiConsumer<String, Long> profiler;

    WorkspacePanelPresenter(BiConsumer<String, Long> profiler) {
        this.profiler = profiler;
    }

    /**
     * Passes no profile name, so nothing is recorded.
     */
    void draw(Graphics2D g, PanelCache cache, String revision, int width, int height, Consumer<Graphics2D> content) {
        draw(g, cache, revision, width, height, null, content);
    }

    void draw(
            Graphics2D g,
            PanelCache cache,
            String revision,
            int width,
            int height,
            String profileName,
            Consumer<Graphics2D> content
    ) {
        // The rebuild runs before the draw, so cache.image holds the current revision when it is
        // drawn.
        if (cache.requiresRebuild(revision, width, height)) {
            long start = System.nanoTime();
            BufferedImage image = RenderImageFactory.translucent(width, height);
            Graphics2D imageGraphics = image.createGraphics();
            imageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            content.accept(imageGraphics);
            imageGraphics.dispose();
            cache.update(image, revision);
            record(profileName, "rebuild", System.nanoTime() - start);
        }

        long start = System.nanoTime();
        g.drawImage(cache.image, 0, 0, null);
        record(profileName, "draw", System.nanoTime() - start);
    }

    private void record(String profileName, String operation, long nanos) {
        if (profileName != null && !profileName.isBlank()) {
            profiler.accept("paint.panelCache." + profileName + "." + operation, nanos);
        }
    }
}
