/**
 * Keeps at most one navigation context live for DEFAULT_DURATION_FRAMES ticks (42 * 10 = 420)
 * after begin. Each tick counts down once and drops the context at zero. activeFor returns it only
 * when the destination is the same reference, and clear ends it early. The record constructor
 * replaces a null focus with none() and a null label with an empty string.
 */
final class UiNavigationContextService {
    static final int DEFAULT_DURATION_FRAMES = 42 * 10;

    record Context(GameState source, GameState destination, UiSemanticFocusService.Focus focus, String label) {
        Context {
            UiSemanticFocusService.Focus resolvedFocus = focus == null ? UiSemanticFocusService.none() : focus;
            String resolvedLabel = label == null ? "" : label;
            focus = resolvedFocus;
            label = resolvedLabel;
        }
    }

    private Context active;
    private int remainingFrames;

    void begin(Context context) {
        // The focus can't be null here because the record constructor has filled it in; a rejected
        // context leaves any running one untouched.
        if (context == null || context.destination() == null || !context.focus().active()) {
            return;
        }
        this.active = context;
        this.remainingFrames = DEFAULT_DURATION_FRAMES;
    }

    void tick() {
        if (remainingFrames <= 0) {
            return;
        }
        remainingFrames--;
        if (remainingFrames == 0) {
            active = null;
        }
    }

    Context activeFor(GameState destination) {
        if (remainingFrames <= 0 || active == null || active.destination() != destination) {
            return null;
        }
        return active;
    }

    void clear() {
        active = null;
        remainingFrames = 0;
    }
}
