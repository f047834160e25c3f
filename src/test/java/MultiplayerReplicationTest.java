/*
 * Checks what a guest panel receives from the host. A colour trial placed only in the host's
 * runtime must show in the guest's HUD, world and drawn widget, and must clear once completed. An
 * enemy that exists only between two snapshots must reach the guest once. Dressings, buses and
 * clutter must match, and a topology's dressings must win over the guest's own. When the whole
 * party falls, the guest must reach game over and then leave for the menu or follow the host into
 * the Nexus.
 */
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the host's snapshots carry to a joined client, with GamePanelMultiplayerTest's two headless
 * panels on 127.0.0.1: the colour trial's HUD, short-lived spawns and the map's drawn presentation.
 */
class MultiplayerReplicationTest extends MultiplayerPartyTest {
    @Test
    void aGuestsHudShowsTheHostsColourTrialUntilItEnds() throws IOException {
        GamePanel host = party.player("host", "Hana", 91L);
        GamePanel guest = party.player("guest", "Gil", 92L);
        party.startRun(host, guest);
        // The three motes are red, green and blue with indices 0 to 2. Marking red collected and
        // setting collected to 1 makes green the next colour, so the guest should report 1 of 3.
        ColorTrial trial = new ColorTrial(host.playerX, host.playerY, Color.MAGENTA, 7);
        ColorTrialMote first = new ColorTrialMote(host.playerX + 900, host.playerY, Color.RED, 0);
        first.collected = true;
        trial.motes.add(first);
        trial.motes.add(new ColorTrialMote(host.playerX + 1000, host.playerY, Color.GREEN, 1));
        trial.motes.add(new ColorTrialMote(host.playerX + 1100, host.playerY, Color.BLUE, 2));
        trial.active = true;
        trial.collected = 1;
        trial.timer = 3600;
        trial.maxTimer = 3600;
        // Only the host's runtime holds the trial, so the guest can learn of it only through
        // replication.
        host.combat.runtime.colorTrials.add(trial);

        GamePanelMultiplayerTest.awaitUntil(() -> guest.eventHud() != null, host, guest);
        EventHudProjection.View seen = guest.eventHud();
        assertEquals(1, seen.collected());
        assertEquals(3, seen.total());
        assertEquals(Color.GREEN.getRGB(), seen.nextColor().getRGB());
        // The trial and its motes lie in the guest's world too, to be collected there.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.activeColorTrial() != null, host, guest);
        assertEquals(3, guest.activeColorTrial().motes.size());
        // The guest's event widget draws it.
        BufferedImage frame = new BufferedImage(guest.uiWidth(), guest.uiHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        guest.drawEventObjective(g);
        g.dispose();
        Rectangle bounds = guest.eventObjectiveBounds();
        // A new TYPE_INT_ARGB image is all zero, so a non-zero pixel at the widget's centre shows
        // that something was painted there.
        assertNotEquals(0, frame.getRGB(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2));

        // The guest's HUD must clear once this same host-side trial object is completed.
        trial.completed = true;
        GamePanelMultiplayerTest.awaitUntil(() -> guest.eventHud() == null, host, guest);
    }

    @Test
    void anEnemyGoneBeforeTheNextSnapshotStillReachesTheGuestOnce() throws IOException {
        GamePanel host = party.player("host", "Hana", 93L);
        GamePanel guest = party.player("guest", "Gil", 94L);
        party.startRun(host, guest);
        Enemy brief = new Enemy(host.playerX + 120, host.playerY, 30, 1, 100, 1, 1, 1, ShapeChoice.SQUARE,
                Affinity.values()[0], false, 0.0);
        long interval = GamePanel.DEDICATED_PUBLISH_INTERVAL;
        // It lives for one tick right after a snapshot went out and is gone before the next one.
        boolean between = false;
        // This makes at most ten attempts and stops at the first one where the enemy lived for
        // exactly one tick inside a single publish window.
        for (int attempt = 0; attempt < 10 && !between; attempt++) {
            // A remainder of 1 marks the first tick after a multiple of the interval.
            GamePanelMultiplayerTest.awaitUntil(() -> host.gameTick % interval == 1, host, guest);
            long added = host.gameTick;
            host.combat.runtime.enemies.add(brief);
            // Only the host panel is passed to this wait, which ends once the host is past the
            // tick the enemy was added on.
            GamePanelMultiplayerTest.awaitUntil(() -> host.gameTick > added, host);
            // Integer division puts both ticks in the same window. With an interval of 3, adding
            // at tick 4 and reaching tick 5 gives 1 and 1, so the attempt counts; reaching tick 6
            // gives 2 and 1, so it is retried.
            between = host.gameTick / interval == added / interval;
            // Every attempt removes the enemy again, so it never outlives the tick it was added
            // on.
            host.combat.runtime.enemies.remove(brief);
        }
        assertTrue(between, "no tick between two snapshots");
        // The guest must first hold the enemy, matched by entityId, and then lose it again.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.gameWorld.enemies.stream()
                .anyMatch(enemy -> enemy.entityId.equals(brief.entityId)), host, guest);
        GamePanelMultiplayerTest.awaitUntil(() -> guest.gameWorld.enemies.stream()
                .noneMatch(enemy -> enemy.entityId.equals(brief.entityId)), host, guest);
    }

    @Test
    void theGuestDrawsTheHostsCircuitsAndCorridorDressings() throws IOException {
        GamePanel host = party.player("host", "Hana", 95L);
        GamePanel guest = party.player("guest", "Gil", 96L);
        party.startRun(host, guest);
        // The dressings and bus count are compared straight after startRun, with no wait, while
        // clutter is polled for below.
        assertEquals(host.world.corridorDressings, guest.world.corridorDressings);
        assertEquals(host.world.circuitNetwork.buses().size(), guest.world.circuitNetwork.buses().size());
        // The map's clutter is the host's, from the snapshots.
        assertTrue(host.gameWorld.mapClutters.size() > 0);
        GamePanelMultiplayerTest.awaitUntil(() -> guest.gameWorld.mapClutters.size() == host.gameWorld.mapClutters.size(),
                host, guest);

        // initialWorld is the topology the guest received, so its dressing count must equal the
        // host's.
        var topology = guest.multiplayer.initialWorld();
        assertEquals(host.world.corridorDressings.size(), topology.corridorDressings().size());

        // A topology whose dressings differ from what the guest's own generator lays out: the guest
        // draws the topology's.
        int dressings = topology.corridorDressings().size();
        assertTrue(dressings > 2);
        // Every field of the received topology is passed through unchanged except the dressings,
        // which drop their first two entries.
        guest.enterReplicaWorld(new dev.branolio.simulation.InitialWorldSnapshot(topology.sessionId(),
                topology.runSeed(), topology.mapSeed(), topology.depth(), topology.biomeId(), topology.columns(),
                topology.rows(), topology.tileSize(), topology.blockedTiles(), topology.tileVariants(),
                topology.rooms(), topology.playerSpawns(), topology.circuitTerminals(),
                topology.circuitRoomProfiles(), topology.circuitComponents(), topology.circuitBuses(),
                topology.corridorDressings().subList(2, dressings), topology.substrateResidues()));
        // Both lists have the same size, and it is more than 2, so the host's tail from index 2 is
        // exactly what the guest should now hold.
        assertEquals(host.world.corridorDressings.subList(2, dressings), guest.world.corridorDressings);
    }

    @Test
    void aGuestReachesGameOverWhenTheWholePartyIsDownOnTheHostAndLeavesForTheMenu() throws IOException {
        GamePanel host = party.player("host", "Hana", 97L);
        GamePanel guest = party.player("guest", "Gil", 98L);
        downWholeParty(host, guest);
        GamePanelMultiplayerTest.awaitUntil(() -> guest.ui.state == GameState.GAME_OVER, host, guest);
        assertNotNull(guest.runOutcome);
        // A guest's return leaves the party for the menu, even with a Nexus unlocked in its own save.
        guest.campaign.nexusUnlocked = true;
        GamePanelMultiplayerTest.key(guest, java.awt.event.KeyEvent.VK_ENTER);
        // Enter must take the guest to SELECT_SHAPE and leave it with no active replica.
        assertEquals(GameState.SELECT_SHAPE, guest.ui.state);
        assertFalse(guest.multiplayerReplicaActive());
    }

    @Test
    void aGuestFollowsTheHostsReturnToTheNexusAfterThePartyFalls() throws IOException {
        GamePanel host = party.player("host", "Hana", 97L);
        GamePanel guest = party.player("guest", "Gil", 98L);
        PlayerRuntimeState body = downWholeParty(host, guest);
        // This test uses the same seeds as the one above, but here the Nexus is unlocked on the
        // host's campaign instead.
        host.campaign.nexusUnlocked = true;
        GamePanelMultiplayerTest.awaitUntil(() -> host.ui.state == GameState.GAME_OVER
                && guest.ui.state == GameState.GAME_OVER, host, guest);
        // Enter is pressed on the host only. The host must go to ECHO_NEXUS, and the guest must
        // follow into PLAYING there, undefeated, with its body on the host also not defeated.
        GamePanelMultiplayerTest.key(host, java.awt.event.KeyEvent.VK_ENTER);
        assertEquals(MapBiome.ECHO_NEXUS, host.campaign.biome);
        GamePanelMultiplayerTest.awaitUntil(() -> guest.ui.state == GameState.PLAYING
                && guest.campaign.biome == MapBiome.ECHO_NEXUS, host, guest);
        assertFalse(guest.playerDefeated);
        assertFalse(body.defeated);
    }

    /** Host and guest start a run whose whole party the host's world puts down; the guest's body on the host. */
    private PlayerRuntimeState downWholeParty(GamePanel host, GamePanel guest) throws IOException {
        party.startRun(host, guest);
        // The guest's body is looked up on the host by the guest's local player id.
        PlayerRuntimeState body = host.partyMember(guest.multiplayer.localPlayerId());
        // Each dash invulnerability timer is zeroed right before its hit. The host takes 50 more
        // than its shapeResource and the guest's body takes 1 more than its own.
        host.movement.dashInvulnerabilityTimer = 0;
        host.takeEnemyDamage(host.shapeResource + 50.0, "Test", "Test hammer");
        body.movement.dashInvulnerabilityTimer = 0;
        host.damagePartyMember(body, body.shapeResource + 1.0);
        return body;
    }
}
