/*
 * Keeps the last 240 lighting timings in two separate rings, one for steady frames and one for
 * rebuild frames, and reports nearest-rank percentiles in milliseconds.
 */
package dev.branolio.render;

import java.util.Arrays;
import java.util.Locale;

public final class LightingFrameMetrics {
    private static final int WINDOW_SIZE = 240;

    private final long[] steadyNanos = new long[WINDOW_SIZE];
    private final long[] rebuildNanos = new long[WINDOW_SIZE];
    private int steadyCount;
    private int rebuildCount;
    private int steadyIndex;
    private int rebuildIndex;

    public void record(long elapsedNanos, boolean rebuild) {
        // Negative times are stored as 0.
        long value = Math.max(0L, elapsedNanos);
        if (rebuild) {
            rebuildNanos[rebuildIndex] = value;
            rebuildIndex = (rebuildIndex + 1) % WINDOW_SIZE;
            rebuildCount = Math.min(WINDOW_SIZE, rebuildCount + 1);
        } else {
            steadyNanos[steadyIndex] = value;
            steadyIndex = (steadyIndex + 1) % WINDOW_SIZE;
            steadyCount = Math.min(WINDOW_SIZE, steadyCount + 1);
        }
    }

    public int steadySamples() {
        return steadyCount;
    }

    public int rebuildSamples() {
        return rebuildCount;
    }

    public double steadyPercentileMillis(double percentile) {
        return percentileMillis(steadyNanos, steadyCount, percentile);
    }

    public double rebuildPercentileMillis(double percentile) {
        return percentileMillis(rebuildNanos, rebuildCount, percentile);
    }

    public String profilerText() {
        return "steady " + steadyCount
            + " p50/p95 " + format(steadyPercentileMillis(0.50))
            + '/' + format(steadyPercentileMillis(0.95))
            + " rebuild " + rebuildCount
            + " p95 " + format(rebuildPercentileMillis(0.95));
    }

    /**
     * The percentile is clamped to 0..1 and the index to the valid range, and an empty ring gives
     * 0.0. Example: count 240 at 0.95 gives index ceil(228)-1 = 227. A percentile of 0 gives -1,
     * which is raised to 0, the minimum. Only the first count entries are sorted, and those are
     * exactly the filled ones until the ring wraps.
     */
    private double percentileMillis(long[] values, int count, double percentile) {
        if (count <= 0) {
            return 0.0;
        }
        long[] sorted = Arrays.copyOf(values, count);
        Arrays.sort(sorted);
        int index = Math.max(0, Math.min(count - 1,
            (int) Math.ceil(Math.max(0.0, Math.min(1.0, percentile)) * count) - 1));
        return sorted[index] / 1_000_000.0;
    }

    private String format(double milliseconds) {
        return String.format(Locale.ROOT, "%.2f", milliseconds);
    }
}
