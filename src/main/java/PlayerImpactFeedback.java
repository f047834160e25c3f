/*
 * Shows short hit bursts at world positions from a ring of six slots, using sprites drawn once per
 * variant and frame in the constructor. hit records an impact with its start tick, dropping hits
 * less than 4 ticks after the previous one. draw ages each slot against the current tick, picks a
 * frame and draws it centered on the camera-relative hit point.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;

final class PlayerImpactFeedback {
    static final int VARIANTS = 3;
    static final int FRAMES = 8;
    static final int CAPACITY = 6;
    /**
     * Full animation length in ticks: 24, three ticks per frame.
     */
    static final int DURATION = VARIANTS * FRAMES;
    private final BufferedImage[][] atlas = new BufferedImage[VARIANTS][FRAMES];
    private final double[] x = new double[CAPACITY];
    private final double[] y = new double[CAPACITY];
    private final long[] started = new long[CAPACITY];
    private final int[] variant = new int[CAPACITY];
    private int next;
    /**
     * Long.MIN_VALUE means no hit yet, as it marks an empty slot in started.
     */
    private long last = Long.MIN_VALUE;

    PlayerImpactFeedback() {
        Arrays.fill(started, Long.MIN_VALUE);
        for (int v = 0; v < VARIANTS; v++) {
            for (int frame = 0; frame < FRAMES; frame++) atlas[v][frame] = build(v, frame);
        }
    }

    boolean hit(double hitX, double hitY, long time) {
        // With last at 100, hits at 101..103 are dropped and a hit at 104 is accepted.
        if (last != Long.MIN_VALUE && time >= last && time - last < 4) return false;
        // Time going backwards discards every running burst.
        if (time < last) Arrays.fill(started, Long.MIN_VALUE);
        last = time;
        int i = next % CAPACITY;
        x[i] = hitX;
        y[i] = hitY;
        started[i] = time;
        variant[i] = next % VARIANTS;
        // next cycles 0..17; since 6 is a multiple of 3, slot i always gets variant i % 3, and the
        // oldest slot is overwritten once all six are in use.
        next = (next + 1) % (CAPACITY * VARIANTS);
        return true;
    }

    int draw(Graphics2D g, double cameraX, double cameraY, long now, boolean graphicsLite) {
        int active = 0;
        for (int i = 0; i < CAPACITY; i++) {
            if (started[i] == Long.MIN_VALUE) continue;
            long age = now - started[i];
            // Lite mode holds the middle frame (4) for 12 ticks; full mode steps one frame every 3
            // ticks, so age 23 gives frame 7.
            long duration = graphicsLite ? FRAMES * 3L / 2L : DURATION;
            if (age < 0 || age >= duration) continue;
            int frame = graphicsLite ? FRAMES / 2 : (int) age / 3;
            // Subtracting 64 centers the 128-pixel sprite on the hit point.
            int drawX = (int) Math.round(x[i] - cameraX) - 64;
            int drawY = (int) Math.round(y[i] - cameraY) - 64;
            g.drawImage(atlas[variant[i]][frame], drawX, drawY, null);
            active++;
        }
        return active;
    }

    private static BufferedImage build(int variant, int frame) {
        BufferedImage image = RenderImageFactory.translucent(128, 128, "PlayerImpactFeedback");
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // fade runs from 0 to 1 across the frames, so alpha falls from 220 at frame 0 to 0 at
            // frame 7.
            double fade = frame / (double) (FRAMES - 1);
            int alpha = (int) (220 * (1.0 - fade));
            int cx = 64;
            int cy = 64;
            for (int petal = 0; petal < 9; petal++) {
                // Nine evenly spread petals, with each variant turned by a further 0.71 radians.
                double angle = petal * Math.PI * 2.0 / 9.0 + variant * 0.71;
                double spread = 7.0 - fade * 3.0;
                // Petals move outward from radius 23 by 24 plus 0..11 extra; petal 1 of variant 0
                // reaches 54 at frame 7.
                double speed = 23.0 + fade * (24 + (petal * 7 + variant * 3) % 12);
                double px = cx + Math.cos(angle) * speed;
                double py = cy + Math.sin(angle) * speed;
                int[] sx = {(int) (px + Math.cos(angle) * spread), (int) (px - Math.sin(angle) * 2.0),
                        (int) (px - Math.cos(angle) * 3.0), (int) (px + Math.sin(angle) * 2.0)};
                int[] sy = {(int) (py + Math.sin(angle) * spread), (int) (py + Math.cos(angle) * 2.0),
                        (int) (py - Math.sin(angle) * 3.0), (int) (py - Math.cos(angle) * 2.0)};
                g.setColor(new Color(40, 18, 30, alpha));
                g.fillPolygon(sx, sy, sx.length);
                g.setColor(petal % 3 == 0 ? new Color(255, 222, 170, alpha) : new Color(246, 122, 111, alpha));
                // A streak runs from the petal point to its outer tip, with every third petal in
                // the paler color.
                g.drawLine((int) px, (int) py, sx[0], sy[0]);
            }
        } finally {
            g.dispose();
        }
        return image;
    }
}
