/*
 * Drives headless GamePanel runs through whole frames to check how map objects answer the player:
 * reward caches, recipe prisms, shape fragments, tesserae, chromatic nodes, world geometry,
 * pressure relays and the portal drop. Each test starts its own run or map from a fixed seed and
 * puts objects or enemies straight into the panel's world lists. It then acts through the paths a
 * player uses, the interact key through pressInteract or a skill slot, and steps frames until the
 * effect shows. Each test closes its panel in a finally block, so a failed assertion still ends
 * the attempt.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Map objects a player uses with the interact key, through a headless GamePanel in a run. */
class GamePanelWorldObjectTest {
    /**
     * Runs once before any test in the class, so every panel built here reads the same fresh,
     * empty temporary directory as its install directory.
     */
    @BeforeAll
    static void isolateSaveData() throws Exception {
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-world-objects").toString());
    }

    /**
     * Every run started through this helper plays a square, and only the seed differs, so each
     * test has its own fixed run.
     */
    private static GamePanel startRun(long seed) {
        return GamePanelBuildTest.startRun(ShapeChoice.SQUARE, seed);
    }

    /** Presses and releases the interact key over two frames, as a player tapping E. */
    private static void pressInteract(GamePanel panel) {
        // Looks up whatever key is bound to the interact action, so the helper still works if the
        // binding differs from E.
        int code = panel.ui.keyBindings[dev.branolio.simulation.PlayerActionIndex.INTERACT];
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
        // One frame runs with the key down so the panel's update sees the press, and a second runs
        // after the release so the next call starts from a released key.
        panel.stepFrame();
        panel.handleKeyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
        panel.stepFrame();
    }

    /** A living blocker this far right of the player, in the world. */
    private static Enemy enemyAt(GamePanel panel, double dx, int packId) {
        // The enemy stands at the player's height, dx to the right. Callers pass -1 as packId when
        // no pack link matters.
        Enemy enemy = panel.createEnemy(panel.playerX + dx, panel.playerY, EnemyRole.BLOCKER, false, false, packId);
        // Clearing spawnTimer means the enemy starts without its spawn countdown.
        enemy.spawnTimer = 0;
        panel.gameWorld.enemies.add(enemy);
        // The list was changed outside the panel's own spawn path, so the panel is told that its
        // enemies changed.
        panel.markEnemiesDirty();
        return enemy;
    }

    /** Gear and map items on the floor or in the bags. */
    private static int rewardsHeld(GamePanel panel) {
        // Gear counts by entry but map items count by stack size. One reward therefore adds
        // exactly 1 whether it lands on the floor, in the bag, or on an existing map stack.
        return panel.gameWorld.gearDrops.size() + panel.inventory.inventory.size() + panel.gameWorld.mapDrops.size()
                + panel.inventory.mapInventory.stream().mapToInt(stack -> stack.count).sum();
    }

    @Test
    void interactOpensTheRewardCacheBesideThePlayerOnce() {
        // The cache stands 30 to the right of the player, which is close enough for one interact
        // press to reach it.
        GamePanel panel = startRun(31L);
        try {
            WorldRewardCache cache = new WorldRewardCache(panel.playerX + 30, panel.playerY, 5L,
                    WorldFloorSubstrate.Property.HARD, null);
            panel.combat.runtime.worldRewardCaches.add(cache);
            int before = rewardsHeld(panel);
            pressInteract(panel);
            assertTrue(cache.opened);
            // The reward may stay on the floor or go into a bag, and rewardsHeld counts both, so
            // the total rises by exactly one either way.
            assertEquals(before + 1, rewardsHeld(panel), "one gear piece or modifier");
            // A second press next to the same cache must leave the total at before + 1.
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
            // The prism stands 30 to the right. It is collected before the fragment is placed 30
            // to the left, so the second press can only reach the fragment.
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
            // Pack id 77 ties this guard to the tessera below. The guard stands 600 away, so the
            // tessera stays sealed because the pack lives, not because the guard is near.
            enemyAt(panel, 600, 77).tesseraGuard = true;
            MapTessera tessera = new MapTessera(panel.playerX + 30, panel.playerY, 77, TesseraBuffService.SPEED,
                    java.awt.Color.ORANGE, 9);
            panel.combat.runtime.mapTesserae.add(tessera);
            // The speed is read before any buff, as the baseline for the final check.
            double speed = panel.moveSpeedPerTick();
            pressInteract(panel);
            assertFalse(tessera.activated, "its guard pack still lives");
            // Removing every enemy removes the guard pack, so the next press finds the tessera
            // unguarded.
            panel.gameWorld.enemies.clear();
            panel.markEnemiesDirty();
            // The glass count is read just before activation. At least two more are expected
            // afterwards, not exactly two.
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
            // The node stands 40 to the right and is forced into SIPHONING with half its colour
            // stored. The reversal must raise the stored colour from 0.5.
            ChromaticNode node = new ChromaticNode(4242, 0, 1L, panel.playerX + 40, panel.playerY,
                    ChromaticNode.Channel.RED, false);
            node.state = ChromaticNode.State.SIPHONING;
            node.storedColor = 0.5;
            panel.gameWorld.chromaticNodes.add(node);
            // An enemy 700 away is tied to the node by its id, with no pack.
            enemyAt(panel, 700, -1).chromaticNodeId = node.id;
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
        // The kill counter is set by hand, so only the portal check in dropEnemyLoot is tested. At
        // kills - 1 no portal may drop; at exactly kills one must drop and portalDropped must be
        // set.
        GamePanel panel = startRun(35L);
        try {
            // This enemy stays alive in the world, 900 away, while loot is dropped for a second
            // enemy that is never added.
            Enemy other = panel.createEnemy(panel.playerX + 900, panel.playerY, EnemyRole.CHARGER, false, false, -1);
            panel.gameWorld.enemies.add(other);
            Enemy killed = panel.createEnemy(panel.playerX + 300, panel.playerY, EnemyRole.CHARGER, false, false, -1);
            // The threshold comes from the balance config, so the test follows any change to that
            // value.
            int kills = (int) RuntimeBalanceConfig.doubleValue("MapDrops", "PortalGuarantee", "defeatedKills");
            panel.portal.mapSession.defeatedEnemies = kills - 1;
            // dropEnemyLoot is called twice for the same enemy, and only the counter changes
            // between the calls.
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

    private static java.util.List<SemanticActionEntity> group(GamePanel panel, String runtimeGroup) {
        // Only entities with life above zero are kept, so entities that are still listed but spent
        // are left out.
        return panel.semantics.activeEntities().stream().filter(entity -> runtimeGroup.equals(entity.runtimeGroup)
                && entity.life > 0).toList();
    }

    /** A world geometry piece as the map places it (WorldGeometrySemanticFactory), at the given point. */
    private static SemanticActionEntity geometryAt(GamePanel panel, double x, double y) {
        // The same 42 goes to the obstacle and to integrityFor, so the piece's integrity matches
        // what WorldGeometryDoodadService gives that value on an INERT floor.
        SemanticActionEntity geometry = WorldGeometrySemanticFactory.create(new RuinObstacle(x, y, 42, 1, 0.0, 0,
                java.awt.Color.GRAY, true, WorldFloorSubstrate.Property.INERT,
                WorldGeometryDoodadService.integrityFor(42, WorldFloorSubstrate.Property.INERT)));
        panel.semantics.add(geometry);
        return geometry;
    }

    @Test
    void aPrismGalleryMapHoldsTheGeometryAndWallsItsRoomCompositionPlans() {
        // The plan is built again from the same layout, detail scale and map seed the panel used.
        // Its walls must be blocked tiles, and its geometry must match the pieces placed.
        GamePanel panel = GamePanelWorldTest.mapAt(2, 63352L);
        try {
            WorldRoomCompositionService.Plan plan = WorldRoomCompositionService.plan(panel.currentLayout,
                    GamePanel.MAP_DETAIL_SCALE, panel.campaign.mapSeed);
            assertFalse(plan.geometry().isEmpty());
            for (WorldRoomCompositionService.WallPlacement wall : plan.walls()) {
                assertTrue(panel.isBlockedTile(wall.col(), wall.row()), "planned wall " + wall);
            }
            // Pieces with a blank archetype id are plain composition geometry. Pieces with an
            // archetype id are the awakenable objects checked in the next test.
            java.util.List<SemanticActionEntity> pieces = group(panel, "worldGeometry").stream()
                    .filter(piece -> piece.worldObjectArchetypeId.isBlank()).toList();
            assertFalse(pieces.isEmpty());
            for (SemanticActionEntity piece : pieces) {
                assertTrue(piece.solidBody && piece.kineticBody && piece.destructibleSummon && piece.persistentDuration);
                // The doubles are compared exactly, so each piece must sit exactly at tileCenterX
                // and tileCenterY of a planned cell.
                assertTrue(plan.geometry().stream().anyMatch(placement -> panel.tileCenterX(placement.col()) == piece.x
                        && panel.tileCenterY(placement.row()) == piece.y), "a planned place");
            }
            // The map must hold exactly one live worldMechanism entity.
            assertEquals(1, group(panel, "worldMechanism").size(), "one pressure relay");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aStandardBiomeMapHoldsItsSignatureFormationOfAwakenableWorldObjects() {
        GamePanel panel = GamePanelWorldTest.mapAt(2, 5L);
        try {
            MapBiome biome = panel.currentBiome();
            // The seed must give a standard biome, because the formation check below only applies
            // to those biomes.
            assertTrue(biome != MapBiome.PRISM_GALLERY && biome != MapBiome.ECHO_NEXUS, "a standard biome: " + biome);
            java.util.List<SemanticActionEntity> pieces = group(panel, "worldGeometry").stream()
                    .filter(piece -> !piece.worldObjectArchetypeId.isBlank()).toList();
            assertTrue(pieces.size() >= 3, "a formation of pieces: " + pieces.size());
            for (SemanticActionEntity piece : pieces) {
                assertTrue(piece.awakenableWorldObject && piece.solidBody && piece.persistentDuration);
                WorldObjectArchetypeCatalog.Archetype archetype = WorldObjectArchetypeCatalog.byId(piece.worldObjectArchetypeId);
                // A piece's archetype may come from the biome or from the substrate the piece
                // stands on.
                assertTrue(archetype == WorldObjectArchetypeCatalog.forBiome(biome)
                        || archetype == WorldObjectArchetypeCatalog.forSubstrate(piece.worldSubstrate), archetype.id());
                // Pixel coordinates are divided by TILE_SIZE before room.contains. The start room
                // is excluded, so each piece must sit in some other room.
                assertTrue(panel.combat.runtime.currentRooms.stream().anyMatch(room -> !WorldMapGenerator.isStartRoom(room,
                        panel.mapCols(), panel.mapRows()) && room.contains(piece.x / GamePanel.TILE_SIZE,
                        piece.y / GamePanel.TILE_SIZE)), "inside a room away from the start");
            }
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void apexDartsBreakAWorldGeometryPieceWhichRewardsOnce() {
        GamePanel panel = GamePanelBuildTest.startRun(ShapeChoice.TRIANGLE, 37L);
        try {
            // The test depends on the triangle's first slot holding Apex Dart.
            assertEquals(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_APEX_DART, panel.skillSlots[0].actionId);
            SemanticActionEntity geometry = geometryAt(panel, panel.playerX + 70, panel.playerY);
            // Allows up to six volleys. Before each one, the piece is put back 70 to the right and
            // stopped, and the colour and cooldown are refilled, so every cast aims at the same
            // still target.
            for (int volley = 0; volley < 6 && !geometry.shattered; volley++) {
                geometry.x = panel.playerX + 70;
                geometry.y = panel.playerY;
                geometry.kineticVelocityX = geometry.kineticVelocityY = 0.0;
                panel.colorResource = panel.maxColor();
                panel.skillSlots[0].cooldownRemaining = 0;
                assertTrue(panel.activateSkillSlot(0, geometry.x, geometry.y, 1.0));
                // Each volley gets 30 frames so the darts can travel and hit before the next cast.
                for (int frame = 0; frame < 30; frame++) {
                    panel.stepFrame();
                }
            }
            assertTrue(geometry.shattered, "the shots broke the piece");
            assertTrue(geometry.worldGeometryBreakRewarded, "its break reward was granted");
            // Once broken, the piece must be gone from the active entities as well as marked
            // shattered and rewarded.
            assertFalse(panel.semantics.activeEntities().contains(geometry), "it left the world");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void anAutonomyDartAwakensTheWorldObjectItStrikesWhichPulsesAndFiresAtEnemiesUntilItGoesDormant() {
        GamePanel panel = GamePanelBuildTest.startRun(ShapeChoice.TRIANGLE, 42L);
        try {
            ActiveSkill skill = panel.activeSkills[0];
            // Finds the Autonomy modifier by name. If it is missing, the assertion message lists
            // the skill's modifiers.
            int autonomy = java.util.Arrays.asList(skill.modifiers).indexOf("Autonomy");
            assertTrue(autonomy >= 0, java.util.Arrays.toString(skill.modifiers));
            // Opens one socket, unlocks Autonomy and puts it in that socket. The version bump and
            // invalidateBuild make the panel take up the changed skill.
            skill.setOpenedGlyphSockets(1);
            skill.unlockedModifiers[autonomy] = true;
            skill.assignModifierToSocket(autonomy, 0);
            skill.bumpMetadataVersion();
            panel.invalidateBuild();
            // Unlike geometryAt, this piece carries the ECHO_BELL archetype id, which is the kind
            // of object the Autonomy dart is meant to awaken.
            SemanticActionEntity bell = WorldGeometrySemanticFactory.create(new RuinObstacle(panel.playerX + 70,
                    panel.playerY, 46, 1, 0.0, 1, java.awt.Color.GRAY, true, WorldFloorSubstrate.Property.INERT, 60,
                    "ECHO_BELL"));
            panel.semantics.add(bell);
            panel.colorResource = panel.maxColor();
            panel.skillSlots[0].cooldownRemaining = 0;
            assertTrue(panel.activateSkillSlot(0, bell.x, bell.y, 1.0));
            for (int frame = 0; frame < 30 && !bell.worldObjectAwakened; frame++) {
                panel.stepFrame();
            }
            assertTrue(bell.worldObjectAwakened && bell.semanticMinion, "the dart awakened the bell");
            // The enemy stands 160 to the right, stunned for 2000 and with 1e6 shape, so it stays
            // in place and survives the 240 frames.
            Enemy enemy = enemyAt(panel, 160, -1);
            enemy.stunTimer = 2000;
            enemy.maxShape = enemy.shapeValue = 1e6;
            boolean volley = false;
            for (int frame = 0; frame < 240; frame++) {
                panel.stepFrame();
                // The flag is ORed across frames, because a volley entity only needs to be seen in
                // any one frame.
                volley |= panel.semantics.activeEntities().stream().anyMatch(entity -> entity.componentId.endsWith("_volley"));
            }
            assertTrue(enemy.shapeValue < 1e6, "its pulses and shots hurt the enemy");
            assertTrue(volley, "it fired its echo volley");
            // Allows up to 1200 more frames for the awakening to run out.
            for (int frame = 0; frame < 1200 && bell.worldObjectAwakened; frame++) {
                panel.stepFrame();
            }
            assertFalse(bell.worldObjectAwakened || bell.semanticMinion, "its time ran out and it went dormant");
            // After going dormant, the bell must still have dormancy time left to count down.
            assertTrue(bell.worldObjectDormancyRemaining > 0);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void interactShovesGeometryOntoAPressureRelayWhichLaunchesIt() {
        GamePanel panel = startRun(38L);
        try {
            double y = panel.playerY;
            // The piece starts 40 to the right of the player and the relay 100 to the right, both
            // on the same row.
            SemanticActionEntity geometry = geometryAt(panel, panel.playerX + 40, y);
            SemanticActionEntity relay = WorldPressureRelayFactory.create(new WorldPressureRelayFactory.Spawn(
                    panel.playerX + 100, y, 2.0, 1.0, 0.0, java.awt.Color.CYAN, null));
            panel.semantics.add(relay);
            double launched = 0.0;
            // Before each press, the player is put 40 to the left of the piece wherever it has
            // moved. The loop stops once the relay's cooldown shows that it fired, after at most
            // 30 presses.
            for (int press = 0; press < 30 && relay.kineticPressureCooldown == 0; press++) {
                panel.playerX = geometry.x - 40;
                panel.playerY = y;
                pressInteract(panel);
                launched = Math.max(launched, geometry.kineticVelocityX);
            }
            assertTrue(relay.kineticPressureCooldown > 0, "the relay released under the shoved piece");
            // Three more frames catch a launch that only appears after the relay fires.
            for (int frame = 0; frame < 3; frame++) {
                panel.stepFrame();
                launched = Math.max(launched, geometry.kineticVelocityX);
            }
            // The top speed must beat the plain interact force, so the extra speed came from the
            // relay.
            assertTrue(launched > SemanticKineticBodyCollisionService.interactionForce(), "the relay launched it onward");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aShovedPieceHurtsTheEnemyItStrikes() {
        GamePanel panel = startRun(39L);
        try {
            // The piece is 40 to the right and the enemy 82 to the right, on the same row, so one
            // shove sends the piece into it. The stun keeps the enemy in that path.
            SemanticActionEntity geometry = geometryAt(panel, panel.playerX + 40, panel.playerY);
            Enemy enemy = enemyAt(panel, 82, -1);
            enemy.stunTimer = 600;
            double shape = enemy.shapeValue;
            pressInteract(panel);
            for (int frame = 0; frame < 10; frame++) {
                panel.stepFrame();
            }
            assertTrue(enemy.shapeValue < shape, "the shoved piece struck the enemy");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void anEnemyOfRuinRaisesAHostileRuinThatFadesAfterItsLifetime() {
        GamePanel panel = startRun(40L);
        try {
            Enemy enemy = enemyAt(panel, 260, -1);
            enemy.addModifier(EnemyModifierId.RUIN);
            SemanticActionEntity ruin = null;
            // Scans up to 60 frames for the first hostile worldGeometry entity, which is the ruin
            // the RUIN enemy raises.
            for (int frame = 0; frame < 60 && ruin == null; frame++) {
                panel.stepFrame();
                ruin = panel.semantics.activeEntities().stream().filter(entity -> entity.hostileToPlayer
                        && "worldGeometry".equals(entity.runtimeGroup)).findFirst().orElse(null);
            }
            assertTrue(ruin != null, "the enemy raised a ruin");
            // Up to 60 frames may pass after the ruin is raised, so the cooldown may have ticked
            // down by at most 60 from its minimum.
            assertTrue(enemy.ruinCooldown >= EnemyRuinGeometryCadence.minimumCooldown(false) - 60);
            // The ruin must last no longer than its lifetime and must not be persistent, so it
            // fades.
            assertTrue(ruin.life <= EnemyRuinGeometryCadence.lifetime(false) && !ruin.persistentDuration, "it fades");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void theWardingTesseraTakesItsShareOffAHitAndTesseraBuffsRunOut() {
        GamePanel panel = startRun(41L);
        try {
            // The first hit lands with no ward, and the shape lost becomes the plain damage.
            panel.shapeResource = panel.maxShape();
            panel.takeEnemyDamage(40.0, "Damage", "test");
            double plain = panel.maxShape() - panel.shapeResource;
            panel.shapeResource = panel.maxShape();
            // A timer of 2 means two ticks bring it to zero. The hit must then be cut by
            // WARD_REDUCTION; for example, a plain loss of 40 with a reduction of 0.25 would leave
            // 30.
            panel.condition.tesseraBuffTimers[TesseraBuffService.WARD] = 2;
            panel.takeEnemyDamage(40.0, "Damage", "test");
            assertEquals(plain * (1.0 - TesseraBuffService.WARD_REDUCTION), panel.maxShape() - panel.shapeResource, 1e-6);
            // The two ticks use up the 2 set above.
            panel.condition.tickTimers();
            panel.condition.tickTimers();
            assertFalse(TesseraBuffService.has(panel.condition.tesseraBuffTimers, TesseraBuffService.WARD), "it ran out");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }
}
