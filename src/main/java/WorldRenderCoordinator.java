/*
 * Drives one frame of world rendering through a Context callback interface, drawing layers in a
 * fixed back-to-front order and timing each step. It first prepares visible queries. It then asks
 * the context for a combat render budget, clamps it with CombatRenderBudget, stores it, and sets
 * render pressure from whether the clamped budget counts as reduced, so every layer drawn
 * afterward sees the same budget. Each step's elapsed nanoseconds are reported under a fixed layer
 * name through recordRenderLayer; computing the budget is not timed. After the HUD layer, pressure
 * is switched back off while the budget value is left as set.
 */
import dev.branolio.render.CombatRenderBudget;

import java.awt.Graphics2D;

final class WorldRenderCoordinator {
    /**
     * Implemented by the owner of the world state. draw calls every method unconditionally, in the
     * fixed order shown in draw, not in the order declared here.
     */
    interface Context {
        void prepareVisibleQueries(double cameraX, double cameraY);
        void setCombatRenderPressure(boolean underPressure);
        void setCombatRenderBudget(int budget);
        /**
         * The value returned here is clamped by draw before it is stored or used.
         */
        int combatRenderBudget(double cameraX, double cameraY);
        void drawWorld(Graphics2D g2, double cameraX, double cameraY);
        void drawWorldHazardLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawWorldObjectLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawDropAndProjectileLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawWallOccluderLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawDropLabelLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawActorLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawFriendlySemanticLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawForegroundEffectLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawWorldLightingEnvironmentLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawWorldLightingReliefLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawTelegraphLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawBiomeWeather(Graphics2D g2, double cameraX, double cameraY);
        void drawVisibilityFog(Graphics2D g2, double cameraX, double cameraY);
        void drawWorldReadabilityLayer(Graphics2D g2, double cameraX, double cameraY);
        void drawGameOverlayLayer(Graphics2D g2, double cameraX, double cameraY);
        /**
         * Called 17 times per draw: once for the queries and once after each drawn layer.
         */
        void recordRenderLayer(String layerName, long elapsedNanos);
    }

    void draw(Graphics2D g2, double cameraX, double cameraY, Context context) {
        long startedNanos = System.nanoTime();
        // Queries run before the budget is computed and before any layer is drawn.
        context.prepareVisibleQueries(cameraX, cameraY);
        context.recordRenderLayer("queries", System.nanoTime() - startedNanos);

        int combatRenderBudget = context.combatRenderBudget(cameraX, cameraY);
        combatRenderBudget = CombatRenderBudget.clamp(combatRenderBudget);
        context.setCombatRenderBudget(combatRenderBudget);
        // Pressure is derived from the clamped budget, not from the raw value returned by the
        // context.
        context.setCombatRenderPressure(CombatRenderBudget.reduced(combatRenderBudget));

        // startedNanos is reset before each layer, so each recorded time covers only that layer.
        startedNanos = System.nanoTime();
        context.drawWorld(g2, cameraX, cameraY);
        context.recordRenderLayer("world", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawWorldHazardLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("hazards", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawWorldObjectLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("objects", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawDropAndProjectileLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("dropsProjectiles", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        // Walls come after drops and projectiles and before lighting and actors. Because later
        // draws paint over earlier ones, moving a layer changes what covers what.
        context.drawWallOccluderLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("walls", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        // Environment lighting is drawn before labels and actors, so it does not paint over them.
        // Relief lighting comes after actors.
        context.drawWorldLightingEnvironmentLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("lighting", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawDropLabelLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("labels", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawActorLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("actors", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawWorldLightingReliefLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("lightingRelief", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawFriendlySemanticLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("semanticForeground", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawForegroundEffectLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("foreground", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawTelegraphLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("telegraphs", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawBiomeWeather(g2, cameraX, cameraY);
        context.recordRenderLayer("weather", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        // Fog paints over weather and everything beneath it. Readability and the HUD come after
        // fog and stay on top.
        context.drawVisibilityFog(g2, cameraX, cameraY);
        context.recordRenderLayer("fog", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawWorldReadabilityLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("readability", System.nanoTime() - startedNanos);

        startedNanos = System.nanoTime();
        context.drawGameOverlayLayer(g2, cameraX, cameraY);
        context.recordRenderLayer("hud", System.nanoTime() - startedNanos);
        // Only pressure is cleared at the end of the frame; the stored budget keeps its last
        // value.
        context.setCombatRenderPressure(false);
    }
}
