import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The party's save point, with GamePanelMultiplayerTest's two headless panels on 127.0.0.1: a portal to
 * the next depth pauses the party until every player has written its own save.
 */
class PartyProgressionSaveTest extends MultiplayerPartyTest {
    @Test
    void aPortalToTheNextDepthPausesThePartyUntilEveryPlayerSavedItsOwnProgress() throws IOException {
        GamePanel host = party.player("host", "Hana", 161L);
        GamePanel guest = party.player("guest", "Gil", 162L);
        // The guest writes to its own save file under the test's temporary directory.
        Path own = Files.createDirectories(temp.resolve("saves")).resolve("gil.properties");
        guest.campaign.selectSave(own, "Gil's run");
        party.startRun(host, guest);
        // The guest's own save is of level 1; its body on the host reaches level 2.
        SaveSnapshot before = new SaveSnapshot();
        before.shape = guest.selectedShape;
        before.level = 1;
        SaveManager.store(own, before.toProperties(), "Shape RPG save");
        // This awards exactly the experience from level 1 to 2.
        host.awardCombatExperience(GameplayBalanceModel.experienceToNextLevel(1));
        GamePanelMultiplayerTest.awaitUntil(() -> guest.level == 2, host, guest);

        // The host goes through a portal to depth 2 while the guest's frames wait: the host holds its world.
        host.enterWorldPortal(new WorldPortal(host.playerX, host.playerY, "Next", 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
                null, null, MapBiome.PRISM_GALLERY, 77L, java.awt.Color.WHITE, false));
        // Only the host is stepped here, so the guest has not saved yet and the host stays paused
        // on depth 2.
        GamePanelMultiplayerTest.awaitUntil(() -> host.campaign.mapDepth == 2 && host.ui.state == GameState.PLAYING
                && host.multiplayer.sessionPaused(), host);
        long held = host.gameTick;
        GamePanelMultiplayerTest.awaitUntil(() -> guest.multiplayer.sessionPaused()
                && "2".equals(savedLevel(guest, own)), guest);
        assertTrue(host.multiplayer.sessionPaused());
        // While paused, the host's tick did not advance at all.
        assertEquals(held, host.gameTick);

        // The host hears the guest's save: the party plays on.
        GamePanelMultiplayerTest.awaitUntil(() -> !host.multiplayer.sessionPaused()
                && !guest.multiplayer.sessionPaused() && host.gameTick > held + 30, host, guest);
    }

    private static String savedLevel(GamePanel panel, Path save) {
        try {
            // Pending writes are flushed before reading. An unreadable file yields null, so the
            // wait simply retries.
            panel.saveWriter.flushBlocking();
            return SaveManager.load(save).getProperty("level");
        } catch (IOException unreadable) {
            return null;
        }
    }
}
