/**
 * Integer cell of the passive tree layout grid; fixed once built.
 */
final class GridPoint {
    final int x;
    final int y;

    GridPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
