/**
 * Computes one audio sample value for a set of instrument voices from a sample index i, a note
 * position x and a frequency. Each voice sums sines at fixed multiples of the frequency, adds
 * hashed noise, shapes the result with attack, release and decay curves taken from x, and usually
 * bends it through tanh. Boolean flags pick per-note variants of rates and gains, and the methods
 * that take a voice name pass it through MusicVoiceCatalog.normalize before switching on it. No
 * field changes, and the noise is hashed from its arguments, so equal arguments give equal
 * samples.
 */
final class MusicSynthesizer {

    /**
     * Sample rate that turns the index i into time: phase is 2π·freq·i/22050, so a 441 Hz tone
     * completes one cycle every 50 samples.
     */
    private static final int SOUND_RATE = 22050;
    private static final int ART_LEGATO = 1;
    private static final int ART_STACCATO = 2;
    private static final int ART_SWELL = 3;
    private static final int ART_ACCENT = 4;

    double synthPluck(int i, double x, double freq, boolean accent, boolean lead, boolean env) {
        // Linear fade-in that reaches full level at x = 1/120 (about 0.0083) for normal notes, or
        // at 1/90 when lead is set.
        double attack = Math.min(1.0, x * (lead ? 90.0 : 120.0));
        // Holds 1.0 until x = 0.9 (0.875 for lead), then falls linearly to 0 at x = 1.
        double release = Math.min(1.0, (1.0 - x) * (lead ? 8.0 : 10.0));
        // Decay rate priority is lead, then accent, then env; with no flags at x = 0.5 this gives
        // exp(-3.1), about 0.045.
        double decay = Math.exp(-x * (lead ? 5.4 : accent ? 7.6 : env ? 7.0 : 6.2));
        // Fast-dying envelope that limits the fourth partial and the noise to the onset: with rate
        // 52 it is already exp(-2.6), about 0.074, at x = 0.05.
        double body = Math.exp(-x * (accent || env ? 64.0 : 52.0)) * release;
        double base = 2.0 * Math.PI * freq * i / SOUND_RATE;
        double bright = Math.sin(base) * 0.52;
        // Partials sit at slightly non-integer ratios (2.01, 3.01, 4.02) rather than exact
        // harmonics.
        bright += Math.sin(base * 2.01) * (lead ? 0.34 : 0.42);
        bright += Math.sin(base * 3.01) * (accent || env ? 0.28 : 0.22);
        bright += Math.sin(base * 4.02) * body * (lead ? 0.13 : 0.18);
        // Noise seeds here and in the other voices use different multipliers and offsets, so two
        // voices at the same index read different noise values.
        double noise = proceduralNoise(i * 5 + 271) * body * (accent || env ? 0.075 : 0.052);
        double sub = Math.sin(base * 0.5) * decay * (lead ? 0.16 : 0.10);
        // The saturation drive is higher for accent or env notes; the summed partials are shaped
        // before the envelopes are applied.
        double shaped = saturate(bright, accent || env ? 1.55 : 1.32) * attack * release * decay;
        // Output gain priority is accent, then env, then lead, which differs from the order used
        // for the decay rate.
        return (shaped + sub * attack * release + noise) * (accent ? 0.38 : env ? 0.35 : lead ? 0.34 : 0.32);
    }

    double synthString(int i, double x, double freq, boolean env, boolean pad, boolean accent) {
        double attack = Math.min(1.0, x * (pad ? 5.5 : 8.0));
        // Half-sine over the note, 0 at x = 0 and x = 1 and 1.0 at x = 0.5, so the string also
        // fades out without a separate release.
        double shape = Math.sin(Math.PI * x);
        // Tremolo between 0.56 and 1.0, driven by the absolute sample index i rather than x, at
        // 4.5 Hz for pads and 6.5 Hz otherwise.
        double vibA = 0.78 + 0.22 * Math.sin(2.0 * Math.PI * (pad ? 4.5 : 6.5) * i / SOUND_RATE);
        double s = Math.sin(2.0 * Math.PI * freq * i / SOUND_RATE);
        s += Math.sin(2.0 * Math.PI * freq * 1.995 * i / SOUND_RATE) * 0.34;
        s += Math.sin(2.0 * Math.PI * freq * 0.5 * i / SOUND_RATE) * 0.20;
        s += proceduralNoise(i + 919) * 0.035;
        // Gain priority is pad, then env, then accent.
        return s * attack * shape * vibA * (pad ? 0.32 : env ? 0.38 : accent ? 0.35 : 0.30);
    }

    double synthMelodyVoice(int i, double x, double freq, String voice) {
        double base = 2.0 * Math.PI * freq * i / SOUND_RATE;
        double wave;
        // Names the catalog does not map to one of the cases below reach the default branch, a
        // bare sine with no envelope.
        String kind = MusicVoiceCatalog.normalize(MusicVoiceCatalog.Role.MELODY, voice);
        switch (kind) {
            case "bowed":
                // Vibrato is added to phase as the integral of the frequency swing, so its pitch
                // depth stays the same however far into the piece the note plays.
                double bowVib = (1.0 - Math.cos(2.0 * Math.PI * 5.1 * i / SOUND_RATE)) * 0.0065 * freq / 5.1;
                double bowAttack = Math.min(1.0, x * 7.0);
                // The release begins at x = 0.8 and reaches 0 at x = 1, while the attack is full
                // from x = 1/7.
                double bowRelease = Math.min(1.0, (1.0 - x) * 5.0);
                double bowBridge = proceduralNoise(i * 5 + 163) * 0.045;
                wave = Math.sin(base + bowVib) * 0.62;
                wave += Math.sin(base * 0.997) * 0.28;
                wave += Math.sin(base * 2.004) * 0.24;
                wave += Math.sin(base * 3.01) * 0.11;
                wave += bowBridge;
                // tanh after the bridge noise is added keeps the sum within ±1 before the 1.18
                // gain.
                wave = Math.tanh(wave * 1.48);
                return wave * bowAttack * bowRelease * 1.18;
            case "reed":
                double reedBreath = proceduralNoise(i * 3 + 811) * 0.035;
                wave = Math.sin(base) * 0.82
                        + Math.sin(base * 3.0) * 0.20
                        + Math.sin(base * 5.0) * 0.08
                        + reedBreath;
                // Nothing in this branch depends on x, so the reed has no attack or release of its
                // own.
                wave = Math.tanh(wave * 1.18);
                return wave;
            case "glass":
                // Decays quickly: at x = 0.1 it is exp(-1.3), about 0.27.
                double glassDecay = Math.exp(-x * 13.0);
                wave = Math.sin(base) * 0.78
                        + Math.sin(base * 2.0) * 0.20;
                // Scales the first two partials from 0.94 at the onset down toward 0.72 as the
                // decay dies out.
                wave *= 0.72 + glassDecay * 0.22;
                wave += (Math.sin(base * 3.0) * 0.13 + Math.sin(base * 5.0) * 0.06
                        + proceduralNoise(i * 7 + 271) * 0.025) * glassDecay;
                return wave;
            case "grit":
                // Drive starts at 1.0 at x = 0 and settles toward 0.52.
                double gritDrive = 0.52 + Math.exp(-x * 3.2) * 0.48;
                double grit = proceduralNoise(i * 7 + 337) * 0.22
                        + Math.sin(base * 7.03) * 0.14;
                wave = Math.sin(base) * 0.66
                        + Math.sin(base * 2.0) * 0.43
                        + Math.sin(base * 3.0) * 0.25
                        + Math.sin(base * 4.01) * 0.13;
                wave *= gritDrive;
                // The grit burst is confined to the onset: exp(-38·0.05) is about 0.15, so it is
                // mostly gone by x = 0.05.
                wave += grit * Math.exp(-x * 38.0);
                wave = Math.tanh(wave * 1.62);
                return wave * 1.28;
            default:
                return Math.sin(base);
        }
    }

    double synthLead(int i, double x, double freq, boolean accent, String voice) {
        double attack = Math.min(1.0, x * 28.0);
        double release = Math.min(1.0, (1.0 - x) * 6.0);
        // Full after x = 1/28 and fading from x = 5/6, with a mild bump that goes from 0.80 at the
        // edges to 1.0 at the middle.
        double env = attack * release * (0.80 + 0.20 * Math.sin(Math.PI * x));
        // Same phase-integral vibrato as the bowed melody voice, here at 3.6 Hz with a swing of
        // ±0.12% of freq.
        double vibrato = (1.0 - Math.cos(2.0 * Math.PI * 3.6 * i / SOUND_RATE)) * 0.0012 * freq / 3.6;
        double phase = 2.0 * Math.PI * freq * i / SOUND_RATE + vibrato;
        // 0 at or below 560 Hz and 1 at or above 1280 Hz; 920 Hz gives 0.5.
        double importance = clamp((freq - 560.0) / 720.0, 0.0, 1.0);
        double body = Math.sin(phase * 0.5) * 0.52;
        body += Math.sin(phase) * 0.58 + Math.sin(phase * 1.5) * 0.22;
        double fold = Math.tanh((Math.sin(phase)
                + Math.sin(phase * 0.5) * 0.65
                + Math.sin(phase * 1.995) * 0.18) * (accent ? 2.45 : 2.05));
        // Higher notes get weaker upper partials: at importance 1 the weights fall from 0.070 and
        // 0.025 to 0.025 and 0.007.
        double sparkle = Math.sin(phase * 2.98) * (0.070 - importance * 0.045)
                + Math.sin(phase * 4.01) * (0.025 - importance * 0.018);
        double breath = proceduralNoise(i * 3 + 509) * Math.exp(-x * 18.0) * 0.018;
        String kind = MusicVoiceCatalog.normalize(MusicVoiceCatalog.Role.LEAD, voice);
        double wave;
        double gain = 1.16;
        // Each named voice replaces the waveform and may rescale env and change gain; only the
        // default path uses body, fold and sparkle.
        switch (kind) {
            case "pulse":
                double pulseSquare = Math.tanh(Math.sin(phase) * 5.2) * 0.76;
                double pulseBody = Math.sin(phase * 0.5) * 0.24;
                double pulseEdge = Math.tanh(Math.sin(phase * 2.0) * 3.6) * 0.22;
                wave = pulseSquare + pulseBody + pulseEdge + breath * 1.4;
                // Gives the pulse an extra onset emphasis, from 1.14 at x = 0 down toward 0.72.
                env *= 0.72 + Math.exp(-x * 5.5) * 0.42;
                gain = 1.28;
                break;
            case "glass":
                double glassDecay = Math.exp(-x * 16.0);
                wave = Math.sin(phase) * 0.68
                        + Math.sin(phase * 2.0) * 0.31
                        + Math.sin(phase * 3.0) * 0.18
                        + (Math.sin(phase * 5.0) * 0.22 + Math.sin(phase * 7.0) * 0.09) * glassDecay
                        + breath * 0.65;
                // Scales env from 1.12 at the onset toward 0.82.
                env *= 0.82 + glassDecay * 0.30;
                gain = 1.35;
                break;
            case "reed":
                double reedAttack = Math.min(1.0, x * 10.0);
                double reedBuzz = proceduralNoise(i * 5 + 613) * 0.028;
                wave = Math.sin(phase) * 0.68
                        + Math.sin(phase * 3.0) * 0.31
                        + Math.sin(phase * 5.0) * 0.14
                        + reedBuzz;
                wave = Math.tanh(wave * 1.62);
                // Adds a second attack that reaches full at x = 0.1 on top of the shared one, and
                // a 5.5 Hz tremolo between 0.76 and 1.0.
                env *= reedAttack * (0.88 + 0.12 * Math.sin(2.0 * Math.PI * 5.5 * i / SOUND_RATE));
                gain = 1.22;
                break;
            default:
                wave = body + fold * 0.52 + sparkle * 1.35 + breath;
                break;
        }
        // The accent both drives the tanh harder and raises the output gain, and the voice gain is
        // applied after the envelope.
        return Math.tanh(wave * (accent ? 1.52 : 1.30)) * env * (accent ? 0.38 : 0.34) * gain;
    }

    double synthPad(int i, double x, double freq, boolean unison, boolean env, boolean pad, boolean accent) {
        // The attack rate follows env first, then pad or unison; with env set the fade-in lasts
        // until x = 0.25.
        double attack = Math.min(1.0, x * (env ? 4.0 : pad || unison ? 7.0 : 5.5));
        double release = Math.min(1.0, (1.0 - x) * (pad || unison ? 5.0 : 4.0));
        double shape = 0.72 + 0.28 * Math.sin(Math.PI * x);
        // Sub-hertz LFOs tied to the absolute index: at 0.34 Hz one cycle lasts about 2.9 s, or
        // roughly 65,000 samples.
        double slowA = Math.sin(2.0 * Math.PI * (env ? 0.21 : 0.34) * i / SOUND_RATE);
        double slowB = Math.sin(2.0 * Math.PI * (pad || unison ? 0.57 : 0.43) * i / SOUND_RATE);
        // Detune depths that scale the partial frequency factors below by up to ±1.0% to ±1.8%,
        // depending on the flags.
        double detuneA = slowA * (env ? 0.010 : 0.014);
        double detuneB = slowB * (pad || unison ? 0.018 : 0.012);
        double s = Math.sin(2.0 * Math.PI * freq * (1.0 + detuneA) * i / SOUND_RATE) * 0.46;
        s += Math.sin(2.0 * Math.PI * freq * (1.004 - detuneB) * i / SOUND_RATE) * 0.32;
        s += Math.sin(2.0 * Math.PI * freq * 1.498 * (1.0 + detuneB * 0.45) * i / SOUND_RATE) * 0.24;
        s += Math.sin(2.0 * Math.PI * freq * 1.995 * (1.0 - detuneA * 0.30) * i / SOUND_RATE) * 0.30;
        s += Math.sin(2.0 * Math.PI * freq * 2.996 * i / SOUND_RATE) * (env ? 0.10 : pad || unison ? 0.16 : 0.12);
        s += proceduralNoise(i + 1229) * (env ? 0.006 : pad || unison ? 0.014 : 0.009);
        // Slow level wobble ranging from 0.69 to 1.07 as the two LFOs line up or cancel.
        double shimmer = 0.88 + 0.12 * slowA + 0.07 * slowB;
        // Envelopes and shimmer are applied before saturation, so louder moments are compressed
        // more.
        double wet = saturate(s * (attack * release * shape) * shimmer, pad || unison ? 1.18 : 1.08);
        // Gain priority is unison, then pad, then env, then accent.
        return wet * (unison ? 0.24 : pad ? 0.22 : env ? 0.21 : accent ? 0.19 : 0.18);
    }

    double synthArp(int i, double x, double freq, boolean env) {
        // No attack ramp: the arp starts at full level and decays, to exp(-0.85), about 0.43, by x
        // = 0.1 without env.
        double pluck = Math.exp(-x * (env ? 10.0 : 8.5));
        // Onset noise burst that is down to about 0.064 of its level by x = 0.05.
        double noise = Math.exp(-x * 55.0) * proceduralNoise(i + 177) * 0.08;
        double s = Math.sin(2.0 * Math.PI * freq * i / SOUND_RATE);
        s += Math.sin(2.0 * Math.PI * freq * 2.0 * i / SOUND_RATE) * 0.30;
        return (s + noise) * pluck * (env ? 0.15 : 0.12);
    }

    double synthDrone(int i, double x, double freq, boolean pad, boolean unison, boolean accent, boolean env) {
        double attack = Math.min(1.0, x * (pad || accent ? 18.0 : 14.0));
        double release = Math.min(1.0, (1.0 - x) * (pad || accent ? 8.0 : 6.0));
        double swell = 0.78 + 0.22 * Math.sin(Math.PI * x);
        double ampFilter = 1.0;
        // A multiple of freq (4, 3 or 2 by flag priority) used as the main partial, while freq
        // itself stays in the mix at a lower weight; freq 55 with unison puts it at 220 Hz.
        double fundamental = freq * (unison ? 4.0 : env ? 3.0 : 2.0);
        double s = Math.sin(2.0 * Math.PI * freq * i / SOUND_RATE) * (unison ? 0.18 : 0.24);
        s += Math.sin(2.0 * Math.PI * fundamental * i / SOUND_RATE) * 0.48;
        s += Math.sin(2.0 * Math.PI * fundamental * 2.0 * i / SOUND_RATE) * 0.24;
        s += Math.sin(2.0 * Math.PI * fundamental * 1.5 * i / SOUND_RATE) * 0.18;
        s += Math.sin(2.0 * Math.PI * fundamental * 3.01 * i / SOUND_RATE) * (unison ? 0.13 : 0.09);
        s += proceduralNoise(i + 431) * (pad || accent ? 0.018 : 0.008);
        double wet = saturate(s * (attack * release * swell) * ampFilter, pad || accent ? 1.22 : 1.12);
        // Gain priority is pad, then accent, then unison, then env.
        return wet * (pad ? 0.46 : accent ? 0.41 : unison ? 0.34 : env ? 0.28 : 0.22);
    }

    double synthBass(int i, double x, int step, double freq, boolean pad, boolean env, boolean lead, boolean accent, String voice) {
        // Near-instant attack that reaches full by x of about 0.009 to 0.010.
        double attack = Math.min(1.0, x * (pad || lead ? 112.0 : 96.0));
        double release = Math.min(1.0, (1.0 - x) * (pad || lead ? 18.0 : 15.0));
        // Extra weight at the note start, 1.0 at x = 0 settling toward 0.76.
        double envelope = attack * release * (0.76 + 0.24 * Math.exp(-x * 2.5));
        double pluck = Math.exp(-x * (pad || lead ? 34.0 : 28.0)) * release;

        double base = 2.0 * Math.PI * freq * i / SOUND_RATE;
        // Boosts the upper partials of low notes: 0 at 150 Hz and above, 1 at 55 Hz and below, so
        // 100 Hz gives about 0.53.
        double lowBias = clamp((150.0 - freq) / 95.0, 0.0, 1.0);
        double fundamental = Math.sin(base) * (env ? 0.34 : 0.40);
        double octave = Math.sin(base * 2.0) * (pad || lead ? 0.66 : 0.60);
        double fifth = Math.sin(base * 1.5) * (pad || lead ? 0.30 : 0.26);
        double round = Math.sin(base * 3.0) * (pad || lead ? 0.24 : 0.20);
        double weight = Math.sin(base * 4.0) * (0.09 + lowBias * 0.07);
        double folded = Math.tanh((Math.sin(base) * 0.48
                + Math.sin(base * 2.0) * 0.82
                + Math.sin(base * 3.0) * 0.42
                + Math.sin(base * 4.0) * 0.18) * (pad || lead ? 2.45 : 2.10)) * (0.20 + lowBias * 0.18);
        // Up to 1.55 times louder on the lowest notes, where lowBias is 1.
        double realBass = (octave + round + weight) * (1.0 + lowBias * 0.55);
        double reinforcement = (Math.sin(base * 2.0) * 0.30
                + Math.sin(base * 2.5) * 0.18
                + Math.sin(base * 3.0) * 0.14) * (0.55 + lowBias * 0.70);
        double shortPluck = (Math.sin(base * 2.0) * 0.16
                + Math.sin(base * 3.0) * 0.11
                + Math.sin(base * 5.0) * 0.05) * pluck * (0.85 + lowBias * 0.45);
        // Seeding with step gives each step its own noise, so a repeated note on another step does
        // not replay the same grit.
        double grit = proceduralNoise(i + step * 761) * pluck * (pad || lead ? 0.026 : 0.020);
        double attackClick = (Math.sin(base * 2.0) * 0.08 + Math.sin(base * 4.0) * 0.055) * pluck * (1.0 + lowBias * 0.45);
        String kind = MusicVoiceCatalog.normalize(MusicVoiceCatalog.Role.BASS, voice);
        double wave;
        double gain = 1.0;
        // Every branch sets wave; the drive and default branches keep gain at 1.0.
        switch (kind) {
            case "sub":
                wave = (Math.sin(base) * 0.72
                        + Math.sin(base * 2.0) * 0.38
                        + Math.sin(base * 3.0) * 0.16
                        + reinforcement * 0.32) * envelope
                        + attackClick * 0.72 + shortPluck * 0.45;
                gain = 1.42;
                break;
            case "pluck":
                // Body weight for the pluck voice, falling from 1.0 at x = 0 toward 0.30.
                double pluckBody = 0.30 + 0.70 * Math.exp(-x * 2.35);
                wave = fundamental * 0.42
                        + octave * 0.88
                        + fifth * 0.48
                        + round * 0.52
                        + weight * 0.28;
                // Grit, click and short pluck are added after the tanh, so these transients are
                // not compressed by it.
                wave = Math.tanh(wave * 1.55) * envelope * pluckBody
                        + reinforcement * envelope * 0.25 + grit * 3.8 + attackClick * 3.0 + shortPluck * 0.72;
                gain = 1.52;
                break;
            case "drive":
                wave = Math.tanh((fundamental * 0.72 + realBass + reinforcement * 0.46 + fifth + folded * 1.55) * 2.10)
                        * envelope + grit + attackClick + shortPluck * 0.82;
                break;
            default:
                wave = (fundamental + realBass + reinforcement * 0.58 + fifth + folded) * envelope
                        + grit + attackClick + shortPluck;
                break;
        }
        // Second saturation over the chosen voice, driven harder for pad or lead notes.
        double wet = saturate(wave, pad || lead ? 1.50 : 1.34);
        // Level priority is pad, then lead, then accent, then env.
        double trim = pad ? 0.76 : lead ? 0.69 : accent ? 0.63 : env ? 0.48 : 0.41;
        return wet * trim * gain;
    }

    double synthDrums(int i, double x, int step, boolean kick, boolean snare, boolean hat, boolean tom, boolean ghost,
            int kickVariant, int snarePatternVariant, double snareX, boolean kickDouble,
            boolean snareBuzz, boolean hatOpen) {
        // Layers are independent and additive, so any mix of ghost, kick, snare, hat and tom flags
        // can sound on the same sample.
        double drum = 0.0;
        // floorMod keeps the position in 0..15 even for negative steps, so step -1 maps to 15.
        int barStep = Math.floorMod(step, 16);

        if (ghost) {
            // The ghost click follows snareX clamped to [0, 1] instead of x.
            double clickEnv = Math.max(0.0, Math.min(1.0, snareX));
            double clickTail = Math.pow(1.0 - clickEnv, hatOpen ? 1.25 : 1.05);
            double clickNoise = proceduralNoise(i * 11 + step * 977) * clickTail;
            double high = Math.sin(2.0 * Math.PI * 2650.0 * i / SOUND_RATE) * clickTail;
            double low = Math.sin(2.0 * Math.PI * 3820.0 * i / SOUND_RATE) * clickTail;
            double sparkle = Math.sin(2.0 * Math.PI * 5100.0 * i / SOUND_RATE) * clickTail;
            double clickBody = (clickNoise * 0.48 + high * 0.22 + low * 0.16 + sparkle * 0.08)
                    * Math.min(1.0, clickEnv * 22.0);
            drum += clickBody * (kickDouble ? 0.82 : snareBuzz ? 0.66 : 0.42);
        }

        if (kick) {
            // Accents the first step of each 16-step bar at 1.28 and the middle step at 1.08.
            double accentBoost = barStep == 0 ? 1.28 : barStep == 8 ? 1.08 : 1.0;
            double punch = Math.pow(1.0 - x, kickDouble ? 2.0 : 2.35);
            double bodyTail = Math.pow(1.0 - x, 3.1);
            // Pitch sweep: 118 Hz at x = 0 falling to 46 Hz at x = 1, or 132 Hz down to the same
            // 46 Hz when kickDouble is set.
            double fall = kickDouble ? 132 - 86 * x : 118 - 72 * x;
            double body = Math.sin(2.0 * Math.PI * fall * i / SOUND_RATE) * punch;
            double knock = Math.sin(2.0 * Math.PI * (fall * 1.62) * i / SOUND_RATE) * bodyTail * 0.38;
            // Very short transient: 0.9^18 is about 0.15, so at x = 0.1 only 15% of the click
            // remains.
            double click = proceduralNoise(i + step * 587) * Math.pow(1.0 - x, 18.0) * 0.26;
            drum += (body + knock + click) * (kickDouble ? 1.32 : 1.18) * accentBoost;
        }

        if (snare) {
            double tail = Math.pow(1.0 - x, 3.2);
            double soft = Math.pow(1.0 - x, 1.55);
            double body = Math.sin(2.0 * Math.PI * (kickDouble ? 178 : 156) * i / SOUND_RATE) * tail * (kickDouble ? 0.30 : 0.24);
            double noise = proceduralNoise(i * 3 + step * 193) * soft * (kickDouble ? 0.36 : 0.28);
            // The difference of two independent noise streams, which spans up to ±2 before
            // scaling.
            double buzz = (proceduralNoise(i * 5 + step * 389)
                    - proceduralNoise(i * 2 + step * 211)) * soft * 0.50 * (kickDouble ? 0.34 : 0.25);
            // Uses the same seed formula as the kick click, so a kick and a snare on one step
            // share identical click noise.
            double click = proceduralNoise(i + step * 587) * Math.pow(1.0 - x, 11.0) * 0.13;
            drum += body + noise + buzz + click;
        }

        if (hat) {
            // The hat timbre is chosen by kickVariant: 1 and 3 use the metallic ring pitches and
            // slow decays of 2.8 and 2.1, while 2 gives the shortest tail with exponent 12.
            boolean metallic = kickVariant == 1 || kickVariant == 3;
            double decay = metallic
                    ? (kickVariant == 3 ? 2.1 : 2.8)
                    : (kickVariant == 2 ? 12.0 : 7.5);
            // When hatOpen is set the exponent grows by 2 and the level below drops to 0.090.
            double hatTail = Math.pow(1.0 - x, hatOpen ? decay + 2.0 : decay);
            double noise = proceduralNoise(i * 7 + step * 313) * hatTail;
            double ring = Math.sin(2.0 * Math.PI * (metallic ? 7100 : 8200) * i / SOUND_RATE);
            double ring2 = Math.sin(2.0 * Math.PI * (metallic ? 4650 : 5700) * i / SOUND_RATE) * 0.55;
            double flicker = metallic ? proceduralNoise(i * 3 + step * 919) * hatTail * 0.28 : 0.0;
            double level = hatOpen ? 0.090 : kickDouble ? 0.360 : snareBuzz ? 0.290 : 0.160;
            if (kickVariant == 4) {
                level *= 1.25;
            }
            // The noise is multiplied by the two ring tones, so the hat energy sits around 4.6 to
            // 8.2 kHz.
            drum += (noise * (ring + ring2) * 0.72 + flicker) * level;
        }

        if (tom) {
            double tomDecay = Math.pow(1.0 - x, snarePatternVariant == 3 ? 1.55 : kickDouble ? 1.75 : 1.95);

            double base;
            double drop;
            // snarePatternVariant picks the tom pitch; other values use 122 Hz dropping by 36 Hz.
            switch (snarePatternVariant) {
                case 1:
                    base = 92.0;
                    drop = 26.0;
                    break;
                case 2:
                    base = 178.0;
                    drop = 54.0;
                    break;
                case 3:
                    base = 72.0;
                    drop = 18.0;
                    break;
                case 4:
                    base = 136.0;
                    drop = 42.0;
                    break;
                default:
                    base = 122.0;
                    drop = 36.0;
                    break;
            }

            // Linear pitch drop over the hit: variant 2 goes from 178 Hz at x = 0 to 124 Hz at x =
            // 1.
            double fall = base - x * drop;
            double body = Math.sin(2.0 * Math.PI * fall * i / SOUND_RATE) * tomDecay;
            double bodyHigh = Math.sin(2.0 * Math.PI * (fall * 1.52) * i / SOUND_RATE) * tomDecay * 0.32;
            double bodyLow = Math.sin(2.0 * Math.PI * (fall * 0.50) * i / SOUND_RATE) * tomDecay
                    * (snarePatternVariant == 3 || snarePatternVariant == 1 ? 0.40 : 0.22);
            double stick = proceduralNoise(i + step * 709) * Math.pow(1.0 - x, 9.0) * (snarePatternVariant == 4 ? 0.24 : 0.17);
            drum += (body + bodyHigh + bodyLow + stick) * (kickDouble ? 1.22 : snareBuzz ? 1.05 : 0.72);
        }

        return drum;
    }

    // Deterministic hash noise in [-1, 1) derived from a linear congruential step.
    private double proceduralNoise(int seed) {
        // int multiplication wraps modulo 2^32 as Java defines, so large seeds need no overflow
        // handling.
        int value = seed * 1103515245 + 12345;
        // Folds the high bits into the low 16 bits, which are the only bits kept below.
        value = value ^ (value >>> 16);
        // Seed 0 gives value 12345, whose high half is 0, so the result is 12345/32768 - 1, about
        // -0.623.
        return ((value & 0xFFFF) / 32768.0) - 1.0;
    }

    private double clamp(double value, double min, double max) {
        // If min exceeds max the result is min.
        return Math.max(min, Math.min(max, value));
    }

    private double saturate(double value, double drive) {
        // A drive of about 1 or less is treated as linear, and the input is returned unchanged.
        if (drive <= 1.001) return value;
        // Dividing by tanh(drive) keeps input 1 at output 1 and raises smaller values: with drive
        // 1.32, 0.5 becomes 0.578/0.867, about 0.667.
        return Math.tanh(value * drive) / Math.tanh(drive);
    }
}
