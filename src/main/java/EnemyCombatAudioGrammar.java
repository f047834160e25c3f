/*
 * Turns each combat audio event into a fixed cue id, mixing bus and priority, so callers pick
 * sounds by event rather than by cue.
 */
import dev.branolio.sound.SfxBus;
import dev.branolio.sound.SfxCueId;
import dev.branolio.sound.SfxCuePriority;

final class EnemyCombatAudioGrammar {
    enum Event {WINDUP, NEAR_MISS, PLAYER_HIT, GEOMETRY_BLOCK, WALL_HIT, DEFLECT}

    record Cue(SfxCueId id, SfxBus bus, SfxCuePriority priority) {}

    /**
     * The switch has no default, so adding an Event constant without a matching case fails to
     * compile; a fresh Cue is built on every call.
     */
    Cue cue(Event event) {
        return switch (event) {
            case WINDUP -> new Cue(SfxCueId.ENEMY_WINDUP, SfxBus.ENEMY_WARNING, SfxCuePriority.ENEMY_ATTACK);
            case NEAR_MISS -> new Cue(SfxCueId.PROJECTILE_NEAR_MISS, SfxBus.PLAYER_FEEDBACK, SfxCuePriority.IMPORTANT);
            case PLAYER_HIT -> new Cue(SfxCueId.PROJECTILE_PLAYER_HIT, SfxBus.PLAYER_FEEDBACK, SfxCuePriority.IMPORTANT);
            case GEOMETRY_BLOCK -> new Cue(SfxCueId.PROJECTILE_GEOMETRY_BLOCK, SfxBus.COMBAT, SfxCuePriority.IMPORTANT);
            case WALL_HIT -> new Cue(SfxCueId.PROJECTILE_WALL_HIT, SfxBus.COMBAT, SfxCuePriority.NORMAL);
            case DEFLECT -> new Cue(SfxCueId.PROJECTILE_DEFLECT, SfxBus.PLAYER_FEEDBACK, SfxCuePriority.IMPORTANT);
        };
    }
}
