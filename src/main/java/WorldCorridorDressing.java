/**
 * Immutable corridor fixture. Size is clamped to 48..104; orientation and variant wrap to 0..3,
 * and null enum values fall back to their defaults.
 */
record WorldCorridorDressing(
        double x,
        double y,
        int size,
        Kind kind,
        WorldFloorSubstrate.Property substrate,
        BiomeMotif motif,
        Infection infection,
        int orientation,
        int variant,
        long seed
) {
    enum Kind { TERMINAL, LED_ASSEMBLY, CAPACITOR_BANK, DIODE_BANK }

    /** NONE means the fixture is clean. */
    enum Infection { NONE, ALKALINE_CONSUMPTION, RUPTURE_SCAR, FUNGAL_COLONY }

    enum BiomeMotif {
        OPTICAL_CALIBRATION,
        ROOT_MEMBRANE,
        EXHAUST_SCAR,
        RECURSION_INLAY,
        NULL_SEAL
    }

    /**
     * Clamps size to 48..104 and wraps orientation and variant with floorMod, so -1 becomes 3.
     */
    WorldCorridorDressing {
        size = Math.max(48, Math.min(104, size));
        kind = kind == null ? Kind.TERMINAL : kind;
        substrate = substrate == null ? WorldFloorSubstrate.Property.INERT : substrate;
        motif = motif == null ? BiomeMotif.OPTICAL_CALIBRATION : motif;
        infection = infection == null ? Infection.NONE : infection;
        orientation = Math.floorMod(orientation, 4);
        variant = Math.floorMod(variant, 4);
    }
}
