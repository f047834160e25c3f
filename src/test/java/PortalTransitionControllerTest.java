/*
 * Exercises PortalTransitionController against RecordingSource, a fake Source that logs each
 * callback in order. updatePortalTransition moves a transition through three timed stages. First a
 * cover of COVER_FRAMES frames in which nothing loads. Then a single load step when the cover
 * completes, which records, prepares and generates the destination. Last a reveal of REVEAL_FRAMES
 * frames, after which play resumes. The tests check the call order, that a second portal is
 * ignored only while the game is still in MAP_TRANSITION, and that a destination which moves the
 * state on by itself is not overridden.
 */
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortalTransitionControllerTest {
    /** Logs every call; generating the destination can hand the game to another state. */
    private static final class RecordingSource implements PortalTransitionController.Source {
        /**
         * Every callback appends one entry here, so tests compare exact call sequences.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Starts in PLAYING, the state a game is in when a portal is entered.
         */
        GameState state = GameState.PLAYING;
        /**
         * When set, generating the destination switches the state to this value, as a destination
         * that takes the game over would.
         */
        GameState stateAfterGeneration;
        /**
         * The last portal handed to preparePortalDestination, so tests can see which portal was
         * loaded.
         */
        WorldPortal prepared;

        @Override public GameState state() { return state; }
        @Override public void setState(GameState value) { calls.add("state " + value); state = value; }
        @Override public void clearPressedKeys() { calls.add("clearKeys"); }
        @Override public void generatePortalTransitionDestination() {
            calls.add("generate");
            // Changes the state without logging a "state" entry, so the log shows only state
            // changes made by the controller.
            if (stateAfterGeneration != null) state = stateAfterGeneration;
        }
        @Override public void preparePortalDestination(WorldPortal portal) { calls.add("prepare"); prepared = portal; }
        /**
         * Returns no run record; the transition must still go on to prepare and generate.
         */
        @Override public PortalRunRecord portalRunRecordForTransition() { calls.add("record"); return null; }
        @Override public void playMapTransitionSound() { calls.add("transitionSound"); }
        @Override public void playTransitionReadySound() { calls.add("readySound"); }
        @Override public void presentTransitionFrame() { calls.add("frame"); }
        @Override public void recordFlowPhase(String phase, long startedAt) { calls.add("phase " + phase); }
    }

    private final PortalTransitionController controller = new PortalTransitionController();
    private final RecordingSource source = new RecordingSource();

    private static WorldPortal portal(String destination, boolean nexusReturn) {
        // Every portal shares the same numbers, seed 7 and colour. Only the destination name and
        // the nexus-return flag vary between tests.
        return new WorldPortal(0, 0, destination, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, null, null, null,
                7L, Color.WHITE, nexusReturn);
    }

    @Test
    void runsCoverLoadAndRevealInOrderThenResumesPlay() {
        WorldPortal portal = portal("Glass Hollow", false);
        controller.beginWorldPortalTransition(portal, source);
        // Beginning switches to MAP_TRANSITION first, clears held keys, plays the transition sound
        // and presents a frame at once, before any update.
        assertEquals(List.of("state MAP_TRANSITION", "clearKeys", "transitionSound", "frame"), source.calls);
        // The title is built from the destination name.
        assertEquals("Entering Glass Hollow", controller.title());
        assertEquals(Text.t("transition.map"), controller.subtitle());

        source.calls.clear();
        // The first update fixes the start at frame 100. The next one, at 100 + COVER_FRAMES - 1,
        // is one frame short of a full cover.
        controller.updatePortalTransition(source, 100);
        controller.updatePortalTransition(source, 100 + PortalTransitionController.COVER_FRAMES - 1);
        assertTrue(source.calls.isEmpty(), "nothing loads while the cover closes");
        // Progress covers 0 to 0.5 during the cover. After COVER_FRAMES - 1 frames it is 0.5 ×
        // (COVER_FRAMES - 1) / COVER_FRAMES; if COVER_FRAMES were 20, that would be 0.475.
        assertEquals(0.5 * (PortalTransitionController.COVER_FRAMES - 1) / PortalTransitionController.COVER_FRAMES,
                controller.progress(100 + PortalTransitionController.COVER_FRAMES - 1), 1e-9);

        long covered = 100 + PortalTransitionController.COVER_FRAMES;
        controller.updatePortalTransition(source, covered);
        // The load step runs in this order: a frame, the run record, prepare, then generate, each
        // followed by its phase record, and finally the ready sound. The state stays
        // MAP_TRANSITION for the reveal.
        assertEquals(List.of("frame", "record", "phase transition.record", "prepare", "phase transition.prepare",
                "generate", "phase transition.generate", "readySound"), source.calls);
        assertSame(portal, source.prepared);
        assertEquals(GameState.MAP_TRANSITION, source.state);

        source.calls.clear();
        // The reveal is timed from the frame at which the cover completed.
        controller.updatePortalTransition(source, covered + PortalTransitionController.REVEAL_FRAMES - 1);
        assertTrue(source.calls.isEmpty(), "play waits for the reveal");
        controller.updatePortalTransition(source, covered + PortalTransitionController.REVEAL_FRAMES);
        // Once REVEAL_FRAMES have passed since the cover, the controller returns to PLAYING and
        // clears held keys a second time.
        assertEquals(List.of("state PLAYING", "clearKeys"), source.calls);
        assertFalse(controller.active());
    }

    @Test
    void secondPortalIsIgnoredOnlyWhileTheTransitionIsOnScreen() {
        WorldPortal first = portal("First", false);
        controller.beginWorldPortalTransition(first, source);
        source.calls.clear();

        // While the first transition is on screen and the state is MAP_TRANSITION, the second
        // request produces no calls at all.
        controller.beginWorldPortalTransition(portal("Second", false), source);
        assertTrue(source.calls.isEmpty());

        controller.updatePortalTransition(source, 0);
        controller.updatePortalTransition(source, PortalTransitionController.COVER_FRAMES);
        // The load step served the first portal, not the ignored second one.
        assertSame(first, source.prepared);

        // The game left the transition before it ended, so the next portal starts a fresh one.
        source.state = GameState.PLAYING;
        WorldPortal third = portal("Third", false);
        // The state is PLAYING again, so this request starts a new transition even though the
        // first never finished its reveal.
        controller.beginWorldPortalTransition(third, source);
        controller.updatePortalTransition(source, 0);
        // The update at frame 0 restarts the cover clock for the new transition.
        controller.updatePortalTransition(source, PortalTransitionController.COVER_FRAMES);
        assertSame(third, source.prepared);
    }

    @Test
    void destinationThatTakesTheGameOnKeepsItsState() {
        // Generating the destination will switch the game to PLAYING in the middle of the
        // transition.
        source.stateAfterGeneration = GameState.PLAYING;
        controller.beginWorldPortalTransition(portal("Echo Nexus", true), source);
        // A nexus-return portal gets the nexus subtitle instead of the map one.
        assertEquals(Text.t("transition.nexus"), controller.subtitle());

        controller.updatePortalTransition(source, 0);
        controller.updatePortalTransition(source, PortalTransitionController.COVER_FRAMES);
        source.calls.clear();
        // A late update finds the game already in PLAYING. The controller goes inactive without
        // setting the state or clearing keys.
        controller.updatePortalTransition(source, PortalTransitionController.COVER_FRAMES * 4L);

        assertFalse(controller.active());
        assertTrue(source.calls.isEmpty());
        assertEquals(GameState.PLAYING, source.state);
    }
}
