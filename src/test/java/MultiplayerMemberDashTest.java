import dev.branolio.simulation.PlayerId;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A joined player's dash on 127.0.0.1, through GamePanelMultiplayerTest's two headless panels. */
class MultiplayerMemberDashTest extends MultiplayerPartyTest {
    @Test
    void aGuestsSpaceDashesItsBodyOnTheHost() throws IOException {
        GamePanel host = party.player("host", "Hana", 181L);
        GamePanel guest = party.player("guest", "Gil", 182L);
        party.startRun(host, guest);
        PlayerId guestId = guest.multiplayer.localPlayerId();
        PlayerRuntimeState body = host.partyMember(guestId);
        // Baseline of guest inputs the host has acknowledged.
        long before = host.multiplayer.acknowledgedSequence(guestId);
        // Space goes out as a pressed dash (the replica's held bits leave the dash out).
        GamePanelMultiplayerTest.key(guest, KeyEvent.VK_SPACE);
        // Ends either on the dash or once the host has acknowledged more than 30 further guest
        // inputs. A lost dash then fails the assertion below instead of waiting out the timeout.
        GamePanelMultiplayerTest.awaitUntil(() -> body.movement.dashCooldown > 0
                || host.multiplayer.acknowledgedSequence(guestId) > before + 30, host, guest);
        assertTrue(body.movement.dashCooldown > 0 && body.movement.dashInvulnerabilityTimer > 0,
                "the guest's body dashed on the host");
    }
}
