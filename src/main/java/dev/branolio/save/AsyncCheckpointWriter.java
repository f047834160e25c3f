/*
 * Runs one background thread that writes the latest submitted snapshot through a Store, while
 * other threads submit, read status, flush or close. All mutable state is guarded by this object's
 * monitor. submit replaces any pending request and wakes the worker; the worker takes the request,
 * writes outside the lock and then records the outcome. Each state change calls notifyAll, so
 * flush and close can wait for the queue to drain.
 */
package dev.branolio.save;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;

/**
 * Owns one checkpoint writer. Callers publish immutable snapshots; repeated
 * identical payloads are suppressed. Forced operations always reach storage.
 */
public final class AsyncCheckpointWriter<T> implements AutoCloseable {
    @FunctionalInterface
    public interface Store<T> { void write(T value) throws IOException; }
    public record Status(long durableRevision, String savedAt, boolean saving, IOException failure) { }
    private record Request<T>(long revision, T value, boolean force) { }

    private final Store<T> store;
    private final Thread worker;
    /**
     * Holds at most one waiting request; newer submissions overwrite it, so intermediate snapshots
     * may never be written.
     */
    private Request<T> pending;
    private T lastSaved;
    private boolean writing;
    private boolean closed;
    /**
     * Stays -1 until the first request completes without error, including one skipped as
     * unchanged.
     */
    private long durableRevision = -1L;
    private String savedAt = "never";
    private IOException failure;

    public AsyncCheckpointWriter(Store<T> store) {
        this.store = Objects.requireNonNull(store);
        worker = Thread.ofPlatform().name("dedicated-checkpoint-writer").unstarted(this::run);
        worker.start();
    }

    public void submit(long revision, T value) { submit(revision, value, false); }
    public synchronized void submit(long revision, T value, boolean force) {
        if (closed) throw new IllegalStateException("checkpoint writer is closed");
        if (revision < 0L || value == null) throw new IllegalArgumentException("checkpoint value and revision required");
        // Only the newest snapshot matters. Keep the `force` of a
        // superseded request — never drop intent.
        boolean intent = force || (pending != null && pending.force());
        pending = new Request<>(revision, value, intent);
        notifyAll();
    }

    public synchronized Status status() {
        // saving is true while a request is only queued, not just while a write runs.
        return new Status(durableRevision, savedAt, writing || pending != null, failure);
    }

    /** Waits for the current and any queued checkpoint to reach a terminal state. */
    public synchronized void flush() throws IOException {
        while (writing || pending != null) {
            try { wait(); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted awaiting checkpoint", interrupted);
            }
        }
        // failure reflects only the most recently processed request, so a success after a failed
        // write clears it.
        if (failure != null) throw new IOException("Checkpoint is not durable", failure);
    }

    private void run() {
        for (;;) {
            Request<T> request;
            synchronized (this) {
                while (pending == null && !closed) {
                    try { wait(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
                }
                // When closed with nothing queued, the worker ends; a request queued before close
                // is still processed first.
                if (pending == null) return;
                request = pending;
                pending = null;
                writing = true;
            }
            boolean wrote = false;
            IOException error = null;
            try {
                // A previous failure forces a rewrite even of an unchanged snapshot.
                if (request.force() || failure != null || !request.value().equals(lastSaved)) {
                    store.write(request.value());
                    wrote = true;
                }
            } catch (IOException ioException) { error = ioException; }
            catch (RuntimeException | Error throwable) { error = new IOException("Checkpoint storage failed", throwable); }
            synchronized (this) {
                failure = error;
                if (error == null) {
                    // A snapshot equal to lastSaved skips the store but still counts as durable
                    // here, while savedAt keeps the time of the last real write.
                    lastSaved = request.value();
                    // Durable only for the exact snapshot written.
                    durableRevision = request.revision();
                    if (wrote) savedAt = Instant.now().toString();
                }
                writing = false;
                notifyAll();
            }
        }
    }

    @Override public void close() throws IOException {
        // Closing lets the worker finish any queued request and exit; join waits for that, and
        // flush then rethrows a failure from the last write.
        synchronized (this) { closed = true; notifyAll(); }
        try { worker.join(); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IOException("Interrupted closing checkpoint writer", interrupted); }
        flush();
    }
}
