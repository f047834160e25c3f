/*
 * Draws the boss intro screen: a pulsing stack of counter-rotating hexagons and a card with the
 * boss's name, stats, phase threshold and pressure line. Both methods draw nothing for a null
 * briefing and leave their color and stroke, and for the card the font, set on the caller's
 * graphics.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

final class BossTransitionRenderer {
    void drawBackdrop(Graphics2D graphics, int width, int height,
                      BossEncounterBriefing briefing, double progress) {
        if (briefing == null) {
            return;
        }
        Color color = briefing.color();
        int centerX = width / 2;
        int centerY = height / 2 - 55;
        // Progress is clamped to 0..1 and run through a half sine, so the pulse is 0 at both ends
        // and adds the full 34 pixels at progress 0.5.
        double pulse = Math.sin(Math.max(0.0, Math.min(1.0, progress)) * Math.PI);
        // Drawn from the largest hexagon inward so smaller ones land on top; radii run from 314 at
        // layer 5 down to 74 at layer 0 before the pulse.
        for (int layer = 5; layer >= 0; layer--) {
            int radius = 74 + layer * 48 + (int) Math.round(pulse * 34);
            Polygon hexagon = new Polygon();
            for (int point = 0; point < 6; point++) {
                double angle = -Math.PI / 2.0 + point * Math.PI / 3.0
                    + progress * 0.08 * (layer % 2 == 0 ? 1 : -1);
                hexagon.addPoint(
                    centerX + (int) Math.round(Math.cos(angle) * radius),
                    centerY + (int) Math.round(Math.sin(angle) * radius));
            }
            // Outer layers are more opaque, with a fill alpha of 58 at layer 5 and 18 at layer 0;
            // only the innermost layer gets the 5-pixel outline.
            graphics.setColor(new Color(
                color.getRed(), color.getGreen(), color.getBlue(), 18 + layer * 8));
            graphics.fillPolygon(hexagon);
            graphics.setColor(new Color(
                color.getRed(), color.getGreen(), color.getBlue(), 74 + layer * 12));
            graphics.setStroke(new BasicStroke(layer == 0 ? 5.0F : 2.0F));
            graphics.drawPolygon(hexagon);
        }
    }

    void drawContract(Graphics2D graphics, Rectangle cardRect, BossEncounterBriefing briefing) {
        if (briefing == null) {
            return;
        }
        Color color = briefing.color();
        graphics.setColor(new Color(3, 6, 11, 235));
        graphics.fillRoundRect(
            cardRect.x, cardRect.y, cardRect.width, cardRect.height, 8, 8);
        graphics.setColor(new Color(
            color.getRed(), color.getGreen(), color.getBlue(), 185));
        graphics.setStroke(new BasicStroke(2.5F));
        graphics.drawRoundRect(
            cardRect.x, cardRect.y, cardRect.width, cardRect.height, 8, 8);
        graphics.setFont(new Font("Arial", Font.BOLD, 12));
        graphics.setColor(new Color(255, 184, 82));
        // Every text line sits at a fixed offset from the card's top-left corner and is neither
        // wrapped nor clipped to the card.
        graphics.drawString(Text.t("boss.briefing.warning"),
            cardRect.x + 20, cardRect.y + 23);
        graphics.setFont(new Font("Arial", Font.BOLD, 23));
        graphics.setColor(new Color(247, 249, 252));
        graphics.drawString(briefing.name(), cardRect.x + 20, cardRect.y + 52);
        graphics.setFont(new Font("Arial", Font.BOLD, 11));
        graphics.setColor(new Color(188, 202, 216));
        graphics.drawString(Text.f("boss.briefing.stats",
            briefing.shape(), briefing.damage(), briefing.mitigationPercent()),
            cardRect.x + 20, cardRect.y + 78);
        graphics.setColor(new Color(150, 168, 186));
        graphics.drawString(Text.f("boss.briefing.phase",
            briefing.phaseTwoPercent()), cardRect.x + 20, cardRect.y + 99);
        graphics.setColor(new Color(255, 184, 82));
        graphics.drawString(briefing.pressure(), cardRect.x + 20, cardRect.y + 119);
    }
}
