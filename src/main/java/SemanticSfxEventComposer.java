/*
 * Turns a SemanticSfxEvent into an SfxPreset. compose picks a root value from the identity and
 * raises it by intensity, then stacks the identity's layers followed by one phase layer, and sets
 * volume and duration from the bucket and the phase. The private helpers only append to the shared
 * layer list, so the order of the calls fixes the order of the layers. Every identity and every
 * phase has a case, so each valid event yields at least two layers.
 */
import dev.branolio.sound.SfxWave;

import java.util.ArrayList;
import java.util.List;

final class SemanticSfxEventComposer {
    SfxPreset compose(SemanticSfxEvent event) {
        // A missing identity or phase would make the enum switches below throw, so such events
        // fall back to the generic projectile-hit preset.
        if (event == null || event.identity == null || event.phase == null) {
            return SfxPreset.projectileHit();
        }
        List<SfxLayer> layers = new ArrayList<>();
        // Each bucket adds 10% to the root: STUN (220) at bucket 2 gives 220 × 1.2 = 264. Every
        // tone and hybrid layer below scales its first two values from this root.
        double root = root(event.identity) * (1.0 + event.intensityBucket * 0.10);
        addIdentity(layers, event.identity, root);
        addPhase(layers, event.phase, root);
        // Bucket 0 gives 0.86 and bucket 2 gives 1.04. Bucket 3 would give 1.13, which is capped
        // at 1.08 when the preset is built.
        double volume = 0.86 + event.intensityBucket * 0.09;
        // Duration grows by 16 per bucket from 105, and some phases extend it further: DETONATE at
        // bucket 3 gives 105 + 48 + 65 = 218.
        int duration = 105 + event.intensityBucket * 16;
        if (event.phase == SemanticSfxEvent.Phase.SPREAD || event.phase == SemanticSfxEvent.Phase.DETONATE) {
            duration += 65;
        }
        if (event.phase == SemanticSfxEvent.Phase.CONTACT) {
            duration += 35;
        }
        return new SfxPreset(duration, Math.min(1.08, volume), layers.toArray(SfxLayer[]::new));
    }

    /**
     * Adds one or two layers per identity. In most two-layer cases the second layer is delayed so
     * that it follows the first, while SUNDER's noise layer starts together with its hybrid. The
     * multipliers on root place each identity's layers relative to the shared root, so changing
     * root() shifts all of them together.
     */
    private void addIdentity(List<SfxLayer> layers, SemanticSfxEvent.Identity identity, double root) {
        switch (identity) {
            case SLOW -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.8, root * 0.38, 0.42, 0.018, 3.2, 1.1, 0.10, 3.0, 0.18, 22, 0.95));
            case SUNDER -> {
                layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 3.2, root * 0.42, 0.38, 0.001, 8.5, 1.8, 0.28, 5.0, 0.12, 3, 0.40));
                layers.add(SfxLayer.noise(0.32, 0.001, 13.0, 2.3, 0.92, 5.2, 0.08, 2, 0.22));
            }
            case MARK -> {
                layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 5.5, root * 3.4, 0.34, 0.001, 10.0, 2.0));
                layers.add(SfxLayer.tone(SfxWave.SINE, root * 7.0, root * 7.0, 0.16, 0.001, 12.0, 2.2).delayed(0.20));
            }
            case VIRAL -> {
                layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.3, root * 0.58, 0.34, 0.010, 4.2, 1.3, 0.34, 3.4, 0.14, 18, 0.80));
                layers.add(SfxLayer.noise(0.20, 0.002, 9.0, 1.8, 0.76, 4.0, 0.20, 14, 0.34).delayed(0.12));
            }
            case STUN -> layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 6.0, root * 0.75, 0.46, 0.001, 15.0, 2.8, 0.24, 6.0, 0.08, 1, 0.24));
            case HEALING_SUPPRESSION -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 2.4, root * 0.28, 0.36, 0.012, 3.4, 1.2, 0.18, 3.2, 0.22, 20, 0.92));
            case BLEED -> layers.add(SfxLayer.hybrid(SfxWave.TRIANGLE, root * 4.0, root * 0.62, 0.31, 0.001, 10.0, 2.0, 0.30, 5.0, 0.10, 2, 0.30));
            case LEECH -> layers.add(SfxLayer.hybrid(SfxWave.SINE, root * 0.55, root * 2.5, 0.34, 0.018, 3.2, 1.0, 0.12, 2.8, 0.20, 14, 0.92));
            case HEAL -> {
                layers.add(SfxLayer.tone(SfxWave.SINE, root, root * 2.0, 0.28, 0.018, 2.8, 0.8));
                layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 1.5, root * 3.0, 0.16, 0.012, 3.5, 1.0).delayed(0.16));
            }
            case GUARD -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.74, root * 0.28, 0.48, 0.001, 5.0, 1.1, 0.20, 3.4, 0.16, 6, 0.55));
            case SHIELD -> layers.add(SfxLayer.hybrid(SfxWave.TRIANGLE, root * 4.2, root * 1.4, 0.38, 0.001, 7.0, 1.5, 0.08, 3.0, 0.22, 8, 0.72));
            case PULL -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.42, root * 3.0, 0.40, 0.028, 2.8, 0.8, 0.14, 2.8, 0.18, 18, 0.94));
            case KNOCKBACK -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.4, root * 0.22, 0.48, 0.001, 5.4, 1.2, 0.26, 4.0, 0.12, 4, 0.58));
            case FILAMENT -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 2.4, root * 0.80, 0.30, 0.006, 5.0, 1.4, 0.24, 4.0, 0.16, 12, 0.72));
            case SOLVENT -> layers.add(SfxLayer.hybrid(SfxWave.SINE, root * 0.75, root * 3.5, 0.28, 0.025, 2.8, 0.9, 0.22, 2.6, 0.28, 28, 0.94));
            case RESIN -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.8, root * 0.34, 0.38, 0.004, 5.0, 1.4, 0.20, 4.0, 0.10, 10, 0.62));
            case PIGMENT -> layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 2.0, root * 4.0, 0.28, 0.010, 4.0, 1.2));
            case LATTICE -> {
                layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 3.0, root * 2.0, 0.32, 0.001, 7.0, 1.6));
                layers.add(SfxLayer.tone(SfxWave.SINE, root * 4.5, root * 4.5, 0.18, 0.001, 8.0, 1.8).delayed(0.15));
            }
            case AUTONOMY -> {
                layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 1.1, root * 2.8, 0.27, 0.001, 8.0, 1.8, 0.10, 4.0, 0.10, 4, 0.48));
                layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 4.0, root * 5.2, 0.18, 0.001, 9.0, 1.7).delayed(0.18));
            }
            case ECHO -> layers.add(SfxLayer.hybrid(SfxWave.SINE, root * 3.2, root * 0.70, 0.32, 0.040, 2.5, 0.8, 0.12, 2.6, 0.20, 18, 0.92));
        }
    }

    /**
     * Appends one layer for the lifecycle phase on top of the identity layers. TICK and CONTACT
     * add noise that ignores root, CLEANSE and EXPIRE share one layer, and STACK's layer is
     * delayed.
     */
    private void addPhase(List<SfxLayer> layers, SemanticSfxEvent.Phase phase, double root) {
        switch (phase) {
            case APPLY -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.3, root * 0.72, 0.22, 0.001, 7.0, 1.6, 0.10, 4.0, 0.15, 5, 0.42));
            case REFRESH -> layers.add(SfxLayer.tone(SfxWave.SINE, root * 1.1, root * 1.45, 0.14, 0.006, 5.0, 1.4));
            case STACK -> layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 1.5, root * 2.1, 0.20, 0.002, 7.0, 1.7).delayed(0.10));
            case MAX_STACK -> layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 2.8, root * 0.50, 0.30, 0.001, 8.0, 1.8, 0.18, 4.0, 0.10, 3, 0.50));
            case TICK -> layers.add(SfxLayer.noise(0.16, 0.001, 14.0, 2.5, 0.78, 5.0, 0.10, 4, 0.18));
            case SPREAD -> layers.add(SfxLayer.hybrid(SfxWave.TRIANGLE, root * 0.80, root * 3.0, 0.20, 0.018, 3.0, 0.9, 0.10, 3.0, 0.18, 12, 0.86));
            case DETONATE -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.80, root * 0.18, 0.44, 0.001, 4.2, 1.0, 0.30, 4.0, 0.10, 3, 0.64));
            case CLEANSE, EXPIRE -> layers.add(SfxLayer.tone(SfxWave.SINE, root * 1.6, root * 0.55, 0.16, 0.018, 3.8, 1.3));
            case CONTACT -> layers.add(SfxLayer.noise(0.14, 0.015, 4.0, 1.4, 0.50, 2.6, 0.24, 24, 0.82));
        }
    }

    /**
     * Groups the identities into six base values. This is a switch expression, so adding an
     * Identity constant without a case here fails compilation.
     */
    private double root(SemanticSfxEvent.Identity identity) {
        return switch (identity) {
            case SUNDER, GUARD, KNOCKBACK, RESIN -> 92.0;
            case MARK, STUN, PIGMENT, LATTICE -> 220.0;
            case VIRAL, BLEED, FILAMENT -> 138.0;
            case HEAL, SHIELD, SOLVENT -> 184.0;
            case AUTONOMY -> 112.0;
            case SLOW, HEALING_SUPPRESSION, LEECH, PULL, ECHO -> 124.0;
        };
    }
}
