/*
 * Adapter that implements the equipment, mod-application and scrap service interfaces by
 * forwarding every call unchanged to a single Host. As a result all three services read and change
 * the same host-owned inventory lists, selection indices and Random, and their notifications reach
 * one place. The adapter keeps no state of its own besides the host reference, and any list it
 * returns is whatever object the host returns.
 */
import java.util.List;
import java.util.Random;

final class GearRuntimePorts
        implements GearInventoryService.EquipmentSource,
        GearModApplicationService.Source,
        GearScrapService.Source {
    /**
     * The union of the calls the three service interfaces need; the host owns the state behind
     * them and reacts to the request and notification callbacks.
     */
    interface Host {
        List<GearItem> inventory();
        GearItem equippedCore();
        void setEquippedCore(GearItem item);
        GearItem[] equippedPeripherals();
        int inventoryIndex();
        void setInventoryIndex(int index);
        int inventoryCapacity();
        int heldGearModIndex();
        void setHeldGearModIndex(int index);
        List<GearModStack> gearModInventory();
        Random random();
        void invalidateCharacterBuild();
        void onEquipmentChanged(GearInventoryService.EquipmentChange change);
        void showDevMessage(String message);
        void requestPermanentEtchConfirmation(int selectedSlot, int slotCount);
        void selectInventoryItem(int index);
        void selectEquippedSlot(int slotIndex);
        void onGearModApplied(GearItem item);
        void addCraftingMaterial(int materialIndex, int amount);
        void requestSingleScrapConfirmation(int index);
        void requestBulkScrapConfirmation(Rarity rarity);
        void onGearModAdded(GearModType type);
        void onGearScrapped(Rarity rarity);
        void onBulkGearScrapped(Rarity rarity, int count);
    }

    /**
     * Set once and never checked, so a null host fails with NullPointerException on the first
     * forwarded call.
     */
    private final Host host;

    GearRuntimePorts(Host host) {
        this.host = host;
    }

    /**
     * Inventory, equipment and selection accessors; services write through the setters, so the
     * host sees every index change immediately.
     */
    @Override public List<GearItem> inventory() { return host.inventory(); }
    @Override public GearItem equippedCore() { return host.equippedCore(); }
    @Override public void setEquippedCore(GearItem item) { host.setEquippedCore(item); }
    @Override public GearItem[] equippedPeripherals() { return host.equippedPeripherals(); }
    @Override public int inventoryIndex() { return host.inventoryIndex(); }
    @Override public void setInventoryIndex(int index) { host.setInventoryIndex(index); }
    @Override public int inventoryCapacity() { return host.inventoryCapacity(); }

    /**
     * Mod-inventory state and the shared Random, also used by the scrap service for its reward
     * rolls.
     */
    @Override public int heldGearModIndex() { return host.heldGearModIndex(); }
    @Override public void setHeldGearModIndex(int index) { host.setHeldGearModIndex(index); }
    @Override public List<GearModStack> gearModInventory() { return host.gearModInventory(); }
    @Override public Random random() { return host.random(); }

    /**
     * Notifications and confirmation requests are passed straight through, so whether and when a
     * confirmed action runs is up to the host.
     */
    @Override public void invalidateCharacterBuild() { host.invalidateCharacterBuild(); }
    @Override public void onEquipmentChanged(GearInventoryService.EquipmentChange change) {
        host.onEquipmentChanged(change);
    }
    @Override public void showDevMessage(String message) { host.showDevMessage(message); }
    @Override public void requestPermanentEtchConfirmation(int selectedSlot, int slotCount) {
        host.requestPermanentEtchConfirmation(selectedSlot, slotCount);
    }
    @Override public void selectInventoryItem(int index) { host.selectInventoryItem(index); }
    @Override public void selectEquippedSlot(int slotIndex) { host.selectEquippedSlot(slotIndex); }
    @Override public void onGearModApplied(GearItem item) { host.onGearModApplied(item); }

    /**
     * Scrap callbacks: the material index passed along is a rarity ordinal supplied by the scrap
     * service.
     */
    @Override public void addCraftingMaterial(int materialIndex, int amount) {
        host.addCraftingMaterial(materialIndex, amount);
    }
    @Override public void requestSingleScrapConfirmation(int index) {
        host.requestSingleScrapConfirmation(index);
    }
    @Override public void requestBulkScrapConfirmation(Rarity rarity) {
        host.requestBulkScrapConfirmation(rarity);
    }
    @Override public void onGearModAdded(GearModType type) { host.onGearModAdded(type); }
    @Override public void onGearScrapped(Rarity rarity) { host.onGearScrapped(rarity); }
    @Override public void onBulkGearScrapped(Rarity rarity, int count) {
        host.onBulkGearScrapped(rarity, count);
    }
}
