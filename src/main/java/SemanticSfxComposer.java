/*
 * Builds layered synthesized sound presets from a semantic sound recipe. composeRelease derives a
 * root pitch from the recipe's shape and scale, stacks layers for its material, each gesture, each
 * accent and a per-identity tone, adds release-dependent beam layers, then sizes duration and
 * volume from the recipe. composeCharge makes a separate charge-up sound whose layers grow with
 * charge and stage, switching to a kinetic variant when the recipe asks for it.
 * composeConstructProjectile extends a full release with three heavier layers. Every layer
 * frequency is a multiple of the same root, so shape and scale move the whole sound together.
 */
import dev.branolio.sound.SfxWave;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SemanticSfxComposer {
    /**
     * A plain compose is a full release, so a beam gets all of its release layers.
     */
    SfxPreset compose(SemanticSfxRecipe recipe) { return composeRelease(recipe, 1.0); }

    SfxPreset composeRelease(SemanticSfxRecipe recipe, double release) {
        // Unlike composeCharge, a release needs a recipe; without one the stock projectile-hit
        // preset is returned.
        if (recipe == null) return SfxPreset.projectileHit();
        List<SfxLayer> layers = new ArrayList<>();
        double root = rootFrequency(recipe);
        // Layers go into the list in this order, material first and beam release layers last, and
        // the preset keeps that order.
        addMaterial(layers, recipe.material, root, recipe.scale);
        for (SemanticSfxRecipe.Gesture gesture : recipe.gestures) addGesture(layers, gesture, root, recipe.scale, recipe.count);
        for (SemanticSfxRecipe.Accent accent : recipe.accents) addAccent(layers, accent, root, recipe.scale);
        addIdentity(layers, recipe, root);
        double releaseClamp = Math.max(0.0, Math.min(1.0, release));
        // Beam layers scale with the clamped release: at 0.6 the square layer starts at root times
        // 6.8 and the 0.5 tier is added, while the 0.85 tier needs a near-full release.
        if (recipe.gestures.contains(SemanticSfxRecipe.Gesture.BEAM)) {
            layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * (5.0 + releaseClamp * 3.0), root * (1.4 + releaseClamp), 0.22 + releaseClamp * 0.18, 0.001, 2.2, 0.75, 0.08 + releaseClamp * 0.1, 4.0, 0.14, 4, 0.96));
            if (releaseClamp >= 0.5) layers.add(SfxLayer.tone(SfxWave.SINE, root * 7.0, root * 2.2, 0.12 + releaseClamp * 0.1, 0.001, 6.0, 1.5).delayed(0.07));
            if (releaseClamp >= 0.85) layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.42, root * 2.8, 0.28, 0.004, 3.4, 0.9, 0.16, 3.0, 0.18, 10, 0.82).delayed(0.12));
        }
        int duration = duration(recipe);
        // Volume grows slightly with count and is capped at 1.08: intensity 1 with count 1 gives
        // 0.54 × 0.92 ≈ 0.497, count 5 gives 0.54 × 1.02 ≈ 0.551, and from count 8 the bonus stops
        // at 0.16.
        double volume = Math.min(1.08, 0.54 * recipe.intensity * (0.92 + Math.min(0.16, (recipe.count - 1) * 0.025)));
        return new SfxPreset(duration, volume, layers.toArray(SfxLayer[]::new));
    }

    SfxPreset composeCharge(SemanticSfxRecipe recipe, double charge, int stage) {
        // Charge is clamped but stage is not, so higher stages keep raising pitch and length;
        // stage 3 adds a triangle tone and stage 5 a square layer.
        double clamped = Math.max(0.0, Math.min(1.0, charge));
        double root = rootFrequency(recipe);
        // A null recipe skips this branch and gets the generic charge sound at the middle root.
        if (recipe != null && "kineticstages".equals(recipe.chargeSound)) {
            return composeKineticStageCharge(root, clamped, stage);
        }
        List<SfxLayer> layers = new ArrayList<>();
        layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * (0.45 + clamped * 0.45), root * (1.8 + clamped * 3.8), 0.24 + clamped * 0.18, 0.025, 2.0, 0.72, 0.14 + clamped * 0.12, 2.6, 0.18, 14, 0.96));
        layers.add(SfxLayer.tone(SfxWave.SINE, root * (2.0 + stage * 0.45), root * (3.2 + stage * 0.85), 0.10 + clamped * 0.10, 0.012, 3.8, 1.1).delayed(0.08));
        if (stage >= 3) layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 4.0, root * (5.0 + stage), 0.10 + clamped * 0.08, 0.006, 5.0, 1.3).delayed(0.18));
        if (stage >= 5) layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 7.0, root * 10.0, 0.13, 0.003, 7.0, 1.6, 0.06, 5.0, 0.10, 5, 0.55).delayed(0.28));
        // Length rises 42 per stage, so stage 2 lasts 210 + 84 = 294 ms, and volume rises with
        // charge from 0.66 when empty to 0.90 when full.
        return new SfxPreset(210 + stage * 42, 0.66 + clamped * 0.24, layers.toArray(SfxLayer[]::new));
    }

    private SfxPreset composeKineticStageCharge(double root, double clamped, int stage) {
        List<SfxLayer> layers = new ArrayList<>();
        // Stage clamped to 1..5 for pitch and level scaling.
        double stageSafe = Math.max(1, Math.min(5, stage));
        // Pitch and level follow stageSafe, but the layer gates and the duration below use the raw
        // stage, so stage 7 lasts 185 + 266 = 451.
        layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * (0.34 + stageSafe * 0.035), root * 0.16, 0.30 + clamped * 0.22, 0.002, 5.4, 1.2, 0.20, 3.8, 0.24, 7, 0.48));
        layers.add(SfxLayer.noise(0.16 + stageSafe * 0.025, 0.001, 10.0, 2.0, 0.72, 4.6, 0.10, 5, 0.24).delayed(0.025));
        layers.add(SfxLayer.tone(SfxWave.RESONANT, root * (0.62 + stageSafe * 0.16), root * 0.38, 0.16 + stageSafe * 0.025, 0.003, 6.2, 1.4).delayed(0.065));
        if (stage >= 3) layers.add(SfxLayer.tone(SfxWave.SQUARE, root * (1.8 + stageSafe * 0.25), root * 0.72, 0.10 + clamped * 0.08, 0.002, 7.4, 1.7).delayed(0.12));
        if (stage >= 5) layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.24, root * 1.45, 0.28, 0.003, 4.8, 1.0, 0.18, 3.2, 0.16, 12, 0.62).delayed(0.18));
        return new SfxPreset(185 + stage * 38, 0.64 + clamped * 0.28, layers.toArray(SfxLayer[]::new));
    }

    SfxPreset composeConstructProjectile(SemanticSfxRecipe recipe) {
        SfxPreset base = composeRelease(recipe, 1.0);
        double root = rootFrequency(recipe);
        // A new array holds the base layers plus three more slots; the base preset's array is not
        // written.
        SfxLayer[] layers = Arrays.copyOf(base.layers, base.layers.length + 3);
        layers[base.layers.length] = SfxLayer.hybrid(SfxWave.RESONANT, root * 0.72, root * 1.90, 0.34, 0.006, 4.2, 1.0, 0.22, 3.4, 0.18, 16, 0.68);
        layers[base.layers.length + 1] = SfxLayer.noise(0.24, 0.002, 7.4, 1.8, 0.62, 3.8, 0.34, 18, 0.42).delayed(0.025);
        layers[base.layers.length + 2] = SfxLayer.tone(SfxWave.TRIANGLE, root * 4.8, root * 1.60, 0.20, 0.001, 8.0, 1.8).delayed(0.045);
        // Length is at least 230, and the volume, raised by 18%, keeps the release's 1.08 ceiling.
        return new SfxPreset(Math.max(230, base.durationMs), Math.min(1.08, base.volume * 1.18), layers);
    }

    private void addIdentity(List<SfxLayer> layers, SemanticSfxRecipe recipe, double root) {
        // A blank identity adds nothing; any other identity always maps to the same tone because
        // String.hashCode is fixed for a given string.
        if (recipe.identity.isBlank()) return;
        // Masking the sign bit keeps the remainders non-negative: the ratio spans 1.18 to 1.73,
        // the delay spans 0.025 to 0.115, and the wave follows the hash's parity.
        int hash = recipe.identity.hashCode() & 0x7fffffff;
        double ratio = 1.18 + (hash % 11) * 0.055;
        double delay = 0.025 + (((hash / 11) % 6) * 0.018);
        SfxWave wave = (hash & 1) == 0 ? SfxWave.SINE : SfxWave.TRIANGLE;
        layers.add(SfxLayer.tone(wave, root * ratio * 2.0, root * ratio, 0.11, 0.003, 6.0, 1.5).delayed(delay));
    }

    private void addMaterial(List<SfxLayer> layers, SemanticSfxRecipe.Material material, double root, double scale) {
        switch (material) {
            case STONE -> { layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.72, root * 0.32, 0.42, 0.002, 3.4, 0.9, 0.24, 3.2, 0.28, 7, 0.82)); layers.add(SfxLayer.noise(0.26, 0.001, 7.8, 1.9, 0.78, 4.2, 0.10, 15, 0.42).delayed(0.025)); }
            case CRYSTAL -> { layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 2.6, root * 1.35, 0.30, 0.001, 7.8, 1.8)); layers.add(SfxLayer.tone(SfxWave.SINE, root * 5.0, root * 3.0, 0.16, 0.002, 9.5, 2.2).delayed(0.018)); }
            case ORGANIC -> { layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.10, root * 0.62, 0.30, 0.012, 3.8, 1.1, 0.18, 3.2, 0.15, 18, 0.92)); layers.add(SfxLayer.noise(0.18, 0.008, 5.0, 1.5, 0.54, 3.0, 0.18, 24, 0.78)); }
            case VOID -> { layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.70, root * 0.38, 0.34, 0.016, 2.9, 0.9, 0.18, 2.8, 0.20, 20, 0.96)); layers.add(SfxLayer.tone(SfxWave.SINE, root * 3.0, root * 0.75, 0.14, 0.025, 4.8, 1.5).delayed(0.035)); }
            case ENERGY -> { layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 2.2, root * 1.15, 0.24, 0.002, 6.4, 1.5, 0.08, 4.0, 0.22, 5, 0.72)); layers.add(SfxLayer.tone(SfxWave.SINE, root * 4.0, root * 2.0, 0.18, 0.006, 7.0, 1.7)); }
            // Materials without a case of their own get one mid-range resonant layer.
            default -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.40, root * 0.72, 0.34, 0.004, 4.2, 1.2, 0.12, 3.2, 0.22, 8, 0.82));
        }
    }

    private void addGesture(List<SfxLayer> layers, SemanticSfxRecipe.Gesture gesture, double root, double scale, int count) {
        switch (gesture) {
            // Only PULSE reads count, adding a later, higher echo when there is more than one;
            // IMPACT and CONSTRUCT scale their level by the recipe scale.
            case PULSE -> { layers.add(SfxLayer.tone(SfxWave.SINE, root, root * 1.65, 0.23, 0.006, 4.2, 1.1).delayed(0.05)); if (count > 1) layers.add(SfxLayer.tone(SfxWave.SINE, root * 1.5, root * 2.1, 0.16, 0.004, 5.0, 1.3).delayed(0.16)); }
            case FIELD -> { layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.72, root * 1.18, 0.28, 0.06, 1.8, 0.65, 0.10, 2.2, 0.16, 28, 1.0)); layers.add(SfxLayer.tone(SfxWave.SINE, root * 2.0, root * 1.25, 0.12, 0.08, 2.2, 0.8)); }
            case IMPACT -> { layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.62, root * 0.20, 0.46 * scale, 0.001, 4.8, 1.0, 0.28, 3.5, 0.22, 8, 0.52)); layers.add(SfxLayer.noise(0.28, 0.001, 12.0, 2.3, 0.88, 5.0, 0.08, 4, 0.20).delayed(0.018)); }
            case PROJECTILE -> { layers.add(SfxLayer.hybrid(SfxWave.TRIANGLE, root * 3.4, root * 1.25, 0.32, 0.001, 8.2, 1.8, 0.08, 4.6, 0.24, 5, 0.62)); layers.add(SfxLayer.noise(0.15, 0.002, 9.0, 2.2, 0.52, 4.8, 0.12, 7, 0.42)); }
            case SWEEP -> layers.add(SfxLayer.hybrid(SfxWave.TRIANGLE, root * 0.85, root * 3.2, 0.34, 0.010, 3.8, 1.0, 0.12, 3.0, 0.20, 12, 0.88));
            case BEAM -> { layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 4.0, root * 1.6, 0.30, 0.002, 2.8, 0.8, 0.10, 3.0, 0.18, 4, 0.94)); layers.add(SfxLayer.tone(SfxWave.SINE, root * 6.0, root * 3.0, 0.15, 0.001, 5.8, 1.5)); }
            case CONSTRUCT -> { layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 0.78, root * 0.30, 0.34 * scale, 0.003, 4.0, 0.9, 0.18, 3.6, 0.24, 10, 0.64)); layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.55, root * 0.22, 0.30 * scale, 0.002, 4.8, 1.1, 0.22, 4.0, 0.20, 12, 0.48).delayed(0.14)); }
            case MOVEMENT -> layers.add(SfxLayer.hybrid(SfxWave.TRIANGLE, root * 0.7, root * 3.5, 0.30, 0.012, 3.6, 1.0, 0.16, 3.4, 0.14, 10, 0.82));
        }
    }

    private void addAccent(List<SfxLayer> layers, SemanticSfxRecipe.Accent accent, double root, double scale) {
        switch (accent) {
            case VIRAL -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 1.2, root * 0.58, 0.20, 0.018, 4.0, 1.2, 0.28, 3.4, 0.12, 18, 0.70).delayed(0.08));
            case SLOW -> layers.add(SfxLayer.hybrid(SfxWave.SINE, root * 1.4, root * 0.42, 0.22, 0.035, 2.5, 0.8, 0.08, 2.4, 0.22, 24, 0.88));
            case MARK -> layers.add(SfxLayer.tone(SfxWave.TRIANGLE, root * 5.0, root * 2.5, 0.20, 0.001, 10.0, 2.3).delayed(0.06));
            case PULL -> layers.add(SfxLayer.hybrid(SfxWave.RESONANT, root * 0.45, root * 2.4, 0.26, 0.025, 3.0, 0.9, 0.18, 3.0, 0.18, 16, 0.86));
            // SUNDER is the only accent whose level follows scale.
            case SUNDER -> { layers.add(SfxLayer.hybrid(SfxWave.SQUARE, root * 2.6, root * 0.42, 0.22 * scale, 0.001, 8.8, 2.0, 0.22, 5.0, 0.12, 7, 0.36).delayed(0.08)); layers.add(SfxLayer.noise(0.20, 0.001, 13.0, 2.5, 0.92, 5.5, 0.06, 2, 0.18).delayed(0.10)); }
        }
    }

    private int duration(SemanticSfxRecipe recipe) {
        // The longest matching gesture sets the base, so FIELD with CONSTRUCT uses 340; the scale
        // factor is capped at 1.35, reached from scale about 2.83, and scale 1 gives 1.02, so 340
        // becomes 347.
        int base = 150;
        if (recipe.gestures.contains(SemanticSfxRecipe.Gesture.FIELD)) base = Math.max(base, 310);
        if (recipe.gestures.contains(SemanticSfxRecipe.Gesture.CONSTRUCT)) base = Math.max(base, 340);
        if (recipe.gestures.contains(SemanticSfxRecipe.Gesture.BEAM)) base = Math.max(base, 245);
        if (recipe.gestures.contains(SemanticSfxRecipe.Gesture.MOVEMENT)) base = Math.max(base, 205);
        return (int) Math.round(base * Math.min(1.35, 0.84 + recipe.scale * 0.18));
    }

    private double rootFrequency(SemanticSfxRecipe recipe) {
        // A null recipe gets the root of the middle shapes, so a charge without one still uses the
        // generic charge layers.
        if (recipe == null) return 164.0;
        double root = recipe.shape == ShapeChoice.SQUARE ? 104.0 : recipe.shape == ShapeChoice.TRIANGLE ? 238.0 : 164.0;
        // A larger scale lowers the pitch by its square root: SQUARE at scale 4 gives 104 / 2 =
        // 52.
        return root / Math.sqrt(recipe.scale);
    }
}
