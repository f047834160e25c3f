/*
 * Maps each game state to at most one drawing callback, so an overlay can be painted by looking up
 * the current state.
 */
import java.awt.Graphics2D;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

class OverlayPanelRouter {
    private final Map<GameState, Consumer<Graphics2D>> drawHandlers = new EnumMap<>(GameState.class);

    void register(GameState state, Consumer<Graphics2D> handler) {
        // A later registration for the same state replaces the earlier one.
        drawHandlers.put(state, handler);
    }

    void register(WorkspacePanelFeature feature) {
        drawHandlers.put(feature.state(), feature::draw);
    }

    boolean draw(GameState state, Graphics2D g) {
        Consumer<Graphics2D> handler = drawHandlers.get(state);
        if (handler == null) {
            return false;
        }
        handler.accept(g);
        return true;
    }

    boolean hasPanel(GameState state) {
        return drawHandlers.containsKey(state);
    }
}
