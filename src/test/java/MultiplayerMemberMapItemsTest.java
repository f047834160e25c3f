import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A joined player's map items on 127.0.0.1, through GamePanelMultiplayerTest's two headless panels: the
 * map drop its body walks over is its own, shown on its maps screen, and the modifier it applies there
 * goes onto the party's portal draft from its body's map items.
 */
class MultiplayerMemberMapItemsTest extends MultiplayerPartyTest {
    @Test
    void aGuestsMapPickupIsItsOwnAndItsModifierGoesOntoThePartysDraft() throws IOException {
        GamePanel host = party.player("host", "Hana", 171L);
        GamePanel guest = party.player("guest", "Gil", 172L);
        party.startRun(host, guest);
        PlayerRuntimeState body = host.partyMember(guest.multiplayer.localPlayerId());
        // The complete map offers the party's next portal.
        host.bossDefeated = true;
        GamePanelMultiplayerTest.awaitUntil(() -> guest.partyPortalDraft() != null, host, guest);

        // A pack modifier drops beside the guest's body, on its far side from the host: the body picks it up.
        int hostMaps = host.inventory.mapInventory.size();
        // Unit vector from host to body, scaled to 30 pixels, places the drop just beyond the body
        // on the far side from the host.
        double away = Math.hypot(body.x - host.playerX, body.y - host.playerY);
        host.gameWorld.mapDrops.add(new MapDrop(body.x + (body.x - host.playerX) / away * 30.0,
                body.y + (body.y - host.playerY) / away * 30.0, MapItemType.PACK_MOD, Rarity.COMMON, 1));
        GamePanelMultiplayerTest.awaitUntil(() -> guest.inventory.mapInventory.size() == 1, host, guest);
        assertEquals(MapItemType.PACK_MOD, guest.inventory.mapInventory.get(0).type);
        assertEquals(SaveGameCodec.serializeMapItemList(body.mapItems), guest.replicaAppliedBuild.mapItems());
        // The host's own map inventory is unchanged.
        assertEquals(hostMaps, host.inventory.mapInventory.size());

        // The guest holds it on its maps screen and presses Enter: the host's draft takes it from the body,
        // and the party is asked to ready again.
        guest.openMapItemsScreen();
        guest.portal.workspace.heldItemIndex = 0;
        // Its preview is the party portal's, not a refusal for want of a prepared portal of its own.
        assertNotEquals(DecisionPreview.Tone.BLOCKED, guest.mapsModifierPreview().tone, guest.mapsModifierPreview().detail);
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_ENTER);
        // The draft gains one contributed modifier, and the guest's map inventory empties as the
        // body's item is spent.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.partyPortalDraft().contributedModifierTotal() == 1
                && guest.inventory.mapInventory.isEmpty(), host, guest);
        assertTrue(body.mapItems.isEmpty());
        // "0/2": changing the draft clears every ready state, so neither of the two members is
        // ready.
        assertTrue(host.portal.partyMessage.contains("0/2"), host.portal.partyMessage);
    }
}
