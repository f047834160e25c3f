/*
 * Paints a tessera that has not been activated at its camera-relative position: an optional
 * pulsing glow, a ground shadow, then a rotating ring of eight diamonds inside an octagon outline
 * on a copied Graphics2D. When large, a centered prompt follows, and afterDraw runs last.
 * Activated tesseras return early, so neither the drawing nor the callback runs.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;

final class MapTesseraWorldRenderer {
    private static final Font PROMPT_FONT = new Font("Arial", Font.BOLD, 12);

    void draw(
            Graphics2D g,
            MapTessera tessera,
            double cameraX,
            double cameraY,
            long time,
            boolean large,
            boolean glowing,
            String promptText,
            Runnable afterDraw
    ) {
        if (tessera.activated) {
            return;
        }
        int x = (int) Math.round(tessera.x - cameraX);
        int y = (int) Math.round(tessera.y - cameraY);
        // pulse runs from 0 to 1, and the seed shifts its phase so neighboring tesseras do not
        // pulse together.
        double pulse = 0.5 + 0.5 * Math.sin(time * 0.09 + tessera.seed);
        int size = large ? 56 : 50;
        // The color comes from the buff type, not from the tessera's own color field.
        Color color = TesseraBuffService.color(tessera.buffType);
        if (glowing) {
            int glowSize = 150 + (int) Math.round(pulse * 28);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), large ? 42 : 30));
            g.fillOval(x - glowSize / 2, y - glowSize / 2, glowSize, glowSize);
            g.setColor(new Color(247, 205, 92, large ? 76 : 48));
            // This stroke is set on the caller's Graphics2D and stays set after draw returns.
            g.setStroke(new BasicStroke(2f));
            g.drawOval(x - glowSize / 2, y - glowSize / 2, glowSize, glowSize);
        }
        g.setColor(new Color(0, 0, 0, 96));
        g.fillOval(x - size, y + size / 2, size * 2, 18);

        // The translated, rotated copy keeps the rotation off g; it is disposed before the prompt
        // is drawn on the unrotated context.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(x, y);
        g2.rotate(time * 0.018 + tessera.seed * 0.01);
        for (int k = 0; k < 8; k++) {
            double angle = k * Math.PI * 2.0 / 8.0;
            // Diamond centers sit on radius size·0.28, so 14 px for size 50; adding the 11 px
            // half-diagonal reaches 25 px, the outline's radius.
            int px = (int) Math.round(Math.cos(angle) * size * 0.28);
            int py = (int) Math.round(Math.sin(angle) * size * 0.28);
            Polygon polygon = new Polygon();
            polygon.addPoint(px, py - 11);
            polygon.addPoint(px + 11, py);
            polygon.addPoint(px, py + 11);
            polygon.addPoint(px - 11, py);
            Color tint = k % 2 == 0 ? color : new Color(247, 205, 92);
            g2.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), glowing ? 118 : 178));
            g2.fillPolygon(polygon);
            g2.setColor(new Color(245, 248, 255, glowing ? 105 : 190));
            g2.drawPolygon(polygon);
        }
        g2.setStroke(new BasicStroke(large ? 3f : 2f));
        // Outline alpha is a fixed 120 when glowing and otherwise swings from 170 to 225 with
        // pulse.
        g2.setColor(new Color(255, 248, 220, glowing ? 120 : 170 + (int) (pulse * 55)));
        // Width size gives radius size / 2, and the π/8 start offset puts octagon edges, not
        // corners, at top, bottom and sides.
        g2.draw(regularPolygonShape(8, 0, 0, size, size, Math.PI / 8.0, 0));
        g2.dispose();
        if (large) {
            drawCenteredText(g, promptText, y - size - 12,
                    UiTheme.scaledFont(PROMPT_FONT),
                    glowing ? new Color(255, 142, 116) : new Color(255, 248, 220),
                    x - 110, 220);
        }
        afterDraw.run();
    }

    private Shape regularPolygonShape(
            int sides,
            double centerX,
            double centerY,
            int width,
            int height,
            double startAngle,
            double phase
    ) {
        Path2D path = new Path2D.Double();
        for (int k = 0; k < sides; k++) {
            double angle = startAngle + k * Math.PI * 2.0 / sides;
            // The radius wobbles by at most ±1.5%, three cycles per turn, shifted by phase.
            double wobble = 1.0 + Math.sin(angle * 3.0 + phase) * 0.015;
            double vx = centerX + Math.cos(angle) * width * 0.5 * wobble;
            double vy = centerY + Math.sin(angle) * height * 0.5 * wobble;
            if (k == 0) {
                path.moveTo(vx, vy);
            } else {
                path.lineTo(vx, vy);
            }
        }
        path.closePath();
        return path;
    }

    private void drawCenteredText(Graphics2D g, String text, int y, Font font, Color color, int x, int width) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setFont(font);
        // Text is centered inside [x, x + width], and the caller's x - 110 with width 220 centers
        // it on the tessera; a black copy 1 px down-right gives a shadow.
        int textX = x + (width - g.getFontMetrics().stringWidth(text)) / 2;
        g.setColor(new Color(0, 0, 0, 170));
        g.drawString(text, textX + 1, y + 1);
        g.setColor(color);
        g.drawString(text, textX, y);
    }
}
