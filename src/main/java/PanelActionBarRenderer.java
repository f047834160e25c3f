/*
 * Lays out and paints a centred row of key-cap and label pairs inside a rounded bar. It first
 * measures the total content width, sizes the bar from that, then draws each hint with a divider
 * between neighbours. The measuring and drawing passes add the same width per hint, so the row
 * matches the bar that was sized for it.
 */
import dev.branolio.ui.UiActionHint;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/** Shared bottom action bar for panels. */
final class PanelActionBarRenderer {
    private static final int HEIGHT = 34;
    private static final int GROUP_GAP = 22;
    private static final int KEY_MAX_WIDTH = 82;

    private PanelActionBarRenderer() {
    }

    static void draw(Graphics2D g, List<UiActionHint> hints,
        int bottomY, Rectangle bounds, int width, Color accent) {
        if (hints == null || hints.isEmpty()) {
            return;
        }
        int groupsWidth = contentWidth(g, hints, accent);
        // Adds 48 pixels of padding but never exceeds the bounds width minus 32; for content 300
        // wide, the bar is 348.
        int barWidth = Math.min(bounds.width - 32, groupsWidth + 48);
        int barX = width / 2 - barWidth / 2;
        // Starts 24 pixels above bottomY and is 34 pixels tall, so the bar reaches 10 pixels below
        // bottomY.
        int barY = bottomY - 24;
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 244));
        g.fillRoundRect(barX, barY, barWidth, HEIGHT, 6, 6);
        g.setColor(UiTheme.BORDER_NEUTRAL);
        g.setStroke(new BasicStroke(1f));
        g.drawRoundRect(barX, barY, barWidth, HEIGHT, 6, 6);
        // Centres the content inside the bar, but it always begins at least 16 pixels in, even
        // when the bar width was capped.
        int x = barX + Math.max(16, (barWidth - groupsWidth) / 2);
        for (int i = 0; i < hints.size(); i++) {
            if (i > 0) {
                drawDivider(g, x + GROUP_GAP / 2, barY);
                x += GROUP_GAP;
            }
            UiActionHint hint = hints.get(i);
            x += drawAction(g, hint, x, barY + 7, accent);
        }
    }

    private static int contentWidth(Graphics2D g, List<UiActionHint> hints, Color accent) {
        // Allows n - 1 gaps for n hints; draw returns before calling this when the list is empty.
        int total = Math.max(0, hints.size() - 1) * GROUP_GAP;
        for (UiActionHint hint : hints) {
            BufferedImage key = ActionKeycapRenderer.sprite(hint.key, KEY_MAX_WIDTH, accent);
            total += key.getWidth() + 8;
            g.setFont(UiTheme.BODY_STRONG);
            total += g.getFontMetrics().stringWidth(hint.label);
        }
        return total;
    }

    private static int drawAction(Graphics2D g, UiActionHint hint, int x, int y, Color accent) {
        Color keyAccent = hint.primary ? accent : UiTheme.mix(accent, UiTheme.TEXT_MUTED, 0.48);
        BufferedImage key = ActionKeycapRenderer.sprite(hint.key, KEY_MAX_WIDTH, keyAccent);
        g.drawImage(key, x, y, null);
        int labelX = x + key.getWidth() + 8;
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(hint.primary ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY);
        g.drawString(hint.label, labelX, y + 15);
        // Returns the same advance that contentWidth counts for this hint: the key width, the
        // 8-pixel gap and the label width in BODY_STRONG.
        return key.getWidth() + 8 + g.getFontMetrics().stringWidth(hint.label);
    }

    private static void drawDivider(Graphics2D g, int x, int y) {
        g.setColor(UiTheme.BORDER_SUBTLE);
        g.drawLine(x, y + 8, x, y + HEIGHT - 8);
    }
}
