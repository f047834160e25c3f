/**
 * Decides polling: it runs unless the caller passes true to suppress it.
 */
final class RuntimeHotReloadPolicy {
  private static final boolean HOT_RELOAD_ENABLED = false;

  private RuntimeHotReloadPolicy() {
  }

  static boolean shouldPoll(boolean pollingSuppressed) {
    return !pollingSuppressed;
  }
}
