/**
 * Decides each frame whether to present, throttling to the software target rate and counting
 * presented and skipped frames. Callers pass rising nanosecond times. Off the software backend, or
 * at 60 fps and above, every frame presents and the schedule resets.
 */
final class SoftwareFramePacer {
  private long nextFrameNanos;
  private int lastTargetFps;
  private long presentedFrames;
  private long skippedFrames;

  boolean shouldPresent(long nanoTime) {
    int targetFps = SoftwarePresentationSettings.targetFps();
    if (!SoftwarePresentationSettings.active() || targetFps >= 60) {
      reset();
      presentedFrames++;
      return true;
    }
    // The first call, or a changed target, sets the schedule to now, so that frame presents.
    if (lastTargetFps != targetFps || nextFrameNanos == 0L) {
      lastTargetFps = targetFps;
      nextFrameNanos = nanoTime;
    }
    if (nanoTime < nextFrameNanos) {
      skippedFrames++;
      return false;
    }
    long interval = 1_000_000_000L / targetFps;
    long elapsed = Math.max(0L, nanoTime - nextFrameNanos);
    // Catch up at most four intervals; if still behind, resync to now.
    long advance = Math.min(4L, elapsed / interval + 1L);
    // At 30 fps the interval is 33,333,333 ns. Being 100 ms late advances 4 intervals, to about
    // 133 ms past the old slot, which is still ahead of now. Being 200 ms late also caps at 4,
    // which lands behind now, so the next line resyncs.
    nextFrameNanos += advance * interval;
    if (nextFrameNanos <= nanoTime) nextFrameNanos = nanoTime + interval;
    presentedFrames++;
    return true;
  }

  String profilerText() {
    return "softwareFrames " + presentedFrames + "/" + skippedFrames;
  }

  private void reset() {
    nextFrameNanos = 0L;
    lastTargetFps = 0;
  }
}
