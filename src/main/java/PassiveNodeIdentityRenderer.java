/*
 * Draws a passive node's interaction state, focus ring and purchased badge over its bounds.
 * drawState picks one control state, hands it to GeometricStateRenderer, then adds a focus ring or
 * badge. All drawing in drawState goes through a copy of the caller's graphics, so colour and
 * stroke changes stay local.
 */
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class PassiveNodeIdentityRenderer {
    private PassiveNodeIdentityRenderer() {
    }

    static void drawState(Graphics2D g, Rectangle bounds, boolean purchased, boolean hovered,
                          boolean focused, boolean socketSelected, ShapeChoice shape,
                          Color color, long nowMillis) {
        // Working on a copy keeps the stroke and colour set below from leaking into the caller's
        // context; the finally block disposes it even if a draw call throws.
        Graphics2D identity = (Graphics2D) g.create();
        try {
            // Only one state is passed, in priority order selected, hovered, focused; with none of
            // these set the node is drawn as DISABLED.
            GeometricStateRenderer.draw(identity, bounds,
                    socketSelected ? UiControlState.SELECTED : hovered ? UiControlState.HOVERED
                            : focused ? UiControlState.FOCUSED : UiControlState.DISABLED,
                    shape, color, nowMillis);
            // Purchased nodes get the badge instead of the dashed focus ring.
            if (focused && !purchased) {
                identity.setColor(new Color(111, 224, 255, 205));
                identity.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        10f, new float[]{5, 4}, (nowMillis % 9L)));
                identity.drawRoundRect(bounds.x - 4, bounds.y - 4, bounds.width + 8, bounds.height + 8, 7, 7);
            }
            if (purchased) {
                drawPurchasedBadge(identity, bounds);
            }
        } finally {
            identity.dispose();
        }
    }

    static void drawPurchasedBadge(Graphics2D g, Rectangle bounds) {
        // Badge size is a sixth of the shorter side, clamped to 6..11; for 48x48 bounds this gives
        // 8, centred at (x+39, y+9).
        int diameter = Math.max(6, Math.min(11, Math.min(bounds.width, bounds.height) / 6));
        int cx = bounds.x + bounds.width - 5 - diameter / 2;
        int cy = bounds.y + 5 + diameter / 2;
        g.setColor(new Color(8, 14, 20, 245));
        // The dark oval is 2 pixels larger on each side than the green one, forming an outline;
        // both span twice the computed value.
        g.fillOval(cx - diameter - 2, cy - diameter - 2, diameter * 2 + 4, diameter * 2 + 4);
        g.setColor(UiTheme.POSITIVE);
        g.fillOval(cx - diameter, cy - diameter, diameter * 2, diameter * 2);
        g.setColor(new Color(8, 20, 18));
        // The stroke is thicker on larger badges but never under 2 pixels; the two lines form a
        // check mark.
        g.setStroke(new BasicStroke(Math.max(2f, diameter / 4f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(cx - diameter / 2, cy, cx - 1, cy + diameter / 3);
        g.drawLine(cx - 1, cy + diameter / 3, cx + diameter / 2, cy - diameter / 3);
    }
}
