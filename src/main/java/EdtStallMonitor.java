/*
 * Watches the Swing event thread from a daemon thread. When monitoring is armed and the last
 * heartbeat is over half a second old, it captures that thread's stack into a one-line report. The
 * event thread calls heartbeat to reset the clock and set armed, a caller polls drainReport to
 * take the pending report, and close stops the watcher.
 */
import java.util.concurrent.atomic.AtomicReference;

/** Reports a replica Swing loop that stops processing heartbeat markers. */
final class EdtStallMonitor implements AutoCloseable {
    /**
     * 500 ms in nanoseconds. The watcher wakes every 100 ms, so a stall is noticed between about
     * 500 and 600 ms after the last heartbeat.
     */
    private static final long STALL_NANOS = 500_000_000L;

    private final AtomicReference<String> pendingReport = new AtomicReference<>();
    private volatile Thread eventDispatchThread;
    private volatile long heartbeatNanos = System.nanoTime();
    private volatile boolean armed;
    private volatile boolean reportedForHeartbeat;
    private volatile boolean closed;
    private final Thread watcher;

    EdtStallMonitor() {
        watcher = Thread.ofPlatform()
            .daemon()
            .name("eoc-edt-stall-monitor")
            .start(this::watch);
    }

    /**
     * Must be called on the thread being watched, because it records the current thread as the one
     * whose stack is sampled; it also allows one new report.
     */
    void heartbeat(boolean armed) {
        eventDispatchThread = Thread.currentThread();
        heartbeatNanos = System.nanoTime();
        this.armed = armed;
        reportedForHeartbeat = false;
    }

    String drainReport() {
        return pendingReport.getAndSet(null);
    }

    @Override
    public void close() {
        closed = true;
        watcher.interrupt();
    }

    private void watch() {
        while (!closed) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException exception) {
                if (closed) {
                    return;
                }
                Thread.currentThread().interrupt();
                return;
            }
            long elapsed = System.nanoTime() - heartbeatNanos;
            Thread eventThread = eventDispatchThread;
            // Skips the check while disarmed, once this heartbeat has been reported, before the
            // first heartbeat, or while under the threshold.
            if (!armed || reportedForHeartbeat || eventThread == null || elapsed < STALL_NANOS) {
                continue;
            }
            reportedForHeartbeat = true;
            // compareAndSet keeps the first undrained report, so a later stall does not overwrite
            // one that drainReport has not taken yet.
            pendingReport.compareAndSet(
                null,
                report(elapsed, eventThread.getStackTrace()));
        }
    }

    /**
     * Frames from this class are skipped and at most 8 are listed, innermost first; the duration
     * is in whole milliseconds with a floor of 1.
     */
    private static String report(long elapsedNanos, StackTraceElement[] stack) {
        StringBuilder text = new StringBuilder("Replica EDT stalled ")
            .append(Math.max(1L, elapsedNanos / 1_000_000L))
            .append("ms");
        int shown = 0;
        for (StackTraceElement frame : stack) {
            if (frame == null || frame.getClassName().equals(EdtStallMonitor.class.getName())) {
                continue;
            }
            text.append(shown == 0 ? " at " : " <- ")
                .append(frame.getClassName())
                .append('.')
                .append(frame.getMethodName())
                .append(':')
                .append(frame.getLineNumber());
            shown++;
            if (shown >= 8) {
                break;
            }
        }
        return text.toString();
    }
}
