/*
 * Places and seals a miniboss chamber in solid map space beside an existing isolated room. carve
 * sizes the chamber from the plan's intensity and looks for a fully blocked spot next to one of
 * the isolated rooms, widening the map and then lengthening it if none fits. It then walls in the
 * area, hollows out the interior and carves a corridor back to the neighbouring room. The seal
 * state stays in fields until open clears the seal tiles, and hydrateReplica sets that state from
 * given values instead of carving.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class MinibossChamberRuntime {
    /**
     * blockedTiles is indexed [row][col] and stampShell writes into it in place, so it has to be
     * the live grid.
     */
    interface MapAccess {
        int detailTiles(int tiles);
        int mapCols();
        int mapRows();
        int mapStartCol();
        int mapStartRow();
        boolean[][] blockedTiles();
        void appendMapSpace(int extraCols, int extraRows, Random rng);
        void clearWorldTileCaches();
        void carveBiomeRoom(Rectangle bounds);
        void clearTile(int col, int row, int radiusTiles);
        double tileCenterX(int col);
        double tileCenterY(int row);
    }

    /**
     * Chamber bounds in tiles; while null, containsTile, isNearSeal and hasClosedSeal all report
     * false.
     */
    private Rectangle room;
    private boolean open;
    /**
     * World centre of the tile just outside the chamber beyond the seal, used for proximity
     * checks.
     */
    private double sealX;
    private double sealY;
    /**
     * Seal tile on the chamber edge; the direction points from it back toward the neighbouring
     * room, and the approach tile lies inside that room.
     */
    private int sealCol;
    private int sealRow;
    private int sealDirCol;
    private int sealDirRow;
    private int sealApproachCol;
    private int sealApproachRow;

    void reset() {
        room = null;
        open = false;
        sealX = 0;
        sealY = 0;
        sealCol = 0;
        sealRow = 0;
        sealDirCol = 0;
        sealDirRow = 0;
        sealApproachCol = 0;
        sealApproachRow = 0;
    }

    /**
     * Returns a copy of the chamber bounds, or null when the plan has no miniboss, an input is
     * missing or no spot fits even after growing the map twice.
     */
    Rectangle carve(List<Rectangle> isolated, MinibossEncounterPolicy.Plan plan, Random rng,
            MapAccess map) {
        reset();
        if (plan == null || !plan.present() || isolated == null || isolated.isEmpty() || map == null) return null;
        // Intensity 3 gives detailTiles(20) by detailTiles(13); width stops growing at intensity 4
        // and height at 6.
        int width = map.detailTiles(14 + Math.min(8, plan.intensity() * 2));
        int height = map.detailTiles(10 + Math.min(6, plan.intensity()));
        Placement placement = findPlacement(isolated, width, height, rng, map);
        if (placement == null) {
            map.appendMapSpace(width + map.detailTiles(10), 0, rng);
            placement = findPlacement(isolated, width, height, rng, map);
        }
        if (placement == null) {
            map.appendMapSpace(0, height + map.detailTiles(10), rng);
            placement = findPlacement(isolated, width, height, rng, map);
        }
        if (placement == null) return null;
        room = new Rectangle(placement.x(), placement.y(), width, height);
        // The area and its one-tile margin are made solid first, and only the interior inset by
        // two tiles goes to carveBiomeRoom, so the edge tiles remain for the seal.
        stampShell(room, map);
        map.carveBiomeRoom(new Rectangle(room.x + 2, room.y + 2, room.width - 4, room.height - 4));
        map.clearTile(centerCol(room), centerRow(room), map.detailTiles(3));
        installSeal(placement, map);
        carveApproach(map);
        return room();
    }

    /**
     * Opens at most once and returns false when there is no chamber; tiles are cleared only if
     * carve recorded a seal tile on this instance.
     */
    boolean open(MapAccess map) {
        if (room == null || open || map == null) return false;
        open = true;
        if (sealCol > 0 && sealRow > 0) {
            map.clearTile(sealCol, sealRow, 2);
            // Clears the tile on each side of the seal along its direction, one inside the chamber
            // and one in the corridor.
            map.clearTile(sealCol - sealDirCol, sealRow - sealDirRow, 2);
            map.clearTile(sealCol + sealDirCol, sealRow + sealDirRow, 2);
        }
        return true;
    }

    /**
     * A negative range acts as zero.
     */
    boolean isNearSeal(double worldX, double worldY, double range) {
        return room != null && !open && Math.hypot(worldX - sealX, worldY - sealY) <= Math.max(0, range);
    }

    boolean containsTile(int col, int row) { return room != null && room.contains(col, row); }
    Rectangle room() { return room == null ? null : new Rectangle(room); }
    boolean isOpen() { return open; }
    boolean hasClosedSeal() { return room != null && !open; }
    double sealX() { return sealX; }
    double sealY() { return sealY; }

    /**
     * The seal tile is cleared only on the change to open, so repeated open updates do not clear
     * it again.
     */
    void hydrateReplica(Rectangle bounds, boolean isOpen, double sealX, double sealY, MapAccess map) {
        boolean openedNow = isOpen && (room == null || !open);
        room = bounds == null ? null : new Rectangle(bounds);
        open = isOpen;
        this.sealX = sealX;
        this.sealY = sealY;
        if (openedNow && map != null) {
            map.clearTile((int) Math.floor(sealX / 64.0), (int) Math.floor(sealY / 64.0), 2);
        }
    }

    /**
     * Tries the rooms farthest from the map start first and skips the room holding the start tile.
     * For each room it tries gaps of 5, 3 and 7 detail units, each in four directions beginning at
     * a random one, and returns the first spot that canPlace accepts.
     */
    private Placement findPlacement(List<Rectangle> isolated, int width, int height, Random rng,
            MapAccess map) {
        List<Rectangle> rooms = new ArrayList<>(isolated);
        rooms.sort(Comparator.comparingInt((Rectangle room) -> distanceFromStartSq(room, map)).reversed());
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int start = rng == null ? 0 : rng.nextInt(dirs.length);
        int[] gaps = {map.detailTiles(5), map.detailTiles(3), map.detailTiles(7)};
        for (Rectangle base : rooms) {
            if (base != null && base.contains(map.mapStartCol(), map.mapStartRow())) continue;
            for (int gap : gaps) {
                for (int d = 0; d < dirs.length; d++) {
                    int[] dir = dirs[(d + start) % dirs.length];
                    Placement placement = placement(base, width, height, gap, dir[0], dir[1], map);
                    if (placement != null) return placement;
                }
            }
        }
        return null;
    }

    /**
     * Centres the chamber on base's middle row or column on the chosen side. The seal sits on the
     * chamber edge facing base, at least three tiles in from either end, and the approach tile is
     * one tile in from base's facing edge.
     */
    private Placement placement(Rectangle base, int width, int height, int gap, int dirX, int dirY,
            MapAccess map) {
        if (base == null) return null;
        int newX;
        int newY;
        int seamCol;
        int seamRow;
        int sealColNear;
        int sealRowNear;
        int cx = centerCol(base);
        int cy = centerRow(base);
        // Base x 10, width 20, gap 4: the chamber and its seal start at column 34, and the
        // approach column is 28.
        if (dirX > 0) {
            newX = base.x + base.width + gap;
            newY = cy - height / 2;
            seamCol = newX;
            seamRow = clamp(cy, newY + 3, newY + height - 4);
            sealColNear = base.x + base.width - 2;
            sealRowNear = cy;
        } else if (dirX < 0) {
            newX = base.x - width - gap;
            newY = cy - height / 2;
            seamCol = newX + width - 1;
            seamRow = clamp(cy, newY + 3, newY + height - 4);
            sealColNear = base.x + 1;
            sealRowNear = cy;
        } else if (dirY > 0) {
            newX = cx - width / 2;
            newY = base.y + base.height + gap;
            seamCol = clamp(cx, newX + 3, newX + width - 4);
            seamRow = newY;
            sealColNear = cx;
            sealRowNear = base.y + base.height - 2;
        } else {
            newX = cx - width / 2;
            newY = base.y - height - gap;
            seamCol = clamp(cx, newX + 3, newX + width - 4);
            seamRow = newY + height - 1;
            sealColNear = cx;
            sealRowNear = base.y + 1;
        }
        Rectangle fixed = new Rectangle(newX, newY, width, height);
        if (!canPlace(fixed, map)) return null;
        // The direction is negated so that it points from the seal back toward base.
        return new Placement(newX, newY, seamCol, seamRow, -dirX, -dirY, sealColNear, sealRowNear);
    }

    /**
     * Rejects spots within two tiles of the border, then requires the chamber and a one-tile
     * margin to be entirely blocked, so it never overlaps or touches open space.
     */
    private boolean canPlace(Rectangle fixed, MapAccess map) {
        if (fixed.x <= 2 || fixed.y <= 2 || fixed.x + fixed.width >= map.mapCols() - 2
                || fixed.y + fixed.height >= map.mapRows() - 2) return false;
        int minCol = Math.max(1, fixed.x - 1);
        int minRow = Math.max(1, fixed.y - 1);
        int maxCol = Math.min(map.mapCols() - 2, fixed.x + fixed.width);
        int maxRow = Math.min(map.mapRows() - 2, fixed.y + fixed.height);
        boolean[][] blocked = map.blockedTiles();
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (!blocked[row][col]) return false;
            }
        }
        return true;
    }

    /**
     * Clears world tile caches only if at least one tile actually changed.
     */
    private void stampShell(Rectangle bounds, MapAccess map) {
        boolean changed = false;
        int minCol = Math.max(1, bounds.x - 1);
        int minRow = Math.max(1, bounds.y - 1);
        int maxCol = Math.min(map.mapCols() - 2, bounds.x + bounds.width);
        int maxRow = Math.min(map.mapRows() - 2, bounds.y + bounds.height);
        boolean[][] blocked = map.blockedTiles();
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (!blocked[row][col]) {
                    blocked[row][col] = true;
                    changed = true;
                }
            }
        }
        if (changed) map.clearWorldTileCaches();
    }

    private void installSeal(Placement placement, MapAccess map) {
        sealCol = placement.sealCol();
        sealRow = placement.sealRow();
        sealDirCol = placement.sealDirCol();
        sealDirRow = placement.sealDirRow();
        sealApproachCol = placement.approachCol();
        sealApproachRow = placement.approachRow();
        // Uses the tile one step beyond the seal toward base, not the seal tile itself.
        sealX = map.tileCenterX(sealCol + sealDirCol);
        sealY = map.tileCenterY(sealRow + sealDirRow);
    }

    /**
     * Carves an L-shaped corridor from just beyond the seal: first along the seal row to the
     * approach column, then along that column to the approach row. When the seal row equals base's
     * centre row, the second leg is a single tile.
     */
    private void carveApproach(MapAccess map) {
        if (sealDirCol == 0 && sealDirRow == 0) return;
        int beyondCol = sealCol + sealDirCol;
        int beyondRow = sealRow + sealDirRow;
        map.clearTile(beyondCol, beyondRow, 0);
        int approachCol = sealApproachCol;
        int approachRow = sealApproachRow;
        // A missing approach tile falls back to a point detailTiles(3) steps beyond the seal.
        if (approachCol <= 0 || approachRow <= 0) {
            approachCol = sealCol + sealDirCol * map.detailTiles(3);
            approachRow = sealRow + sealDirRow * map.detailTiles(3);
        }
        carveLine(beyondCol, beyondRow, approachCol, beyondRow, map);
        carveLine(approachCol, beyondRow, approachCol, approachRow, map);
    }

    /**
     * Steps both axes toward the end and includes both endpoints. The radius is the Manhattan
     * distance from the seal minus one, capped at 2, so tiles at distance 1, 2 and 3 or more get
     * radii 0, 1 and 2, keeping the opening narrow at the seal.
     */
    private void carveLine(int x0, int y0, int x1, int y1, MapAccess map) {
        int col = x0;
        int row = y0;
        int stepCol = Integer.compare(x1, x0);
        int stepRow = Integer.compare(y1, y0);
        while (true) {
            int distance = Math.abs(col - sealCol) + Math.abs(row - sealRow) - 1;
            map.clearTile(col, row, Math.max(0, Math.min(2, distance)));
            if (col == x1 && row == y1) return;
            if (col != x1) col += stepCol;
            if (row != y1) row += stepRow;
        }
    }

    private int distanceFromStartSq(Rectangle room, MapAccess map) {
        int dx = centerCol(room) - map.mapStartCol();
        int dy = centerRow(room) - map.mapStartRow();
        return dx * dx + dy * dy;
    }

    private static int centerCol(Rectangle rect) { return rect.x + rect.width / 2; }
    private static int centerRow(Rectangle rect) { return rect.y + rect.height / 2; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * sealCol and sealRow hold the seam tile on the chamber edge, and approachCol and approachRow
     * hold the corridor's end inside base.
     */
    private record Placement(int x, int y, int sealCol, int sealRow, int sealDirCol, int sealDirRow,
            int approachCol, int approachRow) {}
}
