/*
 * Draws the on-screen cue for a boss phase transition and defines two layered sound presets. draw
 * does nothing outside a transition. During one it frames the viewport with four corner brackets
 * and shows a localized label centered under the health bar. A thin progress line under the label
 * grows as transitionRemaining counts down. The caller's color and font are restored before
 * returning, so later HUD drawing is unaffected.
 */
import dev.branolio.sound.SfxWave;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class BossEncounterPresentation {
    private static final Color ACCENT = new Color(208, 184, 255);
    private static final Color BACKGROUND = new Color(20, 17, 32);
    private static final Font TITLE = new Font("Arial", Font.BOLD, 16);
    static final SfxPreset FRACTURE = new SfxPreset(1500, 0.26,
            SfxLayer.tone(SfxWave.SINE, 130.81, 65.41, 0.70, 0.025, 2.0, 1.0),
            SfxLayer.tone(SfxWave.TRIANGLE, 523.25, 392.00, 0.50, 0.008, 3.5, 1.0),
            SfxLayer.tone(SfxWave.SINE, 659.25, 523.25, 0.40, 0.012, 3.5, 1.0).delayed(0.18),
            SfxLayer.tone(SfxWave.SINE, 783.99, 659.25, 0.35, 0.012, 3.5, 1.0).delayed(0.36));
    static final SfxPreset RELEASE = new SfxPreset(650, 0.24,
            SfxLayer.tone(SfxWave.TRIANGLE, 196.00, 98.00, 0.60, 0.008, 4.0, 1.0),
            SfxLayer.tone(SfxWave.SINE, 523.25, 1046.50, 0.45, 0.012, 3.5, 1.0));

    static void draw(Graphics2D g2d, Boss boss, Rectangle bar, int viewportWidth, int viewportHeight) {
        if (boss.encounter.transitionRemaining <= 0) return;
        Color oldColor = g2d.getColor();
        Font oldFont = g2d.getFont();
        g2d.setColor(ACCENT);
        int margin = 18;
        // Bracket arm length is a sixth of the smaller viewport side, capped at 100; e.g. 1280x720
        // gives 120, which is capped to 100.
        int corner = Math.min(100, Math.min(viewportWidth, viewportHeight) / 6);
        // Corner brackets framing the viewport during the phase transition.
        for (int x : new int[]{margin, viewportWidth - margin - corner}) {
            for (int y : new int[]{margin, viewportHeight - margin - corner}) {
                // Top brackets put the horizontal arm on the upper edge and bottom ones on the
                // lower edge (y + corner - 3). The next line picks the vertical arm's side the
                // same way, giving an L shape in each corner.
                g2d.fillRect(x, y == margin ? y : y + corner - 3, corner, 3);
                g2d.fillRect(x == margin ? x : x + corner - 3, y, 3, corner);
            }
        }
        g2d.setFont(TITLE);
        String label = Text.t("boss.phase.fracture");
        int labelWidth = g2d.getFontMetrics().stringWidth(label);
        int x = bar.x + (bar.width - labelWidth) / 2;
        int y = bar.y + bar.height + 94;
        g2d.setColor(BACKGROUND);
        g2d.fillRect(x - 16, y - 23, labelWidth + 32, 34);
        g2d.setColor(ACCENT);
        g2d.drawString(label, x, y);
        // Progress rises from 0 to the full panel width as transitionRemaining falls; e.g. 30 of
        // 60 frames left fills half of labelWidth + 32.
        int progressWidth = (int) Math.round((labelWidth + 32) * (1.0 - boss.encounter.transitionRemaining
                / (double) boss.encounter.transitionDuration));
        g2d.fillRect(x - 16, y + 9, progressWidth, 2);
        g2d.setFont(oldFont);
        g2d.setColor(oldColor);
    }
}
