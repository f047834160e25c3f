package dev.branolio.cache;

/**
 * Cache with display-dependent resources that must be cleared
 * when the display changes.
 */
interface DisplayBoundCache {
    /**
     * Returns true only if something was actually cleared.
     */
    boolean clearForDisplayChange();

    default String cacheName() {
        return "cache";
    }

    default int entryCount() {
        return 0;
    }

    default long retainedPixels() {
        return 0L;
    }
}
