/*
 * Measures how long gameplay paints take and how evenly they start. begin() logs the gap between
 * paint starts. record() logs each paint's duration in a 4096-entry ring, counts frames past fixed
 * thresholds and keeps the five slowest paints of at least 20 ms. When record() returns a slot,
 * describe() attaches a scenario string and per-phase times to it. snapshot() turns all of this
 * into a multi-line text report. Thread CPU time comes from a ThreadMXBean set up on first use and
 * reads -1 when it is unavailable.
 */
package dev.branolio.render;

import dev.branolio.runtime.LauncherTelemetry;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Locale;

public final class GameplayFrameTelemetry {
    /**
     * WINDOW sizes both rings and SAMPLES is the number of slow-frame slots. BUDGET is one 60 Hz
     * frame in nanoseconds (1e9/60, rounded).
     */
    private static final int WINDOW = 4096, SAMPLES = 5;
    private static final long BUDGET = 16_666_667L;
    /**
     * Each cursor is the next write index and wraps at WINDOW. The matching count stops at WINDOW,
     * so percentiles only ever read written entries.
     */
    private final long[] paintNanos = new long[WINDOW], intervalNanos = new long[WINDOW];
    /**
     * These are parallel arrays indexed by slot. A wall time of 0 marks an empty slot, so empty
     * slots are always the first to be replaced.
     */
    private final long[] sampleWallNanos = new long[SAMPLES], sampleCpuNanos = new long[SAMPLES], sampleEpoch = new long[SAMPLES];
    private final String[] sampleDetails = new String[SAMPLES];
    /**
     * Each row holds phaseCount phase times, and describe() copies exactly that many values.
     */
    private final long[][] samplePhases;
    private int paintCursor, paintCount, intervalCursor, intervalCount;
    /**
     * The counters run from the last reset. A previousStart of 0 means there is no baseline yet,
     * so the next begin() records no interval.
     */
    private long count, overBudget, over33, over50, previousStart, missedSlots;

    public GameplayFrameTelemetry(int phaseCount) {
        samplePhases = new long[SAMPLES][phaseCount];
    }

    /**
     * This holder class is initialised only when BEAN is first read. It turns on thread CPU timing
     * if the JVM supports it but has it off, and leaves BEAN null if it is unsupported or setup
     * throws.
     */
    private static final class CpuClock {
        static final ThreadMXBean BEAN = initialize();

        private static ThreadMXBean initialize() {
            try {
                ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                if (!bean.isCurrentThreadCpuTimeSupported()) {
                    return null;
                }
                if (!bean.isThreadCpuTimeEnabled()) {
                    bean.setThreadCpuTimeEnabled(true);
                }
                return bean;
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
        }
    }

    /**
     * Returns -1 as the "no reading" marker, both when the bean is null and when the call throws.
     */
    public static long currentThreadCpuNanos() {
        try {
            return CpuClock.BEAN == null ? -1L : CpuClock.BEAN.getCurrentThreadCpuTime();
        } catch (RuntimeException | LinkageError ignored) {
            return -1L;
        }
    }

    /**
     * Gives -1 unless both readings are valid and in order. For example, (-1, 500) gives -1, (500,
     * 300) gives -1, and (300, 500) gives 200.
     */
    public static long cpuDelta(long start, long end) {
        return start >= 0L && end >= start ? end - start : -1L;
    }

    /**
     * The result starts with a space because it is appended to other text. Example: wall 20 ms and
     * CPU 12 ms give "cpuMs=12.00 nonCpuMs=8.00". A CPU time above wall time shows non-CPU time as
     * 0.
     */
    public static String cpuText(long wallNanos, long cpuNanos) {
        return cpuNanos < 0L ? " cpuMs=unavailable nonCpuMs=unavailable" :
            " cpuMs=" + millis(cpuNanos) + " nonCpuMs=" + millis(Math.max(0L, wallNanos - cpuNanos));
    }

    /**
     * An interval is recorded only after a baseline exists and time has moved forward. Missed
     * slots are the interval divided by BUDGET, rounded, minus one. A 50 ms gap gives round(3.0)-1
     * = 2 missed slots, and a 16 ms gap gives round(0.96)-1 = 0.
     */
    public void begin(long paintStart) {
        if (previousStart != 0L && paintStart > previousStart) {
            long interval = paintStart - previousStart;
            intervalNanos[intervalCursor] = interval;
            intervalCursor = (intervalCursor + 1) % WINDOW;
            intervalCount = Math.min(WINDOW, intervalCount + 1);
            missedSlots += Math.max(0L, Math.round((double) interval / BUDGET) - 1L);
        }
        previousStart = paintStart;
    }

    /**
     * Dropping the baseline keeps the next begin() from counting a gap that spans a pause as one
     * long interval.
     */
    public void breakCadence() {
        previousStart = 0L;
    }

    /**
     * Each threshold test uses a strict ">". Paints under 20 ms are counted but never sampled. A
     * slower paint replaces the fastest stored sample only if it is strictly longer. The returned
     * slot, or -1 if nothing was stored, tells the caller whether to call describe().
     */
    public int record(long elapsed, long cpuNanos, long epoch) {
        LauncherTelemetry.recordFrame(elapsed);
        paintNanos[paintCursor] = elapsed;
        paintCursor = (paintCursor + 1) % WINDOW;
        paintCount = Math.min(WINDOW, paintCount + 1);
        count++;
        if (elapsed > BUDGET) {
            overBudget++;
        }
        if (elapsed > 2L * BUDGET) {
            over33++;
        }
        if (elapsed > 50_000_000L) {
            over50++;
        }
        if (elapsed < 20_000_000L) {
            return -1;
        }
        // Finds the slot with the smallest wall time. On ties the lowest index wins, so empty
        // slots fill in order 0 to 4.
        int slot = 0;
        for (int index = 1; index < SAMPLES; index++) {
            if (sampleWallNanos[index] < sampleWallNanos[slot]) {
                slot = index;
            }
        }
        if (elapsed <= sampleWallNanos[slot]) {
            return -1;
        }
        sampleWallNanos[slot] = elapsed;
        sampleCpuNanos[slot] = cpuNanos;
        sampleEpoch[slot] = epoch;
        return slot;
    }

    /**
     * slot must come from record(), and phases needs at least phaseCount entries. The values are
     * copied, so the caller can reuse its array.
     */
    public void describe(int slot, String scenario, long[] phases) {
        sampleDetails[slot] = scenario;
        System.arraycopy(phases, 0, samplePhases[slot], 0, samplePhases[slot].length);
    }

    public String snapshot(String[] phaseLabels) {
        StringBuilder message = new StringBuilder("gameplayPaintStats scope=profiler-open sinceReset=").append(count)
            .append(" over16.67ms=").append(overBudget).append(" over33.33ms=").append(over33)
            .append(" over50ms=").append(over50).append(" window=").append(paintCount)
            .append(percentiles(paintNanos, paintCount))
            .append("\npaintStartIntervals window=").append(intervalCount).append(percentiles(intervalNanos, intervalCount))
            .append(" estimatedMissed60HzSlots=").append(missedSlots)
            .append(" (paint cadence, not display presentation; excludes observed inactive scopes)");
        // The indices cover every slot, sorted by descending wall time, so slowSample1 is always
        // the slowest.
        Integer[] order = {0, 1, 2, 3, 4};
        java.util.Arrays.sort(order, (a, b) -> Long.compare(sampleWallNanos[b], sampleWallNanos[a]));
        int displayed = 0;
        for (int sample : order) {
            // Empty slots are skipped, so the numbering stays consecutive over the samples shown.
            if (sampleWallNanos[sample] == 0L) {
                continue;
            }
            message.append("\nslowSample").append(++displayed).append(" wallMs=")
                .append(millis(sampleWallNanos[sample])).append(cpuText(sampleWallNanos[sample], sampleCpuNanos[sample]))
                .append(" epochMs=").append(sampleEpoch[sample]).append(sampleDetails[sample]);
            Integer[] phaseOrder = new Integer[samplePhases[sample].length];
            for (int index = 0; index < phaseOrder.length; index++) {
                phaseOrder[index] = index;
            }
            // Phases are shown largest first, at most eight of them. The loop stops at the first
            // zero, because every phase after it in this order is also zero.
            java.util.Arrays.sort(phaseOrder, (a, b) -> Long.compare(samplePhases[sample][b], samplePhases[sample][a]));
            message.append("\nslowSample").append(displayed).append("Phases=");
            for (int index = 0; index < Math.min(8, phaseOrder.length); index++) {
                int phase = phaseOrder[index];
                if (samplePhases[sample][phase] == 0L) {
                    break;
                }
                if (index > 0) {
                    message.append(" / ");
                }
                message.append(phaseLabels[phase]).append(' ').append(millis(samplePhases[sample][phase])).append("ms");
            }
        }
        return message.toString();
    }

    /**
     * Uses the nearest-rank method on a sorted copy of the first used entries; before the ring
     * wraps, those are exactly the filled ones. With used=100 the indices are 49, 94 and 98. With
     * used=1 all three percentiles are that single value.
     */
    private static String percentiles(long[] values, int used) {
        if (used == 0) {
            return " p50/p95/p99Ms=unavailable";
        }
        long[] sorted = Arrays.copyOf(values, used);
        Arrays.sort(sorted);
        return " p50/p95/p99Ms=" + millis(sorted[(int) Math.ceil(used * 0.50D) - 1]) + '/' +
            millis(sorted[(int) Math.ceil(used * 0.95D) - 1]) + '/' + millis(sorted[(int) Math.ceil(used * 0.99D) - 1]);
    }

    private static String millis(long nanos) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0D);
    }

    /**
     * Zeroing sampleWallNanos marks every slot empty. record() overwrites the CPU and epoch values
     * when it fills a slot again.
     */
    public void reset() {
        paintCursor = paintCount = intervalCursor = intervalCount = 0;
        missedSlots = previousStart = over50 = over33 = overBudget = count = 0L;
        java.util.Arrays.fill(sampleWallNanos, 0L);
        java.util.Arrays.fill(sampleDetails, null);
    }
}
