/*
 * Draws a two-pass contrast outline around an actor's body while the combat contrast setting is
 * on: first a wide, nearly black stroke, then a thinner stroke in an accessibility-adjusted actor
 * color on top. Both passes trace the body through ActorCollisionDebugRenderer at size plus 2,
 * with straight or smoothed outlines depending on the method. The caller's stroke and color are
 * put back afterwards. The shorter overload passes a zero x offset.
 */
import dev.branolio.render.VisualPresentationSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

final class CombatContrastRenderer {
    private CombatContrastRenderer() {
    }

    static void drawActorOutline(Graphics2D graphics, double x, double y, double size, int shape,
                                 double offsetY, double offsetZ, Color color, boolean bold) {
        drawActorOutline(graphics, x, y, size, shape, 0.0, offsetY, offsetZ, color, bold);
    }

    static void drawActorOutline(Graphics2D graphics, double x, double y, double size, int shape,
                                 double offsetX, double offsetY, double offsetZ,
                                 Color color, boolean bold) {
        int combatContrastIndex = VisualPresentationSettings.combatContrastIndex();
        // A contrast index of 0 or below turns the outline off. Index 2 uses the stronger alphas
        // below, 224 and 210, while other positive values use 176 and 148.
        if (graphics == null || combatContrastIndex <= 0 || size <= 0.0) {
            return;
        }
        // Saved so the shared Graphics2D is left as the caller set it.
        Stroke oldStroke = graphics.getStroke();
        Color oldColor = graphics.getColor();
        float combatOutlineWidth = VisualPresentationSettings.combatOutlineWidth();
        // Widths scale with the outline setting; for example, at a setting of 1.0 a bold outline
        // is 5.2 wide outside and 2.1 inside.
        float outerWidth = (bold ? 5.2f : 4.0f) * combatOutlineWidth;
        float innerWidth = (bold ? 2.1f : 1.5f) * combatOutlineWidth;
        graphics.setStroke(new BasicStroke(outerWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(2, 4, 8, combatContrastIndex == 2 ? 224 : 176));
        ActorCollisionDebugRenderer.drawBody(graphics, x, y, size + 2.0, shape, offsetX, offsetY, offsetZ);
        // A null color falls back to white before the accessibility adjustment.
        Color accessible = AccessibilitySettings.accessibleColor(color == null ? Color.WHITE : color);
        graphics.setStroke(new BasicStroke(innerWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(accessible.getRed(), accessible.getGreen(), accessible.getBlue(),
                combatContrastIndex == 2 ? 210 : 148));
        // Drawn after the dark pass with the same geometry, so the colored line sits centered
        // inside the dark halo.
        ActorCollisionDebugRenderer.drawBody(graphics, x, y, size + 2.0, shape, offsetX, offsetY, offsetZ);
        graphics.setStroke(oldStroke);
        graphics.setColor(oldColor);
    }

    /**
     * Same passes, widths and alphas as drawActorOutline, but traced with drawBodySmooth.
     */
    static void drawSmoothActorOutline(Graphics2D graphics, double x, double y, double size, int shape,
                                       double offsetX, double offsetY, double offsetZ,
                                       Color color, boolean bold) {
        int combatContrastIndex = VisualPresentationSettings.combatContrastIndex();
        if (graphics == null || combatContrastIndex <= 0 || size <= 0.0) {
            return;
        }
        Stroke oldStroke = graphics.getStroke();
        Color oldColor = graphics.getColor();
        float combatOutlineWidth = VisualPresentationSettings.combatOutlineWidth();
        float outerWidth = (bold ? 5.2f : 4.0f) * combatOutlineWidth;
        float innerWidth = (bold ? 2.1f : 1.5f) * combatOutlineWidth;
        graphics.setStroke(new BasicStroke(outerWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(2, 4, 8, combatContrastIndex == 2 ? 224 : 176));
        ActorCollisionDebugRenderer.drawBodySmooth(graphics, x, y, size + 2.0, shape, offsetX, offsetY, offsetZ);
        Color accessible = AccessibilitySettings.accessibleColor(color == null ? Color.WHITE : color);
        graphics.setStroke(new BasicStroke(innerWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(accessible.getRed(), accessible.getGreen(), accessible.getBlue(),
                combatContrastIndex == 2 ? 210 : 148));
        ActorCollisionDebugRenderer.drawBodySmooth(graphics, x, y, size + 2.0, shape, offsetX, offsetY, offsetZ);
        graphics.setStroke(oldStroke);
        graphics.setColor(oldColor);
    }
}
