/*
 * Describes one validated sound request for the native audio adapter. It is either a SWEEP between
 * two positive frequencies with no layers, or a PRESET built from one to sixteen synthesis layers.
 * Both compact constructors reject non-finite or out-of-range values with
 * IllegalArgumentException, and the cue keeps an unmodifiable copy of its layers.
 */
package dev.branolio.simulation;

import java.util.List;

/**
 * Validated runtime request consumed by the native audio adapter.
 */
public record NativeAudioCue(
    Kind kind,
    int durationMs,
    double volume,
    int priority,
    int bus,
    double pan,
    double startHz,
    double endHz,
    double noise,
    List<Layer> layers
) {
    /**
     * Upper bound on layers per cue, enforced in the cue constructor.
     */
    public static final int MAX_LAYERS = 16;

    public enum Kind { PRESET, SWEEP }

    public record Layer(
        int wave,
        double startHz,
        double endHz,
        double volume,
        double attack,
        double decay,
        double releasePower,
        double noise,
        double noiseDecayPower,
        double noiseSmoothing,
        int noiseHoldSamples,
        double startPortion,
        double durationPortion
    ) {
        /**
         * Only wave (0 to 15) and noiseHoldSamples (1 to 16384) have ranges; every double only
         * needs to be finite.
         */
        public Layer {
            if (wave < 0 || wave > 15 || !finite(startHz, endHz, volume, attack, decay,
                releasePower, noise, noiseDecayPower, noiseSmoothing, startPortion, durationPortion) ||
                noiseHoldSamples < 1 || noiseHoldSamples > 16_384) {
                throw new IllegalArgumentException("invalid native audio layer");
            }
        }
    }

    public NativeAudioCue {
        // A null list becomes empty, so a SWEEP may pass null while a PRESET with null layers is
        // rejected; List.copyOf also refuses null elements.
        List<Layer> copy = layers == null ? List.of() : List.copyOf(layers);
        if (kind == null || durationMs < 1 || durationMs > 10_000 ||
            !finite(volume, pan, startHz, endHz, noise) || volume < 0 || volume > 8 ||
            priority < 1 || priority > 4 || bus < 0 || bus > 15 ||
            pan < -1 || pan > 1 || copy.size() > MAX_LAYERS ||
            kind == Kind.PRESET && copy.isEmpty() ||
            kind == Kind.SWEEP && (!copy.isEmpty() || startHz <= 0 || endHz <= 0)) {
            throw new IllegalArgumentException("invalid native audio cue");
        }
        layers = copy;
    }

    /**
     * True when every argument is finite, and for no arguments at all.
     */
    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }
}
