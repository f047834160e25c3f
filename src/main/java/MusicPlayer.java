import dev.branolio.sound.MusicFxProfile;
import dev.branolio.sound.MusicInfo;

import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the background music on one daemon thread: each sixteenth-note step takes its length from
 * MusicTempoConfig, its section from MusicArrangementConfig, its layer gains and effects from the
 * automation and fx configs, and its samples from MusicSynthesizer voices picked by
 * MusicVoiceCatalog. Output goes to a 22050 Hz 16-bit stereo line from the same line factory as
 * the sound effects. A player built without audio, or one whose line cannot be opened, stays
 * silent and only describes what it would play.
 */
final class MusicPlayer {
    /**
     * Used both for the line format and for converting step lengths to frames, so the two always
     * agree.
     */
    static final int SAMPLE_RATE = 22050;
    /** The mix file keys arrangements, automation and fx by context and track id; one bundled track per context. */
    static final int TRACK_ID = 0;
    /**
     * Patterns hold 16 entries and drum masks use bits 0 to 15, one per step.
     */
    private static final int STEPS_PER_BAR = 16;
    /**
     * A requested context must hold this many steps before the track changes, so a state that
     * flickers (shape hovering at the danger line) does not restart the music every step.
     */
    static final int CONTEXT_HOLD_STEPS = 8;
    /** About a quarter second of line buffer: write blocks on it and paces the loop to real time. */
    private static final int LINE_BUFFER_BYTES = 5512 * 4;
    /** The first samples of a new track ramp up so the cut from the old one does not click. */
    private static final int DECLICK_SAMPLES = 256;
    /**
     * Integer.MIN_VALUE is never a real degree, and soundingNote never returns a REST step, so a
     * rest is never added to a chord.
     */
    private static final int REST = Integer.MIN_VALUE;

    /**
     * Layer constants are bit positions in the section masks and indices into LAYER_LEVEL, the
     * layer gains and the effects. They must stay 0 to 5 in this order.
     */
    static final int LAYER_DRUMS = 0;
    static final int LAYER_BASS = 1;
    static final int LAYER_PAD = 2;
    static final int LAYER_ARP = 3;
    static final int LAYER_MELODY = 4;
    static final int LAYER_LEAD = 5;
    /** Layer indices as the automation and fx lines name them. */
    private static final int[] LAYERS = {LAYER_DRUMS, LAYER_BASS, LAYER_PAD, LAYER_ARP, LAYER_MELODY, LAYER_LEAD};
    /** Per-layer mix level before the shared soft clip. */
    private static final double[] LAYER_LEVEL = {0.42, 0.62, 0.55, 0.70, 0.20, 0.50};
    /** Arp cycles these chord degrees, one per step. */
    private static final int[] ARP_DEGREES = {0, 2, 4, 7};
    /** Semitone shift picked by the area's variation seed; seed 0 keeps the written key. */
    private static final int[] TRANSPOSES = {0, 2, -2, 3, -3};

    /**
     * Seven-note scales, given as semitones above the root. frequency carries degrees of 7 and
     * above into higher octaves.
     */
    private static final int[] AEOLIAN = {0, 2, 3, 5, 7, 8, 10};
    private static final int[] DORIAN = {0, 2, 3, 5, 7, 9, 10};
    private static final int[] LYDIAN = {0, 2, 4, 6, 7, 9, 11};
    private static final int[] PHRYGIAN = {0, 1, 3, 5, 7, 8, 10};

    /**
     * All six layer bits set, 63.
     */
    private static final int ALL = (1 << LAYERS.length) - 1;
    private static final int R = REST;

    /**
     * A bundled track: scale and root (MIDI), tempo, one chord degree per bar, one-bar melody and
     * bass patterns (scale degrees over the chord, REST for none; a note lasts until the next one,
     * at most four steps), drum step masks (bit n is step n), and the bundled arrangement as pairs
     * of section id and length in measures, with each section id's name and layer mask.
     */
    private record Track(String title, String mode, int[] scale, int rootMidi, int bpm, int[] chords,
            int[] melody, int[] bass, int kicks, int snares, int hats, int[] arrangement,
            String[] sectionNames, int[] sectionLayers) {
    }

    /**
     * All drum masks are 0, so drums stay silent even if a section mask enabled them. 84 bpm gives
     * 60000 / 336 = 178 ms steps. The arrangement plays Drift for 4 bars, then Glow for 4.
     */
    private static final Track MENU_TRACK = new Track("Prism Drift", "Lydian", LYDIAN, 62, 84,
            new int[]{0, 4, 5, 3},
            new int[]{4, R, R, R, 2, R, R, R, 0, R, 1, R, 2, R, R, R},
            new int[]{0, R, R, R, R, R, R, R, 4, R, R, R, R, R, R, R},
            0, 0, 0,
            new int[]{0, 4, 1, 4}, new String[]{"Drift", "Glow"},
            new int[]{mask(LAYER_PAD, LAYER_ARP), mask(LAYER_PAD, LAYER_ARP, LAYER_MELODY, LAYER_BASS)});
    private static final Track NEXUS_TRACK = new Track("Nexus Lattice", "Dorian", DORIAN, 57, 96,
            new int[]{0, 3, 6, 4},
            new int[]{0, R, 2, R, 4, R, R, 3, 2, R, R, R, 1, R, 2, R},
            new int[]{0, R, R, 0, R, R, 4, R, 0, R, R, 0, R, R, 4, R},
            0, 0, 0x4444,
            new int[]{0, 4, 1, 4}, new String[]{"Hum", "Lattice"},
            new int[]{mask(LAYER_PAD, LAYER_BASS, LAYER_ARP),
                    mask(LAYER_PAD, LAYER_BASS, LAYER_ARP, LAYER_MELODY, LAYER_DRUMS)});
    /**
     * Kicks fall on steps 0, 8 and 10. 116 bpm gives 60000 / 464 = 129 ms steps.
     */
    private static final Track GAME_TRACK = new Track("Facet Run", "Aeolian", AEOLIAN, 57, 116,
            new int[]{0, 5, 2, 6},
            new int[]{4, R, 4, 2, R, R, 0, R, 1, R, 2, R, 4, R, 7, R},
            new int[]{0, R, 0, R, 7, R, 0, R, 0, R, 0, R, 4, R, 7, R},
            0x0101 | 0x0400, 0x1010, 0x5555,
            new int[]{0, 4, 1, 4}, new String[]{"Build", "Run"},
            new int[]{mask(LAYER_DRUMS, LAYER_BASS, LAYER_PAD), ALL});
    /**
     * 0xFFFF puts a hat on every step. 132 bpm gives 113 ms steps.
     */
    private static final Track DANGER_TRACK = new Track("Fault Pressure", "Phrygian", PHRYGIAN, 52, 132,
            new int[]{0, 1, 0, 6},
            new int[]{0, R, 1, R, 0, R, R, R, 4, R, 3, R, 1, R, R, R},
            new int[]{0, 0, R, 0, 0, R, 0, R, 0, 0, R, 0, 1, R, 0, R},
            0x1111, 0x1010, 0xFFFF,
            new int[]{0, 2, 1, 4}, new String[]{"Alert", "Pressure"},
            new int[]{mask(LAYER_DRUMS, LAYER_BASS, LAYER_PAD),
                    mask(LAYER_DRUMS, LAYER_BASS, LAYER_PAD, LAYER_ARP, LAYER_LEAD)});
    /**
     * Melody degree 9 passes the seven-note scale and sounds in the next octave. 148 bpm gives 101
     * ms steps.
     */
    private static final Track BOSS_TRACK = new Track("Apex Geometry", "Aeolian", AEOLIAN, 50, 148,
            new int[]{0, 5, 6, 4},
            new int[]{7, R, 6, R, 4, R, 2, 4, R, R, 6, R, 7, R, 9, R},
            new int[]{0, R, 0, 0, R, 0, 7, R, 0, R, 0, 0, R, 0, 4, R},
            0x1111 | 0x4040, 0x1010, 0x5555,
            new int[]{0, 2, 1, 4}, new String[]{"Clash", "Apex"},
            new int[]{mask(LAYER_DRUMS, LAYER_BASS, LAYER_PAD, LAYER_ARP), ALL});

    /**
     * One sequenced step: the track state it belongs to, its tick (steps since the track started,
     * 16 a measure), its length, the arrangement pair and section playing, and the per-layer gains
     * and effects in force. sampleStart is the absolute sample index the voices see.
     */
    record Step(MusicContext context, int variation, int tick, int stepMs, int bpm, int frames, int sampleStart,
            int section, int sectionId, int[] sectionProgress, String sectionLabel, int layerMask,
            double[] layerGains, MusicFxProfile[] effects, boolean trackStart) {
    }

    private final boolean audioAllowed;
    private final DoubleSupplier volume;
    private final DoubleSupplier duckGain;
    private final Supplier<MusicContext> contextSource;
    private final IntSupplier variationSource;
    private final SfxMixer.LineFactory lineFactory;
    private final MusicSynthesizer synth = new MusicSynthesizer();

    /** Sequencing state, owned by the music thread (or the caller of nextStep when not playing). */
    private MusicContext context;
    private int variation;
    private int tick;
    private int sampleCursor;
    /**
     * The latest request that differs from what plays now, and how many consecutive steps it has
     * been requested.
     */
    private MusicContext pendingContext;
    private int pendingVariation;
    private int pendingSteps;

    /**
     * Written by the caller and by the music thread. stop clears it so the loop ends after the
     * current write.
     */
    private volatile boolean running = false;
    private volatile Thread thread;
    /**
     * Published so stop() can close the line from another thread.
     */
    private volatile SourceDataLine activeLine;
    /**
     * Written by the music thread each step and read by info() on other threads. It is null
     * whenever no line plays.
     */
    private volatile MusicInfo info;

    /**
     * @param audioAllowed  false for headless panels: start() then never opens a line
     * @param volume        music volume (0 is silence), sampled every step
     * @param duckGain      the sound effects' music duck gain (SoundEffectEngine.musicDuckGain)
     * @param contextSource the context to play; read on the music thread once a step
     * @param variation     the area's variation seed: picks the voice set and transposition
     */
    MusicPlayer(boolean audioAllowed, DoubleSupplier volume, DoubleSupplier duckGain,
            Supplier<MusicContext> contextSource, IntSupplier variation, SfxMixer.LineFactory lineFactory) {
        this.audioAllowed = audioAllowed;
        this.volume = volume;
        this.duckGain = duckGain;
        this.contextSource = contextSource;
        this.variationSource = variation;
        this.lineFactory = lineFactory;
    }

    /** Starts the music thread once; does nothing without audio or while already playing. */
    void start() {
        if (!audioAllowed || lineFactory == null) {
            return;
        }
        // The check and the set run under the lock, so two callers cannot both start a thread.
        synchronized (this) {
            if (running) {
                return;
            }
            // playing() reports true from here on, even before the line opens. playLoop's finally
            // clears it if opening fails.
            running = true;
        }
        Thread player = new Thread(this::playLoop, "BranoLioMusic");
        player.setDaemon(true);
        thread = player;
        player.start();
    }

    /** Stops the thread and closes the line; waits briefly for the thread to finish its step. */
    void stop() {
        // Cleared before closing, so the loop does not start another step on the closed line.
        running = false;
        closeLine(activeLine);
        Thread player = thread;
        // Skipped when called on the music thread itself, which would otherwise wait out the join
        // timeout on itself.
        if (player != null && player != Thread.currentThread()) {
            player.interrupt();
            try {
                // Waits at most 500 ms, so the thread may still be in its finally block when stop
                // returns.
                player.join(500L);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    boolean playing() {
        return running;
    }

    /**
     * What plays now for the HUD: the last sequenced step, or, when nothing is sequenced (no line,
     * headless), what the current context would play from its start.
     */
    MusicInfo info() {
        MusicInfo current = info;
        if (current != null) {
            return current;
        }
        // Computed on the calling thread from tick 0, without touching the sequencing fields.
        MusicContext requested = resolve(safeContext());
        Track track = track(requested);
        int stepMs = stepMs(requested, track, 0);
        int[] arrangement = MusicArrangementConfig.arrangement(requested, TRACK_ID, track.arrangement);
        return describe(requested, safeVariation(), track, bpm(requested, track, 0, stepMs),
                sectionLabel(requested, track, 0, sectionId(arrangement, section(requested, arrangement, 0))));
    }

    private void playLoop() {
        // Signed 16-bit little-endian stereo, the layout toPcm writes.
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
        SourceDataLine line = null;
        byte[] pcm = new byte[0];
        try {
            line = lineFactory.create(format);
            line.open(format, LINE_BUFFER_BYTES);
            line.start();
            activeLine = line;
            while (running) {
                Step step = nextStep();
                double[] samples = render(step, volume.getAsDouble() * duckGain.getAsDouble());
                // Each mono sample becomes one 4-byte stereo frame. The buffer only grows and is
                // reused between steps.
                if (pcm.length < samples.length * 4) {
                    pcm = new byte[samples.length * 4];
                }
                int length = toPcm(samples, pcm);
                line.write(pcm, 0, length);
            }
        } catch (Exception | LinkageError ignored) {
            // No device, no line of this format, or a line closed under us: the music stays silent.
        } finally {
            closeLine(line);
            activeLine = null;
            // info() then falls back to describing the requested context.
            info = null;
            // Lets start() open a new line after a failure or a stop.
            running = false;
        }
    }

    /**
     * Sequences the next step: follows the requested context (after it has held for
     * CONTEXT_HOLD_STEPS steps, restarting the track at tick 0), then reads the step length,
     * section, label, automation and effects for the tick, and advances the tick.
     */
    Step nextStep() {
        MusicContext requested = resolve(safeContext());
        int requestedVariation = safeVariation();
        boolean trackStart = false;
        // The first step plays the requested context at once, without the hold.
        if (context == null) {
            switchTo(requested, requestedVariation);
            trackStart = true;
        } else if (requested != context || requestedVariation != variation) {
            // A different request restarts the count, so only CONTEXT_HOLD_STEPS consecutive
            // identical requests switch tracks.
            if (requested != pendingContext || requestedVariation != pendingVariation) {
                pendingContext = requested;
                pendingVariation = requestedVariation;
                pendingSteps = 0;
            }
            // The 8th consecutive request switches, and that same step already plays the new track
            // from tick 0.
            if (++pendingSteps >= CONTEXT_HOLD_STEPS) {
                switchTo(requested, requestedVariation);
                trackStart = true;
            }
        } else {
            // Returning to the playing context drops any pending switch.
            pendingContext = null;
            pendingSteps = 0;
        }

        Track track = track(context);
        int barStep = Math.floorMod(tick, STEPS_PER_BAR);
        int stepMs = stepMs(context, track, barStep);
        // For example, 129 ms gives 129 * 22050 / 1000 = 2844 frames. Every step has at least one
        // frame.
        int frames = Math.max(1, stepMs * SAMPLE_RATE / 1000);
        int[] arrangement = MusicArrangementConfig.arrangement(context, TRACK_ID, track.arrangement);
        int section = section(context, arrangement, tick);
        int sectionId = sectionId(arrangement, section);
        String label = sectionLabel(context, track, tick, sectionId);
        // Automation repeats every arrangement cycle: {0, 4, 1, 4} gives 8 bars, or 128 ticks. An
        // empty arrangement still counts as one bar.
        int cycleTicks = Math.max(1, measures(arrangement)) * STEPS_PER_BAR;
        double[] gains = MusicAutomationConfig.layerGains(context, TRACK_ID, Math.floorMod(tick, cycleTicks), LAYERS);
        MusicFxProfile[] effects = MusicFxConfig.layerProfiles(context, TRACK_ID, section, LAYERS);
        // fade reads this as steps into the section, then section length in steps.
        int[] progress = MusicArrangementConfig.sectionProgress(context, TRACK_ID, tick);
        int bpm = bpm(context, track, barStep, stepMs);

        Step step = new Step(context, variation, tick, stepMs, bpm, frames, sampleCursor, section, sectionId,
                progress, label, track.sectionLayers[Math.floorMod(sectionId, track.sectionLayers.length)],
                gains, effects, trackStart);
        // Set before the tick advances, so info() describes the step being returned.
        info = describe(context, variation, track, bpm, label);
        tick++;
        // Voices take an int sample index; wrapping after about half a day costs one phase jump.
        sampleCursor = sampleCursor > (1 << 30) ? 0 : sampleCursor + frames;
        return step;
    }

    /**
     * Renders one step as mono samples in -gain..gain: every layer of the step's section plays its
     * note of the bar through its voice, scaled by its automation gain and shaped by its drive and
     * fades, then the sum is soft-clipped and scaled by gain. A gain of 0 or less is silence.
     */
    double[] render(Step step, double gain) {
        double[] out = new double[step.frames()];
        // Also true for NaN, which then renders silence.
        if (!(gain > 0.0)) {
            return out;
        }
        Track track = track(step.context());
        MusicVoiceCatalog.Selection voices = MusicVoiceCatalog.defaults(step.context().name(), step.variation());
        int transpose = transpose(step.variation());
        int barStep = Math.floorMod(step.tick(), STEPS_PER_BAR);
        // One chord per bar, cycling: tick 40 is bar 2, so it uses chords[2].
        int chord = track.chords[Math.floorMod(Math.floorDiv(step.tick(), STEPS_PER_BAR), track.chords.length)];
        double frames = step.frames();
        for (int layer : LAYERS) {
            // Gains and effects are indexed by layer constant, so the config arrays must cover all
            // six layers.
            if ((step.layerMask() & (1 << layer)) == 0 || step.layerGains()[layer] <= 0.0) {
                continue;
            }
            MusicFxProfile fx = step.effects()[layer];
            double level = LAYER_LEVEL[layer] * step.layerGains()[layer];
            for (int k = 0; k < out.length; k++) {
                double value = voice(layer, track, voices, transpose, chord, barStep, step, k, frames);
                if (value == 0.0) {
                    continue;
                }
                // tanh(v * d) / tanh(d) keeps ±1 at ±1 and lifts quieter values, e.g. drive 3 maps
                // 0.5 to about 0.91. Drives at or below 1.001 stay linear, which also avoids
                // dividing by tanh(0) = 0.
                if (fx.distortion && fx.drive > 1.001) {
                    value = Math.tanh(value * fx.drive) / Math.tanh(fx.drive);
                }
                out[k] += value * level * fade(fx, step.sectionProgress(), k / frames);
            }
        }
        for (int k = 0; k < out.length; k++) {
            // 256 samples is about 11.6 ms at 22050 Hz, applied only on the first step of a track.
            double declick = step.trackStart() && k < DECLICK_SAMPLES ? k / (double) DECLICK_SAMPLES : 1.0;
            // tanh keeps the layer sum inside (-1, 1) before gain is applied.
            out[k] = Math.tanh(out[k]) * gain * declick;
        }
        return out;
    }

    private double voice(int layer, Track track, MusicVoiceCatalog.Selection voices, int transpose, int chord,
            int barStep, Step step, int k, double frames) {
        // The absolute sample index, continuous across steps until sampleCursor wraps.
        int i = step.sampleStart() + k;
        double inStep = k / frames;
        switch (layer) {
            case LAYER_DRUMS: {
                boolean kick = bit(track.kicks, barStep);
                boolean snare = bit(track.snares, barStep);
                boolean hat = bit(track.hats, barStep);
                if (!kick && !snare && !hat) {
                    return 0.0;
                }
                return synth.synthDrums(i, inStep, step.tick(), kick, snare, hat, false, false, 0, 0, inStep,
                        step.context() == MusicContext.BOSS, false, false);
            }
            case LAYER_BASS: {
                int start = soundingNote(track.bass, barStep);
                if (start < 0) {
                    return 0.0;
                }
                int length = noteLength(track.bass, start);
                // Position through the note from 0 to 1. For a note at step 8 of length 4, halfway
                // through step 10: (10 - 8 + 0.5) / 4 = 0.625.
                double x = (barStep - start + inStep) / length;
                // Two octaves below the melody.
                double freq = frequency(track, chord + track.bass[start], -2, transpose);
                return synth.synthBass(i, x, step.tick(), freq, false, false, false, barStep == 0, voices.bass());
            }
            case LAYER_PAD: {
                // The chord's triad held through the bar.
                double x = (barStep + inStep) / STEPS_PER_BAR;
                double sum = 0.0;
                for (int degree = 0; degree <= 4; degree += 2) {
                    sum += synth.synthPad(i, x, frequency(track, chord + degree, -1, transpose),
                            false, false, true, false);
                }
                return sum / 1.6;
            }
            case LAYER_ARP: {
                // Degree 7 is the chord root an octave up in these seven-note scales. Every fourth
                // step is accented.
                double freq = frequency(track, chord + ARP_DEGREES[barStep % ARP_DEGREES.length], 1, transpose);
                // attack counts samples within the step, so each arp step ramps in over its own 48
                // samples.
                return synth.synthArp(i, inStep, freq, barStep % 4 == 0) * attack(k);
            }
            case LAYER_MELODY:
            case LAYER_LEAD: {
                int start = soundingNote(track.melody, barStep);
                if (start < 0) {
                    return 0.0;
                }
                int length = noteLength(track.melody, start);
                double x = (barStep - start + inStep) / length;
                if (layer == LAYER_LEAD) {
                    // The lead doubles the melody an octave up.
                    double freq = frequency(track, chord + track.melody[start] + 7, 0, transpose);
                    return synth.synthLead(i, x, freq, start == 0, voices.lead());
                }
                double freq = frequency(track, chord + track.melody[start], 0, transpose);
                // Some melody voices carry no envelope of their own, so the note gets a plain one.
                double envelope = Math.min(1.0, x * length * 24.0) * Math.min(1.0, (1.0 - x) * length * 6.0);
                return synth.synthMelodyVoice(i, x, freq, voices.melody()) * envelope;
            }
            default:
                return 0.0;
        }
    }

    /** Fade-in over the first fadePortion of the section and fade-out over its last, when enabled. */
    private static double fade(MusicFxProfile fx, int[] progress, double inStep) {
        if (!fx.fadeIn && !fx.fadeOut) {
            return 1.0;
        }
        // Guarded so a zero or negative section length does not divide by zero.
        double length = Math.max(1, progress[1]);
        // Clamped so progress past the section end cannot give a negative fade-out.
        double position = Math.max(0.0, Math.min(1.0, (progress[0] + inStep) / length));
        double gain = 1.0;
        if (fx.fadeIn) {
            // For example, fadePortion 0.25 at position 0.1 gives 0.4.
            gain *= Math.min(1.0, position / fx.fadePortion);
        }
        if (fx.fadeOut) {
            gain *= Math.min(1.0, (1.0 - position) / fx.fadePortion);
        }
        return gain;
    }

    /**
     * Resets tick and sampleCursor so the new track starts at its first bar, and clears the
     * pending request.
     */
    private void switchTo(MusicContext requested, int requestedVariation) {
        context = requested;
        variation = requestedVariation;
        tick = 0;
        sampleCursor = 0;
        pendingContext = null;
        pendingSteps = 0;
    }

    private static MusicInfo describe(MusicContext context, int variation, Track track, int bpm, String label) {
        int[] arrangement = MusicArrangementConfig.arrangement(context, TRACK_ID, track.arrangement);
        StringBuilder sequence = new StringBuilder();
        // A trailing number without a partner is ignored.
        for (int i = 0; i + 1 < arrangement.length; i += 2) {
            if (sequence.length() > 0) {
                sequence.append(',');
            }
            sequence.append(arrangement[i]).append(':').append(arrangement[i + 1]);
        }
        return new MusicInfo(track.title, track.mode, bpm, transpose(variation), sequence.toString(), label);
    }

    private static String sectionLabel(MusicContext context, Track track, int tick, int sectionId) {
        return MusicArrangementConfig.sectionLabel(context, TRACK_ID, tick, track.arrangement,
                track.sectionNames[Math.floorMod(sectionId, track.sectionNames.length)]);
    }

    /** The configured arrangement's pair at this tick, or the bundled one's when none is configured. */
    private static int section(MusicContext context, int[] arrangement, int tick) {
        int section = MusicArrangementConfig.sectionIndex(context, TRACK_ID, tick);
        return section >= 0 ? section : pairAt(arrangement, tick);
    }

    /** The section id of an arrangement pair: it picks the section's name and layers. */
    private static int sectionId(int[] arrangement, int section) {
        // Out-of-range sections use the last pair, e.g. section 5 of {0, 4, 1, 4} gives id 1.
        // Fewer than two entries give id 0.
        return arrangement.length >= 2 ? arrangement[Math.min(section, arrangement.length / 2 - 1) * 2] : 0;
    }

    /** A BPM line for this step in the bar wins; otherwise the track's own tempo. */
    private static int stepMs(MusicContext context, Track track, int barStep) {
        int configured = MusicTempoConfig.stepMs(context, barStep, -1);
        // 60000 / (bpm * 4) because a beat holds four steps. The 68 ms floor caps the bundled
        // tempo near 220 bpm.
        return configured > 0 ? configured : Math.max(68, 60000 / (track.bpm * 4));
    }

    private static int bpm(MusicContext context, Track track, int barStep, int stepMs) {
        // With a BPM line, the shown tempo is derived back from the step length, e.g. 125 ms gives
        // 120. Otherwise it is the track's bpm, even when the floor lengthened its steps.
        return MusicTempoConfig.stepMs(context, barStep, -1) > 0
                ? (int) Math.round(60000.0 / (stepMs * 4.0)) : track.bpm;
    }

    /** Pair index of a bundled arrangement at this tick, measured like MusicArrangementConfig.sectionIndex. */
    private static int pairAt(int[] arrangement, int tick) {
        int total = measures(arrangement);
        if (total <= 0) {
            return 0;
        }
        // For example, {0, 2, 1, 4} at tick 40 is bar 2 of 6, which falls in pair 1. Lengths under
        // 1 count as 1, as in measures.
        int measure = Math.floorMod(tick / STEPS_PER_BAR, total);
        int start = 0;
        for (int i = 0; i + 1 < arrangement.length; i += 2) {
            start += Math.max(1, arrangement[i + 1]);
            if (measure < start) {
                return i / 2;
            }
        }
        return 0;
    }

    private static int measures(int[] arrangement) {
        int total = 0;
        for (int i = 1; i < arrangement.length; i += 2) {
            total += Math.max(1, arrangement[i]);
        }
        return total;
    }

    /** AUTO (and no context at all) plays the game track. */
    private static MusicContext resolve(MusicContext requested) {
        return requested == null || requested == MusicContext.AUTO ? MusicContext.GAME : requested;
    }

    private static Track track(MusicContext context) {
        // AUTO is listed only because the switch must be exhaustive; resolve already maps it to
        // GAME.
        return switch (context) {
            case MENU -> MENU_TRACK;
            case NEXUS -> NEXUS_TRACK;
            case DANGER -> DANGER_TRACK;
            case BOSS -> BOSS_TRACK;
            case GAME, AUTO -> GAME_TRACK;
        };
    }

    /**
     * Before the first step the fallback context is null, which resolve turns into GAME.
     */
    private MusicContext safeContext() {
        try {
            return contextSource.get();
        } catch (RuntimeException ignored) {
            // The game thread changed state under the read; keep playing what plays now.
            return context;
        }
    }

    private int safeVariation() {
        try {
            return variationSource.getAsInt();
        } catch (RuntimeException ignored) {
            return variation;
        }
    }

    static int transpose(int variation) {
        // floorMod keeps negative seeds in range, e.g. -1 picks index 4, or -3 semitones.
        return TRANSPOSES[Math.floorMod(variation, TRANSPOSES.length)];
    }

    /** Frequency of a scale degree above the track root, shifted by octaves and semitones. */
    private static double frequency(Track track, int degree, int octave, int transpose) {
        int[] scale = track.scale;
        // Degrees past the scale wrap into octaves: degree 9 in Aeolian is 12 + 3 = 15 semitones,
        // and degree -1 is -12 + 10 = -2.
        int semitone = Math.floorDiv(degree, scale.length) * 12 + scale[Math.floorMod(degree, scale.length)];
        int midi = track.rootMidi + octave * 12 + semitone + transpose;
        // MIDI tuning with note 69 at 440 Hz, so root 57 gives 220 Hz.
        return 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
    }

    /**
     * Step of the pattern note sounding at barStep (the last note at or before it, if barStep is
     * within its length), or -1.
     */
    private static int soundingNote(int[] pattern, int barStep) {
        for (int step = barStep; step >= 0; step--) {
            if (pattern[step] != REST) {
                // An earlier note past its length yields silence; older notes are not checked.
                return barStep < step + noteLength(pattern, step) ? step : -1;
            }
        }
        return -1;
    }

    /** A note lasts until the next note or the bar end, at most four steps. */
    private static int noteLength(int[] pattern, int start) {
        int end = start + 1;
        // For example, a note at step 12 followed by rests lasts 4 steps, ending at the bar's 16th
        // step.
        while (end < pattern.length && pattern[end] == REST && end - start < 4) {
            end++;
        }
        return end - start;
    }

    private static double attack(int sampleInNote) {
        // 48 samples is about 2.2 ms at 22050 Hz.
        return Math.min(1.0, sampleInNote / 48.0);
    }

    private static boolean bit(int mask, int step) {
        return (mask & (1 << step)) != 0;
    }

    private static int mask(int... layers) {
        int mask = 0;
        for (int layer : layers) {
            mask |= 1 << layer;
        }
        return mask;
    }

    /** Writes the mono samples to both channels as 16-bit little-endian frames; returns the byte count. */
    private static int toPcm(double[] samples, byte[] pcm) {
        for (int k = 0; k < samples.length; k++) {
            // Clamped to ±1 first. The cast truncates toward zero, so -1.0 gives -32767.
            short value = (short) (int) (Short.MAX_VALUE * Math.max(-1.0, Math.min(1.0, samples[k])));
            int offset = k * 4;
            // Low byte first for little-endian, with the same value written to left and right.
            pcm[offset] = (byte) (value & 0xff);
            pcm[offset + 1] = (byte) ((value >> 8) & 0xff);
            pcm[offset + 2] = (byte) (value & 0xff);
            pcm[offset + 3] = (byte) ((value >> 8) & 0xff);
        }
        return samples.length * 4;
    }

    private static void closeLine(SourceDataLine line) {
        if (line == null) {
            return;
        }
        // stop() and playLoop's finally both pass the same line here, so this can run twice for
        // one line.
        try {
            line.stop();
            line.flush();
            line.close();
        } catch (Exception ignored) {
        }
    }
}
