package dev.branolio.sound;

/**
 * Converts persisted editor measures into the runtime's fixed 16th-note grid.
 */
public final class MusicNoteTimeline {
    public static final int WHOLE_TRACK_STEPS = 64;

    public record Position(int localStep, int lengthSteps, int absoluteStartStep) {
    }

    private MusicNoteTimeline() {
    }

    /** Converts an editor measure range into runtime 16th-note steps. */
    public static int editorSteps(int[] editorRange, int atMeasure) {
        // A negative measure, a null range, or a range too short to hold this measure's length
        // falls back to the whole 64-step track.
        if (atMeasure < 0 || editorRange == null || atMeasure * 2 + 1 >= editorRange.length) {
            return WHOLE_TRACK_STEPS;
        }
        // Lengths below 1 count as one measure, e.g. 0 gives 16 steps.
        int measureLength = Math.max(1, editorRange[atMeasure * 2 + 1]);
        // Guards the multiply by 16 below from int overflow by saturating at Integer.MAX_VALUE.
        if (measureLength > Integer.MAX_VALUE / 16) {
            return Integer.MAX_VALUE;
        }
        return measureLength * 16;
    }

    /**
     * Returns the position for one track step.
     *
     * When a range is bounded, the local step comes from the range's start,
     * clamped to its length. Otherwise the step is wrapped onto the 64-step
     * track. {@code absoluteStartStep} is the runtime step minus the local step.
     */
    public static Position position(int runtimeStep, int[] editorRange, boolean hasBoundRange) {
        if (!hasBoundRange || editorRange == null || editorRange.length < 2
                || editorRange[1] <= 0) {
            // floorMod keeps negative steps on the track, e.g. step -3 gives local 61 and absolute
            // start -64.
            int localStep = Math.floorMod(runtimeStep, WHOLE_TRACK_STEPS);
            return new Position(localStep, WHOLE_TRACK_STEPS, runtimeStep - localStep);
        }
        int lengthSteps = editorRange[1];
        // The start is clamped into 0..length-1, e.g. start 20 with length 16 gives 15.
        int localStep = Math.max(0, Math.min(lengthSteps - 1, editorRange[0]));
        return new Position(localStep, lengthSteps, runtimeStep - localStep);
    }

    /** Clamps an edited start to a non-empty bar. */
    public static int clampStart(int startSteps, int lengthSteps) {
        // A length of 0 or less acts as 1, so the only start then is 0.
        return Math.max(0, Math.min(Math.max(1, lengthSteps) - 1, startSteps));
    }

    /** Clamps an edited duration so the note ends within the bar. */
    public static int clampDuration(int startSteps, int durationSteps, int lengthSteps) {
        int length = Math.max(1, lengthSteps);
        int start = clampStart(startSteps, length);
        // At least one step always remains, e.g. start 14, duration 5, length 16 gives 2.
        return Math.max(1, Math.min(length - start, durationSteps));
    }
}
