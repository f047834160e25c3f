import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Map objects a player uses with the interact key, through a headless GamePanel in a run. */
class GamePanelWorldObjectTest {
    @BeforeAll
    static void isolateSaveData() throws Exception {
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-world-objects").toString());
    }

    private static GamePanel startRun(long seed) {
        return GamePanelBuildTest.startRun(ShapeChoice.SQUARE, seed);
    }

    /** Presses and releases the interact key over two frames, as a player tapping E. */
    private static void pressInteract(GamePanel panel) {
        int code = panel.ui.keyBindings[dev.branolio.simulation.PlayerActionIndex.INTERACT];
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
        panel.stepFrame();
        panel.handleKeyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
        panel.stepFrame();
    }

    /** Gear and map items on the floor or in the bags. */
    private static int rewardsHeld(GamePanel panel) {
        return panel.gameWorld.gearDrops.size() + panel.inventory.inventory.size() + panel.gameWorld.mapDrops.size()
                + panel.inventory.mapInventory.stream().mapToInt(stack -> stack.count).sum();
    }

    @Test
    void interactOpensTheRewardCacheBesideThePlayerOnce() {
        GamePanel panel = startRun(31L);
        try {
            WorldRewardCache cache = new WorldRewardCache(panel.playerX + 30, panel.playerY, 5L,
                    WorldFloorSubstrate.Property.HARD, null);
            panel.combat.runtime.worldRewardCaches.add(cache);
            int before = rewardsHeld(panel);
            pressInteract(panel);
            assertTrue(cache.opened);
            assertEquals(before + 1, rewardsHeld(panel), "one gear piece or modifier");
            pressInteract(panel);
            assertEquals(before + 1, rewardsHeld(panel), "an opened cache gives nothing more");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void interactCollectsTheRecipePrismAndTheShapeFragment() {
        GamePanel panel = startRun(32L);
        try {
            RecipePrism prism = new RecipePrism(panel.playerX + 30, panel.playerY, "recipe.eventCompass", "Compass",
                    java.awt.Color.CYAN);
            panel.combat.runtime.recipePrisms.add(prism);
            pressInteract(panel);
            assertTrue(prism.collected);
            assertTrue(panel.run.discoveredRecipes.contains("recipe.eventCompass"));
            ShapeFragmentEvent fragment = new ShapeFragmentEvent(panel.playerX - 30, panel.playerY,
                    ShapeFragmentDef.BLUE_VECTOR, java.awt.Color.BLUE, 3);
            panel.combat.runtime.shapeFragmentEvents.add(fragment);
            pressInteract(panel);
            assertTrue(fragment.collected);
            assertTrue(panel.run.recoveredShapeFragments.contains(ShapeFragmentDef.BLUE_VECTOR));
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aGuardedTesseraStaysSealedAndAnUnguardedOneGrantsItsBuffAndGlass() {
        GamePanel panel = startRun(33L);
        try {
            Enemy guard = panel.createEnemy(panel.playerX + 600, panel.playerY, EnemyRole.BLOCKER, false, false, 77);
            guard.tesseraGuard = true;
            guard.spawnTimer = 0;
            panel.gameWorld.enemies.add(guard);
            panel.markEnemiesDirty();
            MapTessera tessera = new MapTessera(panel.playerX + 30, panel.playerY, 77, TesseraBuffService.SPEED,
                    java.awt.Color.ORANGE, 9);
            panel.combat.runtime.mapTesserae.add(tessera);
            double speed = panel.moveSpeedPerTick();
            pressInteract(panel);
            assertFalse(tessera.activated, "its guard pack still lives");
            panel.gameWorld.enemies.clear();
            panel.markEnemiesDirty();
            int glass = panel.inventory.craftingMaterials.rawCounts()[panel.mosaicGlassMaterialIndex()];
            pressInteract(panel);
            assertTrue(tessera.activated);
            assertTrue(panel.condition.tesseraBuffTimers[TesseraBuffService.SPEED] > 0);
            assertTrue(panel.inventory.craftingMaterials.rawCounts()[panel.mosaicGlassMaterialIndex()] >= glass + 2);
            assertTrue(panel.moveSpeedPerTick() > speed, "the motion buff speeds the player");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void interactReversesASiphoningChromaticNodeOnce() {
        GamePanel panel = startRun(34L);
        try {
            ChromaticNode node = new ChromaticNode(4242, 0, 1L, panel.playerX + 40, panel.playerY,
                    ChromaticNode.Channel.RED, false);
            node.state = ChromaticNode.State.SIPHONING;
            node.storedColor = 0.5;
            panel.gameWorld.chromaticNodes.add(node);
            Enemy linked = panel.createEnemy(panel.playerX + 700, panel.playerY, EnemyRole.BLOCKER, false, false, -1);
            linked.chromaticNodeId = node.id;
            linked.spawnTimer = 0;
            panel.gameWorld.enemies.add(linked);
            panel.markEnemiesDirty();
            pressInteract(panel);
            assertTrue(node.reversalUsed);
            assertTrue(node.reversalTimer > 0, "the flow runs reversed");
            assertTrue(node.storedColor > 0.5, "reversal restores stored colour");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void thePortalDropsOnceTheBalanceConfigsKillCountIsReached() {
        GamePanel panel = startRun(35L);
        try {
            Enemy other = panel.createEnemy(panel.playerX + 900, panel.playerY, EnemyRole.CHARGER, false, false, -1);
            panel.gameWorld.enemies.add(other);
            Enemy killed = panel.createEnemy(panel.playerX + 300, panel.playerY, EnemyRole.CHARGER, false, false, -1);
            int kills = (int) RuntimeBalanceConfig.doubleValue("MapDrops", "PortalGuarantee", "defeatedKills");
            panel.portal.mapSession.defeatedEnemies = kills - 1;
            panel.dropEnemyLoot(killed);
            assertFalse(panel.gameWorld.mapDrops.stream().anyMatch(drop -> drop.type == MapItemType.PORTAL));
            panel.portal.mapSession.defeatedEnemies = kills;
            panel.dropEnemyLoot(killed);
            assertTrue(panel.gameWorld.mapDrops.stream().anyMatch(drop -> drop.type == MapItemType.PORTAL));
            assertTrue(panel.portal.mapSession.portalDropped);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }
}
