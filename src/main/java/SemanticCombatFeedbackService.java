import java.awt.Color;
import java.util.EnumMap;

/**
 * Centralizes combat sound, captions, and reduced public indicators. Gameplay
 * code reports fixed-enum outcomes; sound and caption always run while public
 * floating indicators are separately rate-limited per cue.
 */
final class SemanticCombatFeedbackService {
    interface Output {
        void playSound(SemanticCombatCue cue, long gameTick);

        void showIndicator(String label, Color color);

        void showCaption(String sourceId, String text, long gameTick);
    }

    private final Output output;
    private final EnumMap<SemanticCombatCue, Long> lastVisualTicks = new EnumMap<>(SemanticCombatCue.class);

    SemanticCombatFeedbackService(Output output) {
        this.output = output;
    }

    void emit(SemanticCombatCue cue, long gameTick) {
        if (cue == null) {
            return;
        }
        output.playSound(cue, gameTick);
        output.showCaption("combat." + cue.name().toLowerCase(), Text.t(cue.captionKey), gameTick);
        // The default of half of Long.MIN_VALUE makes the first emit pass the cooldown check
        // without the subtraction overflowing.
        long last = lastVisualTicks.getOrDefault(cue, Long.MIN_VALUE / 2);
        if (gameTick - last < cue.visualCooldownTicks) {
            return;
        }
        lastVisualTicks.put(cue, gameTick);
        output.showIndicator(Text.t(cue.labelKey), cue.color);
    }
}
