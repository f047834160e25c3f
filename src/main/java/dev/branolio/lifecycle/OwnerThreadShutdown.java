package dev.branolio.lifecycle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/** Coordinates cancellation with a single cleanup run on the owner thread. */
public final class OwnerThreadShutdown
{
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final AtomicBoolean finished = new AtomicBoolean();
    private final CountDownLatch complete = new CountDownLatch(1);
    private volatile Thread owner;
    private volatile Throwable failure;

    /**
     * Binding is idempotent for the same thread. A second, different thread is rejected.
     */
    public synchronized void bindOwner() {
        if(owner != null && owner != Thread.currentThread()) throw new IllegalStateException("Owner already bound");
        owner = Thread.currentThread();
    }
    public boolean isOwner() { return owner == Thread.currentThread(); }
    public boolean isBound() { return owner != null; }
    public boolean isStopping() { return stopping.get(); }

    public void requestStop() {
        stopping.set(true);
        // Wakes the owner if it is parked. When no owner is bound, the unpark of null does
        // nothing.
        LockSupport.unpark(owner);
    }

    /** Runs only once on the owner thread; later calls return without running the cleanup again. */
    public void finish(Runnable cleanup) {
        if(!isOwner()) throw new IllegalStateException("Cleanup must run on the owner thread");
        // The compareAndSet makes a second or concurrent call a no-op, even if the first cleanup
        // threw.
        if(!finished.compareAndSet(false, true)) return;
        requestStop();
        try { cleanup.run(); }
        catch(RuntimeException | Error thrown) {
            // Records the failure before the latch opens, so waiters in await see it.
            failure = thrown;
            throw thrown;
        } finally {
            // Always releases waiters, whether cleanup succeeded or failed.
            complete.countDown();
        }
    }

    /** Prevents the owner thread from waiting on cleanup work it must perform itself. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // Waiting on the owner thread before the latch opens could only time out, so it is
        // rejected instead.
        if(isOwner() && complete.getCount() != 0) throw new IllegalStateException("Owner cannot await its own cleanup");
        if(!complete.await(timeout, unit)) return false;
        // Returns false on timeout, but throws if cleanup completed with a failure.
        if(failure != null) throw new IllegalStateException("Owner cleanup failed", failure);
        return true;
    }
}
