/*
 * Checks that peripheral gear keeps its designated slot through a save round trip, and that a
 * slot-bound peripheral fits only the matching equipment index. The first test builds one item per
 * PeripheralSlot constant and writes them with SaveSnapshot.toProperties. It then reads each
 * "equippedPeripheralN" record back through SaveGameCodec.deserializeGear. The second test asks
 * GearInventoryService.canEquipToSlot about all four indices through a stub EquipmentSource, then
 * probes the null and fallback cases of the slot and icon lookups.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class PeripheralSlotSaveTest {
    /**
     * Builds a common peripheral bound to the given slot. Only its name and slot depend on the
     * argument, so a wrong slot after the round trip can only come from how the slot is stored.
     * The long run of numbers is passed to the constructor unchanged.
     */
    private static GearItem peripheral(PeripheralSlot slot) {
        return new GearItem("Test " + slot.label, GearType.PERIPHERAL, slot, Rarity.COMMON,
                new Color(164, 174, 184), "", "", "", "", 12, null, null,
                4, 0, 1, 0, 0, 0, 0.0, 0.0,
                4, 0, 1, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0.0, 0.0);
    }

    @Test
    void equippedPeripheralsKeepSlotNamesAndOrderThroughASave() {
        // Pins the declared order and names of the constants. Saved records hold the constant
        // name, and this test pairs index i with values()[i], so renaming or reordering a constant
        // fails here first.
        assertEquals(List.of("VERTEX", "VECTOR", "ARC", "CHORD"),
                Arrays.stream(PeripheralSlot.values()).map(Enum::name).toList());

        SaveSnapshot snapshot = new SaveSnapshot();
        // Puts the item for values()[i] at array index i, so array position and designated slot
        // agree for every entry.
        snapshot.equippedPeripherals = Arrays.stream(PeripheralSlot.values())
                .map(PeripheralSlotSaveTest::peripheral)
                .toArray(GearItem[]::new);
        Properties saved = snapshot.toProperties();

        List<PeripheralSlot> restored = new ArrayList<>();
        // Each record is one pipe-separated string. Splitting with limit -1 keeps trailing empty
        // fields, so positions stay fixed and field 49 is read as the slot name.
        for (int index = 0; index < PeripheralSlot.values().length; index++) {
            String record = saved.getProperty("equippedPeripheral" + index);
            assertEquals(PeripheralSlot.values()[index].name(), record.split("\\|", -1)[49]);
            // Collects the slot of each deserialized item; the final assertion needs them in the
            // same order as values().
            restored.add(SaveGameCodec.deserializeGear(record).peripheralSlot);
        }
        assertEquals(List.of(PeripheralSlot.values()), restored);
    }

    @Test
    void designatedSlotFitsOnlyItsOwnEquipmentIndex() {
        GearItem arc = peripheral(PeripheralSlot.ARC);
        // Four peripheral positions, one per PeripheralSlot constant.
        GearItem[] equipped = new GearItem[4];
        // The stub exposes the shared empty equipped array. Its other members return an empty
        // list, null or a capacity of 10, or do nothing.
        GearInventoryService.EquipmentSource source = new GearInventoryService.EquipmentSource() {
            @Override public List<GearItem> inventory() { return new ArrayList<>(); }
            @Override public GearItem equippedCore() { return null; }
            @Override public void setEquippedCore(GearItem gear) { }
            @Override public GearItem[] equippedPeripherals() { return equipped; }
            @Override public void setInventoryIndex(int index) { }
            @Override public int inventoryCapacity() { return 10; }
            @Override public void invalidateCharacterBuild() { }
            @Override public void onEquipmentChanged(GearInventoryService.EquipmentChange change) { }
        };
        List<Boolean> fits = new ArrayList<>();
        for (int slot = 0; slot < equipped.length; slot++) {
            // ARC is the third constant, ordinal 2. Of indices 0 to 3, only index 2 may accept it,
            // giving false, false, true, false.
            fits.add(GearInventoryService.canEquipToSlot(arc, slot, source));
        }
        assertEquals(List.of(false, false, true, false), fits);

        // The core slot and indices past the last slot map to no slot, so icon lookups fall back.
        assertNull(PeripheralSlot.fromEquipmentSlot(-1));
        assertNull(PeripheralSlot.fromEquipmentSlot(4));
        // An unknown icon id falls back on the equipment index. Index 4 maps to no slot and yields
        // the VERTEX shape, while index 3 yields CHORD; assertSame requires the catalog to return
        // the very same shape objects.
        assertSame(GearIconShapeCatalog.peripheral(PeripheralSlot.VERTEX),
                GearIconShapeCatalog.byId("unknown", false, 4));
        assertSame(GearIconShapeCatalog.peripheral(PeripheralSlot.CHORD),
                GearIconShapeCatalog.byId("unknown", false, 3));
    }
}
