/*
 * Turns gear into crafting materials and occasional gear mods. requestSelectedGear and
 * requestBulkByRarity are entry points that either scrap at once or, for higher rarities, ask the
 * Source to confirm. The scrap methods remove items, grant rewards, re-clamp the inventory and
 * held-mod indices, and then notify. Rewards go through addScrapRewardsForGear, which gives
 * materials of the item's own rarity tier and the tier below and may roll a mod.
 */
import java.util.List;
import java.util.Random;

final class GearScrapService {
    interface Source {
        List<GearItem> inventory();
        List<GearModStack> gearModInventory();
        int inventoryIndex();
        void setInventoryIndex(int inventoryIndex);
        int heldGearModIndex();
        void setHeldGearModIndex(int heldGearModIndex);
        Random random();
        void addCraftingMaterial(int rarityIndex, int amount);
        void requestSingleScrapConfirmation(int inventoryIndex);
        void requestBulkScrapConfirmation(Rarity rarity);
        void onGearModAdded(GearModType type);
        void onGearScrapped(Rarity rarity);
        void onBulkGearScrapped(Rarity rarity, int scrappedCount);
    }

    /**
     * An out-of-range selection does nothing; anything rarer than RARE only raises a confirmation
     * request and is not removed here.
     */
    void requestSelectedGear(Source source) {
        int index = source.inventoryIndex();
        List<GearItem> inventory = source.inventory();
        if (index < 0 || index >= inventory.size()) return;
        GearItem item = inventory.get(index);
        if (item.rarity.ordinal() > Rarity.RARE.ordinal()) source.requestSingleScrapConfirmation(index);
        else scrapInventoryItem(index, source);
    }

    /**
     * Only LEGENDARY bulk scraps need confirmation; with no matching items there is no call back
     * at all.
     */
    void requestBulkByRarity(Rarity rarity, Source source) {
        if (inventoryRarityCount(rarity, source) <= 0) return;
        if (rarity == Rarity.LEGENDARY) source.requestBulkScrapConfirmation(rarity);
        else scrapInventoryItemsByRarity(rarity, source);
    }

    /**
     * Rewards are granted after removal, then the selection is clamped: removing index 4 of 5
     * leaves min(4, 3) = 3, and an emptied inventory gives 0.
     */
    void scrapInventoryItem(int index, Source source) {
        List<GearItem> inventory = source.inventory();
        if (index < 0 || index >= inventory.size()) return;
        GearItem item = inventory.remove(index);
        addScrapRewardsForGear(item, source);
        source.setInventoryIndex(Math.max(0, Math.min(source.inventoryIndex(), inventory.size() - 1)));
        clampHeldGearModIndex(source);
        source.onGearScrapped(item.rarity);
    }

    /**
     * A world drop never entered the inventory, so only rewards and the notification apply, and no
     * index changes.
     */
    void scrapWorldDrop(GearItem item, Source source) {
        if (item == null) return;
        addScrapRewardsForGear(item, source);
        source.onGearScrapped(item.rarity);
    }

    int inventoryRarityCount(Rarity rarity, Source source) {
        int count = 0;
        for (GearItem item : source.inventory()) if (item.rarity == rarity) count++;
        return count;
    }

    /**
     * Walks backwards so each removal shifts only items already visited; the single bulk
     * notification reports the total removed.
     */
    void scrapInventoryItemsByRarity(Rarity rarity, Source source) {
        List<GearItem> inventory = source.inventory();
        int removed = 0;
        for (int index = inventory.size() - 1; index >= 0; index--) {
            GearItem item = inventory.get(index);
            if (item.rarity != rarity) continue;
            inventory.remove(index);
            addScrapRewardsForGear(item, source);
            removed++;
        }
        if (removed <= 0) return;
        source.setInventoryIndex(Math.max(0, Math.min(source.inventoryIndex(), inventory.size() - 1)));
        clampHeldGearModIndex(source);
        source.onBulkGearScrapped(rarity, removed);
    }

    boolean canAcceptGearMod(GearModType modType, Rarity rarity, int count, Source source) {
        return GearInventoryService.canAcceptMod(source.gearModInventory(), modType, rarity, count);
    }

    void addGearModItem(GearModType modType, Rarity rarity, int count, Source source) {
        GearInventoryService.addMod(source.gearModInventory(), modType, rarity, count);
        source.onGearModAdded(modType);
    }

    /**
     * With rarity multiplier m, a CORE item at level 30 with no prefix or suffix gets 1 + m +
     * 30/12 (= 2) + 1 + 1 = m + 5 of its own tier, plus m of the tier below unless its rarity is
     * the first constant.
     */
    private void addScrapRewardsForGear(GearItem item, Source source) {
        int rarityIndex = item.rarity.ordinal();
        int baseMaterial = 1 + item.rarity.multiplier + Math.max(0, item.itemLevel / 12);
        if (item.type == GearType.CORE) baseMaterial++;
        if (item.prefix.isBlank() && item.suffix.isBlank()) baseMaterial++;
        source.addCraftingMaterial(rarityIndex, baseMaterial);
        if (rarityIndex > 0) source.addCraftingMaterial(rarityIndex - 1, item.rarity.multiplier);
        maybeCreateGearModFromScrap(item, source);
    }

    /**
     * The mod roll uses the source's Random; a null stack means no mod this time.
     */
    private void maybeCreateGearModFromScrap(GearItem item, Source source) {
        GearModStack stack = GearInventoryService.rollScrapMod(item, source.random());
        if (stack != null) addGearModItem(stack.type, stack.rarity, stack.count, source);
    }

    /**
     * Only lowers the held index: with an empty mod list it becomes −1, and a value already below
     * the last index is left as is.
     */
    private void clampHeldGearModIndex(Source source) {
        source.setHeldGearModIndex(Math.min(source.heldGearModIndex(), source.gearModInventory().size() - 1));
    }
}
