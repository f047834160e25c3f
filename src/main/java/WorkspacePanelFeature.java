import java.awt.Graphics2D;
import java.awt.event.KeyEvent;

/**
 * A modal workspace panel: the state it renders and the input it handles
 * while that state is active.
 */
interface WorkspacePanelFeature {
    GameState state();

    void draw(Graphics2D g);

    default void onOpen() {
    }

    default void onClose() {
    }

    default boolean pointerPressed(int screenX, int screenY, int button) {
        return false;
    }

    default boolean pointerDragged(int screenX, int screenY) {
        return false;
    }

    default boolean pointerReleased(int screenX, int screenY, int button) {
        return false;
    }

    default boolean mouseWheel(int screenX, int screenY, double notches) {
        return false;
    }

    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean keyTyped(KeyEvent event) {
        return false;
    }
}
