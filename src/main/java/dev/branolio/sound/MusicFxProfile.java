/*
 * Immutable set of music effect switches with their levels. The full constructor clamps each level
 * to a fixed range, and the five-flag constructor derives default levels from the flags. NONE has
 * every switch off.
 */
package dev.branolio.sound;

public class MusicFxProfile {
    public static final MusicFxProfile NONE = new MusicFxProfile(false, false, false, false, false,
            0.0, 0.0, 1.0, 0.33);
    public final boolean reverb;
    public final boolean distortion;
    public final boolean echo;
    public final boolean fadeIn;
    public final boolean fadeOut;
    public final double reverbMix;
    public final double echoMix;
    public final double drive;
    public final double fadePortion;

    public MusicFxProfile(boolean reverb, boolean distortion, boolean echo, boolean fadeIn, boolean fadeOut) {
        // Example: reverb and distortion on, echo off gives reverbMix 0.38, echoMix 0.0, drive
        // 2.35 and fadePortion 0.33.
        this(reverb, distortion, echo, fadeIn, fadeOut, reverb ? 0.38 : 0.0, echo ? 0.34 : 0.0,
                distortion ? 2.35 : 1.0, 0.33);
    }
    public MusicFxProfile(boolean reverb, boolean distortion, boolean echo, boolean fadeIn, boolean fadeOut,
                          double reverbMix, double echoMix, double drive, double fadePortion) {
        this.reverb = reverb;
        this.distortion = distortion;
        this.echo = echo;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.reverbMix = clamp(reverbMix, 0.0, 1.0);
        this.echoMix = clamp(echoMix, 0.0, 1.0);
        // Drive never goes below 1.0, which is also the value used when distortion is off.
        this.drive = clamp(drive, 1.0, 6.0);
        // The fade portion is at least 0.05, so an enabled fade never collapses to zero length.
        this.fadePortion = clamp(fadePortion, 0.05, 1.0);
    }
    public boolean isEmpty() {
        return !reverb && !distortion && !echo && !fadeIn && !fadeOut;
    }
    /**
     * True when reverb or echo is on, ignoring their mix levels.
     */
    public boolean hasDelayTail() { return reverb || echo; }
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
