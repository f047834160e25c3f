/*
 * Immutable per-frame bundle of camera position with atmosphere, lighting and HUD snapshots.
 */
import dev.branolio.ui.GameHudLayerRenderer;

record GameRenderFrameSnapshot(double cameraX, double cameraY, WorldAtmosphereRenderer.Snapshot atmosphere,
		WorldLightingRenderer.Snapshot lighting, GameHudLayerRenderer.Snapshot hud) {
}
