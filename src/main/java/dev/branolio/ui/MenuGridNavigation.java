package dev.branolio.ui;

/** Shared controller-friendly focus movement for two-column menu grids with a variable number of cards. */
public final class MenuGridNavigation {
	private MenuGridNavigation() {}
	/** Moves focus one card up or down within the current column, wrapping at its ends. */
	public static int vertical(int index, int leftCount, int total, boolean down) {
		// leftCount is clamped into 0..total. Indexes at or beyond split belong to the right
		// column.
		int split = Math.max(0, Math.min(leftCount, total));
		int rightCount = Math.max(0, total - split);
		boolean right = index >= split;
		int rowCount = right ? rightCount : split;
		// An empty current column returns 0 rather than an index inside it.
		if (rowCount <= 0) return 0;
		int start = right ? split : 0;
		// An out-of-range index is clamped to the column before moving, so focus always lands
		// inside it.
		int row = Math.max(0, Math.min(rowCount - 1, index - start));
		return start + Math.floorMod(row + (down ? 1 : -1), rowCount);
	}
	/** Moves to the same row in the other column, clamped to its last card; stays put when there is no other column to move to. */
	public static int horizontal(int index, int leftCount, int total, boolean right) {
		int split = Math.max(0, Math.min(leftCount, total));
		int rightCount = Math.max(0, total - split);
		boolean onRight = index >= split;
		if (right == onRight || split == 0 || rightCount == 0) return index;
		int row = onRight ? index - split : index;
		return right ? split + Math.min(row, rightCount - 1) : Math.min(row, split - 1);
	}
}
