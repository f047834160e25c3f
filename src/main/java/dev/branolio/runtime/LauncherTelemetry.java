/*
 * Collects frame-time samples in a fixed ring buffer. Once started, a daemon thread writes heap,
 * GC and frame-percentile figures to a per-process properties file every second. recordFrame and
 * start do nothing unless ECHOES_TELEMETRY_DIR is set and non-blank, and both sides share the
 * buffer under the class lock.
 */
package dev.branolio.runtime;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/** Lightweight launcher telemetry snapshot writer. */
public final class LauncherTelemetry {
    private static final String DIRECTORY =
            System.getenv("ECHOES_TELEMETRY_DIR");
    /**
     * Ring buffer of the latest 2048 frame durations in nanoseconds; cursor is the next slot to
     * overwrite, and count is the number of filled slots, capped at capacity.
     */
    private static final long[] FRAMES = new long[2048];
    private static int cursor;
    private static int count;
    /**
     * Wall-clock milliseconds of the latest recorded frame, written out as frameEpoch.
     */
    private static long lastFrame;
    private static boolean started;

    private LauncherTelemetry() {
    }

    public static synchronized void recordFrame(long elapsedNanos) {
        if (DIRECTORY == null || DIRECTORY.isBlank()) {
            return;
        }
        FRAMES[cursor] = elapsedNanos;
        cursor = (cursor + 1) % FRAMES.length;
        count = Math.min(count + 1, FRAMES.length);
        lastFrame = System.currentTimeMillis();
    }

    public static synchronized void start() {
        // started keeps repeated calls from spawning a second writer thread.
        if (started || DIRECTORY == null || DIRECTORY.isBlank()) {
            return;
        }
        started = true;
        Thread thread = new Thread(() -> {
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            List<GarbageCollectorMXBean> collectors =
                    ManagementFactory.getGarbageCollectorMXBeans();
            Path directory = Path.of(DIRECTORY);
            Path target = directory.resolve(ProcessHandle.current().pid()
                    + ".properties");
            Path temp = directory.resolve(ProcessHandle.current().pid() + ".tmp");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    long[] snapshot;
                    long frameEpoch;
                    synchronized (LauncherTelemetry.class) {
                        // Only the copy happens under the lock, so recordFrame waits briefly, and
                        // sorting runs on the copy. Before the buffer wraps, the first count slots
                        // are exactly the recorded frames; after it wraps, all 2048 are copied.
                        snapshot = Arrays.copyOf(FRAMES, count);
                        frameEpoch = lastFrame;
                    }
                    Arrays.sort(snapshot);
                    long gcMillis = 0L;
                    for (GarbageCollectorMXBean collector : collectors) {
                        gcMillis += Math.max(0L, collector.getCollectionTime());
                    }
                    MemoryUsage heap = memory.getHeapMemoryUsage();
                    String payload = "heapUsed=" + heap.getUsed() + "\n"
                            + "heapMax=" + heap.getMax() + "\n"
                            + "gcMs=" + gcMillis + "\n"
                            + "frameEpoch=" + frameEpoch + "\n"
                            + "samples=" + snapshot.length + "\n"
                            + "p50=" + percentile(snapshot, 0.50) + "\n"
                            + "p95=" + percentile(snapshot, 0.95) + "\n"
                            + "p99=" + percentile(snapshot, 0.99);
                    // The payload is written to a .tmp file and then moved over the target, so the
                    // target is replaced by a complete file rather than rewritten in place. Any
                    // exception skips this second's write, and the next pass tries again.
                    Files.createDirectories(directory);
                    Files.writeString(temp, payload);
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "launcher-telemetry");
        // Daemon, so this thread never keeps the JVM alive by itself.
        thread.setDaemon(true);
        thread.start();
    }

    private static double percentile(long[] sorted, double fraction) {
        if (sorted.length == 0) {
            return -1.0d;
        }
        // Nearest rank: with 100 samples, 0.95 gives ceil(95) - 1 = index 94. The result is in
        // milliseconds, and -1 marks no samples.
        int index = Math.max(0, (int) Math.ceil(sorted.length * fraction) - 1);
        return sorted[index] / 1_000_000.0d;
    }
}
