/*
 * Draws color trials in world space: the rotating trial marker with its prompts, the motes, and an
 * aura around the player in the next mote's color. Mote sprites are built once per color and
 * radius and kept in a render cache, because a pulsing radius would otherwise mean redrawing
 * gradients every frame. drawMotes draws the aura first and then the motes. In stress mode it
 * freezes pulsing and limits how many motes other than the next one are drawn.
 */
import dev.branolio.cache.RenderCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class ColorTrialWorldRenderer {
    private static final Font TRIAL_PROMPT_FONT = new Font("Arial", Font.BOLD, 12);
    /**
     * Applies only in stress mode and never limits the next mote.
     */
    private static final int PRESSURE_VISIBLE_MOTES = 7;

    interface VisibilityTester {
        boolean isVisible(double x, double y, int margin, double cameraX, double cameraY);
    }

    /**
     * Keys combine the RGBA values and the radius, so each pulse radius has its own cached sprite.
     */
    private final RenderCache<String, BufferedImage> moteSpriteCache =
            new RenderCache<>("colorMoteSpriteCache", 192);

    /**
     * Completed trials draw nothing. Adding the trial seed to the pulse phase keeps neighbouring
     * markers out of step.
     */
    void drawTrial(Graphics2D g2, ColorTrial trial, double cameraX, double cameraY, long frameCount,
                   boolean nearby, String inputHint, String autoHint) {
        if (trial.completed) {
            return;
        }
        int sx = (int) Math.round(trial.x - cameraX);
        int sy = (int) Math.round(trial.y - cameraY);
        double pulse = 0.5 + 0.5 * Math.sin(frameCount * 0.08 + trial.seed);
        int radius = trial.active ? 42 : 36;
        // Translate, rotate and stroke are applied to a copy so that the caller's Graphics2D is
        // left untouched. The copy is disposed at the end.
        Graphics2D marker = (Graphics2D) g2.create();
        marker.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        marker.translate(sx, sy);
        marker.rotate(frameCount * 0.012);
        marker.setColor(new Color(247, 205, 92, trial.active ? 70 : 48));
        marker.fillOval(-radius, -radius, radius * 2, radius * 2);
        marker.setStroke(new BasicStroke(trial.active ? 3f : 2f));
        // Four spokes use the same red, green, blue, yellow order as the mote colors.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0 + pulse * 0.28;
            int x1 = (int) Math.round(Math.cos(a) * (radius * 0.38));
            int y1 = (int) Math.round(Math.sin(a) * (radius * 0.38));
            int x2 = (int) Math.round(Math.cos(a) * (radius * 0.88));
            int y2 = (int) Math.round(Math.sin(a) * (radius * 0.88));
            marker.setColor(moteColor(i));
            marker.drawLine(x1, y1, x2, y2);
            marker.fillOval(x2 - 4, y2 - 4, 8, 8);
        }
        marker.setColor(new Color(255, 248, 220, 220));
        marker.drawOval(-radius / 2, -radius / 2, radius, radius);
        marker.dispose();

        if (nearby) {
            // Each prompt is centered in a box about 220 px wide around the marker: the input hint
            // sits above the marker and the auto hint below.
            drawCenteredText(g2, inputHint, sy - radius - 12, TRIAL_PROMPT_FONT, new Color(255, 248, 220), sx - 110, 220);
        }
        if (trial.active) {
            drawCenteredText(g2, autoHint, sy + radius + 22, TRIAL_PROMPT_FONT, new Color(247, 226, 142), sx - 112, 224);
        }
    }

    /**
     * Motes that are collected, or lie more than 36 px outside the view, are skipped before the
     * cap is checked.
     */
    void drawMotes(Graphics2D g2, ColorTrial trial, ColorTrialMote nextMote, double targetX, double targetY,
                   int playerSize, double cameraX, double cameraY, long frameCount, boolean stressMode,
                   VisibilityTester visibleTester, Runnable countWorldSpriteDraw) {
        if (trial.active && nextMote != null) {
            drawNextMoteAura(g2, nextMote, targetX, targetY, playerSize, cameraX, cameraY, frameCount, stressMode,
                    countWorldSpriteDraw);
        }
        int drawnNonNext = 0;
        int nonNextCap = stressMode ? PRESSURE_VISIBLE_MOTES : Integer.MAX_VALUE;
        for (ColorTrialMote mote : trial.motes) {
            if (mote.collected || !visibleTester.isVisible(mote.x, mote.y, 36, cameraX, cameraY)) {
                continue;
            }
            boolean isNextMote = trial.active && nextMote == mote;
            if (!isNextMote && drawnNonNext >= nonNextCap) {
                continue;
            }
            // Only motes other than the next one count toward the stress-mode cap.
            if (drawMote(g2, mote, isNextMote, trial.active, cameraX, cameraY, frameCount, stressMode, countWorldSpriteDraw)
                    && !isNextMote) {
                drawnNonNext++;
            }
        }
    }

    /**
     * The aura is centered on the target position, not on the mote. In stress mode the pulse is
     * fixed at 0.35, which gives alpha 34 + 11 = 45 and an aura size of playerSize + 21.
     */
    private void drawNextMoteAura(Graphics2D g2, ColorTrialMote nextMote, double targetX, double targetY, int playerSize,
                                  double cameraX, double cameraY, long frameCount, boolean stressMode,
                                  Runnable countWorldSpriteDraw) {
        int tx = (int) Math.round(targetX - cameraX);
        int ty = (int) Math.round(targetY - cameraY);
        double pulse = stressMode ? 0.35 : 0.5 + 0.5 * Math.sin(frameCount * 0.18);
        g2.setColor(new Color(nextMote.color.getRed(), nextMote.color.getGreen(), nextMote.color.getBlue(), 34 + (int) (pulse * 34)));
        g2.setStroke(new BasicStroke(stressMode ? 2f : 3f));
        int auraSize = playerSize + 18 + (stressMode ? 3 : (int) Math.round(pulse * 8));
        g2.drawOval(tx - auraSize / 2, ty - auraSize / 2, auraSize, auraSize);
        countWorldSpriteDraw.run();
    }

    /**
     * In stress mode, motes other than the next one do not pulse. The next mote's radius ranges
     * from 12 to 17 and the others from 8 to 11. For example, pulse 0.5 on the next mote gives 12
     * + round(2.5) = 15.
     */
    private boolean drawMote(Graphics2D g2, ColorTrialMote mote, boolean nextMote, boolean trialActive,
                             double cameraX, double cameraY, long frameCount, boolean stressMode,
                             Runnable countWorldSpriteDraw) {
        int sx = (int) Math.round(mote.x - cameraX);
        int sy = (int) Math.round(mote.y - cameraY);
        double pulse = nextMote || !stressMode
                ? 0.5 + 0.5 * Math.sin(frameCount * 0.16 + mote.x * 0.03 + mote.y * 0.02)
                : 0.0;
        int radius = (nextMote ? 12 : 8) + (int) Math.round(pulse * (nextMote ? 5 : 3));
        BufferedImage sprite = colorMoteSprite(mote.color, radius);
        // When the trial is inactive, and for the next mote, the sprite is drawn opaque. During an
        // active trial the other motes are faded instead.
        if (!trialActive || nextMote) {
            g2.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
            countWorldSpriteDraw.run();
            if (nextMote) {
                g2.setColor(new Color(mote.color.getRed(), mote.color.getGreen(), mote.color.getBlue(), 120 + (int) (pulse * 80)));
                g2.setStroke(new BasicStroke(2.5f));
                int ring = 34 + (int) Math.round(pulse * 8);
                g2.drawOval(sx - ring / 2, sy - ring / 2, ring, ring);
            }
            return true;
        }
        // The previous composite is restored so the alpha fade does not carry over to later
        // drawing.
        Composite old = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, stressMode ? 0.42f : 0.52f));
        g2.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
        g2.setComposite(old);
        countWorldSpriteDraw.run();
        return true;
    }

    BufferedImage colorMoteSprite(Color color, int radius) {
        String key = colorKey(color) + ":" + radius;
        return moteSpriteCache.getOrCreate(key, () -> createColorMoteSprite(color, radius));
    }

    /**
     * The canvas leaves room for the glow plus a small margin. For radius 12 the glow is 20, the
     * size is 46 and the center is 23. The cream outline sits 2 px outside the core.
     */
    private BufferedImage createColorMoteSprite(Color color, int radius) {
        int glow = radius + 8;
        int size = glow * 2 + 6;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 52));
        g2.fillOval(center - glow, center - glow, glow * 2, glow * 2);
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 218));
        g2.fillOval(center - radius, center - radius, radius * 2, radius * 2);
        g2.setColor(new Color(255, 248, 220, 220));
        g2.drawOval(center - radius - 2, center - radius - 2, radius * 2 + 4, radius * 2 + 4);
        g2.dispose();
        return image;
    }

    /**
     * Alpha is part of the key, so colors that differ only in alpha get separate sprites. A null
     * color maps to "none".
     */
    private String colorKey(Color color) {
        if (color == null) {
            return "none";
        }
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
    }

    /**
     * Uses the same four-color cycle as ColorTrialService.moteColor, so the marker spokes match
     * the mote order.
     */
    private Color moteColor(int index) {
        return switch (Math.floorMod(index, 4)) {
            case 0 -> PrimaryStat.RED.color;
            case 1 -> PrimaryStat.GREEN.color;
            case 2 -> PrimaryStat.BLUE.color;
            default -> PrimaryStat.YELLOW.color;
        };
    }

    /**
     * The text is centered inside [left, left + width], over a black shadow offset by 1 px. The
     * font change stays on g2 after the call.
     */
    private void drawCenteredText(Graphics2D g2, String text, int y, Font font, Color color, int left, int width) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g2.setFont(font);
        int x = left + (width - g2.getFontMetrics().stringWidth(text)) / 2;
        g2.setColor(new Color(0, 0, 0, 170));
        g2.drawString(text, x + 1, y + 1);
        g2.setColor(color);
        g2.drawString(text, x, y);
    }
}
