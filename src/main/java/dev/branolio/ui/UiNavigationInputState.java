package dev.branolio.ui;

/**
 * Remembers whether pointer or directional input was used last; the most recent source owns the focus cue.
 */
public final class UiNavigationInputState {
    public enum Source {
        POINTER,
        DIRECTIONAL
    }

    /**
     * Starts with the pointer owning focus until directional input arrives.
     */
    private Source source = Source.POINTER;

    public void notePointerMovement() {
        source = Source.POINTER;
    }

    public void noteDirectionalInput() {
        source = Source.DIRECTIONAL;
    }

    /**
     * True until the next directional input and again after any pointer movement, whichever came
     * last.
     */
    public boolean pointerOwnsFocus() {
        return source == Source.POINTER;
    }
}
