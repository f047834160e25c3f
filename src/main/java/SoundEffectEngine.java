/*
 * Turns game events into sound-effect requests by picking a preset, a cue from the cue library or
 * a raw frequency sweep, together with a mixer priority, and hands the request to the owned mixer.
 * The local paths report each request to the playback observer first, even when sound is off. They
 * then check the enabled flag and scale the volume by the sfx volume, dropping the request when
 * the result is zero or below, and derive the bus from the priority. The replicated paths take the
 * bus from the caller, clamp the priority to 1–4 and skip the observer. The enabled and volume
 * suppliers are read on each call, so changes apply to the next sound.
 */
import dev.branolio.sound.SfxBus;
import dev.branolio.sound.SfxCueId;
import dev.branolio.sound.SfxCuePriority;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

final class SoundEffectEngine {
    /**
     * No-op observer used when none is supplied, so the play paths can call the observer without
     * null checks.
     */
    private static final PlaybackObserver DISCARD_PLAYBACK =
            new PlaybackObserver() {
                @Override public void preset(
                        SfxPreset preset, int priority, SfxBus bus,
                        double spatialPan) { }
                @Override public void sweep(
                        double start, double end, int frequency,
                        double volume, double pan, int waveKind,
                        SfxBus bus, double spatialPan) { }
            };
    /**
     * Mixer priority levels; busForPriority maps each one to a bus, and the replicated paths clamp
     * any caller value into the range LOW to IMPORTANT.
     */
    private static final int SFX_PRIORITY_LOW = 1;
    private static final int SFX_PRIORITY_NORMAL = 2;
    private static final int SFX_PRIORITY_ENEMY_ATTACK = 3;
    private static final int SFX_PRIORITY_IMPORTANT = 4;
    private final BooleanSupplier soundEnabled;
    private final DoubleSupplier sfxVolume;
    private final SfxMixer mixer;
    private final SfxCueLibrary cueLibrary = new SfxCueLibrary();
    private final PlaybackObserver playbackObserver;

    /**
     * Variant without an observer; requests are reported to the discarding observer.
     */
    SoundEffectEngine(BooleanSupplier soundEnabled,
            DoubleSupplier sfxVolume,
            SfxMixer.LineFactory lineFactory,
            Runnable lineFailureHandler) {
        this(soundEnabled, sfxVolume, lineFactory, lineFailureHandler,
                DISCARD_PLAYBACK);
    }

    SoundEffectEngine(BooleanSupplier soundEnabled,
            DoubleSupplier sfxVolume,
            SfxMixer.LineFactory lineFactory,
            Runnable lineFailureHandler,
            PlaybackObserver playbackObserver) {
        this.soundEnabled = soundEnabled;
        this.sfxVolume = sfxVolume;
        // The mixer is created and owned here, and receives the line factory and the failure
        // callback.
        this.mixer = new SfxMixer(lineFactory, lineFailureHandler);
        // A null observer is replaced by the no-op one so later calls never need a null check.
        this.playbackObserver = playbackObserver == null
                ? DISCARD_PLAYBACK : playbackObserver;
    }

    /**
     * The preset supplier is called on every call, and its volume times the sfx volume becomes the
     * sustain level, for example 0.5 × 0.8 = 0.4. When not held or when sound is off, 0.0 is sent
     * instead of skipping the call, so the mixer still receives an update. The observer is not
     * notified on this path.
     */
    void sustainCue(SfxCueId cue, boolean held) {
        SfxPreset preset = cueLibrary.definition(cue).presetSupplier.get();
        mixer.sustain(preset, held && soundEnabled.getAsBoolean()
                ? preset.volume * sfxVolume.getAsDouble() : 0.0);
    }

    void resetLine() { mixer.resetLine(); }

    void configureMix(AudioMixSettings mixSettings) {
        mixer.configureMix(mixSettings);
    }

    double musicDuckGain() { return mixer.musicDuckGain(); }

    /**
     * A killing blow goes at IMPORTANT, which is the player feedback bus; other hits go at NORMAL
     * on the combat bus.
     */
    void playEnemyHitSound(boolean killingBlow) {
        playPreset(SfxPreset.enemyHit(killingBlow),
                killingBlow ? SFX_PRIORITY_IMPORTANT : SFX_PRIORITY_NORMAL);
    }

    void playProjectileHitSound() {
        playImportantPreset(SfxPreset.projectileHit());
    }

    void playEnemyProjectileCastSound(boolean elite, boolean bossMinion,
            boolean bossProjectile) {
        playEnemyAttackPreset(
                SfxPreset.enemyProjectileCast(elite, bossMinion, bossProjectile));
    }

    void playEnemyLungeSound(boolean elite) {
        playEnemyAttackPreset(SfxPreset.enemyLunge(elite));
    }

    void playEnemySlamSound(boolean elite) {
        playEnemyAttackPreset(SfxPreset.enemySlam(elite));
    }

    void playEnemyRaySound(boolean elite) {
        playEnemyAttackPreset(SfxPreset.enemyRay(elite));
    }

    void playEnemyNovaSound(boolean elite) {
        playEnemyAttackPreset(SfxPreset.enemyNova(elite));
    }

    void playEnemySlowFieldSound(boolean elite) {
        playEnemyAttackPreset(SfxPreset.enemySlowField(elite));
    }

    void playAegisStepPulseSound() {
        playImportantPreset(SfxPreset.aegisPulse());
    }

    void playDashAegisPulseSound() {
        playImportantPreset(SfxPreset.shieldBloom());
    }

    void playTerrainImpactSound(boolean hazard) {
        playImportantPreset(SfxPreset.faultlineCrack(hazard));
    }

    void playDashSound() { playCue(SfxCueId.DASH); }

    void playDashEchoReturnSound() {
        playCue(SfxCueId.DASH_ECHO_RETURN);
    }

    void playAegisBlockSound() {
        playImportantPreset(SfxPreset.aegisBlock());
    }

    void playShieldAbsorbSound() {
        playImportantPreset(SfxPreset.shieldAbsorb());
    }

    /**
     * Source levels of 4 and above are raised to IMPORTANT; lower levels stay at NORMAL.
     */
    void playProjectileTransformSound(int sourceLevel) {
        playPreset(SfxPreset.bulwarkAbsorb(sourceLevel),
                sourceLevel >= 4 ? SFX_PRIORITY_IMPORTANT
                        : SFX_PRIORITY_NORMAL);
    }

    /**
     * ramp grows with charge time and reaches 1.0 at 70 ticks. At 35 ticks the ramp is 0.5, which
     * gives a sweep from 89 to 133 lasting 58 ms at volume 0.0625 with release 0.27.
     */
    void playBossChargeSputterSound(int chargeTicks) {
        double ramp = Math.min(1.0, chargeTicks / 70.0);
        playSound(68.0 + ramp * 42.0, 92.0 + ramp * 82.0,
                58, 0.045 + ramp * 0.035, 0.22 + ramp * 0.10,
                SFX_PRIORITY_ENEMY_ATTACK);
        // The second, higher layer starts only from 32 ticks (32/70 ≈ 0.457). At ramp 0.5 it
        // sweeps from 320 down to 215.
        if (ramp > 0.45) {
            playSound(240.0 + ramp * 160.0, 170.0 + ramp * 90.0,
                    34, 0.035, 0.18, SFX_PRIORITY_ENEMY_ATTACK);
        }
    }

    void playBossAttackSound(BossTelegraphType type) {
        playEnemyAttackPreset(SfxPreset.bossAttack(type));
    }

    void playEnemyDefeatSound(boolean boss) {
        playPreset(SfxPreset.enemyDefeat(boss));
    }

    /**
     * Uses the replicated path with a fixed player feedback bus and a centred pan, so this
     * overload bypasses the observer, unlike the no-argument overload below.
     */
    void playPlayerHitSound(boolean heavy) {
        playReplicatedPreset(heavy ? SfxPreset.playerHeavyHit()
                : SfxPreset.playerHit(), SFX_PRIORITY_IMPORTANT,
                dev.branolio.sound.SfxBus.PLAYER_FEEDBACK, 0.0);
    }

    /**
     * Goes through playImportantPreset, so the observer sees this request.
     */
    void playPlayerHitSound() { playImportantPreset(SfxPreset.playerHit()); }

    void playGearDropSound() { playPreset(SfxPreset.gearDrop()); }

    /**
     * The pickup sound is chosen by the rarity's ordinal, so reordering the Rarity constants
     * changes which sound plays.
     */
    void playPickupSound(Rarity rarity) {
        playPreset(SfxPreset.pickup(rarity.ordinal()));
    }

    void playLevelUpSound() { playImportantPreset(SfxPreset.levelUp()); }

    void playMapTransitionSound() { playPreset(SfxPreset.mapTransition()); }

    void playTransitionReadySound() {
        playImportantPreset(SfxPreset.transitionReady());
    }

    void playPortalPlacementSound() {
        playPreset(SfxPreset.portalPlacement());
    }

    void playPassivePointSound() { playCue(SfxCueId.PASSIVE_POINT); }

    void playPassiveNodeApplySound() {
        playCue(SfxCueId.PASSIVE_NODE_APPLY);
    }

    void playPassiveMajorActivateSound() {
        playCue(SfxCueId.PASSIVE_MAJOR_ACTIVATE);
    }

    void playPassivePortLinkSound() {
        playCue(SfxCueId.PASSIVE_PORT_LINK);
    }

    void playStatusSpreadSound() {
        playCue(SfxCueId.CONTAGION_BLOOM_POP);
    }

    void playGameOverSound() { playImportantPreset(SfxPreset.gameOver()); }

    void playPartyDefeatSound() {
        playImportantPreset(SfxPreset.partyDefeat());
    }

    void playPartyReviveSound() {
        playImportantPreset(SfxPreset.partyRevive());
    }

    /**
     * The public sweep entry point always uses LOW priority, which busForPriority maps to the UI
     * bus.
     */
    void playSound(double frequency, double endFrequency, int durationMs,
            double volume, double releaseRatio) {
        playSound(frequency, endFrequency, durationMs, volume,
                releaseRatio, SFX_PRIORITY_LOW);
    }

    /**
     * The observer receives the unscaled volume and the derived bus before the enabled and volume
     * checks, so it sees every request, even one that stays silent.
     */
    private void playSound(double frequency, double endFrequency,
            int durationMs, double volume, double releaseRatio,
            int priority) {
        playbackObserver.sweep(frequency, endFrequency, durationMs, volume,
                releaseRatio, priority, busForPriority(priority), 0.0);
        if (!soundEnabled.getAsBoolean()) return;
        double scaledVolume = volume * sfxVolume.getAsDouble();
        if (scaledVolume <= 0.0) return;
        mixer.playSweep(frequency, endFrequency, durationMs,
                scaledVolume, releaseRatio, priority);
    }

    void playResonantImpactSound(double baseFrequency, int durationMs,
            double brightness, double decayRatio, double volume) {
        playPreset(SfxPreset.resonantImpact(baseFrequency, durationMs,
                brightness, decayRatio, volume));
    }

    /**
     * Any priority other than IMPORTANT or ENEMY_ATTACK, including null, plays at NORMAL.
     */
    void playCuePreset(SfxPreset preset, SfxCuePriority priority) {
        if (priority == SfxCuePriority.IMPORTANT) {
            playImportantPreset(preset);
        } else if (priority == SfxCuePriority.ENEMY_ATTACK) {
            playEnemyAttackPreset(preset);
        } else {
            playPreset(preset);
        }
    }

    /**
     * Same priority mapping as above, but the caller chooses the bus and pan. A null preset
     * returns before the observer is told.
     */
    void playCuePreset(SfxPreset preset, SfxCuePriority priority,
            dev.branolio.sound.SfxBus bus, double spatialPan) {
        if (preset == null) return;
        int mixerPriority = priority == SfxCuePriority.IMPORTANT
                ? SFX_PRIORITY_IMPORTANT
                : priority == SfxCuePriority.ENEMY_ATTACK
                        ? SFX_PRIORITY_ENEMY_ATTACK
                        : SFX_PRIORITY_NORMAL;
        playbackObserver.preset(preset, mixerPriority, bus, spatialPan);
        if (!soundEnabled.getAsBoolean()) return;
        double scaledVolume = preset.volume * sfxVolume.getAsDouble();
        if (scaledVolume <= 0.0) return;
        mixer.playPreset(preset, scaledVolume, mixerPriority, bus,
                spatialPan);
    }

    /**
     * Plays at IMPORTANT on the UI bus with a centred pan through the replicated path, so the
     * observer is not notified.
     */
    void playLocalImportantUiPreset(SfxPreset preset) {
        playReplicatedPreset(preset, SFX_PRIORITY_IMPORTANT,
                dev.branolio.sound.SfxBus.UI, 0.0);
    }

    /**
     * Replicated requests skip the observer and are dropped when sound is off or the preset or bus
     * is null. The priority is clamped, so 7 becomes 4 and 0 becomes 1.
     */
    void playReplicatedPreset(SfxPreset preset, int priority,
            dev.branolio.sound.SfxBus bus, double spatialPan) {
        if (!soundEnabled.getAsBoolean() || preset == null || bus == null) {
            return;
        }
        double scaledVolume = preset.volume * sfxVolume.getAsDouble();
        if (scaledVolume > 0.0) {
            mixer.playPreset(preset, scaledVolume,
                    Math.max(SFX_PRIORITY_LOW, Math.min(
                            SFX_PRIORITY_IMPORTANT, priority)),
                    bus, spatialPan);
        }
    }

    /**
     * Sweep counterpart of playReplicatedPreset, with the same bus check and priority clamp.
     */
    void playReplicatedSweep(double start, double end, int durationMs,
            double volume, double releaseRatio, int priority,
            dev.branolio.sound.SfxBus bus, double spatialPan) {
        if (!soundEnabled.getAsBoolean() || bus == null) return;
        double scaledVolume = volume * sfxVolume.getAsDouble();
        if (scaledVolume > 0.0) {
            mixer.playSweep(start, end, durationMs, scaledVolume,
                    releaseRatio,
                    Math.max(SFX_PRIORITY_LOW, Math.min(
                            SFX_PRIORITY_IMPORTANT, priority)),
                    bus, spatialPan);
        }
    }

    /**
     * The cue's priority comes from its library definition, and the preset is fetched separately
     * from the library.
     */
    private void playCue(SfxCueId cue) {
        SfxCueDefinition definition = cueLibrary.definition(cue);
        playCuePreset(cueLibrary.preset(cue), definition.priority);
    }

    private void playPreset(SfxPreset preset) {
        playPreset(preset, SFX_PRIORITY_NORMAL);
    }

    private void playImportantPreset(SfxPreset preset) {
        playPreset(preset, SFX_PRIORITY_IMPORTANT);
    }

    private void playEnemyAttackPreset(SfxPreset preset) {
        playPreset(preset, SFX_PRIORITY_ENEMY_ATTACK);
    }

    /**
     * Main local path: it reports to the observer with the bus derived from the priority, then
     * plays only if sound is on and the scaled volume is positive.
     */
    private void playPreset(SfxPreset preset, int priority) {
        if (preset == null) return;
        playbackObserver.preset(preset, priority, busForPriority(priority),
                0.0);
        if (!soundEnabled.getAsBoolean()) return;
        double scaledVolume = preset.volume * sfxVolume.getAsDouble();
        if (scaledVolume <= 0.0) return;
        mixer.playPreset(preset, scaledVolume, priority);
    }

    /**
     * Maps 4 and above to PLAYER_FEEDBACK, 3 to ENEMY_WARNING and 1 or below to UI. The remaining
     * value, 2 (NORMAL), falls through to COMBAT.
     */
    private static dev.branolio.sound.SfxBus busForPriority(
            int priority) {
        if (priority >= SFX_PRIORITY_IMPORTANT) {
            return dev.branolio.sound.SfxBus.PLAYER_FEEDBACK;
        }
        if (priority == SFX_PRIORITY_ENEMY_ATTACK) {
            return dev.branolio.sound.SfxBus.ENEMY_WARNING;
        }
        if (priority <= SFX_PRIORITY_LOW) {
            return dev.branolio.sound.SfxBus.UI;
        }
        return dev.branolio.sound.SfxBus.COMBAT;
    }

    /**
     * Receives local play requests with unscaled volume before the enabled and volume checks; the
     * replicated paths and sustainCue never call it.
     */
    interface PlaybackObserver {
        void preset(SfxPreset preset, int priority,
                dev.branolio.sound.SfxBus bus, double spatialPan);
        void sweep(double start, double end, int durationMs, double volume,
                double releaseRatio, int priority,
                dev.branolio.sound.SfxBus bus, double spatialPan);
    }
}
