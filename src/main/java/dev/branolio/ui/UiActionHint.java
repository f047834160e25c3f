/*
 * Immutable key-and-label pair that can only be built through the two factories, which differ only
 * in the primary flag.
 */
package dev.branolio.ui;

/** A keyboard-help entry: key plus label, optionally marked as primary. */
public final class UiActionHint {
    public final String key;
    public final String label;
    public final boolean primary;

    /**
     * Private, so instances come only from of and primary.
     */
    private UiActionHint(String key, String label, boolean primary) {
        this.key = key;
        this.label = label;
        this.primary = primary;
    }

    public static UiActionHint of(String key, String label) {
        return new UiActionHint(key, label, false);
    }

    public static UiActionHint primary(String key, String label) {
        return new UiActionHint(key, label, true);
    }
}
