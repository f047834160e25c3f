/*
 * Drives a headless GamePanel the way a player would, using synthetic key and mouse events plus
 * stepFrame calls. F10 opens the dev menu, a click on the centre of a rectangle from
 * devMenuButtonBounds runs an action, and Escape returns to play. Each test starts from a fresh
 * run that startRun brings to PLAYING, with the dev property and install directory set once for
 * the class. Assertions then read the panel's public state: game state, player position, party
 * roster, telemetry, level and map data. Frame loops are bounded, so a state that never arrives
 * fails instead of hanging.
 */
import dev.branolio.devtools.AuthoritativeBotPanelRenderer;
import dev.branolio.devtools.DevActionPanelRenderer;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.autonomy.AutonomousRewardTelemetry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The DEV_MENU of a run, opened with F10 and used through clicks on a headless panel. */
class GamePanelDevMenuTest {
    /**
     * Indices into the dev menu's action buttons as numbered by devMenuButtonBounds; they must
     * follow the menu's button order. Bot-lab controls are addressed separately, as offsets past
     * DevActionPanelRenderer.ACTION_COUNT.
     */
    private static final int LEVEL_UP = 0;
    private static final int BOT_CONTROLS_P1 = 4;
    private static final int DEFEAT_P1 = 5;
    private static final int NEXT_DEPTH = 6;
    private static final int SPAWN_PACK = 8;
    private static final int CLEAR_ENEMIES = 9;
    private static final int COMPLETE_MAP = 10;
    private static final int COLLISION_OVERLAY = 16;
    private static final int ADD_BOT = 12;
    private static final int REMOVE_BOT = 13;
    private static final int RETRY_BOT_RUN = 23;

    /**
     * Rebuilt before each test, so no state carries over between tests.
     */
    private GamePanel panel;

    @BeforeAll
    static void devModeAndIsolatedSaves() throws Exception {
        // Both properties are set before any GamePanel is built, and shape.install.dir points at a
        // new temporary directory on each class run.
        System.setProperty("branolio.dev", "true");
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-devmenu").toString());
    }

    @AfterAll
    static void leaveDevMode() {
        System.clearProperty("branolio.dev");
    }

    @BeforeEach
    void startRun() {
        // Both constructor arguments are fixed, so every test starts from the same kind of panel.
        panel = new GamePanel(true, 23L);
        // The size is set before shapeSelectCardBounds and devMenuButtonBounds are asked for
        // rectangles, and the clicks land on those rectangles' centres.
        panel.setSize(1280, 720);
        // Without the guided first portal: its first lesson would hold the world.
        panel.campaign.guidedFirstPortal = false;
        // Clicks the centre of the first card, e.g. x 100 and width 200 gives 200, then Enter
        // confirms the choice.
        Rectangle card = panel.shapeSelectCardBounds(0);
        click(card.x + card.width / 2, card.y + card.height / 2);
        press(KeyEvent.VK_ENTER);
        // Steps at most 200 frames; if PLAYING is never reached, the assertion below reports it.
        for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
            panel.stepFrame();
        }
        assertEquals(GameState.PLAYING, panel.state());
    }

    @AfterEach
    void close() {
        panel.closeHeadlessAttempt();
    }

    @Test
    void p1GoesToBotControlAndBackToTheKeys() {
        // F10 opens DEV_MENU, which clickDevButton asserts before each click.
        press(KeyEvent.VK_F10);
        clickDevButton(BOT_CONTROLS_P1);
        assertTrue(panel.localAutopilotActive());
        press(KeyEvent.VK_ESCAPE);
        assertEquals(GameState.PLAYING, panel.state());

        // No key is held: the bot walks P1 on its own.
        double startX = panel.playerX;
        double startY = panel.playerY;
        // Stops at the first frame in which either coordinate changes, or after 240 frames.
        for (int frame = 0; frame < 240 && panel.playerX == startX && panel.playerY == startY; frame++) {
            panel.stepFrame();
        }
        // The distance is zero only if neither coordinate changed.
        assertNotEquals(0.0, Math.hypot(panel.playerX - startX, panel.playerY - startY), "the bot moves P1");

        // The bot lab's P1 switch hands P1 back: idle frames leave P1 standing, a held key moves it.
        press(KeyEvent.VK_F10);
        // Lab controls come after the action buttons, so this index is ACTION_COUNT plus the lab's
        // local autoplay control.
        clickDevButton(DevActionPanelRenderer.ACTION_COUNT + AuthoritativeBotPanelRenderer.LOCAL_AUTOPLAY_CONTROL);
        assertFalse(panel.localAutopilotActive());
        press(KeyEvent.VK_ESCAPE);
        assertEquals(GameState.PLAYING, panel.state());
        double idleX = panel.playerX;
        double idleY = panel.playerY;
        // With no key held, 20 frames must leave the position exactly unchanged, which is why the
        // check compares doubles for equality.
        for (int frame = 0; frame < 20; frame++) {
            panel.stepFrame();
        }
        assertEquals(idleX, panel.playerX);
        assertEquals(idleY, panel.playerY);
        // Picks a direction that is not blocked, then tests the dot product of the movement with
        // that direction. For D, (1, 0), the test passes only if x grew.
        int[] direction = openDirection();
        hold(direction[0], 12);
        assertTrue((panel.playerX - idleX) * direction[1] + (panel.playerY - idleY) * direction[2] > 0.0,
                "P1 follows the held key");
    }

    @Test
    void botsJoinAndLeaveAndRetryKeepsTheSameParty() {
        press(KeyEvent.VK_F10);
        clickDevButton(ADD_BOT);
        clickDevButton(ADD_BOT);
        clickDevButton(REMOVE_BOT);
        // The third card's ACTIVE switch brings in P4 beside P2.
        clickDevButton(DevActionPanelRenderer.ACTION_COUNT + 2 * AuthoritativeBotPanelRenderer.CONTROLS_PER_BOT + 3);
        assertEquals(List.of(new PlayerId(2L), new PlayerId(4L)), panel.partyRoster.orderedIds());

        // Retry keeps the roster, leaves the bot in charge of P1 and starts again at depth 1.
        clickDevButton(RETRY_BOT_RUN);
        assertEquals(List.of(new PlayerId(2L), new PlayerId(4L)), panel.partyRoster.orderedIds());
        assertTrue(panel.localAutopilotActive());
        assertEquals(1, panel.campaign.mapDepth);
    }

    @Test
    void levelUpIsAFullLevel() {
        press(KeyEvent.VK_F10);
        // A single level gives one skill point and one active modifier point, and refills
        // shapeResource to maxShape.
        clickDevButton(LEVEL_UP);
        assertEquals(2, panel.level);
        assertEquals(1, panel.availableSkillPoints());
        assertEquals(1, panel.availableActiveModifierPoints());
        assertEquals(panel.maxShape, panel.shapeResource);
    }

    @Test
    void defeatP1WithoutAPartyEndsTheRun() {
        press(KeyEvent.VK_F10);
        // No bots were added, so defeating P1 moves the run to DYING.
        clickDevButton(DEFEAT_P1);
        assertTrue(panel.playerDefeated);
        assertEquals(GameState.DYING, panel.state());
    }

    @Test
    void clearedEnemiesAreGoneFromTheScreen() {
        press(KeyEvent.VK_F10);
        // Clearing first means the pack spawned next is the only enemies on the map.
        clickDevButton(CLEAR_ENEMIES);
        clickDevButton(SPAWN_PACK);
        // visibleEnemyBuffer is rebuilt from the camera here, so it is refreshed before each
        // check.
        panel.prepareVisibleQueries(panel.cameraX, panel.cameraY);
        assertFalse(panel.visibleEnemyBuffer.isEmpty(), "the pack spawns in view");
        clickDevButton(CLEAR_ENEMIES);
        panel.prepareVisibleQueries(panel.cameraX, panel.cameraY);
        assertTrue(panel.combat.runtime.enemies.isEmpty());
        assertTrue(panel.visibleEnemyBuffer.isEmpty());
    }

    @Test
    void collisionOverlayOutlinesThePlayerInItsOwnColour() {
        press(KeyEvent.VK_F10);
        clickDevButton(COLLISION_OVERLAY);
        // The image starts black, so any pixel that is not black after drawing comes from the
        // overlay.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1280, 720,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.BLACK);
        // Placing the origin half a screen up and left of the player puts the player at pixel
        // (640, 360).
        panel.drawDebugWorldOverlays(g, panel.playerX - 640, panel.playerY - 360);
        g.dispose();
        boolean outlined = false;
        // Scans a 120 by 120 box around the centre; the 0xFFFFFF mask drops the alpha bits from
        // getRGB.
        for (int y = 300; y < 420 && !outlined; y++) {
            for (int x = 580; x < 700 && !outlined; x++) {
                outlined = (image.getRGB(x, y) & 0xFFFFFF) != 0;
            }
        }
        assertTrue(outlined, "the player's collision body is outlined in a visible colour");
    }

    /**
     * P1 under the bot: its casts, the damage its actions deal and the damage it takes go to its own telemetry, P2's to
     * P2's, and P1's outcome learning credits the hits of the slots it cast.
     */
    @Test
    void p1sTelemetryCountsItsCastsAndTheDamageItDealsAndTakes() {
        press(KeyEvent.VK_F10);
        clickDevButton(ADD_BOT);
        clickDevButton(BOT_CONTROLS_P1);
        press(KeyEvent.VK_ESCAPE);
        AutonomousRewardTelemetry p1 = panel.localBrain.telemetry;
        AutonomousRewardTelemetry p2 = panel.botBrains.get(new PlayerId(2L)).telemetry;
        // Runs up to 12000 frames until all four counters are positive. The report passed to the
        // assertion explains a failure.
        for (int frame = 0; frame < 12000 && !(p1.snapshot(1L).casts() > 0 && p1.snapshot(1L).damage() > 0
                && p1.snapshot(1L).damageTaken() > 0 && p2.snapshot(2L).damage() > 0); frame++) {
            panel.stepFrame();
        }
        assertTrue(p1.snapshot(1L).casts() > 0 && p1.snapshot(1L).damage() > 0 && p1.snapshot(1L).damageTaken() > 0
                && p2.snapshot(2L).damage() > 0, panel.diagnosticsReport());
        assertTrue(panel.localBrain.learning.creditedHits > 0, "P1's learning credited its hits");
    }

    /** Complete map on a boss depth defeats the boss as a kill does: its drops, achievement and the run's naming follow. */
    @Test
    void completeMapOnABossDepthDefeatsTheBoss() {
        // Builds depth 10 directly, which the test treats as the boss depth.
        panel.generateDepth(10);
        press(KeyEvent.VK_F10);
        clickDevButton(COMPLETE_MAP);
        assertNull(panel.boss);
        assertTrue(panel.run.storyFlags.contains(StoryFlag.WARDEN_DEFEATED) && panel.campaign.nexusUnlocked);
        assertFalse(panel.gameWorld.mapDrops.isEmpty(), "the boss dropped its portal and modifier");
        assertTrue(panel.unlockedAchievements().contains("warden"));
        press(KeyEvent.VK_ESCAPE);
        // After leaving the menu, waits up to 400 frames for the run to reach NAME_SAVE.
        for (int frame = 0; frame < 400 && panel.state() != GameState.NAME_SAVE; frame++) {
            panel.stepFrame();
        }
        assertEquals(GameState.NAME_SAVE, panel.state());
    }

    /** Next depth after a clear opens the new map's portal run: Complete map at depth 10 is a Portal Clear that opens depth 11 and the Nexus portal. */
    @Test
    void nextDepthAfterAClearStartsTheNewMapsPortalRun() {
        // Depth 1 is completed, depths 2 to 9 only advance, and depth 10 is completed again. Each
        // pass reopens the menu, closes it and steps one frame.
        for (int depth = 1; depth <= 10; depth++) {
            press(KeyEvent.VK_F10);
            if (depth > 1) {
                clickDevButton(NEXT_DEPTH);
            }
            if (depth == 1 || depth == 10) {
                clickDevButton(COMPLETE_MAP);
            }
            press(KeyEvent.VK_ESCAPE);
            panel.stepFrame();
        }
        ContextualNotificationService.Notice clear = panel.notices.noticeFor(ContextualNotificationService.Destination.MAPS);
        // Compares against the localized title formatted with an empty argument and trimmed, so
        // only the fixed part of the title is checked.
        assertTrue(clear != null && clear.title().startsWith(Text.f("portal.clear.notice.title", "").trim()), "a Portal Clear");
        assertNotNull(panel.portal.board.unlockedTrunkNodeAtDepth(11), "the clear opens depth 11 on the board");
        assertTrue(panel.gameWorld.worldPortals.stream().anyMatch(portal -> portal.nexusReturn), "the Nexus portal opens");
    }

    /**
     * Each row holds a key, then x and y steps. Probes 30 units away in order D, A, S, W with the
     * player's radius and returns the first free direction.
     */
    private int[] openDirection() {
        int[][] directions = {{KeyEvent.VK_D, 1, 0}, {KeyEvent.VK_A, -1, 0}, {KeyEvent.VK_S, 0, 1}, {KeyEvent.VK_W, 0, -1}};
        for (int[] direction : directions) {
            if (!panel.isBlockedWorld(panel.playerX + direction[1] * 30, panel.playerY + direction[2] * 30,
                    panel.playerRadius)) {
                return direction;
            }
        }
        throw new AssertionError("P1 stands boxed in");
    }

    /**
     * Unlike press, frames run while the key is down, so the movement applies for the given number
     * of frames.
     */
    private void hold(int keyCode, int frames) {
        for (KeyListener listener : panel.getKeyListeners()) {
            listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
        for (int frame = 0; frame < frames; frame++) {
            panel.stepFrame();
        }
        for (KeyListener listener : panel.getKeyListeners()) {
            listener.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
    }

    /**
     * Asserts DEV_MENU first, so a click can never land on another screen without failing.
     */
    private void clickDevButton(int index) {
        assertEquals(GameState.DEV_MENU, panel.state());
        Rectangle button = panel.devMenuButtonBounds(index);
        click(button.x + button.width / 2, button.y + button.height / 2);
    }

    /**
     * Press and release reach every key listener with no frame stepped between them.
     */
    private void press(int keyCode) {
        for (KeyListener listener : panel.getKeyListeners()) {
            listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            listener.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
    }

    /**
     * Sends one left-button press and release at the same point to every mouse listener.
     */
    private void click(int x, int y) {
        for (MouseListener listener : panel.getMouseListeners()) {
            listener.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false,
                    MouseEvent.BUTTON1));
            listener.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false,
                    MouseEvent.BUTTON1));
        }
    }
}
