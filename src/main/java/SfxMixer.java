/*
 * Mixes short synthesized sound effects and looping sustained tones into a 22050 Hz, 16-bit stereo
 * stream on a background daemon thread. Callers on any thread queue render requests through
 * playPreset and playSweep, or keep a looping tone alive by calling sustain repeatedly. A
 * qualifying call starts the thread if it is not running. Each loop pass opens the output line
 * when needed, turns up to twelve queued requests into voices (reusing cached preset renders),
 * mixes one 512-frame buffer and blocks while writing it. Separate locks on voices (which also
 * guards the sustained slots), pendingRequests and renderedPresetCache coordinate the caller
 * threads with the mixer thread.
 */
import dev.branolio.sound.SfxBus;
import dev.branolio.sound.SfxWave;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

final class SfxMixer {
    /**
     * Frames per mix buffer: 512 stereo frames of 4 bytes each give 2048 bytes, about 23 ms at
     * 22050 Hz.
     */
    private static final int BUFFER_SAMPLES = 512;
    /**
     * Cap on one-shot voices; at the cap a new voice must evict one of equal or lower priority, or
     * it is dropped.
     */
    private static final int MAX_VOICES = 28;
    private static final int MAX_PENDING_REQUESTS = 96;
    private static final int MAX_CACHED_PRESETS = 192;

    private final LineFactory lineFactory;
    private final Runnable failureHandler;
    private final List<Voice> voices = new ArrayList<Voice>();
    private final ArrayDeque<RenderRequest> pendingRequests = new ArrayDeque<RenderRequest>();
    /**
     * Access-ordered map, so removeEldestEntry drops the least recently read or written render
     * once more than MAX_CACHED_PRESETS entries are held.
     */
    private final LinkedHashMap<Long, double[]> renderedPresetCache =
            new LinkedHashMap<Long, double[]>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, double[]> eldest) {
                    return size() > MAX_CACHED_PRESETS;
                }
            };
    /**
     * Set true by startIfNeeded and false when the loop fails, which ends the thread and lets the
     * next play call start a new one.
     */
    private volatile boolean running = false;
    /**
     * Counter bumped by resetLine; mixLoop compares it with the last value it saw to decide when
     * to reopen the line.
     */
    private volatile int resetSignal = 0;
    private volatile SourceDataLine activeLine = null;
    /**
     * Smoothed once per buffer in fillOutput and only read back through musicDuckGain().
     */
    private volatile double musicDuckGain = 1.0;
    private volatile AudioMixSettings mixSettings = AudioMixSettings.defaults();
    /**
     * Touched only inside fillOutput and carried across buffers, so limiter gain changes stay
     * smooth from one buffer to the next.
     */
    private double limiterGain = 1.0;

    SfxMixer(LineFactory lineFactory, Runnable failureHandler) {
        this.lineFactory = lineFactory;
        this.failureHandler = failureHandler;
    }

    /**
     * Supplies an unopened line; mixLoop opens and starts it with its own format and buffer size,
     * and any exception thrown here stops the mixer.
     */
    interface LineFactory {
        SourceDataLine create(AudioFormat format) throws Exception;
    }

    /**
     * A looping tone that lives only while it keeps being refreshed; samples stays null until the
     * mixer thread renders it, and envelope ramps toward gain before expiry and toward zero after
     * it.
     */
    private static final class SustainedVoice {
        final SfxPreset preset;
        double[] samples;
        double gain;
        double envelope;
        long expires;
        int position;

        SustainedVoice(SfxPreset preset, double gain, long expires) {
            this.preset = preset;
            this.gain = gain;
            this.expires = expires;
        }
    }

    /**
     * Four slots; while all are held by other presets, a sustain request for a new preset is
     * ignored.
     */
    private final SustainedVoice[] sustained = new SustainedVoice[4];

    /**
     * Each call extends the tone's life by 300 ms, so callers must repeat it to hold the sound. A
     * zero or negative gain sets an existing tone's gain to zero so it fades out, and it does not
     * start the thread.
     */
    void sustain(SfxPreset preset, double gain) {
        double normalized = Math.max(0.0, gain);
        long now = System.nanoTime();
        refreshSustain(preset, normalized, now);
        if (gain > 0.0) {
            startIfNeeded();
        }
    }

    /**
     * Presets are matched by reference, so an equal but distinct preset object takes its own slot.
     * The scan continues past free slots so a match anywhere wins; otherwise a new voice goes into
     * the last free slot found, and only for positive gain.
     */
    void refreshSustain(SfxPreset preset, double gain, long now) {
        synchronized (voices) {
            int available = -1;
            for (int i = 0; i < sustained.length; i++) {
                SustainedVoice voice = sustained[i];
                if (voice == null) {
                    available = i;
                    continue;
                }
                if (voice.preset == preset) {
                    voice.gain = Math.max(0.0, gain);
                    // 300_000_000 ns is 300 ms after this refresh.
                    voice.expires = now + 300_000_000L;
                    return;
                }
            }
            if (available >= 0 && gain > 0.0) {
                sustained[available] = new SustainedVoice(preset, gain, now + 300_000_000L);
            }
        }
    }

    void playPreset(SfxPreset preset, double gain, int priority) {
        playPreset(preset, gain, priority, busForPriority(priority), 0.0);
    }

    void configureMix(AudioMixSettings settings) {
        // A null argument falls back to defaults; fillOutput reads the field once per buffer, so a
        // change takes effect from the next buffer.
        mixSettings = settings == null ? AudioMixSettings.defaults() : settings;
    }

    /**
     * Null presets and non-positive gains are ignored before the thread is started.
     */
    void playPreset(SfxPreset preset, double gain, int priority, SfxBus bus, double pan) {
        if (preset == null || gain <= 0.0) {
            return;
        }
        startIfNeeded();
        enqueue(RenderRequest.preset(preset, gain, priority, bus, pan));
    }

    void playSweep(double startHz, double endHz, int durationMs, double volume, double noise, int priority) {
        playSweep(startHz, endHz, durationMs, volume, noise, priority, busForPriority(priority), 0.0);
    }

    void playSweep(double startHz, double endHz, int durationMs, double volume, double noise, int priority, SfxBus bus, double pan) {
        if (durationMs <= 0 || volume <= 0.0) {
            return;
        }
        startIfNeeded();
        enqueue(RenderRequest.sweep(startHz, endHz, durationMs, volume, noise, priority, bus, pan));
    }

    /**
     * Closes the current line from the caller's thread; mixLoop then sees either a closed line or
     * a changed counter and opens a fresh line before its next write.
     */
    void resetLine() {
        resetSignal++;
        SourceDataLine line = activeLine;
        if (line != null) {
            line.stop();
            line.flush();
            line.close();
        }
    }

    /**
     * Double-checked under the instance lock so concurrent callers start only one thread; it is a
     * daemon, so it does not keep the JVM running.
     */
    private void startIfNeeded() {
        if (running) {
            return;
        }
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        Thread mixer = new Thread(this::mixLoop, "BranoLioSfxMixer");
        mixer.setDaemon(true);
        mixer.start();
    }

    private void addVoice(double[] samples, int priority) {
        addVoice(samples, 1.0, priority, busForPriority(priority), 0.0);
    }

    private void addVoice(double[] samples, double gain, int priority) {
        addVoice(samples, gain, priority, busForPriority(priority), 0.0);
    }

    /**
     * Empty sample arrays are skipped. The voice stores gain already split into left and right
     * factors, so mixing later only multiplies.
     */
    private void addVoice(double[] samples, double gain, int priority, SfxBus bus, double pan) {
        if (samples.length == 0) {
            return;
        }
        synchronized (voices) {
            if (voices.size() >= MAX_VOICES && !removeLowerPriorityVoice(priority)) {
                return;
            }
            // Equal-power pan: -1 is full left, 1 is full right.
            double clampedPan = clamp(pan, -1.0, 1.0);
            // Angle runs from 0 at pan -1 to π/2 at pan 1; pan 0 gives π/4, so each side gets gain
            // × 0.7071. Pan -1 gives a left factor equal to gain and a right factor of 0.
            double angle = (clampedPan + 1.0) * Math.PI * 0.25;
            // A null bus falls back to COMBAT.
            voices.add(new Voice(samples, gain * Math.cos(angle), gain * Math.sin(angle), priority, bus == null ? SfxBus.COMBAT : bus));
        }
    }

    /**
     * When the queue is full, the lowest-priority pending request is found, with the earliest
     * queued winning ties. The newcomer is dropped only if that request has a strictly higher
     * priority; otherwise the request is removed. Example: with a full queue whose weakest
     * priority is 1, a new priority-1 request removes the oldest priority-1 entry and is appended.
     */
    private void enqueue(RenderRequest request) {
        synchronized (pendingRequests) {
            if (pendingRequests.size() >= MAX_PENDING_REQUESTS) {
                RenderRequest weakest = null;
                for (RenderRequest pending : pendingRequests) {
                    if (weakest == null || pending.priority < weakest.priority) {
                        weakest = pending;
                    }
                }
                if (weakest != null && weakest.priority > request.priority) {
                    return;
                }
                pendingRequests.remove(weakest);
            }
            pendingRequests.addLast(request);
        }
    }

    /**
     * Called with the voices lock held. Picks the lowest priority, breaking ties by the voice
     * furthest through its samples, and evicts it only if its priority is at most the incoming
     * one. Example: voices at priority 2 and positions 900 and 100 give up the one at 900 to an
     * incoming priority 2, but nothing is evicted for an incoming priority 1.
     */
    private boolean removeLowerPriorityVoice(int priority) {
        int weakestPriority = Integer.MAX_VALUE;
        int weakestIndex = -1;
        int weakestPosition = -1;
        for (int i = 0; i < voices.size(); i++) {
            Voice voice = voices.get(i);
            if (voice.priority < weakestPriority
                    || (voice.priority == weakestPriority && voice.position > weakestPosition)) {
                weakestPriority = voice.priority;
                weakestPosition = voice.position;
                weakestIndex = i;
            }
        }
        if (weakestIndex >= 0 && weakestPriority <= priority) {
            voices.remove(weakestIndex);
            return true;
        }
        return false;
    }

    private void mixLoop() {
        // 22050 Hz, 16-bit, 2 channels, signed, little-endian; the byte packing in fillOutput
        // depends on this layout.
        AudioFormat format = new AudioFormat(22050.0f, 16, 2, true, false);
        byte[] buffer = new byte[BUFFER_SAMPLES * 4];
        int observedReset = resetSignal;

        while (running) {
            SourceDataLine line = activeLine;
            try {
                // The line is reopened when absent, closed by resetLine, or when the reset counter
                // moved since it was opened.
                if (line == null || !line.isOpen() || observedReset != resetSignal) {
                    closeLine(line);
                    observedReset = resetSignal;
                    line = lineFactory.create(format);
                    // The line buffer of 8192 bytes holds four mix buffers, about 93 ms of audio.
                    line.open(format, buffer.length * 4);
                    line.start();
                    activeLine = line;
                }

                drainPendingRequests();
                fillOutput(buffer);
                // write blocks while the line's buffer is full, which paces the loop at the
                // playback rate.
                line.write(buffer, 0, buffer.length);
            } catch (Exception ignored) {
                closeLine(line);
                activeLine = null;
                running = false;
                failureHandler.run();
            }
        }
    }

    /**
     * Handles at most twelve requests per buffer so a burst cannot hold up output for long. Each
     * request is polled under the queue lock but rendered outside it, so callers can keep
     * enqueuing.
     */
    private void drainPendingRequests() {
        for (int i = 0; i < 12; i++) {
            RenderRequest request;
            synchronized (pendingRequests) {
                request = pendingRequests.pollFirst();
            }
            if (request == null) {
                return;
            }

            if (request.preset != null) {
                long signature = presetSignature(request.preset);
                double[] cached;
                synchronized (renderedPresetCache) {
                    cached = renderedPresetCache.get(signature);
                }
                if (cached == null) {
                    // Rendering happens outside the cache lock. The cached array is shared by
                    // every voice with this signature, and voices only read it. Because each
                    // render uses a fresh Random, the noise pattern stays fixed for as long as the
                    // entry is cached.
                    cached = renderPreset(request.preset);
                    synchronized (renderedPresetCache) {
                        renderedPresetCache.put(signature, cached);
                    }
                }
                addVoice(cached, request.gain, request.priority, request.bus, request.pan);
            } else {
                addVoice(
                        renderSweep(request.startHz, request.endHz, request.durationMs, 1.0, request.noise),
                        request.gain,
                        request.priority,
                        request.bus,
                        request.pan
                );
            }
        }
    }

    /**
     * First renders any sustained voice still lacking samples, then mixes under the voices lock
     * one buffer of one-shot voices plus looping sustained tones, applies stereo width and a
     * limiter, and packs 16-bit frames.
     */
    private void fillOutput(byte[] buffer) {
        for (int slot = 0; slot < sustained.length; slot++) {
            SustainedVoice voice;
            synchronized (voices) {
                voice = sustained[slot];
            }
            if (voice == null || voice.samples != null) {
                continue;
            }
            // Synthesis runs outside the voices lock so sustain and addVoice callers are not
            // blocked while it runs.
            double[] rendered = renderPreset(voice.preset);
            synchronized (voices) {
                voice.samples = rendered;
            }
        }
        synchronized (voices) {
            long now = System.nanoTime();
            AudioMixSettings settings = mixSettings;
            // Feedback or warning sounds on any voice turn on ducking for this whole buffer.
            boolean feedbackActive = voices.stream().anyMatch(voice ->
                    voice.bus == SfxBus.PLAYER_FEEDBACK || voice.bus == SfxBus.ENEMY_WARNING
            );
            double targetDuckGain = feedbackActive ? 0.70 : 1.0;
            double duckRate = feedbackActive ? 0.18 : 0.015;
            // Ducking engages quickly and recovers slowly. Example: starting from 1.0, one active
            // buffer gives 1.0 + (0.70 − 1.0) × 0.18 = 0.946.
            musicDuckGain += (targetDuckGain - musicDuckGain) * duckRate;
            for (int sample = 0; sample < BUFFER_SAMPLES; sample++) {
                double left = 0.0;
                double right = 0.0;
                Iterator<Voice> iterator = voices.iterator();
                while (iterator.hasNext()) {
                    Voice voice = iterator.next();
                    // Finished voices are removed here, on the first sample that finds them
                    // exhausted.
                    if (voice.position >= voice.samples.length) {
                        iterator.remove();
                        continue;
                    }
                    double value = voice.samples[voice.position++];
                    // While feedback is active, AMBIENT voices drop to 0.42 and COMBAT voices to
                    // 0.82; every other bus is untouched.
                    double duck = feedbackActive && voice.bus == SfxBus.AMBIENT ? 0.42
                            : feedbackActive && voice.bus == SfxBus.COMBAT ? 0.82
                            : 1.0;
                    // Each voice's level is the product of the bus's own gain, the settings' gain
                    // for that bus and the settings' overall output gain.
                    double voiceGain = voice.bus.gain * settings.busGain(voice.bus) * settings.outputGain();
                    left += value * voice.leftGain * duck * voiceGain;
                    right += value * voice.rightGain * duck * voiceGain;
                }
                for (int slot = 0; slot < sustained.length; slot++) {
                    SustainedVoice voice = sustained[slot];
                    if (voice == null || voice.samples == null) {
                        continue;
                    }
                    // now is sampled once per buffer, so expiry is checked at 512-frame steps. The
                    // one-pole factor 0.0004 per sample gives a time constant of about 2500
                    // samples, roughly 113 ms.
                    double target = now < voice.expires ? voice.gain : 0.0;
                    voice.envelope += (target - voice.envelope) * 0.0004;
                    // The slot is freed only after expiry and once the fade has fallen below
                    // 0.00001.
                    if (target == 0.0 && voice.envelope < 0.00001) {
                        sustained[slot] = null;
                        continue;
                    }
                    // 0.7071 matches the centre-pan gain from addVoice, so a sustained tone sits
                    // like a centred COMBAT voice.
                    double value = voice.samples[voice.position++]
                            * voice.envelope
                            * 0.7071
                            * SfxBus.COMBAT.gain
                            * settings.busGain(SfxBus.COMBAT)
                            * settings.outputGain();
                    // Wraps to the start so the rendered clip loops for as long as the tone is
                    // held.
                    if (voice.position == voice.samples.length) {
                        voice.position = 0;
                    }
                    left += value;
                    right += value;
                }

                // Mid/side width: a width of 1 leaves the channels unchanged, and 0 collapses them
                // to mono. Example: left 0.6 and right 0.2 at width 0 both become 0.4.
                double mid = (left + right) * 0.5;
                double side = (left - right) * 0.5 * settings.stereoWidth();
                left = mid + side;
                right = mid - side;
                double peak = Math.max(Math.abs(left), Math.abs(right));
                // Peaks above 0.92 pull the gain down fast and it recovers slowly. Example: a peak
                // of 1.15 gives a target of 0.8, and a gain of 1.0 moves to 1.0 + (0.8 − 1.0) ×
                // 0.55 = 0.89.
                double targetGain = peak > 0.92 ? 0.92 / peak : 1.0;
                limiterGain += (targetGain - limiterGain) * (targetGain < limiterGain ? 0.55 : 0.006);
                short leftSample = (short) (int) (Short.MAX_VALUE * settings.shapeSample(left * limiterGain));
                short rightSample = (short) (int) (Short.MAX_VALUE * settings.shapeSample(right * limiterGain));
                int offset = sample * 4;
                // Low byte first, matching the little-endian format opened in mixLoop.
                buffer[offset] = (byte) (leftSample & 0xff);
                buffer[offset + 1] = (byte) ((leftSample >> 8) & 0xff);
                buffer[offset + 2] = (byte) (rightSample & 0xff);
                buffer[offset + 3] = (byte) ((rightSample >> 8) & 0xff);
            }
        }
    }

    private double[] renderPreset(SfxPreset preset) {
        return renderPreset(preset, new Random());
    }

    /**
     * Sums every layer sample by sample, each with its own envelope, swept pitch and smoothed held
     * noise, then clamps the sum to [-1, 1]. The per-layer arrays keep each layer's noise state
     * separate.
     */
    private double[] renderPreset(SfxPreset preset, Random rng) {
        // Sample count is duration × 22050 / 1000 with a minimum of 1; for example, 120 ms gives
        // 2646 samples.
        int total = Math.max(1, 22050 * preset.durationMs / 1000);
        double[] samples = new double[total];
        double[] heldNoise = new double[preset.layers.length];
        int[] nextNoiseSampleIn = new int[preset.layers.length];
        double[] smoothedNoise = new double[preset.layers.length];
        for (int i = 0; i < total; i++) {
            double clip = (double) i / (double) total;
            double value = 0.0;
            for (int layerIndex = 0; layerIndex < preset.layers.length; layerIndex++) {
                SfxLayer layer = preset.layers[layerIndex];
                if (clip < layer.startPortion) {
                    continue;
                }
                // Layer-local progress from 0 to 1 over the layer's span. Example: with
                // startPortion 0.2 and durationPortion 0.5, a clip position of 0.45 gives 0.5;
                // past the span it stays at 1.
                double local = Math.min(1.0, (clip - layer.startPortion) / Math.max(0.001, layer.durationPortion));
                // The envelope ramps linearly over attack, decays exponentially and is shaped by
                // (1 − local) raised to releasePower, so with a positive releasePower the layer
                // falls to zero at the end of its span.
                double envelope = Math.min(1.0, local / layer.attack) * Math.exp(-layer.decay * local) * Math.pow(Math.max(0.0, 1.0 - local), layer.releasePower);
                double hz = layer.startHz + (layer.endHz - layer.startHz) * local;
                double tone = layerTone(layer.wave, hz, i, local);
                double rawNoise = heldNoise(rng, heldNoise, nextNoiseSampleIn, layerIndex, layer.noiseHoldSamples);
                // One-pole low-pass: a smoothing of 1 passes the raw noise, and smaller values
                // blur it.
                smoothedNoise[layerIndex] += (rawNoise - smoothedNoise[layerIndex]) * layer.noiseSmoothing;
                double noiseGate = Math.pow(Math.max(0.0, 1.0 - local), layer.noiseDecayPower);
                double noise = smoothedNoise[layerIndex] * layer.noise * noiseGate;
                value += (tone + noise) * envelope * layer.volume;
            }
            samples[i] = clamp(value, -1.0, 1.0);
        }
        return samples;
    }

    // FNV-style hash over the quantized preset parameters, used as the render cache key.
    private long presetSignature(SfxPreset preset) {
        // The seed and the multiplier in mix are the standard 64-bit FNV offset basis and prime.
        long signature = -3750763034362895579L;
        signature = mix(signature, preset.durationMs);
        for (SfxLayer layer : preset.layers) {
            signature = mix(signature, layer.wave.ordinal());
            signature = mix(signature, quantize(layer.startHz, 2.0));
            signature = mix(signature, quantize(layer.endHz, 2.0));
            signature = mix(signature, quantize(layer.volume, 0.01));
            signature = mix(signature, quantize(layer.attack, 0.002));
            signature = mix(signature, quantize(layer.decay, 0.02));
            signature = mix(signature, quantize(layer.releasePower, 0.02));
            signature = mix(signature, quantize(layer.noise, 0.01));
            signature = mix(signature, quantize(layer.startPortion, 0.01));
            signature = mix(signature, quantize(layer.durationPortion, 0.01));
            signature = mix(signature, layer.noiseHoldSamples);
        }
        return signature;
    }

    private long mix(long signature, long value) {
        // XOR-then-multiply step; the order of the mix calls changes the result, so reordering
        // fields changes every key.
        return (signature ^ value) * 1099511628211L;
    }

    /**
     * Rounds to a grid so near-equal presets share a cache entry. Example: 440.4 Hz and 440.9 Hz
     * at resolution 2.0 both give 220.
     */
    private long quantize(double value, double resolution) {
        return Math.round(value / resolution);
    }

    int cachedPresetCount() {
        synchronized (renderedPresetCache) {
            return renderedPresetCache.size();
        }
    }

    int pendingRequestCount() {
        synchronized (pendingRequests) {
            return pendingRequests.size();
        }
    }

    /**
     * Test hooks run on the caller's thread rather than the mixer thread.
     */
    void processPendingForTest() {
        drainPendingRequests();
    }

    void queuePresetForTest(SfxPreset preset, double gain, int priority) {
        enqueue(RenderRequest.preset(preset, gain, priority, busForPriority(priority), 0.0));
    }

    void queuePresetForTest(SfxPreset preset, double gain, int priority, SfxBus bus, double pan) {
        enqueue(RenderRequest.preset(preset, gain, priority, bus, pan));
    }

    double musicDuckGain() {
        return musicDuckGain;
    }

    byte[] mixFrameForTest() {
        byte[] output = new byte[BUFFER_SAMPLES * 4];
        fillOutput(output);
        return output;
    }

    /**
     * Priority 4 and above maps to PLAYER_FEEDBACK, 3 to ENEMY_WARNING, 2 to COMBAT, and 1 or
     * below to UI.
     */
    private static SfxBus busForPriority(int priority) {
        if (priority >= 4) {
            return SfxBus.PLAYER_FEEDBACK;
        }
        if (priority == 3) {
            return SfxBus.ENEMY_WARNING;
        }
        if (priority <= 1) {
            return SfxBus.UI;
        }
        return SfxBus.COMBAT;
    }

    /**
     * Linear frequency sweep with uniform random jitter scaled by noise. Example: 200 ms gives
     * 4410 samples, with the frequency moving evenly from startHz to endHz.
     */
    private double[] renderSweep(double startHz, double endHz, int durationMs, double volume, double noise) {
        int total = Math.max(1, 22050 * durationMs / 1000);
        double[] samples = new double[total];
        Random rng = new Random();
        for (int i = 0; i < total; i++) {
            double clip = (double) i / (double) total;
            double hz = startHz + (endHz - startHz) * clip;
            // A half-sine envelope starts at zero, peaks at the midpoint and heads back toward
            // zero at the end, which avoids clicks.
            double envelope = Math.sin(Math.PI * clip);
            double tone = Math.sin(2.0 * Math.PI * hz * i / 22050.0);
            double jitter = (rng.nextDouble() * 2.0 - 1.0) * noise;
            samples[i] = clamp((tone + jitter) * envelope * volume, -1.0, 1.0);
        }
        return samples;
    }

    private double layerTone(SfxWave wave, double hz, int sampleIndex, double local) {
        if (wave == SfxWave.SILENCE || hz <= 0.0) {
            return 0.0;
        }
        // Phase uses the absolute sample index and the current frequency.
        double phase = 2.0 * Math.PI * hz * sampleIndex / 22050.0;
        if (wave == SfxWave.SQUARE) {
            // The square wave is held at ±0.85.
            return Math.sin(phase) >= 0.0 ? 0.85 : -0.85;
        }
        if (wave == SfxWave.TRIANGLE) {
            // asin of sin gives a triangle wave spanning -1 to 1.
            return (2.0 / Math.PI) * Math.asin(Math.sin(phase));
        }
        if (wave == SfxWave.RESONANT) {
            double body = Math.sin(phase) + Math.sin(phase * 0.5) * 0.45;
            // Adds a sub-octave and upper partials; the third-harmonic term fades out as the layer
            // progresses.
            return body + Math.sin(phase * 2.01) * 0.24 + Math.sin(phase * 3.0) * 0.10 * (1.0 - local);
        }
        return Math.sin(phase);
    }

    /**
     * Sample-and-hold noise: with holdSamples of 4, a new random value in [-1, 1) is drawn every 4
     * samples. A hold of 1 or less draws fresh noise every sample.
     */
    private double heldNoise(Random rng, double[] values, int[] untilNext, int layerIndex, int holdSamples) {
        if (holdSamples <= 1) {
            return rng.nextDouble() * 2.0 - 1.0;
        }
        if (untilNext[layerIndex] <= 0) {
            values[layerIndex] = rng.nextDouble() * 2.0 - 1.0;
            untilNext[layerIndex] = holdSamples;
        }
        untilNext[layerIndex]--;
        return values[layerIndex];
    }

    /**
     * Exceptions while closing are swallowed, so cleanup never throws from the mixer loop.
     */
    private void closeLine(SourceDataLine line) {
        if (line == null) {
            return;
        }
        try {
            line.stop();
            line.flush();
            line.close();
        } catch (Exception ignored) {
        }
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One playing one-shot clip; position advances only in fillOutput under the voices lock, and
     * the left and right gains already include pan and request gain.
     */
    private static final class Voice {
        final double[] samples;
        final double leftGain;
        final double rightGain;
        final int priority;
        final SfxBus bus;
        int position;

        Voice(double[] samples, double leftGain, double rightGain, int priority, SfxBus bus) {
            this.samples = samples;
            this.leftGain = leftGain;
            this.rightGain = rightGain;
            this.priority = priority;
            this.bus = bus;
        }
    }

    /**
     * A non-null preset marks a preset request; otherwise the sweep fields are used. The
     * constructor falls back to COMBAT for a null bus and clamps pan to [-1, 1].
     */
    private static final class RenderRequest {
        final SfxPreset preset;
        final double startHz;
        final double endHz;
        final int durationMs;
        final double gain;
        final double noise;
        final int priority;
        final SfxBus bus;
        final double pan;

        private RenderRequest(SfxPreset preset, double startHz, double endHz, int durationMs, double gain, double noise, int priority, SfxBus bus, double pan) {
            this.preset = preset;
            this.startHz = startHz;
            this.endHz = endHz;
            this.durationMs = durationMs;
            this.gain = gain;
            this.noise = noise;
            this.priority = priority;
            this.bus = bus == null ? SfxBus.COMBAT : bus;
            this.pan = Math.max(-1.0, Math.min(1.0, pan));
        }

        static RenderRequest preset(SfxPreset preset, double gain, int priority, SfxBus bus, double pan) {
            return new RenderRequest(preset, 0.0, 0.0, 0, gain, 0.0, priority, bus, pan);
        }

        static RenderRequest sweep(double startHz, double endHz, int durationMs, double gain, double noise, int priority, SfxBus bus, double pan) {
            return new RenderRequest(null, startHz, endHz, durationMs, gain, noise, priority, bus, pan);
        }
    }
}
