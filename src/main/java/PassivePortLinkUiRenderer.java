/*
 * Draws link-placement UI for board ports with Java2D: a dashed range circle, and a centered
 * confirmation panel with a two-line message and Validate and Cancel buttons. panelBounds sets the
 * panel rectangle, and confirmBounds and cancelBounds derive the button rectangles from it. A
 * caller that hit-tests clicks with the same board and dock therefore gets exactly the drawn
 * geometry. The drawing methods change the Graphics2D color and stroke, and the font when drawing
 * text, without restoring them.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class PassivePortLinkUiRenderer {
    private PassivePortLinkUiRenderer() {
    }

    /**
     * A non-positive radius draws nothing. Otherwise a faint fill at alpha 18 is laid under a
     * dashed outline at alpha 74, with 12-unit dashes and gaps, both in the given color's RGB.
     */
    static void drawRange(Graphics2D g2d, int centerX, int centerY, int radiusCells, Color color) {
        if (radiusCells <= 0) {
            return;
        }
        g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 18));
        g2d.fillOval(centerX - radiusCells, centerY - radiusCells, radiusCells * 2, radiusCells * 2);
        g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 74));
        g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f,
                new float[]{12f, 12f}, 0f));
        g2d.drawOval(centerX - radiusCells, centerY - radiusCells, radiusCells * 2, radiusCells * 2);
    }

    static void drawConfirmation(Graphics2D g2d, Rectangle board, Rectangle dock, String sourceLabel,
                                 String destinationLabel, Color color) {
        // The shadow is painted first, offset 5 right and 7 down, so the panel body covers all of
        // it except the lower-right edge; the border is drawn last, on top of the body.
        Rectangle panel = panelBounds(board, dock);
        g2d.setColor(new Color(0, 0, 0, 164));
        g2d.fillRoundRect(panel.x + 5, panel.y + 7, panel.width, panel.height, 10, 10);
        g2d.setColor(new Color(12, 18, 25, 232));
        g2d.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 9, 9);
        g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 190));
        g2d.setStroke(new BasicStroke(3.0f));
        g2d.drawRoundRect(panel.x, panel.y, panel.width, panel.height, 9, 9);

        drawCentered(g2d, "Validate connection?", panel.x, panel.y + 30, panel.width,
                new Font("Arial", Font.BOLD, 18), Color.WHITE);
        // Labels pass through compact, so a null or blank name shows as Port. The line is inset 18
        // on each side before it is fitted.
        drawCentered(g2d, compact(sourceLabel) + " -> " + compact(destinationLabel), panel.x + 18, panel.y + 58,
                panel.width - 36, new Font("Arial", Font.BOLD, 13), new Color(207, 219, 232));
        drawButton(g2d, confirmBounds(board, dock), "Validate", color, true);
        drawButton(g2d, cancelBounds(board, dock), "Cancel", new Color(126, 136, 148), false);
    }

    /**
     * Draws the same panel without dock avoidance: the null dock makes panelBounds keep the
     * default bottom position.
     */
    static void drawConfirmation(Graphics2D g2d, Rectangle board, String sourceLabel, String destinationLabel,
                                 Color color) {
        drawConfirmation(g2d, board, null, sourceLabel, destinationLabel, color);
    }

    static Rectangle panelBounds(Rectangle board) {
        return panelBounds(board, null);
    }

    /**
     * Width is the board width minus 80, clamped to 320..420, and the panel is centered with its
     * bottom 34 above the board bottom. Example: board (0,0,800,600) gives width 420, x 190, y
     * 440. A dock at y 500 that intersects it moves y to max(82, 500-126-16) = 358, never higher
     * than 82 below the board top. Only y changes, and the moved panel is not checked against the
     * dock again.
     */
    static Rectangle panelBounds(Rectangle board, Rectangle dock) {
        int width = Math.min(420, Math.max(320, board.width - 80));
        int height = 126;
        int x = board.x + board.width / 2 - width / 2;
        int y = board.y + board.height - height - 34;
        Rectangle panel = new Rectangle(x, y, width, height);
        if (dock != null && panel.intersects(dock)) {
            y = Math.max(board.y + 82, dock.y - height - 16);
            panel = new Rectangle(x, y, width, height);
        }
        return panel;
    }

    static Rectangle confirmBounds(Rectangle board) {
        return confirmBounds(board, null);
    }

    /**
     * The left button sits 32 in from the panel's left edge, with width half the panel minus 42
     * and its top 44 above the panel bottom. With width 420 it spans x+32..x+200, and cancelBounds
     * spans x+220..x+388, leaving equal 32 margins and a 20 gap.
     */
    static Rectangle confirmBounds(Rectangle board, Rectangle dock) {
        Rectangle panel = panelBounds(board, dock);
        return new Rectangle(panel.x + 32, panel.y + panel.height - 44, panel.width / 2 - 42, 30);
    }

    static Rectangle cancelBounds(Rectangle board) {
        return cancelBounds(board, null);
    }

    static Rectangle cancelBounds(Rectangle board, Rectangle dock) {
        Rectangle panel = panelBounds(board, dock);
        return new Rectangle(panel.x + panel.width / 2 + 10, panel.y + panel.height - 44, panel.width / 2 - 42, 30);
    }

    /**
     * Primary buttons get a stronger fill (alpha 158 against 82), a more opaque outline and a
     * thicker stroke. The label baseline sits 20 below the button top.
     */
    private static void drawButton(Graphics2D g2d, Rectangle rect, String label, Color accent, boolean primary) {
        g2d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), primary ? 158 : 82));
        g2d.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 7, 7);
        g2d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), primary ? 230 : 170));
        g2d.setStroke(new BasicStroke(primary ? 2.5f : 2.0f));
        g2d.drawRoundRect(rect.x, rect.y, rect.width, rect.height, 7, 7);
        drawCentered(g2d, label, rect.x, rect.y + 20, rect.width, new Font("Arial", Font.BOLD, 13), Color.WHITE);
    }

    /**
     * y is the text baseline. The text is centered in width using the metrics of the font just
     * set. If even the fitted text is wider than width, the offset goes negative and the text
     * overhangs on the left.
     */
    private static void drawCentered(Graphics2D g2d, String text, int x, int y, int width, Font font, Color color) {
        g2d.setFont(font);
        g2d.setColor(color);
        FontMetrics metrics = g2d.getFontMetrics();
        String fitted = fit(text, metrics, width);
        g2d.drawString(fitted, x + (width - metrics.stringWidth(fitted)) / 2, y);
    }

    private static String compact(String value) {
        return value == null || value.isBlank() ? "Port" : value.trim();
    }

    /**
     * The text runs through compact first, so titles and button labels are trimmed too. If it is
     * still too wide, trailing characters are dropped until the text plus "..." fits. Trimming
     * stops at one character, so the result can still exceed width.
     */
    private static String fit(String value, FontMetrics metrics, int width) {
        String text = compact(value);
        if (metrics.stringWidth(text) <= width) {
            return text;
        }
        String suffix = "...";
        while (text.length() > 1 && metrics.stringWidth(text + suffix) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text + suffix;
    }
}
