/*
 * Draws the color-trial HUD panel: a framed instrument with title and seconds left, a gradient
 * progress bar with threshold ticks, and either a pulsing next-color chip or a collected count
 * beside the elapsed-time text. All values come from an EventHudProjection.View. The tick argument
 * drives only the chip's pulse.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class ColorTrialHudRenderer {
    private static final Font TITLE_FONT = new Font("Arial", Font.BOLD, 13);
    private static final Font TIMER_FONT = new Font("Arial", Font.BOLD, 11);

    private ColorTrialHudRenderer() {}

    static void draw(Graphics2D g, Rectangle rect, EventHudProjection.View trial, String elapsed, long tick) {
        Color color = trial.color();
        HudPanelFrameRenderer.draw(g, rect, HudPanelFrameRenderer.Family.INSTRUMENT, color);

        // A total of zero or less is treated as 1, keeping the division below defined.
        int requiredAtClear = Math.max(1, trial.total());
        // Fraction collected, clamped to 0 through 1. For example, 5 of 20 fills a quarter of the
        // bar, and 25 of 20 fills it completely.
        double completion = clamp((double) trial.collected() / requiredAtClear, 0, 1);
        // timer is divided by 60 and rounded up. 61 shows 2s, 60 shows 1s, and anything at or
        // below zero shows 0s.
        int secondsRemaining = Math.max(0, (int) Math.ceil(trial.timer() / 60.0));

        g.setFont(UiTheme.scaledFont(TITLE_FONT));
        g.setColor(new Color(247, 226, 142));
        drawTrialMarker(g, rect.x + 15, rect.y + 20, color);
        g.drawString("Color Trial", rect.x + 30, rect.y + 22);
        g.setFont(UiTheme.scaledFont(TIMER_FONT));
        g.setColor(new Color(212, 222, 232));
        g.drawString(secondsRemaining + "s", rect.x + rect.width - 42, rect.y + 22);

        Rectangle bar = new Rectangle(rect.x + 14, rect.y + 34, rect.width - 28, 12);
        g.setColor(new Color(8, 11, 16, 220));
        g.fillRoundRect(bar.x, bar.y, bar.width, bar.height, 6, 6);
        g.setPaint(new GradientPaint(bar.x, bar.y, blend(color, Color.WHITE, .22),
                bar.x + bar.width, bar.y, blend(color, Color.BLACK, .18)));
        // Fill width follows completion, while the outline drawn next always spans the full bar.
        g.fillRoundRect(bar.x, bar.y, (int) Math.round(bar.width * completion), bar.height, 6, 6);
        g.setColor(new Color(245, 248, 255, 190));
        g.drawRoundRect(bar.x, bar.y, bar.width, bar.height, 6, 6);
        // Ticks mark 8, 12 and 17 collected, each only when it is below the total. With total 12
        // and width 200, only the 8 tick is drawn, at about 133 pixels in.
        drawThresholdMarker(g, bar, requiredAtClear, 8);
        drawThresholdMarker(g, bar, requiredAtClear, 12);
        drawThresholdMarker(g, bar, requiredAtClear, 17);

        g.setFont(UiTheme.scaledFont(TIMER_FONT));
        g.setColor(new Color(230, 238, 245));
        // With a next color, the chip and hint text replace the collected / total line.
        if (trial.hasNext()) {
            drawCueChip(g, rect.x + 14, rect.y + 54, trial.nextColor(), tick);
            g.setColor(new Color(230, 238, 245));
            g.drawString(Text.t("trial.color.next"), rect.x + 46, rect.y + 67);
        } else {
            g.drawString(trial.collected() + " / " + requiredAtClear + " motes", rect.x + 14,
                    rect.y + 63);
        }
        g.setColor(new Color(170, 184, 198));
        // Elapsed text is right-anchored and cut to 142 pixels so it does not collide with the
        // left-hand text.
        g.drawString(fitText(g, elapsed, 142), rect.x + rect.width - 156, rect.y + 63);
    }

    private static void drawTrialMarker(Graphics2D g, int centerX, int centerY, Color color) {
        int size = 6;
        g.setColor(new Color(4, 7, 12, 220));
        int[] x = {centerX, centerX + size, centerX, centerX - size};
        int[] y = {centerY - size - 1, centerY, centerY + size + 1, centerY};
        g.fillPolygon(x, y, 4);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 225));
        g.setStroke(new BasicStroke(1.5f));
        g.drawPolygon(x, y, 4);
    }

    private static void drawCueChip(Graphics2D g, int x, int y, Color color, long tick) {
        // pulse swings between 0 and 1 with the tick, so the chip's fill alpha moves between 70
        // and 150.
        double pulse = .5 + .5 * Math.sin(tick * .16);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                70 + (int) (pulse * 80)));
        g.fillOval(x, y, 24, 24);
        g.setColor(new Color(255, 248, 220, 220));
        g.setStroke(new BasicStroke(2f));
        g.drawOval(x, y, 24, 24);
    }

    private static void drawThresholdMarker(Graphics2D g, Rectangle bar, int total, int nextSize) {
        // Ticks at or beyond the total would land at or past the bar's end, so they are skipped.
        if (total <= 0 || nextSize >= total) return;
        int x = bar.x + (int) Math.round(bar.width * (double) nextSize / total);
        g.setColor(new Color(255, 248, 220, 150));
        g.drawLine(x, bar.y - 2, x, bar.y + bar.height + 2);
    }

    private static Color blend(Color a, Color b, double t) {
        // t is clamped first. 0 returns a's color, 1 returns b's, and 0.22 mixes 22 percent of b
        // into a.
        double ratio = clamp(t, 0, 1);
        return new Color((int) Math.round(a.getRed() * (1 - ratio) + b.getRed() * ratio),
                (int) Math.round(a.getGreen() * (1 - ratio) + b.getGreen() * ratio),
                (int) Math.round(a.getBlue() * (1 - ratio) + b.getBlue() * ratio));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String fitText(Graphics2D g, String raw, int maxWidth) {
        if (raw == null) return "";
        FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(raw) <= maxWidth) return raw;
        String ellipsis = "...";
        int end = raw.length();
        while (end > 0 && fm.stringWidth(raw.substring(0, end) + ellipsis) > maxWidth) end--;
        return end <= 0 ? ellipsis : raw.substring(0, end) + ellipsis;
    }
}
