/*
 * Records a hover region for a character tag: its rectangle, tooltip text and semantic focus. A
 * null focus is replaced with UiSemanticFocusService.none(). contains accepts a point only inside
 * bounds and, when a clip rectangle is set, also inside it.
 */
import java.awt.Rectangle;

class CharacterTagHover {
    final Rectangle bounds;
    final Rectangle clipBounds;
    final String tooltip;
    final UiSemanticFocusService.Focus focus;

    CharacterTagHover(Rectangle bounds, String tooltip, UiSemanticFocusService.Focus focus) {
        // This form leaves clipBounds null, so only bounds limits hits.
        this(bounds, tooltip, focus, null);
    }

    CharacterTagHover(Rectangle bounds, String tooltip, UiSemanticFocusService.Focus focus, Rectangle clipBounds) {
        this.clipBounds = clipBounds;
        this.bounds = bounds;
        this.tooltip = tooltip;
        this.focus = focus == null ? UiSemanticFocusService.none() : focus;
    }

    boolean contains(int mouseX, int mouseY) {
        return bounds.contains(mouseX, mouseY) && (clipBounds == null || clipBounds.contains(mouseX, mouseY));
    }
}
