/*
 * Holds a track's title, mode, tempo, transpose, sequence text and current section name. The
 * constructor stores each argument as given, without checks.
 */
package dev.branolio.sound;

public class MusicInfo {
    public final String title;
    public final String mode;
    public final int bpm;
    public final int transpose;
    public final String sequence;
    public final String currentSection;

    public MusicInfo(String title, String mode, int bpm, int transpose, String sequence, String currentSection) {
        this.title = title;
        this.mode = mode;
        this.bpm = bpm;
        this.transpose = transpose;
        this.sequence = sequence;
        this.currentSection = currentSection;
    }
}
