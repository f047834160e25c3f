/*
 * Holds one session's mutable world: an EntityStore of enemies, plain lists of effects, drops and
 * map objects, tile grids, and the current player and camera values. updateGeometry and
 * updateFrame only copy in the values they are given. The grid fields keep the caller's array
 * references, so the caller and this object share the same arrays. resetEnemySession re-seeds the
 * enemy store for a new session.
 */
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.EntityStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns high-churn world collections and transient simulation effects.
 */
final class GameWorld {
    /**
     * Seed given to the enemy store at construction, before any resetEnemySession call.
     */
    private static final long INITIAL_ENTITY_SESSION_SEED = 4994005235314673988L;

    /**
     * The Identity adapter tells the store how to read and write an Enemy's entityId, and
     * Enemy::replicationFingerprint supplies the fingerprint function.
     */
    final EntityStore<Enemy> enemies = new EntityStore<>(
            INITIAL_ENTITY_SESSION_SEED,
            new EntityStore.Identity<Enemy>() {
                @Override public EntityId id(Enemy enemy) { return enemy.entityId; }
                @Override public void assign(Enemy enemy, EntityId id) { enemy.entityId = id; }
            },
            Enemy::replicationFingerprint);
    final List<EnemyRayBeam> enemyRayBeams = new ArrayList<>();
    final List<EnemyTelegraph> enemyTelegraphs = new ArrayList<>();
    final List<DamagePuddle> damagePuddles = new ArrayList<>();
    final List<GearDrop> gearDrops = new ArrayList<>();
    final List<MapDrop> mapDrops = new ArrayList<>();
    final List<MapClutter> mapClutters = new ArrayList<>();
    final List<RuinObstacle> ruinObstacles = new ArrayList<>();
    final List<WorldPortal> worldPortals = new ArrayList<>();
    final List<ChromaticNode> chromaticNodes = new ArrayList<>();

    int worldWidth;
    int worldHeight;
    int mapCols;
    int mapRows;
    /**
     * Null until updateGeometry first runs; each call replaces whole arrays rather than editing
     * them.
     */
    boolean[][] blockedTiles;
    boolean[][] exploredTiles;
    boolean[][] visibleTiles;
    int[][] tileVariant;
    double playerX;
    double playerY;
    double cameraX;
    double cameraY;
    long animationTick;

    /**
     * Because XOR is deterministic, the same base seed always gives the same enemy seed.
     */
    void resetEnemySession(long baseSeed) {
        // Enemy entity ids use the base seed mixed with a fixed salt.
        enemies.resetSession(baseSeed ^ 0x454e454d595f4944L);
    }

    void updateGeometry(
            int worldWidth,
            int worldHeight,
            int mapCols,
            int mapRows,
            boolean[][] blockedTiles,
            boolean[][] exploredTiles,
            boolean[][] visibleTiles,
            int[][] tileVariant) {
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.mapCols = mapCols;
        this.mapRows = mapRows;
        this.blockedTiles = blockedTiles;
        this.exploredTiles = exploredTiles;
        this.visibleTiles = visibleTiles;
        this.tileVariant = tileVariant;
    }

    /**
     * Called per frame to store the latest player position, camera offset and animation counter.
     */
    void updateFrame(double playerX, double playerY, double cameraX, double cameraY, long animationTick) {
        this.playerX = playerX;
        this.playerY = playerY;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.animationTick = animationTick;
    }
}
