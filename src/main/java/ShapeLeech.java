/**
 * A queued Shape restore that is paid out over a few ticks instead of at once.
 */
class ShapeLeech {
    double remaining;
    int ticksLeft;

    /**
     * Amount and ticks are stored as given, without clamping.
     */
    ShapeLeech(double amount, int ticks) {
        this.remaining = amount;
        this.ticksLeft = ticks;
    }
}
