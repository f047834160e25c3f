/*
 * Holds the mutable UI state of the gear workspace: cached panel images and viewports, keyboard
 * focus, search and filter-editor fields, and the in-progress drag. Callers read and write the
 * fields directly, and the three methods reset related fields together so the drag fields never
 * disagree. A value of -1 marks an unset index, and -99 marks an unset equipment slot.
 */
import dev.branolio.ui.ModifierCollectionView;
import dev.branolio.ui.PanelCache;
import dev.branolio.ui.UiViewportController;
import dev.branolio.ui.UiViewportState;

import java.util.LinkedHashSet;
import java.util.Set;

final class GearWorkspaceState {
    final PanelCache panelCache = new PanelCache();
    final PanelImageCache comparisonCache = new PanelImageCache();
    final PanelImageCache equipmentCache = new PanelImageCache();
    /**
     * The two numbers given to each viewport cache are passed as they stand; the mod bank has one
     * cache and one viewport, kept in matching arrays.
     */
    final PassiveTreeViewportCache latticeCache = new PassiveTreeViewportCache(256, 960);
    final PassiveTreeViewportCache[] modBankCaches = {new PassiveTreeViewportCache(192, 768)};

    int inventoryIndex;
    int keyboardGearSlot;
    /**
     * -1 means no inventory item is held by keyboard navigation.
     */
    int keyboardHeldInventoryIndex = -1;
    GearKeyboardNavigation.Zone keyboardZone = GearKeyboardNavigation.Zone.INVENTORY;
    int keyboardModTypeOrdinal = GearKeyboardNavigation.firstModifierOrdinal();
    int keyboardControlIndex = 2;
    final ModifierCollectionView modView = new ModifierCollectionView();
    String searchText = "";
    boolean searchFocused;
    int heldModIndex = -1;
    /**
     * -99 rather than -1 marks "no equipment slot", so -1 stays free as a slot value.
     */
    int selectedEquipmentSlot = -99;
    boolean dragging;
    boolean wasDragged;
    GearItem draggedGear;
    int draggedModIndex = -1;
    int draggedInventoryIndex = -1;
    int draggedEquipmentSlot = -99;
    int dragStartX;
    int dragStartY;
    int latticePage;
    /**
     * The three numbers passed here are 0.70, 0.55 and 1.65, and the mod-bank viewport below
     * differs only in its second value.
     */
    final UiViewportState latticeViewport = new UiViewportState(0.70, 0.55, 1.65);
    final UiViewportState[] modBankViewports = {
        new UiViewportState(0.70, 0.60, 1.65)
    };
    int modBankZone = -1;
    boolean shapeForgeCollapsed;
    boolean sectionEditorOpen;
    boolean pickupFilterEditorOpen;
    /**
     * LinkedHashSet keeps slots in the order they were selected and ignores duplicates.
     */
    final Set<Integer> selectedSectionSlots = new LinkedHashSet<>();
    int filterKindIndex;
    int filterRarityIndex;
    int filterAffinityIndex;
    int filterEtchIndex;
    int filterQualityIndex;
    int filterSectionColorIndex;
    boolean sectionColorPickerOpen;
    String filterSectionName = "Section";
    boolean filterSectionNameFocused;
    int pickupActionIndex;
    boolean pickupMinimapPip;
    boolean pickupAudioCue;
    boolean filterProfileNameFocused;
    int filterTourStage;
    int editingSectionIndex = -1;
    int pendingSectionSlot = -1;

    /**
     * Keeps a held or dragged modifier only while the gear screen or the tangent-etch confirmation
     * is shown; in any other state both are dropped, and the full drag reset runs only when a
     * modifier was being dragged.
     */
    void discardModifierOutside(GameState state) {
        if (state == GameState.GEAR || state == GameState.CONFIRM_TANGENT_ETCH) return;
        heldModIndex = -1;
        if (draggedModIndex >= 0) clearDrag();
    }

    /**
     * Starts a modifier drag and clears the gear, inventory and equipment drag sources, so
     * draggedModIndex is the only source set; wasDragged stays false until later movement sets it.
     */
    void beginModDrag(int index, int x, int y) {
        dragging = true;
        wasDragged = false;
        draggedGear = null;
        draggedModIndex = index;
        draggedInventoryIndex = -1;
        draggedEquipmentSlot = -99;
        dragStartX = x;
        dragStartY = y;
    }

    /**
     * Resets every drag field to its unset value and also ends any pan on the lattice and mod-bank
     * viewports, so no pan survives a cancelled or finished drag.
     */
    void clearDrag() {
        dragging = false;
        wasDragged = false;
        draggedGear = null;
        draggedModIndex = -1;
        draggedInventoryIndex = -1;
        draggedEquipmentSlot = -99;
        UiViewportController.endPan(latticeViewport);
        for (UiViewportState viewport : modBankViewports) UiViewportController.endPan(viewport);
        modBankZone = -1;
        pendingSectionSlot = -1;
    }
}
