/*
 * Checks MusicPlayer without needing a sound device. Steps are pulled one at a time with nextStep,
 * each carrying tick, section, frames and sampleStart. The tests cover the bundled GAME
 * arrangement's timing and section order, the hold before a context switch, render's linear gain,
 * and a line factory that always throws.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.branolio.sound.MusicInfo;

import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.LineUnavailableException;

import org.junit.jupiter.api.Test;

class MusicPlayerTest {

    private static MusicPlayer player(AtomicReference<MusicContext> context, SfxMixer.LineFactory lines) {
        // The context is read through the AtomicReference on every call, so a test can change it
        // between steps. The first argument is true only when a line factory is passed.
        return new MusicPlayer(lines != null, () -> 1.0, () -> 1.0, context::get, () -> 0, lines);
    }

    @Test
    void stepsFollowTempoAndArrangementAndSwitchContextAfterTheHold() {
        // No music_mix.txt ships, so the configs hand back the bundled tempo and arrangement.
        AtomicReference<MusicContext> context = new AtomicReference<>(MusicContext.GAME);
        MusicPlayer player = player(context, null);
        // The fallback step is 60000 / (116 * 4) = 129 ms after integer division, a quarter beat
        // at 116 bpm.
        int expectedMs = MusicTempoConfig.stepMs(MusicContext.GAME, 0, 60000 / (116 * 4));

        MusicPlayer.Step first = player.nextStep();
        assertEquals(0, first.tick());
        assertEquals(expectedMs, first.stepMs());
        // Frames are milliseconds times SAMPLE_RATE, with the division by 1000 done last.
        assertEquals(expectedMs * MusicPlayer.SAMPLE_RATE / 1000, first.frames());
        assertEquals("Build", first.sectionLabel());
        MusicInfo info = player.info();
        assertEquals(116, info.bpm);
        assertEquals("0:4,1:4", info.sequence);

        // Bundled GAME arrangement: four measures of section 0, then four of section 1, looping.
        MusicPlayer.Step step = first;
        // At 16 steps a measure, section 0 covers ticks 0 to 63, so tick 64 opens section 1 and
        // tick 128 loops back to Build.
        for (int i = 1; i <= 64; i++) {
            step = player.nextStep();
        }
        assertEquals(64, step.tick());
        assertEquals(1, step.section());
        assertEquals("Run", step.sectionLabel());
        // Each step starts exactly one step's frames after the one before it.
        assertEquals(first.sampleStart() + 64 * first.frames(), step.sampleStart());
        for (int i = 65; i <= 128; i++) {
            step = player.nextStep();
        }
        assertEquals("Build", step.sectionLabel());

        // A new context plays only after it held for CONTEXT_HOLD_STEPS steps, from tick 0.
        context.set(MusicContext.BOSS);
        // The first CONTEXT_HOLD_STEPS - 1 steps after the change still play GAME, and the next
        // step switches to BOSS from tick 0.
        for (int i = 1; i < MusicPlayer.CONTEXT_HOLD_STEPS; i++) {
            assertEquals(MusicContext.GAME, player.nextStep().context());
        }
        MusicPlayer.Step boss = player.nextStep();
        assertEquals(MusicContext.BOSS, boss.context());
        assertEquals(0, boss.tick());
        assertTrue(boss.trackStart());
        assertEquals(148, player.info().bpm);
        assertEquals("Clash", player.info().currentSection);
    }

    @Test
    void renderScalesBySampleGainAndZeroIsSilence() {
        MusicPlayer player = player(new AtomicReference<>(MusicContext.BOSS), null);
        MusicPlayer.Step step = player.nextStep();
        double[] full = player.render(step, 1.0);
        double[] half = player.render(step, 0.5);
        double peak = 0.0;
        for (int k = 0; k < full.length; k++) {
            peak = Math.max(peak, Math.abs(full[k]));
            assertEquals(full[k] * 0.5, half[k], 1e-12);
        }
        assertTrue(peak > 0.05, "a downbeat with drums, bass and pad is audible: " + peak);
        assertTrue(peak <= 1.0);
        // A new double array is all zeros, so a gain of 0 must render silence of the same length.
        assertArrayEquals(new double[full.length], player.render(step, 0.0));
    }

    @Test
    void missingAudioLineLeavesThePlayerSilentWithoutThrowing() throws InterruptedException {
        MusicPlayer player = player(new AtomicReference<>(MusicContext.MENU),
                format -> { throw new LineUnavailableException("no device"); });
        player.start();
        // Polls every 10 ms for up to two seconds until playing() turns false.
        long deadline = System.currentTimeMillis() + 2000L;
        while (player.playing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10L);
        }
        assertFalse(player.playing());
        assertEquals("Prism Drift", player.info().title);
        // stop is still called after the failed start.
        player.stop();
    }
}
