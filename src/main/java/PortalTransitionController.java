/**
 * Runs the map transition that GameState.MAP_TRANSITION shows after a world portal is taken. The
 * screen first covers the old map, then the finished run is recorded and the destination is
 * prepared and generated behind the cover, and finally the new map is revealed before play resumes.
 * Time is counted in the frames passed to updatePortalTransition (60 per second); a clock that
 * stands still or runs back only holds the current step.
 */
final class PortalTransitionController {
    /** What the host offers the transition. */
    interface Source {
        GameState state();

        void setState(GameState value);

        void clearPressedKeys();

        void generatePortalTransitionDestination();

        void preparePortalDestination(WorldPortal portal);

        /** Record of the run the portal leaves; null when nothing was being run. */
        PortalRunRecord portalRunRecordForTransition();

        void playMapTransitionSound();

        void playTransitionReadySound();

        /** Paints a transition frame at once, before work that keeps the next frame waiting. */
        void presentTransitionFrame();

        void recordFlowPhase(String phase, long startedAt);
    }

    /** Frames the cover takes to close over the old map. */
    static final int COVER_FRAMES = 30;
    /** Frames the reveal takes to open on the new map. */
    static final int REVEAL_FRAMES = 30;

    private enum Step { IDLE, COVERING, REVEALING }

    private static final long UNSET = Long.MIN_VALUE;

    private Step step = Step.IDLE;
    private WorldPortal portal;
    private PortalRunRecord runRecord;
    private long stepStarted = UNSET;

    /**
     * Takes the game into the transition for this portal. The transition screen is painted at once
     * and the keys held when the portal was touched are dropped. A portal taken while a transition
     * is still on screen is ignored; one the game has already left is replaced.
     */
    void beginWorldPortalTransition(WorldPortal portal, Source source) {
        if (portal == null) throw new IllegalArgumentException("portal is required");
        if (source == null) throw new IllegalArgumentException("transition source is required");
        // A step left non-IDLE after the host moved off MAP_TRANSITION is stale, since
        // updatePortalTransition never advances it outside that state; only then may a new portal
        // replace it.
        if (step != Step.IDLE && source.state() == GameState.MAP_TRANSITION) return;
        this.portal = portal;
        runRecord = null;
        step = Step.COVERING;
        // No frame time is known here, so the cover's clock starts on the first update after this
        // call rather than now.
        stepStarted = UNSET;
        source.setState(GameState.MAP_TRANSITION);
        source.clearPressedKeys();
        source.playMapTransitionSound();
        // Paints the transition at once so the first covered frame shows without waiting for the
        // next regular frame.
        source.presentTransitionFrame();
    }

    /**
     * Advances the transition; called once per frame while the game shows MAP_TRANSITION, and
     * does nothing in any other state or when no transition runs.
     */
    void updatePortalTransition(Source source, long now) {
        if (step == Step.IDLE || source.state() != GameState.MAP_TRANSITION) return;
        // The first frame after a step begins starts that step's clock.
        if (stepStarted == UNSET) stepStarted = now;
        // A clock that stands still or runs back gives 0 here, which only holds the current step.
        long elapsed = Math.max(0L, now - stepStarted);
        if (step == Step.COVERING) {
            if (elapsed < COVER_FRAMES) return;
            // Runs on the frame the cover is complete, so record, prepare and generate all happen
            // while the old map is hidden.
            loadDestination(source);
            // The destination may take the game on by itself (entering the Nexus sets its own
            // state); the transition then ends without taking that state back.
            if (source.state() != GameState.MAP_TRANSITION) {
                finish();
                return;
            }
            step = Step.REVEALING;
            // The reveal counts from this frame's time.
            stepStarted = now;
            return;
        }
        if (elapsed < REVEAL_FRAMES) return;
        finish();
        // Play resumes only here, after the reveal has run its full REVEAL_FRAMES.
        source.setState(GameState.PLAYING);
        // Keys pressed during the transition must not act on the new map.
        source.clearPressedKeys();
    }

    /** True from the portal being taken until play resumes. */
    boolean active() {
        return step != Step.IDLE;
    }

    /** The finished run, once the destination is loaded; null before that or when there was none. */
    PortalRunRecord runRecord() {
        return runRecord;
    }

    /**
     * 0 when the cover starts, 0.5 while the old map is hidden and the destination loads, 1 once
     * the new map is revealed.
     */
    double progress(long now) {
        if (step == Step.IDLE) return 1.0;
        // Before the step's first update the clock has not started, so progress stays at the
        // step's start. Example: 15 frames into the cover gives 0.25, and 15 frames into the
        // reveal gives 0.75.
        long elapsed = stepStarted == UNSET ? 0L : Math.max(0L, now - stepStarted);
        return step == Step.COVERING
                ? 0.5 * Math.min(1.0, elapsed / (double) COVER_FRAMES)
                : 0.5 + 0.5 * Math.min(1.0, elapsed / (double) REVEAL_FRAMES);
    }

    /** "Entering" the portal's destination, or "Crossing Portal" for a portal with no name. */
    String title() {
        // Empty until a portal has been taken.
        if (portal == null) return "";
        String destination = portal.destinationName;
        return destination == null || destination.isBlank()
                ? Text.t("transition.crossing")
                : Text.f("transition.entering", (Object) destination);
    }

    String subtitle() {
        if (portal == null) return "";
        return Text.t(portal.nexusReturn ? "transition.nexus" : "transition.map");
    }

    /**
     * The run is closed before the destination is built, since building replaces the map it was
     * recorded on. Each part is timed as a flow phase.
     */
    private void loadDestination(Source source) {
        // The work below holds up the next frame, so the covered screen is painted first and stays
        // up while it runs.
        source.presentTransitionFrame();
        long started = System.nanoTime();
        runRecord = source.portalRunRecordForTransition();
        // Each phase is timed in System.nanoTime units; the three are kept in this order because
        // preparing and generating replace the map the record came from.
        source.recordFlowPhase("transition.record", System.nanoTime() - started);
        started = System.nanoTime();
        source.preparePortalDestination(portal);
        source.recordFlowPhase("transition.prepare", System.nanoTime() - started);
        started = System.nanoTime();
        source.generatePortalTransitionDestination();
        source.recordFlowPhase("transition.generate", System.nanoTime() - started);
        source.playTransitionReadySound();
    }

    /**
     * Leaves portal and runRecord set, so title, subtitle and runRecord still answer after play
     * resumes.
     */
    private void finish() {
        step = Step.IDLE;
        stepStarted = UNSET;
    }
}
