/**
 * apply adds stacks up to the cap (at least 1), keeps the longer duration and the higher damage
 * per stack, and pulls the tick timer down to the interval without delaying a pending tick: a
 * timer of 8 with interval 5 becomes 5, while a timer of 2 stays 2. advance, called once per game
 * tick, counts the duration and timers down and runs the callback whenever the timer reaches zero.
 * It clears the status when the duration ends or if the status was already empty, and returns
 * whether a tick fired.
 */
final class StackingStatusService {
    void apply(StackingStatus status, int addedStacks, int maxStacks,
            int durationTicks, int tickIntervalTicks,
            double damagePerStack) {
        if (status == null) return;
        status.stacks = Math.min(Math.max(1, maxStacks),
                status.stacks + Math.max(0, addedStacks));
        status.duration = Math.max(status.duration,
                Math.max(0, durationTicks));
        status.maxDuration = Math.max(status.maxDuration, status.duration);
        status.tickTimer = Math.min(
                status.tickTimer <= 0 ? Math.max(1, tickIntervalTicks)
                        : status.tickTimer, Math.max(1, tickIntervalTicks));
        status.damagePerStack = Math.max(status.damagePerStack,
                Math.max(0.0, damagePerStack));
    }

    boolean advance(StackingStatus status, int tickIntervalTicks,
            Runnable tick) {
        if (status == null || status.duration <= 0 || status.stacks <= 0) {
            if (status != null) status.clear();
            return false;
        }
        status.duration--;
        status.tickTimer--;
        status.feedbackTimer = Math.max(0, status.feedbackTimer - 1);
        boolean ticked = status.tickTimer <= 0;
        if (ticked) {
            status.tickTimer = Math.max(1, tickIntervalTicks);
            tick.run();
        }
        if (status.duration <= 0) status.clear();
        return ticked;
    }
}
