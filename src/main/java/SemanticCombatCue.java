/*
 * Combat cue constants, each bundling a label text key, a caption text key, an AWT color and an
 * indicator cooldown in game ticks. SemanticCombatFeedbackService resolves the keys through Text.t
 * and uses the cooldown to rate-limit the floating indicator for each cue.
 */
import java.awt.Color;

/** Event categories shared by sound, captions, and reduced public indicators. */
enum SemanticCombatCue {
    NEGATE("combat.cue.negate", "caption.combat.negate", new Color(247, 205, 92), 10),
    GLANCE("combat.cue.glance", "caption.combat.glance", new Color(251, 218, 112), 10),
    GUARD("combat.cue.guard", "caption.combat.guard", new Color(132, 231, 188), 12),
    SHIELD("combat.cue.shield", "caption.combat.shield", new Color(111, 224, 255), 10),
    MARK("combat.cue.mark", "caption.combat.mark", new Color(255, 142, 116), 10),
    SUNDER("combat.cue.sunder", "caption.combat.sunder", new Color(247, 205, 92), 8),
    VIRAL("combat.cue.viral", "caption.combat.viral", new Color(126, 232, 118), 10);

    final String labelKey;
    final String captionKey;
    final Color color;
    /**
     * The minimum tick gap between indicators of the same cue. With GUARD at 12, indicators show
     * at tick 100, are suppressed at 111, and show again at 112.
     */
    final long visualCooldownTicks;

    SemanticCombatCue(String labelKey, String captionKey, Color color, long visualCooldownTicks) {
        this.labelKey = labelKey;
        this.captionKey = captionKey;
        this.color = color;
        this.visualCooldownTicks = visualCooldownTicks;
    }
}
