/*
 * A hitbox under the pointer is chosen first, in list order, and marked hovered. Otherwise the
 * initial focus rectangle is marked focused. Nothing is painted when neither gives a usable
 * rectangle.
 */
import dev.branolio.ui.UiControlState;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/** Resolves and paints the hovered or focused panel target. */
final class PanelInteractionOverlayRenderer {
    record Focus(Rectangle bounds, UiControlState state) {}

    Focus resolve(List<Rectangle> hitboxes, Rectangle initialFocus,
            boolean pointerAvailable, int mouseX, int mouseY) {
        if (pointerAvailable) {
            Point pointer = new Point(mouseX, mouseY);
            for (Rectangle bounds : hitboxes) {
                if (isDrawable(bounds) && bounds.contains(pointer)) {
                    // Copies the rectangle, so later changes to the caller's hitbox do not alter
                    // the returned focus.
                    return new Focus(new Rectangle(bounds), UiControlState.HOVERED);
                }
            }
        }
        if (!isDrawable(initialFocus)) {
            return null;
        }
        return new Focus(new Rectangle(initialFocus), UiControlState.FOCUSED);
    }

    void draw(Graphics2D g, List<Rectangle> hitboxes, Rectangle initialFocus,
            boolean pointerAvailable, int mouseX, int mouseY) {
        Focus focus = resolve(hitboxes, initialFocus, pointerAvailable, mouseX, mouseY);
        if (focus == null) {
            return;
        }
        InteractionInkRenderer.shared().draw(g, focus.bounds(), focus.state());
    }

    /**
     * Null or zero-area rectangles are ignored, both as hitboxes and as the fallback focus.
     */
    private boolean isDrawable(Rectangle bounds) {
        return bounds != null && bounds.width > 0 && bounds.height > 0;
    }
}
