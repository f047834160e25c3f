/*
 * Checks interface key bindings, keyboard use of the main menu, the field guide search and
 * controller input on headless panels. Key input reaches a panel through its registered key
 * listeners, and controller input through queued gamepad presses polled as frames step.
 * runningPanel builds a play-ready panel that the other interface test classes also use, along
 * with press and isolateSaveData. Each test closes its panel in a finally block.
 */
import dev.branolio.input.InterfaceBindings;
import dev.branolio.input.StandardGamepad;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The interface bindings, the main menu by keyboard and the panel search, driven through the panel's key listener. */
class GamePanelInterfaceTest {
    /**
     * Index of the field guide's category action in the binding arrays; the tests rebind this
     * entry to move the action to another key.
     */
    private static final int CATEGORY_ACTION = InterfaceBindings.FIRST + 28;

    @BeforeAll
    static void isolateSaveData() throws Exception {
        // Also called from the other interface test classes' setup; each call makes a new
        // temporary folder, and it must run before any panel in that class is built.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-interface").toString());
    }

    @Test
    void categoryKeyActsOnTheFieldGuideAndOpensTheCharacterSheetInPlay() {
        GamePanel panel = runningPanel(51L);
        try {
            openFieldGuide(panel);
            // On the field guide, C acts as the category key and moves from category 0 to 1.
            press(panel, KeyEvent.VK_C, 0);
            assertEquals(GameState.ACHIEVEMENTS, panel.state());
            assertEquals(1, panel.fieldGuideCategory);
            press(panel, KeyEvent.VK_ESCAPE, 0);
            assertEquals(GameState.PLAYING, panel.state());
            // In play, the same C opens the character sheet instead.
            press(panel, KeyEvent.VK_C, 0);
            assertEquals(GameState.CHARACTER, panel.state());
            // Alt+V switches the sheet's view, Alt+T goes to the workspace's next tab, F8 works anywhere.
            press(panel, KeyEvent.VK_V, InputEvent.ALT_DOWN_MASK);
            assertEquals(1, panel.characterWorkspace.tab);
            // F2 pins the selected effect's full details; Escape closes them and leaves the sheet open.
            press(panel, KeyEvent.VK_F2, 0);
            assertTrue(panel.itemInspector.visible("CHARACTER"));
            press(panel, KeyEvent.VK_ESCAPE, 0);
            assertFalse(panel.itemInspector.visible("CHARACTER"));
            assertEquals(GameState.CHARACTER, panel.state());
            press(panel, KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK);
            // The expected screen is the workspace tab next to CHARACTER, as
            // BuildWorkspaceRenderer defines it.
            assertEquals(BuildWorkspaceRenderer.adjacent(GameState.CHARACTER, 1), panel.state());
            press(panel, KeyEvent.VK_F8, 0);
            // After F8, detailed tooltips are off.
            assertFalse(panel.ui.detailedTooltips);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void reboundInterfaceKeyWorksInItsPlaceAndItsDefaultIsFreed() {
        GamePanel panel = runningPanel(52L);
        try {
            // Moves the category action from its default to G before the field guide opens.
            panel.ui.keyBindings[CATEGORY_ACTION] = KeyEvent.VK_G;
            openFieldGuide(panel);
            press(panel, KeyEvent.VK_G, 0);
            assertEquals(1, panel.fieldGuideCategory);
            // C is neither the category any more nor the character sheet on this screen.
            press(panel, KeyEvent.VK_C, 0);
            // The category stays at 1, so C no longer acts on this screen.
            assertEquals(1, panel.fieldGuideCategory);
            assertEquals(GameState.ACHIEVEMENTS, panel.state());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void mapsKeysPinTheDetailsAndZoomAndFocusTheBoard() {
        GamePanel panel = runningPanel(53L);
        try {
            press(panel, KeyEvent.VK_M, 0);
            assertEquals(GameState.MAPS, panel.state());
            press(panel, KeyEvent.VK_F1, 0);
            // F1 toggles the pinned details, and the second press unpins them.
            assertTrue(panel.attemptPreviewRenderer.detailsPinned);
            press(panel, KeyEvent.VK_F1, 0);
            assertFalse(panel.attemptPreviewRenderer.detailsPinned);
            // Records the zoom at entry; Ctrl+0 must bring it back to exactly this value after
            // Ctrl+Up raised it.
            double zoom = panel.portal.workspace.recursionViewport.zoom;
            press(panel, KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
            assertTrue(panel.portal.workspace.recursionViewport.zoom > zoom);
            press(panel, KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK);
            assertEquals(zoom, panel.portal.workspace.recursionViewport.zoom, 1e-9);
            press(panel, KeyEvent.VK_HOME, 0);
            // Home selects the board's frontier trunk node.
            assertEquals(panel.frontierTrunkNode().id, panel.portal.workspace.selectedBoardNodeId);
            press(panel, KeyEvent.VK_F2, 0);
            assertTrue(panel.portal.workspace.terrainTab && panel.portal.workspace.rootArmed, "F2 took up the Root Capsule");
            // Outside MAPS, F1 leaves the details alone.
            press(panel, KeyEvent.VK_ESCAPE, 0);
            press(panel, KeyEvent.VK_F1, 0);
            assertFalse(panel.attemptPreviewRenderer.detailsPinned);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void ctrlFFocusesThePanelSearchWhichTakesLettersUntilEscapeLeavesIt() {
        GamePanel panel = runningPanel(54L);
        try {
            openFieldGuide(panel);
            press(panel, KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
            assertTrue(panel.ui.fieldGuideSearchFocused);
            // The key press carries the character c, followed by a typed event.
            type(panel, KeyEvent.VK_C, 'c');
            assertEquals("c", panel.ui.fieldGuideSearchText);
            // While the search has focus, C is typed as text and the category remains 0.
            assertEquals(0, panel.fieldGuideCategory, "C typed into the field, not the category key");
            press(panel, KeyEvent.VK_ESCAPE, 0);
            // The first Escape clears the text but keeps focus; only the second leaves the field,
            // and the screen stays open.
            assertEquals("", panel.ui.fieldGuideSearchText);
            assertTrue(panel.ui.fieldGuideSearchFocused);
            press(panel, KeyEvent.VK_ESCAPE, 0);
            assertFalse(panel.ui.fieldGuideSearchFocused);
            assertEquals(GameState.ACHIEVEMENTS, panel.state());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void arrowKeysReachTheChangelogButtonWhichOpensTheChangelog() {
        GamePanel panel = new GamePanel(true, 55L);
        try {
            // Sets the size so the main menu's focus bounds are laid out.
            panel.setSize(1280, 720);
            // Down moves focus off its first entry, index 0.
            press(panel, KeyEvent.VK_DOWN, 0);
            assertNotEquals(0, panel.ui.mainMenuFocus);
            for (int step = 0; step < 4; step++) {
                press(panel, KeyEvent.VK_DOWN, 0);
            }
            // The bottom row: Left reaches the Changelog (the cards are left only upwards).
            press(panel, KeyEvent.VK_LEFT, 0);
            press(panel, KeyEvent.VK_LEFT, 0);
            // The rectangle of the focused entry must be the Changelog button's bounds.
            assertEquals(panel.mainChangelogButtonBounds(), panel.mainMenuFocusBounds()[panel.ui.mainMenuFocus]);
            press(panel, KeyEvent.VK_ENTER, 0);
            assertEquals(GameState.SELECT_SHAPE, panel.state());
            // The changelog shown equals the one loaded from the default location.
            assertEquals(ReleaseChangelogService.load(), panel.ui.changelog);
            press(panel, KeyEvent.VK_ESCAPE, 0);
            assertNull(panel.ui.changelog);
            assertEquals(GameState.SELECT_SHAPE, panel.state());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void changelogKeepsItsNonBlankLinesAndOtherwiseGivesItsNote(@org.junit.jupiter.api.io.TempDir Path dir)
            throws Exception {
        // An empty folder with no changelog file yields a single line.
        assertEquals(1, ReleaseChangelogService.load(dir).size());
        // Each line is trimmed, and lines that are empty or hold only whitespace, including a tab,
        // are dropped.
        Files.writeString(dir.resolve("release_changelog.txt"), "  First change \n\n\t\nSecond change\n");
        assertEquals(List.of("First change", "Second change"), ReleaseChangelogService.load(dir));
        Files.writeString(dir.resolve("release_changelog.txt"), "\n \n");
        // A file with only blank lines gives the same one-line note.
        assertEquals(List.of("No release changes were recorded."), ReleaseChangelogService.load(dir));
    }

    @Test
    void controllerPressesCastTheBoundSkillOpenAScreenAndMoveItsSelection() {
        GamePanel panel = runningPanel(56L);
        try {
            // Full colour and shape resources keep the cast from failing for lack of either.
            panel.colorResource = panel.maxColor();
            panel.shapeResource = panel.maxShape();
            int slot = 0;
            // By default, slot 0's alternate binding is the right trigger.
            assertEquals(StandardGamepad.RIGHT_TRIGGER, panel.ui.alternateKeyBindings[GamePanel.SKILL_ACTIONS[slot]]);
            TestGamepad.queue(StandardGamepad.RIGHT_TRIGGER, true);
            // Holds the trigger for chargeFrames + 1 frames, and at least 2: for example, 30
            // charge frames give 31 frames held, and 0 give 2.
            for (int frame = 0; frame < Math.max(1, panel.chargeFrames(slot)) + 1; frame++) {
                panel.stepFrame();
            }
            TestGamepad.queue(StandardGamepad.RIGHT_TRIGGER, false);
            // Two frames follow the release before the cooldown is checked.
            panel.stepFrame();
            panel.stepFrame();
            assertTrue(panel.skillSlots[slot].cooldownRemaining > 0, "the bound skill was cast");

            // D-Pad Left is the alternate of the active skills screen; in a menu D-Pad Down is "Menu: down".
            tap(panel, StandardGamepad.DPAD_LEFT);
            assertEquals(GameState.ACTIVE_SKILLS, panel.state());
            tap(panel, StandardGamepad.DPAD_DOWN);
            // In the active skills screen, D-Pad Down moves the selection from 0 to 1.
            assertEquals(1, panel.selectedActiveSkill());

            // "Menu: down" rebound to Y / Triangle works from there.
            panel.ui.alternateKeyBindings[InterfaceBindings.FIRST + 3] = StandardGamepad.NORTH;
            // After the rebinding, Y / Triangle moves the selection from 1 to 2.
            tap(panel, StandardGamepad.NORTH);
            assertEquals(2, panel.selectedActiveSkill());
            // The menu key of the controller goes back, as Escape does.
            tap(panel, StandardGamepad.MENU);
            assertEquals(GameState.PLAYING, panel.state());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** A controller press and release, each seen by one frame's poll of the panel's GameInputService. */
    private static void tap(GamePanel panel, int code) {
        TestGamepad.queue(code, true);
        panel.stepFrame();
        TestGamepad.queue(code, false);
        panel.stepFrame();
    }

    static GamePanel runningPanel(long seed) {
        // Disables saves, begins a new run and forces the state to PLAYING without stepping any
        // frames; the size is fixed at 1280 by 720.
        GamePanel panel = new GamePanel(true, seed);
        panel.setSize(1280, 720);
        panel.savesEnabled = false;
        panel.beginNewRun();
        panel.ui.state = GameState.PLAYING;
        return panel;
    }

    private static void openFieldGuide(GamePanel panel) {
        // Y opens the field guide and Tab moves to its second tab, where the category starts at 0;
        // the tests build on this starting point.
        press(panel, KeyEvent.VK_Y, 0);
        assertEquals(GameState.ACHIEVEMENTS, panel.state());
        press(panel, KeyEvent.VK_TAB, 0);
        assertEquals(1, panel.ui.achievementTab);
        assertEquals(0, panel.fieldGuideCategory);
    }

    static void press(GamePanel panel, int keyCode, int modifiers) {
        // Each registered key listener gets a press and then a release, both with the same
        // modifiers.
        for (KeyListener listener : panel.getKeyListeners()) {
            listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
            listener.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
    }

    private static void type(GamePanel panel, int keyCode, char c) {
        for (KeyListener listener : panel.getKeyListeners()) {
            // The typed event has key code VK_UNDEFINED because typed events carry only the
            // character.
            listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, c));
            listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c));
        }
    }
}
