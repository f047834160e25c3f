/*
 * Runs a one-shot maintenance countdown against a Backend that performs the side effects. start()
 * audits, closes intake and sets a deadline from the injectable nanosecond clock. tick(), polled
 * by the caller, recomputes the whole seconds left, announces at the 60, 30 and 10 second
 * crossings, and at zero calls pauseAndSave once. cancel() only stops the countdown; nothing in
 * this class reopens intake.
 */
package dev.branolio.multiplayer;

import java.io.IOException;
import java.util.function.LongSupplier;

/**
 * Maintenance countdown that closes intake, announces progress and pauses and
 * saves the session when it expires.
 */
public final class DedicatedMaintenance {
    public interface Backend {
        void closeIntake() throws IOException;
        void announce(String message);
        void pauseAndSave() throws IOException;
        /** Records a maintenance event. */
        void audit(String event) throws IOException;
    }

    private final Backend backend; private final LongSupplier clock;
    /**
     * lastSeconds is the last displayed whole-second value; tick() compares against it so status
     * and announcements change at most once per second.
     */
    private boolean active; private long deadline; private long lastSeconds;
    private String status = "Maintenance: inactive";

    public DedicatedMaintenance(Backend backend) { this(backend, System::nanoTime); }
    public DedicatedMaintenance(Backend backend, LongSupplier clock) { this.backend = backend; this.clock = clock; }

    public boolean active() { return active; }
    public String status() { return status; }

    /** Schedules a bounded countdown. Rejections never consume the timer. */
    public String start(int seconds) throws IOException {
        // The range is checked before the active test, so an out-of-range request throws even
        // while a countdown runs.
        if (seconds < 10 || seconds > 3_600) throw new IllegalArgumentException("Maintenance delay must be 10-3600 seconds");
        if (active) return "Maintenance already scheduled; cancel it before rescheduling.";
        // Audit and closeIntake run before active is set, so if either throws the countdown stays
        // inactive and can be started again.
        backend.audit("schedule seconds=" + seconds);
        // The long literal keeps the product in 64-bit arithmetic; 3,600 s is 3.6e12 ns.
        backend.closeIntake(); deadline = clock.getAsLong() + seconds * 1_000_000_000L; active = true;
        lastSeconds = seconds; status = "Maintenance: pause and save in " + seconds + "s; intake closed";
        backend.announce("Maintenance in " + seconds + " seconds: the session will pause and save. New connections are closed.");
        return status;
    }

    /** Cancels only this tool's schedule; it never reopens connections. */
    public String cancel() throws IOException {
        if (!active) return "No maintenance countdown to cancel. Resume and reopen connections explicitly if needed.";
        backend.audit("cancel");
        // Only stops the countdown; the backend is not asked to reopen intake.
        active = false; status = "Maintenance: cancelled; intake remains closed";
        backend.announce("Maintenance cancelled. Connections remain closed until the operator reopens them.");
        return status;
    }

    /** Advances at one-second display granularity and attempts completion only once. */
    public void tick() {
        if (!active) return;
        // Ceiling division to whole seconds: 1.2 s left gives (1.2e9 + 999,999,999) / 1e9 = 2, so
        // only a reached deadline yields 0.
        long remaining = Math.max(0L, (deadline - clock.getAsLong() + 999_999_999L) / 1_000_000_000L);
        if (remaining == lastSeconds) return;
        long previous = lastSeconds; lastSeconds = remaining;
        status = "Maintenance: pause and save in " + remaining + "s; intake closed";
        if (remaining == 0) {
            active = false; // Cleared first so the save is attempted only once.
            try {
                backend.audit("completion attempt");
                backend.pauseAndSave(); backend.audit("checkpoint durable");
                status = "Maintenance: checkpoint durable; intake closed (resume explicitly)";
                backend.announce("Maintenance checkpoint saved. The session is paused if a run is active; connections remain closed.");
            }
            catch (IOException | RuntimeException cause) {
                // Runtime exceptions are caught too, so a backend fault ends as a FAILED status
                // instead of escaping the caller's polling loop.
                status = "Maintenance: FAILED; inspect checkpoint status and retry Save before stopping";
                try { backend.announce("Maintenance could not confirm a durable save. Operator: inspect checkpoint status before stopping."); }
                catch (RuntimeException ignored) {}
                System.err.println(status + " (" + cause.getClass().getSimpleName() + ")");
            }
        } else if (previous > 60 && remaining <= 60 || previous > 30 && remaining <= 30 || previous > 10 && remaining <= 10) {
            backend.announce("Maintenance: pause and save in " + remaining + " seconds. Connections are closed.");
        }
    }
}
