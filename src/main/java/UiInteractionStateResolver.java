/*
 * The first matching fact wins, in this fixed order: disabled, pressed, hovered, focused,
 * selected, newly available, available, danger, primary, and otherwise idle.
 */
import dev.branolio.ui.UiControlState;

/**
 * Maps independent interaction facts into one visual {@link UiControlState}.
 */
final class UiInteractionStateResolver {
    record State(
            boolean enabled,
            boolean selected,
            boolean hovered,
            boolean focused,
            boolean pressed,
            boolean available,
            boolean newlyAvailable,
            boolean primary,
            boolean danger
    ) {
    }

    private UiInteractionStateResolver() {
    }

    static UiControlState resolve(State state) {
        // A null state becomes all-false, which resolves to DISABLED because enabled is false.
        State safe = state == null ? new State(false, false, false, false, false, false, false, false, false) : state;
        if (!safe.enabled()) return UiControlState.DISABLED;
        if (safe.pressed()) return UiControlState.PRESSED;
        if (safe.hovered()) return UiControlState.HOVERED;
        if (safe.focused()) return UiControlState.FOCUSED;
        if (safe.selected()) return UiControlState.SELECTED;
        if (safe.newlyAvailable()) return UiControlState.NEW;
        if (safe.available()) return UiControlState.AVAILABLE;
        if (safe.danger()) return UiControlState.DANGER;
        if (safe.primary()) return UiControlState.PRIMARY;
        return UiControlState.IDLE;
    }
}
