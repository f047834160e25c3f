/*
 * Sends panel switches and input to the WorkspacePanelFeature registered for the current
 * GameState. The state lives outside this class: the currentState supplier is read on every call,
 * and openState only requests a change. open closes the outgoing feature, requests the new state,
 * then opens whatever feature the state actually became. Input methods return false when the
 * current state has no registered feature.
 */
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class BuildWorkspaceCoordinator {
    private final Map<GameState, WorkspacePanelFeature> features = new EnumMap<>(GameState.class);
    private final Supplier<GameState> currentState;
    private final Consumer<GameState> openState;

    BuildWorkspaceCoordinator(Supplier<GameState> currentState, Consumer<GameState> openState) {
        this.currentState = currentState;
        this.openState = openState;
    }

    void register(WorkspacePanelFeature feature) {
        // Each state keeps one feature, and registering another for the same state replaces the
        // earlier one.
        features.put(feature.state(), feature);
    }

    boolean open(GameState state) {
        // Returns false, with no close or open callbacks, for an unregistered target or the state
        // already shown.
        if (!features.containsKey(state) || state == currentState.get()) {
            return false;
        }
        WorkspacePanelFeature current = features.get(currentState.get());
        if (current != null) {
            current.onClose();
        }
        openState.accept(state);
        // Reads the state again because openState may ignore the request or land elsewhere. The
        // result reports whether the requested state was reached.
        WorkspacePanelFeature next = features.get(currentState.get());
        if (next != null) {
            next.onOpen();
        }
        return currentState.get() == state;
    }

    boolean pointerPressed(int x, int y, int source) {
        WorkspacePanelFeature feature = activeFeature();
        return feature != null && feature.pointerPressed(x, y, source);
    }

    boolean pointerDragged(int x, int y) {
        WorkspacePanelFeature feature = activeFeature();
        return feature != null && feature.pointerDragged(x, y);
    }

    boolean pointerReleased(int x, int y, int source) {
        WorkspacePanelFeature feature = activeFeature();
        return feature != null && feature.pointerReleased(x, y, source);
    }

    boolean mouseWheel(int x, int y, double wheelRotation) {
        WorkspacePanelFeature feature = activeFeature();
        return feature != null && feature.mouseWheel(x, y, wheelRotation);
    }

    boolean keyPressed(KeyEvent event) {
        WorkspacePanelFeature feature = activeFeature();
        // Panel-owned input has priority; cycling is only a fallback.
        if (feature != null && feature.keyPressed(event)) {
            return true;
        }
        // Ctrl+Tab moves forward and Ctrl+Shift+Tab moves backward through the renderer's tab
        // order, only while the current state is one of those tabs. The event counts as handled
        // even if open refuses.
        if (BuildWorkspaceRenderer.contains(currentState.get()) && event.getKeyCode() == KeyEvent.VK_TAB && event.isControlDown()) {
            int direction = event.isShiftDown() ? -1 : 1;
            open(BuildWorkspaceRenderer.adjacent(currentState.get(), direction));
            event.consume();
            return true;
        }
        return false;
    }

    boolean keyTyped(KeyEvent event) {
        WorkspacePanelFeature feature = activeFeature();
        return feature != null && feature.keyTyped(event);
    }

    private WorkspacePanelFeature activeFeature() {
        return features.get(currentState.get());
    }
}
