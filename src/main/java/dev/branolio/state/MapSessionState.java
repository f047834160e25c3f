package dev.branolio.state;

/**
 * Tracks one map visit's completion state and the signal-fault feedback timers.
 */
public final class MapSessionState {
    public int activeRecursionNodeId = -1;

    public int dropBudget;
    public int defeatedEnemies;
    public boolean portalDropped;
    private boolean portalCompletionNeedsAttention;
    /**
     * Starts true so a fresh state reports no completion waiting to be shown.
     */
    private boolean portalCompletionPresented = true;

    /** Remaining frames of the signal-fault pulse. */
    public int signalFaultPulseTimer;
    /** Frames until the signal-fault announcement may repeat. */
    public int signalFaultAnnouncementCooldown;

    /** Resets map state and feedback timers for the Nexus. */
    public void beginNexus() {
        this.signalFaultPulseTimer = 0;
        this.signalFaultAnnouncementCooldown = 0;
        this.dropBudget = 0;
        this.defeatedEnemies = 0;
        // The Nexus has no portal, so it is marked as already dropped.
        this.portalDropped = true;
        this.portalCompletionNeedsAttention = false;
        this.portalCompletionPresented = true;
    }

    /** Starts a boss map with a drop budget of one and no portal to drop. */
    public void beginBossMap() {
        this.dropBudget = 1;
        this.defeatedEnemies = 0;
        // Boss maps also get no portal drop, but they keep one drop in the budget.
        this.portalDropped = true;
        this.portalCompletionNeedsAttention = false;
        this.portalCompletionPresented = true;
    }

    /**
     * Negative budgets are clamped to zero; the portal is left undropped and its completion
     * unpresented.
     */
    public void beginMap(int dropBudget) {
        this.dropBudget = Math.max(0, dropBudget);
        this.defeatedEnemies = 0;
        this.portalDropped = false;
        this.portalCompletionNeedsAttention = false;
        this.portalCompletionPresented = false;
    }

    /** Advances independent timers once per frame. */
    public void tickSignalFaultFeedback() {
        signalFaultPulseTimer = decrement(signalFaultPulseTimer);
        signalFaultAnnouncementCooldown = decrement(signalFaultAnnouncementCooldown);
    }

    /** Records that the portal has dropped. */
    public void markPortalDropped() {
        portalDropped = true;
    }

    /** Records a cleared map and flags its completion for attention. */
    public void markPortalCompleted() {
        // Sets both flags, so completion reads as presented and still waiting for attention.
        portalCompletionPresented = true;
        portalCompletionNeedsAttention = true;
    }

    /** True once the completion has been presented. */
    public boolean portalCompletionWasPresented() {
        return portalCompletionPresented;
    }

    /** True when the completion still needs the player's attention. */
    public boolean portalCompletionNeedsAttention() {
        return portalCompletionNeedsAttention;
    }

    private static int decrement(int value) {
        return Math.max(0, value - 1);
    }
}
