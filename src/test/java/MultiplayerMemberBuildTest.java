import dev.branolio.simulation.PlayerId;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A joined player's build on 127.0.0.1, through GamePanelMultiplayerTest's two headless panels (one
 * hosts from the main menu, the other joins by code): its gear mods act on its body on the host,
 * and what its body earned reaches its own save when it leaves.
 */
class MultiplayerMemberBuildTest extends MultiplayerPartyTest {
    @Test
    void aGuestsGearModEditChangesItsBodysGearOnTheHost() throws IOException {
        GamePanel host = party.player("host", "Hana", 81L);
        GamePanel guest = party.player("guest", "Gil", 82L);
        party.startRun(host, guest);
        PlayerRuntimeState body = host.partyMember(guest.multiplayer.localPlayerId());

        // The body holds an item in its bag and a stack of a gear mod that fits it: the guest's build shows both.
        GearItem item = GearDropFactory.commonBase(CoreShape.CIRCLE, null, 1);
        // Takes the first mod type, other than tangent etch, that fits the item. Count 2 leaves
        // one mod after a single apply.
        GearModStack stack = null;
        for (GearModType type : GearModType.values()) {
            GearModStack candidate = new GearModStack(type, GearModStack.CANONICAL_RARITY, 2);
            if (stack == null && type != GearModType.TANGENT_ETCH && GearAffixService.canApplyMod(item, candidate)) {
                stack = candidate;
            }
        }
        item.setLatticeSlot(0);
        body.bag.add(item);
        body.gearMods.add(stack);
        GamePanelMultiplayerTest.awaitUntil(() -> guest.inventory.inventory.size() == 1
                && guest.gearModInventory().size() == 1, host, guest);
        // The guest's replica build carries exactly the host body's mod list.
        assertEquals(SaveGameCodec.serializeGearModList(body.gearMods), guest.replicaAppliedBuild.gearMods());

        // The guest holds the mod and drops it on its bag item: the host's body's item takes it, one mod is spent.
        String before = SaveGameCodec.serializeGearItem(item);
        guest.setHeldGearModIndex(0);
        guest.applyHeldGearModToInventoryItem(0);
        // The host spends one mod: 2 becomes 1.
        GamePanelMultiplayerTest.awaitUntil(() -> body.gearMods.get(0).count == 1, host, guest);
        assertNotEquals(before, SaveGameCodec.serializeGearItem(body.bag.get(0)));
        // The guest's own count follows only after the host's change is replicated.
        GamePanelMultiplayerTest.awaitUntil(() -> guest.gearModInventory().get(0).count == 1, host, guest);
        assertEquals(SaveGameCodec.serializeGearItem(body.bag.get(0)),
                SaveGameCodec.serializeGearItem(guest.inventory.inventory.get(0)));
    }

    @Test
    void aGuestsActionSwapReordersItsBodysActionsOnTheHost() throws IOException {
        GamePanel host = party.player("host", "Hana", 85L);
        GamePanel guest = party.player("guest", "Gil", 86L);
        party.startRun(host, guest);
        PlayerRuntimeState body = host.partyMember(guest.multiplayer.localPlayerId());
        // Captured before the swap, to check that the two actions traded places.
        ActiveSkillBalanceConfig.ActiveSkillId first = body.actionId(0);
        ActiveSkillBalanceConfig.ActiveSkillId second = body.actionId(1);

        // The guest trades its first two actions (the actions screen's drop): the body's order follows, so the
        // guest's first key casts on the host the action its own bar shows there.
        guest.submitBuildMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.ACTION_SWAP, 0, 1, -1,
                () -> guest.swapOwnedActions(0, 1));
        GamePanelMultiplayerTest.awaitUntil(() -> body.actionId(0) == second, host, guest);
        assertEquals(first, body.actionId(1));
        // The guest's local bar and the host's body agree on the first action.
        assertEquals(guest.skillSlots[0].actionId, body.actionId(0));
        GamePanelMultiplayerTest.awaitUntil(() -> second.name().equals(
                guest.replicaAppliedBuild.actions().get(0).actionId()), host, guest);
        assertEquals(second, guest.skillSlots[0].actionId);
    }

    @Test
    void aGuestsBagAndLevelReachItsOwnSaveWhenItLeaves() throws IOException {
        GamePanel host = party.player("host", "Hana", 83L);
        GamePanel guest = party.player("guest", "Gil", 84L);
        // The guest has a level-1 save of its own (the run it last played).
        Path own = Files.createDirectories(temp.resolve("saves")).resolve("gil.properties");
        guest.campaign.selectSave(own, "Gil's run");
        party.startRun(host, guest);
        PlayerId guestId = guest.multiplayer.localPlayerId();
        PlayerRuntimeState body = host.partyMember(guestId);
        // Written after the guest joins. Depth 14 differs from the run's map, so the final check
        // shows the depth came from the guest's own save.
        SaveSnapshot before = new SaveSnapshot();
        before.shape = guest.selectedShape;
        before.level = 1;
        before.mapDepth = 14;
        SaveManager.store(own, before.toProperties(), "Shape RPG save");

        // Its body levels, picks up its own drop on the host and holds a map item.
        host.awardCombatExperience(GameplayBalanceModel.experienceToNextLevel(1));
        GearItem item = GearDropFactory.commonBase(CoreShape.CIRCLE, null, 1);
        // The drop belongs to the guest and lies on its body, so that body picks it up.
        host.gameWorld.gearDrops.add(new GearDrop(body.x, body.y, item, guestId));
        body.mapItems.add(new MapItemStack(MapItemType.PACK_MOD, Rarity.COMMON, 1));
        GamePanelMultiplayerTest.awaitUntil(() -> guest.level == 2 && guest.inventory.inventory.size() == 1
                && guest.inventory.mapInventory.size() == 1, host, guest);

        // The guest leaves: its save holds the body's level, bag and map items, its own world (depth) as it was.
        guest.closeMultiplayer();
        // Waits for the save write to finish, so load reads the file as left on leaving.
        guest.saveWriter.flushBlocking();
        Properties saved = SaveManager.load(own);
        assertEquals("2", saved.getProperty("level"));
        assertEquals(List.of(item.name), SaveGameCodec.deserializeGearList(saved.getProperty("inventory")).stream()
                .map(gear -> gear.name).toList());
        assertEquals(SaveGameCodec.serializeMapItemList(body.mapItems), saved.getProperty("mapInventory"));
        assertEquals("14", saved.getProperty("mapDepth"));
        assertTrue(guest.savesEnabled, "the client saves its own runs again");
    }
}
