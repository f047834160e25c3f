/*
 * Maps a fault color, an intensity clamped to 0..1 and four flags to an overlay Style,
 * substituting a fixed default color when the given one is null.
 */
import java.awt.Color;

final class SignalFaultOverlayPolicy {
    record Style(Color color, int edgeAlpha, int edgeThickness, float strokeWidth) {
    }

    private SignalFaultOverlayPolicy() {
    }

    static Style style(Color color, double intensity, boolean bossSignal, boolean active,
            boolean bossFilament, boolean target) {
        Color faultColor = color == null ? new Color(174, 198, 207) : color;
        double clamped = Math.max(0.0, Math.min(1.0, intensity));
        int alpha;
        if (active) {
            alpha = 12 + (bossSignal ? 7 : 0) + (clamped > 0.0 ? 7 : 0);
        } else {
            alpha = (int) Math.round(10.0 + clamped * 68.0 + (bossSignal ? 12 : 0));
        }
        if (target) {
            alpha = Math.max(alpha, 30);
        }
        // The ternary binds looser than the addition, so a boss filament gets a flat 9 while
        // others get 8 plus up to 14; intensity 0.5 gives 15, cut to 11 when active.
        int thickness = bossFilament ? 9 : 8 + (int) Math.round(clamped * 14.0);
        if (active) {
            thickness = Math.min(thickness, 11);
        }
        return new Style(faultColor, Math.min(active ? 30 : 100, alpha), thickness,
                target ? 2.0f : 1.2f);
    }
}
