/**
 * Mutable state of one stacking status, holding the stack count, tick timers and damage per stack;
 * clear zeroes all of it together.
 */
final class StackingStatus {
    int stacks;
    int duration;
    int maxDuration;
    int tickTimer;
    int feedbackTimer;
    double damagePerStack;

    void clear() {
        stacks = 0;
        duration = 0;
        maxDuration = 0;
        tickTimer = 0;
        feedbackTimer = 0;
        damagePerStack = 0;
    }
}
