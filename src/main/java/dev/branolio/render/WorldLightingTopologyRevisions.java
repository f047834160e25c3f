/*
 * Keeps a change counter for each 8x8 chunk of a boolean tile grid, so cached lighting can be
 * checked for staleness with one long. Every public method first binds to the grid it is passed,
 * which clears all counters when the array or its chunk dimensions change. invalidateTile bumps
 * one chunk counter, and the two signature methods hash the counters of the chunks they cover.
 */
package dev.branolio.render;

public final class WorldLightingTopologyRevisions {
    private static final int CHUNK_TILES = 8;
    private boolean[][] blockedTiles;
    /**
     * One counter per chunk, indexed [chunkRow][chunkCol], sized by bind to ceil(rows/8) by
     * ceil(cols/8).
     */
    private long[][] revisions = new long[0][0];
    private long globalRevision;
    /**
     * Global revision at the last rebind; it is mixed into signatures so a rebind changes them
     * even though the fresh counters read zero.
     */
    private long bindRevision;

    public void reset() {
        blockedTiles = null;
        revisions = new long[0][0];
        globalRevision++;
    }

    public void invalidateTile(boolean[][] blockedTiles, int row, int col) {
        bind(blockedTiles);
        int rows = rows(blockedTiles);
        int cols = cols(blockedTiles);
        // Tiles outside the grid change nothing, not even the global revision.
        if (row < 0 || col < 0 || row >= rows || col >= cols) {
            return;
        }
        // Example: tile row 17, col 5 lands in chunk [2][0].
        revisions[row / CHUNK_TILES][col / CHUNK_TILES]++;
        globalRevision++;
    }

    public long globalRevision(boolean[][] blockedTiles) {
        bind(blockedTiles);
        return globalRevision;
    }

    public long signature(boolean[][] blockedTiles, int centerCol, int centerRow, int radius) {
        bind(blockedTiles);
        int rows = rows(blockedTiles);
        int cols = cols(blockedTiles);
        if (rows == 0 || cols == 0) {
            return globalRevision;
        }
        // The square is clamped to the grid before dividing: center column 10, radius 5 and 20
        // columns give columns 5..15, so chunks 0..1. A center far off the grid can give a max
        // below the min, and then no chunk is mixed.
        int minChunkCol = Math.max(0, centerCol - radius) / CHUNK_TILES;
        int maxChunkCol = Math.min(cols - 1, centerCol + radius) / CHUNK_TILES;
        int minChunkRow = Math.max(0, centerRow - radius) / CHUNK_TILES;
        int maxChunkRow = Math.min(rows - 1, centerRow + radius) / CHUNK_TILES;
        // Seeding with the array's identity hash and bindRevision ties the signature to this grid
        // instance and binding.
        long signature = mix(6075162723858990937L, System.identityHashCode(blockedTiles));
        signature = mix(signature, bindRevision);
        for (int chunkRow = minChunkRow; chunkRow <= maxChunkRow; chunkRow++) {
            for (int chunkCol = minChunkCol; chunkCol <= maxChunkCol; chunkCol++) {
                signature = mix(signature, chunkRow);
                signature = mix(signature, chunkCol);
                signature = mix(signature, revisions[chunkRow][chunkCol]);
            }
        }
        return signature;
    }

    public long signatureRegion(boolean[][] blockedTiles, int minRow, int minCol, int maxRow, int maxCol) {
        bind(blockedTiles);
        int rows = rows(blockedTiles);
        int cols = cols(blockedTiles);
        if (rows == 0 || cols == 0) {
            return globalRevision;
        }
        // Each bound is clamped into the grid on its own, so out-of-range corners snap to the
        // nearest edge tile before becoming chunk indices.
        int minChunkCol = Math.max(0, Math.min(cols - 1, minCol)) / CHUNK_TILES;
        int maxChunkCol = Math.max(0, Math.min(cols - 1, maxCol)) / CHUNK_TILES;
        int minChunkRow = Math.max(0, Math.min(rows - 1, minRow)) / CHUNK_TILES;
        int maxChunkRow = Math.max(0, Math.min(rows - 1, maxRow)) / CHUNK_TILES;
        long signature = mix(5928222864691844175L, System.identityHashCode(blockedTiles));
        signature = mix(signature, bindRevision);
        for (int chunkRow = minChunkRow; chunkRow <= maxChunkRow; chunkRow++) {
            for (int chunkCol = minChunkCol; chunkCol <= maxChunkCol; chunkCol++) {
                signature = mix(signature, chunkRow);
                signature = mix(signature, chunkCol);
                signature = mix(signature, revisions[chunkRow][chunkCol]);
            }
        }
        return signature;
    }

    /**
     * Counters are reused only for the same array reference with matching chunk dimensions.
     * Otherwise all counters restart at zero and the global revision advances, and that value is
     * kept as bindRevision.
     */
    private void bind(boolean[][] blockedTiles) {
        int rows = rows(blockedTiles);
        int cols = cols(blockedTiles);
        int chunkRows = Math.max(0, (rows + CHUNK_TILES - 1) / CHUNK_TILES);
        int chunkCols = Math.max(0, (cols + CHUNK_TILES - 1) / CHUNK_TILES);
        if (this.blockedTiles == blockedTiles
                && revisions.length == chunkRows
                && (chunkRows == 0 || revisions[0].length == chunkCols)) {
            return;
        }
        this.blockedTiles = blockedTiles;
        revisions = new long[chunkRows][chunkCols];
        globalRevision++;
        bindRevision = globalRevision;
    }

    private int rows(boolean[][] blockedTiles) {
        return blockedTiles == null ? 0 : blockedTiles.length;
    }

    private int cols(boolean[][] blockedTiles) {
        // The column count comes from row 0 alone; a null or empty grid, or a null first row,
        // counts as zero columns.
        return rows(blockedTiles) == 0 || blockedTiles[0] == null ? 0 : blockedTiles[0].length;
    }

    /**
     * Order-sensitive combine: XOR the value in, multiply by the 64-bit FNV prime, then fold the
     * high 32 bits into the low ones.
     */
    private long mix(long hash, long value) {
        hash ^= value;
        hash *= 0x100000001b3L;
        return hash ^ (hash >>> 32);
    }
}
