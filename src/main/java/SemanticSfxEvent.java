/**
 * Describes one sound cue as an effect identity, a lifecycle phase, a coarse intensity bucket and
 * a stereo pan, and maps player status effects onto identities; cooldownKey lets callers throttle
 * repeats of the same cue.
 */
final class SemanticSfxEvent {
    enum Identity {
        SLOW, SUNDER, MARK, VIRAL, STUN, HEALING_SUPPRESSION, BLEED, LEECH, HEAL,
        GUARD, SHIELD, PULL, KNOCKBACK, FILAMENT, SOLVENT, RESIN, PIGMENT,
        LATTICE, AUTONOMY, ECHO
    }

    enum Phase { APPLY, REFRESH, STACK, MAX_STACK, TICK, SPREAD, DETONATE, CLEANSE, EXPIRE, CONTACT }

    final Identity identity;
    final Phase phase;
    final int intensityBucket;
    final double pan;

    SemanticSfxEvent(Identity identity, Phase phase, double intensity, double pan) {
        this.identity = identity;
        this.phase = phase;
        // Intensity is split into four buckets, 0 to 3: 0.6 gives floor(2.4) = 2, any value from
        // 0.75 up gives 3, and negatives give 0.
        this.intensityBucket = Math.max(0, Math.min(3, (int) Math.floor(Math.max(0.0, intensity) * 4.0)));
        this.pan = Math.max(-1.0, Math.min(1.0, pan));
    }

    /**
     * Several effects share one identity, for example OVERGROWN_DRAG plays as SLOW and
     * FILAMENT_CONTACT as VIRAL; a null effect returns null.
     */
    static Identity playerStatus(PlayerStatusEffectService.Effect effect) {
        if (effect == null) {
            return null;
        }
        return switch (effect) {
            case SLOW, OVERGROWN_DRAG -> Identity.SLOW;
            case SUNDER -> Identity.SUNDER;
            case MARK -> Identity.MARK;
            case VIRAL, FILAMENT_CONTACT -> Identity.VIRAL;
            case STUN -> Identity.STUN;
            case HEALING_SUPPRESSION -> Identity.HEALING_SUPPRESSION;
            case SOLVENT_CONTACT -> Identity.SOLVENT;
            case RESIN_CONTACT -> Identity.RESIN;
            case PIGMENT_CONTACT -> Identity.PIGMENT;
            case LATTICE_CONTACT -> Identity.LATTICE;
        };
    }

    /**
     * Pan is left out of the key, so SLOW at TICK in bucket 2 yields "SLOW:TICK:2" whatever the
     * pan is.
     */
    String cooldownKey() {
        return identity.name() + ':' + phase.name() + ':' + intensityBucket;
    }
}
