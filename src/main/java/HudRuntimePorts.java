/*
 * Adapts a Host to GameHudLayerRenderer.Source by forwarding every draw call and recordFlowPhase
 * unchanged to the host. Only the viewport size is remapped, to uiWidth and uiHeight, so the layer
 * renderer lays out against those dimensions rather than the host's own viewport size.
 */
import dev.branolio.ui.GameHudLayerRenderer;

import java.awt.Graphics2D;

final class HudRuntimePorts implements GameHudLayerRenderer.Source {
    /** The HUD is laid out in the interface's logical size (the window divided by the Interface Fit scale). */
    interface Host extends GameHudLayerRenderer.Source {
        int uiWidth();

        int uiHeight();
    }

    /**
     * Not null-checked; with a null host every method throws NullPointerException.
     */
    private final Host host;

    HudRuntimePorts(Host host) {
        this.host = host;
    }

    @Override
    public void drawCombatReadabilityOverlay(Graphics2D g) {
        host.drawCombatReadabilityOverlay(g);
    }

    @Override
    public int viewportWidth() {
        // Host also inherits viewportWidth from Source, but it is bypassed here for uiWidth;
        // viewportHeight does the same with uiHeight.
        return host.uiWidth();
    }

    @Override
    public int viewportHeight() {
        return host.uiHeight();
    }

    @Override
    public void drawHud(Graphics2D g) {
        host.drawHud(g);
    }

    @Override
    public void drawBossShapeBar(Graphics2D g) {
        host.drawBossShapeBar(g);
    }

    @Override
    public void drawMinibossShapeBar(Graphics2D g) {
        host.drawMinibossShapeBar(g);
    }

    @Override
    public void drawEliteShapeBar(Graphics2D g) {
        host.drawEliteShapeBar(g);
    }

    @Override
    public void drawSkillBar(Graphics2D g) {
        host.drawSkillBar(g);
    }

    @Override
    public void drawMinimap(Graphics2D g) {
        host.drawMinimap(g);
    }

    @Override
    public void drawPortalTimerHud(Graphics2D g) {
        host.drawPortalTimerHud(g);
    }

    @Override
    public void drawPortalSummaryOverlay(Graphics2D g) {
        host.drawPortalSummaryOverlay(g);
    }

    @Override
    public void recordFlowPhase(String key, long startedNanos) {
        host.recordFlowPhase(key, startedNanos);
    }
}
