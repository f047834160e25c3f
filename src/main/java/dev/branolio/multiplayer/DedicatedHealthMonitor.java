/*
 * Collects per-step simulation timings and outcome counts and renders them as a text report.
 * record() is called once per step: it writes the duration into a 600-slot ring and increments one
 * of the committed, failed or waiting counters. snapshot() derives a tick rate over windows of at
 * least one second, plus percentile step times from the ring.
 */
package dev.branolio.multiplayer;

import java.util.Arrays;
import java.util.Locale;

/**
 * Operator metrics for simulation steps. The step ring keeps the most recent
 * 600 step durations.
 */
public final class DedicatedHealthMonitor {
    private final long[] samples = new long[600];
    private int index, count;
    private long advanced, waiting, failures, late;
    private long windowStart = System.nanoTime(), lastAdvanced;
    private double tickRate;

    public void record(long elapsedNanos, boolean movedForward, boolean failed) {
        samples[index] = Math.max(0L, elapsedNanos);
        index = (index + 1) % samples.length;
        count = Math.min(samples.length, count + 1);
        if (movedForward) advanced++; else if (failed) failures++; else waiting++;
        // The budget is 1e9/60 = 16,666,666 ns, compared against the raw, unclamped duration.
        if (elapsedNanos > 1_000_000_000L / 60L) late++;
    }

    public String snapshot(long now) {
        long elapsed = now - windowStart;
        if (elapsed >= 1_000_000_000L) {
            // The rate updates only after a full second; between updates the previous rate is
            // reported. For example, 61 commits over 1.01 s gives about 60.4.
            tickRate = (advanced - lastAdvanced) * 1_000_000_000.0 / elapsed;
            lastAdvanced = advanced;
            windowStart = now;
        }
        // Slots fill from index 0, so until the ring wraps the first count entries are exactly the
        // stored samples.
        long[] sorted = Arrays.copyOf(samples, count);
        Arrays.sort(sorted);
        long p50 = count == 0 ? 0 : sorted[(count - 1) / 2];
        // Uses nearest rank: with 600 samples, p50 is sorted[299] and p95 is sorted[569].
        long p95 = count == 0 ? 0 : sorted[Math.min(count - 1, (int) Math.ceil(count * .95)-1)];
        long max = count == 0 ? 0 : sorted[count - 1];
        Runtime runtime = Runtime.getRuntime();
        return String.format(Locale.ROOT,
                "Simulation: %.1f committed ticks/s; step ms p50=%.2f p95=%.2f max=%.2f%n" +
                "Committed=%d waiting=%d failed=%d over-budget=%d (60 Hz budget)%nHeap: %d / %d MiB",
                tickRate, p50/1e6, p95/1e6, max/1e6, advanced, waiting, failures, late,
                (runtime.totalMemory()-runtime.freeMemory())/1_048_576, runtime.maxMemory()/1_048_576);
    }
}
