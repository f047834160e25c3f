/*
 * Derives a light tint from status effects and the surface under a player or entity. playerState
 * and entityState each reduce their source to a State holding a status bit mask, four surface
 * flags and an optional pigment color. apply then averages a weighted color over the active
 * layers, mixes it into the base light color and returns an Adjustment with intensity and flicker
 * bonuses. The class has only static methods.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;

final class StatusLightEmissionService {
    record State(
            int semanticMask,
            boolean solvent,
            boolean resin,
            boolean filament,
            boolean lattice,
            Color pigment) {
        static final State NONE = new State(0, false, false, false, false, null);

        /**
         * Any nonzero mask counts, including bits above 8 that apply gives no color layer.
         */
        boolean active() {
            return semanticMask != 0 || solvent || resin || filament || lattice || pigment != null;
        }
    }

    record Adjustment(Color color, double intensityBonus, double flickerBonus, boolean active) {
    }

    private StatusLightEmissionService() {
    }

    // Mask bits: 1 viral, 2 slow/stun/control, 4 sunder, 8 mark.
    static State playerState(PlayerConditionState state, WorldSurfaceRuntime runtime, int px, int py) {
        int mask = 0;
        if (state != null) {
            if (state.viralTimer > 0) mask |= 1;
            if (state.slowTimer > 0 || state.stunTimer > 0) mask |= 2;
            if (state.sunderTimer > 0) mask |= 4;
            if (state.markTimer > 0) mask |= 8;
        }
        // Without a surface runtime only the status bits are reported.
        if (runtime == null) {
            return new State(mask, false, false, false, false, null);
        }
        boolean solvent = runtime.intensity(px, py, WorldSurfaceRuntime.Kind.SOLVENT) > 0;
        boolean resin = runtime.intensity(px, py, WorldSurfaceRuntime.Kind.RESIN) > 0;
        boolean filament = runtime.intensity(px, py, WorldSurfaceRuntime.Kind.FILAMENT) > 0;
        boolean lattice = runtime.intensity(px, py, WorldSurfaceRuntime.Kind.LATTICE) > 0;
        // Pigment color is read only where pigment intensity is positive; otherwise it stays null
        // and adds no layer.
        Color pigment = runtime.intensity(px, py, WorldSurfaceRuntime.Kind.PIGMENT) > 0
                ? runtime.color(px, py, WorldSurfaceRuntime.Kind.PIGMENT)
                : null;
        return new State(mask, solvent, resin, filament, lattice, pigment);
    }

    static State entityState(SemanticActionEntity entity) {
        if (entity == null) return State.NONE;
        // Starts from the entity's own mask, so bits outside 1..8 pass through to apply unchanged.
        int mask = entity.assimilatedStatusMask;
        if (entity.geometryViralTimer > 0) mask |= 1;
        if (entity.geometryControlTimer > 0) mask |= 2;
        // The floor name is trimmed, upper-cased and matched exactly, so at most one surface flag
        // is true; a null or unknown floor sets none. A PIGMENT floor with a null entity color
        // adds no pigment layer.
        String floor = entity.floorSurface == null ? "" : entity.floorSurface.trim().toUpperCase();
        return new State(
                mask,
                "SOLVENT".equals(floor),
                "RESIN".equals(floor),
                "FILAMENT".equals(floor),
                "LATTICE".equals(floor),
                "PIGMENT".equals(floor) ? entity.color : null);
    }

    static Adjustment apply(Color base, State state) {
        // A null base falls back to a fixed default color; a null or inactive state returns that
        // color with zero bonuses and active false.
        Color source = base == null ? new Color(224, 232, 240) : base;
        State active = state == null ? State.NONE : state;
        if (!active.active()) {
            return new Adjustment(source, 0.0, 0.0, false);
        }
        double r = 0.0;
        double g = 0.0;
        double b = 0.0;
        double weight = 0.0;
        double flicker = 0.0;
        int layers = 0;

        // Each layer adds its weighted color; the sum is divided by the total weight below.
        if ((active.semanticMask() & 1) != 0) {
            r += 130.38;
            g += 67.24;
            b += 154.16;
            weight += 0.82;
            flicker += 0.075;
            layers++;
        }
        if ((active.semanticMask() & 2) != 0) {
            r += 65.28;
            g += 129.20000000000002;
            b += 143.48000000000002;
            weight += 0.68;
            layers++;
        }
        if ((active.semanticMask() & 4) != 0) {
            r += 224.4;
            g += 98.56;
            b += 52.8;
            weight += 0.88;
            flicker += 0.09;
            layers++;
        }
        if ((active.semanticMask() & 8) != 0) {
            r += 159.6;
            g += 47.12;
            b += 77.52;
            weight += 0.76;
            flicker += 0.035;
            layers++;
        }
        if (active.solvent()) {
            r += 51.04;
            g += 118.89999999999999;
            b += 136.29999999999998;
            weight += 0.58;
            layers++;
        }
        if (active.resin()) {
            r += 151.28;
            g += 112.22;
            b += 43.4;
            weight += 0.62;
            flicker -= 0.018;
            layers++;
        }
        if (active.filament()) {
            r += 47.32;
            g += 109.72;
            b += 70.2;
            weight += 0.52;
            layers++;
        }
        if (active.lattice()) {
            r += 57.2;
            g += 66.44;
            b += 107.36;
            weight += 0.44;
            layers++;
        }
        if (active.pigment() != null) {
            r += active.pigment().getRed() * 0.94;
            g += active.pigment().getGreen() * 0.94;
            b += active.pigment().getBlue() * 0.94;
            weight += 0.94;
            layers++;
        }
        // Weight stays zero only when the mask has no bit from 1 to 8 and no surface or pigment is
        // set, e.g. mask 16 alone: active() is true, but the tint falls back to source and
        // intensity is 0.
        Color tint = weight <= 0.0
                ? source
                : new Color(channel(r / weight), channel(g / weight), channel(b / weight));
        // With pigment (255,0,0) alone, r = 239.7 and weight 0.94, so the tint is (255,0,0);
        // tintAmount is 0.30 + 0.094 = 0.394 and intensity 0.035. The 0.66 cap applies once weight
        // reaches 3.6.
        double tintAmount = Math.min(0.66, 0.30 + weight * 0.10);
        Color mixed = UiTheme.mix(source, tint, tintAmount);
        // Five layers give 0.175; six or more are capped at 0.18.
        double intensity = Math.min(0.18, 0.035 * layers);
        // Flicker is clamped to -0.04..0.16; mask bits 1 and 4 together sum to 0.165 and are
        // capped at 0.16.
        double flickerBonus = Math.max(-0.04, Math.min(0.16, flicker));
        return new Adjustment(mixed, intensity, flickerBonus, true);
    }

    /**
     * Rounds and clamps to 0..255 so the Color constructor gets a valid channel.
     */
    private static int channel(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
