/*
 * Runs real networked play sessions between headless game panels over the loopback address,
 * driving each one only through its mouse and key handlers and its frame step. The player helper
 * makes a panel with its own profile file. The hostLobby, join and startRun helpers click through
 * the menus and lobby to reach a shared run. DedicatedRun starts a dedicated server on its own
 * thread and types commands into it through a pipe on standard input. awaitUntil advances only the
 * panels it is given, so a test can freeze one side simply by leaving it out. Every panel goes
 * into a shared list that is closed after each test.
 */
import dev.branolio.multiplayer.DirectJoinCode;
import dev.branolio.multiplayer.MultiplayerMenuFrontend;
import dev.branolio.multiplayer.MultiplayerMenuRenderer;
import dev.branolio.simulation.PlayerId;
import dev.branolio.ui.MainMenuLayout;
import dev.branolio.ui.UiTheme;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Two headless GamePanels on 127.0.0.1, driven through their own input handlers and frames: one
 * hosts from the main menu, the other joins by join code; both ready, the host starts and the
 * joined player's movement reaches the host's world; the joined client drops and reconnects.
 */
class GamePanelMultiplayerTest {
    /**
     * Thirty seconds in nanoseconds, applied separately to each awaitUntil call, not to a whole
     * test.
     */
    private static final long WAIT_NANOS = 30_000_000_000L;

    /**
     * Used only to compute hit rectangles (shape cycle, ready, start, host, join and so on) from a
     * panel's UI size; it never draws in these tests.
     */
    private final MultiplayerMenuRenderer layout = new MultiplayerMenuRenderer();
    /**
     * Filled by open, so reconnect panels are closed too, not only the first two players.
     */
    private final List<GamePanel> opened = new ArrayList<>();

    /**
     * A new directory for each test; each player gets a subfolder named by its first argument, and
     * a dedicated server uses "server".
     */
    @TempDir
    Path temp;

    /**
     * Runs once before any panel is built, so every GamePanel in the class reads the same
     * temporary install directory; the property is never reset.
     */
    @BeforeAll
    static void isolateSaveData() throws IOException {
        // Options, saves and the default profile file go to a throw-away install directory.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-multiplayer").toString());
    }

    /**
     * Runs after each test, including a failed one, so sockets and server threads from one test
     * cannot block the next test's ports or seats.
     */
    @AfterEach
    void closePanels() {
        for (GamePanel panel : opened) {
            // Multiplayer is closed before the headless attempt for each panel, so no live session
            // is left on a panel whose attempt is already closed.
            panel.closeMultiplayer();
            panel.closeHeadlessAttempt();
        }
    }

    /**
     * Covers the full cycle: host from the menu, join by code, ready and start, a replicated
     * movement, then a drop and a reconnect into the same seat.
     */
    @Test
    void joinedPlayerMovesInTheHostsWorldAndReconnectsIntoItsSlot() throws IOException {
        GamePanel host = player("host", "Hana", 11L);
        GamePanel guest = player("guest", "Gil", 12L);

        // Host: Multiplayer → connect screen, address mode on this machine, Host → the lobby.
        String joinCode = hostLobby(host);
        // The code carries the address typed in hostLobby, so decoding it must give back the
        // loopback host.
        assertEquals("127.0.0.1", DirectJoinCode.decode(joinCode).host());

        // Guest: joins by the code (the connect screen's default mode).
        join(guest, joinCode);
        // Waits until both sides list two members, because the host may add the seat before the
        // guest's copy of the lobby catches up.
        awaitUntil(() -> guest.ui.state == GameState.MULTIPLAYER_LOBBY
                && host.multiplayer.currentLobbyMembers().size() == 2
                && guest.multiplayer.currentLobbyMembers().size() == 2, host, guest);
        PlayerId guestId = guest.multiplayer.localPlayerId();
        // The hosting player already holds the first seat, so the first joiner is expected to get
        // id 2.
        assertEquals(new PlayerId(2L), guestId);

        // Both pick a shape and ready up; the host starts (5 s countdown) and both enter the run.
        click(host, layout.shapeCycleBounds(panel(host), 0));
        click(host, layout.rowReadyBounds(panel(host), 0));
        // The guest acts only after the host's ready state is visible on its side, so the two
        // lobby updates cannot overlap.
        awaitUntil(() -> guest.multiplayer.currentLobbyMembers().get(0).ready(), host, guest);
        click(guest, layout.shapeCycleBounds(panel(guest), 1));
        // The guest readies only once both copies show its chosen shape, because a blank shape id
        // means no shape was picked yet.
        awaitUntil(() -> !host.multiplayer.currentLobbyMembers().get(1).shapeId().isBlank()
                && !guest.multiplayer.currentLobbyMembers().get(1).shapeId().isBlank(), host, guest);
        click(guest, layout.rowReadyBounds(panel(guest), 1));
        awaitUntil(() -> host.multiplayer.currentLobbyMembers().stream().allMatch(m -> m.ready()), host, guest);
        click(host, layout.startBounds(panel(host)));
        // The guest must also have its replica topology and a ready predictor, not only the
        // PLAYING state, before the run is usable.
        awaitUntil(() -> host.ui.state == GameState.PLAYING && guest.ui.state == GameState.PLAYING
                && guest.replicaTopology != null && guest.replicaPredictor.ready(), host, guest);
        assertTrue(host.multiplayerHostActive() && guest.multiplayerReplicaActive());
        assertEquals(host.campaign.mapSeed, guest.campaign.mapSeed, "the guest plays the host's map");
        // deepEquals compares the nested arrays element by element; plain equals on arrays would
        // compare only references.
        assertTrue(java.util.Arrays.deepEquals(host.blockedTiles, guest.blockedTiles));
        // The host's copy of the guest's build lays out the guest's action bar for its lobby shape.
        awaitUntil(() -> guest.replicaAppliedBuild != null, host, guest);
        // The guest's slot array must be as long as the full action list, and its first slot must
        // match the action the host gave the guest's body.
        assertEquals(GamePanel.SKILL_ACTIONS.length, guest.skillSlots.length, "every action slot, not only the dash");
        assertEquals(host.partyMember(guestId).actionId(0), guest.skillSlots[0].actionId);

        // The guest holds a movement key towards open floor; the host's body of P2 moves.
        PlayerRuntimeState body = host.partyMember(guestId);
        assertNotNull(body, "the joined player has a body in the host's world");
        double startX = body.x;
        double startY = body.y;
        // The same index is used to pick from the guest's keyBindings, so the direction table's
        // up, down, left, right order must match those bindings.
        int binding = openDirectionBinding(host, body);
        guest.pressedKeys.add(guest.ui.keyBindings[binding]);
        // 40 pixels is less than the two open tiles checked ahead, so the body can reach it
        // without hitting a wall.
        awaitUntil(() -> Math.hypot(body.x - startX, body.y - startY) > 40.0, host, guest);
        // A positive acknowledged sequence shows that the host simulated the guest's input frames,
        // not just a position the guest sent.
        assertTrue(host.multiplayer.acknowledgedSequence(guestId) > 0, "the host's step took the guest's frames");
        guest.pressedKeys.clear();
        // Released: the guest's predicted body settles where the host's authority has it.
        awaitUntil(() -> Math.hypot(guest.playerX - body.x, guest.playerY - body.y) < 8.0, host, guest);

        // The guest's client drops; the host keeps its slot (disconnected), the same profile rejoins by code.
        guest.closeMultiplayer();
        // Only the host is stepped here, since the closed guest no longer needs frames.
        awaitUntil(() -> !host.multiplayer.playerConnected(guestId), host);
        assertEquals(guestId, host.partyMember(guestId).id, "the dropped player's body stays in the world");
        // Reopening from the same profile file under a new seed gives the same profile identity,
        // which the host uses to return the old seat.
        GamePanel again = open(guest.multiplayerProfilesPath, 13L);
        join(again, joinCode);
        awaitUntil(() -> again.ui.state == GameState.PLAYING && again.replicaTopology != null
                && host.multiplayer.playerConnected(guestId), host, again);
        assertEquals(guestId, again.multiplayer.localPlayerId(), "the lease reclaims the same slot");
        // The host's party roster holds exactly one id, the guest's, so the rejoin did not add a
        // second body.
        assertEquals(List.of(guestId), host.partyRoster.orderedIds());
    }

    /**
     * A player who joins after the run has started waits in the lobby and gets a body only when
     * the party takes a portal.
     */
    @Test
    void aPlayerJoiningARunningSessionWaitsInTheLobbyAndEntersAtTheNextPortal() throws IOException {
        GamePanel host = player("host", "Hana", 31L);
        String joinCode = hostLobby(host);
        click(host, layout.shapeCycleBounds(panel(host), 0));
        click(host, layout.rowReadyBounds(panel(host), 0));
        click(host, layout.startBounds(panel(host)));
        // The host readies alone and starts without waiting for anyone else.
        awaitUntil(() -> host.multiplayerHostActive() && host.ui.state == GameState.PLAYING, host);

        GamePanel late = player("late", "Lou", 32L);
        join(late, joinCode);
        awaitUntil(() -> late.ui.state == GameState.MULTIPLAYER_LOBBY
                && late.multiplayer.currentLobbyMembers().size() == 2, host, late);
        click(late, layout.shapeCycleBounds(panel(late), 1));
        awaitUntil(() -> !late.multiplayer.currentLobbyMembers().get(1).shapeId().isBlank(), host, late);
        click(late, layout.rowReadyBounds(panel(late), 1));
        PlayerId lateId = late.multiplayer.localPlayerId();
        // The host's world goes on without the staged player, who stays connected in the lobby.
        long tick = host.gameTick;
        // The tick is read before waiting, so at least 60 host ticks must pass while the late
        // player sits ready in the lobby.
        awaitUntil(() -> host.gameTick > tick + 60 && host.multiplayer.currentLobbyMembers().get(1).ready(), host, late);
        // The message supplier turns the diagnostics into text only if the assertion fails.
        assertFalse(late.multiplayer.clientDisconnected(), late.multiplayerDiagnostics::toString);
        assertEquals(GameState.MULTIPLAYER_LOBBY, late.ui.state);
        // No body yet: a staged player is not in the host's world before a portal.
        assertNull(host.partyMember(lateId));

        // The portal sits at the host's own position and leads one map depth deeper, so entering
        // it moves the party, and with it the staged player, to a new map.
        host.enterWorldPortal(new WorldPortal(host.playerX, host.playerY, "Next", host.campaign.mapDepth + 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, -1, null, null, MapBiome.PRISM_GALLERY, 77L, java.awt.Color.WHITE, false));
        awaitUntil(() -> late.ui.state == GameState.PLAYING && late.replicaTopology != null
                && late.replicaPredictor.ready() && host.partyMember(lateId) != null, host, late);
        assertEquals(host.campaign.mapSeed, late.campaign.mapSeed, "the staged player enters the portal's map");
        // It catches up with the portals the party went through (depth 2: level 2, a passive point).
        PlayerRuntimeState body = host.partyMember(lateId);
        // Catch-up sets level equal to map depth; at depth 2 that gives level 2 and 2 - 1 = 1
        // passive point.
        assertEquals(host.campaign.mapDepth, body.level);
        assertEquals(body.level - 1, body.passivePoints);
        awaitUntil(() -> late.level == body.level, host, late);
    }

    /**
     * Leaving the lobby must free the seat on the host; otherwise a second join by the same
     * profile would be refused.
     */
    @Test
    void leavingALobbyBeforeTheRunGivesUpTheSeatSoTheNextJoinSucceeds() throws IOException {
        GamePanel host = player("host", "Hana", 41L);
        GamePanel guest = player("guest", "Gil", 42L);
        String joinCode = hostLobby(host);
        join(guest, joinCode);
        // Welcomed: the client holds a seat (and its reconnect lease).
        awaitUntil(() -> guest.multiplayer.localPlayerId() != null
                && host.multiplayer.currentLobbyMembers().size() == 2, host, guest);
        // Escape is handled synchronously, so the state can be checked right away, while the host
        // only learns of the leave over the network.
        key(guest, KeyEvent.VK_ESCAPE);
        assertEquals(GameState.MULTIPLAYER_CONNECT, guest.ui.state);
        awaitUntil(() -> host.multiplayer.currentLobbyMembers().size() == 1, host, guest);

        join(guest, joinCode);
        // The wait also ends on IDLE, which a failed attempt falls back to, so a refusal shows up
        // at once with diagnostics instead of as a 30 s timeout.
        awaitUntil(() -> guest.multiplayer.localPlayerId() != null
                || guest.multiplayer.connectionState() == MultiplayerMenuFrontend.ConnectionState.IDLE, host, guest);
        assertNotNull(guest.multiplayer.localPlayerId(), guest.multiplayerDiagnostics::toString);
        assertEquals(GameState.MULTIPLAYER_LOBBY, guest.ui.state);
    }

    @Test
    void aDedicatedServerResumesAReconnectedPlayersCommandsAndOutlivesKickingAPlayer() throws Exception {
        // try-with-resources stops the server and restores System.in even when an assertion fails.
        try (DedicatedRun dedicated = new DedicatedRun(temp)) {
            DedicatedServerProcess server = dedicated.server;
            GamePanel first = player("first", "Ann", 51L);
            GamePanel second = player("second", "Bo", 52L);
            // The first player reaches the lobby before the second joins, so row 0 is first's and
            // row 1 is second's.
            join(first, server.joinCode());
            awaitUntil(() -> first.ui.state == GameState.MULTIPLAYER_LOBBY, first);
            join(second, server.joinCode());
            awaitUntil(() -> second.ui.state == GameState.MULTIPLAYER_LOBBY
                    && first.multiplayer.currentLobbyMembers().size() == 2, first, second);
            for (int row = 0; row < 2; row++) {
                GamePanel player = row == 0 ? first : second;
                // A copy of the loop index, because the lambda below may only capture effectively
                // final locals.
                int own = row;
                click(player, layout.shapeCycleBounds(panel(player), own));
                awaitUntil(() -> !player.multiplayer.currentLobbyMembers().get(own).shapeId().isBlank(), first, second);
                click(player, layout.rowReadyBounds(panel(player), own));
            }
            awaitUntil(() -> first.multiplayer.currentLobbyMembers().stream().allMatch(m -> m.ready()), first, second);
            click(first, layout.startBounds(panel(first)));
            // On a dedicated server both players are replicas, so readiness is judged by both
            // predictors.
            awaitUntil(() -> first.replicaPredictor.ready() && second.replicaPredictor.ready(), first, second);

            // The server acknowledges the second player's frames in its snapshots.
            awaitUntil(() -> acknowledged(second) > 0L, first, second);
            // The sequence the server acknowledged before the drop; the reconnected client's
            // frames must be accepted beyond it.
            long before = acknowledged(second);
            second.closeMultiplayer();
            GamePanel again = open(second.multiplayerProfilesPath, 53L);
            join(again, server.joinCode());
            // Back in its slot, its new frames follow the acknowledged ones instead of replaying them.
            awaitUntil(() -> again.replicaPredictor.ready() && acknowledged(again) > before + 30L
                    || again.multiplayer.clientDisconnected(), first, again);
            assertFalse(again.multiplayer.clientDisconnected(), again.multiplayer.disconnectReason());

            // Kicked while its frames for the coming ticks wait on the server: the world goes on.
            dedicated.command("kick P2");
            awaitUntil(() -> again.ui.state == GameState.MULTIPLAYER_CONNECT, first, again);
            long tick = first.multiplayer.replicaWorld().tick();
            // Waits for 60 more ticks in first's copy of the world, or stops early if the server
            // thread has died, which the next assertion then reports.
            awaitUntil(() -> first.multiplayer.replicaWorld().tick() > tick + 60L || !dedicated.loop.isAlive(), first);
            assertTrue(dedicated.loop.isAlive(), "the server's loop still runs");
        }
    }

    /**
     * A dedicated server's own P1 is never played, so a drop next to it must still go to the
     * joined player.
     */
    @Test
    void aDedicatedServersMapDropBesideItsUnseenP1GoesToTheJoinedPlayer() throws Exception {
        try (DedicatedRun dedicated = new DedicatedRun(temp)) {
            GamePanel guest = startPausedAlone(dedicated, player("guest", "Ann", 55L));
            // Paused from the console, the server's world takes a map drop between its P1 spot and the guest's body.
            GamePanel world = dedicated.server.world;
            PlayerRuntimeState body = world.partyMember(guest.multiplayer.localPlayerId());
            // The drop is placed at the midpoint between the server's P1 position and the guest's
            // body, so either one could reach it.
            world.gameWorld.mapDrops.add(new MapDrop((world.playerX + body.x) / 2, (world.playerY + body.y) / 2,
                    MapItemType.PACK_MOD, Rarity.COMMON, 1));
            dedicated.command("resume");
            // The body picks it up: the server, with no player of its own, keeps none.
            awaitUntil(() -> guest.inventory.mapInventory.size() == 1 || !world.inventory.mapInventory.isEmpty(), guest);
            assertTrue(world.inventory.mapInventory.isEmpty(), "the server's unseen P1 took the drop");
            assertEquals(MapItemType.PACK_MOD, guest.inventory.mapInventory.get(0).type);
        }
    }

    @Test
    void aDedicatedServersPartyThatAllFellSeesGameOverAndStandsAgainInTheNexus() throws Exception {
        try (DedicatedRun dedicated = new DedicatedRun(temp)) {
            GamePanel guest = startPausedAlone(dedicated, player("guest", "Ann", 56L));
            GamePanel world = dedicated.server.world;
            // The Nexus is unlocked so that a wiped party has somewhere to reform.
            world.campaign.nexusUnlocked = true;
            PlayerRuntimeState body = world.partyMember(guest.multiplayer.localPlayerId());
            // With no shape resource left and marked defeated, the only body in the party has
            // fallen while the world is paused.
            body.shapeResource = 0.0;
            body.defeated = true;
            dedicated.command("resume");
            // Nobody presses Return on the server: after the guest's Game Over the party reforms in the Nexus.
            awaitUntil(() -> guest.ui.state == GameState.GAME_OVER, guest);
            // Only the guest is stepped; the server thread advances its own world and must leave
            // Game Over without any input on its side.
            awaitUntil(() -> world.campaign.inNexus && guest.ui.state == GameState.PLAYING && !guest.playerDefeated,
                    guest);
            assertFalse(world.partyMember(guest.multiplayer.localPlayerId()).defeated);
        }
    }

    @Test
    void aDedicatedServersPartyPortalClosesThePlayersPortalsScreenAsItTakesThemThrough() throws Exception {
        try (DedicatedRun dedicated = new DedicatedRun(temp)) {
            GamePanel guest = startPausedAlone(dedicated, player("guest", "Ann", 57L));
            // A defeated boss lets the server's world offer the party portal once it resumes.
            dedicated.server.world.bossDefeated = true;
            dedicated.command("resume");
            // Waits for both the portal draft and a next trunk node at depth 2 before the player
            // confirms from the map items screen.
            awaitUntil(() -> guest.partyPortalDraft() != null && guest.frontierTrunkNode().depth == 2, guest);
            guest.openMapItemsScreen();
            // Enter on the open map items screen takes the party through; the guest must land at
            // depth 2 in PLAYING, with the screen closed.
            key(guest, java.awt.event.KeyEvent.VK_ENTER);
            awaitUntil(() -> guest.campaign.mapDepth == 2 && guest.ui.state == GameState.PLAYING, guest);
        }
    }

    /** One player alone in the dedicated server's lobby starts its run, which the console then pauses. */
    private GamePanel startPausedAlone(DedicatedRun dedicated, GamePanel guest) throws IOException {
        join(guest, dedicated.server.joinCode());
        // Exactly one member: on a dedicated server the lone joiner holds row 0.
        awaitUntil(() -> guest.ui.state == GameState.MULTIPLAYER_LOBBY
                && guest.multiplayer.currentLobbyMembers().size() == 1, guest);
        click(guest, layout.shapeCycleBounds(panel(guest), 0));
        awaitUntil(() -> !guest.multiplayer.currentLobbyMembers().get(0).shapeId().isBlank(), guest);
        click(guest, layout.rowReadyBounds(panel(guest), 0));
        awaitUntil(() -> guest.multiplayer.currentLobbyMembers().get(0).ready(), guest);
        click(guest, layout.startBounds(panel(guest)));
        // Pausing only after the build arrives means the tests that use this helper can read the
        // guest's body and inventory right away.
        awaitUntil(() -> guest.replicaPredictor.ready() && guest.replicaAppliedBuild != null, guest);
        dedicated.command("pause");
        // Waits until the guest sees the pause, so the world changes made next happen while the
        // simulation is stopped.
        awaitUntil(guest.multiplayer::sessionPaused, guest);
        return guest;
    }

    @Test
    void aJoinedPlayersLevelAndPassivePurchaseAreTheHostsAndReturnToItsClient() throws IOException {
        GamePanel host = player("host", "Hana", 61L);
        GamePanel guest = player("guest", "Gil", 62L);
        startRun(host, guest);
        PlayerRuntimeState body = host.partyMember(guest.multiplayer.localPlayerId());

        // A kill's experience levels the guest's body on the host; the level and its point reach the guest.
        host.awardCombatExperience(GameplayBalanceModel.experienceToNextLevel(1));
        assertEquals(2, body.level);
        awaitUntil(() -> guest.level == 2, host, guest);
        assertEquals(1, guest.availableSkillPoints());

        // The guest buys a passive: the host's body of the guest owns it and republishes the build.
        int node = 0;
        // Scans up from node 0 to the first passive the guest can buy for 1 point.
        while (!guest.passiveBoard.canBuyNode(guest, node, 1)) {
            node++;
        }
        String id = guest.skillTree[node].id;
        guest.passiveWorkspace.selectedNode = node;
        guest.buySelectedSkillNode();
        // The guest counts the purchase as done only when the host's republished build lists it.
        awaitUntil(() -> guest.replicaAppliedBuild.purchasedPassiveIds().contains(id), host, guest);
        assertTrue(java.util.Arrays.stream(body.skillTree()).anyMatch(n -> n.id.equals(id) && n.purchased));
        // The single point earned at level 2 was spent by the host's body, not only by the guest's
        // local copy.
        assertEquals(0, body.passivePoints);
        assertTrue(java.util.Arrays.stream(guest.skillTree).anyMatch(n -> n.id.equals(id) && n.purchased));
    }

    @Test
    void aJoinedPlayersGlyphEtchChangesItsCastOnTheHost() throws IOException {
        GamePanel host = player("host", "Hana", 65L);
        GamePanel guest = player("guest", "Gil", 66L);
        startRun(host, guest);
        PlayerRuntimeState body = host.partyMember(guest.multiplayer.localPlayerId());
        // The compiled commands turned into text, as a baseline to compare after etching.
        String unetched = host.actionRuntime.compilePlayerAction(body.shape, 0, body.activeSkill(0)).commands.toString();

        // The guest etches the first glyph its first action takes: the host's body carries it and casts with it.
        int glyph = 0;
        // The action compiled with no skill gives the base command list that the etch probe below
        // is checked against.
        List<ActionRuntimeCommand> commands = host.actionRuntime.compilePlayerAction(body.shape, 0, null).commands;
        // Probes a fresh copy of the shape's active skills, so the search never changes the body;
        // the first glyph whose etch returns APPLIED is chosen.
        while (ActiveGlyphController.toggleEtch(CharacterBuildSupport.createActiveSkills(body.shape), 0, glyph, -1, true,
                commands, 1) != ActiveGlyphController.EtchResult.APPLIED) {
            glyph++;
        }
        int etched = glyph;
        // Action 0 and the found glyph are selected in the guest's workspace before the purchase,
        // as the dialog would.
        guest.actionsWorkspace.selectedSkill = 0;
        guest.actionsWorkspace.selectedModifier = etched;
        guest.buySelectedActiveModifier();
        // A socket index of zero or more means the glyph now sits in a socket of the host's copy
        // of action 0.
        awaitUntil(() -> body.activeSkill(0).socketForModifier(etched) >= 0, host, guest);
        // The recompiled commands must differ from the baseline, showing the etch changes the cast
        // and not just the build data.
        assertFalse(unetched.equals(
                host.actionRuntime.compilePlayerAction(body.shape, 0, body.activeSkill(0)).commands.toString()));
        awaitUntil(() -> guest.replicaAppliedBuild.actions().get(0).socketModifiers().contains(etched), host, guest);
        assertTrue(guest.activeSkills[0].socketForModifier(etched) >= 0);
    }

    @Test
    void aGuestsHudShowsItsOwnBodysStatusAndExperience() throws IOException {
        GamePanel host = player("host", "Hana", 67L);
        GamePanel guest = player("guest", "Gil", 68L);
        startRun(host, guest);
        PlayerRuntimeState body = host.partyMember(guest.multiplayer.localPlayerId());

        // The guest's body is slowed and earns part of a level on the host; the host itself is not slowed.
        host.portal.modifiers.activeEliteMods = 2;
        // Half of the first level's experience, so the guest's body gains experience without
        // levelling.
        host.awardCombatExperience(GameplayBalanceModel.experienceToNextLevel(1) / 2);
        // The slow is applied to the guest's body on the host only; the host's own player stays
        // clear.
        body.condition.slowTimer = 600;
        awaitUntil(() -> guest.experience > 0 && !guest.activeDebuffs().isEmpty(), host, guest);
        assertEquals(body.experience, guest.experience);
        // The first debuff the guest shows must be the slow from its body.
        assertEquals(PlayerStatusEffectService.Effect.SLOW, guest.activeDebuffs().get(0).descriptor().effect());
        assertTrue(host.activeDebuffs().isEmpty());
        awaitUntil(() -> guest.portal.modifiers.activeEliteMods == 2, host, guest);
        // An enemy far from every player is not sent; the others are.
        Enemy far = host.combat.runtime.enemies.get(0);
        // The far enemy is put at twice the presentation radius, and the body is moved onto the
        // host, so no player is within range of it.
        far.x = host.playerX + MultiplayerReplicationInterest.PRESENTATION_RADIUS * 2;
        far.y = host.playerY;
        body.x = host.playerX;
        body.y = host.playerY;
        // Builds a snapshot directly with an empty list argument, without waiting for a send.
        List<dev.branolio.simulation.DynamicWorldSnapshot.EntityState> sent = host.dedicatedWorldSnapshot(List.of()).entities();
        // Relies on the enemies list holding at least two entries, the first used as the far one
        // and the second as the near one.
        assertFalse(sent.contains(far.multiplayerSnapshot()));
        Enemy near = host.combat.runtime.enemies.get(1);
        // 40 pixels from both players, well inside the radius, so this enemy is sent.
        near.x = host.playerX + 40;
        near.y = host.playerY;
        assertTrue(host.dedicatedWorldSnapshot(List.of()).entities().contains(near.multiplayerSnapshot()));
        // The party's portal board reaches the guest's MAPS screen.
        assertEquals(host.portal.board.nodes().size(), guest.portal.board.nodes().size());
        assertEquals(host.portal.board.nodes().get(0).uid, guest.portal.board.nodes().get(0).uid);
        // The body's minion is on its owner's minion panel, not on the host's.
        SemanticActionEntity minion = GamePanelCombatTest.testEntity(SemanticActionEntity.Kind.SUMMON, body.x, body.y, 12,
                0.0);
        minion.semanticMinion = true;
        minion.summonShape = minion.summonMaxShape = 100.0;
        minion.life = minion.maxLife = 6000;
        minion.sourcePlayerId = body.id;
        host.semantics.add(minion);
        // Counted on the owner's panel only; the host's panel shows none of it.
        awaitUntil(() -> guest.minionSnapshot().totalHosts() == 1, host, guest);
        assertEquals(0, host.minionSnapshot().totalHosts());
    }

    @Test
    void aPlayerJoiningTheRunningSessionIsAnnouncedToTheGuestToo() throws IOException {
        GamePanel host = player("host", "Hana", 71L);
        GamePanel guest = player("guest", "Gil", 72L);
        String joinCode = startRun(host, guest);
        GamePanel late = player("late", "Lou", 73L);
        join(late, joinCode);
        // All three panels are stepped so the late join reaches the host and its announcement
        // reaches the guest.
        awaitUntil(() -> guest.statusMessage.equals(Text.f("network.arrival.body", "Lou")), host, guest, late);
    }

    @Test
    void eachPartyRowNamesItsOwnPlayerOnHostAndGuest() throws IOException {
        GamePanel host = player("host", "Hana", 69L);
        GamePanel guest = player("guest", "Gil", 70L);
        startRun(host, guest);
        // Waits until the guest's roster has the host's body, so both panels have two participants
        // before names are read.
        awaitUntil(() -> guest.partyRoster.size() == 1, host, guest);
        for (GamePanel panel : List.of(host, guest)) {
            // Sorting makes the check independent of each panel's own order of participants.
            List<String> names = panel.partyParticipants().stream().map(m -> panel.partyMemberName(m.id)).sorted().toList();
            assertEquals(List.of("Gil", "Hana"), names);
        }
    }

    @Test
    void aJoinedPlayersOwnDropIsPickedUpByItsBodyAndReachesItsInventoryOnce() throws IOException {
        GamePanel host = player("host", "Hana", 71L);
        GamePanel guest = player("guest", "Gil", 72L);
        startRun(host, guest);
        PlayerId guestId = guest.multiplayer.localPlayerId();
        PlayerRuntimeState body = host.partyMember(guestId);

        // A drop owned by the guest under its body on the host goes into the body's bag, receipt 1.
        GearItem item = GearDropFactory.commonBase(CoreShape.CIRCLE, null, 1);
        // The drop sits on the body and is owned by the guest, so the host's body picks it up and
        // the host's own player does not.
        host.gameWorld.gearDrops.add(new GearDrop(body.x, body.y, item, guestId));
        awaitUntil(() -> guest.inventory.inventory.size() == 1, host, guest);
        // The same item object is in the body's bag, and the floor list is empty.
        assertEquals(List.of(item), body.bag);
        assertTrue(host.gameWorld.gearDrops.isEmpty());
        assertEquals(item.name, guest.inventory.inventory.get(0).name);

        // The guest equips it: the host's body wears it, and the next build (same receipt) notifies nothing new.
        guest.equipInventoryItemToSlot(0, -1);
        awaitUntil(() -> guest.inventory.equippedCore != null, host, guest);
        assertEquals(item, body.equippedCore());
        assertTrue(body.bag.isEmpty() && guest.inventory.inventory.isEmpty());
        // Only one notice names the item, so the same receipt in a later build does not announce
        // the pickup again.
        assertEquals(1, guest.notices.recentHistory().stream()
                .filter(entry -> entry.message().contains(item.name)).count(), "one pickup notice");
    }

    @Test
    void aDropIsDrawnOnlyByItsOwnersClient() throws IOException {
        GamePanel host = player("host", "Hana", 75L);
        GamePanel guest = player("guest", "Gil", 76L);
        startRun(host, guest);
        PlayerId guestId = guest.multiplayer.localPlayerId();
        // 700 pixels to the right of the host, held inside the world's width by clampToWorld.
        double x = GamePanel.clampToWorld(host.playerX + 700, host.gameWorld.worldWidth);
        GearDrop hosts = new GearDrop(x, host.playerY, GearDropFactory.commonBase(CoreShape.CIRCLE, null, 1),
                PlayerId.LOCAL);
        GearDrop guests = new GearDrop(x, host.playerY + 60, GearDropFactory.commonBase(CoreShape.CIRCLE, null, 1),
                guestId);
        host.gameWorld.gearDrops.add(hosts);
        host.gameWorld.gearDrops.add(guests);
        // The drop is matched by network id, because the guest's copy is a separate object.
        awaitUntil(() -> guest.gameWorld.gearDrops.stream().anyMatch(drop -> drop.networkEntityId.equals(guests.networkEntityId)),
                host, guest);
        // Only the guest's drop arrives; a drop owned by the host is never replicated.
        assertEquals(1, guest.gameWorld.gearDrops.size(), "the host's drop never reaches the guest");
        assertTrue(host.drawsGearDrop(hosts));
        assertFalse(host.drawsGearDrop(guests), "the host does not draw the guest's drop");

        // A floor surface laid near the party reaches the guest's floor with the same snapshots.
        int row = (int) (host.playerY / GamePanel.TILE_SIZE);
        int col = (int) (host.playerX / GamePanel.TILE_SIZE);
        host.world.surfaces.deposit(new WorldSurfaceRuntime.Deposit(WorldSurfaceRuntime.Kind.RESIN, row, col, 3, 6000, 0,
                java.awt.Color.ORANGE, ShapeChoice.CIRCLE, false));
        // The guest's floor shows a surface on exactly that tile.
        awaitUntil(() -> guest.world.surfaces.presentations().stream()
                .anyMatch(surface -> surface.row() == row && surface.col() == col), host, guest);
    }

    @Test
    void aGuestsStalledFrameLoopIsReportedInItsDiagnostics() throws IOException, InterruptedException {
        GamePanel host = player("host", "Hana", 77L);
        GamePanel guest = player("guest", "Gil", 78L);
        startRun(host, guest);
        // Neither panel is stepped for 800 ms, so the guest's frame loop is seen as stalled once
        // stepping starts again.
        Thread.sleep(800L);
        awaitUntil(() -> guest.multiplayerDiagnostics.stream().anyMatch(line -> line.startsWith("Replica EDT stalled")),
                host, guest);
    }

    @Test
    void thePartyPlantsATerrainSectionOnlyOnceEveryPlayerChoseIt() throws IOException {
        GamePanel host = player("host", "Hana", 91L);
        GamePanel guest = player("guest", "Gil", 92L);
        startRun(host, guest);
        // Progress is restored so the board has nodes where terrain can be planted.
        host.portal.board.restoreLegacyProgress(7);
        // The first node with no placement failure, given the host's current terrain work.
        RecursionBoard.Node target = host.portal.board.nodes().stream()
                .filter(node -> host.portal.board.terrainPlacementFailure(node, host.portal.terrainBusy).isEmpty())
                .findFirst().orElseThrow();
        awaitUntil(() -> guest.portal.board.rootCapsules() == 1, host, guest);

        // The host's vote alone plants nothing; the guest's vote for the same section, sent from its dialog, does.
        host.plantTerrain("ROOT:" + target.uid);
        assertEquals(1, host.portal.board.rootCapsules());
        guest.plantTerrain("ROOT:" + target.uid);
        // The guest's vote for the same uid completes the vote, so the host plants and uses the
        // capsule.
        awaitUntil(() -> host.portal.board.rootCapsules() == 0, host, guest);
        assertEquals(MapBiome.VERDANT_MOSAIC, target.regionBiome);
        awaitUntil(() -> guest.portal.board.rootCapsules() == 0
                && guest.statusMessage.contains("planted"),
                host, guest);
    }

    @Test
    void theHostsChromaticNodesReachTheGuestWhoseDeltasKeepApplying() throws IOException {
        GamePanel host = player("host", "Hana", 81L);
        GamePanel guest = player("guest", "Gil", 82L);
        startRun(host, guest);
        // Id 900 at the host's position, so the node falls inside the guest's interest area.
        host.gameWorld.chromaticNodes.add(new ChromaticNode(900, 0, 5L, host.playerX, host.playerY,
                ChromaticNode.Channel.BLUE, true));
        long tick = host.gameTick;
        // Past a checkpoint interval: every delta after the node appeared applies on the guest, none needs a resync.
        awaitUntil(() -> host.gameTick > tick + 330 || guest.multiplayer.clientDisconnected(), host, guest);
        assertFalse(guest.multiplayer.clientDisconnected(), guest.multiplayer.disconnectReason());
        assertTrue(guest.gameWorld.chromaticNodes.stream().anyMatch(node -> node.id == 900));
        // No resync was ever asked for, so every delta after the node appeared applied in order.
        assertEquals(0L, host.multiplayer.recoveryMetrics().requested(), guest.multiplayerDiagnostics::toString);
        // The host's portal objective (timer, enemies remaining) comes with the same snapshots.
        PortalObjectiveHudModel objective = guest.portalObjectiveModel();
        assertNotNull(objective);
        assertEquals(host.portalObjectiveModel().activeEnemies(), objective.activeEnemies());
        // The host clears the map: the guest's minimap reads it complete, though the guest spent no spawn budget.
        assertFalse(guest.isMapComplete());
        // Spawn budget settings that count as cleared on the host once no enemies are left.
        host.director.configureMap(0, 9999);
        host.combat.runtime.enemies.forEach(enemy -> enemy.dead = true);
        // Removes the enemies marked dead above, so the objective completes on the host and is
        // replicated.
        host.removeDeadEnemies();
        awaitUntil(() -> guest.portalObjectiveModel().complete(), host, guest);
        assertTrue(guest.isMapComplete());
    }

    @Test
    void aGuestThatLostItsHostKeepsItsRunAndReconnectsFromTheNotice() throws IOException {
        GamePanel host = player("host", "Hana", 141L);
        GamePanel guest = player("guest", "Gil", 142L);
        startRun(host, guest);

        // The host hangs (nothing closes cleanly): only the guest's frames run until its heartbeat times out.
        awaitUntil(guest.multiplayer::clientDisconnected, guest);
        assertEquals(GameState.PLAYING, guest.ui.state, "the run stays on screen");
        // The network notice offers a reconnect to the host instead of returning to the menu.
        assertEquals(ContextualNotificationService.Action.RECONNECT_HOST, hostNotice(guest).actionLink().action());

        // Its Reconnect, clicked where the card draws it, reclaims the seat with the kept lease.
        Rectangle reconnect = ContextualNotificationRenderer.actionBounds(
                GamePanelInterfaceNoticeTest.paintAndFindCard(guest, Text.t("network.disconnected.title")));
        // The click lands 20 pixels in from the left and halfway down the rectangle where the card
        // draws its action.
        GamePanelInterfaceNoticeTest.click(guest, reconnect.x + 20, reconnect.y + reconnect.height / 2);
        // One frame lets the click take effect, so the notice reads "reconnecting" before any
        // network reply.
        guest.stepFrame();
        assertEquals(Text.t("network.reconnecting"), hostNotice(guest).message());
        // Waits for the guest's predictor and for the host to see the same seat connected again.
        awaitUntil(() -> !guest.multiplayer.clientDisconnected() && guest.replicaPredictor.ready()
                && host.multiplayer.playerConnected(guest.multiplayer.localPlayerId()), host, guest);
        assertNull(hostNotice(guest), "the notice goes once the host is back");
    }

    @Test
    void aGuestWhoseReconnectTheHostRefusesLeavesTheRunForTheConnectScreen() throws IOException {
        GamePanel host = player("host", "Hana", 143L);
        GamePanel guest = player("guest", "Gil", 144L);
        startRun(host, guest);
        PlayerId seat = guest.multiplayer.localPlayerId();
        // As before, only the guest is stepped until its heartbeat times out.
        awaitUntil(guest.multiplayer::clientDisconnected, guest);
        // Meanwhile the host saw the guest go and voted its seat away: the guest's lease is no longer honoured.
        awaitUntil(() -> !host.multiplayer.playerConnected(seat), host);
        // The vote removes the seat, so the lease the guest kept no longer leads back into the
        // run.
        host.multiplayer.toggleRemovalVote(seat);
        Rectangle reconnect = ContextualNotificationRenderer.actionBounds(
                GamePanelInterfaceNoticeTest.paintAndFindCard(guest, Text.t("network.disconnected.title")));
        GamePanelInterfaceNoticeTest.click(guest, reconnect.x + 20, reconnect.y + reconnect.height / 2);
        awaitUntil(() -> guest.ui.state == GameState.MULTIPLAYER_CONNECT, host, guest);
        assertFalse(guest.runInProgress, "no solo copy of the host's map goes on");
    }

    /**
     * The first visible notice in the NETWORK category, or null when there is none, which lets
     * callers assert it has gone.
     */
    private static ContextualNotificationService.Notice hostNotice(GamePanel guest) {
        return guest.notices.visibleNotices().stream().map(ContextualNotificationService.VisibleNotice::notice)
                .filter(notice -> notice.category() == ContextualNotificationService.Category.NETWORK)
                .findFirst().orElse(null);
    }

    @Test
    void connectScreenPaintsItsPanelWhereItsButtonsAreHit() throws IOException {
        GamePanel panel = player("painter", "Pia", 14L);
        // Opens the connect screen from the main menu's multiplayer button.
        click(panel, MainMenuLayout.multiplayer(panel.uiWidth(), panel.uiHeight()));
        BufferedImage frame = new BufferedImage(panel.uiWidth(), panel.uiHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        panel.paintFrame(g);
        g.dispose();
        Rectangle bounds = panel(panel);
        // A pixel 10 pixels inside the panel's left edge, at its vertical centre, must have the
        // surface colour, so the drawn panel matches the hit rectangles.
        assertEquals(UiTheme.SURFACE.getRGB(), frame.getRGB(bounds.x + 10, (int) bounds.getCenterY()));
    }

    /** A panel with its own profile file and one profile created on the profiles screen. */
    GamePanel player(String folder, String name, long seed) throws IOException {
        // One profile file per folder, so players never share a profile unless a test reopens the
        // same path.
        Path profiles = Files.createDirectories(temp.resolve(folder)).resolve("multiplayer-profiles.properties");
        GamePanel panel = open(profiles, seed);
        // Profiles screen: a name is typed, Enter creates the profile, Escape returns to shape
        // selection.
        click(panel, MainMenuLayout.profile(panel.uiWidth(), panel.uiHeight()));
        assertEquals(GameState.MULTIPLAYER_PROFILES, panel.ui.state);
        type(panel, name);
        key(panel, KeyEvent.VK_ENTER);
        assertEquals(name, panel.multiplayer.selectedProfile().displayName());
        key(panel, KeyEvent.VK_ESCAPE);
        assertEquals(GameState.SELECT_SHAPE, panel.ui.state);
        return panel;
    }

    /**
     * Each panel is headless with its own seed, and is added to opened before the profiles load so
     * closePanels covers it.
     */
    private GamePanel open(Path profiles, long seed) {
        GamePanel panel = new GamePanel(true, seed);
        opened.add(panel);
        panel.loadMultiplayerProfiles(profiles);
        return panel;
    }

    /** A dedicated server with a new world on a free loopback port, run on its own loop, its console fed by the test. */
    static final class DedicatedRun implements AutoCloseable {
        /**
         * Saved so close can put the real standard input back.
         */
        final InputStream standardInput = System.in;
        final PipedOutputStream console = new PipedOutputStream();
        final DedicatedServerProcess server;
        final Thread loop;

        DedicatedRun(Path temp) throws IOException {
            // Standard input becomes a pipe fed by command, and it is set before the server is
            // built or started.
            System.setIn(new PipedInputStream(console));
            Path home = Files.createDirectories(temp.resolve("server"));
            // Port 0 lets the system pick a free port; the properties and checkpoint files live in
            // the test's server folder.
            server = new DedicatedServerProcess(DedicatedServerConfiguration.parse(new String[] {
                    "--server-properties=" + home.resolve("server.properties"),
                    "--server-checkpoint=" + home.resolve("world.checkpoint"),
                    "--server-bind=127.0.0.1", "--server-port=0", "--server-open-joins", "--new"}));
            // A named platform thread runs the server's loop, and isAlive is checked on it later.
            loop = Thread.ofPlatform().name("test-dedicated-loop").start(server::run);
        }

        /**
         * Each command is one newline-terminated UTF-8 line, flushed so the server can read it at
         * once.
         */
        void command(String line) throws IOException {
            console.write((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            console.flush();
        }

        @Override
        public void close() throws Exception {
            server.stop();
            loop.join(10_000L);
            server.close();
            console.close();
            System.setIn(standardInput);
        }
    }

    /** Hosts a lobby on a free loopback port from the main menu; returns its join code. */
    private String hostLobby(GamePanel host) throws IOException {
        // Main menu to the connect screen, where IP mode lets an address be typed for hosting.
        click(host, MainMenuLayout.multiplayer(host.uiWidth(), host.uiHeight()));
        assertEquals(GameState.MULTIPLAYER_CONNECT, host.ui.state);
        click(host, layout.ipModeBounds(panel(host)));
        click(host, layout.addressBounds(panel(host)));
        // A free loopback port is used, so hosts in different tests don't clash.
        type(host, "127.0.0.1:" + freeLoopbackPort());
        click(host, layout.hostBounds(panel(host)));
        assertEquals(GameState.MULTIPLAYER_LOBBY, host.ui.state);
        // The join code is read only after the reveal button has been clicked.
        click(host, layout.revealJoinCodeBounds(panel(host)));
        return host.multiplayer.hostedJoinCode();
    }

    /** Both in a lobby hosted by host, shapes picked and ready; the host starts and the guest's build arrives. */
    String startRun(GamePanel host, GamePanel guest) throws IOException {
        // Host and guest share the lobby order, rows 0 and 1, each side waiting on the other's
        // update before acting.
        String joinCode = hostLobby(host);
        join(guest, joinCode);
        awaitUntil(() -> guest.ui.state == GameState.MULTIPLAYER_LOBBY
                && guest.multiplayer.currentLobbyMembers().size() == 2, host, guest);
        click(host, layout.shapeCycleBounds(panel(host), 0));
        click(host, layout.rowReadyBounds(panel(host), 0));
        awaitUntil(() -> guest.multiplayer.currentLobbyMembers().get(0).ready(), host, guest);
        click(guest, layout.shapeCycleBounds(panel(guest), 1));
        awaitUntil(() -> !guest.multiplayer.currentLobbyMembers().get(1).shapeId().isBlank(), host, guest);
        click(guest, layout.rowReadyBounds(panel(guest), 1));
        awaitUntil(() -> host.multiplayer.currentLobbyMembers().stream().allMatch(m -> m.ready()), host, guest);
        click(host, layout.startBounds(panel(host)));
        // Ends once the guest can predict and has the build from the host, which the build-related
        // tests depend on.
        awaitUntil(() -> guest.replicaPredictor.ready() && guest.replicaAppliedBuild != null, host, guest);
        return joinCode;
    }

    /** The command sequence the authority acknowledged for this replica, as its latest snapshot says. */
    private static long acknowledged(GamePanel replica) {
        // Zero until the replica has a player entry in a snapshot.
        var self = replica.multiplayer.replicaPlayer();
        return self == null ? 0L : self.acknowledgedCommandSequence();
    }

    private void join(GamePanel guest, String joinCode) {
        // A panel sent back to the connect screen (after a leave or a kick) is already there; any
        // other panel opens it from the main menu.
        if (guest.ui.state != GameState.MULTIPLAYER_CONNECT) {
            click(guest, MainMenuLayout.multiplayer(guest.uiWidth(), guest.uiHeight()));
        }
        assertEquals(GameState.MULTIPLAYER_CONNECT, guest.ui.state);
        click(guest, layout.codeModeBounds(panel(guest)));
        click(guest, layout.addressBounds(panel(guest)));
        // Ctrl+A goes to the address field before typing, for a field that may already hold an
        // earlier code, as on a rejoin.
        guest.handleKeyPressed(new KeyEvent(guest, KeyEvent.KEY_PRESSED, 0L, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_A,
                KeyEvent.CHAR_UNDEFINED));
        type(guest, joinCode);
        click(guest, layout.joinBounds(panel(guest)));
    }

    /** Up, down, left or right: the first direction with open floor two tiles away from the body. */
    private static int openDirectionBinding(GamePanel host, PlayerRuntimeState body) {
        // Up, down, left, right as unit steps in x and y.
        double[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int binding = 0; binding < directions.length; binding++) {
            // Two tiles in the chosen direction from the body.
            double x = body.x + directions[binding][0] * 2 * GamePanel.TILE_SIZE;
            double y = body.y + directions[binding][1] * 2 * GamePanel.TILE_SIZE;
            // Both the point two tiles away and the tile in between must be open for a body of the
            // host's player radius.
            if (!host.isBlockedWorld(x, y, host.playerRadius)
                    && !host.isBlockedWorld((x + body.x) / 2, (y + body.y) / 2, host.playerRadius)) {
                return binding;
            }
        }
        // fail throws, so the return after it is only there for the compiler.
        fail("no open floor around the joined player");
        return -1;
    }

    private Rectangle panel(GamePanel panel) {
        // The menu panel's bounds for this panel's UI size, the base for every hit rectangle the
        // layout gives.
        return layout.panelBounds(panel.uiWidth(), panel.uiHeight());
    }

    static void click(GamePanel panel, Rectangle target) {
        // The centre of the target; press and release are both sent, like a real left click.
        int x = (int) target.getCenterX();
        int y = (int) target.getCenterY();
        panel.handleMousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false,
                MouseEvent.BUTTON1));
        panel.handleMouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    private static void type(GamePanel panel, String text) {
        for (char ch : text.toCharArray()) {
            // One KEY_TYPED event per character, with no key code, as text entry delivers them.
            panel.handleKeyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, ch));
        }
    }

    static void key(GamePanel panel, int keyCode) {
        // Press only, with no release; the tests' keys act on press.
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** Steps every panel one frame at about 60 Hz until the condition holds; fails after 30 s. */
    static void awaitUntil(BooleanSupplier condition, GamePanel... panels) {
        // The deadline is fixed at the start; the check below runs before any step, so a condition
        // that already holds returns without stepping.
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                List<String> lines = new ArrayList<>();
                for (GamePanel panel : panels) {
                    // For each panel given, the failure lists its state, its failure field and its
                    // multiplayer diagnostics.
                    lines.add(panel.ui.state + " failure=" + panel.failure + " " + panel.multiplayerDiagnostics);
                }
                fail("timed out: " + lines);
            }
            // Only the panels passed in advance; the others are frozen, which the host-hang tests
            // rely on.
            for (GamePanel panel : panels) {
                panel.stepFrame();
            }
            try {
                // About 16 ms between rounds gives roughly 60 frames a second, so timers run near
                // real time.
                Thread.sleep(16L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    private static int freeLoopbackPort() throws IOException {
        // Binds port 0 on loopback with a backlog of 1, reads the port the system picked, and
        // closes the socket so the host can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
