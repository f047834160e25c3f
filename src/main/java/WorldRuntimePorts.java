/*
 * Adapts a Host to the render coordinator's Context by forwarding every call to the wrapped host
 * with the same arguments. Host declares no methods of its own, so any object implementing it also
 * satisfies Context. No method here keeps state or alters a value, and each return value comes
 * straight from the host.
 */
import java.awt.Graphics2D;

final class WorldRuntimePorts implements WorldRenderCoordinator.Context {
    interface Host extends WorldRenderCoordinator.Context {
    }

    /**
     * Set once by the constructor and never replaced; a null host makes every forwarded call throw
     * NullPointerException.
     */
    private final Host host;

    WorldRuntimePorts(Host host) {
        this.host = host;
    }

    /**
     * Only passes the camera position along; any query preparation happens in the host.
     */
    @Override
    public void prepareVisibleQueries(double cameraX, double cameraY) {
        host.prepareVisibleQueries(cameraX, cameraY);
    }

    /**
     * The pressure flag and item budget are stored, if at all, by the host; this adapter keeps no
     * copy.
     */
    @Override
    public void setCombatRenderPressure(boolean critical) {
        host.setCombatRenderPressure(critical);
    }

    @Override
    public void setCombatRenderBudget(int items) {
        host.setCombatRenderBudget(items);
    }

    /**
     * The budget for a camera position is whatever the host computes, returned unchanged.
     */
    @Override
    public int combatRenderBudget(double cameraX, double cameraY) {
        return host.combatRenderBudget(cameraX, cameraY);
    }

    /**
     * Each draw method hands the same Graphics2D and camera coordinates to its host counterpart;
     * which layers are drawn, and when, is left to the caller.
     */
    @Override
    public void drawWorld(Graphics2D g, double cameraX, double cameraY) {
        host.drawWorld(g, cameraX, cameraY);
    }

    @Override
    public void drawWorldHazardLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawWorldHazardLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawWorldObjectLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawWorldObjectLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawDropAndProjectileLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawDropAndProjectileLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawWallOccluderLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawWallOccluderLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawDropLabelLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawDropLabelLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawActorLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawActorLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawFriendlySemanticLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawFriendlySemanticLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawForegroundEffectLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawForegroundEffectLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawWorldLightingEnvironmentLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawWorldLightingEnvironmentLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawWorldLightingReliefLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawWorldLightingReliefLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawTelegraphLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawTelegraphLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawBiomeWeather(Graphics2D g, double cameraX, double cameraY) {
        host.drawBiomeWeather(g, cameraX, cameraY);
    }

    @Override
    public void drawVisibilityFog(Graphics2D g, double cameraX, double cameraY) {
        host.drawVisibilityFog(g, cameraX, cameraY);
    }

    @Override
    public void drawWorldReadabilityLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawWorldReadabilityLayer(g, cameraX, cameraY);
    }

    @Override
    public void drawGameOverlayLayer(Graphics2D g, double cameraX, double cameraY) {
        host.drawGameOverlayLayer(g, cameraX, cameraY);
    }

    /**
     * Passes the layer label and its elapsed-time value through for the host to record.
     */
    @Override
    public void recordRenderLayer(String layer, long dtNs) {
        host.recordRenderLayer(layer, dtNs);
    }
}
