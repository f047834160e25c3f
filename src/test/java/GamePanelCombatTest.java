/*
 * Drives combat through a GamePanel built with a fixed seed, so each run is repeatable. Every test
 * starts its own run, then reshapes the world: it clears or places enemies, sets passive flags on
 * combatStats(), or adds hand-built semantic entities. It then advances the simulation with
 * advanceHeadlessAttempt or stepFrame and asserts on the panel's state. The helpers do the shared
 * setup: startRun and dashRight start runs, enemyNearPlayer and enemyAt place enemies, testEntity
 * builds entities, and paint and samePixels render offscreen and compare frames. The only state
 * shared across tests is the install-directory system property, set once before any panel exists.
 */
import dev.branolio.simulation.AuthoritativeBotController;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Combat through a headless GamePanel: enemies, defeat rewards, death flow, boss phases. */
class GamePanelCombatTest {

    @BeforeAll
    static void isolateSaveData() throws Exception {
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-combat").toString());
    }

    /**
     * Builds a panel with the given seed and starts an attempt with a first argument of 1, using
     * the first constant of each bot enum. The party test passes 2 directly instead of using this
     * helper.
     */
    private static GamePanel startRun(long seed) {
        GamePanel panel = new GamePanel(true, seed);
        panel.startHeadlessAttempt(1, AuthoritativeBotController.BotShape.values()[0],
                AuthoritativeBotController.AiStrength.values()[0], AuthoritativeBotController.Personality.values()[0]);
        return panel;
    }

    /** An enemy of the director's kind placed near the player, past its spawn fade. */
    private static Enemy enemyNearPlayer(GamePanel panel, EnemyRole role, boolean guaranteedDrop) {
        // The list is cleared first so the placed enemy is the only one present. markEnemiesDirty
        // is called after the list changes so the panel treats it as changed.
        panel.gameWorld.enemies.clear();
        // Places the enemy 160 px to the player's right on the same row. guaranteedDrop is passed
        // through, so the defeat test can force a drop while other callers don't.
        Enemy enemy = panel.createEnemy(panel.playerX + 160, panel.playerY, role, false, guaranteedDrop, -1);
        enemy.spawnTimer = 0;
        panel.gameWorld.enemies.add(enemy);
        panel.markEnemiesDirty();
        return enemy;
    }

    @Test
    void firstMapEnemiesCloseOnThePlayerAndDealDamage() {
        // The loop runs at most 600 ticks and stops on the first tick the player's shape falls
        // below its starting value. closest records the smallest player-to-enemy distance seen
        // along the way.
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
        // Passes if the enemy got closer at any point or if a damage event was recorded, so a hit
        // landed from the starting distance still counts.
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
        // With the lifetime count at 9999, this defeat is the 10000th kill, which is what the
        // kills.10000 achievement check below depends on.
        panel.run.lifetimeEnemyKills = 9999;
        // Four times the enemy's maximum shape is far past lethal whatever its current value. One
        // tick follows so the panel can remove the dead enemy, award experience and spawn the
        // drop.
        panel.damageEnemy(enemy, enemy.maxShape * 4, true, false);
        panel.advanceHeadlessAttempt();
        assertTrue(enemy.dead);
        assertTrue(panel.run.unlockedAchievements.contains("kills.10000"), "the ten-thousandth kill unlocks its achievement");
        assertFalse(panel.gameWorld.enemies.contains(enemy));
        // Either rise counts, because the award may roll experience over into a new level.
        assertTrue(panel.experience > experience || panel.level > level, "experience was awarded");
        assertFalse(panel.gameWorld.gearDrops.isEmpty(), "a guaranteed drop fell");
        // The run started fresh just before, so this defeat is its first.
        assertEquals(1, panel.runEnemiesDefeated);
    }

    @Test
    void lethalDamageGoesDyingThenGameOverWithARecap() {
        GamePanel panel = startRun(779L);
        // The first hit takes a quarter of the current shape and is not lethal. The second is ten
        // times the remaining shape and is lethal.
        panel.takeEnemyDamage(panel.shapeResource * 0.25, "Impact", "Test bolt");
        panel.takeEnemyDamage(panel.shapeResource * 10, "Impact", "Test hammer");
        assertEquals(GameState.DYING, panel.ui.state);
        assertTrue(panel.playerDefeated);
        // Up to 300 ticks are allowed for DYING to move on to GAME_OVER.
        for (int tick = 0; tick < 300 && panel.ui.state != GameState.GAME_OVER; tick++) {
            panel.advanceHeadlessAttempt();
        }
        assertEquals(GameState.GAME_OVER, panel.ui.state);
        assertNotNull(panel.runOutcome);
        assertFalse(panel.deathRecapSnapshot.summaries().isEmpty());
        // The hammer is both the later hit and far the larger one, so it comes first under either
        // ordering.
        assertEquals("Test hammer", panel.deathRecapSnapshot.summaries().get(0).source);
    }

    @Test
    void bossReachesPhaseTwoAndItsDefeatIsRecorded() {
        GamePanel panel = startRun(780L);
        panel.gameWorld.enemies.clear();
        // A one-billion shape pool keeps the player alive through up to 1200 ticks of boss
        // fighting, so only the boss's state decides the loops.
        panel.maxShape = 1e9;
        panel.shapeResource = 1e9;
        panel.spawnBoss(BossKind.PRISM_WARDEN, panel.playerX + 300, panel.playerY);
        Boss boss = panel.boss;
        assertEquals(1, boss.phase);
        // Each tick deals a fifth of the boss's maximum shape before advancing. The loop stops as
        // soon as the phase leaves 1, so the boss should cross into phase two before the
        // accumulated damage defeats it.
        for (int tick = 0; tick < 600 && boss.phase == 1; tick++) {
            panel.damageBoss(boss.maxShape * 0.2);
            panel.advanceHeadlessAttempt();
        }
        assertEquals(2, boss.phase, "the Prism Warden fractured into phase two");
        // The killing blows are projectiles: the hit that defeats the boss must not stop the tick.
        for (int tick = 0; tick < 600 && panel.boss != null; tick++) {
            // Each tick adds a stationary radius-6 projectile on the boss's centre, dealing the
            // boss's full maximum shape. The loop ends once the panel clears its boss reference.
            // The local boss variable keeps the object so its position still works.
            SemanticActionEntity shot = testEntity(SemanticActionEntity.Kind.PROJECTILE, boss.x, boss.y, 6, 0.0);
            shot.damage = boss.maxShape;
            panel.semantics.add(shot);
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
        // Starts with 2 as the first argument. This gives the party roster that the loop below
        // damages member by member.
        panel.startHeadlessAttempt(2, AuthoritativeBotController.BotShape.values()[0],
                AuthoritativeBotController.AiStrength.values()[0], AuthoritativeBotController.Personality.values()[0]);
        panel.gameWorld.enemies.clear();
        // Clearing the dash invulnerability timer makes sure the lethal hit lands instead of being
        // absorbed.
        panel.movement.dashInvulnerabilityTimer = 0;
        panel.takeEnemyDamage(panel.shapeResource + 50.0, "Test", "Test hammer");
        assertTrue(panel.playerDefeated);
        assertEquals(GameState.PLAYING, panel.ui.state, "a standing bot can still revive the player");

        // Each roster member has its invulnerability cleared and then takes one more than its
        // current shape. One tick afterwards moves the run to DYING.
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
        // Autopilot is turned off so the only action taken is the explicit slot activation below.
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        panel.level = 10;
        // The level is raised to 10 before equipping, and invalidateBuild follows the loadout
        // change so combatStats reflects the new technique.
        panel.actionsWorkspace.sharedActionLoadout.equip(SharedTechniqueCatalog.Id.LASTING_GEOMETRY, 5);
        panel.invalidateBuild();
        panel.combatStats().passiveConservationOfForm = true;
        // A stationary radius-48 field placed 120 px right of the player. The loop ticks until its
        // life reaches zero, at most 120 ticks.
        SemanticActionEntity field = testEntity(SemanticActionEntity.Kind.FIELD, panel.playerX + 120, panel.playerY, 48,
                0.0);
        panel.semantics.add(field);
        for (int tick = 0; tick < 120 && field.life > 0; tick++) {
            panel.advanceHeadlessAttempt();
        }
        assertTrue(field.life <= 0, "the field ran out");
        assertTrue(panel.sharedTechniques.remnants().stream().anyMatch(remnant -> remnant.source == field));
        assertTrue(panel.sharedKeystones.hasConservedGeometry());

        // Colour is filled to the maximum so the slot-0 activation, aimed 200 px left of the
        // player, is not refused for cost.
        panel.colorResource = panel.maxColor();
        assertTrue(panel.activateSkillSlot(0, panel.playerX - 200, panel.playerY, 1.0));
        // The seed is consumed as soon as the action fires, but the planted copy only shows among
        // the active entities after one more tick.
        assertFalse(panel.sharedKeystones.hasConservedGeometry());
        panel.advanceHeadlessAttempt();
        // testEntity gives a FIELD the component id "test.field", so the conserved copy is
        // recognised by the ".conserved" suffix added to it.
        assertTrue(panel.semantics.activeEntities().stream()
                .anyMatch(entity -> "test.field.conserved".equals(entity.componentId)));
    }

    /** Boundary Conditions: a friendly projectile inside a friendly field is sent round its edge. */
    @Test
    void withBoundaryConditionsAProjectileInsideAFieldRidesItsEdge() {
        GamePanel panel = startRun(783L);
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        // The field (radius 60) and a slow shot (radius 6, speed 0.5) start 10 px apart, so the
        // shot begins well inside the field.
        panel.combatStats().passiveBoundaryConditions = true;
        double x = panel.playerX + 150;
        double y = panel.playerY;
        SemanticActionEntity field = testEntity(SemanticActionEntity.Kind.FIELD, x, y, 60, 0.0);
        SemanticActionEntity shot = testEntity(SemanticActionEntity.Kind.PROJECTILE, x + 10, y, 6, 0.5);
        panel.semantics.add(field);
        panel.semantics.add(shot);
        // Two ticks are advanced: the assertions expect the route set up and the shot already part
        // way round, not at the traversal's first or last frame.
        panel.advanceHeadlessAttempt();
        panel.advanceHeadlessAttempt();
        assertTrue(shot.boundaryRouteReadyTick > 0, "the shot was routed");
        assertTrue(shot.boundaryTraversalRemaining > 0 && shot.boundaryTraversalRemaining < shot.boundaryTraversalFrames);
        // 68 is the field radius 60 plus the shot radius 6 plus a 2 px gap. The shot's distance
        // from the field centre must be within half a pixel of it.
        assertEquals(60 + 6 + 2.0, Math.hypot(shot.x - x, shot.y - y), 0.5, "it travels on the field's edge");
    }

    /** Reserve Lattice: a severe hostile hit spends a charge, lands reduced and brings no status. */
    @Test
    void aSevereHitSpendsAReserveChargeAndItsStatusIsRejected() {
        GamePanel panel = startRun(784L);
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        panel.level = 10;
        panel.actionsWorkspace.sharedActionLoadout.equip(SharedTechniqueCatalog.Id.RESERVE_LATTICE, 5);
        panel.invalidateBuild();
        // One tick after the rebuild gives the equipped technique its single reserve charge.
        panel.advanceHeadlessAttempt();
        assertEquals(1, panel.sharedTechniques.reserveCharges());
        panel.movement.dashInvulnerabilityTimer = 0;
        // A radius-40 hostile hitbox centred on the player, dealing a fifth of the shape cap and
        // carrying a 120-tick sunder.
        SemanticActionEntity bolt = testEntity(SemanticActionEntity.Kind.HITBOX, panel.playerX, panel.playerY, 40, 0.0);
        bolt.hostileToPlayer = true;
        bolt.damage = panel.playerShapeCap() * 0.2;
        bolt.appliesSunder = true;
        bolt.sunderDuration = 120;
        double shape = panel.shapeResource;
        panel.semantics.add(bolt);
        panel.advanceHeadlessAttempt();
        assertEquals(0, panel.sharedTechniques.reserveCharges(), "the hit spent the charge");
        assertEquals(0, panel.condition.sunderTimer, "its sunder was rejected");
        // The loss must be under 80 % of the raw damage. With a cap of 100 the bolt deals 20, so
        // the player may lose at most just under 16.
        assertTrue(shape - panel.shapeResource < bolt.damage * 0.8, "the hit landed reduced");
    }

    /** Concordant Pulse, configured from its compiled recipe, emits its authored pulse field, which hurts an enemy. */
    @Test
    void concordantPulseEmitsItsCompiledPulseWhichDamagesAnEnemy() {
        GamePanel panel = startRun(786L);
        panel.setLocalAutopilot(false);
        panel.level = 10;
        panel.actionsWorkspace.sharedActionLoadout.equip(SharedTechniqueCatalog.Id.CONCORDANT_PULSE, 5);
        panel.invalidateBuild();
        panel.advanceHeadlessAttempt();
        Enemy enemy = enemyNearPlayer(panel, EnemyRole.BLOCKER, false);
        double shape = enemy.shapeValue;
        assertTrue(panel.activateTechnique(SharedTechniqueCatalog.Id.CONCORDANT_PULSE, 5, enemy.x, enemy.y));
        // Both active and pending entities are searched, because the pulse may not yet be promoted
        // to active in the same call that activated the technique.
        SemanticActionEntity pulse = java.util.stream.Stream.concat(panel.semantics.activeEntities().stream(),
                        panel.semantics.pendingEntities().stream())
                .filter(entity -> "SHARED_PULSE".equals(entity.actionId)).findFirst().orElse(null);
        assertNotNull(pulse, "the authored pulse was emitted");
        assertEquals(SemanticActionEntity.Kind.FIELD, pulse.kind);
        // Up to 10 ticks are allowed for the pulse to reach the enemy 160 px away. The final check
        // also accepts a defeat.
        for (int tick = 0; tick < 10 && enemy.shapeValue >= shape; tick++) {
            panel.advanceHeadlessAttempt();
        }
        assertTrue(enemy.shapeValue < shape || enemy.dead, "the pulse damaged the enemy");
    }

    /** Distributed Shape: a nearby destructible minion takes part of a hit on the player. */
    @Test
    void withDistributedShapeANearbyMinionTakesPartOfAHit() {
        GamePanel panel = startRun(785L);
        panel.gameWorld.enemies.clear();
        panel.movement.dashInvulnerabilityTimer = 0;
        panel.combatStats().passiveDistributedShape = true;
        // A destructible minion 40 px from the player with 100 shape, used as the body that shares
        // the incoming hit.
        SemanticActionEntity minion = testEntity(SemanticActionEntity.Kind.SUMMON, panel.playerX + 40, panel.playerY, 12,
                0.0);
        minion.semanticMinion = true;
        minion.destructibleSummon = true;
        minion.summonShape = minion.summonMaxShape = 100.0;
        panel.semantics.add(minion);
        double shape = panel.shapeResource;
        panel.takeEnemyDamage(20.0, "Impact", "Test bolt");
        assertTrue(minion.summonShape < 100.0, "the minion took a share");
        // The player's loss and the minion's loss together must equal the 20 damage. For example,
        // 15 taken by the player plus 5 by the minion, so the split neither loses nor adds damage.
        assertEquals(20.0, shape - panel.shapeResource + (100.0 - minion.summonShape), 1e-6);
    }

    /**
     * Failed Proof: after a critical hit, a different action hitting the same enemy repeats the
     * critical geometry there; the enemy's defeat forgets its proof.
     */
    @Test
    void failedProofRepeatsACriticalHitWhenADifferentActionHitsTheTarget() {
        GamePanel panel = startRun(786L);
        panel.setLocalAutopilot(false);
        Enemy enemy = enemyNearPlayer(panel, EnemyRole.BLOCKER, false);
        // One million shape keeps the enemy alive through both critical hitboxes, so the proof is
        // not cleared by a defeat before the test wants it.
        enemy.maxShape = enemy.shapeValue = 1e6;
        panel.colorResource = panel.maxColor();
        panel.combatStats().passiveFailedProof = true;
        // The action id matters here: PROOF_A and PROOF_B are distinct, which is what makes the
        // second hit count as a different action.
        SemanticActionEntity first = testEntity(SemanticActionEntity.Kind.HITBOX, "PROOF_A", enemy.x, enemy.y, 40, 0.0);
        first.critical = true;
        panel.semantics.add(first);
        panel.advanceHeadlessAttempt();
        assertEquals(1, panel.sharedKeystones.failedProofCount());
        SemanticActionEntity second = testEntity(SemanticActionEntity.Kind.HITBOX, "PROOF_B", enemy.x, enemy.y, 40, 0.0);
        second.critical = true;
        panel.semantics.add(second);
        panel.advanceHeadlessAttempt();
        // The repeat is the first hitbox's component id "test.hitbox" with ".failedProof" added.
        assertTrue(panel.semantics.activeEntities().stream()
                .anyMatch(entity -> "test.hitbox.failedProof".equals(entity.componentId)), "the proof repeated");
        assertEquals(1, panel.sharedKeystones.failedProofCount(), "the second critical left its own proof");
        // Ten times the current shape defeats the enemy, and the count is expected back at zero
        // straight away without a tick.
        panel.damageEnemy(enemy, enemy.shapeValue * 10, false, false);
        assertEquals(0, panel.sharedKeystones.failedProofCount());
    }

    /** Coring Principle: a piercing shot extracts reactor geometry and sets a copy down at its next hit. */
    @Test
    void aCoringShotCarriesReactorGeometryToItsNextHit() {
        GamePanel panel = startRun(787L);
        panel.setLocalAutopilot(false);
        Enemy enemy = enemyNearPlayer(panel, EnemyRole.BLOCKER, false);
        enemy.maxShape = enemy.shapeValue = 1e6;
        panel.combatStats().passiveCoringPrinciple = true;
        // A payload capacity of 1 lets the shot carry exactly one piece of extracted geometry.
        panel.combatStats().projectileGeometryPayloadCapacity = 1;
        SemanticActionEntity geometry = testEntity(SemanticActionEntity.Kind.SUMMON, panel.playerX + 80, panel.playerY,
                20, 0.0);
        geometry.geometryReactor = geometry.kineticBody = geometry.solidBody = true;
        // The shot starts 40 px out with speed 8 and one pierce. This lets it pass through the
        // radius-20 reactor at 80 px and hit again beyond it.
        SemanticActionEntity shot = testEntity(SemanticActionEntity.Kind.PROJECTILE, panel.playerX + 40, panel.playerY, 6,
                8.0);
        shot.pierceBudget = 1;
        panel.semantics.add(geometry);
        panel.semantics.add(shot);
        java.util.function.Predicate<SemanticActionEntity> deposit =
                entity -> "test.summon.geometryPayload".equals(entity.componentId);
        // Ticks until a "test.summon.geometryPayload" entity exists, at most 30 ticks.
        for (int tick = 0; tick < 30 && panel.semantics.activeEntities().stream().noneMatch(deposit); tick++) {
            panel.advanceHeadlessAttempt();
        }
        // The reactor started at radius 20, so extraction is expected to take exactly 2 from it.
        assertEquals(18, geometry.radius, "the extracted geometry shrank");
        assertTrue(panel.semantics.activeEntities().stream().anyMatch(deposit), "a copy was set down at the hit");
    }

    /** A knockback payload on reactive geometry pushes and spins it (SemanticKineticBodyCollisionService). */
    @Test
    void aKnockbackPayloadPushesAndSpinsReactiveGeometry() {
        GamePanel panel = startRun(788L);
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        SemanticActionEntity geometry = testEntity(SemanticActionEntity.Kind.SUMMON, panel.playerX + 120, panel.playerY,
                20, 0.0);
        geometry.geometryReactor = geometry.kineticBody = geometry.geometryMovesOnKnockback = true;
        geometry.kineticPushTransfer = 1.0;
        geometry.kineticMass = 1.0;
        geometry.kineticAngularResponse = 1.0;
        geometry.kineticMaxAngularSpeed = 0.5;
        // The shove's centre is 10 px left of and 12 px above the geometry's centre. It is
        // off-centre on both axes, which is why a spin is expected as well as the push.
        SemanticActionEntity shove = testEntity(SemanticActionEntity.Kind.HITBOX, geometry.x - 10, geometry.y - 12, 16,
                0.0);
        shove.knockbackStrength = 4.0;
        panel.semantics.add(geometry);
        panel.semantics.add(shove);
        panel.advanceHeadlessAttempt();
        assertTrue(geometry.kineticVelocityX > 0.0, "pushed along the payload's heading");
        assertTrue(geometry.kineticAngularVelocity != 0.0, "the off-centre hit spins it");
    }

    /**
     * A guard grant refreshes the keystones' defensive stacks (Guardian Barrier pulses), and the
     * keystone aura and the Mycelial Map nodes show in the world paint.
     */
    @Test
    void guardRefreshPulsesTheBarrierAndKeystoneEffectsArePainted() {
        GamePanel panel = startRun(789L);
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        panel.combatStats().squareGuardianBarrier = true;
        // A radius-60 field centred on the player that grants guard, so the player stands inside
        // it on the first tick.
        SemanticActionEntity ward = testEntity(SemanticActionEntity.Kind.FIELD, panel.playerX, panel.playerY, 60, 0.0);
        ward.grantsGuard = true;
        panel.semantics.add(ward);
        panel.advanceHeadlessAttempt();
        assertTrue(panel.defensiveStackCount() > 0);
        // The barrier's pulse is identified by its exact colour, (126, 232, 118).
        assertTrue(panel.combat.runtime.combatPulseEffects.stream()
                .anyMatch(pulse -> pulse.color.equals(new java.awt.Color(126, 232, 118))), "the barrier pulsed");

        // The player is drawn twice, with the barrier flag on and then off. Any pixel difference
        // shows that the drawing depends on the flag.
        java.awt.image.BufferedImage withAura = paint(g -> panel.drawPlayer(g, panel.cameraX, panel.cameraY));
        panel.combatStats().squareGuardianBarrier = false;
        java.awt.image.BufferedImage without = paint(g -> panel.drawPlayer(g, panel.cameraX, panel.cameraY));
        assertFalse(samePixels(withAura, without), "the barrier's plates orbit the player");

        panel.combatStats().circleMycelialMap = true;
        // Spending colour with the Mycelial Map flag on is expected to leave nodes. The world is
        // then painted with the nodes and again after clear() removes them.
        panel.starterKeystones.onColorSpent(panel, 10.0, 1.0, 0.0, 10.0);
        assertTrue(panel.starterKeystones.myceliumNodeCount() > 0);
        java.awt.image.BufferedImage withNodes = paint(g -> panel.drawWorld(g, panel.cameraX, panel.cameraY));
        panel.starterKeystones.clear();
        java.awt.image.BufferedImage bare = paint(g -> panel.drawWorld(g, panel.cameraX, panel.cameraY));
        assertFalse(samePixels(withNodes, bare), "the mycelium nodes are drawn on the floor");
    }

    /** Per tick the transient effect lists are held to their caps and the entity deltas reach the profiler. */
    @Test
    void visualEffectsAreTrimmedAndEntityDeltasAreCounted() {
        GamePanel panel = startRun(790L);
        panel.setLocalAutopilot(false);
        // 400 long-lived floating texts are added so the list must be over its configured cap
        // before the tick.
        for (int i = 0; i < 400; i++) {
            panel.combat.runtime.floatingTexts.add(new FloatingText(panel.playerX, panel.playerY, "x",
                    java.awt.Color.WHITE, 200, -0.1));
        }
        panel.semantics.add(testEntity(SemanticActionEntity.Kind.PROJECTILE, panel.playerX, panel.playerY, 6, 2.0));
        panel.advanceHeadlessAttempt();
        assertTrue(panel.combat.runtime.floatingTexts.size()
                <= RuntimeBalanceConfig.intValue("Effects", "FloatingText", "max"));
        // The profiler text must contain "semantic=" followed by three slash-separated counts, the
        // middle one at least 1. The assertion message is the text itself, so a failure shows what
        // was printed.
        assertTrue(panel.entityDeltaProfilerText().matches(".*semantic=\\d+/[1-9]\\d*/\\d+.*"),
                panel.entityDeltaProfilerText());
    }

    /** Two triangle warnings of one size and colour each point along their own angle. */
    @Test
    void triangleTelegraphsOfOneLookPointAlongTheirOwnAngles() {
        GamePanel panel = startRun(791L);
        java.util.List<BossTelegraph> telegraphs = panel.combat.runtime.bossTelegraphs;
        // Builds a red triangle warning at the player's position with a fixed size, varying only
        // the angle.
        java.util.function.DoubleFunction<BossTelegraph> triangle = angle -> new BossTelegraph(BossTelegraphType.TRIANGLE,
                panel.playerX, panel.playerY, angle, 60, 120, 0, 0, 1.0, java.awt.Color.RED);
        telegraphs.clear();
        telegraphs.add(triangle.apply(0.0));
        // A first frame at angle 0 is drawn and discarded, so the second draw, same size and
        // colour at angle π, comes right after one of identical look.
        paint(g -> panel.drawCombatTelegraphs(g, panel.cameraX, panel.cameraY));
        telegraphs.set(0, triangle.apply(Math.PI));
        java.awt.image.BufferedImage frame = paint(g -> panel.drawCombatTelegraphs(g, panel.cameraX, panel.cameraY));
        int x = (int) Math.round(panel.playerX - panel.cameraX);
        int y = (int) Math.round(panel.playerY - panel.cameraY);
        // Alpha is the top byte of the ARGB value. 40 px west of the point must be covered, and 40
        // px east must stay fully transparent.
        assertTrue(frame.getRGB(x - 40, y) >>> 24 > 0, "the west triangle is drawn west of its point");
        assertEquals(0, frame.getRGB(x + 40, y) >>> 24, "and not east of it");
    }

    private static java.awt.image.BufferedImage paint(java.util.function.Consumer<java.awt.Graphics2D> painter) {
        // A new TYPE_INT_ARGB image starts with every pixel zero, so any nonzero alpha read later
        // came from the painter.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1280, 720,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        painter.accept(g);
        g.dispose();
        return image;
    }

    /**
     * Compares the full ARGB pixel arrays. It reads each image with its own size, and both come
     * from paint at 1280×720.
     */
    private static boolean samePixels(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b) {
        return java.util.Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
                b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
    }

    /** Razor Wake: the dash carves a wake along its line that hurts an enemy standing in it. */
    @Test
    void aRazorWakeDashLeavesAWakeThatHurtsAnEnemyInIt() {
        GamePanel panel = dashRight(906L, 1, 0.0);
        // The enemy stands 65 px along the dash line from where the dash began. It is placed after
        // the dash, so it only meets what the dash left behind.
        Enemy enemy = enemyAt(panel, panel.movement.dashTraversalOriginX + 65, panel.movement.dashTraversalOriginY);
        double shape = enemy.shapeValue;
        for (int tick = 0; tick < 30 && enemy.shapeValue >= shape; tick++) {
            panel.stepFrame();
        }
        assertTrue(enemy.shapeValue < shape, "the wake hurt the enemy");
    }

    /** Phase Thread: the dash goes half again as far, untouched between enemies that slow a plain body. */
    @Test
    void aPhaseThreadDashGoesFartherAndThreadsBetweenEnemies() {
        // -1 skips the upgrade, giving a plain dash. Node 2 should make the dash 1.5 times as
        // long, to within 1 px.
        double plain = dashed(dashRight(905L, -1, 0.0));
        double phase = dashed(dashRight(905L, 2, 0.0));
        assertEquals(plain * 1.5, phase, 1.0, "farther");
        // Gap 8 places four enemy pairs above and below the line. The distance must match the
        // open-field phase dash.
        assertEquals(phase, dashed(dashRight(905L, 2, 8.0)), 1.0, "threaded between enemies 8 px off its slim body");
    }

    /**
     * At level 10 (the dev menu's level up) the Actions screen etches dash upgrade node {@code upgrade} (-1: none);
     * then, D held, the dash key dashes right, past pairs of enemies {@code gap} px off a half body when gap > 0.
     */
    private static GamePanel dashRight(long seed, int upgrade, double gap) {
        GamePanel panel = startRun(seed);
        panel.setLocalAutopilot(false);
        panel.gameWorld.enemies.clear();
        // The loop runs only when gap > 0. k/2 puts pairs at 45, 90, 135 and 180 px ahead of the
        // player. k%2*2-1 gives -1 for even k and +1 for odd k, so each pair straddles the line,
        // one enemy above and one below. Each is placed the enemy's collision radius plus gap away
        // from the line.
        for (int k = 0; gap > 0 && k < 8; k++) {
            Enemy enemy = enemyAt(panel, panel.playerX + 45 + 45 * (k / 2), panel.playerY);
            enemy.y += (k % 2 * 2 - 1) * (panel.collisionRadius(enemy) + gap);
        }
        // Levels up one step at a time until level 10 is reached.
        while (panel.level < 10) {
            panel.levelUp();
        }
        // Opens the screen bound at index 10, clicks the chosen node and then the upgrade button,
        // and closes with Escape, all before the dash is used.
        if (upgrade >= 0) {
            key(panel, panel.ui.keyBindings[10]);
            GamePanelBuildTest.click(panel, panel.dashUpgradeNodeBounds(upgrade));
            GamePanelBuildTest.click(panel, panel.dashUpgradeButtonBounds());
            key(panel, KeyEvent.VK_ESCAPE);
        }
        // D is held while the dash key is tapped and one frame runs, so the dash picks up the
        // rightward direction. D is released before the 20 frames that let the dash play out.
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, panel.ui.keyBindings[3], 'd'));
        key(panel, panel.ui.keyBindings[17]);
        panel.stepFrame();
        panel.handleKeyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, panel.ui.keyBindings[3], 'd'));
        for (int tick = 0; tick < 20; tick++) {
            panel.stepFrame();
        }
        return panel;
    }

    private static double dashed(GamePanel panel) {
        // Horizontal distance only, because every dash in these tests goes right.
        return panel.playerX - panel.movement.dashTraversalOriginX;
    }

    private static Enemy enemyAt(GamePanel panel, double x, double y) {
        // Unlike enemyNearPlayer, this helper does not clear the list, so repeated calls add
        // enemies alongside one another. It always uses a blocker with no guaranteed drop.
        Enemy enemy = panel.createEnemy(x, y, EnemyRole.BLOCKER, false, false, -1);
        enemy.spawnTimer = 0;
        panel.gameWorld.enemies.add(enemy);
        panel.markEnemiesDirty();
        return enemy;
    }

    private static void key(GamePanel panel, int code) {
        // A tap: a press immediately followed by a release of the same code, with no character
        // attached.
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
        panel.handleKeyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    static SemanticActionEntity testEntity(SemanticActionEntity.Kind kind, double x, double y, int radius,
            double speed) {
        // Uses the shared action id "TEST_ACTION". Only the Failed Proof test needs distinct ids
        // and calls the longer overload.
        return testEntity(kind, "TEST_ACTION", x, y, radius, speed);
    }

    private static SemanticActionEntity testEntity(SemanticActionEntity.Kind kind, String actionId, double x, double y,
            int radius, double speed) {
        // The component id is "test." plus the kind's lowercase name, for example "test.hitbox".
        // Locale.ROOT keeps that lowercasing the same under every default locale. The other
        // positional arguments are fixed for every test entity.
        return new SemanticActionEntity(kind, actionId, "test." + kind.name().toLowerCase(java.util.Locale.ROOT),
                "CIRCLE", "prismatic", "body", "prismaticShards", false, 0, 0, 0, x, y, 1.0, 0.0, radius, 40, 1.0,
                speed, 0, 0, 0.0, java.awt.Color.CYAN, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0, false, 0, 0,
                0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
    }
}
