/*
 * Fills render caches at startup by running the HUD's drawing paths once into an off-screen image
 * the size of the source. prewarm draws the frozen panel texture for the overlay and its content
 * bounds, renders a fixed set of panel frames into the frame cache, then draws the HUD and skill
 * bar. The graphics context is disposed and the image flushed in finally, even if a draw throws.
 */
import dev.branolio.render.RenderQualityHints;
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

final class HudStartupPrewarmService {
    interface Source {
        int width();

        int height();

        Rectangle overlayBounds();

        Rectangle overlayContentBounds();

        Color uiAccentColor();

        void drawPanelFrozenTexture(Graphics2D g2, Rectangle rect, Color accent, boolean emphasized);

        void drawHud(Graphics2D g);

        void drawSkillBar(Graphics2D g);
    }

    void prewarm(Source source) {
        BufferedImage scratch = RenderImageFactory.translucent(source.width(), source.height());
        Graphics2D g = scratch.createGraphics();
        try {
            RenderQualityHints.apply(g);
            // Draw into a throwaway image so the render caches are filled before first use.
            source.drawPanelFrozenTexture(g, source.overlayBounds(), source.uiAccentColor(), true);
            source.drawPanelFrozenTexture(g, source.overlayContentBounds(), source.uiAccentColor(), true);
            // Unlike the other steps this does not touch g; frameImage stores each frame in its
            // cache and the returned images are discarded.
            prewarmPanelFrames(source.uiAccentColor());
            source.drawHud(g);
            source.drawSkillBar(g);
        } finally {
            g.dispose();
            scratch.flush();
        }
    }

    private void prewarmPanelFrames(Color accent) {
        // Cache keys hold exact sizes, so the first three frames are scaled by the text scale and
        // rounded; at 1.25, 300x58 becomes 375x73. The rest use fixed sizes.
        double scale = UiTheme.textScale();
        HudPanelFrameRenderer.frameImage((int) Math.round(300 * scale), (int) Math.round(58 * scale), HudPanelFrameRenderer.Family.INSTRUMENT, accent);
        HudPanelFrameRenderer.frameImage((int) Math.round(286 * scale), (int) Math.round(74 * scale), HudPanelFrameRenderer.Family.INSTRUMENT, UiTheme.WARNING);
        HudPanelFrameRenderer.frameImage((int) Math.round(144 * scale), (int) Math.round(31 * scale), HudPanelFrameRenderer.Family.INSTRUMENT, UiTheme.POSITIVE);
        HudPanelFrameRenderer.frameImage(430, 72, HudPanelFrameRenderer.Family.SIGNAL, UiTheme.WARNING);
        HudPanelFrameRenderer.frameImage(430, 72, HudPanelFrameRenderer.Family.SIGNAL, UiTheme.POSITIVE);
        HudPanelFrameRenderer.frameImage(500, 112, HudPanelFrameRenderer.Family.SIGNAL, new Color(188, 146, 255));
        HudPanelFrameRenderer.frameImage(330, 238, HudPanelFrameRenderer.Family.ARCHIVE, accent);
    }

}
