/*
 * Produces the feedback for finishing a portal. begin stamps the start time and returns a jingle
 * built from the map seed, reused while the seed stays the same. emphasis then gives a fading
 * visual pulse for 120 units of the same clock. jingle is deterministic for a given seed.
 */
import dev.branolio.sound.SfxWave;

import java.util.Random;

final class PortalCompletionFeedback
{
    /**
     * Long.MIN_VALUE in started means begin has not run yet, so emphasis returns 0.
     */
    private long seed = Long.MIN_VALUE;
    private SfxPreset cached;
    private long started = Long.MIN_VALUE;

    SfxPreset begin(long mapSeed, long now)
    {
        started = now;
        // The jingle is rebuilt only when the map seed changes.
        if(cached == null || seed != mapSeed)
        {
            seed = mapSeed;
            cached = jingle(mapSeed);
        }

        return cached;
    }

    double emphasis(long now, boolean reduceMotion)
    {
        if(started == Long.MIN_VALUE || now < started) return 0.0;
        long age = now - started;
        if(age >= 120L) return 0.0;
        // Reduced motion gets a steady 0.5 over the same 120-unit window.
        if(reduceMotion) return 0.5;

        // The cosine period is 60 units, giving two pulses over the window. At age 30 the result
        // is 0; at age 60 it is 1 × 0.5 = 0.5.
        double phase = age * Math.PI / 30.0;
        double pulse = 0.5 + 0.5 * Math.cos(phase);
        double decay = 1.0 - age / 120.0;
        return pulse * decay;
    }

    static SfxPreset jingle(long mapSeed)
    {
        Random random = new Random(mapSeed ^ 0x50a7a1c0ffee1234L);
        int root = 60 + random.nextInt(8);
        int[] intervals = {0, random.nextBoolean() ? 4 : 7, random.nextBoolean() ? 7 : 9, 12};
        // Eight layers, two per interval: a sine at the note and a triangle an octave up. Notes
        // start 0.17 apart, and the last one is louder.
        SfxLayer[] layers = new SfxLayer[8];
        for(int i = 0; i < intervals.length; i++)
        {
            double note = 440.0 * Math.pow(2.0, (root + intervals[i] - 69) / 12.0);
            double delay = i * 0.17;
            double amplitude = i == intervals.length - 1 ? 0.48 : 0.3;
            layers[i * 2] = SfxLayer.hybrid(SfxWave.SINE, note, note, 0.46,
                0.006, 3.2, 1.2, 0.0, 0.0, 0.5, 1, amplitude).delayed(delay);
            layers[i * 2 + 1] = SfxLayer.hybrid(SfxWave.TRIANGLE, note * 2.0, note * 2.0, 0.13,
                0.004, 5.0, 1.6, 0.0, 0.0, 0.5, 1, amplitude).delayed(delay);
        }
        return new SfxPreset(1450, 0.72, layers);
    }
}
