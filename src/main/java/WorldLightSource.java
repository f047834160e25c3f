/*
 * Holds one light's position, colour and shape, and clamps every numeric field into a fixed range
 * when it is built. The shorter constructors fill in defaults and pass everything to the full
 * constructor, so those clamps apply to every instance. animatedIntensity adds a sine flicker
 * shaped by the accessibility settings. renderedIntensityBucket and renderedIntensity then snap
 * that value to steps of 1/15. renderedAdditionalIntensity reports how far a static light rises
 * above its static part.
 */
import java.awt.Color;

record WorldLightSource(long id,
		double x,
		double y,
		int radiusTiles,
		Color color,
		double intensity,
		double flicker,
		boolean staticSource,
		boolean castsActorShadows,
		double sourceRadiusTiles,
		double heightTiles,
		double staticIntensity) {
	private static final int RENDER_INTENSITY_BUCKETS = 15;

	WorldLightSource(long id,
			double x,
			double y,
			int radiusTiles,
			Color color,
			double intensity,
			double flicker,
			boolean staticSource,
			boolean castsActorShadows,
			double sourceRadiusTiles,
			double heightTiles,
			double staticIntensity) {
		// An out-of-range input is pulled to the nearest bound, so a radius of 20 becomes 16.
		// staticIntensity is capped by the already-clamped intensity, so 0.9 with an intensity of
		// 0.6 is stored as 0.6.
		int clampedRadius = Math.max(1, Math.min(16, radiusTiles));
		Color resolvedColor = color == null ? new Color(224, 232, 240) : color;
		double clampedIntensity = Math.max(0, Math.min(1, intensity));
		double clampedFlicker = Math.max(0, Math.min(0.22, flicker));
		double clampedSourceRadius = Math.max(0.08, Math.min(2.5, sourceRadiusTiles));
		double clampedHeight = Math.max(1.5, Math.min(12, heightTiles));
		double clampedStaticIntensity = Math.max(0, Math.min(clampedIntensity, staticIntensity));
		this.id = id;
		this.x = x;
		this.y = y;
		this.radiusTiles = clampedRadius;
		this.color = resolvedColor;
		this.intensity = clampedIntensity;
		this.flicker = clampedFlicker;
		this.staticSource = staticSource;
		this.castsActorShadows = castsActorShadows;
		this.sourceRadiusTiles = clampedSourceRadius;
		this.heightTiles = clampedHeight;
		this.staticIntensity = clampedStaticIntensity;
	}

	WorldLightSource(long id,
			double x,
			double y,
			int radiusTiles,
			Color color,
			double intensity,
			double flicker,
			boolean staticSource,
			boolean castsActorShadows,
			double sourceRadiusTiles,
			double heightTiles) {
		// A static light defaults its static part to its full intensity, and a dynamic light uses
		// 0, so a dynamic light's whole rendered value counts as additional.
		this(id, x, y, radiusTiles, color, intensity, flicker, staticSource, castsActorShadows,
				sourceRadiusTiles, heightTiles, staticSource ? intensity : 0);
	}

	WorldLightSource(long id,
			double x,
			double y,
			int radiusTiles,
			Color color,
			double intensity,
			double flicker,
			boolean staticSource,
			boolean castsActorShadows) {
		this(id, x, y, radiusTiles, color, intensity, flicker, staticSource, castsActorShadows,
				defaultSourceRadius(radiusTiles, intensity), defaultHeight(radiusTiles), staticSource ? intensity : 0);
	}

	double animatedIntensity(long timeTicks) {
		if (flicker <= 0 || AccessibilitySettings.staticMotion()) {
			return intensity;
		}
		double motionIntensity = AccessibilitySettings.motionIntensity();
		if (AccessibilitySettings.reducedFlashes()) {
			motionIntensity *= 0.35;
		}
		// Per-light phase offset so neighbouring lights don't flicker in sync
		double phase = timeTicks * 0.045 + Math.floorMod(id, 97) * 0.31;
		// Example: intensity 0.5, flicker 0.2, full motion and sin(phase) = 1 give 0.6. With
		// reduced flashes the swing is scaled by 0.35, which gives 0.535.
		return Math.max(0, Math.min(1, intensity * (1 + Math.sin(phase) * flicker * motionIntensity)));
	}

	int renderedIntensityBucket(long timeTicks) {
		// Rounds to one of the 16 levels 0..15. For example, 0.63 × 15 = 9.45 becomes 9, so small
		// flicker changes often land on the same level.
		return Math.max(0, Math.min(RENDER_INTENSITY_BUCKETS, (int) Math.round(
				animatedIntensity(timeTicks) * RENDER_INTENSITY_BUCKETS)));
	}

	double renderedIntensity(long timeTicks) {
		return renderedIntensityBucket(timeTicks) / (double) RENDER_INTENSITY_BUCKETS;
	}

	double renderedAdditionalIntensity(long timeTicks) {
		double renderedIntensity = renderedIntensity(timeTicks);
		if (!staticSource || staticIntensity <= 0) {
			return renderedIntensity;
		}
		// Example: a static part of 0.4 and a rendered value of 0.7 give (0.7 - 0.4) / 0.6 = 0.5,
		// so the rise above the static part is rescaled to the range 0..1.
		if (renderedIntensity <= staticIntensity) {
			return 0;
		}
		return Math.max(0, Math.min(1,
				(renderedIntensity - staticIntensity) / Math.max(0.001, 1 - staticIntensity)));
	}

	/**
	 * Example: radius 8 and intensity 0.5 give 0.62 + 0.28 + 0.11 = 1.01 tiles. The result still
	 * passes through the constructor's 0.08..2.5 clamp.
	 */
	private static double defaultSourceRadius(int radiusTiles, double intensity) {
		return 0.62 + Math.max(1, radiusTiles) * 0.035 + Math.max(0, intensity) * 0.22;
	}

	/**
	 * Example: radius 8 gives 4.45 + 0.6 = 5.05 tiles.
	 */
	private static double defaultHeight(int radiusTiles) {
		return 4.45 + Math.max(1, radiusTiles) * 0.075;
	}
}
