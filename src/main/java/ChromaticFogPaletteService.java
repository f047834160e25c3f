/*
 * Turns the reserves of Chromatic Nodes into a single fog colour for explored map areas and caches
 * the result. update hashes node ids, channels and reserve buckets together with the accessibility
 * settings version, and it rebuilds and bumps revision only when that hash changes. Callers can
 * therefore compare revisions to know when to repaint. build darkens a neutral slate toward a
 * depleted shade as reserves fall, and tints it toward the reserve-weighted average of the node
 * colours.
 */
import java.awt.Color;
import java.util.List;

/**
 * Converts Chromatic Node reserves into an explored-map fog colour.
 */
final class ChromaticFogPaletteService {
    record Snapshot(Color exploredFog, int revision, int preservationPercent) {}

    static final Color NEUTRAL_EXPLORED_FOG = new Color(45, 50, 58, 194);
    private static final int RESERVE_BUCKETS = 20;
    private static final Color DEPLETED_FOG = new Color(27, 31, 38);
    private static final Color PRESERVED_FOG = new Color(45, 50, 58);

    /**
     * The Long.MIN_VALUE starting signature makes the first update rebuild unless the computed
     * hash happens to equal it.
     */
    private long signature = Long.MIN_VALUE;
    private int revision;
    private Snapshot snapshot = new Snapshot(NEUTRAL_EXPLORED_FOG, 0, 100);

    Snapshot update(List<ChromaticNode> nodes) {
        long nextSignature = signature(nodes);
        if (nextSignature == signature) return snapshot;
        signature = nextSignature;
        revision++;
        snapshot = build(nodes, revision);
        return snapshot;
    }

    Snapshot snapshot() {
        return snapshot;
    }

    /**
     * revision still increments on reset, so observers see a change even though the colour returns
     * to neutral.
     */
    void reset() {
        signature = Long.MIN_VALUE;
        revision++;
        snapshot = new Snapshot(NEUTRAL_EXPLORED_FOG, revision, 100);
    }

    private Snapshot build(List<ChromaticNode> nodes, int revision) {
        if (nodes == null || nodes.isEmpty()) {
            return new Snapshot(NEUTRAL_EXPLORED_FOG, revision, 100);
        }
        int count = 0;
        int buckets = 0;
        double red = 0.0;
        double green = 0.0;
        double blue = 0.0;
        for (ChromaticNode node : nodes) {
            if (node == null) continue;
            int bucket = reserveBucket(node.storedColor);
            count++;
            buckets += bucket;
            Color color = node.color();
            red += color.getRed() * bucket;
            green += color.getGreen() * bucket;
            blue += color.getBlue() * bucket;
        }
        if (count == 0) return new Snapshot(NEUTRAL_EXPLORED_FOG, revision, 100);
        // preserved is the mean reserve fraction. Two nodes at buckets 20 and 10 give 30 / 40 =
        // 0.75, so the base lies 75% of the way from the depleted to the preserved shade.
        double preserved = (double)buckets / (count * RESERVE_BUCKETS);
        Color base = mix(DEPLETED_FOG, PRESERVED_FOG, preserved);
        // Each node colour is weighted by its bucket, so fully drained nodes add no tint. When all
        // are drained, the tint equals the base.
        Color reserveTint = buckets == 0
                ? base
                : new Color(clamp((int)Math.round(red / buckets)),
                        clamp((int)Math.round(green / buckets)),
                        clamp((int)Math.round(blue / buckets)));
        // The tint strength grows from 7% with all reserves empty to 24% with all full.
        Color fog = mix(base, reserveTint, 0.07 + preserved * 0.17);
        fog = AccessibilitySettings.accessibleColor(fog);
        // Alpha is forced back to 194, matching NEUTRAL_EXPLORED_FOG, whatever accessibleColor
        // returns.
        fog = new Color(fog.getRed(), fog.getGreen(), fog.getBlue(), 194);
        return new Snapshot(fog, revision, (int)Math.round(preserved * 100.0));
    }

    private long signature(List<ChromaticNode> nodes) {
        long value = 0x9E3779B97F4A7C15L ^ AccessibilitySettings.version();
        if (nodes == null || nodes.isEmpty()) return value;
        for (ChromaticNode node : nodes) {
            if (node == null) continue;
            // The fold depends on order, so reordering the list changes the signature. Only a
            // change of reserve bucket alters it, so small drifts in storedColor within one bucket
            // do not trigger a rebuild.
            value ^= (((long)node.id << 12) ^ ((long)node.channel.ordinal() << 8)
                    ^ reserveBucket(node.storedColor))
                    + 0x9E3779B97F4A7C15L + (value << 6) + (value >>> 2);
        }
        return value;
    }

    /**
     * There are 20 buckets of 0.05 each, so a reserve of 0.28 rounds to bucket 6.
     */
    private int reserveBucket(double storedColor) {
        double clamped = Math.max(0.0, Math.min(1.0, storedColor));
        return Math.max(0, Math.min(RESERVE_BUCKETS, (int)Math.round(clamped * RESERVE_BUCKETS)));
    }

    private Color mix(Color base, Color overlay, double amount) {
        double t = Math.max(0.0, Math.min(1.0, amount));
        return new Color(clamp((int)Math.round(base.getRed() + (overlay.getRed() - base.getRed()) * t)),
                clamp((int)Math.round(base.getGreen() + (overlay.getGreen() - base.getGreen()) * t)),
                clamp((int)Math.round(base.getBlue() + (overlay.getBlue() - base.getBlue()) * t)));
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
