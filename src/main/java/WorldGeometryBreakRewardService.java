/**
 * Decides what one shattered world-geometry object may reward: shape or
 * color resources, a material, or a gear-modifier.
 */
final class WorldGeometryBreakRewardService {
    private WorldGeometryBreakRewardService() {
    }

    /**
     * Putting the literal first makes a null runtimeGroup compare as false instead of throwing;
     * any failed condition means no reward.
     */
    static boolean eligible(
            SemanticActionEntity object,
            boolean residual
    ) {
        return object != null
                && !residual
                && !object.hostileToPlayer
                && "worldGeometry".equals(object.runtimeGroup)
                && !object.worldGeometryBreakRewarded;
    }

    /**
     * family selects a band. Below 0.42 shape is preferred over colour, below 0.84 colour over
     * shape, below 0.975 a material is given, and at or above 0.975 a gear mod. A capacity counts
     * as ready at 1.0 or more, and when neither is ready every band ends in a material.
     */
    static Reward choose(
            SemanticActionEntity object,
            double family,
            int detail,
            double shapeCapacity,
            double colorCapacity,
            double surfaceArea,
            double usedSurface
    ) {
        if (object == null) {
            throw new IllegalArgumentException("object");
        }
        boolean shapeReady = shapeCapacity >= 1.0;
        boolean colorReady = colorCapacity >= 1.0;

        if (family < 0.42) {
            if (shapeReady) {
                return Reward.shape(resourceAmount(surfaceArea));
            }
            if (colorReady) {
                return Reward.color(resourceAmount(usedSurface));
            }
        }
        if (family < 0.84) {
            if (colorReady) {
                return Reward.color(resourceAmount(usedSurface));
            }
            if (shapeReady) {
                return Reward.shape(resourceAmount(surfaceArea));
            }
        }
        if (family < 0.975 || (!shapeReady && !colorReady)) {
            return Reward.material(materialIndex(object.worldSubstrate));
        }

        // The mod type is detail modulo the number of types, and the rarity is UNCOMMON when the
        // quotient detail / count is a multiple of 5. With eight types, detail 19 gives index 3
        // and quotient 2, so the mod is COMMON.
        GearModType[] values = GearModType.values();
        int index = Math.floorMod(detail, values.length);
        Rarity rarity = Math.floorMod(
                detail / Math.max(1, values.length),
                5
        ) == 0
                ? Rarity.UNCOMMON
                : Rarity.COMMON;
        return Reward.gearMod(values[index], rarity);
    }

    /**
     * The amount is 3.5% of the area, rounded and clamped to 3..14: an area of 200 gives 7, 50
     * gives 3 and 500 gives 14.
     */
    private static int resourceAmount(double surfaceArea) {
        return Math.max(
                3,
                Math.min(14, (int) Math.round(surfaceArea * 0.035))
        );
    }

    private static int materialIndex(WorldFloorSubstrate.Property substrate) {
        if (substrate == null) {
            return 0;
        }
        return switch (substrate) {
            case HARD -> 1;
            case FACETED -> 2;
            case INERT, POROUS, OVERGROWN -> 0;
        };
    }

    enum Kind {
        SHAPE,
        COLOR,
        MATERIAL,
        GEAR_MOD
    }

    /**
     * The factories fill fields that a kind does not use with -1 or null; material and gear-mod
     * rewards always have amount 1.
     */
    record Reward(
            Kind kind,
            int amount,
            int materialIndex,
            GearModType gearModType,
            Rarity rarity
    ) {
        static Reward shape(int amount) {
            return new Reward(Kind.SHAPE, amount, -1, null, null);
        }

        static Reward color(int amount) {
            return new Reward(Kind.COLOR, amount, -1, null, null);
        }

        static Reward material(int materialIndex) {
            return new Reward(Kind.MATERIAL, 1, materialIndex, null, null);
        }

        static Reward gearMod(GearModType type, Rarity rarity) {
            return new Reward(Kind.GEAR_MOD, 1, -1, type, rarity);
        }
    }
}
