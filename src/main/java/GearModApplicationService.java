/*
 * Applies the held modifier stack to an inventory item or an equipped item. All state and feedback
 * come through Source. Each path first resolves the held stack by heldGearModIndex and validates
 * the target, which shows a message on failure. It then checks Tangent Etch confirmation. An
 * unconfirmed Tangent Etch only requests confirmation and returns, so the caller must call again
 * with the flag set. A successful application writes back the returned item and decrements the
 * stack. It then removes the stack once the count reaches zero and clears the held index, then
 * updates the selection and the callback.
 */
import java.util.List;
import java.util.Random;

/** Applies stackable Gear Methodization modifiers to inventory or equipped gear. */
final class GearModApplicationService {
    /** State adapter supplying inventories, feedback and selection callbacks. */
    interface Source extends GearInventoryService.EquipmentSource {
        List<GearModStack> gearModInventory();
        int heldGearModIndex();
        void setHeldGearModIndex(int index);
        Random random();
        void showDevMessage(String text);
        /**
         * Inventory targets pass the index with -99 as the slot. Equipped targets pass -1 as the
         * index with the slot.
         */
        void requestPermanentEtchConfirmation(int inventoryIndex, int equippedSlot);
        void selectInventoryItem(int index);
        void selectEquippedSlot(int slot);
        void onGearModApplied(GearItem item);
    }

    /** Applies the held modifier to an inventory item. */
    void applyHeldToInventoryItem(int index, boolean confirmedPermanentEtch, Source source) {
        List<GearItem> inventory = source.inventory();
        GearModStack stack = heldStack(source);
        // Nothing happens without a held stack or with an index outside the inventory.
        if (stack == null || index < 0 || index >= inventory.size()) return;
        GearItem target = inventory.get(index);
        if (!validateTarget(target, stack, source)) return;
        if (requiresPermanentEtchConfirmation(stack, confirmedPermanentEtch)) {
            source.requestPermanentEtchConfirmation(index, -99);
            // Returns before any change. The real application comes from a later call with
            // confirmedPermanentEtch true.
            return;
        }

        GearItem updated = applyMod(source.random(), target, stack);
        // A null result leaves the item and the stack untouched.
        if (updated == null) return;
        inventory.set(index, updated);
        // The stack is spent only after the new item is stored, so a failed application costs
        // nothing.
        consumeHeldStack(stack, source);
        source.selectInventoryItem(index);
        source.onGearModApplied(updated);
    }

    /** Applies the held modifier to the gear currently equipped in the given slot. */
    void applyHeldToEquippedSlot(int slot, boolean confirmedPermanentEtch, Source source) {
        GearModStack stack = heldStack(source);
        if (stack == null) return;
        GearItem target = GearInventoryService.gearInSlot(slot, source);
        // An empty slot gives a null target and nothing happens.
        if (target == null || !validateTarget(target, stack, source)) return;
        if (requiresPermanentEtchConfirmation(stack, confirmedPermanentEtch)) {
            source.requestPermanentEtchConfirmation(-1, slot);
            return;
        }

        GearItem updated = applyMod(source.random(), target, stack);
        if (updated == null) return;
        // The equipped copy is replaced by the returned item, as the inventory path does with set.
        GearInventoryService.setGearInSlot(slot, updated, source);
        consumeHeldStack(stack, source);
        source.selectEquippedSlot(slot);
        source.onGearModApplied(updated);
    }

    /** Whether the stack's modifier can be applied to the item. */
    boolean canApply(GearItem item, GearModStack stack) {
        return GearAffixService.canApplyMod(item, stack);
    }

    /** Preflight check. An unconfirmed Tangent Etch requests confirmation instead of proceeding. */
    boolean prepareApplication(int targetIndex, boolean equippedTarget, boolean confirmedPermanentEtch, Source source) {
        GearModStack stack = heldStack(source);
        GearItem target = equippedTarget
            ? GearInventoryService.gearInSlot(targetIndex, source)
            : targetIndex >= 0 && targetIndex < source.inventory().size() ? source.inventory().get(targetIndex) : null;
        // Short-circuiting keeps validateTarget, which reads stack.type, from running with a null
        // stack. True means the apply methods can proceed.
        if (stack == null || target == null || !validateTarget(target, stack, source)) return false;
        if (requiresPermanentEtchConfirmation(stack, confirmedPermanentEtch)) {
            // Uses the same index and slot placeholders as the two apply methods.
            source.requestPermanentEtchConfirmation(equippedTarget ? -1 : targetIndex, equippedTarget ? targetIndex : -99);
            return false;
        }
        return true;
    }

    /** Delegates final application to the affix service. */
    GearItem applyMod(Random rng, GearItem item, GearModStack stack) {
        return GearAffixService.applyMod(rng, item, stack);
    }

    private GearModStack heldStack(Source source) {
        int index = source.heldGearModIndex();
        List<GearModStack> modInventory = source.gearModInventory();
        // A held index of -1 or one past the list end means nothing is held.
        return index < 0 || index >= modInventory.size() ? null : modInventory.get(index);
    }

    private boolean validateTarget(GearItem target, GearModStack stack, Source source) {
        if (canApply(target, stack)) return true;
        source.showDevMessage("Invalid target for " + stack.type.label() + ".");
        return false;
    }

    private boolean requiresPermanentEtchConfirmation(GearModStack stack, boolean confirmed) {
        return stack.type == GearModType.TANGENT_ETCH && !confirmed;
    }

    private void consumeHeldStack(GearModStack stack, Source source) {
        // Pre-decrement, so a stack of 1 is removed on this application.
        if (--stack.count > 0) return;
        // Removes by the held index, which must still point at this stack.
        source.gearModInventory().remove(source.heldGearModIndex());
        // Clears the hold so later calls find no stack.
        source.setHeldGearModIndex(-1);
    }
}
