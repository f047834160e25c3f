package dev.branolio.sound;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a caption for a cue for a fixed number of frames.
 * A cue that repeats within the cooldown does not replace the caption.
 */
public final class AudioCueCaptionService {
    /**
     * Frames the caption stays visible after a cue that passes the cooldown.
     */
    private static final int DISPLAY_FRAMES = 54;
    private static final int REPEAT_COOLDOWN_FRAMES = 24;

    private final Map<String, Long> lastCueTicks = new HashMap<>();
    private String caption = "";
    private int timer;

    /** Shows a label and records the tick at which this cue was shown. */
    public void show(String cueId, String label, long tick) {
        if (cueId == null || cueId.isBlank() || label == null || label.isBlank()) {
            return;
        }
        // Far in the past, but small enough that the subtraction below cannot overflow.
        long last = lastCueTicks.getOrDefault(cueId, -4611686018427387904L);
        // A repeat under 24 ticks after the last shown one is dropped and does not restart the
        // timer.
        if (tick - last < REPEAT_COOLDOWN_FRAMES) {
            return;
        }
        lastCueTicks.put(cueId, tick);
        caption = label;
        timer = DISPLAY_FRAMES;
    }

    public void tick() {
        // Floors at zero so ticks without a caption never go negative.
        timer = Math.max(0, timer - 1);
        if (timer == 0) {
            caption = "";
        }
    }

    public String caption() {
        return timer > 0 ? caption : "";
    }
}
