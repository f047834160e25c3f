package dev.branolio.render;

/** Small state machine deciding when display-compatible volatile presentation
 * may be used.  It contains no AWT dependency and can be tested cheaply. */
public final class DisplayPresentationPolicy {
    public static final long SLOW_BLIT_NANOS = 24_000_000L;
    public static final int SLOW_BLITS_BEFORE_FALLBACK = 3;

    private boolean volatilePresentationAllowed = true;
    private boolean rejectedUnacceleratedSurface;
    private boolean slowBlitFallback;
    private int consecutiveSlowVolatileBlits;

    /**
     * A display change clears every fallback so the new display is judged afresh.
     */
    public void displayChanged() {
        volatilePresentationAllowed = true;
        rejectedUnacceleratedSurface = false;
        slowBlitFallback = false;
        consecutiveSlowVolatileBlits = 0;
    }
    public boolean volatilePresentationAllowed() { return volatilePresentationAllowed; }

    public void rejectUnacceleratedSurface() {
        rejectedUnacceleratedSurface = true;
        volatilePresentationAllowed = false;
        consecutiveSlowVolatileBlits = 0;
    }

    /** Returns true only when this measurement disables volatile presentation
     * for the active display setting.  Ordinary buffered presentation is never
     * judged as a volatile-presentation fallback. */
    public boolean recordBlit(long nanos, boolean wasVolatile) {
        // Once disallowed, further measurements neither count nor report again.
        if (!wasVolatile || !volatilePresentationAllowed) return false;
        // Any fast blit resets the streak, so only three slow volatile blits in a row, each 24 ms
        // or more, trigger the fallback.
        if (nanos < SLOW_BLIT_NANOS) { consecutiveSlowVolatileBlits = 0; return false; }
        consecutiveSlowVolatileBlits++;
        if (consecutiveSlowVolatileBlits < SLOW_BLITS_BEFORE_FALLBACK) return false;
        slowBlitFallback = true;
        volatilePresentationAllowed = false;
        return true;
    }

    public String profilerText() {
        if (rejectedUnacceleratedSurface) return "buffered (unaccelerated display)";
        if (slowBlitFallback) return "buffered (slow display blit)";
        return "volatile eligible";
    }
}
