import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Places the HUD inspection panel centered above the marked bounds, or below
 * them when there is no room above, and draws it.
 */
final class HudInspectionRenderer {
    Rectangle draw(
        Graphics2D g2d,
        String annotation,
        Rectangle markedGlobalBounds,
        int componentWidth,
        int componentHeight,
        Color accent
    ) {
        // Returns null without drawing when any required input is missing or the annotation is
        // blank.
        if (g2d == null || annotation == null || annotation.isBlank()
            || markedGlobalBounds == null || accent == null) {
            return null;
        }
        Rectangle measured = TooltipRenderer.measure(g2d, annotation, componentWidth);
        int x = markedGlobalBounds.x + (markedGlobalBounds.width - measured.width) / 2;
        // Keeps a 10 px margin from both horizontal edges; if the panel is wider than the
        // component, the left margin wins.
        x = Math.max(10, Math.min(componentWidth - measured.width - 10, x));
        int y = markedGlobalBounds.y - measured.height - 10;
        // Falls below the bounds only when placing above would come within 10 px of the top; the
        // result may still run off the bottom on small components.
        if (y < 10) {
            y = Math.min(componentHeight - measured.height - 10,
                markedGlobalBounds.y + markedGlobalBounds.height + 10);
        }
        return TooltipRenderer.drawAt(g2d, annotation, x, y, componentWidth, componentHeight, accent);
    }
}
