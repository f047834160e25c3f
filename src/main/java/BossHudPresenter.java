/*
 * Renders the boss health bar, from either a local Boss or a snapshot entity through the shared
 * View record, or renders a generic encounter progress bar. Each draw layers a cached backdrop, a
 * live gradient fill and a cached outline-and-label image. The two cached images are rebuilt only
 * when their key or size changes, so steady frames just copy them. clear releases both images and
 * empties the keys, which forces a rebuild on the next draw.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

final class BossHudPresenter {
    record View(String name, int phase, double health, double maxHealth, Color color) {
        static View of(Boss boss) {
            return new View(boss.name, boss.phase, boss.shapeValue, boss.maxShape, boss.color);
        }

        static View of(DynamicWorldSnapshot.EntityState boss) {
            DynamicWorldSnapshot.EntityPresentation presentation = boss.presentation();
            // From a snapshot, the presentation's action id is shown as the name and its depth as
            // the phase, floored at 1; the ARGB color keeps its alpha.
            return new View(presentation.actionId(), Math.max(1, presentation.depth()), boss.health(),
                    boss.maxHealth(), new Color(presentation.primaryArgb(), true));
        }

        double fraction() {
            // The divisor is at least 1, so a zero maximum cannot divide by zero, and the result
            // is clamped to 0..1; e.g. 750 of 1000 gives 0.75.
            return Math.max(0.0, Math.min(1.0, health / Math.max(1.0, maxHealth)));
        }
    }

    private BufferedImage back;
    private BufferedImage front;
    private String backKey = "";
    private String frontKey = "";

    void draw(Graphics2D g, Rectangle bar, View boss, List<BossStatusHudService.Entry> effects, long now,
              BossStatusHudRenderer bossRenderer, StatusHudRenderer statusRenderer, ShapeChoice shape) {
        // Phase 2 swaps the boss color for a fixed accent, which also changes both cache keys and
        // forces both images to rebuild.
        Color accent = boss.phase() == 2 ? new Color(255, 142, 116) : boss.color();
        drawBack(g, bar, accent);
        // The fill leaves a 4-pixel inset on each side; e.g. a 408-wide bar at half health fills
        // 200 pixels.
        int fill = (int) Math.round((bar.width - 8) * boss.fraction());
        g.setPaint(new GradientPaint(bar.x + 4, bar.y + 4, blend(accent, Color.WHITE, 0.25),
                bar.x + bar.width, bar.y + bar.height, blend(accent, Color.BLACK, 0.28)));
        g.fillRoundRect(bar.x + 4, bar.y + 4, fill, bar.height - 8, 8, 8);
        drawFront(g, bar, accent, Text.f("hud.boss.phase", boss.name(), boss.phase()));
        // Status effect entries are drawn only when both renderers are provided.
        if (bossRenderer != null && statusRenderer != null) {
            bossRenderer.draw(g, bar, effects, now, statusRenderer, shape);
        }
    }

    void drawEncounter(Graphics2D g, Rectangle bar, double progress, Color accent, String label) {
        drawBack(g, bar, accent);
        int fill = (int) Math.round((bar.width - 8) * Math.max(0.0, Math.min(1.0, progress)));
        g.setPaint(new GradientPaint(bar.x + 4, bar.y + 4, blend(accent, Color.WHITE, 0.25),
                bar.x + bar.width, bar.y + bar.height, blend(accent, Color.BLACK, 0.28)));
        g.fillRoundRect(bar.x + 4, bar.y + 4, fill, bar.height - 8, 8, 8);
        drawFront(g, bar, accent, label);
    }

    void clear() {
        if (back != null) back.flush();
        if (front != null) front.flush();
        back = null;
        front = null;
        backKey = "";
        frontKey = "";
    }

    private void drawBack(Graphics2D g, Rectangle bar, Color accent) {
        // This key includes the bar's position as well as its size, so a moved bar rebuilds the
        // back image too.
        String key = bar + "|" + accent.getRGB();
        if (back == null || back.getWidth() != bar.width + 10 || back.getHeight() != bar.height + 12 || !key.equals(backKey)) {
            if (back != null) back.flush();
            // The image is 10 wider and 12 taller than the bar so the shadow, offset by (5, 6),
            // fits behind the panel.
            back = RenderImageFactory.translucent(bar.width + 10, bar.height + 12);
            Graphics2D image = back.createGraphics();
            antialias(image);
            image.setColor(new Color(0, 0, 0, 125));
            image.fillRoundRect(5, 6, bar.width, bar.height, 8, 8);
            image.setColor(new Color(8, 11, 16, 230));
            image.fillRoundRect(0, 0, bar.width, bar.height, 8, 8);
            image.dispose();
            backKey = key;
        }
        g.drawImage(back, bar.x, bar.y, null);
    }

    private void drawFront(Graphics2D g, Rectangle bar, Color accent, String label) {
        // Unlike the back key, this one leaves out position, so only a change of size, accent or
        // label text rebuilds the front.
        String key = bar.width + "x" + bar.height + "|" + accent.getRGB() + "|" + label;
        if (front == null || front.getWidth() != bar.width || front.getHeight() != bar.height || !key.equals(frontKey)) {
            if (front != null) front.flush();
            front = RenderImageFactory.translucent(bar.width, bar.height);
            Graphics2D image = front.createGraphics();
            antialias(image);
            image.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 180));
            image.setStroke(new BasicStroke(2f));
            // Subtracting 1 from the width and height keeps the outline within the image.
            image.drawRoundRect(0, 0, bar.width - 1, bar.height - 1, 8, 8);
            Font font = new Font("Arial", Font.BOLD, 16);
            image.setFont(font);
            FontMetrics metrics = image.getFontMetrics(font);
            image.setColor(Color.WHITE);
            // The label is centered horizontally but never starts left of x = 4, and its baseline
            // is fixed at 23 whatever the bar height.
            image.drawString(label, Math.max(4, (bar.width - metrics.stringWidth(label)) / 2), 23);
            image.dispose();
            frontKey = key;
        }
        g.drawImage(front, bar.x, bar.y, null);
    }

    private static void antialias(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    private static Color blend(Color a, Color b, double amount) {
        double factor = Math.max(0.0, Math.min(1.0, amount));
        // Linear mix per channel with the amount clamped to 0..1; alpha is dropped, so the result
        // is opaque. E.g. red 200 toward white by 0.25 gives 200*0.75 + 255*0.25 = 213.75, which
        // rounds to 214.
        return new Color((int) Math.round(a.getRed() * (1.0 - factor) + b.getRed() * factor),
                (int) Math.round(a.getGreen() * (1.0 - factor) + b.getGreen() * factor),
                (int) Math.round(a.getBlue() * (1.0 - factor) + b.getBlue() * factor));
    }
}
