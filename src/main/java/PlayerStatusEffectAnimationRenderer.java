/*
 * Draws animated status effects around a player's feet each frame: an optional guard shimmer of
 * moving crosses, up to two pulsing rings for aura buffs, and motifs for slow and healing
 * suppression placed in rows above the player. All helpers take their motion from one scaled tick
 * that draw computes. Each helper draws on its own copy of the Graphics2D and disposes it, so its
 * strokes and colours do not reach the caller's context.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.List;

final class PlayerStatusEffectAnimationRenderer {
    void draw(
            Graphics2D g,
            int centerX,
            int footY,
            long frameTick,
            boolean showGuardShimmer,
            Color prismColor,
            List<HudBuffIcon> buffs,
            List<PlayerStatusEffectService.ActiveEffect> debuffs
    ) {
        double intensity = CombatAccessibilitySettings.statusAnimationIntensity();
        // The intensity setting scales the animation speed, so frame 100 at intensity 0.5 gives
        // tick 50. With zero intensity, reduced motion or reduced flashes, the tick stays 0, so
        // every effect is still drawn but frozen in its first pose.
        long tick = intensity <= 0.0 || AccessibilitySettings.reducedMotion() || AccessibilitySettings.reducedFlashes()
                ? 0L
                : Math.round(frameTick * intensity);
        if (showGuardShimmer) {
            drawBuffShimmer(g, centerX, footY, tick, prismColor);
        }
        drawBuffAuras(g, centerX, footY, tick, buffs);
        // Each debuff takes an 18-pixel row upward from footY - 56, even when no animation is
        // drawn for it, so the third debuff (i = 2) sits at footY - 92. Unlike buffs, this list is
        // used without a null check and must not be null.
        for (int i = 0; i < debuffs.size(); i++) {
            PlayerStatusEffectService.Effect effect = debuffs.get(i).descriptor().effect();
            int labelY = footY - 56 - i * 18;
            if (effect == PlayerStatusEffectService.Effect.SLOW) {
                drawSlowArrows(g, centerX, labelY, tick);
            } else if (effect == PlayerStatusEffectService.Effect.HEALING_SUPPRESSION) {
                drawHealingSuppressionDrips(g, centerX, labelY, tick);
            }
        }
    }

    private void drawBuffAuras(Graphics2D g, int centerX, int footY, long tick, List<HudBuffIcon> buffs) {
        if (buffs == null || buffs.isEmpty()) {
            return;
        }
        // Stroke and colour changes go to this copy, so the caller's Graphics2D keeps its own
        // state.
        Graphics2D auraGraphics = (Graphics2D) g.create();
        auraGraphics.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int auraCount = 0;
        for (HudBuffIcon buff : buffs) {
            // Only the first two AURA buffs get a ring. Later aura buffs and all non-aura buffs
            // are skipped.
            if (buff.worldEffect != HudBuffIcon.WorldEffect.AURA || auraCount >= 2) {
                continue;
            }
            // The second ring turns faster (0.057 against 0.045 rad per tick). Each buff also
            // starts at a fixed angle taken from its id's hashCode. floorMod keeps that angle in
            // 0..359 degrees even for a negative hash, and it is then converted to radians.
            double phase = tick * (0.045 + auraCount * 0.012)
                    + Math.floorMod(buff.id.hashCode(), 360) * Math.PI / 180.0;
            // The rings are 29 and 36 px in radius, and their alpha pulses between 38 and 72.
            int radius = 29 + auraCount * 7;
            int alpha = 38 + (int) Math.round(34 * (0.5 + 0.5 * Math.sin(phase * 1.7)));
            Color color = buff.fill;
            auraGraphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
            auraGraphics.drawOval(centerX - radius, footY - radius, radius * 2, radius * 2);
            // Three 5-pixel dots, 120 degrees apart, ride on the ring and turn with its phase.
            for (int sparkle = 0; sparkle < 3; sparkle++) {
                double angle = phase + sparkle * Math.PI * 2 / 3;
                int sx = centerX + (int) Math.round(Math.cos(angle) * radius);
                int sy = footY + (int) Math.round(Math.sin(angle) * radius);
                auraGraphics.fillOval(sx - 2, sy - 2, 5, 5);
            }
            auraCount++;
        }
        auraGraphics.dispose();
    }

    private void drawBuffShimmer(Graphics2D g, int centerX, int footY, long tick, Color accent) {
        Graphics2D shimmer = (Graphics2D) g.create();
        shimmer.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Three crosses, 2.1 rad apart in phase, sweep ±34 px sideways at footY + 24 and bob ±5
        // px. Their alpha pulses between 70 and 140.
        for (int i = 0; i < 3; i++) {
            double phase = tick * 0.11 + i * 2.1;
            int x = centerX + (int) Math.round(Math.cos(phase) * 34);
            int y = footY + 24 + (int) Math.round(Math.sin(phase * 0.8) * 5);
            int alpha = 70 + (int) Math.round(70 * (0.5 + 0.5 * Math.sin(phase)));
            Color color = i == 0 ? accent : i == 1 ? new Color(132, 231, 188) : new Color(247, 226, 142);
            shimmer.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
            shimmer.drawLine(x, y - 5, x, y + 5);
            shimmer.drawLine(x - 5, y, x + 5, y);
        }
        shimmer.dispose();
    }

    private void drawSlowArrows(Graphics2D g, int centerX, int labelY, long tick) {
        Graphics2D arrows = (Graphics2D) g.create();
        arrows.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Three downward arrows sit at -18, 0 and +18 px and bob 0..8 px below labelY. Their alpha
        // runs 120..200 and is a quarter cycle ahead of the bob. The highlight strokes use that
        // alpha plus 35, capped at 230.
        for (int i = 0; i < 3; i++) {
            double phase = tick * 0.16 + i * 0.8;
            int x = centerX - 18 + i * 18;
            int y = labelY + (int) Math.round((0.5 + 0.5 * Math.sin(phase)) * 8);
            int alpha = 120 + (int) Math.round((0.5 + 0.5 * Math.cos(phase)) * 80);
            arrows.setColor(new Color(78, 144, 218, alpha));
            arrows.drawLine(x, y - 8, x, y + 6);
            arrows.drawLine(x, y + 6, x - 6, y);
            arrows.drawLine(x, y + 6, x + 6, y);
            arrows.setColor(new Color(226, 244, 255, Math.min(230, alpha + 35)));
            arrows.drawLine(x - 4, y + 1, x, y + 6);
            arrows.drawLine(x + 4, y + 1, x, y + 6);
        }
        arrows.dispose();
    }

    private void drawHealingSuppressionDrips(Graphics2D g, int centerX, int labelY, long tick) {
        Graphics2D drips = (Graphics2D) g.create();
        drips.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Four drops sit at -21, -7, 7 and 21 px, and their size alternates between 10 and 13.
        for (int i = 0; i < 4; i++) {
            double phase = tick * 0.13 + i * 1.4;
            int x = centerX - 21 + i * 14;
            // phase modulo 2π, divided by 2π, gives a sawtooth from 0 to 1. Each drop therefore
            // falls 14 px and then jumps back to labelY.
            int y = labelY + (int) Math.round(((phase % (Math.PI * 2)) / (Math.PI * 2)) * 14);
            int alpha = 95 + (int) Math.round((0.5 + 0.5 * Math.sin(phase)) * 90);
            int size = 10 + i % 2 * 3;
            Path2D path = new Path2D.Double();
            path.moveTo(x, y - size);
            // Two cubic curves trace the right half of a teardrop down to y + size and the left
            // half back up to the top point.
            path.curveTo(x + 7, y - 3, x + 6, y + size / 2.0, x, y + size);
            path.curveTo(x - 6, y + size / 2.0, x - 7, y - 3, x, y - size);
            drips.setColor(new Color(184, 82, 142, alpha));
            drips.fill(path);
            drips.setColor(new Color(255, 172, 190, Math.min(220, alpha + 45)));
            drips.draw(path);
        }
        drips.dispose();
    }
}
