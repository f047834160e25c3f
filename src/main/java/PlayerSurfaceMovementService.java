/**
 * Computes a player's movement multiplier on one tile. It starts from the substrate's own
 * multiplier, slows it by the resin and filament intensity at the tile (queried row first), and
 * raises or lowers it by how far the pigment colour is from the player's tint.
 */
final class PlayerSurfaceMovementService {
    private PlayerSurfaceMovementService() {}

    static double multiplier(WorldSurfaceRuntime runtime, MapBiome biome, int layer, int x, int y, boolean passable, java.awt.Color tint) {
        double inherent = WorldFloorSubstrate.inherentMovementMultiplier(biome, layer, x, y, passable);
        int resinIntensity = runtime.intensity(y, x, WorldSurfaceRuntime.Kind.RESIN);
        int filamentIntensity = runtime.intensity(y, x, WorldSurfaceRuntime.Kind.FILAMENT);
        // Resin removes up to 38% and filament up to 18%. For example, resin 50 gives 0.81.
        double surfaceFactor = (1.0 - Math.min(0.38, resinIntensity * 0.0038))
                * (1.0 - Math.min(0.18, filamentIntensity * 0.0018));
        java.awt.Color pigment = runtime.color(y, x, WorldSurfaceRuntime.Kind.PIGMENT);
        if (pigment != null) {
            int difference = Math.abs(pigment.getRed() - tint.getRed())
                    + Math.abs(pigment.getGreen() - tint.getGreen())
                    + Math.abs(pigment.getBlue() - tint.getBlue());
            // The factor ranges from 1.05 for an exact colour match down to 0.95 once the summed
            // channel gap reaches 765.
            surfaceFactor *= 1.05 - Math.min(0.10, difference / 7650.0);
        }
        return inherent * surfaceFactor;
    }
}
