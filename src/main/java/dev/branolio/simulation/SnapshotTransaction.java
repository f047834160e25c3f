/*
 * Holds a single-level rollback checkpoint over a capture and restore callback pair. begin
 * captures state, commit discards it, and rollback passes it back to restore. Only one transaction
 * can be open at a time, and commit and rollback both require one.
 */
package dev.branolio.simulation;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Rollback transaction for state snapshots.
 */
public final class SnapshotTransaction<S> {
    private final Supplier<S> capture;
    private final Consumer<S> restore;
    private S checkpoint;
    private boolean open;

    public SnapshotTransaction(Supplier<S> capture, Consumer<S> restore) {
        if (capture == null) throw new IllegalArgumentException("snapshot capture is required");
        if (restore == null) throw new IllegalArgumentException("snapshot restore is required");
        this.capture = capture;
        this.restore = restore;
    }

    public void begin() {
        if (open) throw new IllegalStateException("simulation transaction is already open");
        checkpoint = capture.get();
        // A null capture throws before open is set, so the transaction stays closed and begin can
        // be retried.
        if (checkpoint == null) throw new IllegalStateException("simulation checkpoint is required");
        open = true;
    }

    public void commit() {
        requireOpen();
        checkpoint = null;
        open = false;
    }

    public void rollback() {
        requireOpen();
        // The checkpoint is cleared and the transaction closed before restore runs, so a restore
        // that throws still leaves it ready for a new begin.
        S state = checkpoint;
        checkpoint = null;
        open = false;
        restore.accept(state);
    }

    public boolean open() { return open; }

    private void requireOpen() {
        if (!open) throw new IllegalStateException("simulation transaction is not open");
    }
}
