import dev.branolio.simulation.AuthoritativeBotController;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Area C (combat) through a headless GamePanel: enemies, defeat rewards, death flow, boss phases. */
class GamePanelCombatTest {

    @BeforeAll
    static void isolateSaveData() throws Exception {
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-combat").toString());
    }

    private static GamePanel startRun(long seed) {
        GamePanel panel = new GamePanel(true, seed);
        panel.startHeadlessAttempt(1, AuthoritativeBotController.BotShape.values()[0],
                AuthoritativeBotController.AiStrength.values()[0], AuthoritativeBotController.Personality.values()[0]);
        return panel;
    }

    /** An enemy of the director's kind placed near the player, past its spawn fade. */
    private static Enemy enemyNearPlayer(GamePanel panel, EnemyRole role, boolean guaranteedDrop) {
        panel.gameWorld.enemies.clear();
        Enemy enemy = panel.createEnemy(panel.playerX + 160, panel.playerY, role, false, guaranteedDrop, -1);
        enemy.spawnTimer = 0;
        panel.gameWorld.enemies.add(enemy);
        panel.markEnemiesDirty();
        return enemy;
    }

    @Test
    void firstMapEnemiesCloseOnThePlayerAndDealDamage() {
        GamePanel panel = startRun(777L);
        assertEquals(GameState.PLAYING, panel.ui.state);
        assertFalse(panel.gameWorld.enemies.isEmpty(), "the first map spawns enemy packs");
        Enemy enemy = enemyNearPlayer(panel, EnemyRole.CHARGER, false);
        double startShape = panel.shapeResource;
        double startDistance = Math.hypot(enemy.x - panel.playerX, enemy.y - panel.playerY);
        double closest = startDistance;
        for (int tick = 0; tick < 600 && panel.shapeResource >= startShape; tick++) {
            panel.advanceHeadlessAttempt();
            closest = Math.min(closest, Math.hypot(enemy.x - panel.playerX, enemy.y - panel.playerY));
        }
        assertTrue(enemy.trackingTimer > 0, "the enemy noticed the player");
        assertTrue(closest < startDistance || !panel.combat.runtime.recentDamageEvents.isEmpty());
        assertTrue(panel.shapeResource < startShape, "the enemy damaged the player");
        assertEquals("", panel.failure);
    }

    @Test
    void defeatingAnEnemyRemovesItAndGivesExperienceAndLoot() {
        GamePanel panel = startRun(778L);
        Enemy enemy = enemyNearPlayer(panel, EnemyRole.BLOCKER, true);
        long experience = panel.experience;
        int level = panel.level;
        panel.damageEnemy(enemy, enemy.maxShape * 4, true, false);
        panel.advanceHeadlessAttempt();
        assertTrue(enemy.dead);
        assertFalse(panel.gameWorld.enemies.contains(enemy));
        assertTrue(panel.experience > experience || panel.level > level, "experience was awarded");
        assertFalse(panel.gameWorld.gearDrops.isEmpty(), "a guaranteed drop fell");
        assertEquals(1, panel.runEnemiesDefeated);
    }

    @Test
    void lethalDamageGoesDyingThenGameOverWithARecap() {
        GamePanel panel = startRun(779L);
        panel.takeEnemyDamage(panel.shapeResource * 0.25, "Impact", "Test bolt");
        panel.takeEnemyDamage(panel.shapeResource * 10, "Impact", "Test hammer");
        assertEquals(GameState.DYING, panel.ui.state);
        assertTrue(panel.playerDefeated);
        for (int tick = 0; tick < 300 && panel.ui.state != GameState.GAME_OVER; tick++) {
            panel.advanceHeadlessAttempt();
        }
        assertEquals(GameState.GAME_OVER, panel.ui.state);
        assertNotNull(panel.runOutcome);
        assertFalse(panel.deathRecapSnapshot.summaries().isEmpty());
        assertEquals("Test hammer", panel.deathRecapSnapshot.summaries().get(0).source);
    }

    @Test
    void bossReachesPhaseTwoAndItsDefeatIsRecorded() {
        GamePanel panel = startRun(780L);
        panel.gameWorld.enemies.clear();
        panel.maxShape = 1e9;
        panel.shapeResource = 1e9;
        panel.spawnBoss(BossKind.PRISM_WARDEN, panel.playerX + 300, panel.playerY);
        Boss boss = panel.boss;
        assertEquals(1, boss.phase);
        for (int tick = 0; tick < 600 && boss.phase == 1; tick++) {
            panel.damageBoss(boss.maxShape * 0.2);
            panel.advanceHeadlessAttempt();
        }
        assertEquals(2, boss.phase, "the Prism Warden fractured into phase two");
        for (int tick = 0; tick < 600 && panel.boss != null; tick++) {
            panel.damageBoss(boss.maxShape);
            panel.advanceHeadlessAttempt();
        }
        assertNull(panel.boss);
        assertTrue(panel.bossDefeated);
        assertTrue(panel.run.storyFlags.contains(StoryFlag.WARDEN_DEFEATED));
        assertFalse(panel.gameWorld.mapDrops.isEmpty(), "the boss dropped its portal and modifier");
        assertEquals("", panel.failure);
    }

    @Test
    void withThePartyStandingTheLocalPlayerLiesDownUntilEveryoneIsDown() {
        GamePanel panel = new GamePanel(true, 781L);
        panel.startHeadlessAttempt(2, AuthoritativeBotController.BotShape.values()[0],
                AuthoritativeBotController.AiStrength.values()[0], AuthoritativeBotController.Personality.values()[0]);
        panel.gameWorld.enemies.clear();
        panel.movement.dashInvulnerabilityTimer = 0;
        panel.takeEnemyDamage(panel.shapeResource + 50.0, "Test", "Test hammer");
        assertTrue(panel.playerDefeated);
        assertEquals(GameState.PLAYING, panel.ui.state, "a standing bot can still revive the player");

        for (PlayerRuntimeState member : panel.partyRoster.orderedStates()) {
            member.movement.dashInvulnerabilityTimer = 0;
            panel.damagePartyMember(member, member.shapeResource + 1.0);
        }
        panel.advanceHeadlessAttempt();
        assertEquals(GameState.DYING, panel.ui.state);
        assertNotNull(panel.runOutcome);
    }

    /**
     * A friendly field that runs out in the semantic tick leaves a Lasting Geometry remnant and
     * seeds Conservation of Form, and the next action plants the conserved copy at its target.
     */
    @Test
    void anExpiringFieldLeavesARemnantAndASeedTheNextActionPlants() {
        GamePanel panel = startRun(782L);
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        panel.level = 10;
        panel.actionsWorkspace.sharedActionLoadout.equip(SharedTechniqueCatalog.Id.LASTING_GEOMETRY, 5);
        panel.invalidateBuild();
        panel.combatStats().passiveConservationOfForm = true;
        SemanticActionEntity field = testEntity(SemanticActionEntity.Kind.FIELD, panel.playerX + 120, panel.playerY, 48,
                0.0);
        panel.semantics.add(field);
        for (int tick = 0; tick < 120 && field.life > 0; tick++) {
            panel.advanceHeadlessAttempt();
        }
        assertTrue(field.life <= 0, "the field ran out");
        assertTrue(panel.sharedTechniques.remnants().stream().anyMatch(remnant -> remnant.source == field));
        assertTrue(panel.sharedKeystones.hasConservedGeometry());

        panel.colorResource = panel.maxColor();
        assertTrue(panel.activateSkillSlot(0, panel.playerX - 200, panel.playerY, 1.0));
        assertFalse(panel.sharedKeystones.hasConservedGeometry());
        panel.advanceHeadlessAttempt();
        assertTrue(panel.semantics.activeEntities().stream()
                .anyMatch(entity -> "test.field.conserved".equals(entity.componentId)));
    }

    /** Boundary Conditions: a friendly projectile inside a friendly field is sent round its edge. */
    @Test
    void withBoundaryConditionsAProjectileInsideAFieldRidesItsEdge() {
        GamePanel panel = startRun(783L);
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        panel.combatStats().passiveBoundaryConditions = true;
        double x = panel.playerX + 150;
        double y = panel.playerY;
        SemanticActionEntity field = testEntity(SemanticActionEntity.Kind.FIELD, x, y, 60, 0.0);
        SemanticActionEntity shot = testEntity(SemanticActionEntity.Kind.PROJECTILE, x + 10, y, 6, 0.5);
        panel.semantics.add(field);
        panel.semantics.add(shot);
        panel.advanceHeadlessAttempt();
        panel.advanceHeadlessAttempt();
        assertTrue(shot.boundaryRouteReadyTick > 0, "the shot was routed");
        assertTrue(shot.boundaryTraversalRemaining > 0 && shot.boundaryTraversalRemaining < shot.boundaryTraversalFrames);
        assertEquals(60 + 6 + 2.0, Math.hypot(shot.x - x, shot.y - y), 0.5, "it travels on the field's edge");
    }

    private static SemanticActionEntity testEntity(SemanticActionEntity.Kind kind, double x, double y, int radius,
            double speed) {
        return new SemanticActionEntity(kind, "TEST_ACTION", "test." + kind.name().toLowerCase(java.util.Locale.ROOT),
                "CIRCLE", "prismatic", "body", "prismaticShards", false, 0, 0, 0, x, y, 1.0, 0.0, radius, 40, 1.0,
                speed, 0, 0, 0.0, java.awt.Color.CYAN, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0, false, 0, 0,
                0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
    }
}
