/*
 * Creates and holds the nexus helpers (tour, station and floor layouts, floor selection, build
 * mode, crafting) as fields of the subsystem. resetBuildSession only turns build mode off and
 * clears the floor selection, so layouts, tour progress and crafting state stay as they were.
 */
import dev.branolio.nexus.NexusFloorSelection;

final class NexusSubsystem {
    final NexusStationGuidedTour stationTour = new NexusStationGuidedTour();
    final NexusStationLayout stationLayout = new NexusStationLayout();
    final NexusFloorFeatureLayout floorFeatures = new NexusFloorFeatureLayout();
    final NexusFloorSelection floorSelection = new NexusFloorSelection();
    final NexusBuildModeController buildMode = new NexusBuildModeController();
    final NexusCraftingRules craftingRules = new NexusCraftingRules();
    final NexusCraftingPanelController craftingPanel = new NexusCraftingPanelController();
    final NexusCraftingActionService craftingActions = new NexusCraftingActionService();

    void resetBuildSession() {
        buildMode.disable();
        floorSelection.clear();
    }
}
