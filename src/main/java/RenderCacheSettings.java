/*
 * Holds the process-wide render cache quality, where null resets to NATIVE, and scales values by
 * its factor.
 */
import dev.branolio.render.RenderCacheQuality;

final class RenderCacheSettings {
	static final String OPTION_KEY = "renderCacheQuality";
	private static RenderCacheQuality quality = RenderCacheQuality.NATIVE;

	private RenderCacheSettings() {
	}

	static void configure(RenderCacheQuality value) {
		quality = value == null ? RenderCacheQuality.NATIVE : value;
	}

	static RenderCacheQuality quality() {
		return quality;
	}

	static double scale() {
		return quality.scale;
	}

	static boolean usesUpscaling() {
		return quality != RenderCacheQuality.NATIVE;
	}

	static double scaled(double value) {
		// The result is clamped to between 0.25 and 1: with a factor of 0.5, a value of 0.3 gives
		// 0.15, which becomes 0.25.
		return Math.max(.25, Math.min(1, value * quality.scale));
	}
}
