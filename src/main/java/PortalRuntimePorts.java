/**
 * Adapts a Host to PortalTransitionController.Source by forwarding each overridden method to the
 * same method on the host, passing arguments and return values through unchanged.
 */
final class PortalRuntimePorts implements PortalTransitionController.Source {
    private final Host host;

    PortalRuntimePorts(Host host) { this.host = host; }

    @Override public GameState state() { return host.state(); }
    @Override public void setState(GameState value) { host.setState(value); }
    @Override public void clearPressedKeys() { host.clearPressedKeys(); }
    @Override public void generatePortalTransitionDestination() {
        host.generatePortalTransitionDestination();
    }
    @Override public void preparePortalDestination(WorldPortal portal) {
        host.preparePortalDestination(portal);
    }
    @Override public PortalRunRecord portalRunRecordForTransition() {
        return host.portalRunRecordForTransition();
    }
    @Override public void playMapTransitionSound() { host.playMapTransitionSound(); }
    @Override public void playTransitionReadySound() { host.playTransitionReadySound(); }
    @Override public void presentTransitionFrame() { host.presentTransitionFrame(); }
    @Override public void recordFlowPhase(String phase, long startedAt) {
        host.recordFlowPhase(phase, startedAt);
    }

    /**
     * Declares nothing beyond Source, so a host must supply every method this class forwards.
     */
    interface Host extends PortalTransitionController.Source { }
}
