/*
 * Paints the HUD through a LayerRasterComposer at viewport size, with a nested composer for the
 * combat readability overlay, and reports timings for each phase back through the Source. The
 * Source supplies the viewport size and the drawing callbacks, while this class fixes their order.
 * Later calls paint over earlier ones: readability overlay, core HUD, the three shape bars, skill
 * bar, minimap (only when the snapshot allows it), portal timer, then portal summary. Both
 * composers belong to the instance and are reused on every draw call.
 */
package dev.branolio.ui;

import dev.branolio.render.LayerRasterComposer;

import java.awt.Graphics2D;

/** Composes the HUD layer and records timings for each drawing phase. */
public final class GameHudLayerRenderer {
    public interface Source {
        int viewportWidth();
        int viewportHeight();
        void drawCombatReadabilityOverlay(Graphics2D graphics);
        void drawHud(Graphics2D graphics);
        void drawBossShapeBar(Graphics2D graphics);
        void drawMinibossShapeBar(Graphics2D graphics);
        void drawEliteShapeBar(Graphics2D graphics);
        void drawSkillBar(Graphics2D graphics);
        void drawMinimap(Graphics2D graphics);
        void drawPortalTimerHud(Graphics2D graphics);
        void drawPortalSummaryOverlay(Graphics2D graphics);
        void recordFlowPhase(String name, long nanos);
    }

    public record Snapshot(boolean minimapVisible) {}

    private final LayerRasterComposer composition = new LayerRasterComposer();
    private final LayerRasterComposer readability = new LayerRasterComposer(true);

    public void draw(Graphics2D graphics, Source source, Snapshot snapshot) {
        long compositionStarted = System.nanoTime();
        // All HUD drawing happens inside this callback on the graphics the composer passes in, not
        // on the outer graphics.
        composition.draw(graphics, source.viewportWidth(), source.viewportHeight(),
            child -> drawContents(child, source, snapshot));
        source.recordFlowPhase("paint.hud.composition", System.nanoTime() - compositionStarted);
        // Read right after draw returns, so these are reported next to the total measured for the
        // same call.
        source.recordFlowPhase("paint.hud.construct", composition.constructionNanos());
        source.recordFlowPhase("paint.hud.compose", composition.compositionNanos());
    }

    private void drawContents(Graphics2D graphics, Source source, Snapshot snapshot) {
        long layerStarted = System.nanoTime();
        long phaseStarted = layerStarted;
        readability.draw(graphics, source.viewportWidth(), source.viewportHeight(),
            source::drawCombatReadabilityOverlay);
        source.recordFlowPhase("paint.hud.readability.construct", readability.constructionNanos());
        source.recordFlowPhase("paint.hud.readability.compose", readability.compositionNanos());
        // This total covers the nested composer's whole draw call, including its construct and
        // compose work.
        source.recordFlowPhase("paint.hud.readability", System.nanoTime() - phaseStarted);
        phaseStarted = System.nanoTime();
        source.drawHud(graphics);
        source.recordFlowPhase("paint.hud.core", System.nanoTime() - phaseStarted);
        phaseStarted = System.nanoTime();
        source.drawBossShapeBar(graphics);
        source.drawMinibossShapeBar(graphics);
        source.drawEliteShapeBar(graphics);
        source.recordFlowPhase("paint.hud.bossBars", System.nanoTime() - phaseStarted);
        phaseStarted = System.nanoTime();
        source.drawSkillBar(graphics);
        source.recordFlowPhase("paint.hud.skillBar", System.nanoTime() - phaseStarted);
        phaseStarted = System.nanoTime();
        // Marks the start before the minimap so that paint.hud.mapAndTimer spans both the minimap
        // and the portal timer, plus the recording call between them.
        long mapAndTimerStarted = phaseStarted;
        if (snapshot.minimapVisible()) source.drawMinimap(graphics);
        // Recorded even when the minimap is hidden, in which case it measures almost nothing.
        source.recordFlowPhase("paint.hud.minimap", System.nanoTime() - phaseStarted);
        phaseStarted = System.nanoTime();
        source.drawPortalTimerHud(graphics);
        source.recordFlowPhase("paint.hud.portalTimer", System.nanoTime() - phaseStarted);
        source.recordFlowPhase("paint.hud.mapAndTimer",
            System.nanoTime() - mapAndTimerStarted);
        phaseStarted = System.nanoTime();
        source.drawPortalSummaryOverlay(graphics);
        source.recordFlowPhase("paint.hud.portalSummary", System.nanoTime() - phaseStarted);
        // Measured from the very first phase, so it includes every recordFlowPhase call made in
        // between.
        source.recordFlowPhase("paint.hud.layer", System.nanoTime() - layerStarted);
    }
}
