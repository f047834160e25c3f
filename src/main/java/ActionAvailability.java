/**
 * Snapshot of whether an action is usable, plus the numbers its label shows. muted() flags locked,
 * colourless and over-capacity states.
 */
record ActionAvailability(ActionAvailability.State state, double remainingSeconds, double colorCost, int unlockLevel) {
    enum State { READY, OVERDRAFT, QUEUED, COOLDOWN, NO_COLOR, OVER_CAPACITY, ACTIVE, LOCKED }

    boolean muted() {
        return state == State.LOCKED || state == State.NO_COLOR || state == State.OVER_CAPACITY;
    }
}
