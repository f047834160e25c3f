/*
 * Tests run bot-controlled attempts on headless GamePanels, either by hand or through
 * HeadlessAttemptRunner, whose Host interface the run helper implements with the panel's advance,
 * snapshot and close methods. Seeded runs are checked for sane end states and a repeatable state
 * hash. The panel-level tests start an attempt with a party size, bot shape, strength and
 * personality, advance it tick by tick, and then check enemy queries, boss completion, bot skill
 * use, the diagnostics report, exploration and the F9 profiler graph. The helper-driven tests
 * close their panels at the end.
 */
import dev.branolio.simulation.AuthoritativeBotController.AiStrength;
import dev.branolio.simulation.AuthoritativeBotController.BotShape;
import dev.branolio.simulation.AuthoritativeBotController.Personality;
import dev.branolio.simulation.HeadlessAttemptRunner;
import dev.branolio.simulation.PlayerActionIndex;
import dev.branolio.simulation.SimulationStepResult;
import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Headless bot attempts through GamePanel, driven by the runner the launcher uses. */
class GamePanelHeadlessAttemptTest {
    /**
     * The first two tests share these options so that both seeded runs are identical; maxTicks()
     * and partySize() are read back in the asserts.
     */
    private static final HeadlessAttemptRunner.Options SHORT_ATTEMPT = new HeadlessAttemptRunner.Options(
            7L, 1, 300L, 1, 2, BotShape.CIRCLE, AiStrength.AVERAGE, Personality.BALANCED);

    @Test
    void aShortSeededAttemptRunsToItsEndWithTicksDepthAndAStateHash() {
        HeadlessAttemptRunner.AttemptResult attempt = run(SHORT_ATTEMPT);
        HeadlessAttemptRunner.Snapshot snapshot = attempt.snapshot();

        assertEquals("", snapshot.failure());
        // The tick must be past 0 and within the limit; with a TICK_LIMIT outcome it must equal
        // the limit exactly.
        assertTrue(snapshot.tick() > 0L && snapshot.tick() <= SHORT_ATTEMPT.maxTicks(), "ticks " + snapshot.tick());
        if (attempt.outcome() == HeadlessAttemptRunner.Outcome.TICK_LIMIT) {
            assertEquals(SHORT_ATTEMPT.maxTicks(), snapshot.tick());
        }
        assertTrue(snapshot.depth() >= 1);
        assertNotEquals(0L, snapshot.stateHash());
        // Every party member is counted as either living or defeated.
        assertEquals(SHORT_ATTEMPT.partySize(), snapshot.livingPlayers() + snapshot.defeatedPlayers());
        assertEquals(1, attempt.depthSplits().get(0).depth());
    }

    @Test
    void theSameSeedGivesTheSameStateHash() {
        // Two independent runs with the same options must give the same tick count, hash and
        // player position.
        HeadlessAttemptRunner.Snapshot first = run(SHORT_ATTEMPT).snapshot();
        HeadlessAttemptRunner.Snapshot second = run(SHORT_ATTEMPT).snapshot();

        assertEquals(first.tick(), second.tick());
        assertEquals(first.stateHash(), second.stateHash());
        assertEquals(first.playerX(), second.playerX());
        assertEquals(first.playerY(), second.playerY());
    }

    @Test
    void aSecondRunOnTheSamePanelKeepsAdvancing() {
        GamePanel panel = new GamePanel(true, 11L);
        panel.startHeadlessAttempt(1, BotShape.CIRCLE, AiStrength.AVERAGE, Personality.BALANCED);
        for (int tick = 0; tick < 30; tick++) {
            panel.advanceHeadlessAttempt();
        }
        // The retry comes after 30 ticks, so it resets a panel that has already been advanced.
        panel.retryBotRun();
        assertEquals(SimulationStepResult.ADVANCED, panel.advanceHeadlessAttempt());
        assertEquals("", panel.headlessAttemptSnapshot().failure());
        panel.closeHeadlessAttempt();
    }

    @Test
    void enemyQueriesStillFindANewEnemyAfterTicksWithActionEntities() {
        GamePanel panel = new GamePanel(true, 7L);
        panel.startHeadlessAttempt(1, BotShape.SQUARE, AiStrength.AVERAGE, Personality.SURVIVOR);
        int withEntities = 0;
        // The loop stops at the third tick with active entities, or after 4000 ticks, which makes
        // the assert below fail.
        for (int tick = 0; tick < 4000 && withEntities < 3; tick++) {
            panel.advanceHeadlessAttempt();
            if (!panel.semantics.activeEntities().isEmpty()) {
                withEntities++;
            }
        }
        assertEquals(3, withEntities, "the bot never cast");
        Enemy fresh = panel.createEnemy(panel.playerX, panel.playerY, EnemyRole.CHARGER, false, false, -1);
        panel.gameWorld.enemies.add(fresh);
        // The new enemy is marked dirty so the spatial query below can see it.
        panel.markEnemiesDirty();
        List<Enemy> found = new ArrayList<>();
        // The query circle has a radius of 64 around the enemy's own position.
        panel.nearbyEnemies(found, fresh.x, fresh.y, 64.0);
        assertTrue(found.contains(fresh));
        panel.closeHeadlessAttempt();
    }

    @Test
    void aDefeatedBossCompletesItsMap() {
        GamePanel panel = new GamePanel(true, 3L);
        panel.startHeadlessAttempt(1, BotShape.CIRCLE, AiStrength.AVERAGE, Personality.BALANCED);
        // The boss is spawned 200 pixels to the player's right, and the map is not complete before
        // the defeat.
        panel.spawnBoss(BossKind.PRISM_WARDEN, panel.playerX + 200.0, panel.playerY);
        assertFalse(panel.currentMapComplete());
        panel.defeatBoss();
        assertTrue(panel.currentMapComplete());
        panel.closeHeadlessAttempt();
    }

    @Test
    void anExpertBotPressesItsCoolingSkillAgainSoonerThanANovice() {
        // The novice must hold its primary skill on fewer of the first 1000 ticks than the expert.
        assertTrue(ticksHoldingPrimary(AiStrength.NOVICE) < ticksHoldingPrimary(AiStrength.EXPERT));
    }

    @Test
    void gameOversCopyDiagnosticsHoldsTheRunReportAndTheBotsDecisions() {
        GamePanel panel = new GamePanel(true, 7L);
        // A party of two lets the report list decisions for P1 and for P2.
        panel.startHeadlessAttempt(2, BotShape.SQUARE, AiStrength.AVERAGE, Personality.SURVIVOR);
        for (int tick = 0; tick < 1000; tick++) {
            panel.advanceHeadlessAttempt();
        }
        String report = panel.diagnosticsReport();
        assertTrue(report.contains(RunBuildReportFormatter.format(panel.buildReportSnapshot()).trim()), report);
        assertTrue(report.contains("P1 decisions=") && report.contains("P2 decisions="), report);
        assertTrue(report.contains(" hits="), "the bot's damage per action: " + report);
        assertTrue(report.contains("Performance\nfps="), report);
        // GAME_OVER is set so the copy button's bounds and press belong to the game over screen;
        // the press goes to every registered mouse listener.
        panel.ui.state = GameState.GAME_OVER;
        Rectangle copy = panel.gameOverCopyReportButtonBounds();
        for (MouseListener listener : panel.getMouseListeners()) {
            listener.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0L, 0, copy.x + 4, copy.y + 4, 1,
                    false, MouseEvent.BUTTON1));
        }
        // The expected notice depends on whether the environment is headless; only the last shown
        // notice is compared.
        assertEquals(Text.t(GraphicsEnvironment.isHeadless() ? "notice.diagnosticsCopyFailed"
                : "notice.diagnosticsCopied"), panel.notices.shown(false).getLast().notice().message());
        panel.closeHeadlessAttempt();
    }

    @Test
    void theExplorationFrontierLeadsTheBotIntoRoomsItHasNotSeen() {
        GamePanel panel = new GamePanel(true, 7L);
        panel.startHeadlessAttempt(1, BotShape.SQUARE, AiStrength.AVERAGE, Personality.SURVIVOR);
        panel.advanceHeadlessAttempt();
        // All enemies are marked dead and removed, so nothing draws the bot away from exploring.
        panel.combat.runtime.enemies.forEach(enemy -> enemy.dead = true);
        panel.removeDeadEnemies();
        List<java.awt.Rectangle> unseen = new ArrayList<>();
        for (java.awt.Rectangle room : panel.combat.runtime.currentRooms) {
            // exploredTiles is indexed by row, then column, using the room centres as tile
            // coordinates.
            if (!panel.exploredTiles[(int) room.getCenterY()][(int) room.getCenterX()]) {
                unseen.add(room);
            }
        }
        assertFalse(unseen.isEmpty());
        for (int tick = 0; tick < 1500; tick++) {
            panel.advanceHeadlessAttempt();
        }
        assertEquals("explore", panel.localBrain.objective);
        // The frontier is in world units, so it is divided by TILE_SIZE to get its tile.
        int x = (int) (panel.localBrain.frontier.x() / GamePanel.TILE_SIZE);
        int y = (int) (panel.localBrain.frontier.y() / GamePanel.TILE_SIZE);
        assertTrue(panel.exploredTiles[y][x], "a frontier is explored ground at the edge of the unknown");
        long reached = unseen.stream()
                .filter(room -> panel.exploredTiles[(int) room.getCenterY()][(int) room.getCenterX()]).count();
        assertTrue(reached > 0, "no unseen room was explored");
        panel.closeHeadlessAttempt();
    }

    @Test
    void f9CyclesThePerformanceGraphDrawnOnTheHud() {
        GamePanel panel = new GamePanel(true, 7L);
        panel.startHeadlessAttempt(1, BotShape.SQUARE, AiStrength.AVERAGE, Personality.SURVIVOR);
        List<Long> inks = new ArrayList<>();
        for (int press = 0; press < 3; press++) {
            for (KeyListener listener : panel.getKeyListeners()) {
                listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_F9,
                        KeyEvent.CHAR_UNDEFINED));
                listener.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_F9,
                        KeyEvent.CHAR_UNDEFINED));
            }
            BufferedImage image = new BufferedImage(panel.viewportWidth(), panel.viewportHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            panel.drawHudLayer(g);
            g.dispose();
            Rectangle graph = panel.profilerGraphBounds();
            long ink = 0;
            for (int y = graph.y; y < graph.y + graph.height; y++) {
                for (int x = graph.x; x < graph.x + graph.width; x++) {
                    // Only the alpha byte is summed, so any drawn pixel adds ink whatever its
                    // colour.
                    ink += image.getRGB(x, y) >>> 24;
                }
            }
            inks.add(ink);
        }
        assertTrue(inks.get(0) > 0 && inks.get(1) > 0, "Rendering, then Network: " + inks);
        // Three F9 presses go from Rendering to Network to hidden, so the third image has no ink
        // in the graph's bounds.
        assertEquals(0L, inks.get(2), "the third press hides it");
        panel.closeHeadlessAttempt();
    }

    /** Ticks of the first 1000 on which P1's bot holds its primary skill. */
    private static int ticksHoldingPrimary(AiStrength strength) {
        GamePanel panel = new GamePanel(true, 7L);
        panel.startHeadlessAttempt(1, BotShape.SQUARE, strength, Personality.SURVIVOR);
        int held = 0;
        for (int tick = 0; tick < 1000; tick++) {
            panel.advanceHeadlessAttempt();
            // The action mask is a long with one bit per PlayerActionIndex, and this tests the
            // primary skill's bit.
            if ((panel.localAutopilotActions() & (1L << PlayerActionIndex.PRIMARY_SKILL)) != 0L) {
                held++;
            }
        }
        panel.closeHeadlessAttempt();
        return held;
    }

    private static HeadlessAttemptRunner.AttemptResult run(HeadlessAttemptRunner.Options options) {
        // The factory builds a fresh panel for the seed the runner gives it, and the Host passes
        // advance, snapshot and close to that panel; only the first attempt is returned.
        return new HeadlessAttemptRunner().run(options, (index, seed, attemptOptions) -> {
            GamePanel panel = new GamePanel(true, seed);
            panel.startHeadlessAttempt(attemptOptions.partySize(), attemptOptions.shape(),
                    attemptOptions.strength(), attemptOptions.personality());
            return new HeadlessAttemptRunner.Host() {
                @Override public SimulationStepResult advance() { return panel.advanceHeadlessAttempt(); }
                @Override public HeadlessAttemptRunner.Snapshot snapshot() { return panel.headlessAttemptSnapshot(); }
                @Override public void close() { panel.closeHeadlessAttempt(); }
            };
        }).attempts().get(0);
    }
}
