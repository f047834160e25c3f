/**
 * Reserves non-overlapping rectangles, at most 256 per pass, so annotations can be placed without
 * colliding: claim records a box only when space remains and it overlaps none already held, and
 * clear drops every reservation.
 */
final class CombatAnnotationLayout {
    private final int[] left = new int[256];
    private final int[] top = new int[256];
    private final int[] right = new int[256];
    private final int[] bottom = new int[256];
    private int count;

    void clear() {
        count = 0;
    }

    boolean claim(int x, int y, int width, int height) {
        if (count == left.length) {
            return false;
        }
        for (int index = 0; index < count; index++) {
            // Half-open test: boxes that only share an edge, such as x equal to a stored right, do
            // not count as overlapping.
            if (x < right[index] && x + width > left[index]
                    && y < bottom[index] && y + height > top[index]) {
                return false;
            }
        }
        left[count] = x;
        top[count] = y;
        right[count] = x + width;
        bottom[count] = y + height;
        count++;
        return true;
    }
}
