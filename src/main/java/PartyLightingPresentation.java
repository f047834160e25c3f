/*
 * Turns runtime player state into world light emitters and shadow casters, dropping defeated
 * players from both lists. The local player takes the caller's colour, status light and render
 * pose, while other players are derived from their id, position and facing. Both results keep the
 * input order.
 */
import dev.branolio.simulation.PlayerId;

import java.awt.Color;
import java.util.List;

/**
 * Every living member becomes a normal emitter/caster; defeated players leave the scene immediately.
 */
final class PartyLightingPresentation {
    private PartyLightingPresentation() {}

    /**
     * Remote colours come from the id alone: hue is (id × 0.19) mod 1, so id 3 gives 0.57;
     * saturation is 0.58 and brightness 0.92. Only the local player can carry a status light.
     */
    static List<WorldLightingCollector.PlayerEmission> lights(
        List<PlayerRuntimeState> players,
        PlayerId localPlayer,
        java.awt.Color localColor,
        StatusLightEmissionService.State localStatusLight
    ) {
        return players.stream()
            .filter(player -> !player.defeated)
            .map(player -> new WorldLightingCollector.PlayerEmission(
                player.id.value(),
                player.x,
                player.y,
                player.id.equals(localPlayer)
                    ? localColor
                    : Color.getHSBColor((float) ((player.id.value() * 0.19) % 1.0), 0.58f, 0.92f),
                player.id.equals(localPlayer) ? localStatusLight : StatusLightEmissionService.State.NONE))
            .toList();
    }

    /**
     * The local caster uses the pose centre plus the draw offset, the pose angle and the
     * deformation scales. Others use raw x and y, the angle atan2(facingY, facingX) and unit
     * scales. Every caster shares localRenderRadius.
     */
    static List<WorldShadowCollector.PlayerCaster> casters(
        List<PlayerRuntimeState> players,
        PlayerId localPlayer,
        PlayerRenderPose localPose,
        double localDrawX,
        double localDrawY,
        double localRenderRadius
    ) {
        return players.stream()
            .filter(player -> !player.defeated)
            .map(player -> player.id.equals(localPlayer)
                ? new WorldShadowCollector.PlayerCaster(
                    player.id.value(),
                    localPose.centerX() + localDrawX,
                    localPose.centerY() + localDrawY,
                    localRenderRadius,
                    player.shape,
                    localPose.angle(),
                    localPose.deformation().scaleAlong(),
                    localPose.deformation().scaleAcross())
                : new WorldShadowCollector.PlayerCaster(
                    player.id.value(),
                    player.x,
                    player.y,
                    localRenderRadius,
                    player.shape,
                    Math.atan2(player.facingY, player.facingX),
                    1.0,
                    1.0))
            .toList();
    }
}
