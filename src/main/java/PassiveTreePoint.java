/**
 * Immutable integer x,y coordinate pair.
 */
class PassiveTreePoint {
    final int x;
    final int y;

    PassiveTreePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
