/*
 * Rate-limits connection attempts by keeping their timestamps in a ring buffer over a sliding
 * 60-second window. Once the window holds the limit, the gate moves to OVERLOAD and refuses
 * everything until open() empties the buffer. close() keeps the history, and every method
 * synchronizes on the instance.
 */
package dev.branolio.simulation;

public final class ConnectionAdmissionGate {
    public static final int ATTEMPT_LIMIT = 1000;
    public static final long WINDOW_NANOS = 60_000_000_000L;

    public enum State { OPEN, CLOSED, OVERLOAD }

    private final long[] attempts = new long[ATTEMPT_LIMIT];
    private int first;
    private int size;
    private State state = State.OPEN;

    public synchronized State state() {
        return state;
    }

    public synchronized void close() {
        state = State.CLOSED;
    }

    public synchronized void open() {
        size = 0;
        first = 0;
        state = State.OPEN;
    }

    public synchronized boolean admit(final long nowNanos) {
        if (state != State.OPEN) {
            return false;
        }
        // Attempts exactly 60 seconds old are dropped. While the gate is OPEN, size stays below
        // the limit, so the write below never overwrites a live timestamp.
        while (size > 0 && nowNanos - attempts[first] >= WINDOW_NANOS) {
            first = (first + 1) % ATTEMPT_LIMIT;
            size--;
        }
        attempts[(first + size) % ATTEMPT_LIMIT] = nowNanos;
        size++;
        if (size >= ATTEMPT_LIMIT) {
            // Reaching the limit trips the gate into overload; it stays shut until open() is called.
            state = State.OVERLOAD;
            return false;
        }
        return true;
    }
}
