/*
 * Mutable inventory state: gear lists, map stacks with a revision counter, mods, equipped slots,
 * crafting wallet and two filter profiles. It also holds markers for pending scrap and etch
 * actions, where -1 (or -99 for the equipment slot) means nothing pending. clearInventoryState
 * empties the holdings and the markers but keeps both filter profiles and filterTourComplete.
 */
import dev.branolio.state.RevisionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class InventoryRuntimeState {
    final List<GearItem> inventory = new ArrayList<>();
    final List<GearItem> stashGear = new ArrayList<>();
    final RevisionList<MapItemStack> mapInventory = new RevisionList<>();
    final List<GearModStack> gearModInventory = new ArrayList<>();
    /**
     * Four peripheral slots; an empty slot holds null.
     */
    final GearItem[] equippedPeripherals = new GearItem[4];
    final CraftingMaterialWallet craftingMaterials = new CraftingMaterialWallet(8);
    final GearFilterProfile pickupFilter = new GearFilterProfile();
    final GearFilterProfile stashFilter = new GearFilterProfile();
    GearItem equippedCore;
    int latticeTabs;
    boolean filterTourComplete;

    int pendingScrapIndex = -1;
    int pendingMapScrapIndex = -1;
    Rarity pendingBulkScrapRarity;
    int pendingPermanentEtchIndex = -1;
    /**
     * Uses -99 as its "no slot" marker rather than -1, and clearPendingTransactions resets it to
     * the same -99.
     */
    int pendingPermanentEtchEquipmentSlot = -99;

    void clearInventoryState() {
        inventory.clear();
        stashGear.clear();
        mapInventory.clear();
        gearModInventory.clear();
        equippedCore = null;
        Arrays.fill(equippedPeripherals, null);
        craftingMaterials.clear();
        latticeTabs = 0;
        clearPendingTransactions();
    }

    void clearPendingTransactions() {
        pendingScrapIndex = -1;
        pendingMapScrapIndex = -1;
        pendingBulkScrapRarity = null;
        pendingPermanentEtchIndex = -1;
        pendingPermanentEtchEquipmentSlot = -99;
    }

    /**
     * The revision comes from the RevisionList; touchMapInventory bumps it without changing any
     * contents.
     */
    long mapInventoryRevision() { return mapInventory.revision(); }
    void touchMapInventory() { mapInventory.touch(); }
}
