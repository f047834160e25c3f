/*
 * Holds clamped per-bus gains, a master gain with a mute gate, a mono flag, a stereo width preset
 * and a dynamic range preset, and shapes output samples according to that range preset. The
 * constructor clamps every input, so the getters and shapeSample only ever see in-range values.
 * withOutputAudible builds a new instance through the same constructor instead of changing this
 * one.
 */
import dev.branolio.sound.SfxBus;

/** Immutable semantic bus gains and safety shaping of output samples. */
final class AudioMixSettings {
    /**
     * Width presets chosen by stereoWidthIndex; index 1, the default, gives an unscaled width of
     * 1.0.
     */
    private static final double[] STEREO_WIDTH = new double[]{0.55, 1.0, 1.3};

    private final double masterGain;
    private final double playerFeedbackGain;
    private final double enemyWarningGain;
    private final double combatGain;
    private final double ambientGain;
    private final double uiGain;
    private final boolean mono;
    private final int stereoWidthIndex;
    private final double stereoWidth;
    private final int dynamicRangeIndex;
    private final boolean outputAudible;

    AudioMixSettings(
            double masterGain,
            double playerFeedbackGain,
            double enemyWarningGain,
            double combatGain,
            double ambientGain,
            double uiGain,
            boolean mono,
            int stereoWidthIndex,
            int dynamicRangeIndex,
            boolean outputAudible
    ) {
        // Gains are clamped to 0..1, so a caller passing 1.5 gets 1.0 and a negative value gets 0.
        this.masterGain = clamp01(masterGain);
        this.playerFeedbackGain = clamp01(playerFeedbackGain);
        this.enemyWarningGain = clamp01(enemyWarningGain);
        this.combatGain = clamp01(combatGain);
        this.ambientGain = clamp01(ambientGain);
        this.uiGain = clamp01(uiGain);
        this.mono = mono;
        // An out-of-range index is pinned to the nearest preset rather than rejected, so 7 selects
        // 1.3.
        this.stereoWidthIndex = clamp(stereoWidthIndex, 0, STEREO_WIDTH.length - 1);
        this.stereoWidth = STEREO_WIDTH[this.stereoWidthIndex];
        this.dynamicRangeIndex = clamp(dynamicRangeIndex, 0, 2);
        this.outputAudible = outputAudible;
    }

    static AudioMixSettings defaults() {
        return new AudioMixSettings(1, 1, 1, 1, 1, 1, false, 1, 1, true);
    }

    /**
     * The audible flag gates the master gain without discarding it, so turning output back on
     * restores the earlier level.
     */
    double outputGain() { return outputAudible ? masterGain : 0.0; }
    /**
     * Mono reports zero width whatever preset is stored.
     */
    double stereoWidth() { return mono ? 0.0 : stereoWidth; }
    int dynamicRangeIndex() { return dynamicRangeIndex; }
    boolean mono() { return mono; }

    /** Changes only the final output gate; all other settings are kept. */
    AudioMixSettings withOutputAudible(boolean outputAudible) {
        return new AudioMixSettings(masterGain, playerFeedbackGain, enemyWarningGain, combatGain,
                ambientGain, uiGain, mono, stereoWidthIndex, dynamicRangeIndex, outputAudible);
    }

    double busGain(SfxBus bus) {
        // A null bus is mixed with the combat gain.
        SfxBus resolved = bus == null ? SfxBus.COMBAT : bus;
        return switch (resolved) {
            case PLAYER_FEEDBACK -> playerFeedbackGain;
            case ENEMY_WARNING -> enemyWarningGain;
            case COMBAT -> combatGain;
            case AMBIENT -> ambientGain;
            case UI -> uiGain;
        };
    }

    /** Range 0 compresses hard above a low knee, range 2 only gently; otherwise soft tanh saturation. */
    double shapeSample(double sample) {
        double sign = Math.signum(sample);
        double value = Math.abs(sample);
        // Range 0 example: 0.62 is above the 0.30 knee, so it becomes 0.30 + 0.32 / 3.2 = 0.40,
        // then 0.40 × 1.20 = 0.48.
        if (dynamicRangeIndex == 0) {
            double knee = 0.30;
            if (value > knee) value = knee + (value - knee) / 3.2;
            value *= 1.20;
        } else if (dynamicRangeIndex == 2) {
            double ceiling = 0.76;
            // Range 2 example: 0.9 becomes 0.76 + 0.14 / 1.45 ≈ 0.857, then × 1.04 ≈ 0.891.
            if (value > ceiling) value = ceiling + (value - ceiling) / 1.45;
            value *= 1.04;
        } else {
            // Range 1 example: 1.0 gives tanh(1.15) × 0.88 ≈ 0.72, and the 0.88 factor keeps every
            // result below 0.88.
            value = Math.tanh(value * 1.15) * 0.88;
        }
        // Only the magnitude is shaped and the sign is restored afterwards, so positive and
        // negative samples are treated the same. The final clamp catches the linear branches: an
        // input of 3.0 at range 0 would otherwise reach about 1.37.
        return clamp(sign * value, -1.0, 1.0);
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp01(double value) { return clamp(value, 0.0, 1.0); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}
