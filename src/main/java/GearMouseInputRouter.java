/*
 * Routes mouse presses on the gear screen to actions on a Source, which supplies every hit test
 * and state change. handlePressed returns false outside GameState.GEAR or for buttons other than
 * BUTTON1 and BUTTON3, so the caller can handle the event elsewhere. A right press toggles or
 * drops the held mod, quick-equips a bag item, or unequips a slot. A left press tries controls, a
 * mod drag, applying the held mod, then selection, and otherwise starts a gear drag. In each
 * handler the first check that hits returns, so the order of the checks sets their priority.
 */
import java.awt.event.MouseEvent;

final class GearMouseInputRouter {
    /**
     * Marker meaning "no equipment slot". Slot hit tests are compared against it, while mod and
     * inventory hit tests signal a miss with any negative index, and a held mod index of -1 means
     * nothing is held.
     */
    private static final int SLOT_NONE = -99;

    private GearMouseInputRouter() {
    }

    interface Source {
        GameState state();

        int gearModIndexAt(int screenX, int screenY);

        int heldGearModIndex();

        void setHeldGearModIndex(int index);

        void clearPendingPermanentEtch();

        int inventoryIndexAt(int screenX, int screenY);

        void setInventoryIndex(int index);

        void setSelectedEquippedSlot(int slot);

        void markGearWorkbenchItemChosen();

        void quickEquipInventoryItem(int index);

        int equipmentSlotAt(int screenX, int screenY);

        GearItem gearInSlot(int slot);

        void moveEquippedGearToBag(int slot);

        boolean handleGearControlClick(int screenX, int screenY);

        int gearWorkbenchInventoryIndexAt(int screenX, int screenY);

        void applyHeldGearModToInventoryItem(int index);

        int gearWorkbenchEquipmentSlotAt(int screenX, int screenY);

        void applyHeldGearModToEquippedSlot(int slot);

        void beginGearModDrag(int index, int screenX, int screenY);

        void beginGearDrag(int screenX, int screenY);
    }

    static boolean handlePressed(Source source, int screenX, int screenY, int button) {
        if (source.state() != GameState.GEAR) {
            return false;
        }
        if (button == MouseEvent.BUTTON3) {
            handleRightPress(source, screenX, screenY);
            return true;
        }
        if (button == MouseEvent.BUTTON1) {
            handleLeftPress(source, screenX, screenY);
            return true;
        }
        return false;
    }

    private static void handleRightPress(Source source, int screenX, int screenY) {
        int pickedMod = source.gearModIndexAt(screenX, screenY);
        if (pickedMod >= 0) {
            // Clicking the mod already held releases it (held 2, click 2 gives -1), and clicking
            // another mod switches to it. Any pending permanent etch is cleared whenever the held
            // mod changes.
            source.setHeldGearModIndex(source.heldGearModIndex() == pickedMod ? -1 : pickedMod);
            source.clearPendingPermanentEtch();
            return;
        }
        // While a mod is held, a right press anywhere else only drops it; no equip or unequip
        // happens in the same press.
        if (source.heldGearModIndex() >= 0) {
            source.setHeldGearModIndex(-1);
            source.clearPendingPermanentEtch();
            return;
        }
        int inventoryIndex = source.inventoryIndexAt(screenX, screenY);
        if (inventoryIndex >= 0) {
            source.setInventoryIndex(inventoryIndex);
            // The bag item becomes the selection and the equipped selection is cleared before the
            // quick-equip.
            source.setSelectedEquippedSlot(SLOT_NONE);
            source.markGearWorkbenchItemChosen();
            source.quickEquipInventoryItem(inventoryIndex);
            return;
        }
        int equipmentSlot = source.equipmentSlotAt(screenX, screenY);
        // An empty slot is ignored, so nothing is moved to the bag.
        if (equipmentSlot != SLOT_NONE && source.gearInSlot(equipmentSlot) != null) {
            source.moveEquippedGearToBag(equipmentSlot);
        }
    }

    private static void handleLeftPress(Source source, int screenX, int screenY) {
        // Gear controls take precedence over every other target under the cursor.
        if (source.handleGearControlClick(screenX, screenY)) {
            return;
        }

        int pickedMod = source.gearModIndexAt(screenX, screenY);
        if (pickedMod >= 0) {
            source.beginGearModDrag(pickedMod, screenX, screenY);
            return;
        }

        int workbenchInventoryIndex = source.gearWorkbenchInventoryIndexAt(screenX, screenY);
        // The workbench hit test runs even when nothing is held, but the mod is applied only when
        // one is held.
        if (source.heldGearModIndex() >= 0 && workbenchInventoryIndex >= 0) {
            source.applyHeldGearModToInventoryItem(workbenchInventoryIndex);
            return;
        }
        int workbenchEquipmentSlot = source.gearWorkbenchEquipmentSlotAt(screenX, screenY);
        if (source.heldGearModIndex() >= 0 && workbenchEquipmentSlot != SLOT_NONE) {
            source.applyHeldGearModToEquippedSlot(workbenchEquipmentSlot);
            return;
        }

        int equipmentSlot = source.equipmentSlotAt(screenX, screenY);
        if (equipmentSlot != SLOT_NONE && source.gearInSlot(equipmentSlot) != null) {
            source.setSelectedEquippedSlot(equipmentSlot);
            source.setInventoryIndex(-1);
            source.markGearWorkbenchItemChosen();
            // With a mod held, selecting equipped gear ends the press. With nothing held, control
            // falls through to beginGearDrag, so the slot is both selected and dragged.
            if (source.heldGearModIndex() >= 0) {
                return;
            }
        }
        // With a mod held, a left press on a bag item only selects it, and this branch never
        // starts a drag, even when nothing was hit.
        if (source.heldGearModIndex() >= 0) {
            int left = source.inventoryIndexAt(screenX, screenY);
            if (left >= 0) {
                source.setInventoryIndex(left);
                source.setSelectedEquippedSlot(SLOT_NONE);
                source.markGearWorkbenchItemChosen();
            }
            return;
        }
        // Reached only when no mod is held and no earlier target consumed the press.
        source.beginGearDrag(screenX, screenY);
    }
}
