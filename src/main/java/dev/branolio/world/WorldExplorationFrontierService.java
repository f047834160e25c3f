/*
 * Picks an exploration target tile for a requester from a tile grid. The grid is split into
 * 4-connected components of tiles whose centers pass the collision query. Explored tiles in a
 * component that have an unexplored, unblocked tile among their eight neighbours are flagged, and
 * the lowest-scoring flagged tile in the requester's component is returned. select is the only
 * entry point. It caches the input array references, the collision settings, the component labels
 * and the frontier flags between calls. Labels are rebuilt when the inputs or the topology
 * revision change, and flags are refreshed when the exploration revision changes, so callers that
 * mutate the arrays in place must bump a revision.
 */
package dev.branolio.world;

import java.util.ArrayDeque;
import java.util.Set;

/**
 * Chooses an exploration frontier inside the requester's walkable component. A direct frontier is
 * an explored tile of a walkable component that touches an unexplored, unblocked tile; when none is
 * available, explored tiles a few tiles away from such a tile are considered instead.
 */
public final class WorldExplorationFrontierService {
  /**
   * Largest Chebyshev ring, in tiles, that distanceToUnexploredWalkable searches; explored tiles
   * with no unexplored walkable tile within six rings never become indirect candidates.
   */
  private static final int INDIRECT_FRONTIER_RADIUS = 6;

  @FunctionalInterface
  public interface NavigationPointQuery {
    /**
     * Returns true when a body with the given clearance radius and side count collides at world
     * point (x, y); the service only asks it about tile centers.
     */
    boolean blocked(double x, double y, double clearanceRadius, int collisionSides);
  }

  /**
   * The three references below are compared by identity, not content, to decide whether the cached
   * components still apply.
   */
  private boolean[][] cachedExplored;
  private boolean[][] cachedBlocked;
  private NavigationPointQuery cachedCollision;
  /**
   * Long.MIN_VALUE makes the first call see a revision mismatch; select also resets it to this
   * value after a component rebuild to force a frontier refresh.
   */
  private long cachedExplorationRevision = Long.MIN_VALUE;
  private long cachedTopologyRevision = Long.MIN_VALUE;
  private int cachedTileSize;
  /**
   * NaN makes the first tolerance comparison in select fail, because any arithmetic with NaN
   * compares false.
   */
  private double cachedClearanceRadius = Double.NaN;
  private int cachedCollisionSides;
  /**
   * Component id per tile, starting at 1; 0 marks a tile whose center collides.
   */
  private int[][] components = new int[0][0];
  /**
   * Own copy of the explored grid as of the last refresh, so in-place edits to the caller's array
   * can be detected tile by tile.
   */
  private boolean[][] exploredSnapshot = new boolean[0][0];
  private boolean[][] directFrontiers = new boolean[0][0];

  public WorldExplorationFrontier select(
      boolean[][] explored,
      boolean[][] blocked,
      NavigationPointQuery collision,
      long explorationRevision,
      long topologyRevision,
      int tileSize,
      double fromX,
      double fromY,
      double goalX,
      double goalY,
      double clearanceRadius,
      int collisionSides,
      Set<Long> rejectedTileKeys) {
    if (!validGrid(explored, blocked) || collision == null || tileSize <= 0)
      return null;
    // Clearance radii within 0.01 of the cached value count as unchanged.
    boolean sameInputs = explored == cachedExplored
        && blocked == cachedBlocked
        && collision == cachedCollision
        && tileSize == cachedTileSize
        && Math.abs(clearanceRadius - cachedClearanceRadius) <= 0.01
        && collisionSides == cachedCollisionSides;
    // Must run before rebuildComponents and refreshDirectFrontiers, which read only the cached
    // fields.
    configure(explored, blocked, collision, tileSize, clearanceRadius, collisionSides);
    boolean topologyChanged = !sameInputs || topologyRevision != this.cachedTopologyRevision;
    if (topologyChanged) {
      rebuildComponents();
      this.cachedTopologyRevision = topologyRevision;
      // Frontier flags depend on component ids, so a rebuild must also force a frontier refresh
      // below.
      this.cachedExplorationRevision = Long.MIN_VALUE;
    }
    if (explorationRevision != this.cachedExplorationRevision) {
      // A topology change makes this a full rebuild rather than an incremental diff against the
      // snapshot.
      refreshDirectFrontiers(topologyChanged);
      this.cachedExplorationRevision = explorationRevision;
    }
    int component = componentAt(fromX, fromY, tileSize);
    // Zero means no walkable tile was found within four rings of the requester.
    if (component <= 0)
      return null;
    WorldExplorationFrontier direct = selectDirect(
        component, fromX, fromY, goalX, goalY, rejectedTileKeys);
    // The indirect search runs only when no direct frontier in the component survives the
    // rejected-key filter.
    return direct != null ? direct
        : selectIndirect(component, fromX, fromY, goalX, goalY, rejectedTileKeys);
  }

  private void configure(
      boolean[][] explored,
      boolean[][] blocked,
      NavigationPointQuery collision,
      int tileSize,
      double clearanceRadius,
      int collisionSides) {
    this.cachedExplored = explored;
    this.cachedBlocked = blocked;
    this.cachedCollision = collision;
    this.cachedTileSize = tileSize;
    this.cachedClearanceRadius = Math.max(0.0, clearanceRadius);
    this.cachedCollisionSides = collisionSides;
  }

  /**
   * Breadth-first flood fill over 4-connected tiles, storing each tile in the queue as y * columns
   * + x.
   */
  private void rebuildComponents() {
    int rows = cachedExplored.length, columns = cachedExplored[0].length;
    components = new int[rows][columns];
    int nextId = 0;
    ArrayDeque<Integer> queue = new ArrayDeque<>();
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < columns; x++) {
        if (!walkableCenter(x, y) || components[y][x] != 0)
          continue;
        nextId++;
        // Tiles are labelled when enqueued, not when dequeued, so each tile enters the queue at
        // most once.
        components[y][x] = nextId;
        queue.add(y * columns + x);
        while (!queue.isEmpty()) {
          int value = queue.removeFirst();
          // For example, with 10 columns the value 23 decodes to cx 3, cy 2.
          int cx = value % columns, cy = value / columns;
          visit(cx + 1, cy, nextId, columns, queue);
          visit(cx - 1, cy, nextId, columns, queue);
          visit(cx, cy + 1, nextId, columns, queue);
          visit(cx, cy - 1, nextId, columns, queue);
        }
      }
    }
  }

  /**
   * Changes to the blocked grid are only picked up by the full path, so they need a topology
   * revision bump.
   */
  private void refreshDirectFrontiers(boolean topologyChanged) {
    int rows = cachedExplored.length, columns = cachedExplored[0].length;
    if (topologyChanged || exploredSnapshot.length != rows || exploredSnapshot[0].length != columns) {
      exploredSnapshot = new boolean[rows][columns];
      directFrontiers = new boolean[rows][columns];
      for (int y = 0; y < rows; y++)
        System.arraycopy(cachedExplored[y], 0, exploredSnapshot[y], 0, columns);
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < columns; x++)
          refreshDirectFrontier(x, y);
      }
      return;
    }
    // A tile's flag depends on its own explored state and on its eight neighbours, so each flipped
    // tile refreshes its whole 3x3 block.
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < columns; x++) {
        if (exploredSnapshot[y][x] == cachedExplored[y][x])
          continue;
        exploredSnapshot[y][x] = cachedExplored[y][x];
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++)
            refreshDirectFrontier(x + dx, y + dy);
        }
      }
    }
  }

  private void refreshDirectFrontier(int x, int y) {
    // Neighbourhood updates from edge tiles reach outside the grid.
    if (!inside(x, y))
      return;
    directFrontiers[y][x] = cachedExplored[y][x]
        && components[y][x] > 0
        && touchesUnexploredWalkable(x, y);
  }

  /**
   * A linear scan over the whole grid; because the comparison is strict, ties keep the first tile
   * in row-major order.
   */
  private WorldExplorationFrontier selectDirect(
      int component, double fromX, double fromY, double goalX, double goalY,
      Set<Long> rejectedTileKeys) {
    int bestX = -1, bestY = -1;
    double bestScore = Double.MAX_VALUE;
    boolean hasGoal = Double.isFinite(goalX) && Double.isFinite(goalY);
    double half = cachedTileSize * 0.5;
    for (int y = 0; y < directFrontiers.length; y++) {
      for (int x = 0; x < directFrontiers[y].length; x++) {
        if (!directFrontiers[y][x] || components[y][x] != component)
          continue;
        long key = WorldExplorationFrontier.tileKey(x, y);
        if (rejectedTileKeys != null && rejectedTileKeys.contains(key))
          continue;
        // Tile center in world pixels; for example, tileSize 32 and x 3 give 112.
        double cx = (double) x * cachedTileSize + half, cy = (double) y * cachedTileSize + half;
        double score = score(cx, cy, fromX, fromY, goalX, goalY, hasGoal);
        if (score < bestScore) {
          bestScore = score;
          bestX = x;
          bestY = y;
        }
      }
    }
    // The indices stay -1 when no candidate was found, which yields null.
    return frontier(bestX, bestY);
  }

  private WorldExplorationFrontier selectIndirect(
      int component, double fromX, double fromY, double goalX, double goalY,
      Set<Long> rejectedTileKeys) {
    int bestX = -1, bestY = -1;
    double bestScore = Double.MAX_VALUE;
    boolean hasGoal = Double.isFinite(goalX) && Double.isFinite(goalY);
    double half = cachedTileSize * 0.5;
    for (int y = 0; y < components.length; y++) {
      for (int x = 0; x < components[y].length; x++) {
        if (!cachedExplored[y][x] || components[y][x] != component)
          continue;
        long key = WorldExplorationFrontier.tileKey(x, y);
        if (rejectedTileKeys != null && rejectedTileKeys.contains(key))
          continue;
        // Returns 2 to 6, or 0 when no unexplored walkable tile lies in those rings.
        int distance = distanceToUnexploredWalkable(x, y);
        if (distance <= 0)
          continue;
        double cx = (double) x * cachedTileSize + half, cy = (double) y * cachedTileSize + half;
        // Adds 1.5 tile sizes per ring; for example, tileSize 32 at distance 3 adds 144.
        double score = score(cx, cy, fromX, fromY, goalX, goalY, hasGoal)
            + distance * cachedTileSize * 1.5;
        if (score < bestScore) {
          bestScore = score;
          bestX = x;
          bestY = y;
        }
      }
    }
    return frontier(bestX, bestY);
  }

  /**
   * With a finite goal, the score is 0.58 times the distance from the requester plus 0.42 times
   * the distance to the goal; for example, 100 and 200 give 142. Without a goal, it is the plain
   * distance from the requester.
   */
  private double score(
      double x, double y, double fromX, double fromY, double goalX, double goalY, boolean hasGoal) {
    double self = Math.hypot(x - fromX, y - fromY);
    double goal = hasGoal ? Math.hypot(x - goalX, y - goalY) : 0.0;
    return self * (hasGoal ? 0.58 : 1.0) + goal * 0.42;
  }

  /**
   * The result is stamped with the exploration revision it was computed under, so callers can
   * compare it with later revisions.
   */
  private WorldExplorationFrontier frontier(int tileX, int tileY) {
    if (tileX < 0 || tileY < 0)
      return null;
    double half = cachedTileSize * 0.5;
    return new WorldExplorationFrontier(
        (double) tileX * cachedTileSize + half,
        (double) tileY * cachedTileSize + half,
        WorldExplorationFrontier.tileKey(tileX, tileY),
        cachedExplorationRevision);
  }

  private void visit(int x, int y, int component, int columns, ArrayDeque<Integer> queue) {
    if (!inside(x, y) || components[y][x] != 0 || !walkableCenter(x, y))
      return;
    components[y][x] = component;
    queue.add(y * columns + x);
  }

  private int componentAt(double x, double y, int tileSize) {
    // floor maps negative coordinates to negative tiles, which then fail the inside check.
    int tileX = (int) Math.floor(x / tileSize), tileY = (int) Math.floor(y / tileSize);
    if (inside(tileX, tileY) && components[tileY][tileX] > 0)
      return components[tileY][tileX];
    // The point's own tile may have a colliding center; search the surrounding rings for a
    // walkable component.
    for (int radius = 1; radius <= 4; radius++) {
      for (int dy = -radius; dy <= radius; dy++) {
        for (int dx = -radius; dx <= radius; dx++) {
          // Keeps only the square's perimeter, so nearer rings are searched first; within a ring,
          // the first hit in dy-then-dx order wins.
          if (Math.max(Math.abs(dx), Math.abs(dy)) != radius)
            continue;
          int rx = tileX + dx, ry = tileY + dy;
          if (inside(rx, ry) && components[ry][rx] > 0)
            return components[ry][rx];
        }
      }
    }
    return 0;
  }

  private boolean touchesUnexploredWalkable(int x, int y) {
    // Uses eight neighbours including diagonals, while component connectivity uses only four.
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        if ((dx != 0 || dy != 0) && unexploredWalkable(x + dx, y + dy))
          return true;
      }
    }
    return false;
  }

  private int distanceToUnexploredWalkable(int x, int y) {
    for (int radius = 2; radius <= INDIRECT_FRONTIER_RADIUS; radius++) {
      for (int dy = -radius; dy <= radius; dy++) {
        for (int dx = -radius; dx <= radius; dx++) {
          if (Math.max(Math.abs(dx), Math.abs(dy)) == radius
              && unexploredWalkable(x + dx, y + dy))
            return radius;
        }
      }
    }
    return 0;
  }

  private boolean unexploredWalkable(int x, int y) {
    // Tiles outside the grid never count as unexplored walkable.
    return inside(x, y) && !cachedExplored[y][x] && !cachedBlocked[y][x];
  }

  /**
   * Walkability comes only from the collision query at the tile center; the blocked grid plays no
   * part in components.
   */
  private boolean walkableCenter(int x, int y) {
    double px = (double) x * cachedTileSize + cachedTileSize * 0.5;
    double py = (double) y * cachedTileSize + cachedTileSize * 0.5;
    return !cachedCollision.blocked(
        px, py, cachedClearanceRadius, cachedCollisionSides);
  }

  private boolean inside(int x, int y) {
    // components has the same size as the explored grid after a rebuild.
    return y >= 0 && y < components.length && x >= 0 && x < components[y].length;
  }

  /**
   * Checks only the first row of each grid for dimensions.
   */
  private static boolean validGrid(boolean[][] explored, boolean[][] blocked) {
    return explored != null
        && blocked != null
        && explored.length > 0
        && explored.length == blocked.length
        && explored[0] != null
        && blocked[0] != null
        && explored[0].length > 0
        && explored[0].length == blocked[0].length;
  }
}
