/*
 * Negative start measures become zero, and a null or blank label becomes "Section"; other labels
 * are stored trimmed.
 */
package dev.branolio.sound;

/** Named section marker starting at a measure. */
public class MusicSectionLabel {
    public final int startMeasure;
    public final String label;
    public MusicSectionLabel(int startMeasure, String label) {
        this.startMeasure = Math.max(0, startMeasure);
        this.label = label == null || label.trim().isEmpty() ? "Section" : label.trim();
    }
}
