/**
 * Sizes breakable world doodads. Integrity scales max(24, diameter) by 1.45 and by a substrate
 * factor, with null treated as INERT, then rounds: diameter 40 on HARD gives 40 * 1.45 * 1.35 =
 * 78.3, so 78. The light-bearing target is 3 plus a third of the count, clamped to 4..10, so 9
 * gives 6.
 */
final class WorldGeometryDoodadService {
    private WorldGeometryDoodadService() {
    }

    static int integrityFor(
            int diameter,
            WorldFloorSubstrate.Property substrate
    ) {
        double materialFactor = switch (safe(substrate)) {
            case HARD -> 1.35;
            case FACETED -> 1.18;
            case POROUS -> 0.86;
            case OVERGROWN -> 0.76;
            case INERT -> 1.0;
        };
        return Math.max(
                18,
                (int) Math.round(
                        Math.max(24, diameter)
                                * 1.45
                                * materialFactor
                )
        );
    }

    static int lightBearingGeometryTarget(int lightBearingGeometry) {
        return Math.max(
                4,
                Math.min(
                        10,
                        3 + Math.max(0, lightBearingGeometry) / 3
                )
        );
    }

    private static WorldFloorSubstrate.Property safe(
            WorldFloorSubstrate.Property substrate
    ) {
        return substrate == null
                ? WorldFloorSubstrate.Property.INERT
                : substrate;
    }
}
