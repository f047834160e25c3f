/*
 * Describes one layer of a sound effect with final fields: a waveform swept from a start to an end
 * frequency, volume and attack/decay settings, optional noise, and the portion of the effect it
 * starts at and spans. The thirteen-argument constructor is the only place values are stored, and
 * it clamps attack, noise smoothing, start portion and duration portion. The shorter constructor,
 * the tone, noise and hybrid factories and delayed all route through it, so every instance meets
 * those ranges.
 */
import dev.branolio.sound.SfxWave;

class SfxLayer {
    final SfxWave wave;
    final double startHz;
    final double endHz;
    final double volume;
    final double attack;
    final double decay;
    final double releasePower;
    final double noise;
    final double noiseDecayPower;
    final double noiseSmoothing;
    final int noiseHoldSamples;
    /**
     * Clamped into 0..0.999: a request of 1.2 is stored as 0.999, and -0.5 is stored as 0.0.
     */
    final double startPortion;
    final double durationPortion;

    SfxLayer(
            SfxWave wave,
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
            double durationPortion
    ) {
        // Supplies 0.0 as the start portion, so every layer built this way starts at the beginning
        // until delayed is used.
        this(
                wave,
                startHz,
                endHz,
                volume,
                attack,
                decay,
                releasePower,
                noise,
                noiseDecayPower,
                noiseSmoothing,
                noiseHoldSamples,
                0.0,
                durationPortion
        );
    }

    SfxLayer(
            SfxWave wave,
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
        this.wave = wave;
        this.startHz = startHz;
        this.endHz = endHz;
        this.volume = volume;
        // A zero or negative attack is raised to 0.001 so it stays positive; decay, release power
        // and the noise amounts are stored unchanged.
        this.attack = Math.max(0.001, attack);
        this.decay = decay;
        this.releasePower = releasePower;
        this.noise = noise;
        this.noiseDecayPower = noiseDecayPower;
        // Smoothing is bounded to 0.01..1.0, so a request of 0 is stored as 0.01.
        this.noiseSmoothing = clampStatic(noiseSmoothing, 0.01, 1.0);
        this.noiseHoldSamples = noiseHoldSamples;
        this.startPortion = clampStatic(startPortion, 0.0, 0.999);
        // Same floor as attack: a duration portion of 0 or less becomes 0.001.
        this.durationPortion = Math.max(0.001, durationPortion);
    }

    /**
     * Sets noise to 0.0, with a noise decay power of 1.0, smoothing of 1.0, a hold of 1 sample and
     * the full duration portion of 1.0.
     */
    static SfxLayer tone(SfxWave wave, double startHz, double endHz, double volume, double attack, double decay, double releasePower) {
        return new SfxLayer(wave, startHz, endHz, volume, attack, decay, releasePower, 0.0, 1.0, 1.0, 1, 1.0);
    }

    static SfxLayer noise(
            double volume,
            double attack,
            double decay,
            double releasePower,
            double noise,
            double noiseDecayPower,
            double noiseSmoothing,
            int noiseHoldSamples,
            double durationPortion
    ) {
        // Uses SfxWave.SILENCE with both frequencies at 0.0, so only the volume, timing and noise
        // arguments differ between noise layers.
        return new SfxLayer(
                SfxWave.SILENCE,
                0.0,
                0.0,
                volume,
                attack,
                decay,
                releasePower,
                noise,
                noiseDecayPower,
                noiseSmoothing,
                noiseHoldSamples,
                durationPortion
        );
    }

    static SfxLayer hybrid(
            SfxWave wave,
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
            double durationPortion
    ) {
        // Passes every argument straight to the twelve-argument constructor; it differs from noise
        // only in keeping the caller's wave and frequencies.
        return new SfxLayer(
                wave,
                startHz,
                endHz,
                volume,
                attack,
                decay,
                releasePower,
                noise,
                noiseDecayPower,
                noiseSmoothing,
                noiseHoldSamples,
                durationPortion
        );
    }

    /**
     * Copies the already clamped fields and replaces only startPortion, which the constructor
     * clamps again; the receiver itself is not changed.
     */
    SfxLayer delayed(double startPortion) {
        return new SfxLayer(
                wave,
                startHz,
                endHz,
                volume,
                attack,
                decay,
                releasePower,
                noise,
                noiseDecayPower,
                noiseSmoothing,
                noiseHoldSamples,
                startPortion,
                durationPortion
        );
    }

    /**
     * Applies the upper bound first, then the lower, so with min not above max the result lies in
     * min..max; a NaN value passes through both calls as NaN.
     */
    private static double clampStatic(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
