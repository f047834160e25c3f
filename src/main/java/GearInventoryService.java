/*
 * Keeps a bag of gear items and the equipped core and peripheral slots in step, and also handles
 * mod stacks and random mod drops, all as static helpers with no state of their own. The caller's
 * equipment lives behind EquipmentSource. The move methods read and write slots through gearInSlot
 * and setGearInSlot, then reselect an inventory index and report one EquipmentChange. Slot -1 is
 * the core, and 0 upward index the peripheral array. Bag capacity comes from a column-by-row grid,
 * while mod stacks are capped by the column count alone.
 */
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class GearInventoryService {
    /**
     * Reported once per completed move; every no-op path returns before any notification, so
     * listeners only hear about real changes.
     */
    enum EquipmentChange { EQUIPPED, REMOVED, REARRANGED }

    /**
     * The move methods change the list from inventory() in place and write into the array from
     * equippedPeripherals(), so both serve as the working containers.
     */
    interface EquipmentSource {
        List<GearItem> inventory();

        GearItem equippedCore();
        void setEquippedCore(GearItem gear);

        GearItem[] equippedPeripherals();
        void setInventoryIndex(int index);
        int inventoryCapacity();
        void invalidateCharacterBuild();
        void onEquipmentChanged(EquipmentChange change);
    }

    /**
     * Each dye appears twice and the spark once, so a uniform pick over these nine entries gives
     * each dye 2/9 and REFINEMENT_SPARK 1/9.
     */
    private static final GearModType[] COLOR_TRIAL_MOD_POOL = {
        GearModType.RED_DYE, GearModType.GREEN_DYE, GearModType.BLUE_DYE, GearModType.YELLOW_DYE,
        GearModType.RED_DYE, GearModType.GREEN_DYE, GearModType.BLUE_DYE, GearModType.YELLOW_DYE,
        GearModType.REFINEMENT_SPARK
    };
    /**
     * Eleven entries: each dye twice (2/11 each), and REFINEMENT_SPARK, NULL_INK and LATTICE_SEAL
     * once each (1/11). TANGENT_ETCH comes only from the separate legendary roll.
     */
    private static final GearModType[] SCRAP_MOD_POOL = {
        GearModType.RED_DYE, GearModType.GREEN_DYE, GearModType.BLUE_DYE, GearModType.YELLOW_DYE,
        GearModType.RED_DYE, GearModType.GREEN_DYE, GearModType.BLUE_DYE, GearModType.YELLOW_DYE,
        GearModType.REFINEMENT_SPARK, GearModType.NULL_INK, GearModType.LATTICE_SEAL
    };

    private GearInventoryService() {}

    static int maxSlots(int inventoryColumns, int inventoryRows) {
        // Negative dimensions count as zero, so 5 columns by 4 rows gives 20 slots and -3 by 4
        // gives 0 rather than a negative capacity.
        return Math.max(0, inventoryColumns) * Math.max(0, inventoryRows);
    }

    static int freeSlots(List<GearItem> inventory, int inventoryColumns, int inventoryRows) {
        // Clamped at zero, so an over-full bag (say 22 items against 20 slots) reports no free
        // space instead of -2.
        return Math.max(0, maxSlots(inventoryColumns, inventoryRows) - inventory.size());
    }

    static boolean canAcceptGear(List<GearItem> inventory, int inventoryColumns, int inventoryRows) {
        return freeSlots(inventory, inventoryColumns, inventoryRows) > 0;
    }

    static void equipInventoryItemToSlot(int inventoryIndex, int targetSlot, EquipmentSource source) {
        List<GearItem> inventory = source.inventory();
        // An out-of-range index, including any index on an empty bag, does nothing.
        if (inventoryIndex < 0 || inventoryIndex >= inventory.size()) return;
        GearItem selected = inventory.get(inventoryIndex);
        // Type and slot rules are checked before anything changes, so a rejected equip leaves the
        // bag and the slots untouched.
        if (!canEquipToSlot(selected, targetSlot, source)) return;

        // Read before the write below, which overwrites the slot.
        GearItem old = gearInSlot(targetSlot, source);
        // The incoming item's lattice cell is captured so the displaced item can take over exactly
        // the bag cell it leaves.
        int vacated = selected.latticeSlot();
        setGearInSlot(targetSlot, selected, source);
        // The displaced item is appended at the end rather than at the old index, so a swap keeps
        // the bag size but changes its order.
        inventory.remove(inventoryIndex);
        if (old != null) {
            old.setLatticeSlot(vacated);
            inventory.add(old);
        }
        // Keeps the selection in range. With three items, equipping index 2 into an empty slot
        // leaves two, so the index becomes min(2, 1) = 1. An emptied bag gives max(0, -1) = 0.
        source.setInventoryIndex(Math.max(0, Math.min(inventoryIndex, inventory.size() - 1)));
        source.onEquipmentChanged(EquipmentChange.EQUIPPED);
    }

    static void moveEquippedGearToBag(int fromSlot, EquipmentSource source) {
        GearItem old = gearInSlot(fromSlot, source);
        if (old == null) return;
        setGearInSlot(fromSlot, null, source);
        // The open lattice cell is looked up before the item is added, so the search sees the bag
        // without it.
        old.setLatticeSlot(GearLatticeService.firstOpenSlot(
                source.inventory(), source.inventoryCapacity()));
        source.inventory().add(old);
        // The selection follows the item to its new place at the end of the list.
        source.setInventoryIndex(source.inventory().size() - 1);
        source.onEquipmentChanged(EquipmentChange.REMOVED);
    }

    static void moveEquippedGearToSlot(int fromSlot, int toSlot, EquipmentSource source) {
        GearItem moving = gearInSlot(fromSlot, source);
        // Moving a slot onto itself, or moving out of an empty slot, is a no-op.
        if (moving == null || fromSlot == toSlot) return;
        if (!canEquipToSlot(moving, toSlot, source)) return;
        GearItem displaced = gearInSlot(toSlot, source);
        // A swap needs the displaced item to fit the source slot too. If it does not, for example
        // a peripheral bound to another PeripheralSlot, it goes to the bag at the first open
        // lattice cell and the source slot is left empty.
        if (displaced != null && !canEquipToSlot(displaced, fromSlot, source)) {
            displaced.setLatticeSlot(GearLatticeService.firstOpenSlot(
                    source.inventory(), source.inventoryCapacity()));
            source.inventory().add(displaced);
            displaced = null;
        }
        // Each of the two writes invalidates the character build, so a swap invalidates it twice.
        setGearInSlot(toSlot, moving, source);
        setGearInSlot(fromSlot, displaced, source);
        source.onEquipmentChanged(EquipmentChange.REARRANGED);
    }

    // Slot -1 is the core slot; 0 and above index the peripherals.
    static boolean canEquipToSlot(GearItem gear, int targetSlot, EquipmentSource source) {
        if (gear == null) return false;
        // Null gear never fits anywhere; slot -1 accepts only CORE gear.
        if (targetSlot == -1) return gear.type == GearType.CORE;
        GearItem[] peripherals = source.equippedPeripherals();
        // Any other negative or past-the-end index is rejected here, and so is any non-peripheral
        // item.
        if (targetSlot < 0 || targetSlot >= peripherals.length || gear.type != GearType.PERIPHERAL) return false;
        // A peripheral without a designated slot fits any valid index. One with a designated slot
        // fits only the index that fromEquipmentSlot maps to that slot.
        return gear.peripheralSlot == null || gear.peripheralSlot == PeripheralSlot.fromEquipmentSlot(targetSlot);
    }

    static GearItem gearInSlot(int targetSlot, EquipmentSource source) {
        if (targetSlot == -1) return source.equippedCore();
        GearItem[] peripherals = source.equippedPeripherals();
        // An invalid index reads as empty (null).
        return targetSlot >= 0 && targetSlot < peripherals.length ? peripherals[targetSlot] : null;
    }

    static void setGearInSlot(int targetSlot, GearItem gear, EquipmentSource source) {
        if (targetSlot == -1) source.setEquippedCore(gear);
        else {
            GearItem[] peripherals = source.equippedPeripherals();
            // An out-of-range peripheral index is ignored, but the build is still invalidated
            // below.
            if (targetSlot >= 0 && targetSlot < peripherals.length) peripherals[targetSlot] = gear;
        }
        // Runs on every write, including clears and ignored indexes, so any slot change
        // invalidates the build.
        source.invalidateCharacterBuild();
    }

    static int firstOpenPeripheralSlot(GearItem selected, EquipmentSource source) {
        GearItem[] peripherals = source.equippedPeripherals();
        if (selected != null && selected.peripheralSlot != null) {
            int designated = selected.peripheralSlot.ordinal();
            // An item with a designated slot may use only that one, and its PeripheralSlot ordinal
            // is used directly as the array index. The -99 result means no open slot and is kept
            // apart from -1, which names the core slot.
            return peripherals[designated] == null ? designated : -99;
        }
        // An unslotted item takes the lowest empty index.
        for (int i = 0; i < peripherals.length; i++) if (peripherals[i] == null) return i;
        return -99;
    }

    static void sortGear(List<GearItem> list) {
        // Cores come before peripherals. Next comes the peripheral slot ordinal, where a null slot
        // (every core) counts as -1 and sorts first. Then higher rarity comes first, by negating
        // the ordinal. Name breaks any remaining tie.
        list.sort(Comparator.comparing((GearItem gear) -> gear.type == GearType.CORE ? 0 : 1)
                .thenComparing(gear -> gear.peripheralSlot == null ? -1 : gear.peripheralSlot.ordinal())
                .thenComparing(gear -> -gear.rarity.ordinal())
                .thenComparing(gear -> gear.name));
    }

    static void sortGearMods(List<GearModStack> mods) {
        // Groups stacks by type label, then within equal labels puts larger counts first by
        // negating the count.
        mods.sort(Comparator.comparing((GearModStack mod) -> mod.type.label())
                .thenComparing(mod -> -mod.count));
    }

    static boolean canAcceptMod(List<GearModStack> gearMods, GearModType type, Rarity rarity,
                                int inventoryColumns) {
        // A stack that can absorb this type and rarity means there is room, however many stacks
        // exist.
        for (GearModStack stack : gearMods) if (stack.canStackWith(type, rarity)) return true;
        // Otherwise a new stack is needed, and stacks are limited to one row: with 8 columns and 8
        // non-matching stacks this returns false.
        return gearMods.size() < inventoryColumns;
    }

    static GearModStack addMod(List<GearModStack> gearMods, GearModType type, Rarity rarity, int amount) {
        // Merges into the first compatible stack with no upper limit on count. This method does
        // not check capacity; canAcceptMod holds that rule.
        for (GearModStack stack : gearMods) {
            if (stack.canStackWith(type, rarity)) {
                stack.count += amount;
                return stack;
            }
        }
        // With no compatible stack, a new one is appended. Either way, the returned stack is the
        // one that received the amount.
        GearModStack stack = new GearModStack(type, rarity, amount);
        gearMods.add(stack);
        return stack;
    }

    static GearModType randomColorTrialMod(Random rng) {
        return COLOR_TRIAL_MOD_POOL[rng.nextInt(COLOR_TRIAL_MOD_POOL.length)];
    }

    static GearModStack rollScrapMod(GearItem gear, Random rng) {
        // The drop chance grows with rarity and level. Rarity ordinal 2 at item level 50 gives
        // 0.18 + 0.24 + 0.10 = 0.52, and a chance of 1.0 or more makes a drop certain.
        double chance = 0.18 + gear.rarity.ordinal() * 0.12 + gear.itemLevel * 0.002;
        // No drop returns null, so callers must handle a missing mod.
        if (rng.nextDouble() > chance) return null;
        GearModType rolled = randomScrapModType(gear, rng);
        if (rolled == GearModType.TANGENT_ETCH && gear.rarity.ordinal() < Rarity.LEGENDARY.ordinal()) {
            rolled = GearModType.REFINEMENT_SPARK;
        }
        // Every drop is a single mod at the canonical rarity, whatever the rarity of the scrapped
        // item.
        return new GearModStack(rolled, GearModStack.CANONICAL_RARITY, 1);
    }

    private static GearModType randomScrapModType(GearItem gear, Random rng) {
        // One nextDouble is always drawn, even for non-legendary gear, so a seeded Random advances
        // the same way at any rarity. The one exception is an etch result, which skips the pool
        // draw.
        double roll = rng.nextDouble();
        // Legendary gear gets TANGENT_ETCH on rolls above 0.94, about 6% of the time; otherwise
        // the weighted pool decides.
        if (gear.rarity == Rarity.LEGENDARY && roll > 0.94) return GearModType.TANGENT_ETCH;
        return SCRAP_MOD_POOL[rng.nextInt(SCRAP_MOD_POOL.length)];
    }
}
