/**
 * Holds portal objective HUD data and derives progress as defeated over defeated plus remaining,
 * e.g. 3 defeated, 2 active and 1 pending gives 0.5.
 */
record PortalObjectiveHudModel(
        String elapsed,
        String target,
        int defeated,
        int activeEnemies,
        int pendingEnemies,
        boolean complete,
        String rank,
        String continueControl) {

    int remainingEnemies() { return Math.max(0, activeEnemies + pendingEnemies); }

    double progress() {
        int total = defeated + remainingEnemies();
        // With no enemies at all, progress is 1 if complete and 0 otherwise.
        return total <= 0
                ? complete ? 1 : 0
                : Math.max(0, Math.min(1, defeated / (double) total));
    }
}
