final class RunExitConfirmationPolicy {
    private RunExitConfirmationPolicy() {
    }

    /** Confirmation is required once a run is under way and not yet over. */
    static boolean requiresConfirmation(GameState state) {
        // Null, pre-run states and GAME_OVER need no confirmation.
        return state != null && !GameStateController.isPreRun(state) && state != GameState.GAME_OVER;
    }
}
