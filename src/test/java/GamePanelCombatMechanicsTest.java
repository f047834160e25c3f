/*
 * Starts headless GamePanel runs to check the combat mechanics of skills, glyphs, dash upgrades
 * and passives, and calls several rule services directly: turret targeting, guardian reduction,
 * echo policy, heavy-hit feedback, collision geometry and recipe validation. A run comes from
 * startRun, glyphs are etched with etch, and cast fires a slot and returns the entities carrying
 * that action's id. Tests then step frames and read fields on entities, enemies and the panel. The
 * BeforeAll hook points shape.install.dir at a temporary folder once for the whole class.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Turrets, minions, statuses and fields that skills, glyphs and passives set up, through a headless GamePanel. */
class GamePanelCombatMechanicsTest {

    /**
     * Runs once before any test in the class and is not undone afterwards.
     */
    @BeforeAll
    static void isolateSaveData() throws Exception {
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-mechanics").toString());
    }

    private static GamePanel startRun(ShapeChoice shape, long seed) {
        return startRun(shape, seed, 1);
    }

    /** A new run of the shape started as the menu does, at the depth, with no enemies about and every action unlocked. */
    private static GamePanel startRun(ShapeChoice shape, long seed, int depth) {
        // The menu-style start comes from GamePanelBuildTest. For a deeper run the depth is
        // generated again and its enemies are removed; level 50 with invalidateBuild makes the
        // build be worked out again at that level.
        GamePanel panel = GamePanelBuildTest.startRun(shape, seed);
        if (depth > 1) {
            panel.generateDepth(depth);
            panel.gameWorld.enemies.clear();
            panel.markEnemiesDirty();
        }
        panel.setLocalAutopilot(false);
        panel.level = 50;
        panel.invalidateBuild();
        return panel;
    }

    /**
     * Unlike enemy(x), this builds the enemy through the panel as a BLOCKER and adds it to the
     * world; 1e6 shape keeps it alive so that damage shows as a drop.
     */
    private static Enemy enemyAt(GamePanel panel, double x, double y) {
        Enemy enemy = panel.createEnemy(x, y, EnemyRole.BLOCKER, false, false, -1);
        enemy.spawnTimer = 0;
        enemy.maxShape = enemy.shapeValue = 1e6;
        panel.gameWorld.enemies.add(enemy);
        panel.markEnemiesDirty();
        return enemy;
    }

    /**
     * Builds an enemy at y = 0 without adding it to any panel, for the tests that call services
     * directly.
     */
    private static Enemy enemy(double x) {
        return new Enemy(x, 0, 30, 1, 100, 1, 1, 1, ShapeChoice.SQUARE, Affinity.values()[0], false, 0.0);
    }

    /**
     * Pending entities are included because an entity created during a step may not have moved
     * into the active list yet.
     */
    private static Stream<SemanticActionEntity> entities(GamePanel panel) {
        return Stream.concat(panel.semantics.activeEntities().stream(), panel.semantics.pendingEntities().stream());
    }

    /**
     * Etches the named glyphs of the slot's action as the Actions screen does, a level's point opening each further
     * socket; each glyph stays in its socket through the etches after it.
     */
    private static void etch(GamePanel panel, int slot, String... glyphs) {
        // The first glyph is bought with no extra level. Each later glyph first gets a level-up
        // and a newly opened socket, so etch(panel, 4, "Relay", "Resin") levels up once and
        // expects Relay in socket 0 and Resin in socket 1.
        ActiveSkill skill = panel.activeSkills[slot];
        for (int socket = 0; socket < glyphs.length; socket++) {
            if (socket > 0) {
                panel.levelUp();
                panel.openActiveGlyphSocket(slot);
            }
            panel.buyActiveModifier(slot, Arrays.asList(skill.modifiers).indexOf(glyphs[socket]), -1);
        }
        // The second pass checks that later purchases did not move the earlier glyphs.
        for (int socket = 0; socket < glyphs.length; socket++) {
            assertEquals(socket, skill.socketForModifier(Arrays.asList(skill.modifiers).indexOf(glyphs[socket])),
                    glyphs[socket] + " etched");
        }
    }

    private static List<SemanticActionEntity> cast(GamePanel panel, int slot, double x, double y) {
        // Full colour and a zero cooldown make sure the cast is not refused for cost or wait; the
        // one frame stepped afterwards lets the created entities appear.
        panel.colorResource = panel.maxColor();
        panel.skillSlots[slot].cooldownRemaining = 0;
        assertTrue(panel.activateSkillSlot(slot, x, y, 1.0), "slot " + slot + " fired");
        panel.stepFrame();
        String actionId = panel.skillSlots[slot].actionId.name();
        return entities(panel).filter(entity -> actionId.equals(entity.actionId)).toList();
    }

    /** Rift Sentinel: the placed turret fires its needle payload at an enemy in range, which it hurts. */
    @Test
    void aRiftSentinelFiresNeedlesAtAnEnemyInRange() {
        GamePanel panel = startRun(ShapeChoice.TRIANGLE, 2101L);
        assertEquals(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_RIFT_SENTINEL, panel.skillSlots[2].actionId);
        double x = panel.playerX + 120;
        double y = panel.playerY;
        // The sentinel is the entity of the cast that has targetTurret set.
        SemanticActionEntity sentinel = cast(panel, 2, x, y).stream().filter(entity -> entity.targetTurret).findFirst()
                .orElseThrow();
        Enemy enemy = enemyAt(panel, sentinel.x + 200, sentinel.y);
        double shape = enemy.shapeValue;
        boolean needle = false;
        // Steps at most 120 frames and stops once the enemy loses shape. The needle is checked for
        // on every frame, since it may exist for only some of them.
        for (int tick = 0; tick < 120 && enemy.shapeValue >= shape; tick++) {
            panel.stepFrame();
            needle |= entities(panel).anyMatch(entity -> entity.kind == SemanticActionEntity.Kind.PROJECTILE
                    && "TRIANGLE_RIFT_SENTINEL".equals(entity.actionId));
        }
        assertTrue(needle, "the sentinel launched a needle");
        assertTrue(enemy.shapeValue < shape, "the needle hurt the enemy");
        assertEquals(1, sentinel.targetTurretCount, "the sentinel tracks its target");
    }

    /**
     * Void Constellation: three apices link into a triangle that cuts an enemy inside it; a fourth
     * cast retires the oldest, so the network never holds more than three.
     */
    @Test
    void voidConstellationApicesLinkAndCutAnEnemyInsideTheirTriangle() {
        GamePanel panel = startRun(ShapeChoice.TRIANGLE, 2102L);
        double cx = panel.playerX;
        double cy = panel.playerY;
        // Four casts are made at (-120,-80), (120,-80), (0,120) and (0,-200) from the player. The
        // fourth retires the first, leaving the last three as apices.
        cast(panel, 3, cx - 120, cy - 80);
        cast(panel, 3, cx + 120, cy - 80);
        cast(panel, 3, cx, cy + 120);
        cast(panel, 3, cx, cy - 200);
        panel.stepFrame();
        List<SemanticActionEntity> apices = entities(panel)
                .filter(entity -> entity.targetTurret && entity.life > 0).toList();
        assertEquals(3, apices.size(), "the network keeps its three newest apices");
        // The enemy is placed 40 px above the player, on the vertical line through the two newest
        // apices.
        Enemy enemy = enemyAt(panel, cx, cy - 40);
        double shape = enemy.shapeValue;
        for (int tick = 0; tick < 90 && enemy.shapeValue >= shape; tick++) {
            panel.stepFrame();
        }
        // Each of the three apices has to be linked to the other two.
        assertTrue(apices.stream().allMatch(apex -> apex.turretNetworkCount == 2), "each apex links to the other two");
        assertTrue(enemy.shapeValue < shape, "the linked field cut the enemy");
    }

    /** Patient Zero: the host hunts the nearest enemy and sets an infectious growth down on its cadence. */
    @Test
    void patientZeroHuntsAnEnemyAndLeavesGrowths() {
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 2103L);
        assertEquals(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_PATIENT_ZERO, panel.skillSlots[4].actionId);
        // The Patient Zero host is the entity of the cast that has mobilePayloadHost set.
        SemanticActionEntity host = cast(panel, 4, panel.playerX + 60, panel.playerY).stream()
                .filter(entity -> entity.mobilePayloadHost).findFirst().orElseThrow();
        Enemy enemy = enemyAt(panel, host.x + 150, host.y);
        double start = Math.hypot(enemy.x - host.x, enemy.y - host.y);
        // hostEmitEvery + 1 frames let at least one emission come due.
        for (int tick = 0; tick < host.hostEmitEvery + 1; tick++) {
            panel.stepFrame();
        }
        // Starting 150 px away, the host has to end more than 30 px closer.
        assertTrue(Math.hypot(enemy.x - host.x, enemy.y - host.y) < start - 30, "the host closed on the enemy");
        assertTrue(entities(panel).anyMatch(entity -> entity.componentId.endsWith(".growth")), "it left a growth");
    }

    /**
     * Relay glyph: a relay minion re-deposits its partner's surface between them once every 72 ticks. The two
     * minions' own resin spreads too, so the midpoint is wiped just before the relay's tick.
     */
    @Test
    void aRelayMinionDepositsItsPartnersSurfaceOnItsCadence() {
        // Depth 12 rather than 1, since some glyph rows open only deeper; Resin, for one, needs
        // depth 6.
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 2104L, 12);
        etch(panel, 4, "Relay", "Resin");
        etch(panel, 1, "Autonomy", "Resin");
        SemanticActionEntity first = cast(panel, 4, panel.playerX - 60, panel.playerY).get(0);
        SemanticActionEntity second = cast(panel, 1, panel.playerX + 60, panel.playerY).get(0);
        assertEquals(72, first.minionRelayEvery);
        // Both minions are stopped and placed 200 px apart on the player's row, so their midpoint
        // falls on the player's tile.
        first.hostMoveSpeed = second.hostMoveSpeed = 0.0;
        first.x = panel.playerX - 100;
        second.x = panel.playerX + 100;
        first.y = second.y = panel.playerY;
        int row = (int) Math.floor(panel.playerY / GamePanel.TILE_SIZE);
        int col = (int) Math.floor(panel.playerX / GamePanel.TILE_SIZE);
        // With a cadence of 72 the loop stops at timer 71. The midpoint tile is then wiped and one
        // frame stepped, so resin on that tile can come only from the relay's firing, after which
        // the timer is back at 0.
        while (first.minionRelayTimer < first.minionRelayEvery - 1) {
            panel.stepFrame();
        }
        panel.world.surfaces.clearRadius(row, col, 0);
        panel.stepFrame();
        assertEquals(0, first.minionRelayTimer);
        assertTrue(panel.world.surfaces.has(row, col, WorldSurfaceRuntime.Kind.RESIN), "the midpoint took resin");
    }

    /** Autonomy: its caster keeps at most three autonomous fields; a fourth cast retires the oldest. */
    @Test
    void aFourthAutonomousFieldRetiresTheOldest() {
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 2108L, 12);
        etch(panel, 1, "Autonomy");
        SemanticActionEntity oldest = cast(panel, 1, panel.playerX + 60, panel.playerY).get(0);
        // Autonomy turns the cast into a minion capped at three.
        assertTrue(oldest.semanticMinion && oldest.minionCap == 3, "Autonomy made a capped minion");
        // Three more casts, at y offsets 0, 40 and 80 px, bring the total to four.
        for (int i = 0; i < 3; i++) {
            cast(panel, 1, panel.playerX + 60, panel.playerY + 40 * i);
        }
        assertTrue(oldest.life <= 0, "the oldest was retired");
        // Exactly three live minions remain across the active and pending lists.
        assertEquals(3, entities(panel).filter(entity -> entity.semanticMinion && entity.life > 0).count());
    }

    /** Patient Zero adapts to the status of the field whose payload its growth inherits, once per status. */
    @Test
    void patientZeroAdaptsToTheViralFieldItGrowsFrom() {
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 2109L);
        SemanticActionEntity gyre = cast(panel, 1, panel.playerX + 60, panel.playerY).get(0);
        assertTrue(gyre.appliesViral);
        SemanticActionEntity host = cast(panel, 4, panel.playerX + 60, panel.playerY).stream()
                .filter(entity -> entity.mobilePayloadHost).findFirst().orElseThrow();
        // The duration is read before any frame runs; after one emission cycle it must have grown
        // by exactly 12, showing Viral was learned once.
        int emitDuration = host.hostEmitDuration;
        for (int tick = 0; tick < host.hostEmitEvery + 1; tick++) {
            panel.stepFrame();
        }
        // Only the VIRAL bit of the mask is compared, so other adaptations do not affect the
        // check.
        assertEquals(SemanticEntityAdaptationService.VIRAL, host.adaptationMask & SemanticEntityAdaptationService.VIRAL);
        assertEquals(emitDuration + 12, host.hostEmitDuration, "it learned Viral once");
        assertTrue(host.adaptationSaturation > 0);
    }

    /** Custodian glyph: a warding minion takes a hostile shot on its own shape before it reaches the player. */
    @Test
    void aCustodianMinionInterceptsAHostileShot() {
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 2105L, 12);
        etch(panel, 4, "Custodian");
        SemanticActionEntity host = cast(panel, 4, panel.playerX + 60, panel.playerY).get(0);
        host.hostMoveSpeed = 0.0;
        double shape = host.summonShape;
        // A hostile shot starts 40 px to the host's right; its 10.0 argument is the same 10.0 that
        // the expected cost below is built from.
        SemanticActionEntity shot = new SemanticActionEntity(SemanticActionEntity.Kind.PROJECTILE, "E", "e.shot",
                "CIRCLE", "prismatic", "body", "prismaticShards", false, 0, 0, 0, host.x + 40, host.y, -1.0, 0.0, 6,
                60, 10.0, 2.0, 0, 0, 0.0, java.awt.Color.RED, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0, false, 0,
                0, 0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
        shot.hostileToPlayer = true;
        panel.semantics.add(shot);
        panel.stepFrame();
        assertTrue(shot.life <= 0, "the shot was stopped");
        // The custodian pays 10 × 0.42 = 4.2 shape for the intercepted shot.
        assertEquals(shape - 10.0 * 0.42, host.summonShape, 1e-6, "the custodian paid for it");
    }

    /**
     * Contagion Bloom: its pulse detonates the Viral stacks on an enemy for extra damage and colour
     * without spending them, and the bloom takes on the Mark it finds there and grows.
     */
    @Test
    void contagionBloomDetonatesViralStacksAndAssimilatesAMark() {
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 2106L);
        assertEquals(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_CONTAGION_BLOOM, panel.skillSlots[2].actionId);
        Enemy enemy = enemyAt(panel, panel.playerX + 150, panel.playerY);
        panel.enemyStatus.applyViralInfection(enemy, 1.0, 6, 12, 600);
        panel.enemyStatus.applyMark(enemy, 600);
        // The stack count is taken before the bloom, so the later checks compare against it.
        int stacks = enemy.viralStatus.stacks;
        SemanticActionEntity bloom = cast(panel, 2, enemy.x, enemy.y).get(0);
        int radius = bloom.radius;
        // Steps until the bloom's tick timer reaches zero so that the very next frame holds the
        // pulse; colour is then zeroed to measure only what that pulse restores.
        while (bloom.tickTimer > 0) {
            panel.stepFrame();
        }
        panel.colorResource = 0.0;
        double shape = enemy.shapeValue;
        panel.stepFrame();
        assertTrue(shape - enemy.shapeValue > bloom.damage, "the stacks added to the pulse");
        assertTrue(enemy.viralStatus.stacks >= stacks, "the bloom feeds on the stacks without consuming them");
        // At least 0.5 colour per stack: four stacks, for example, must restore at least 2.0.
        assertTrue(panel.colorResource >= stacks * 0.5 - 1e-6, "each stack restored colour");
        assertTrue(bloom.appliesMark, "the bloom took on the Mark");
        // Taking on the Mark has to grow the radius by at least 16.
        assertTrue(bloom.radius >= radius + 16, "and grew by it");
    }

    /** Resin glyph: two solid sentinels standing close on resin bond and move together. */
    @Test
    void twoSentinelsOnResinBond() {
        GamePanel panel = startRun(ShapeChoice.TRIANGLE, 2107L, 6);
        etch(panel, 2, "Resin");
        SemanticActionEntity first = cast(panel, 2, panel.playerX + 100, panel.playerY).get(0);
        panel.skillSlots[2].cooldownRemaining = 0;
        // The partner is the second cast's entity that differs from the first sentinel and has
        // kineticBody set.
        SemanticActionEntity second = cast(panel, 2, panel.playerX + 150, panel.playerY).stream()
                .filter(entity -> entity != first && entity.kineticBody).findFirst().orElseThrow();
        int row = (int) Math.floor(first.y / GamePanel.TILE_SIZE);
        // Lays resin on the first sentinel's row, from one column left of the first sentinel to
        // one column right of the second.
        for (int col = (int) Math.floor(first.x / GamePanel.TILE_SIZE) - 1; col <= second.x / GamePanel.TILE_SIZE + 1;
                col++) {
            panel.world.surfaces.deposit(new WorldSurfaceRuntime.Deposit(WorldSurfaceRuntime.Kind.RESIN, row, col, 90,
                    600, 0, java.awt.Color.ORANGE, ShapeChoice.TRIANGLE, false));
        }
        // With both sentinels on the same row and the first moving at 3.0, one frame must bond
        // them and start pulling the second along.
        second.y = first.y;
        first.kineticVelocityX = 3.0;
        panel.stepFrame();
        assertTrue(first.kineticResinBondTimer > 0 && second.kineticResinBondTimer > 0, "the pair bonded");
        assertTrue(second.kineticVelocityX > 0.0, "the partner is drawn along");
    }

    /** Resin's row opens it at depth 6: the etch refuses it at depth 5 and takes it at 6. */
    @Test
    void aDepthGatedGlyphIsEtchedFromItsRowsDepth() {
        GamePanel panel = startRun(ShapeChoice.TRIANGLE, 2116L, 5);
        // At depth 5 the purchase is refused and no socket holds Resin; once depth 6 is generated,
        // the same purchase lands in socket 0.
        int resin = Arrays.asList(panel.activeSkills[2].modifiers).indexOf("Resin");
        panel.buyActiveModifier(2, resin, -1);
        assertEquals(-1, panel.activeSkills[2].socketForModifier(resin), "refused at depth 5");
        panel.generateDepth(6);
        panel.buyActiveModifier(2, resin, -1);
        assertEquals(0, panel.activeSkills[2].socketForModifier(resin), "etched at depth 6");
    }

    /** The guardian reduction rules: once per boss, 20% at most, never below 1 Shape. */
    @Test
    void conservationReducesAGuardianOnceAndNeverBelowOneShape() {
        ConservationGuardianRuntimeService service = new ConservationGuardianRuntimeService();
        Boss boss = new Boss(BossKind.PRISM_WARDEN, "Warden", 0, 0, 80, 500.0, 10.0, java.awt.Color.WHITE);
        RecursionConservationService.Influence strong = new RecursionConservationService.Influence(
                RecursionConservationService.Summary.EMPTY, 0, 35);
        // The 20% limit applied to the 500.0 given to the constructor allows at most 100.0, so the
        // strong influence is clamped there. A second apply on the same boss removes nothing and
        // reports that it was not applied.
        assertEquals(100.0, service.apply(boss, strong).shapeRemoved(), 1e-9, "clamped to 20%");
        assertFalse(service.apply(boss, strong).applied(), "applied once");
        Boss weak = new Boss(BossKind.PRISM_WARDEN, "Warden", 0, 0, 80, 500.0, 10.0, java.awt.Color.WHITE);
        weak.shapeValue = 20.0;
        // At 20.0 shape the 1-shape floor allows only 19.0 to be removed, leaving 1.0.
        assertEquals(19.0, service.apply(weak, strong).shapeRemoved(), 1e-9);
        assertEquals(1.0, weak.shapeValue, 1e-9);
    }

    /** Efficiency and Cooldown glyphs: the etched action costs less colour and comes back sooner when cast. */
    @Test
    void efficiencyAndCooldownGlyphsChangeWhatACastCosts() {
        GamePanel panel = startRun(ShapeChoice.TRIANGLE, 2108L);
        // The cost and the cooldown of a cast with no glyphs are recorded first to serve as the
        // baseline.
        double cost = panel.skillColorCost(2);
        cast(panel, 2, panel.playerX + 100, panel.playerY);
        int cooldown = panel.skillSlots[2].cooldownRemaining;
        etch(panel, 2, "Efficiency", "Cooldown");
        assertTrue(panel.skillColorCost(2) < cost, "Efficiency lowers the cost");
        panel.colorResource = panel.maxColor();
        panel.skillSlots[2].cooldownRemaining = 0;
        double before = panel.colorResource;
        assertTrue(panel.activateSkillSlot(2, panel.playerX + 100, panel.playerY, 1.0));
        // The colour actually spent has to match the lowered cost, within 1e-6.
        assertEquals(panel.skillColorCost(2), before - panel.colorResource, 1e-6, "the cast paid the lower cost");
        assertTrue(panel.skillSlots[2].cooldownRemaining < cooldown, "Cooldown shortens the wait");
    }

    /** The echo rules: one veto stops it, a surface is needed, the chances add and cap at 1. */
    @Test
    void echoNeedsASurfaceAndHonoursAVeto() {
        ActionRuntimeCommand field = command(ActionRuntimeCommand.Type.CREATE_FIELD, java.util.Map.of("echoChance", "0.1"));
        ActionRuntimeCommand state = command(ActionRuntimeCommand.Type.APPLY_STATE, java.util.Map.of());
        ActionRuntimeCommand veto = command(ActionRuntimeCommand.Type.CREATE_HITBOX, java.util.Map.of("echoable", "false"));
        // The chances add: a field's 0.1 plus a base of 0.25 gives 0.35. A state command alone has
        // no surface, and a single echoable=false command vetoes the echo.
        assertEquals(0.35, SemanticActionRuntimePolicy.combinedEchoChance(List.of(field), 0.25), 1e-9);
        assertEquals(0.0, SemanticActionRuntimePolicy.combinedEchoChance(List.of(state), 0.5), "no surface to echo");
        assertEquals(0.0, SemanticActionRuntimePolicy.combinedEchoChance(List.of(field, veto), 0.5), "vetoed");
        // Read as base chance then roll: even a base of 5.0, capped at 1, fails on a roll of 1; a
        // base of 0 plus the field's 0.1 echoes on a roll of 0.05.
        assertFalse(SemanticActionRuntimePolicy.shouldEcho(List.of(field), 5.0, 1.0), "a roll of 1 never echoes");
        assertTrue(SemanticActionRuntimePolicy.shouldEcho(List.of(field), 0.0, 0.05));
    }

    /** A hit on the player bursts on it (PlayerImpactFeedback); only a fifth of the Shape, once per 45 frames, is heavy. */
    @Test
    void aHitBurstsOnThePlayerAndOnlyABigOneIsHeavy() {
        GamePanel panel = startRun(ShapeChoice.SQUARE, 2109L);
        // Dash invulnerability is cleared so that the test hit lands.
        panel.movement.dashInvulnerabilityTimer = 0;
        panel.takeEnemyDamage(5.0, "Impact", "Test bolt");
        java.awt.image.BufferedImage canvas = new java.awt.image.BufferedImage(64, 64,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = canvas.createGraphics();
        // One burst is drawn on the player.
        assertEquals(1, panel.playerImpacts.draw(g, panel.playerX, panel.playerY, panel.gameTick, false));
        g.dispose();
        HeavyHitFeedback heavy = new HeavyHitFeedback();
        // Arguments are read as damage, maximum and tick: 19 of 100 is below a fifth and 20 is
        // exactly a fifth. Tick 44 falls inside the 45-frame cooldown that began at 0, tick 45
        // passes, and a tick earlier than the last accepted one counts as a clock reset.
        assertFalse(heavy.accept(19.0, 100.0, 0), "below a fifth");
        assertTrue(heavy.accept(20.0, 100.0, 0));
        assertFalse(heavy.accept(50.0, 100.0, 44), "inside the cooldown");
        assertTrue(heavy.accept(50.0, 100.0, 45));
        assertTrue(heavy.accept(50.0, 100.0, 3), "a clock reset is accepted");
    }

    /** Control knockback of the build makes a cast's hits push: at least 2.8 per 0.18 of bonus. */
    @Test
    void knockbackBonusesAmplifyACastsPush() {
        GamePanel panel = startRun(ShapeChoice.SQUARE, 2110L);
        // A bonus of 0.36 is two steps of 0.18, so each non-projectile hit has to push with at
        // least 2 × 2.8 = 5.6.
        panel.combatStats().hitKnockbackBonus = 0.36;
        List<SemanticActionEntity> hits = cast(panel, 0, panel.playerX + 80, panel.playerY);
        assertTrue(hits.stream().filter(entity -> entity.kind != SemanticActionEntity.Kind.PROJECTILE)
                .allMatch(entity -> entity.knockbackStrength >= 5.6), "every hit pushes");
    }

    /** Recipe rows naming a material, visual or shape outside the schema are refused; the built-in rows pass. */
    @Test
    void recipeRowsAreCheckedAgainstTheSchemaVocabulary() {
        // The built-in rows give no errors. Column 6 of a cloned first row gets an unknown
        // material added, which produces exactly one error naming it; the clone keeps the edit off
        // the row returned by defaultRows.
        assertEquals(List.of(), ActionComponentBalanceConfig.validateRows(ActionComponentBalanceConfig.defaultRows()));
        String[] typo = ActionComponentBalanceConfig.defaultRows().get(0).clone();
        typo[6] = typo[6] + ";material=lavva";
        List<String> errors = ActionComponentBalanceConfig.validateRows(List.<String[]>of(typo));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("material=lavva"), errors.get(0));
    }

    /** Refraction Rail: a friendly shot crossing the rail hits harder, flies faster and pierces two more, once. */
    @Test
    void aShotCrossingARefractionRailIsTransformed() {
        GamePanel panel = startRun(ShapeChoice.TRIANGLE, 2111L);
        assertEquals(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_REFRACTION_RAIL, panel.skillSlots[4].actionId);
        // The rail is the entity of the cast that has modifiesFriendlyProjectiles set.
        SemanticActionEntity rail = cast(panel, 4, panel.playerX + 200, panel.playerY).stream()
                .filter(entity -> entity.modifiesFriendlyProjectiles).findFirst().orElseThrow();
        SemanticActionEntity shot = new SemanticActionEntity(SemanticActionEntity.Kind.PROJECTILE, "SHOT", "s.shot",
                "CIRCLE", "prismatic", "body", "prismaticShards", false, 0, 0, 0, rail.x, rail.y + 4, 0.0, 1.0, 6, 60,
                10.0, 1.0, 0, 0, 0.0, java.awt.Color.CYAN, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0, false, 0, 0,
                0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
        // The friendly shot starts 4 px off the rail; two frames let it cross. It must come out
        // with speed 1.4 (it went in at 1.0) and pierce 2, and the rail counts one modification.
        panel.semantics.add(shot);
        panel.stepFrame();
        panel.stepFrame();
        assertTrue(shot.projectileModifierApplied, "the shot crossed the rail");
        assertTrue(shot.damage > 10.0, "it hits harder");
        assertEquals(1.4, shot.speed, 1e-6);
        assertEquals(2, shot.pierceBudget);
        assertEquals(1, rail.projectileModifierAppliedCount);
    }

    /** Aegis Step: the first hit the dash prevents arms a pulse that, when the guard closes, hurts and pushes enemies. */
    @Test
    void anAegisStepDashTurnsAPreventedHitIntoAPulse() {
        GamePanel panel = startRun(ShapeChoice.SQUARE, 2112L);
        // Aegis Step is set directly on the movement state before dashing, so the 30 damage taken
        // during the dash has to leave shape unchanged.
        panel.movement.dashTier10Choice = DashUpgradeChoice.AEGIS_STEP;
        panel.dash();
        double shape = panel.shapeResource;
        panel.takeEnemyDamage(30.0, "Impact", "Test bolt");
        assertEquals(shape, panel.shapeResource, "the dash prevented the hit");
        assertTrue(panel.movement.dashAegisPulsePending, "and armed the pulse");
        Enemy enemy = enemyAt(panel, panel.playerX + 60, panel.playerY);
        double enemyShape = enemy.shapeValue;
        // Runs at most 40 frames. The enemy is pinned 60 px to the player's right before each
        // frame, so after the pulse fires it must end up farther than 60 px away.
        for (int tick = 0; tick < 40 && panel.movement.dashAegisPulsePending; tick++) {
            enemy.x = panel.playerX + 60;
            enemy.y = panel.playerY;
            panel.stepFrame();
        }
        assertFalse(panel.movement.dashAegisPulsePending);
        assertTrue(enemy.shapeValue < enemyShape, "the pulse hurt the enemy");
        assertTrue(Math.hypot(enemy.x - panel.playerX, enemy.y - panel.playerY) > 60, "and pushed it away");
    }

    /** Echo Reversal: dashing again while the echo lasts snaps the player back to it and bursts it. */
    @Test
    void anEchoReversalDashSnapsBackAndDetonates() {
        GamePanel panel = startRun(ShapeChoice.SQUARE, 2113L);
        panel.movement.dashTier10Choice = DashUpgradeChoice.ECHO_REVERSAL;
        double x = panel.playerX;
        double y = panel.playerY;
        panel.dash();
        // Fifteen frames let the first dash carry the player away; the second dash must then
        // return the player exactly to the start, burst the enemy 30 px from there, and clear the
        // echo.
        for (int tick = 0; tick < 15; tick++) {
            panel.stepFrame();
        }
        assertTrue(Math.hypot(panel.playerX - x, panel.playerY - y) > 20, "the dash moved the player");
        Enemy enemy = enemyAt(panel, x + 30, y);
        double enemyShape = enemy.shapeValue;
        panel.dash();
        assertEquals(x, panel.playerX, 1e-9, "snapped back to the echo");
        assertEquals(y, panel.playerY, 1e-9);
        assertTrue(enemy.shapeValue < enemyShape, "the echo burst");
        assertEquals(null, panel.movement.dashEcho);
    }

    /** Host Ecology: on a hard floor a warding minion pays only 72% for the shot it takes. */
    @Test
    void hostEcologyHardensAMinionOnAHardFloor() {
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 2114L, 12);
        etch(panel, 4, "Custodian");
        SemanticActionEntity host = cast(panel, 4, panel.playerX + 60, panel.playerY).get(0);
        host.hostMoveSpeed = 0.0;
        // Host Ecology is switched on directly in the combat stats.
        panel.combatStats().passiveHostEcology = true;
        int hardRow = -1;
        int hardCol = -1;
        // Scans row by row for the first tile whose material is HARD and moves the host to the
        // centre of that tile.
        for (int row = 0; row < panel.blockedTiles.length && hardRow < 0; row++) {
            for (int col = 0; col < panel.blockedTiles[row].length && hardRow < 0; col++) {
                if (WorldMaterialTopology.materialAt(panel.blockedTiles, panel.tileVariant, panel.currentBiome(), row, col)
                        == WorldFloorSubstrate.Property.HARD) {
                    hardRow = row;
                    hardCol = col;
                }
            }
        }
        assertTrue(hardRow >= 0, "the map has a hard floor");
        host.x = (hardCol + 0.5) * GamePanel.TILE_SIZE;
        host.y = (hardRow + 0.5) * GamePanel.TILE_SIZE;
        double shape = host.summonShape;
        SemanticActionEntity shot = new SemanticActionEntity(SemanticActionEntity.Kind.PROJECTILE, "E", "e.shot",
                "CIRCLE", "prismatic", "body", "prismaticShards", false, 0, 0, 0, host.x + 40, host.y, -1.0, 0.0, 6,
                60, 10.0, 2.0, 0, 0, 0.0, java.awt.Color.RED, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0, false, 0,
                0, 0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
        shot.hostileToPlayer = true;
        panel.semantics.add(shot);
        panel.stepFrame();
        assertTrue(shot.life <= 0);
        // On the hard floor the custodian pays 10 × 0.42 × 0.72 = 3.024 shape.
        assertEquals(shape - 10.0 * 0.42 * 0.72, host.summonShape, 1e-6);
    }

    /** Fracture Mine: stepping on the armed mine bursts it into its ring of shots instead of a contact hit. */
    @Test
    void aFractureMineBurstsIntoItsRingOfShots() {
        GamePanel panel = startRun(ShapeChoice.SQUARE, 2115L);
        panel.movement.dashInvulnerabilityTimer = 0;
        // A hostile trap sits on the player with a six-shot projectileNova trigger, so a single
        // frame both triggers and spends it.
        SemanticActionEntity mine = new SemanticActionEntity(SemanticActionEntity.Kind.TRAP, "FRACTURE_MINE", "mine",
                "DIAMOND", "violetRift", "trap", "prismaticShards", false, 0, 0, 0, panel.playerX, panel.playerY, 1.0, 0.0,
                46, 420, 20.0, 0.0, 0, 0, 0.0, java.awt.Color.MAGENTA, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0,
                false, 0, 0, 0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
        mine.hostileToPlayer = true;
        mine.triggerEffect = "projectileNova";
        mine.triggeredCount = 6;
        mine.triggeredRadius = 8;
        mine.triggeredDuration = 70;
        mine.triggeredDamage = 12.0;
        mine.triggeredSpeed = 5.0;
        double shape = panel.shapeResource;
        panel.semantics.add(mine);
        panel.stepFrame();
        assertTrue(mine.life <= 0, "the mine is spent");
        // Exactly six hostile nova projectiles, with componentIds starting with mine_nova, must
        // appear.
        assertEquals(6, entities(panel).filter(entity -> entity.componentId.startsWith("mine_nova")
                && entity.hostileToPlayer && entity.kind == SemanticActionEntity.Kind.PROJECTILE).count());
        // The player has to lose less than the mine's own 20.0 value, so no contact hit landed.
        assertTrue(panel.shapeResource > shape - 20.0, "no contact hit of the mine's own");
    }

    /**
     * Builds a command in which only the type and the parameters differ; every other argument is
     * fixed.
     */
    private static ActionRuntimeCommand command(ActionRuntimeCommand.Type type, java.util.Map<String, String> parameters) {
        return new ActionRuntimeCommand(0, 0, type, "", "c", 1, "", "", "", "", List.of(), parameters);
    }

    /** The turret rules: range, priority statuses, target cap, network links and the field triangle. */
    @Test
    void turretTargetingAndNetworkRules() {
        // A turret at the origin with range 100, one target slot and mark as its priority status.
        SemanticActionEntity turret = new SemanticActionEntity(SemanticActionEntity.Kind.SUMMON, "T", "t", "TRIANGLE",
                "voidShard", "body", "riftNeedles", false, 0, 0, 0, 0.0, 0.0, 1.0, 0.0, 10, 100, 1.0, 0.0, 0, 0, 0.0,
                java.awt.Color.CYAN, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0, false, 0, 0, 0.0, 0.0, 0.0, false,
                0.0, 0.0, "", "", false, 0.0);
        turret.targetTurret = true;
        turret.targetTurretRange = 100;
        turret.targetTurretMaxTargets = 1;
        turret.targetTurretPriorityStatuses = "mark";
        turret.targetTurretX = new double[1];
        turret.targetTurretY = new double[1];
        // The enemies stand at x = 10, 60 and 150 on y = 0, so only the last is outside range 100.
        Enemy near = enemy(10);
        Enemy marked = enemy(60);
        Enemy far = enemy(150);
        marked.markTimer = 30;
        // The marked enemy at 60 is chosen over the nearer one at 10.
        assertEquals(List.of(marked), SemanticTargetTurretService.selectTargets(turret, List.of(near, marked, far)),
                "a marked enemy in range comes before a nearer one; the far one is out of range");
        marked.markTimer = 0;
        // The input order is reversed here, so the choice of the enemy at 10 follows from distance
        // rather than from list position.
        assertEquals(List.of(near), SemanticTargetTurretService.selectTargets(turret, List.of(far, marked, near)));
        // Links at (100,0) and (0,100) form, with the turret at (0,0), a triangle bounded by x + y
        // = 100. (20,20) gives 40, inside; (80,80) gives 160, outside.
        turret.turretNetworkField = true;
        turret.turretNetworkX = new double[]{100, 0};
        turret.turretNetworkY = new double[]{0, 100};
        turret.turretNetworkCount = 2;
        assertTrue(SemanticTargetTurretService.containsNetworkField(turret, 20, 20));
        assertFalse(SemanticTargetTurretService.containsNetworkField(turret, 80, 80));
        // With only one link there is no triangle, so even the in-range enemy is not selected.
        turret.turretNetworkCount = 1;
        assertTrue(SemanticTargetTurretService.selectTargets(turret, List.of(near)).isEmpty(),
                "a field with one link holds no one");
    }

    /** Two triangles whose gap lies along one edge normal, where the triangle is not symmetric, do not touch. */
    @Test
    void trianglesApartAlongAnEdgeNormalDoNotTouch() {
        // The second body is offset by (-19/√5, -38/√5), which is 19 units along (-1,-2)/√5.
        assertFalse(ActorCollisionGeometry.bodiesIntersect(0, 0, 10, 3, -19 / Math.sqrt(5), -38 / Math.sqrt(5), 10, 3));
    }

    /** Two stacked enemies off screen, the first deferred and the second at an odd index, are pushed apart. */
    @Test
    void stackedEnemiesOffScreenArePushedApart() {
        // The two enemies sit 4 px apart. The context defers every enemy and skips no pair, the
        // neighbour query always returns both enemies, and the push moves x only.
        Enemy first = enemy(0);
        Enemy second = enemy(4);
        List<Enemy> pair = List.of(first, second);
        EnemySystem.CollisionContext offScreen = new EnemySystem.CollisionContext() {
            @Override public boolean shouldDefer(Enemy enemy) { return true; }
            @Override public boolean shouldSkipPair(Enemy a, Enemy b) { return false; }
            @Override public double crowdRadius(Enemy enemy) { return 30; }
            @Override public void recordCollisionCheck() { }
        };
        // Ticks 0 to 3 cover both even and odd values.
        for (long tick = 0; tick < 4; tick++) {
            new EnemySystem().resolveEnemyEnemyCollisions(pair, new java.util.ArrayList<>(),
                    (out, x, y, radius) -> { out.clear(); out.addAll(pair); }, (enemy, dx, dy) -> enemy.x += dx,
                    offScreen, 16, tick);
        }
        // The gap has to grow past its starting 4 px.
        assertTrue(second.x - first.x > 4, "the stacked pair was pushed apart");
    }
}
