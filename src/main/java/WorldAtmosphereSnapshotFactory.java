/*
 * A non-instantiable static factory that passes its sixteen arguments unchanged, in the same
 * order, to the WorldAtmosphereRenderer.Snapshot constructor.
 */
import java.awt.Color;

final class WorldAtmosphereSnapshotFactory {
    private WorldAtmosphereSnapshotFactory() {}

    /**
     * The tile arrays are handed over as given, not copied, so the snapshot reads the caller's
     * live grids.
     */
    static WorldAtmosphereRenderer.Snapshot create(boolean drawFog,
            boolean[][] visibleTiles,
            boolean[][] exploredTiles,
            int mapCols,
            int mapRows,
            int tileSize,
            int viewportWidth,
            int viewportHeight,
            Color exploredFogColor,
            boolean drawWeather,
            MapBiome biome,
            long mapSeed,
            long animationTick,
            EnvironmentDirector.Effect environment,
            int environmentRating,
            boolean environmentActive) {
        return new WorldAtmosphereRenderer.Snapshot(drawFog, visibleTiles, exploredTiles,
                mapCols, mapRows, tileSize, viewportWidth, viewportHeight,
                exploredFogColor, drawWeather, biome, mapSeed, animationTick,
                environment, environmentRating, environmentActive);
    }
}
