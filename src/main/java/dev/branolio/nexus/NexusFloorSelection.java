package dev.branolio.nexus;

/**
 * The Nexus floor tile picked for editing in build mode, kept as its grid row and column.
 */
public final class NexusFloorSelection {
    /**
     * A separate flag is needed because row 0, column 0 is a real tile.
     */
    private boolean selected;
    private int row;
    private int col;

    public void select(int row, int col) {
        this.row = row;
        this.col = col;
        this.selected = true;
    }

    public boolean hasSelection() {
        return selected;
    }

    /** Row of the selected tile; only meaningful while hasSelection() is true. */
    public int row() {
        return row;
    }

    /** Column of the selected tile; only meaningful while hasSelection() is true. */
    public int col() {
        return col;
    }

    public void clear() {
        selected = false;
        // Reset so a stale tile is never reported after clearing.
        row = 0;
        col = 0;
    }
}
