/*
 * Draws nothing for a null or empty list. Otherwise it draws a "BUFFS" panel at alpha 205, then
 * each icon in list order, at the rectangle the BoundsProvider gives for that index. All painting
 * is delegated to the callbacks, and the icon's label is passed as the glyph.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/**
 * Draws the compact active-effect display.
 */
final class HudBuffIconService {
    interface BoundsProvider {
        Rectangle boundsForIndex(int index);
    }

    interface PanelDrawer {
        void draw(Graphics2D g2d, String title, Rectangle bounds, Color accent, int alpha);
    }

    interface IconDrawer {
        void draw(Graphics2D g2d, Rectangle bounds, Color fill, Color accent, String glyph, String id,
                  int remainingFrames, int maxFrames);
    }

    void drawBuffBar(Graphics2D g2d, List<HudBuffIcon> icons, Rectangle bar, Color accent,
                     BoundsProvider bounds, PanelDrawer panelDrawer, IconDrawer iconDrawer) {
        if (icons == null || icons.isEmpty()) return;
        panelDrawer.draw(g2d, "BUFFS", bar, accent, 205);
        for (int i = 0; i < icons.size(); i++) {
            HudBuffIcon icon = icons.get(i);
            iconDrawer.draw(g2d, bounds.boundsForIndex(i), icon.fill, accent, icon.label, icon.id,
                icon.remainingFrames, icon.maxFrames);
        }
    }
}
