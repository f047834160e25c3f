import dev.branolio.input.GameInputProvider;
import dev.branolio.input.StandardGamepad;

import java.util.ArrayList;
import java.util.List;

/** Test double of a controller, loaded through ServiceLoader by every GameInputService of the tests; silent unless a test queues events. */
public final class TestGamepad implements GameInputProvider {
    /**
     * Static so that events a test queues reach whichever instance ServiceLoader created; queue
     * and poll both hold the class lock.
     */
    private static final List<ControlEvent> QUEUED = new ArrayList<>();

    static synchronized void queue(int code, boolean pressed) {
        // Only presses carry a menu navigation key; releases carry 0.
        QUEUED.add(new ControlEvent(code, null, pressed, pressed ? StandardGamepad.menuNavigationKey(code) : 0));
    }

    @Override
    public String name() {
        return "Test gamepad";
    }

    @Override
    public boolean connected() {
        return true;
    }

    @Override
    public List<ControlEvent> poll() {
        synchronized (TestGamepad.class) {
            // Copying and clearing under one lock delivers each event exactly once.
            List<ControlEvent> events = List.copyOf(QUEUED);
            QUEUED.clear();
            return events;
        }
    }
}
