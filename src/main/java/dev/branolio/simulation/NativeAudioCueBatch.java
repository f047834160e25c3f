/*
 * Immutable batch of one to MAX_CUES audio cues with a positive session id and sequence and a
 * non-negative tick. The constructor copies the list and rejects any other input.
 */
package dev.branolio.simulation;

import java.util.List;

public record NativeAudioCueBatch(long sessionId, long sequence, long tick,
                                  List<NativeAudioCue> cues) {
  public static final int MAX_CUES = 8;

  public NativeAudioCueBatch {
    var safeCues = cues == null ? List.<NativeAudioCue>of() : List.copyOf(cues);
    if (sessionId <= 0L || sequence <= 0L || tick < 0L
        || safeCues.isEmpty() || safeCues.size() > MAX_CUES) {
      throw new IllegalArgumentException("invalid native audio cue batch");
    }
    cues = safeCues;
  }
}
