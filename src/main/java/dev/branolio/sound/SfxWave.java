/*
 * Waveform kinds a sound effect can use, including silence.
 */
package dev.branolio.sound;

public enum SfxWave {
    SILENCE, SINE, SQUARE, TRIANGLE,
    RESONANT
}
