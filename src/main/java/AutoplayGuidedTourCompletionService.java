/*
 * Marks every guided tour finished across four tour holders and reports whether any of them
 * actually changed. The arguments are dereferenced without checks, so none may be null.
 */
import dev.branolio.tutorial.IntroductoryGameplayTour;

/** Headless completion bridge for the guided-tour aggregate. */
final class AutoplayGuidedTourCompletionService {

    private AutoplayGuidedTourCompletionService() {
    }

    static boolean complete(TutorialService legacy,
                            IntroductoryGameplayTour introductory,
                            InventoryRuntimeState inventory,
                            NexusStationGuidedTour nexusTour) {
        boolean changed = legacy.completeAllGuidedTours();
        // |= always evaluates its right side, so completeAll runs even when the legacy call
        // already reported a change.
        changed |= introductory.completeAll();
        if (!inventory.filterTourComplete) {
            inventory.filterTourComplete = true;
            changed = true;
        }
        if (!nexusTour.isComplete()) {
            nexusTour.setComplete(true);
            changed = true;
        }
        return changed;
    }
}
