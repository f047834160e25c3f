/*
 * Runs one environmental effect per chamber as alternating calm and active phases, counted in
 * ticks. configure sets the effect, a rating from the director tier, the first phase length, a
 * seeded cadence RNG and one of eight flow directions. During active phases, tick fires pulses in
 * batches at random visible walkable tiles and spends a pulse budget. Each pulse calls
 * context.pulse and then makes an effect-specific deposit or clear. stimulate and stimulateAt let
 * outside exposure force or extend activity, and hydrateReplica restores only the state exposed by
 * the getters.
 */
import java.util.Random;

/**
 * Director-owned phased environmental emitters. Pulses deposit surfaces through the context.
 */
final class EnvironmentDirector {
    /**
     * Each effect carries a label key, a surface kind and a pulse primitive name. NULL_FRONT has
     * no surface because it clears instead of depositing.
     */
    enum Effect {
        COMPRESSION_FRONT("environment.compression", WorldSurfaceRuntime.Kind.LATTICE, "FAULT_LATTICE"),
        SOLVENT_CONDENSATION("environment.solvent", WorldSurfaceRuntime.Kind.SOLVENT, "FAULT_SOLVENT"),
        SPORE_INTERVAL("environment.spore", WorldSurfaceRuntime.Kind.FILAMENT, "FAULT_FILAMENT"),
        CHROMATIC_DRIFT("environment.chromatic", WorldSurfaceRuntime.Kind.PIGMENT, "FAULT_CHROMATIC"),
        RESONANCE_CYCLE("environment.resonance", WorldSurfaceRuntime.Kind.ECHO, "FAULT_ECHO"),
        STATIC_PRESSURE("environment.static", WorldSurfaceRuntime.Kind.RESIN, "FAULT_RESIN"),
        VIRAL_TIDE("environment.viral", WorldSurfaceRuntime.Kind.FILAMENT, "FAULT_VIRAL"),
        FACET_STORM("environment.facet", WorldSurfaceRuntime.Kind.LATTICE, "FAULT_FACET"),
        NULL_FRONT("environment.null", null, "FAULT_NULL"),
        PRISMATIC_SHEAR("environment.shear", WorldSurfaceRuntime.Kind.PIGMENT, "FAULT_SHEAR");
        final String labelKey; final WorldSurfaceRuntime.Kind surface; final String pulsePrimitive;
        Effect(String key, WorldSurfaceRuntime.Kind surface, String primitive) {
            this.labelKey = key; this.surface = surface; this.pulsePrimitive = primitive;
        }
        String label() { return Text.t(labelKey); }
    }

    interface Context {
        int[] randomVisibleWalkableTile();
        void deposit(Effect effect, int tx, int ty, int radius, int life, int severity);
        /**
         * Both defaults do nothing, so a context may implement only deposit and tile selection.
         */
        default void pulse(Effect effect, int tx, int ty, int radius, int strength) {}
        default void clear(int tx, int ty, int radius) {}
    }

    private Effect effect;
    private int rating;
    private boolean active;
    private int phaseRemaining;
    private int pulseRemaining;
    private int pulseBudget;
    private int flowRow;
    private int flowCol;
    private java.util.Random cadenceRandom = new java.util.Random(0L);

    void configure(MapBiome biome, long seed, int aggregateDirectorTier, boolean calmChamber) {
        configure(biome, seed, aggregateDirectorTier, calmChamber, null);
    }

    /** Configures the director; a null assigned effect is chosen deterministically from biome and seed. */
    void configure(MapBiome biome, long seed, int aggregateDirectorTier, boolean calmChamber, Effect assignedEffect) {
        // A calm chamber gets rating 0, which disables tick and stimulate. Otherwise the rating is
        // at least 1; for example, tier 2 gives 3, and negative tiers are clamped to 1.
        rating = calmChamber ? 0 : Math.max(1, 1 + aggregateDirectorTier);
        effect = calmChamber ? null : assignedEffect != null ? assignedEffect : choose(biome, seed);
        active = false;
        // The first phase is calm. It never ends in a calm chamber, lasts 60 ticks with an
        // assigned effect, and otherwise lasts a seeded 420 to 660 ticks.
        phaseRemaining = calmChamber ? Integer.MAX_VALUE : assignedEffect != null ? 60 : calmFrames(seed);
        pulseRemaining = pulseBudget = 0;
        cadenceRandom = new java.util.Random(seed ^ 0x51a6fa17L);
        // The 64-bit seed is folded to an int and reduced with floorMod to an index from 0 to 7.
        // Each dirs entry stores its first component in flowCol and its second in flowRow.
        int dir = Math.floorMod((int) (seed ^ (seed >>> 32)), 8);
        int[][] dirs = {{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}};
        flowCol = dirs[dir][0]; flowRow = dirs[dir][1];
    }

    void tick(Context context) {
        if (effect == null || rating <= 0 || context == null) return;
        // When the phase ends, it flips. At rating 3, an active phase lasts max(180, 285) = 285
        // ticks with a budget of 9, and a calm phase lasts 600. Setting pulseRemaining to 1 means
        // the first pulse fires on this same tick.
        if (--phaseRemaining <= 0) {
            active = !active;
            phaseRemaining = active ? Math.max(180, 420 - rating * 45) : Math.max(360, 780 - rating * 60);
            pulseRemaining = active ? 1 : 0; pulseBudget = active ? 3 + rating * 2 : 0;
        }
        if (!active || pulseBudget <= 0) return;
        if (--pulseRemaining > 0) return;
        // Pulses per batch are 1 + rating/2, capped at 4 and at the remaining budget; rating 3
        // gives 2.
        int batch = Math.min(pulseBudget, Math.min(4, 1 + rating / 2));
        for (int i = 0; i < batch; i++) {
            int[] tile = context.randomVisibleWalkableTile();
            // When no tile is returned, the pulse is skipped and the budget is not spent.
            if (tile == null || tile.length < 2) continue;
            int tx = tile[0], ty = tile[1];
            int radius = Math.min(72, 22 + rating * 8);
            context.pulse(effect, tx, ty, radius, rating);
            emitPulse(context, tx, ty);
            pulseBudget--;
        }
        // Using up the budget ends the active phase early, followed by a calm of max(300, 660 -
        // 45*rating) plus 0 to 120 ticks.
        if (pulseBudget <= 0) {
            active = false;
            phaseRemaining = Math.max(300, 660 - rating * 45) + cadenceRandom.nextInt(121);
            return;
        }
        // At rating 3 the spacing is 82 ticks, plus a random 0 to 40.
        int spacing = Math.max(42, 112 - rating * 10);
        pulseRemaining = spacing + cadenceRandom.nextInt(Math.max(12, spacing / 2));
    }

    /** Forces an active phase and adds to the pulse budget, capped at 12. */
    void stimulate(int exposure) {
        if (effect == null || rating <= 0 || exposure <= 0) return;
        active = true;
        phaseRemaining = Math.max(phaseRemaining, 150);
        pulseRemaining = Math.min(pulseRemaining, 1);
        pulseBudget = Math.min(12, pulseBudget + exposure);
    }

    /** Like stimulate, but also pulses right away at the given tile and along the flow direction. */
    void stimulateAt(Context context, int tx, int ty, int exposure) {
        if (effect == null || rating <= 0 || context == null || exposure <= 0) return;
        stimulate(exposure);
        // At most three bursts, the first at the given tile and the rest stepped along the flow
        // direction. These bursts do not spend pulseBudget.
        int bursts = Math.min(3, exposure);
        for (int i = 0; i < bursts; i++) {
            int px = tx + (i == 0 ? 0 : flowRow * i);
            int py = ty + (i == 0 ? 0 : flowCol * i);
            context.pulse(effect, px, py, Math.min(72, 22 + rating * 8), rating);
            emitPulse(context, px, py);
        }
    }

    /**
     * Base values at rating 3: radius 46, life 480, severity 4. The radius is capped at 72 from
     * rating 7.
     */
    private void emitPulse(Context context, int tx, int ty) {
        int radius = Math.min(72, 22 + rating * 8);
        int life = 300 + rating * 60;
        int severity = Math.min(6, 1 + rating);
        switch (effect) {
            case COMPRESSION_FRONT -> context.deposit(effect, tx, ty, radius, life, severity + 2);
            case SOLVENT_CONDENSATION -> context.deposit(effect, tx, ty, radius, life, severity);
            case SPORE_INTERVAL -> context.deposit(effect, tx, ty, radius, life, severity + 2);
            case CHROMATIC_DRIFT -> {
                // A chain of 2 + rating deposits, at most 4, stepping along the flow. Each step
                // shrinks the radius by 6 (not below 12) and the severity by 1 (not below 0).
                for (int i = 0; i < Math.min(4, 2 + rating); i++)
                    context.deposit(effect, tx + flowRow * i, ty + flowCol * i,
                            Math.max(12, radius - i * 6), life, Math.max(0, severity - i));
            }
            case RESONANCE_CYCLE -> context.deposit(effect, tx, ty, radius, life, 0);
            case STATIC_PRESSURE -> context.deposit(effect, tx, ty, radius + 10, life * 2, severity + 1);
            case VIRAL_TIDE -> context.deposit(effect, tx, ty, radius + 6, life + 120, severity + 3);
            case FACET_STORM -> context.deposit(effect, tx, ty, radius + 12, Math.max(180, life / 2), severity + 1);
            case NULL_FRONT -> {
                // Clears five spots from -2 to +2 steps along the flow, each with a radius of
                // min(2, rating).
                for (int i = -2; i <= 2; i++)
                    context.clear(tx + flowRow * i, ty + flowCol * i, Math.min(2, rating));
            }
            case PRISMATIC_SHEAR -> {
                context.deposit(effect, tx, ty, radius, life, severity);
                context.deposit(effect, tx + flowRow, ty + flowCol, Math.max(12, radius - 8), life, severity);
            }
        }
    }

    Effect effect() { return effect; }
    int rating() { return rating; }
    boolean active() { return active; }
    int pulseBudget() { return pulseBudget; }
    /**
     * Only the effect, rating, active flag and budget are restored, with rating and budget clamped
     * at zero. Phase counters, flow direction and cadence RNG keep their current values.
     */
    void hydrateReplica(Effect restoredEffect, int restoredRating, boolean restoredActive, int restoredBudget) {
        effect = restoredEffect;
        rating = Math.max(0, restoredRating);
        active = restoredActive;
        pulseBudget = Math.max(0, restoredBudget);
    }

    /** Deterministic biome/seed choice of effect. */
    static Effect choose(MapBiome biome, long seed) {
        // A null biome falls back to the PRISM_GALLERY pool.
        Effect[] pool = switch (biome == null ? MapBiome.PRISM_GALLERY : biome) {
            case PRISM_GALLERY -> new Effect[]{Effect.COMPRESSION_FRONT, Effect.CHROMATIC_DRIFT,
                    Effect.FACET_STORM, Effect.PRISMATIC_SHEAR};
            case VERDANT_MOSAIC -> new Effect[]{Effect.SPORE_INTERVAL, Effect.VIRAL_TIDE,
                    Effect.SOLVENT_CONDENSATION, Effect.NULL_FRONT};
            case ASHEN_VECTOR -> new Effect[]{Effect.STATIC_PRESSURE, Effect.COMPRESSION_FRONT,
                    Effect.SOLVENT_CONDENSATION, Effect.NULL_FRONT};
            case GILDED_FRACTAL -> new Effect[]{Effect.COMPRESSION_FRONT, Effect.STATIC_PRESSURE,
                    Effect.FACET_STORM, Effect.CHROMATIC_DRIFT};
            case VIOLET_DEPTHS -> new Effect[]{Effect.RESONANCE_CYCLE, Effect.PRISMATIC_SHEAR,
                    Effect.CHROMATIC_DRIFT, Effect.VIRAL_TIDE};
            case ECHO_NEXUS -> new Effect[]{Effect.RESONANCE_CYCLE};
        };
        // Seeded with its own XOR constant, separate from the cadence and calm-length generators,
        // and picks uniformly from the pool.
        return pool[new java.util.Random(seed ^ 0x45a71c9dL).nextInt(pool.length)];
    }

    /** Seeded length of the initial calm phase. */
    private static int calmFrames(long seed) {
        // Returns a value from 420 to 660 ticks inclusive.
        return 420 + new java.util.Random(seed ^ 0x19c3d62bL).nextInt(241);
    }
}
