/*
 * An immutable value for one HUD effect icon, with fallbacks: a null id or label becomes an empty
 * string, a null fill becomes white and a null world effect becomes NONE. A blank sourceId falls
 * back to id, and intensity is clamped to 0..1 (1.5 becomes 1). The shorter constructors chain
 * inward: the id doubles as sourceId, and the effect is AURA at full intensity only when both
 * frame counts are positive.
 */
import java.awt.Color;

final class HudBuffIcon {
    enum WorldEffect {
        NONE,
        AURA,
        SHIELD,
        CHROMATIC_BURST
    }

    final String id;
    final String sourceId;
    final String label;
    final Color fill;
    final int remainingFrames;
    final int maxFrames;
    final WorldEffect worldEffect;
    final double worldIntensity;

    HudBuffIcon(String id, String label, Color fill, int remainingFrames, int maxFrames) {
        this(id, id, label, fill, remainingFrames, maxFrames);
    }

    HudBuffIcon(String id, String sourceId, String label, Color fill, int remainingFrames, int maxFrames) {
        this(id, sourceId, label, fill, remainingFrames, maxFrames,
            remainingFrames > 0 && maxFrames > 0 ? WorldEffect.AURA : WorldEffect.NONE, 1.0);
    }

    HudBuffIcon(String id, String sourceId, String label, Color fill, int remainingFrames, int maxFrames,
                WorldEffect worldEffect, double worldIntensity) {
        this.id = id == null ? "" : id;
        this.sourceId = sourceId == null || sourceId.isBlank() ? this.id : sourceId;
        this.label = label == null ? "" : label;
        this.fill = fill == null ? Color.WHITE : fill;
        this.remainingFrames = remainingFrames;
        this.maxFrames = maxFrames;
        this.worldEffect = worldEffect == null ? WorldEffect.NONE : worldEffect;
        this.worldIntensity = Math.max(0, Math.min(1, worldIntensity));
    }
}
