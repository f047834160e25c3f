/**
 * Derives animation values for HUD cues from a game tick while honouring accessibility settings.
 * visualTick slows or freezes the tick for each cue, phase maps it through a sine into the range 0
 * to 1 at a speed set by the cue, and alpha adds phase times a capped amplitude to a base value.
 * With static motion on, ticks are 0 and phases are fixed at 0.72 for URGENT and 0.5 for every
 * other cue.
 */
final class HudMotionPolicy {
    enum Cue {
        STATIC,
        AMBIENT,
        HOVER,
        READY,
        URGENT
    }

    private HudMotionPolicy() {
    }

    static long visualTick(Cue cue, long currentTick) {
        if (AccessibilitySettings.staticMotion()) {
            return 0L;
        }
        long tick = AccessibilitySettings.animationTick(currentTick);
        return switch (cue) {
            case STATIC -> 0L;
            case AMBIENT -> tick;
            case HOVER -> tick / 2L;
            case READY -> tick / 3L;
            case URGENT -> tick;
        };
    }

    static double phase(Cue cue, long currentTick) {
        if (AccessibilitySettings.staticMotion()) {
            return cue == Cue.URGENT ? 0.72 : 0.5;
        }
        long tick = AccessibilitySettings.animationTick(currentTick);
        return switch (cue) {
            case STATIC -> 0.5;
            case AMBIENT -> 0.5 + 0.5 * Math.sin(tick * 0.022);
            case HOVER -> 0.5 + 0.5 * Math.sin(tick * 0.035);
            case READY -> 0.5 + 0.5 * Math.sin(tick * 0.055);
            case URGENT -> 0.5 + 0.5 * Math.sin(tick * 0.120);
        };
    }

    /**
     * With reduced flashes, the URGENT amplitude is capped at 28 and READY at 18 before the cap
     * for each cue applies; for example, static motion, intensity 1.0, base 100, amplitude 60 and
     * URGENT give 100 + round(0.72 × 28) = 120.
     */
    static int alpha(Cue cue, long currentTick, int base, int amplitude) {
        int effective = AccessibilitySettings.reducedFlashes()
                && (cue == Cue.READY || cue == Cue.URGENT)
                ? Math.min(amplitude, cue == Cue.URGENT ? 28 : 18)
                : amplitude;
        int scaled = (int) Math.round(
                AccessibilitySettings.motionIntensity() * switch (cue) {
                    case STATIC -> 0;
                    case AMBIENT -> Math.min(effective, 18);
                    case HOVER -> Math.min(effective, 24);
                    case READY -> Math.min(effective, 42);
                    case URGENT -> effective;
                }
        );
        return base + (int) Math.round(phase(cue, currentTick) * scaled);
    }
}
