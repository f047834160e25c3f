/*
 * Blends the four primary-stat colors from AccessibilitySettings into one display color, weighting
 * each by the item's red, green, blue and yellow stat. Negative weights count as zero. When every
 * weight is zero, the caller's fallback color is used, or TEXT_PRIMARY if there is none.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;

/** Resolves configured color-channel identities for mixed gear and stat displays. */
final class GearColorIdentityService {
    private GearColorIdentityService() {
    }

    static Color resolvedColor(GearItem item) {
        // A null item gets the primary text color.
        if (item == null) return UiTheme.TEXT_PRIMARY;
        return resolvedColor(item.red, item.green, item.blue, item.yellow, item.color);
    }

    static Color resolvedColor(
            int redWeight,
            int greenWeight,
            int blueWeight,
            int yellowWeight,
            Color fallback) {
        int red = Math.max(0, redWeight);
        int green = Math.max(0, greenWeight);
        int blue = Math.max(0, blueWeight);
        int yellow = Math.max(0, yellowWeight);
        int total = red + green + blue + yellow;
        // Returning early here also keeps weightedChannel from dividing by zero.
        if (total <= 0) return fallback == null ? UiTheme.TEXT_PRIMARY : fallback;

        Color redColor = AccessibilitySettings.primaryColor(PrimaryStat.RED);
        Color greenColor = AccessibilitySettings.primaryColor(PrimaryStat.GREEN);
        Color blueColor = AccessibilitySettings.primaryColor(PrimaryStat.BLUE);
        Color yellowColor = AccessibilitySettings.primaryColor(PrimaryStat.YELLOW);
        // Each RGB channel is averaged separately; no alpha is passed, so the result is opaque.
        return new Color(weightedChannel(
                redColor.getRed(), greenColor.getRed(), blueColor.getRed(), yellowColor.getRed(),
                red, green, blue, yellow, total),
                weightedChannel(
                        redColor.getGreen(), greenColor.getGreen(), blueColor.getGreen(), yellowColor.getGreen(),
                        red, green, blue, yellow, total),
                weightedChannel(
                        redColor.getBlue(), greenColor.getBlue(), blueColor.getBlue(), yellowColor.getBlue(),
                        red, green, blue, yellow, total));
    }

    private static int weightedChannel(
            int redChannel,
            int greenChannel,
            int blueChannel,
            int yellowChannel,
            int red,
            int green,
            int blue,
            int yellow,
            int total) {
        // Weighted average computed in long arithmetic so large weights cannot overflow int, then
        // truncated by integer division; e.g. red weight 3 on channel 255 and blue weight 1 on
        // channel 0 gives 765/4 = 191.
        return (int) ((redChannel * (long) red + greenChannel * (long) green
                + blueChannel * (long) blue + yellowChannel * (long) yellow) / total);
    }
}
