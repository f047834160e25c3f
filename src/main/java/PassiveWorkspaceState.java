/**
 * Holds the passive tree workspace's mutable UI state: current and previous selection, timed
 * activation and trace markers, search input, chosen socket attunement, pointer drag tracking, and
 * viewport pan and zoom. beginDrag records the pointer as both the current and the start position.
 * resetViewport restores pan 0,0 and zoom 0.64 and clears the previous-selection trace.
 */
final class PassiveWorkspaceState {
    static final double DEFAULT_ZOOM = 0.64;

    final PendingPassivePortRoute pendingPortRoute;
    PassivePortRouteSpec pendingPortRouteConfirmation;
    long refundAllConfirmUntil = -1L;
    int selectedNode;
    int previousSelectedNode = -1;
    long previousNodeTraceUntil = -1L;
    int activationNode = -1;
    long activationUntil = -1L;
    boolean activationMajor;
    boolean nodeInfoCollapsed;
    String searchText = "";
    boolean searchFocused;
    int searchCycleIndex = -1;
    PrimaryStat socketAttunement;
    boolean dragging;
    boolean wasDragged;
    int dragPointerX;
    int dragPointerY;
    int dragStartX;
    int dragStartY;
    double panX;
    double panY;
    double zoom = DEFAULT_ZOOM;

    PassiveWorkspaceState() {
        pendingPortRoute = new PendingPassivePortRoute();
    }

    void beginDrag(int pointerX, int pointerY, boolean exceededThreshold) {
        dragging = true;
        wasDragged = exceededThreshold;
        dragPointerX = pointerX;
        dragPointerY = pointerY;
        dragStartX = pointerX;
        dragStartY = pointerY;
    }

    void clearDrag() {
        dragging = false;
        wasDragged = false;
    }

    void resetViewport() {
        panX = 0.0;
        panY = 0.0;
        zoom = DEFAULT_ZOOM;
        previousSelectedNode = -1;
        previousNodeTraceUntil = -1L;
    }

    /**
     * A purchased, selectable node reports the service's effective stat; otherwise an explicit
     * attunement wins, then the node's own stat, and null results when neither exists.
     */
    PrimaryStat socketAttunementFor(SkillNode selectedNode) {
        if (selectedNode != null && selectedNode.purchased
                && PassiveNodeAttunementService.selectable(selectedNode)) {
            return PassiveNodeAttunementService.effectiveStat(selectedNode);
        }
        return socketAttunement != null || selectedNode == null
                ? socketAttunement
                : selectedNode.stat;
    }
}
