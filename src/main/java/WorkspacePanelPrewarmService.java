/*
 * Paints a panel once into a throwaway image of the source's size, clamped to at least 1 by 1, so
 * its drawing work runs before it is first shown. The source is switched to the target state only
 * for that paint. The result of drawPanel is not used.
 */
import dev.branolio.render.RenderQualityHints;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class WorkspacePanelPrewarmService {
    interface Source {
        GameState state();

        void setState(GameState state);

        boolean drawPanel(GameState state, Graphics2D g);

        int width();

        int height();
    }

    void prewarm(Source source, GameState targetState) {
        if (source == null || targetState == null) {
            return;
        }
        GameState previousState = source.state();
        BufferedImage image = new BufferedImage(Math.max(1, source.width()), Math.max(1, source.height()), BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D graphics = image.createGraphics();
        try {
            RenderQualityHints.apply(graphics);
            source.setState(targetState);
            source.drawPanel(targetState, graphics);
        } finally {
            // Restores the previous state and releases the image even if drawing throws.
            source.setState(previousState);
            graphics.dispose();
            image.flush();
        }
    }
}
