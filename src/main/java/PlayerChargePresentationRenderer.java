/*
 * Draws a charge indicator for a held action around a screen point, in one of two styles chosen by
 * the presentation setting. draw does nothing when no charge is active; otherwise it either hands
 * off to drawKineticStages or draws a shrinking orbit with rotating needles, a progress bar with a
 * threshold tick, and a growing core. Both paths save the Graphics2D color and stroke first and
 * restore them last, so the caller's drawing state is unchanged afterwards. The tick argument
 * drives every animation, and the charge ratio is clamped to 0..1 before use.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

final class PlayerChargePresentationRenderer {
    private static final Color ORBIT_COLOR = new Color(118, 43, 184, 92);
    /**
     * Four entries indexed by i & 3, so needle opacity steps up by 30 around the ring and repeats
     * every four needles.
     */
    private static final Color[] NEEDLE_COLORS = {
        new Color(183, 92, 244, 125),
        new Color(183, 92, 244, 155),
        new Color(183, 92, 244, 185),
        new Color(183, 92, 244, 215)
    };
    private static final Color BAR_BACKGROUND = new Color(12, 6, 24, 220);
    private static final Color BAR_FILL = new Color(69, 25, 107, 230);
    private static final Color BAR_READY = new Color(207, 137, 255);
    private static final Color BAR_CHARGING = new Color(113, 74, 145);
    private static final Color THRESHOLD_COLOR = new Color(244, 211, 255, 225);
    private static final Color CORE_FILL = new Color(48, 12, 76, 190);
    private static final Color CORE_STROKE = new Color(194, 112, 255, 220);
    /**
     * This array, KINETIC_BRASS, KINETIC_RING and KINETIC_STAGE_STROKES each hold five entries,
     * one per stage 1..5, read at stage - 1; drawKineticStages relies on that length.
     */
    private static final Color[] KINETIC_STEEL = {
        new Color(93, 120, 142, 150), new Color(93, 120, 142, 170), new Color(93, 120, 142, 190),
        new Color(93, 120, 142, 210), new Color(93, 120, 142, 230)
    };
    private static final Color[] KINETIC_BRASS = {
        new Color(247, 205,  92, 165), new Color(247, 205,  92, 185), new Color(247, 205,  92, 205),
        new Color(247, 205,  92, 225), new Color(247, 205,  92, 245)
    };
    private static final Color[] KINETIC_RING = {
        new Color(132, 196, 255,  67), new Color(132, 196, 255,  89), new Color(132, 196, 255, 111),
        new Color(132, 196, 255, 133), new Color(132, 196, 255, 155)
    };
    private static final Color KINETIC_EMPTY_PIP = new Color(58, 67, 74, 180);
    private static final BasicStroke[] KINETIC_STAGE_STROKES = {
        new BasicStroke(1.95F), new BasicStroke(2.40F), new BasicStroke(2.85F),
        new BasicStroke(3.30F), new BasicStroke(3.75F)
    };
    private static final BasicStroke ORBIT_STROKE = new BasicStroke(3.0F);
    private static final BasicStroke NEEDLE_STROKE = new BasicStroke(1.8F);
    private static final BasicStroke BAR_STROKE = new BasicStroke(1.5F);

    void draw(Graphics2D g, PlayerHeldActionRuntime.ChargeSnapshot snapshot, ActiveSkillBalanceConfig.ChargePresentation presentation, int cx, int cy, long tick) {
        // A null graphics context or snapshot, or an inactive charge, draws nothing.
        if (g == null || snapshot == null || !snapshot.active()) {
            return;
        }
        // Returns before saving state because drawKineticStages saves and restores color and
        // stroke itself.
        if (presentation == ActiveSkillBalanceConfig.ChargePresentation.KINETIC_STAGES) {
            drawKineticStages(g, snapshot, cx, cy, tick);
            return;
        }
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        double ratio = Math.max(0.0, Math.min(1.0, snapshot.ratio()));
        // The threshold is clamped on its own, so a threshold outside 0..1 lands on an end of the
        // bar.
        double min = Math.max(0.0, Math.min(1.0, snapshot.minimumRatio()));
        // Orbit radius shrinks as charge builds: 86 px at ratio 0, 65 at 0.5 (44 + round(21)), 44
        // when full.
        int orbit = 44 + (int) Math.round((1.0 - ratio) * 42.0);

        g.setColor(ORBIT_COLOR);
        g.setStroke(ORBIT_STROKE);
        g.drawOval(cx - orbit, cy - orbit, orbit * 2, orbit * 2);

        g.setStroke(NEEDLE_STROKE);
        for (int i = 0; i < 18; i++) {
            // The whole needle ring turns 0.085 rad per tick, and the 18 needles sit 20 degrees
            // apart.
            double angle = tick * 0.085 + i * Math.PI * 2.0 / 18.0;
            // travel is each needle's phase in 0..1, staggered by 0.137 per needle so they don't
            // move in step; as it rises the head slides inward from orbit + 20 toward 20, e.g.
            // needle 0 at tick 10 has travel 0.32 and radius orbit * 0.68 + 20.
            double travel = (i * 0.137 + tick * 0.032) % 1.0;
            double outwardRadius = orbit * (1.0 - travel) + 20.0;
            // The tail trails 13 px behind the head but never comes closer than 14 px to the
            // center.
            double tailRadius = Math.max(14.0, outwardRadius - 13.0);
            int sx = cx + (int) Math.round(Math.cos(angle) * outwardRadius);
            // Vertical offsets are scaled by 0.78, which flattens the ring into an ellipse.
            int sy = cy + (int) Math.round(Math.sin(angle) * outwardRadius * 0.78);
            int ex = cx + (int) Math.round(Math.cos(angle) * tailRadius);
            int ey = cy + (int) Math.round(Math.sin(angle) * tailRadius * 0.78);
            // Dot sizes cycle 4, 5, 6 px.
            int size = 4 + i % 3;
            g.setColor(NEEDLE_COLORS[i & 3]);
            g.drawLine(sx, sy, ex, ey);
            g.fillOval(ex - size / 2, ey - size / 2, size, size);
        }

        int barW = 96;
        int barH = 10;
        int bx = cx - barW / 2;
        // The 96 x 10 bar is centered horizontally and sits 64 px above the center point.
        int by = cy - 64;
        g.setColor(BAR_BACKGROUND);
        g.fillRoundRect(bx - 2, by - 2, barW + 4, barH + 4, 8, 8);
        g.setColor(BAR_FILL);
        // Fill width is proportional to charge: ratio 0.25 gives 24 px.
        g.fillRoundRect(bx, by, (int) Math.round(barW * ratio), barH, 6, 6);
        // The outline turns to the ready color once the ratio reaches the minimum threshold.
        g.setColor(ratio >= min ? BAR_READY : BAR_CHARGING);
        g.setStroke(BAR_STROKE);
        g.drawRoundRect(bx, by, barW, barH, 6, 6);
        // Threshold tick position: a minimum of 0.4 puts it round(38.4) = 38 px from the bar's
        // left edge.
        int minX = bx + (int) Math.round(barW * min);
        g.setColor(THRESHOLD_COLOR);
        g.drawLine(minX, by - 2, minX, by + barH + 2);

        // The core radius grows from 7 px when empty to 15 px when full.
        int core = 7 + (int) Math.round(ratio * 8.0);
        g.setColor(CORE_FILL);
        g.fillOval(cx - core, cy - core, core * 2, core * 2);
        g.setColor(CORE_STROKE);
        g.drawOval(cx - core, cy - core, core * 2, core * 2);

        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }

    private void drawKineticStages(Graphics2D g, PlayerHeldActionRuntime.ChargeSnapshot snapshot, int cx, int cy, long tick) {
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        double ratio = Math.max(0.0, Math.min(1.0, snapshot.ratio()));
        // Stage 5 at full charge, 4 from 0.75, 3 from 0.5, 2 from the minimum ratio, else 1; the
        // minimum is tested after the higher cutoffs, so it only separates stages 1 and 2.
        int stage = ratio >= 1.0 ? 5 : ratio >= 0.75 ? 4 : ratio >= 0.50 ? 3 : ratio >= snapshot.minimumRatio() ? 2 : 1;
        // Higher stages pull the tiles inward (radius 65 at stage 1, 29 at stage 5) and enlarge
        // them (13 to 25 px).
        int visibleRadius = 74 - stage * 9;
        int tileSize = 10 + stage * 3;
        // Both the frequency and the amplitude of the wobble grow with stage; at stage 5 it swings
        // up to 5 px.
        double vibration = Math.sin(tick * (0.10 + stage * 0.025)) * (2.0 + stage * 0.6);
        Color steel = KINETIC_STEEL[stage - 1];
        Color brass = KINETIC_BRASS[stage - 1];
        g.setStroke(KINETIC_STAGE_STROKES[stage - 1]);
        // Four tiles at 0, 90, 180 and 270 degrees, each joined by a line to a point 24 px from
        // the center.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0;
            int x = cx + (int) Math.round(Math.cos(angle) * (visibleRadius + vibration));
            int y = cy + (int) Math.round(Math.sin(angle) * (visibleRadius + vibration));
            g.setColor(steel);
            g.fillRect(x - tileSize / 2, y - tileSize / 2, tileSize, tileSize);
            g.setColor(brass);
            g.drawRect(x - tileSize / 2, y - tileSize / 2, tileSize, tileSize);
            g.drawLine(x, y, cx + (int) Math.round(Math.cos(angle) * 24.0), cy + (int) Math.round(Math.sin(angle) * 24.0));
        }
        // The square frame's half-size grows from 44 px at stage 1 to 84 px at stage 5.
        int ring = 34 + stage * 10;
        g.setColor(KINETIC_RING[stage - 1]);
        g.drawRect(cx - ring, cy - ring, ring * 2, ring * 2);

        // Five pips spaced 16 px apart, starting 31 px left of center and 68 px above it; pips up
        // to the current stage are brass.
        for (int i = 1; i <= 5; i++) {
            int bx = cx - 31 + (i - 1) * 16;
            g.setColor(i <= stage ? brass : KINETIC_EMPTY_PIP);
            g.fillRect(bx, cy - 68, 12, 7);
        }
        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }
}
