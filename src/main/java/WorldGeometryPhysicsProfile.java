/**
 * Converts a world object's primitive shape and material into physical
 * responses.
 */
final class WorldGeometryPhysicsProfile {
    /**
     * Holds per-shape scales that configure combines with substrate values; the last four
     * components are copied to the entity unchanged.
     */
    record Profile(
            double massScale,
            double dragScale,
            double pushTransferScale,
            double restitution,
            double angularResponse,
            double angularDamping,
            double maximumAngularSpeed
    ) {
    }

    private WorldGeometryPhysicsProfile() {
    }

    /**
     * A null doodad is left untouched. Mass is diameter / 18 scaled by substrate and shape, with a
     * floor of 0.8: diameter 36 on HARD as a SQUARE gives 2 * 1.35 * 1.18 = 3.19.
     */
    static void configure(
            SemanticActionEntity doodad,
            String primitive,
            WorldFloorSubstrate.Property substrate,
            int diameter
    ) {
        if (doodad == null) {
            return;
        }

        Profile shapeProfile = forPrimitive(primitive);
        double materialMass = materialMass(substrate);
        double materialDrag = materialDrag(substrate);
        double materialTransfer = materialTransfer(substrate);

        doodad.kineticMass = Math.max(
                0.8,
                diameter / 18.0
                        * materialMass
                        * shapeProfile.massScale()
        );
        // The shape's dragScale stretches the substrate's gap below 1, and the result is clamped
        // to 0.68..0.985. HARD SQUARE gives 1 - 0.09 * 1.22 = 0.890, while the 0.35 scale of
        // CIRCLE pulls the value toward 1.
        doodad.kineticFriction = clamp(
                1.0 - (1.0 - materialDrag)
                        * shapeProfile.dragScale(),
                0.68,
                0.985
        );
        // Push transfer is a plain product with no clamp, so it can exceed 1, as with OVERGROWN
        // TRIANGLE at 1.24 * 1.22.
        doodad.kineticPushTransfer = materialTransfer
                * shapeProfile.pushTransferScale();
        // Restitution and the three angular values come from the shape alone, so substrate does
        // not affect them.
        doodad.kineticBodyRestitution = shapeProfile.restitution();
        doodad.kineticAngularResponse = shapeProfile
                .angularResponse();
        doodad.kineticAngularDamping = shapeProfile
                .angularDamping();
        doodad.kineticMaxAngularSpeed = shapeProfile
                .maximumAngularSpeed();
    }

    /**
     * Matching ignores surrounding whitespace and case, so " circle " selects CIRCLE; null and
     * unknown names get the default profile with unit scales.
     */
    static Profile forPrimitive(String primitive) {
        return switch (primitive == null
                ? "" : primitive.trim().toUpperCase()) {
            case "TRIANGLE" -> new Profile(
                    0.72, 1.36, 1.22, 0.14,
                    0.70, 0.940, 0.085
            );
            case "DIAMOND" -> new Profile(
                    0.92, 0.92, 1.06, 0.18,
                    0.46, 0.920, 0.070
            );
            // CIRCLE and RING share one profile.
            case "CIRCLE", "RING" -> new Profile(
                    0.78, 0.35, 1.08, 0.30,
                    0.55, 0.985, 0.090
            );
            case "HEXAGON" -> new Profile(
                    1.30, 0.72, 0.76, 0.10,
                    0.24, 0.880, 0.040
            );
            case "SQUARE" -> new Profile(
                    1.18, 1.22, 0.82, 0.06,
                    0.16, 0.780, 0.030
            );
            default -> new Profile(
                    1.00, 1.00, 1.00, 0.12,
                    0.28, 0.900, 0.045
            );
        };
    }

    /**
     * These lookups map null to INERT, whose mass and transfer factors are 1.00. HARD and FACETED
     * are heavier and pass on less push, and POROUS and OVERGROWN are lighter and pass on more.
     */
    private static double materialMass(
            WorldFloorSubstrate.Property substrate
    ) {
        return switch (safe(substrate)) {
            case HARD -> 1.35;
            case FACETED -> 1.18;
            case INERT -> 1.00;
            case POROUS -> 0.78;
            case OVERGROWN -> 0.68;
        };
    }

    private static double materialDrag(
            WorldFloorSubstrate.Property substrate
    ) {
        return switch (safe(substrate)) {
            case HARD -> 0.910;
            case FACETED -> 0.890;
            case INERT -> 0.880;
            case POROUS -> 0.840;
            case OVERGROWN -> 0.800;
        };
    }

    private static double materialTransfer(
            WorldFloorSubstrate.Property substrate
    ) {
        return switch (safe(substrate)) {
            case HARD -> 0.82;
            case FACETED -> 0.94;
            case INERT -> 1.00;
            case POROUS -> 1.16;
            case OVERGROWN -> 1.24;
        };
    }

    private static WorldFloorSubstrate.Property safe(
            WorldFloorSubstrate.Property substrate
    ) {
        return substrate == null
                ? WorldFloorSubstrate.Property.INERT
                : substrate;
    }

    private static double clamp(
            double value,
            double min,
            double max
    ) {
        return Math.max(min, Math.min(max, value));
    }
}
