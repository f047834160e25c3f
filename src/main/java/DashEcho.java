/**
 * The unstable echo an Echo Reversal dash leaves at its starting point: it stays where it was
 * left and counts down until the player snaps back to it or it expires.
 */
final class DashEcho {
    final double x;
    final double y;
    /**
     * Only framesLeft changes. maxFrames keeps the count the echo started with.
     */
    int framesLeft;
    final int maxFrames;

    DashEcho(double x, double y, int frames) {
        this.x = x;
        this.y = y;
        this.framesLeft = frames;
        this.maxFrames = frames;
    }
}
