/*
 * Text that floats at x,y and moves by vy while life counts down; it can carry a pre-rendered
 * sprite and can be exported as a FLOATING_TEXT entity in a dynamic world snapshot.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.awt.image.BufferedImage;

class FloatingText {
    /**
     * Snapshot entity ids are this base plus the ordinal passed to multiplayerSnapshot.
     */
    private static final long NETWORK_ID_BASE = 6_100_000_000_000_000L;

    double x, y, vy;
    int life;
    final int maxLife;
    final String text;
    final Color color;
    final FloatingTextStyle style;

    // Cached pre-rendered text sprite and its draw anchor
    BufferedImage cachedSprite;
    int spriteAnchorX, spriteAnchorY;

    FloatingText(double x, double y, String text, Color color, int life, double vy) {
        this(x, y, text, color, life, vy, FloatingTextStyle.NORMAL);
    }

    FloatingText(double x, double y, String text, Color color, int life, double vy,
                 FloatingTextStyle style) {
        this.x = x; this.y = y; this.text = text; this.color = color; this.life = life;
        // maxLife stays at least 1 even when life is 0 or negative.
        this.maxLife = Math.max(1, life); this.vy = vy;
        this.style = style;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int ordinal) {
        // Null or blank text is sent as a single space, and longer text is cut to 96 characters.
        String authoritativeText = text == null || text.isBlank()
                ? " " : text.substring(0, Math.min(96, text.length()));
        var presentation = new DynamicWorldSnapshot.EntityPresentation(
                authoritativeText,
                style.name(), "TEXT", "hud", "feedback", "default",
                color.getRGB(), color.getRGB(), 0, 0,
                Math.max(0, life), Math.max(1, maxLife), 0, -1, -1, 0
        );
        // Only vertical velocity is exported; the other motion values are sent as zero.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + ordinal),
                DynamicWorldSnapshot.Kind.FLOATING_TEXT, style.name(), 0L,
                x, y, 0.0, vy, 0.0, 0.0, 0.0, 0.0, 0, presentation
        );
    }
}
