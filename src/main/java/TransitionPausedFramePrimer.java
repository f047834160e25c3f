/** Builds the PAUSED frame used by transition staging. */
final class TransitionPausedFramePrimer {
    interface Source {
        GameState state();

        void setState(GameState state);

        void invalidateFrozenFrame();

        void rebuildFrozenFrame();

        default void primeNativeFrame() {
            // Optional backend prime; does nothing by default.
        }
    }

    /** Renders once in PAUSED and restores the previous state afterwards. */
    void prime(Source source) {
        GameState previous = source.state();
        try {
            source.setState(GameState.PAUSED);
            source.invalidateFrozenFrame();
            source.rebuildFrozenFrame();
            source.primeNativeFrame();
        } finally {
            source.setState(previous);
            // Invalidated again so the frame built under PAUSED is not reused once the real state
            // is back.
            source.invalidateFrozenFrame();
        }
    }
}
