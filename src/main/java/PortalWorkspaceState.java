import dev.branolio.ui.ModifierCollectionView;
import dev.branolio.ui.PanelCache;
import dev.branolio.ui.UiViewportController;
import dev.branolio.ui.UiViewportState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-screen state of the portal workspace: the recursion board view, the modifier and terrain
 * tabs, and the Root Capsule planting flow. Fields are read and written directly by the screen
 * code; ids and indices use -1 for none.
 */
final class PortalWorkspaceState {
    final PanelCache screenCache = new PanelCache();
    final ModifierCollectionView modView = new ModifierCollectionView();
    final UiViewportState recursionViewport = new UiViewportState(1.0, 0.45, 1.8);

    int selectedBoardNodeId = -1;
    int selectedPortalIndex = -1;
    /** True while the terrain tab is shown instead of the modifier tab. */
    boolean terrainTab;
    int heldItemIndex = -1;

    /** True while the Root Capsule is selected and waiting for a node. */
    boolean rootArmed;
    /** Node whose planting dialog is open. */
    int rootPreview = -1;
    /** Why the previewed node cannot be planted; empty when it can. */
    String rootFailure = "";

    /** Node whose terrain report is shown. */
    int terrainInspect = -1;
    /**
     * These start as immutable empties, so they must be replaced whole, not modified in place.
     */
    Map<Integer, List<String>> terrainReports = Map.of();
    Set<Integer> terrainEligible = Set.of();
    /** The report list the wrapped lines were made from, compared by identity. */
    List<String> terrainWrappedSource;
    int terrainWrapWidth;
    List<String> terrainWrapped = List.of();
    int terrainReportScroll;

    /** Section that was last planted, and when (System.nanoTime), for the planted pulse. */
    int terrainPlantSection = -1;
    /**
     * A System.nanoTime value only means something as a difference from a later reading.
     */
    long terrainPlantStarted;

    /** Ends a board pan in progress, so it cannot carry on after the pointer is released elsewhere. */
    void clearDrag() {
        UiViewportController.endPan(recursionViewport);
    }

    /**
     * Each planting restarts the pulse, even when it is the same section again.
     */
    void terrainPlanted(int section) {
        terrainPlantSection = section;
        terrainPlantStarted = System.nanoTime();
    }

    /** Drops the previous node's dialog and failure before a new node is looked at. */
    void beginTerrainSelection() {
        rootPreview = -1;
        rootFailure = "";
    }

    /** Shows the report of a node; another node's report starts again at the top. */
    void inspectTerrain(int nodeId) {
        // Looking at the same node again keeps its scroll position.
        if (nodeId != terrainInspect) terrainReportScroll = 0;
        terrainInspect = nodeId;
    }

    void resetRecursionViewport() {
        // Ends the pan first, so a drag still in progress cannot move the view away from the reset
        // origin.
        UiViewportController.endPan(recursionViewport);
        recursionViewport.panX = 0.0;
        recursionViewport.panY = 0.0;
        recursionViewport.zoom = recursionViewport.defaultZoom;
    }
}
