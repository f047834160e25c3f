/*
 * Holds one reusable panel image together with the key and revision it was built for, and counts
 * rebuilds, reuses and invalidations across all caches. A frame calls requiresRebuild and, when it
 * returns true, draws a new image and passes it to update; invalidate bumps the revision and drops
 * the image, forcing the next check to rebuild. Instances are tracked weakly, so profilerText sums
 * only caches still reachable.
 */
package dev.branolio.ui;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * CPU-image retention for a stable panel. Callers own rebuild decisions through an explicit revision/key. Two frames with identical
 * dimensions, revision, and key do not rebuild the panel image.
 */
public final class PanelCache {
	private static final Set<PanelCache> INSTANCES = Collections.newSetFromMap(new WeakHashMap<>());
	private static long rebuilds, reuses, invalidations;
	public BufferedImage image;
	public String key = "";
	private long revision;
	/**
	 * Starting at -1 guarantees a mismatch with the revision, which starts at 0 and only grows.
	 */
	private long builtRevision = -1L;
	public PanelCache() { synchronized (INSTANCES) { INSTANCES.add(this); } }
	public boolean requiresRebuild(String candidate, int width, int height) {
		boolean needed = image == null || image.getWidth() != width || image.getHeight() != height || builtRevision != revision || !key.equals(candidate);
		if (!needed) reuses++;
		return needed;
	}
	public void update(BufferedImage next, String candidate) { if (image != null && image != next) image.flush(); image = next; key = candidate == null ? "" : candidate; builtRevision = revision; rebuilds++; }
	public void invalidate() { if (image != null) image.flush(); image = null; key = ""; revision++; builtRevision = -1L; invalidations++; }
	public static String profilerText() {
		int live = 0; long pixels = 0;
		synchronized (INSTANCES) { for (PanelCache cache : INSTANCES) if (cache.image != null) { live++; pixels += (long) cache.image.getWidth() * cache.image.getHeight(); } }
		return "panels reuse=" + reuses + " rebuild=" + rebuilds + " invalid=" + invalidations + " img=" + live + " px=" + pixels;
	}
}
