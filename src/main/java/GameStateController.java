/*
 * Sorts GameState values into fixed sets and builds the rules for opening and closing in-run
 * panels on top of them. The can* predicates are pure checks. The open* methods test the matching
 * predicate, record a return destination in UiState.stateBeforeCharacter, and then switch
 * ui.state; closeOverlay reads that field back. An overlay opened from another overlay keeps the
 * stored destination, so closing returns to the state active before the first overlay.
 * executionPolicy maps a state and two session flags to a SessionExecutionPolicy.
 */
import dev.branolio.lifecycle.SessionExecutionPolicy;

import java.util.EnumSet;

/**
 * Owns high-level {@link GameState} legality and action preconditions, answering policy
 * questions from an explicit {@link UiState}.
 */
final class GameStateController {
    /**
     * States before a run exists; canOpenRunPanel rejects every one of them.
     */
    private static final EnumSet<GameState> PRE_RUN_STATES = EnumSet.of(
            GameState.SELECT_SHAPE,
            GameState.MULTIPLAYER_PROFILES,
            GameState.MULTIPLAYER_CONNECT,
            GameState.MULTIPLAYER_LOBBY,
            GameState.LOAD_GAME,
            GameState.NAME_SAVE,
            GameState.CONFIRM_SHAPE,
            GameState.GAME_START_TRANSITION);
    /**
     * Screens layered over a run; when one of them is the current state, overlayReturnState keeps
     * the earlier return destination instead of storing the overlay itself.
     */
    private static final EnumSet<GameState> OVERLAY_STATES = EnumSet.of(
            GameState.CHARACTER,
            GameState.GEAR,
            GameState.MAPS,
            GameState.STASH,
            GameState.NEXUS_CRAFTING,
            GameState.ECHO_ARCHIVE,
            GameState.NEXUS_PORTAL_SELECT,
            GameState.ACTIVE_SKILLS,
            GameState.SKILLS,
            GameState.ACHIEVEMENTS,
            GameState.DEV_MENU);
    /**
     * States that draw the game world underneath the current screen, including the confirmation
     * dialogs and the game-over screen.
     */
    private static final EnumSet<GameState> GAME_BEHIND_STATES = EnumSet.of(
            GameState.PLAYING,
            GameState.DYING,
            GameState.CONFIRM_ABANDON,
            GameState.CONFIRM_EXIT,
            GameState.CONFIRM_PORTAL,
            GameState.CONFIRM_SCRAP,
            GameState.CONFIRM_TANGENT_ETCH,
            GameState.MAP_TRANSITION,
            GameState.GAME_OVER);
    /**
     * Confirmation dialogs; each is also in GAME_BEHIND_STATES, and executionPolicy maps them to a
     * local block.
     */
    private static final EnumSet<GameState> LOCAL_BLOCK_STATES = EnumSet.of(
            GameState.CONFIRM_ABANDON,
            GameState.CONFIRM_EXIT,
            GameState.CONFIRM_PORTAL,
            GameState.CONFIRM_SCRAP,
            GameState.CONFIRM_TANGENT_ETCH);

    private GameStateController() {
    }

    static boolean isPreRun(GameState state) {
        return PRE_RUN_STATES.contains(state);
    }

    static boolean isOverlay(GameState state) {
        return OVERLAY_STATES.contains(state);
    }

    static boolean shouldDrawGameBehind(GameState state) {
        return GAME_BEHIND_STATES.contains(state);
    }

    /**
     * True for any state outside the pre-run set except GAME_OVER and MAP_TRANSITION, so overlays,
     * PAUSED and unlisted states all pass; for example CHARACTER gives true, which allows
     * switching straight from one overlay to another.
     */
    static boolean canOpenRunPanel(GameState state) {
        return !isPreRun(state) && state != GameState.GAME_OVER && state != GameState.MAP_TRANSITION;
    }

    static SessionExecutionPolicy executionPolicy(
            GameState state,
            boolean gameplaySessionActive,
            boolean hasLocalBlocker) {
        // Order matters: GAME_OVER is settled first and always gives the stopped policy, whatever
        // the flags say.
        if (state == GameState.GAME_OVER) {
            return SessionExecutionPolicy.stopped();
        }
        // This must come before the broader check below, which also lists PLAYING and would
        // otherwise return a local block while no gameplay session is active.
        if (state == GameState.PLAYING && !gameplaySessionActive) {
            return SessionExecutionPolicy.playing();
        }
        // PLAYING with an active session, overlays, confirmations, pause, options, key bindings
        // and the HUD editor all take a local block driven by the caller's hasLocalBlocker flag.
        if (state == GameState.PLAYING || isOverlay(state) || LOCAL_BLOCK_STATES.contains(state)
                || state == GameState.PAUSED || state == GameState.OPTIONS
                || state == GameState.KEY_BINDINGS || state == GameState.EDIT_HUD_LAYOUT) {
            return SessionExecutionPolicy.localBlock(hasLocalBlocker);
        }
        // Everything else, for example pre-run states, DYING and MAP_TRANSITION, is treated as a
        // transition.
        return SessionExecutionPolicy.transition();
    }

    static boolean canOpenAchievements(GameState state) {
        return canOpenRunPanel(state) && state != GameState.GAME_START_TRANSITION;
    }

    /**
     * The nexus panel needs the chapter-reset flag as well as the ordinary run-panel rule.
     */
    static boolean canOpenNexusPanel(GameState state, boolean chapterResetActive) {
        return chapterResetActive && canOpenRunPanel(state);
    }

    /**
     * Keeps the existing destination when the current state is an overlay; e.g. PAUSED to
     * CHARACTER stores PAUSED, and a later CHARACTER to GEAR still leaves PAUSED stored.
     */
    static GameState overlayReturnState(GameState state, GameState existingReturnState) {
        return isOverlay(state) ? existingReturnState : state;
    }

    /**
     * A stored KEY_BINDINGS is sent back to PAUSED; any other stored state passes through
     * unchanged.
     */
    static GameState closeOverlayReturnState(GameState storedReturnState) {
        return storedReturnState == GameState.KEY_BINDINGS ? GameState.PAUSED : storedReturnState;
    }

    /**
     * Only SELECT_SHAPE is kept; every other stored value, null included, becomes PAUSED.
     */
    static GameState closeMenuPanelReturnState(GameState storedReturnState) {
        return storedReturnState == GameState.SELECT_SHAPE
                ? GameState.SELECT_SHAPE
                : GameState.PAUSED;
    }

    /**
     * Uses menuPanelReturnState, which is a separate field from the overlay destination; nothing
     * in this class writes it.
     */
    static void closeMenuPanel(UiState ui) {
        ui.state = closeMenuPanelReturnState(ui.menuPanelReturnState);
    }

    /**
     * Checks whether a run panel may open and, if so, records the return destination,
     * preserving the first overlay's return state.
     */
    static boolean prepareOpenRunPanel(UiState ui) {
        if (!canOpenRunPanel(ui.state)) {
            return false;
        }
        ui.stateBeforeCharacter = overlayReturnState(ui.state, ui.stateBeforeCharacter);
        return true;
    }

    /**
     * targetState is not checked here; the caller chooses which overlay to show.
     */
    static boolean openRunPanel(UiState ui, GameState targetState) {
        if (!prepareOpenRunPanel(ui)) {
            return false;
        }
        ui.state = targetState;
        return true;
    }

    /**
     * Repeats the record-then-switch steps of openRunPanel, gated by the nexus rule instead of the
     * plain run-panel rule.
     */
    static boolean openNexusPanel(UiState ui, GameState targetState, boolean chapterResetActive) {
        if (!canOpenNexusPanel(ui.state, chapterResetActive)) {
            return false;
        }
        ui.stateBeforeCharacter = overlayReturnState(ui.state, ui.stateBeforeCharacter);
        ui.state = targetState;
        return true;
    }

    static boolean openAchievementsPanel(UiState ui) {
        if (!canOpenAchievements(ui.state)) {
            return false;
        }
        ui.stateBeforeCharacter = overlayReturnState(ui.state, ui.stateBeforeCharacter);
        ui.state = GameState.ACHIEVEMENTS;
        return true;
    }

    /**
     * stateBeforeCharacter is not cleared here, so it stays stored until the next open from a
     * non-overlay state overwrites it.
     */
    static void closeOverlay(UiState ui) {
        ui.state = closeOverlayReturnState(ui.stateBeforeCharacter);
    }
}
