/**
 * Reports the floor tiles where an entity deposits its surface, passing each row and column to a
 * consumer. When the entity moves to a new tile, it samples a trail from the old tile. It then
 * scans an elliptical footprint around the new tile over several calls, with at most 24 deposits
 * per call, keeping the cursor and a completion flag on the entity. A hash of the entity's ids,
 * its surface and the tile is compared with the deposit chance, so a given tile always gets the
 * same answer.
 */
final class SurfaceContactPayloadService {
    private static final int MAX_CONTACTS_PER_ENTITY_TICK = 24;

    void emitContacts(SemanticActionEntity entity, int cellSize, ContactConsumer consumer) {
        // Nothing is emitted without a positive cell size, a non-blank surface and positive
        // intensity.
        if (entity == null || consumer == null || cellSize <= 0
            || entity.floorSurface.isBlank()
            || entity.floorSurfaceIntensity <= 0) return;
        int centerRow = tile(entity.y, cellSize);
        int centerCol = tile(entity.x, cellSize);
        boolean moved = centerRow != entity.floorSurfaceContactRow
            || centerCol != entity.floorSurfaceContactCol;
        // A move restarts the footprint scan at the new center.
        if (moved) {
            emitTrail(entity, entity.floorSurfaceContactRow, entity.floorSurfaceContactCol,
                centerRow, centerCol, consumer);
            entity.floorSurfaceContactRow = centerRow;
            entity.floorSurfaceContactCol = centerCol;
            entity.floorSurfaceContactCursor = 0;
            entity.floorSurfaceContactComplete = false;
        }
        // A finished footprint is not scanned again until the entity moves.
        if (entity.floorSurfaceContactComplete) return;

        // Radii round up to whole cells. Width 40, depth 20 and cell size 16 give radiusCol 2 and
        // radiusRow 1, a 5 by 3 block of 15 cells. Index 7 maps to offset (0,0), the center.
        int radiusRow = Math.max(0, (int) Math.ceil(contactDepth(entity) * 0.5D / cellSize));
        int radiusCol = Math.max(0, (int) Math.ceil(contactWidth(entity) * 0.5D / cellSize));
        int width = radiusCol * 2 + 1;
        int total = width * (radiusRow * 2 + 1);
        int processed = 0;
        // Only cells inside the footprint count toward the per-call limit; skipped corners advance
        // the cursor without using it up.
        while (entity.floorSurfaceContactCursor < total && processed < MAX_CONTACTS_PER_ENTITY_TICK) {
            int index = entity.floorSurfaceContactCursor++;
            int rowOffset = index / width - radiusRow;
            int colOffset = index % width - radiusCol;
            if (!inside(entity, rowOffset, colOffset, radiusRow, radiusCol)) continue;
            emitIfDeposited(entity, centerRow + rowOffset, centerCol + colOffset, consumer);
            processed++;
        }
        entity.floorSurfaceContactComplete = entity.floorSurfaceContactCursor >= total;
    }

    private void emitTrail(
        SemanticActionEntity entity,
        int fromRow,
        int fromCol,
        int toRow,
        int toCol,
        ContactConsumer consumer
    ) {
        // Integer.MIN_VALUE marks that there is no previous tile, so the first contact emits no
        // trail.
        if (fromRow == Integer.MIN_VALUE || fromCol == Integer.MIN_VALUE) return;
        // Steps follow the longer axis and start at i = 1, so the old tile is skipped and the new
        // tile is included. For a jump of more than 24 tiles, only the 24 tiles nearest the old
        // one are sampled.
        int distance = Math.max(Math.abs(toRow - fromRow), Math.abs(toCol - fromCol));
        int samples = Math.min(MAX_CONTACTS_PER_ENTITY_TICK, distance);
        for (int i = 1; i <= samples; i++) {
            double t = i / (double) Math.max(1, distance);
            int row = (int) Math.round(fromRow + (toRow - fromRow) * t);
            int col = (int) Math.round(fromCol + (toCol - fromCol) * t);
            emitIfDeposited(entity, row, col, consumer);
        }
    }

    private void emitIfDeposited(
        SemanticActionEntity entity,
        int row,
        int col,
        ContactConsumer consumer
    ) {
        if (shouldDeposit(entity, row, col, false)) consumer.accept(row, col);
    }

    static double depositChance(SemanticActionEntity entity) {
        return depositChance(entity, false);
    }

    /**
     * The chance scales with intensity taken as a percent and with the deposit factor, multiplied
     * by 1.5 under cross-role evidence and clamped to [0, 1]. For example, intensity 40 and factor
     * 1.5 with the boost give 0.9.
     */
    static double depositChance(SemanticActionEntity entity, boolean crossRoleEvidence) {
        if (entity == null) return 0D;
        double boost = crossRoleEvidence ? 1.5D : 1D;
        return Math.max(0D, Math.min(
            1D,
            entity.floorSurfaceIntensity * 0.01D * Math.max(0D, entity.floorSurfaceDepositFactor) * boost
        ));
    }

    /**
     * Cross-role evidence raises intensity by 15 percent, so 40 becomes 46. Negative results
     * become 0.
     */
    static int depositIntensity(SemanticActionEntity entity, boolean crossRoleEvidence) {
        if (entity == null) return 0;
        return Math.max(0, (int) Math.round(
            entity.floorSurfaceIntensity * (crossRoleEvidence ? 1.15D : 1D)
        ));
    }

    boolean shouldDeposit(SemanticActionEntity entity, int row, int col, boolean crossRoleEvidence) {
        return sample(entity, row, col) < depositChance(entity, crossRoleEvidence);
    }

    // Deterministic per-tile hash mapped to [0, 1).
    private double sample(SemanticActionEntity entity, int row, int col) {
        long value = 0x9e3779b97f4a7c15L;
        // The int hash codes, row and col widen to long before each multiply, so the products use
        // all 64 bits.
        value ^= entity.actionId.hashCode() * -4658895280553007687L;
        value ^= entity.componentId.hashCode() * -7723592293110705685L;
        value ^= entity.floorSurface.hashCode() * 3935559000370003845L;
        value ^= row * 7146057691288625177L;
        value ^= col * -8306560026635151139L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value ^= value >>> 31;
        // Keeping the top 53 bits matches a double's mantissa, so the result is exact and below 1.
        return (value >>> 11) * (1D / (1L << 53));
    }

    /**
     * A zero radius on either axis, or a SQUARE entity, uses the full rectangle. Otherwise cells
     * must pass a normalized ellipse test with 12 percent slack. With radii 1 and 2, offset (0,2)
     * scores 1 and stays, while offset (1,1) scores 1.25 and is dropped.
     */
    private boolean inside(SemanticActionEntity entity, int rowOffset, int colOffset, int radiusRow, int radiusCol) {
        if (radiusRow == 0 || radiusCol == 0) return true;
        if ("SQUARE".equals(entity.visualPrimitive)) return true;
        double dy = rowOffset / (double) radiusRow;
        double dx = colOffset / (double) radiusCol;
        return dx * dx + dy * dy <= 1.12D;
    }

    /**
     * A non-positive width falls back to the diameter, never below 1; contactDepth does the same
     * for depth.
     */
    private int contactWidth(SemanticActionEntity entity) {
        return entity.width > 0 ? entity.width : Math.max(1, entity.radius * 2);
    }

    private int contactDepth(SemanticActionEntity entity) {
        return entity.depth > 0 ? entity.depth : Math.max(1, entity.radius * 2);
    }

    /**
     * Using floor instead of a cast keeps negative coordinates right: -0.5 with cell size 16 maps
     * to tile -1, not 0.
     */
    private int tile(double coordinate, int cellSize) {
        return (int) Math.floor(coordinate / cellSize);
    }

    interface ContactConsumer {
        void accept(int row, int col);
    }
}
