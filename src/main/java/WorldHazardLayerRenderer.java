/*
 * Paints the world's hazard layer, either straight onto the given graphics or, under load, into an
 * offscreen layer that is drawn back at a reduced scale. The Source callback supplies the hazard
 * lists, budget tiers, viewport size and the actual drawing routines. This class only decides
 * where and at what quality to paint, then calls those routines in a fixed order and times each
 * one. At the critical budget tier, drawing also runs with antialiasing off and nearest-neighbor
 * interpolation.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

final class WorldHazardLayerRenderer {
    /**
     * Host-side view that the renderer queries on each draw for hazard data, budget tiers, drawing
     * routines and a timing sink.
     */
    interface Source {
        List<DamagePuddle> damagePuddles();

        List<CombatPulseEffect> combatPulseEffects();

        List<WakeBubble> wakeBubbles();

        VolatileLayer worldHazardLayer();

        int viewportWidth();

        int viewportHeight();

        int combatRenderBudgetTier();

        int heavyBudgetTier();

        int criticalBudgetTier();

        int volatileSkillBurstCanvasTimer();

        boolean isWorldVisible(double world_x, double world_y, double world_padding, double camera_x, double camera_y);

        void drawDamagePuddle(Graphics2D g, DamagePuddle puddle, double camera_x, double camera_y);

        void drawCombatPulseEffects(Graphics2D g, double camera_x, double camera_y);

        void drawWakeBubbles(Graphics2D g, double camera_x, double camera_y);

        void drawSemanticActionEntities(Graphics2D g, double camera_x, double camera_y);

        void drawUtilityEffects(Graphics2D g, double camera_x, double camera_y);

        void recordFlowPhase(String phase, long elapsed_nanos);
    }

    void draw(Graphics2D g, double camera_x, double camera_y, Source source) {
        // When compositing, drawContents is handed to drawScaled as a callback, so the hazards are
        // painted into the layer's graphics over the full viewport size and nothing is drawn on g
        // here.
        if (shouldComposite(source)) {
            source.worldHazardLayer().drawScaled(
                    g,
                    0,
                    0,
                    source.viewportWidth(),
                    source.viewportHeight(),
                    compositeScale(source),
                    layer -> drawContents(layer, camera_x, camera_y, source)
            );
            return;
        }

        drawContents(g, camera_x, camera_y, source);
    }

    private boolean shouldComposite(Source source) {
        // Example: 10 puddles, 6 pulses and 2 wake bubbles give a load of 18, which forces
        // compositing on its own even at a light budget tier.
        int hazard_load = source.damagePuddles().size()
                + source.combatPulseEffects().size()
                + source.wakeBubbles().size();
        return source.combatRenderBudgetTier() >= source.heavyBudgetTier()
                || source.volatileSkillBurstCanvasTimer() > 0
                || hazard_load >= 18
                || RenderCacheSettings.usesUpscaling();
    }

    private double compositeScale(Source source) {
        double scale = 1.0;
        // Critical is checked first, so it wins when both thresholds are met: critical gives 0.50,
        // heavy gives 0.67 and anything else gives 1.0, and the result then passes through
        // RenderCacheSettings.scaled.
        if (source.combatRenderBudgetTier() >= source.criticalBudgetTier()) {
            scale = 0.50;
        } else if (source.combatRenderBudgetTier() >= source.heavyBudgetTier()) {
            scale = 0.67;
        }
        return RenderCacheSettings.scaled(scale);
    }

    private void drawContents(Graphics2D g, double camera_x, double camera_y, Source source) {
        if (source.combatRenderBudgetTier() >= source.criticalBudgetTier()) {
            // The hints are set on a copy so the caller's graphics keep their own quality
            // settings, and the copy is disposed once the hazards are drawn.
            Graphics2D low_quality_layer = (Graphics2D) g.create();
            low_quality_layer.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF
            );
            low_quality_layer.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
            );
            drawContentsCore(low_quality_layer, camera_x, camera_y, source);
            low_quality_layer.dispose();
            return;
        }

        drawContentsCore(g, camera_x, camera_y, source);
    }

    private void drawContentsCore(Graphics2D g, double camera_x, double camera_y, Source source) {
        // Damage puddles
        long phase_started = System.nanoTime();
        // Drawing follows painter's order: puddles lie underneath, then pulses, wake bubbles,
        // semantic entities and utility effects on top.
        for (DamagePuddle dp : source.damagePuddles()) {
            // Puddles outside the view are skipped, with 18 units of padding beyond the puddle
            // radius.
            if (source.isWorldVisible(dp.x, dp.y, dp.radius + 18, camera_x, camera_y)) {
                source.drawDamagePuddle(g, dp, camera_x, camera_y);
            }
        }
        source.recordFlowPhase("paint.hazard.puddles", System.nanoTime() - phase_started);

        // Combat pulse burst effects
        phase_started = System.nanoTime();
        source.drawCombatPulseEffects(g, camera_x, camera_y);
        source.recordFlowPhase("paint.hazard.combatPulses", System.nanoTime() - phase_started);

        phase_started = System.nanoTime();
        source.drawWakeBubbles(g, camera_x, camera_y);
        source.recordFlowPhase("paint.hazard.wakeBubbles", System.nanoTime() - phase_started);

        phase_started = System.nanoTime();
        source.drawSemanticActionEntities(g, camera_x, camera_y);
        // Both semantic-entity phases are measured from the same start, so they report nearly the
        // same time under two labels.
        source.recordFlowPhase("paint.hazard.semanticEntities.draw", System.nanoTime() - phase_started);
        source.recordFlowPhase("paint.hazard.semanticEntities", System.nanoTime() - phase_started);
        // Utility channel visuals are drawn on the hazard layer.
        phase_started = System.nanoTime();
        source.drawUtilityEffects(g, camera_x, camera_y);
        source.recordFlowPhase("paint.hazard.utility", System.nanoTime() - phase_started);
    }
}
