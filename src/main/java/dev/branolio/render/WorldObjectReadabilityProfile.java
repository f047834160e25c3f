/*
 * Derives keyline stroke widths and a terminal size from an object's pixel size; readable
 * replacements get thicker minimums and widths that grow faster with size.
 */
package dev.branolio.render;

public final class WorldObjectReadabilityProfile {
    private WorldObjectReadabilityProfile() {
    }

    public static float outerKeyline(int size, boolean readableReplacement) {
        float floor = readableReplacement ? 3.6f : 2.8f;
        float denominator = readableReplacement ? 17f : 21f;
        // Example: size 64 without replacement gives max(2.8, 64/21 ≈ 3.05) = 3.05.
        return Math.max(floor, size / denominator);
    }

    public static float materialKeyline(int size, boolean readableReplacement) {
        float floor = readableReplacement ? 1.8f : 1.4f;
        float denominator = readableReplacement ? 29f : 34f;
        return Math.max(floor, size / denominator);
    }

    public static int terminalSize(int thirtySecondSize) {
        // Integer division, then clamping: 32 gives 4 and 96 gives 8.
        return Math.max(4, Math.min(8, thirtySecondSize / 8));
    }
}
