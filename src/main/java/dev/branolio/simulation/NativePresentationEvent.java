/*
 * Value describing one presentation event. The constructor enforces the ranges the event codec
 * relies on, such as size 1..4096 fitting an unsigned short and role -1..31 fitting a byte after
 * adding one.
 */
package dev.branolio.simulation;

public record NativePresentationEvent(NativePresentationEvent.Type type, long entityId, double x,
                                      double y, int size, int shape, int role, int visualSides,
                                      int flags) {
  public enum Type {
    ENTITY_DEFEATED,
    PLAYER_DEFEATED,
    PLAYER_REVIVED,
    ENTITY_DAMAGED,
    PLAYER_DAMAGED
  }

  public NativePresentationEvent {
    if (type == null || entityId < 0L || !Double.isFinite(x) || !Double.isFinite(y)
        || size < 1 || size > 4096 || shape < 0 || shape > 15
        || role < -1 || role > 31 || visualSides < 0 || visualSides > 32) {
      throw new IllegalArgumentException("invalid native presentation event");
    }
  }
}
