/*
 * Draws a small wind-up bar, with an optional skill label, above each visible casting enemy. draw
 * walks the telegraph list, skips sources that are not live casters or are off screen, and hands
 * each remaining one to claimLabel and then drawBar. Both per-frame collections are cleared at the
 * start of every draw call, and the time the pass takes is reported to the context.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class EnemyCastBarRenderer {
    interface Context {
        int combatRenderBudgetTier();
        boolean isWorldVisible(double x, double y, double margin, double camX, double camY);
        void recordFlowPhase(String phase, long nanos);
    }

    private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 10);
    private static final Color BAR_BACK = new Color(7, 13, 20, 220);
    private static final Color BAR_BORDER = new Color(206, 218, 218, 185);
    /**
     * Keyed by identity, so an enemy with several telegraphs gets one bar, from whichever of its
     * telegraphs comes first in list order.
     */
    private final Map<Enemy, Boolean> drawnSources = new IdentityHashMap<>();
    private final CombatAnnotationLayout labelLayout = new CombatAnnotationLayout();

    void draw(Graphics2D g2, List<EnemyTelegraph> telegraphs, double camX, double camY, Context context) {
        long startedAt = System.nanoTime();
        drawnSources.clear();
        labelLayout.clear();
        for (EnemyTelegraph telegraph : telegraphs) {
            Enemy source = telegraph.source;
            if (source == null || !source.caster || source.dead || source.shapeValue <= 0.0 || drawnSources.containsKey(source)) continue;
            // The margin is the enemy size plus 40, so a bar drawn above a body that is just off
            // screen is still painted.
            if (!context.isWorldVisible(source.x, source.y, source.size + 40, camX, camY)) continue;
            drawnSources.put(source, Boolean.TRUE);
            // The label slot must be claimed before the bar is drawn, because a label whose area
            // is refused is skipped while its bar is still drawn.
            boolean showLabel = claimLabel(g2, telegraph, camX, camY);
            drawBar(g2, telegraph, camX, camY, showLabel);
        }
        context.recordFlowPhase("paint.hazard.enemyCastBars", System.nanoTime() - startedAt);
    }

    private void drawBar(Graphics2D g2, EnemyTelegraph telegraph, double camX, double camY, boolean showLabel) {
        Enemy source = telegraph.source;
        // Bar width follows size + 22, clamped to 52..82: size 20 gives 52, size 40 gives 62, size
        // 100 gives 82.
        int width = Math.max(52, Math.min(82, source.size + 22));
        int height = 7;
        int x = (int) Math.round(source.x - camX - width / 2.0);
        int y = (int) Math.round(source.y - camY - source.size / 2.0 - 30.0);
        // With width 62 and progress 0.5, fill is round(60 * 0.5) = 30 px; the floor of 1 keeps a
        // sliver visible at zero progress.
        int fill = Math.max(1, (int) Math.round((width - 2) * progress(telegraph)));
        Color accent = telegraph.color == null ? new Color(194, 147, 255) : telegraph.color;
        // Anti-aliasing, stroke and font are saved here and put back at the end, so later painters
        // on the same Graphics2D are unaffected.
        Object prevAa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Stroke prevStroke = g2.getStroke();
        Font prevFont = g2.getFont();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(BAR_BACK);
        g2.fillRoundRect(x, y, width, height, 5, 5);
        g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 220));
        g2.fillRoundRect(x + 1, y + 1, fill, height - 2, 4, 4);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(BAR_BORDER);
        g2.drawRoundRect(x, y, width, height, 5, 5);
        if (showLabel) {
            String label = label(telegraph.skillType);
            g2.setFont(LABEL_FONT);
            FontMetrics fm = g2.getFontMetrics();
            int tx = x + (width - fm.stringWidth(label)) / 2;
            int ty = y - 3;
            g2.setColor(new Color(4, 8, 13, 220));
            g2.drawString(label, tx + 1, ty + 1);
            g2.setColor(new Color(235, 239, 230, 225));
            g2.drawString(label, tx, ty);
        }
        g2.setFont(prevFont);
        g2.setStroke(prevStroke);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAa == null ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : prevAa);
    }

    private boolean claimLabel(Graphics2D g2, EnemyTelegraph telegraph, double camX, double camY) {
        Enemy source = telegraph.source;
        int width = Math.max(52, Math.min(82, source.size + 22));
        int x = (int) Math.round(source.x - camX - width / 2.0);
        int y = (int) Math.round(source.y - camY - source.size / 2.0 - 30.0);
        FontMetrics fm = g2.getFontMetrics(LABEL_FONT);
        int labelW = fm.stringWidth(label(telegraph.skillType));
        int labelX = x + (width - labelW) / 2;
        // The claimed box is 4 px wider than the text on each side and runs from 4 px above the
        // label down to 11 px below the bar's top edge, so it covers both label and bar.
        return labelLayout.claim(labelX - 4, y - fm.getHeight() - 4, labelW + 8, fm.getHeight() + 15);
    }

    static double progress(EnemyTelegraph telegraph) {
        if (telegraph == null) return 0.0;
        double max = Math.max(1, telegraph.maxWindup);
        // maxWindup 40 and windup 10 give 1 - 10/40 = 0.75; a maxWindup below 1 is treated as 1 so
        // there is no division by zero.
        return Math.max(0.0, Math.min(1.0, 1.0 - telegraph.windup / max));
    }

    static String label(int skill) {
        EnemyActionId actionId = EnemyActionId.selectableForSkill(skill);
        // Any skill without a selectable action shows the generic "CAST".
        return actionId == null ? "CAST" : actionId.label.toUpperCase();
    }
}
