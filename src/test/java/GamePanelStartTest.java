/*
 * Starts runs on a headless panel from the main menu using synthetic clicks and keys, then checks
 * movement, pausing, naming the first save after the warden falls, loading it into the nexus and
 * recovery from a backup. Other tests cover moving legacy data, option labels and key binding
 * column scrolling. Its press and click helpers send both halves of each event to every listener
 * in turn, with the current time as the timestamp. A temporary install directory set once before
 * all tests keeps the saves written here apart from real data.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A new run started from the main menu through the user's keys and clicks on a headless panel. */
class GamePanelStartTest {
    @BeforeAll
    static void isolateSaveData() throws Exception {
        // Saves and options go to a throw-away install directory, never the user's data.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-start").toString());
    }

    @Test
    void newRunFromMainMenuReachesPlayingMovesAndPauses() {
        // A fresh panel opens on the shape selection screen.
        GamePanel panel = new GamePanel(true, 41L);
        try {
            panel.setSize(1280, 720);
            assertEquals(GameState.SELECT_SHAPE, panel.state());

            // Click the second shape card, untick "Guided first portal", then confirm with Enter.
            Rectangle card = panel.shapeSelectCardBounds(1);
            click(panel, card.x + card.width / 2, card.y + card.height / 2);
            // Clicking a card does not start the run; it opens a confirmation holding the guided
            // toggle.
            assertEquals(GameState.CONFIRM_SHAPE, panel.state());
            Rectangle guided = panel.guidedFirstPortalBounds();
            click(panel, guided.x + 10, guided.y + 10);
            assertFalse(panel.guidedFirstPortal());
            press(panel, KeyEvent.VK_ENTER);
            // The second card is the second entry of ShapeChoice.values().
            assertEquals(ShapeChoice.values()[1], panel.selectedShape());
            for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
                panel.stepFrame();
            }
            assertEquals(GameState.PLAYING, panel.state());
            // The new run starts at depth 1, unsaved, with the introductory lessons skipped.
            assertEquals(1, panel.campaign.mapDepth);
            // A new run has no save path until it is named.
            assertNull(panel.campaign.savePath);
            // With the guided portal off, the first floor lesson is already marked seen.
            assertTrue(panel.introTour.seen(dev.branolio.tutorial.IntroductoryGameplayTour.Lesson.FLOOR_TYPES));
            assertTrue(panel.mapCols > 0 && panel.mapRows > 0, "a map was generated");
            // The spawn point is not inside a wall at the player's radius.
            assertFalse(panel.isBlockedWorld(panel.playerX, panel.playerY, panel.playerRadius));

            // Hold the movement key towards open floor for a few ticks.
            int key = openDirectionKey(panel);
            double startX = panel.playerX;
            double startY = panel.playerY;
            hold(panel, key, 12);
            // Any nonzero distance passes, in any direction, within a 1e-9 tolerance.
            assertNotEquals(0.0, Math.hypot(panel.playerX - startX, panel.playerY - startY), 1e-9);

            // ESC pauses: the world no longer advances while the pause menu is open.
            press(panel, KeyEvent.VK_ESCAPE);
            // The Escape press switches to PAUSED at once, before any frame.
            assertEquals(GameState.PAUSED, panel.state());
            double pausedX = panel.playerX;
            long pausedTick = panel.gameTick;
            hold(panel, key, 5);
            assertEquals(pausedX, panel.playerX);
            // Both the player's position and the game tick stay unchanged over the 5 held frames.
            assertEquals(pausedTick, panel.gameTick);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void wardenFallNamesTheFirstSaveWhichLoadsIntoTheNexus() throws Exception {
        GamePanel panel = new GamePanel(true, 42L);
        try {
            panel.setSize(1280, 720);
            Rectangle card = panel.shapeSelectCardBounds(0);
            click(panel, card.x + card.width / 2, card.y + card.height / 2);
            // The guided toggle is left as it is, so the run starts with its default.
            press(panel, KeyEvent.VK_ENTER);
            for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
                panel.stepFrame();
            }
            // Jumps straight to depth 10, which holds the boss.
            panel.generateDepth(10);
            assertNotNull(panel.boss, "depth 10 holds the Prism Warden");
            panel.defeatBoss();
            // Up to 400 frames for the warden's fall to lead to the naming screen.
            for (int frame = 0; frame < 400 && panel.state() != GameState.NAME_SAVE; frame++) {
                panel.stepFrame();
            }
            assertEquals(GameState.NAME_SAVE, panel.state());
            // An empty name is refused; a typed one saves the run, which carries on.
            press(panel, KeyEvent.VK_ENTER);
            // Enter with no name typed sets an error instead of saving.
            assertTrue(panel.hasError());
            type(panel, "Keeper");
            press(panel, KeyEvent.VK_ENTER);
            assertEquals(GameState.PLAYING, panel.state());
            assertEquals(10, panel.campaign.mapDepth);
            // Blocks until the save is on disk, so the next panel can load it.
            panel.saveWriter.flushBlocking();
        } finally {
            panel.closeHeadlessAttempt();
        }
        GamePanel loaded = new GamePanel(true, 43L);
        try {
            // The catalog is read from disk before a slot can be loaded.
            loaded.refreshSaveCatalog();
            loaded.loadGameFromSaveSlot(0);
            assertEquals("Keeper", loaded.campaign.saveName);
            // Loading this save puts the run in the nexus, with the nexus unlocked.
            assertTrue(loaded.campaign.nexusUnlocked && loaded.campaign.inNexus, "the save reforms in the nexus");
        } finally {
            loaded.closeHeadlessAttempt();
        }
        // A damaged primary loads from its backup, which survives the recovery.
        Path primary = SaveManager.savePaths().get(0);
        // The backup path is derived from the first save path.
        Path backup = SaveManager.backupPath(primary);
        Files.copy(primary, backup);
        // The backup is copied first, then the primary is emptied to 0 bytes to act as damage.
        Files.write(primary, new byte[0]);
        GamePanel recovered = new GamePanel(true, 44L);
        try {
            recovered.refreshSaveCatalog();
            recovered.loadGameFromSaveSlot(0);
            assertEquals("Keeper", recovered.campaign.saveName);
            // Equal sizes show the primary was rewritten from the backup, and the backup file is
            // still there.
            assertEquals(Files.size(backup), Files.size(primary), "the backup was restored and kept");
            // The status message is the localized text for a backup recovery.
            assertEquals(Text.t("save.recovery.backup"), recovered.statusMessage);
        } finally {
            recovered.closeHeadlessAttempt();
        }
    }

    /** A save deleted from the data folder after the first start is not copied back from the old folder. */
    @Test
    void aSaveDeletedAfterTheFirstStartStaysDeleted() throws Exception {
        // Two separate temporary directories stand for the old folder and the data folder.
        Path legacy = Files.createTempDirectory("gamepanel-start-legacy");
        Path data = Files.createTempDirectory("gamepanel-start-data");
        Files.writeString(legacy.resolve("save_square.properties"), "saveName=Keeper\n");
        ApplicationPaths.migrateLegacyData(data, java.util.List.of(legacy));
        // The first migration copies the save into the empty data folder.
        assertTrue(Files.exists(data.resolve("save_square.properties")), "the first start carries the save over");
        Files.delete(data.resolve("save_square.properties"));
        // The same call after the delete must not copy it again.
        ApplicationPaths.migrateLegacyData(data, java.util.List.of(legacy));
        assertFalse(Files.exists(data.resolve("save_square.properties")), "the deleted save stays deleted");
    }

    @Test
    void optionValuesShowTheirEnumsTableLabels() {
        GamePanel panel = new GamePanel(true, 45L);
        try {
            panel.options.jvmMemoryLimit = JvmMemoryLimit.TWO_GB;
            panel.options.renderBackend = dev.branolio.render.RenderBackendMode.OPENGL;
            // Each enum value shows its own table label, e.g. TWO_GB as "2 GB".
            assertEquals("2 GB", panel.jvmMemoryLimitLabel());
            assertEquals("OpenGL", panel.renderBackendLabel());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void wheelOverAKeyBindingColumnScrollsThatColumnUpToItsEnd() {
        GamePanel panel = new GamePanel(true, 44L);
        try {
            panel.openMenuPanel(GameState.KEY_BINDINGS);
            // The bounds of key binding column 2.
            Rectangle column = panel.keyBindingsRenderer.categoryBounds(panel, 2);
            // Moving the pointer into column 2 directs wheel events there instead of to the
            // selected binding's column.
            panel.handleMouseMoved(column.x + 20, column.y + 100);
            panel.handleMouseWheel(2);
            // Two wheel steps move column 2 down from 0.
            assertTrue(panel.bindingScroll(2) > 0);
            assertEquals(0, panel.bindingScroll(0), "the selected binding's column stays put");
            panel.handleMouseWheel(100);
            // A wheel of 100 overshoots, and the scroll stops at the column's maximum.
            assertEquals(panel.keyBindingsRenderer.maxScroll(panel, 2), panel.bindingScroll(2));
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    private static int openDirectionKey(GamePanel panel) {
        // Each row holds a key and its x and y step; rows are tried in the order right, left,
        // down, up.
        int[][] directions = {{KeyEvent.VK_D, 1, 0}, {KeyEvent.VK_A, -1, 0}, {KeyEvent.VK_S, 0, 1}, {KeyEvent.VK_W, 0, -1}};
        for (int[] direction : directions) {
            // Probes 30 units away at the player's radius; for example, if the right is blocked
            // and the left open, VK_A is returned.
            if (!panel.isBlockedWorld(panel.playerX + direction[1] * 30, panel.playerY + direction[2] * 30, panel.playerRadius)) {
                return direction[0];
            }
        }
        // Reached only when all four probes are blocked.
        throw new AssertionError("the player starts boxed in");
    }

    private static void hold(GamePanel panel, int keyCode, int frames) {
        for (KeyListener listener : panel.getKeyListeners()) {
            // The key stays down while the frames run, so movement is applied on each stepped
            // frame.
            listener.keyPressed(key(panel, KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
        for (int frame = 0; frame < frames; frame++) {
            panel.stepFrame();
        }
        for (KeyListener listener : panel.getKeyListeners()) {
            // The release after the frames ends the held movement.
            listener.keyReleased(key(panel, KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
    }

    private static void press(GamePanel panel, int keyCode) {
        for (KeyListener listener : panel.getKeyListeners()) {
            // Each listener gets press and release back to back before the next listener.
            listener.keyPressed(key(panel, KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED));
            listener.keyReleased(key(panel, KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
    }

    private static void type(GamePanel panel, String text) {
        for (char c : text.toCharArray()) {
            for (KeyListener listener : panel.getKeyListeners()) {
                // Only KEY_TYPED events are sent, carrying the character with an undefined key
                // code, which is what text entry reads.
                listener.keyTyped(key(panel, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c));
            }
        }
    }

    private static KeyEvent key(GamePanel panel, int id, int keyCode, char keyChar) {
        // Stamped with the current time and no modifier keys.
        return new KeyEvent(panel, id, System.currentTimeMillis(), 0, keyCode, keyChar);
    }

    private static void click(GamePanel panel, int x, int y) {
        // A button-1 press and release at the same point, both with the current time.
        MouseEvent press = new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1,
                false, MouseEvent.BUTTON1);
        MouseEvent release = new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1,
                false, MouseEvent.BUTTON1);
        for (MouseListener listener : panel.getMouseListeners()) {
            // Each listener gets the press and then the release before the next listener.
            listener.mousePressed(press);
            listener.mouseReleased(release);
        }
    }
}
