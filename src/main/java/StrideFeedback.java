/*
 * Adds a HUD buff icon while route momentum is active, and draws a cached burst for each burst
 * icon that still has frames left. Elapsed frames are grouped into 11 buckets. Each bucket is
 * painted once into a 192-pixel image per accessibility settings version.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

final class StrideFeedback {
    static final String ID = "movement.chromaticStride";
    private final BoundedCache<String, BufferedImage> frames = new BoundedCache<>("strideFeedback", 24, 1024L * 1024L);

    /**
     * Inactive momentum adds nothing.
     */
    static void addBuff(List<HudBuffIcon> list, PigmentRouteMomentum momentum) {
        if (!momentum.active()) return;
        list.add(new HudBuffIcon(ID, ID, "+12%", PrimaryStat.BLUE.color, momentum.remainingTicks(), 90, HudBuffIcon.WorldEffect.CHROMATIC_BURST, 1D));
    }

    void draw(Graphics2D g, int x, int y, List<HudBuffIcon> icons) {
        for (HudBuffIcon icon : icons) {
            if (icon.worldEffect != HudBuffIcon.WorldEffect.CHROMATIC_BURST || icon.remainingFrames <= 0) continue;
            // Buckets advance every 3 elapsed frames and stop at 10. For maxFrames 90 with 70
            // remaining, 20 frames have elapsed, giving bucket 6, which is painted with 6 / 13 ≈
            // 0.46.
            int elapsed = Math.max(0, icon.maxFrames - icon.remainingFrames);
            int bucket = Math.min(10, elapsed / 3);
            // Including the settings version gives fresh keys after a settings change, instead of
            // reusing images painted under the old settings.
            String key = bucket + "|" + AccessibilitySettings.version();
            BufferedImage image = frames.get(key);
            if (image == null) {
                image = RenderImageFactory.translucent(192, 192, "StrideFeedback");
                Graphics2D burst = image.createGraphics();
                try {
                    burst.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Buckets 0 to 9 pass 86 and bucket / 13; the last bucket switches to 66 and
                    // 0.15. finally releases the graphics even if painting throws.
                    ChromaticBurstRenderer.paint(burst, 96, bucket < 10 ? 86 : 66, bucket < 10 ? bucket / 13D : 0.15D);
                } finally {
                    burst.dispose();
                }
                frames.put(key, image);
            }
            // Offsetting by half the image size centers the burst on (x, y).
            g.drawImage(image, x - 96, y - 96, null);
        }
    }
}
