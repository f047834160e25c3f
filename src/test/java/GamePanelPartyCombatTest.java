/*
 * Checks that enemies and hostile effects act on party members other than P1. partyOfTwo builds a
 * two-member headless attempt with the map's enemies cleared and the bot moved to an open spot
 * about 320 units to P1's right. casterAt then places a durable caster overlapping a given point,
 * and each test advances the attempt tick by tick while reading the bot's state. The defeat test
 * instead hands such panels to HeadlessAttemptRunner through a Host that forwards advance,
 * snapshot and close to the panel.
 */
import dev.branolio.simulation.AuthoritativeBotController.AiStrength;
import dev.branolio.simulation.AuthoritativeBotController.BotShape;
import dev.branolio.simulation.AuthoritativeBotController.Personality;
import dev.branolio.simulation.HeadlessAttemptRunner;
import dev.branolio.simulation.SimulationStepResult;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Enemies hunt the party, not only P1: targets, contact damage on bots, and the party's defeat. */
class GamePanelPartyCombatTest {

    /** A two-member headless attempt with the bot moved away from P1 and the map's enemies cleared. */
    private static GamePanel partyOfTwo(long seed) {
        GamePanel panel = new GamePanel(true, seed);
        panel.startHeadlessAttempt(2, BotShape.CIRCLE, AiStrength.AVERAGE, Personality.BALANCED);
        // markEnemiesDirty follows every change to the enemy list here and in casterAt.
        panel.gameWorld.enemies.clear();
        panel.markEnemiesDirty();
        // The first state in the roster's ordering is taken as the bot.
        PlayerRuntimeState bot = panel.partyRoster.orderedStates().get(0);
        // Asks for the open world point nearest to 320 units right of P1, using P1's radius, so
        // the bot lands on an open spot.
        double[] away = panel.nearestOpenWorldPoint(panel.playerX + 320, panel.playerY, panel.playerRadius);
        bot.x = away[0];
        bot.y = away[1];
        return panel;
    }

    /** A caster that overlaps (x, y), past its spawn fade and too tough to fall during the test. */
    private static Enemy casterAt(GamePanel panel, double x, double y, double damage) {
        // Offset by 4 units so the caster overlaps the point without sitting exactly on it.
        Enemy enemy = panel.createEnemy(x + 4, y, EnemyRole.CASTER, false, false, -1);
        // Zeroing the spawn timer skips the spawn fade, so the caster can act on the first tick.
        enemy.spawnTimer = 0;
        // A huge maximum shape that starts full keeps the caster alive for the whole test.
        enemy.maxShape = 1e7;
        enemy.shapeValue = enemy.maxShape;
        enemy.damage = damage;
        panel.gameWorld.enemies.add(enemy);
        panel.markEnemiesDirty();
        return enemy;
    }

    @Test
    void anEnemyBesideABotTargetsAndHurtsTheBot() {
        GamePanel panel = partyOfTwo(31L);
        PlayerRuntimeState bot = panel.partyRoster.orderedStates().get(0);
        assertTrue(Math.hypot(bot.x - panel.playerX, bot.y - panel.playerY) > 100, "the bot stands apart from P1");
        Enemy enemy = casterAt(panel, bot.x, bot.y, 12.0);
        double start = bot.shapeResource;
        double lowest = start;
        // Advances at most 120 ticks and stops as soon as the bot's shape falls below its starting
        // value.
        for (int tick = 0; tick < 120 && lowest >= start; tick++) {
            panel.advanceHeadlessAttempt();
            lowest = Math.min(lowest, bot.shapeResource);
        }
        assertEquals(bot.id, enemy.targetPlayerId);
        assertTrue(lowest < start, "the bot took damage: " + lowest + " of " + start);
        // An empty failure string shows the attempt ran without error.
        assertEquals("", panel.failure);
    }

    @Test
    void aBotsGearReducesTheContactDamageItTakes() {
        // With 12 damage, a hit halved to 6 is under 0.75 of 12 (which is 9), so it passes; a
        // reduced hit above 9 would fail.
        assertTrue(firstContactHit(0.5) < firstContactHit(0.0) * 0.75, "the warded core halves the hit");
    }

    /** Shape the bot loses to the first enemy contact while its core reduces incoming damage by the share. */
    private static double firstContactHit(double reduction) {
        GamePanel panel = partyOfTwo(31L);
        PlayerRuntimeState bot = panel.partyRoster.orderedStates().get(0);
        // A core whose listed stats are all zero, so the only effect it has comes from the
        // metadata stat set below.
        GearItem core = new GearItem("Warded", GearType.CORE, Rarity.COMMON, Rarity.COMMON.color, "", "", "", "",
                0, 0, 0, 0, 0, 0, 0.0);
        core.initializeRuntimeMetadata(GearRuntimeMetadata.EMPTY.withStat(GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION,
                reduction), null, null, null);
        // Swaps in the new core while keeping the bot's skill tree and peripherals.
        bot.loadout(bot.skillTree(), core, bot.equippedPeripherals());
        casterAt(panel, bot.x, bot.y, 12.0);
        double before = bot.shapeResource;
        // before is reset to the shape before each tick, so the loop exits right after the first
        // tick that lowers the shape and the result is that one hit; if no hit lands in 120 ticks,
        // the result is not positive.
        for (int tick = 0; tick < 120 && bot.shapeResource >= before; tick++) {
            before = bot.shapeResource;
            panel.advanceHeadlessAttempt();
        }
        return before - bot.shapeResource;
    }

    @Test
    void aHostileSlowOnABotSlowsItsConditionUntilItsDurationRunsOut() {
        GamePanel panel = partyOfTwo(31L);
        PlayerRuntimeState bot = panel.partyRoster.orderedStates().get(0);
        SemanticActionEntity slowing = new SemanticActionEntity(SemanticActionEntity.Kind.HITBOX, "TEST_ACTION",
                "test.hitbox", "CIRCLE", "prismatic", "body", "prismaticShards", false, 0, 0, 0, bot.x, bot.y, 1.0, 0.0,
                24, 40, 0.0, 0.0, 0, 0, 0.0, java.awt.Color.CYAN, java.awt.Color.WHITE, false, false, 0.0, 0.0, 0,
                false, 90, 0, 0.0, 0.0, 0.4, false, 0.0, 0.0, "", "", false, 0.0);
        // Marking the hitbox hostile lets it act on party members, not only on enemies.
        slowing.hostileToPlayer = true;
        panel.semantics.add(slowing);
        panel.advanceHeadlessAttempt();
        // A single tick is enough to apply the slow to the bot, but not to P1, who stands far
        // away.
        assertTrue(bot.condition.slowTimer > 80, "the bot is slowed: " + bot.condition.slowTimer);
        assertEquals(0, panel.condition.slowTimer, "P1, far away, is not");
        for (int tick = 0; tick < 90; tick++) {
            panel.advanceHeadlessAttempt();
        }
        // After 90 more ticks the bot's slow timer has run out.
        assertEquals(0, bot.condition.slowTimer, "the slow wore off");
    }

    @Test
    void theAttemptEndsInPartyDefeatOnceEveryMemberIsDown() {
        HeadlessAttemptRunner.Options options = new HeadlessAttemptRunner.Options(
                5L, 1, 1_200L, 3, 2, BotShape.CIRCLE, AiStrength.AVERAGE, Personality.BALANCED);
        // The factory builds each attempt from its seed and places a caster dealing 1e6 damage on
        // each member, so both members fall.
        HeadlessAttemptRunner.AttemptResult attempt = new HeadlessAttemptRunner().run(options, (index, seed, o) -> {
            GamePanel panel = partyOfTwo(seed);
            PlayerRuntimeState bot = panel.partyRoster.orderedStates().get(0);
            casterAt(panel, panel.playerX, panel.playerY, 1e6);
            casterAt(panel, bot.x, bot.y, 1e6);
            return new HeadlessAttemptRunner.Host() {
                @Override public SimulationStepResult advance() { return panel.advanceHeadlessAttempt(); }
                @Override public HeadlessAttemptRunner.Snapshot snapshot() { return panel.headlessAttemptSnapshot(); }
                @Override public void close() { panel.closeHeadlessAttempt(); }
            };
        }).attempts().get(0);

        assertEquals(HeadlessAttemptRunner.Outcome.PARTY_DEFEATED, attempt.outcome());
        assertEquals(0, attempt.snapshot().livingPlayers());
        assertEquals(2, attempt.snapshot().defeatedPlayers());
    }

    @Test
    void aMembersCastHeadsForItsAimPoint() {
        GamePanel panel = partyOfTwo(31L);
        PlayerRuntimeState bot = panel.partyRoster.orderedStates().get(0);
        // Aims 400 units left of the bot; the call returns true when the cast is made.
        assertTrue(panel.castPartyMemberSkill(bot, 0, bot.x - 400, bot.y, 1.0));
        SemanticActionEntity cast = panel.semantics.activeEntities().stream()
                .filter(entity -> bot.id.equals(entity.sourcePlayerId)).findFirst().orElseThrow();
        // The cast's movement points left and is mostly horizontal, which shows it follows the aim
        // point.
        assertTrue(cast.dx < 0 && Math.abs(cast.dy) < Math.abs(cast.dx), "aimed left: " + cast.dx + "," + cast.dy);
    }
}
