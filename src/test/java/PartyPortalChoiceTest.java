/*
 * Drives the party's shared portal draft from both panels. Enter on a MAPS or Nexus station screen
 * marks a player ready, and partyMessage counts the ready players as n/2. The forward portal opens
 * only once both players are ready for the same proposal. Changing the proposal, by adding a
 * modifier or picking another node, resets readiness, while a route change needs both votes. Other
 * tests cover replay costs from the guest's own items and the Nexus unlocking on the party
 * campaign.
 */
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A host and a guest on 127.0.0.1 (GamePanelMultiplayerTest's lobby): the party's next portal is chosen
 * on each player's MAPS screen with Enter, and opens only once every player is ready for the same one.
 */
class PartyPortalChoiceTest extends MultiplayerPartyTest {
    @Test
    void thePartyGoesThroughTheOfferedPortalOnlyOnceEveryPlayerChoseIt() throws Exception {
        GamePanel host = party.player("host", "Hana", 131L);
        GamePanel guest = party.player("guest", "Gil", 132L);
        party.startRun(host, guest);
        // The guest waits below for the offer that follows this clear.
        host.bossDefeated = true;
        // The complete map (its clear unlocks depth 2) offers the next trunk portal on the campaign's pathway; the guest's header shows it.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.partyPortalDraft() != null
                && guest.frontierTrunkNode().depth == 2, host, guest);
        PartyPortalDraftService.View offered = guest.partyPortalDraft();
        assertEquals(2, offered.portal().baseDepth);
        // The first offer is the trunk portal of base depth 2 on route ASCENT_2.
        assertEquals("ASCENT_2", offered.selectedRouteId());

        guest.openMapItemsScreen();
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_ENTER);
        // One of two must be counted ready, and the message names the host player, who has not
        // chosen yet.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.portal.partyMessage.contains("1/2")
                && guest.portal.partyMessage.contains("Hana"), host, guest);
        // One player's choice alone opens nothing.
        assertEquals(1, host.campaign.mapDepth);
        assertNull(host.forwardPortal());

        // A modifier the host adds changes the proposal: the guest's readiness no longer counts.
        host.openMapItemsScreen();
        // A PACK_MOD stack is appended and held by its index, the last in the list, so the next
        // Enter uses it.
        host.inventory.mapInventory.add(new MapItemStack(MapItemType.PACK_MOD, Rarity.COMMON, 1));
        host.portal.workspace.heldItemIndex = host.inventory.mapInventory.size() - 1;
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_ENTER);
        // This Enter applies the modifier and does not ready the host: the total becomes 1 and
        // readiness drops to 0/2.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.partyPortalDraft().contributedModifierTotal() == 1
                && guest.portal.partyMessage.contains("0/2"), host, guest);
        // The second Enter readies the host, so the message counts 1/2 and names the guest, and
        // the depth stays 1.
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_ENTER);
        assertTrue(host.portal.partyMessage.contains("1/2") && host.portal.partyMessage.contains("Gil"),
                host.portal.partyMessage);
        assertEquals(1, host.campaign.mapDepth);

        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_ENTER);
        GamePanelMultiplayerTest.awaitUntil(() -> host.campaign.mapDepth == 2 && guest.campaign.mapDepth == 2
                && host.ui.state == GameState.PLAYING && guest.ui.state == GameState.PLAYING, host, guest);
        // After the shared step the campaign is at depth 2 with one completed portal and no
        // options left, and the pack mod is active once.
        assertEquals(2, host.multiplayer.partyCampaign().currentDepth());
        assertEquals(1, host.multiplayer.partyCampaign().completedPortals());
        assertTrue(host.multiplayer.partyCampaign().portalOptions().isEmpty());
        assertEquals(1, host.portal.modifiers.activePackMods);
        // The next clear's offer has no one ready yet: neither header keeps the last depth's 2/2.
        host.bossDefeated = true;
        GamePanelMultiplayerTest.awaitUntil(() -> host.portal.partyMessage.contains("0/2")
                && guest.portal.partyMessage.contains("0/2"), host, guest);
    }

    @Test
    void aNewProposalClearsTheReadinessGivenForTheOldOne() throws Exception {
        GamePanel host = party.player("host", "Hana", 141L);
        GamePanel guest = party.player("guest", "Gil", 142L);
        party.startRun(host, guest);
        // Restoring progress to 6 puts the frontier trunk at depth 6, and the guest waits to see
        // that too.
        host.portal.board.restoreLegacyProgress(6);
        RecursionBoard.Node first = host.frontierTrunkNode();
        // A branch beside the frontier, its signal charged so it may be entered.
        RecursionBoard.Node other = host.portal.board.nodes().stream()
                .filter(node -> !node.trunk && host.portal.board.node(node.parentId) != null
                        && host.portal.board.node(node.parentId).cleared)
                .findFirst().orElseThrow();
        host.portal.board.addTransmittedSignal(other, 2);
        // The guest finds the node by uid and uses its own id for selection below, while the host
        // uses other.id.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.portal.board.unlocked(guest.portal.board.node(other.uid))
                && guest.frontierTrunkNode().depth == 6, host, guest);

        host.openMapItemsScreen();
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_ENTER);
        // With nothing else selected, the host's Enter proposes the frontier trunk node.
        assertEquals(first.id, host.portalDraft.recursionNodeId());
        assertTrue(host.portal.partyMessage.contains("1/2"));

        guest.openMapItemsScreen();
        guest.portal.workspace.selectedBoardNodeId = guest.portal.board.node(other.uid).id;
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_ENTER);
        // The guest proposed another route: the host's readiness was for the old proposal, so one of two is ready.
        GamePanelMultiplayerTest.awaitUntil(() -> host.portalDraft.recursionNodeId() == other.id, host, guest);
        assertTrue(host.portal.partyMessage.contains("1/2") && host.portal.partyMessage.contains("Hana"),
                host.portal.partyMessage);
        assertNull(host.forwardPortal());

        // The host readies for the new proposal, so both agree and the party enters the branch at
        // its depth.
        host.portal.workspace.selectedBoardNodeId = other.id;
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_ENTER);
        GamePanelMultiplayerTest.awaitUntil(() -> host.portal.mapSession.activeRecursionNodeId == other.id
                && host.ui.state == GameState.PLAYING, host, guest);
        assertEquals(other.depth, host.campaign.mapDepth);
    }

    @Test
    void theNexusPathwayTheMajorityVotedForIsTheOneThePartyTakes() throws Exception {
        GamePanel host = party.player("host", "Hana", 151L);
        GamePanel guest = party.player("guest", "Gil", 152L);
        party.startRun(host, guest);
        // Restoring progress to 11 and generating depth 10 sets up an offer with more than one
        // route, which the wait below checks for.
        host.portal.board.restoreLegacyProgress(11);
        host.generateDepth(10);
        host.bossDefeated = true;
        GamePanelMultiplayerTest.awaitUntil(() -> guest.partyPortalDraft() != null
                && guest.partyPortalDraft().routes().size() > 1 && guest.frontierTrunkNode().depth == 11, host, guest);
        PartyPortalDraftService.View offered = guest.partyPortalDraft();
        var pathway = offered.routes().get(1);
        // The host's briefing bounds are used for the clicks on both panels.
        Rectangle rows = host.mapsBriefingBounds();
        guest.openMapItemsScreen();
        host.openMapItemsScreen();

        // One of two votes does not change the party's pathway.
        GamePanelMultiplayerTest.click(guest, PartyPortalDraftHeaderRenderer.routeBounds(rows, 1, offered.routes().size()));
        GamePanelMultiplayerTest.awaitUntil(() -> guest.portal.partyMessage.contains("1/2"), host, guest);
        assertEquals(offered.routes().get(0).optionId(), host.portalDraft.selectedRouteId());
        // The host's vote makes two of two, so the route changes at once on the host and is then
        // awaited on the guest.
        GamePanelMultiplayerTest.click(host, PartyPortalDraftHeaderRenderer.routeBounds(rows, 1, offered.routes().size()));
        assertEquals(pathway.optionId(), host.portalDraft.selectedRouteId());
        GamePanelMultiplayerTest.awaitUntil(() -> pathway.optionId().equals(guest.partyPortalDraft().selectedRouteId()),
                host, guest);

        // Readiness is given after the route vote, first by the guest and then by the host, to
        // move to depth 11.
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_ENTER);
        GamePanelMultiplayerTest.awaitUntil(() -> host.portal.partyMessage.contains("1/2"), host, guest);
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_ENTER);
        GamePanelMultiplayerTest.awaitUntil(() -> host.campaign.mapDepth == 11 && guest.campaign.mapDepth == 11,
                host, guest);
        // Taking the pathway records one step of its objective on the party campaign.
        assertEquals(1, host.multiplayer.partyCampaign().objectiveProgress().get(pathway.objectiveId()));
    }

    @Test
    void theNexusStationOpensItsPortalForThePartyOnlyOnceEveryPlayerChoseIt() throws Exception {
        GamePanel host = party.player("host", "Hana", 161L);
        GamePanel guest = party.player("guest", "Gil", 162L);
        party.startRun(host, guest);
        host.portal.board.restoreLegacyProgress(11);
        GamePanelMultiplayerTest.awaitUntil(() -> guest.frontierTrunkNode().depth == 11, host, guest);
        // The party goes back to the Echo Nexus through a return portal.
        host.campaign.nexusUnlocked = true;
        host.openNexusReturnPortal();
        // orElseThrow fails the test if no portal marked nexusReturn was opened.
        host.enterWorldPortal(host.gameWorld.worldPortals.stream().filter(p -> p.nexusReturn).findFirst().orElseThrow());
        GamePanelMultiplayerTest.awaitUntil(() -> host.campaign.inNexus && host.ui.state == GameState.PLAYING,
                host, guest);
        // The Nexus reaches the guest as a world of its own: it stands in it and keeps receiving the host's ticks.
        long nexusTick = host.gameTick;
        // replicaHydratedTick must pass the tick read on the host after arrival, which shows the
        // guest still receives updates inside the Nexus.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.campaign.inNexus && guest.replicaHydratedTick > nexusTick,
                host, guest);
        // The message supplier lists the host's diagnostics only if no line starts with the
        // publication message.
        assertTrue(host.multiplayerDiagnostics.stream().noneMatch(line -> line.startsWith("Hosted world publication")),
                host.multiplayerDiagnostics::toString);

        // Each player picks the station's depth-11 entry (its second row) and presses Enter.
        host.openRunPanel(GameState.NEXUS_PORTAL_SELECT);
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_DOWN);
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_ENTER);
        // After the host alone chooses, the count is 1/2 and names the guest, no portal is open,
        // and the draft's node is at depth 11.
        assertTrue(host.portal.partyMessage.contains("1/2") && host.portal.partyMessage.contains("Gil"),
                host.portal.partyMessage);
        assertNull(host.forwardPortal());
        assertEquals(11, host.portal.board.node(host.portalDraft.recursionNodeId()).depth);

        guest.openRunPanel(GameState.NEXUS_PORTAL_SELECT);
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_DOWN);
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_ENTER);
        // The guest's matching choice moves both panels to depth 11 and takes the host out of the
        // Nexus.
        GamePanelMultiplayerTest.awaitUntil(() -> host.campaign.mapDepth == 11 && guest.campaign.mapDepth == 11
                && !host.campaign.inNexus && host.ui.state == GameState.PLAYING, host, guest);
    }

    @Test
    void aGuestsReplayOfAClearedMapIsPaidWithAPortalFromItsOwnMapItems() throws Exception {
        GamePanel host = party.player("host", "Hana", 181L);
        GamePanel guest = party.player("guest", "Gil", 182L);
        party.startRun(host, guest);
        host.portal.board.restoreLegacyProgress(6);
        RecursionBoard.Node cleared = host.portal.board.trunkNodeAtDepth(3);
        // The guest's body holds the replay's portal; the host holds none.
        List<MapItemStack> items = host.partyMember(guest.multiplayer.localPlayerId()).mapItems;
        items.add(new MapItemStack(MapItemType.PORTAL, Rarity.COMMON, 1));
        // The guest waits until the cleared depth-3 trunk node is visible and cleared on its own
        // board.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.portal.board.node(cleared.uid) != null
                && guest.portal.board.node(cleared.uid).cleared, host, guest);

        guest.openMapItemsScreen();
        guest.portal.workspace.selectedBoardNodeId = guest.portal.board.node(cleared.uid).id;
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_ENTER);
        // The guest's proposal becomes the host's draft, and the host's Enter for the same node
        // opens the replay.
        GamePanelMultiplayerTest.awaitUntil(() -> host.portalDraft.recursionNodeId() == cleared.id, host, guest);
        host.openMapItemsScreen();
        host.portal.workspace.selectedBoardNodeId = cleared.id;
        GamePanelMultiplayerTest.key(host, KeyEvent.VK_ENTER);
        GamePanelMultiplayerTest.awaitUntil(() -> host.campaign.mapDepth == 3 && host.ui.state == GameState.PLAYING,
                host, guest);
        // The stack of one portal is consumed, which leaves the guest's list empty.
        assertTrue(items.isEmpty(), "the guest's own portal paid for its replay");
    }

    @Test
    void thePrismWardensFallOpensTheNexusOnThePartyCampaign() throws Exception {
        GamePanel host = party.player("host", "Hana", 171L);
        GamePanel guest = party.player("guest", "Gil", 172L);
        party.startRun(host, guest);
        // Generating depth 10 and defeating its boss must unlock the Nexus on the shared party
        // campaign.
        host.generateDepth(10);
        host.defeatBoss();
        assertTrue(host.multiplayer.partyCampaign().nexusUnlocked());
    }
}
