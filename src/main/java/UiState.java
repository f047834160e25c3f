/*
 * Holds the mutable UI state that the menus share: the current GameState and the states to return
 * to, cursor indices, scroll offsets, search text and focus flags for each panel, and the key
 * binding tables. The fields are package-private and callers read and write them directly. The
 * constructor builds the primary bindings from a fixed default list passed through
 * InterfaceBindings.appendDefaults. It then sizes an alternate table to match and lets
 * ControllerBindingProfile fill its missing entries.
 */
import dev.branolio.input.InterfaceBindings;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

final class UiState {
    GameState state = GameState.SELECT_SHAPE;
    GameState stateBeforeCharacter = GameState.PLAYING;
    /** The build tab last opened; the character key opens it again. */
    GameState lastBuildTab = GameState.CHARACTER;
    GameState stateBeforeDevMenu = GameState.PLAYING;
    GameState menuPanelReturnState = GameState.PAUSED;
    int menuIndex = 0;
    /** Main menu keyboard focus: 0 the shape cards, otherwise a button of mainMenuFocusBounds. */
    int mainMenuFocus = 0;
    /** The changelog's lines while it is open over the main menu, else null; and its first shown line. */
    List<String> changelog;
    int changelogScroll = 0;
    int loadMenuIndex = 0;
    int loadScroll = 0;
    int pauseMenuIndex = 0;
    int optionsIndex = 0;
    OptionsMenuModel.Tab optionsTab = OptionsMenuModel.Tab.DISPLAY;
    /**
     * One scroll row per options tab, indexed by the tab's ordinal, so the array length follows
     * the enum.
     */
    final int[] optionsScrollRows = new int[OptionsMenuModel.Tab.values().length];
    int bindingMenuIndex = 0;
    int bindingSlot = 0;
    boolean waitingForBinding = false;
    final int[] bindingScroll = new int[3];
    int nexusCraftingIndex = 0;
    int nexusCraftingTab = 0;
    int nexusCraftingScroll = 0;
    int nexusCraftingOutputTab = 0;
    int nexusCraftingOutputScroll = 0;
    int nexusPortalStationIndex = 0;
    int echoArchiveTab = 0;
    int echoArchivePortalSort = 0;
    boolean echoArchivePortalSortDescending = false;
    int echoArchivePortalScroll = 0;
    int echoArchiveChromaScroll = 0;
    String echoArchiveSearchText = "";
    boolean echoArchiveSearchFocused = false;
    int achievementScroll = 0;
    int achievementTab = 0;
    int fieldGuideScroll = 0;
    int fieldGuideDetailScroll = 0;
    int fieldGuideIndex = 0;
    String fieldGuideSearchText = "";
    boolean fieldGuideSearchFocused = false;
    String craftingSearchText = "";
    boolean craftingSearchFocused = false;
    /** Tooltips show their detail lines; F8 toggles it. */
    boolean detailedTooltips = true;
    final List<SaveSlotInfo> loadSaveSlots = new ArrayList<>();
    final boolean[] mouseButtonsHeld = new boolean[12];
    /**
     * One flag per ShapeChoice, indexed by its ordinal.
     */
    final boolean[] shapeSaveExists = new boolean[ShapeChoice.values().length];
    final int[] keyBindings;
    final int[] alternateKeyBindings;

    UiState(int settingsButtonKeyCode) {
        // Each key's position in this array is its binding slot, so reordering the list moves
        // defaults between actions. Two defaults are offsets of the passed code, for example 100
        // gives 101 and 103, and VK_UNDEFINED leaves one slot with no key.
        keyBindings = InterfaceBindings.appendDefaults(new int[]{
            KeyEvent.VK_W,
            KeyEvent.VK_S,
            KeyEvent.VK_A,
            KeyEvent.VK_D,
            KeyEvent.VK_1,
            KeyEvent.VK_2,
            KeyEvent.VK_3,
            KeyEvent.VK_4,
            KeyEvent.VK_C,
            KeyEvent.VK_I,
            KeyEvent.VK_K,
            KeyEvent.VK_P,
            KeyEvent.VK_M,
            KeyEvent.VK_E,
            KeyEvent.VK_Z,
            KeyEvent.VK_X,
            KeyEvent.VK_Y,
            KeyEvent.VK_SPACE,
            settingsButtonKeyCode + 1,
            settingsButtonKeyCode + 3,
            KeyEvent.VK_UNDEFINED,
            KeyEvent.VK_Q,
            KeyEvent.VK_B,
            KeyEvent.VK_F11,
            KeyEvent.VK_V
        });
        // The alternate table matches the primary table's length after appendDefaults has extended
        // it, so every slot has a second entry. Java fills it with zeros before applyMissing runs.
        alternateKeyBindings = new int[keyBindings.length];
        ControllerBindingProfile.applyMissing(keyBindings, alternateKeyBindings);
    }
}
