/**
 * Runs a four-step walkthrough in which stage 0 means inactive and stages 1 to 4 choose the label
 * and hint text keys. Completion is a separate flag that stays set. begin starts at stage 1 only
 * when the tour is not complete and the first-run tutorial is done. advance moves forward only
 * while the game is playing and the tour is open, and stepping past 4 marks the tour complete.
 */
final class NexusStationGuidedTour {
    private static final int FINAL_STAGE = 4;

    private boolean complete;
    private int stage;

    boolean isComplete() {
        return complete;
    }

    void setComplete(boolean complete) {
        this.complete = complete;
        // Clearing the stage means loading a saved flag never leaves a step active.
        stage = 0;
    }

    int stage() {
        return stage;
    }

    void reset() {
        complete = false;
        stage = 0;
    }

    void cancelActive() {
        // Unlike reset, this keeps the complete flag, so an unfinished tour can begin again.
        stage = 0;
    }

    void begin(boolean firstRunTutorialComplete) {
        if (!complete && firstRunTutorialComplete) {
            stage = 1;
        }
    }

    /**
     * Returns whether the step was taken. From stage 4 the stage becomes 5, which exceeds
     * FINAL_STAGE, so complete is set, the stage returns to 0 and the result is true.
     */
    boolean advance(boolean tourOpen, GameState state) {
        if (complete || stage <= 0 || !tourOpen || state != GameState.PLAYING) {
            return false;
        }
        stage++;
        if (stage > FINAL_STAGE) {
            complete = true;
            stage = 0;
        }
        return true;
    }

    String label() {
        // The switch only picks the key for Text.t; any stage outside 1..4 passes an empty key.
        return Text.t(switch (stage) {
            case 1 -> "tutorial.nexus.stashLabel";
            case 2 -> "tutorial.nexus.portalLabel";
            case 3 -> "tutorial.nexus.craftingLabel";
            case FINAL_STAGE -> "tutorial.nexus.archiveLabel";
            default -> "";
        });
    }

    String hint() {
        return Text.t(switch (stage) {
            case 1 -> "tutorial.nexus.stashHint";
            case 2 -> "tutorial.nexus.portalHint";
            case 3 -> "tutorial.nexus.craftingHint";
            case FINAL_STAGE -> "tutorial.nexus.archiveHint";
            default -> "";
        });
    }

}
