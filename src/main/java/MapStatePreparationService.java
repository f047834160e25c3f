/*
 * Resets the state a Source exposes before a map is generated. prepareGrid clears boss combat,
 * resizes the grid, stores biome, area name and story hint, then marks every cell blocked and
 * unexplored with a random variant. resetMinibossChamber and clearWorldObjects are separate entry
 * points that prepareGrid does not call.
 */
import java.util.List;
import java.util.Random;

/** Resets the map grid, boss combat and world objects when a map is prepared. */
final class MapStatePreparationService {
    /**
     * Lists returned here are cleared in place, so they must be the live, mutable collections the
     * owner reads.
     */
    interface Source {
        void setBoss(Boss boss);

        void setBossDefeated(boolean defeated);

        List<BossTelegraph> bossTelegraphs();

        List<BossParticle> bossParticles();

        void resizeMapGrid(int rows, int cols);

        int mapRows();

        int mapCols();

        boolean[][] blockedTiles();

        boolean[][] exploredTiles();

        int[][] tileVariant();

        void setCurrentBiome(MapBiome biome);

        void setAreaName(String areaName);

        void setStoryHint(String storyHint);

        void resetMinibossChamber();

        List<MapClutter> mapClutters();

        List<RuinObstacle> ruinObstacles();

        List<RecipePrism> recipePrisms();

        List<WorldRewardCache> worldRewardCaches();

        List<MapTessera> mapTesserae();

        List<ColorTrial> colorTrials();

        List<ShapeFragmentEvent> shapeFragmentEvents();

        List<ChromaticNode> chromaticNodes();

        void markClutterDirty();

        void markRuinObstaclesDirty();
    }

    void prepareGrid(
            Source source,
            int rows,
            int cols,
            Random random,
            MapBiome biome,
            String areaName,
            String storyHint
    ) {
        resetBossCombat(source);
        // Resizing must come before fillGrid, which fetches the arrays and dimensions afresh after
        // the resize.
        source.resizeMapGrid(rows, cols);
        source.setCurrentBiome(biome);
        source.setAreaName(areaName);
        source.setStoryHint(storyHint);
        fillGrid(source, random);
    }

    void resetBossCombat(Source source) {
        source.setBoss(null);
        source.setBossDefeated(false);
        // Clearing empties the lists the owner already holds rather than swapping in new ones.
        source.bossTelegraphs().clear();
        source.bossParticles().clear();
    }

    void resetMinibossChamber(Source source) {
        source.resetMinibossChamber();
    }

    void clearWorldObjects(Source source) {
        source.mapClutters().clear();
        // Each dirty flag follows its clear so anything cached from the old clutter or obstacles
        // is rebuilt.
        source.markClutterDirty();
        source.ruinObstacles().clear();
        source.markRuinObstaclesDirty();
        source.recipePrisms().clear();
        source.worldRewardCaches().clear();
        source.mapTesserae().clear();
        source.colorTrials().clear();
        source.shapeFragmentEvents().clear();
        source.chromaticNodes().clear();
    }

    /**
     * Rows and columns come from mapRows() and mapCols(), so the three arrays must be at least
     * that large; variants are 0 to 9, and the draws consume the caller's Random in row-major
     * order.
     */
    private void fillGrid(Source source, Random random) {
        boolean[][] blocked = source.blockedTiles();
        boolean[][] explored = source.exploredTiles();
        int[][] variants = source.tileVariant();
        for (int row = 0; row < source.mapRows(); row++) {
            for (int col = 0; col < source.mapCols(); col++) {
                blocked[row][col] = true;
                explored[row][col] = false;
                variants[row][col] = random.nextInt(10);
            }
        }
    }
}
