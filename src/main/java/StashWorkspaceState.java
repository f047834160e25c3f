/*
 * Holds the stash screen's UI state: viewport caches and pan/zoom state for the bag and stash
 * panels, the search input, the selection and any gear drag in progress.
 */
import dev.branolio.ui.UiViewportController;
import dev.branolio.ui.UiViewportState;

final class StashWorkspaceState {
    final PassiveTreeViewportCache bagCache =
            new PassiveTreeViewportCache(256, 960);
    final PassiveTreeViewportCache stashCache =
            new PassiveTreeViewportCache(256, 960);
    final UiViewportState bagViewport =
            new UiViewportState(0.70, 0.55, 1.65);
    final UiViewportState stashViewport =
            new UiViewportState(0.70, 0.55, 1.65);
    String searchText = "";
    boolean searchFocused;
    boolean sectionEditorOpen;
    GearItem selectedGear;
    GearItem draggedGear;
    boolean draggedFromStash;
    /**
     * -1 means no drag source index.
     */
    int draggedIndex = -1;
    int dragStartX;
    int dragStartY;
    boolean wasDragged;

    /**
     * Ends the drag and any pan on both viewports, but keeps the selection, search text and drag
     * start coordinates.
     */
    void clearPointer() {
        draggedGear = null;
        draggedIndex = -1;
        wasDragged = false;
        UiViewportController.endPan(bagViewport);
        UiViewportController.endPan(stashViewport);
    }
}
