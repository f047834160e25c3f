package dev.branolio.ui;

/** Visual states a UI control can be drawn in. */
public enum UiControlState {
    /**
     * The order of constants is their ordinal.
     */
    STATIC,
    DISABLED,
    IDLE,
    HOVERED,
    FOCUSED,
    PRESSED,
    SELECTED,
    ACTIVE,
    AVAILABLE,
    NEW,
    PRIMARY,
    DANGER
}
