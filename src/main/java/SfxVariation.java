/*
 * Produces randomized copies of a sound preset so repeated plays vary slightly. apply draws five
 * factors from the supplied Random in a fixed order (pitch, gain, duration, attack, decay) and
 * applies the same factors to every layer through varyLayer. NONE, or any variation whose ranges
 * are all zero, returns the preset unchanged.
 */
import java.util.Random;

final class SfxVariation {
    static final SfxVariation NONE = new SfxVariation(0.0, 0.0, 0);

    private final double pitchRange;
    private final double gainRange;
    private final int durationRangeMs;
    private final double attackRange;
    private final double decayRange;

    SfxVariation(double pitchRange, double gainRange, int durationRangeMs) {
        this(pitchRange, gainRange, durationRangeMs, 0.0, 0.0);
    }

    /**
     * Negative ranges are clamped to zero.
     */
    SfxVariation(double pitchRange, double gainRange, int durationRangeMs, double attackRange, double decayRange) {
        this.pitchRange = Math.max(0.0, pitchRange);
        this.gainRange = Math.max(0.0, gainRange);
        this.durationRangeMs = Math.max(0, durationRangeMs);
        this.attackRange = Math.max(0.0, attackRange);
        this.decayRange = Math.max(0.0, decayRange);
    }

    SfxPreset apply(SfxPreset preset, Random rng) {
        if (preset == null || isNone()) {
            return preset;
        }
        // Example: a pitchRange of 0.1 gives a pitch factor between 0.9 and 1.1.
        double pitch = 1.0 + signed(rng) * pitchRange;
        // Floors keep each factor positive: gain at least 0.05, duration at least 12 ms, and the
        // attack and decay multipliers at least 0.2.
        double gain = Math.max(0.05, 1.0 + signed(rng) * gainRange);
        // Example: 100 ms with a range of 20 and a draw of 0.5 gives 110 ms.
        int duration = Math.max(12, preset.durationMs + Math.round((float) signed(rng) * durationRangeMs));
        double attack = Math.max(0.2, 1.0 + signed(rng) * attackRange);
        double decay = Math.max(0.2, 1.0 + signed(rng) * decayRange);
        SfxLayer[] layers = new SfxLayer[preset.layers.length];
        for (int i = 0; i < preset.layers.length; i++) {
            layers[i] = varyLayer(preset.layers[i], pitch, gain, attack, decay);
        }
        return new SfxPreset(duration, preset.volume * gain, layers);
    }

    private boolean isNone() {
        return pitchRange <= 0.0 && gainRange <= 0.0 && durationRangeMs <= 0 && attackRange <= 0.0 && decayRange <= 0.0;
    }

    private SfxLayer varyLayer(SfxLayer layer, double pitch, double gain, double attack, double decay) {
        // Non-positive frequencies stay at zero instead of being scaled.
        double startHz = layer.startHz <= 0.0 ? 0.0 : layer.startHz * pitch;
        double endHz = layer.endHz <= 0.0 ? 0.0 : layer.endHz * pitch;
        return new SfxLayer(
                layer.wave,
                startHz,
                endHz,
                layer.volume * gain,
                layer.attack * attack,
                layer.decay * decay,
                layer.releasePower,
                layer.noise,
                layer.noiseDecayPower,
                layer.noiseSmoothing,
                layer.noiseHoldSamples,
                layer.startPortion,
                layer.durationPortion
        );
    }

    private double signed(Random rng) {
        return rng.nextDouble() * 2.0 - 1.0;
    }
}
