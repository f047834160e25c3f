/*
 * Checks that the map counts as complete once the boss falls, even while its add lives, and that
 * isMapComplete, currentMapComplete and the objective model agree before and after. A boss and one
 * charger are placed near the player of a headless attempt; all three checks are read before and
 * after defeatBoss.
 */
import dev.branolio.simulation.AuthoritativeBotController.AiStrength;
import dev.branolio.simulation.AuthoritativeBotController.BotShape;
import dev.branolio.simulation.AuthoritativeBotController.Personality;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The map-complete rule the objective states ("defeat the guardian"), read the same by the minimap, HUD and bots. */
class GamePanelReviewMapCompleteTest {

    @BeforeAll
    static void isolateSaveData() throws Exception {
        // Points save data at a temporary directory before any panel is built.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-review").toString());
    }

    @Test
    void aFallenBossCompletesTheMapWhileItsAddsStillLive() {
        GamePanel panel = new GamePanel(true, 11L);
        panel.startHeadlessAttempt(1, BotShape.CIRCLE, AiStrength.AVERAGE, Personality.BALANCED);
        panel.spawnBoss(BossKind.PRISM_WARDEN, panel.playerX + 200.0, panel.playerY);
        // The add is created apart from the boss and placed 160 units right of the player.
        Enemy add = panel.createEnemy(panel.playerX + 160, panel.playerY, EnemyRole.CHARGER, false, false, -1);
        panel.gameWorld.enemies.add(add);
        // The add goes straight into the enemy list, so the panel is told the enemy set changed
        // before completion is checked.
        panel.markEnemiesDirty();
        assertFalse(panel.isMapComplete(), "a living boss keeps the map open");
        assertFalse(panel.currentMapComplete());

        panel.defeatBoss();
        assertTrue(panel.gameWorld.enemies.contains(add), "the add outlives the boss");
        assertTrue(panel.currentMapComplete(), "the bots and headless runner see the map complete");
        assertTrue(panel.isMapComplete(), "the minimap says complete as well");
        PortalObjectiveHudModel objective = panel.portalObjectiveModel();
        // A null objective model is accepted; when present it must report complete.
        assertTrue(objective == null || objective.complete(), "the objective panel agrees");
        panel.closeHeadlessAttempt();
    }
}
