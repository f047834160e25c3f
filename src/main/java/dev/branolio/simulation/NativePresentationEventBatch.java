/*
 * Immutable batch of one to MAX_EVENTS presentation events for a positive session id and sequence
 * at a non-negative tick. A null list is treated as empty and is therefore rejected.
 */
package dev.branolio.simulation;

import java.util.List;

public record NativePresentationEventBatch(long sessionId, long sequence, long tick,
                                           List<NativePresentationEvent> events) {
  public static final int MAX_EVENTS = 64;

  public NativePresentationEventBatch {
    var copy = events == null
        ? List.<NativePresentationEvent>of()
        : List.copyOf(events);
    if (sessionId <= 0L || sequence <= 0L || tick < 0L
        || copy.isEmpty() || copy.size() > MAX_EVENTS) {
      throw new IllegalArgumentException("invalid native presentation event batch");
    }
    events = copy;
  }
}
