/*
 * Adapts a mandatory draw callback and optional input handlers to the WorkspacePanelFeature
 * interface. Each interface method forwards directly to the handler currently stored for its
 * event. The on* setters replace that handler and return this, so features are configured by
 * chaining calls after construction. The game state is returned exactly as it was passed in.
 */
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Fluent workspace feature built from optional handlers; any interaction
 * without a registered handler reports that it was not handled.
 */
final class WorkspaceFeatureController implements WorkspacePanelFeature {
    private final GameState state;
    private final Consumer<Graphics2D> drawHandler;
    /**
     * Defaults report every unregistered event as unhandled, so callers never see a missing
     * handler.
     */
    private PointerHandler pointerPressedHandler = (x, y, button) -> false;
    private DragHandler pointerDraggedHandler = (x, y) -> false;
    private PointerHandler pointerReleasedHandler = (x, y, button) -> false;
    private WheelHandler wheelHandler = (x, y, rotation) -> false;
    private Predicate<KeyEvent> keyPressedHandler = event -> false;
    private Predicate<KeyEvent> keyTypedHandler = event -> false;

    WorkspaceFeatureController(GameState state, Consumer<Graphics2D> drawHandler) {
        this.state = state;
        this.drawHandler = drawHandler;
    }

    /**
     * Each setter overwrites the previous handler, keeping exactly one per event kind; registering
     * twice keeps only the later one.
     */
    WorkspaceFeatureController onPointerPressed(PointerHandler handler) {
        pointerPressedHandler = handler;
        return this;
    }

    WorkspaceFeatureController onPointerDragged(DragHandler handler) {
        pointerDraggedHandler = handler;
        return this;
    }

    WorkspaceFeatureController onPointerReleased(PointerHandler handler) {
        pointerReleasedHandler = handler;
        return this;
    }

    WorkspaceFeatureController onMouseWheel(WheelHandler handler) {
        wheelHandler = handler;
        return this;
    }

    WorkspaceFeatureController onKeyPressed(Predicate<KeyEvent> handler) {
        keyPressedHandler = handler;
        return this;
    }

    WorkspaceFeatureController onKeyTyped(Predicate<KeyEvent> handler) {
        keyTypedHandler = handler;
        return this;
    }

    @Override public GameState state() { return state; }
    /**
     * Drawing has no default and always uses the constructor's callback.
     */
    @Override public void draw(Graphics2D graphics) { drawHandler.accept(graphics); }
    @Override public boolean pointerPressed(int x, int y, int button) {
        return pointerPressedHandler.handle(x, y, button);
    }
    @Override public boolean pointerDragged(int x, int y) { return pointerDraggedHandler.handle(x, y); }
    @Override public boolean pointerReleased(int x, int y, int button) {
        return pointerReleasedHandler.handle(x, y, button);
    }
    @Override public boolean mouseWheel(int x, int y, double rotation) {
        return wheelHandler.handle(x, y, rotation);
    }
    @Override public boolean keyPressed(KeyEvent event) { return keyPressedHandler.test(event); }
    @Override public boolean keyTyped(KeyEvent event) { return keyTypedHandler.test(event); }

    /**
     * A handler returns true when it consumed the event, and that value is what the matching
     * interface method reports.
     */
    @FunctionalInterface interface PointerHandler { boolean handle(int x, int y, int button); }
    @FunctionalInterface interface DragHandler { boolean handle(int x, int y); }
    @FunctionalInterface interface WheelHandler { boolean handle(int x, int y, double rotation); }
}
