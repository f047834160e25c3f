/*
 * Remembers, for each status effect, the last source text reported for it and the frame it was
 * recorded on, then tells which source explains a threat kind. record overwrites the entry for its
 * effect. sourceFor maps a threat kind to one effect and returns that effect's source only while
 * it is at most 240 frames old; otherwise it returns an empty string.
 */
import java.util.EnumMap;
import java.util.Map;

/**
 * Human-facing causal memory for contextual combat micro-indicators. It keeps
 * the most recent readable source for each status effect.
 */
final class CombatCausalityTracker {
    private static final long RETAIN_FRAMES = 240L;

    private record Cause(String source, long recordedAt) {
    }

    private final Map<PlayerStatusEffectService.Effect, Cause> statusCauses =
            new EnumMap<>(PlayerStatusEffectService.Effect.class);

    void record(PlayerStatusEffectService.Effect effect, String source, long recordedAt) {
        if (effect == null) {
            return;
        }
        // Null or blank sources fall back to the localized unknown-source text, so a stored cause
        // is never blank.
        String normalized = source == null || source.isBlank()
                ? Text.t("hud.threat.unknownSource")
                : source.trim();
        statusCauses.put(effect, new Cause(normalized, recordedAt));
    }

    String sourceFor(CombatThreatSnapshot.Kind kind, long now) {
        PlayerStatusEffectService.Effect effect = switch (kind) {
            case DAMAGE_OVER_TIME -> PlayerStatusEffectService.Effect.VIRAL;
            case ACTION_LOCKED -> PlayerStatusEffectService.Effect.STUN;
            case MOVEMENT_IMPAIRED -> PlayerStatusEffectService.Effect.SLOW;
            case RECOVERY_BLOCKED -> PlayerStatusEffectService.Effect.HEALING_SUPPRESSION;
            case VULNERABLE -> latestVulnerabilityEffect();
            default -> null;
        };
        Cause cause = effect == null ? null : statusCauses.get(effect);
        // Example: a cause recorded at frame 100 is still returned at frame 340 but not at 341;
        // kinds with no mapped effect, or no record, give an empty string.
        return cause != null && now - cause.recordedAt() <= RETAIN_FRAMES
                ? cause.source()
                : "";
    }

    private PlayerStatusEffectService.Effect latestVulnerabilityEffect() {
        Cause sunder = statusCauses.get(PlayerStatusEffectService.Effect.SUNDER);
        Cause mark = statusCauses.get(PlayerStatusEffectService.Effect.MARK);
        if (sunder == null) {
            return mark == null ? null : PlayerStatusEffectService.Effect.MARK;
        }
        // When both are present, the more recent record wins, and a tie goes to SUNDER.
        return mark == null || sunder.recordedAt() >= mark.recordedAt()
                ? PlayerStatusEffectService.Effect.SUNDER
                : PlayerStatusEffectService.Effect.MARK;
    }
}
