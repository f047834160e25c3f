/*
 * Creates the BufferedImages used for rendering, choosing plain software images,
 * display-compatible images or fallback images from the active backend and the display
 * configuration, and counting each kind. Every image passes through track, which adds to
 * per-thread counters and registers a weak reference tagged with an owner name, so collected
 * images drop out of the live set. configure replaces the display configuration; when an already
 * resolved configuration changes to a different display, all live images are flushed and
 * display-bound caches cleared. profilerText reports the counts, the live megapixels and the four
 * owners holding the most pixels.
 */
import dev.branolio.cache.DisplayBoundCacheRegistry;
import dev.branolio.render.RenderBackendMode;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RenderImageFactory {
	/**
	 * Per-thread totals, where index 0 counts images and index 1 counts pixels created by the
	 * current thread; they are only ever added to.
	 */
	private static final ThreadLocal<long[]> threadWork = ThreadLocal.withInitial(() -> new long[2]);

	static long threadImages() {
		return threadWork.get()[0];
	}

	static long threadPixels() {
		return threadWork.get()[1];
	}
	/**
	 * Class references must be retained for getDeclaringClass to work in imageOwnerName.
	 */
	private static final StackWalker IMAGE_OWNER_WALKER = StackWalker
			.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private static final ReferenceQueue<BufferedImage> staleImages = new ReferenceQueue<>();
	/**
	 * Holds one weak reference per created image; it is touched only from synchronized methods or
	 * from helpers they call.
	 */
	private static final Set<TrackedImageReference> liveImages = new HashSet<>();
	private static GraphicsConfiguration graphicsConfiguration;
	/**
	 * Tells a lookup that has not happened yet apart from one that found no configuration, such as
	 * when headless.
	 */
	private static boolean graphicsConfigurationResolved;
	private static int compatibleTranslucentImages;
	private static int compatibleOpaqueImages;
	private static int fallbackImages;
	private static int softwareImages;

	private RenderImageFactory() {
	}

	static synchronized void configure(GraphicsConfiguration configuration) {
		// A first configure before any lookup never flushes. Passing null clears the resolved
		// flag, so the next lookup queries the default screen again.
		boolean replaceBoundImages = graphicsConfigurationResolved
				&& !sameDisplayConfiguration(graphicsConfiguration, configuration);
		if (replaceBoundImages) {
			flushTrackedImages();
			DisplayBoundCacheRegistry.clearAll();
		}
		graphicsConfiguration = configuration;
		graphicsConfigurationResolved = configuration != null;
	}

	private static boolean sameDisplayConfiguration(GraphicsConfiguration first, GraphicsConfiguration second) {
		if (first == second) {
			return true;
		}
		if (first == null || second == null) {
			return false;
		}
		// Device id, bounds and default transform together decide sameness, so handing over an
		// equivalent configuration does not flush caches.
		return first.getDevice().getIDstring().equals(second.getDevice().getIDstring())
				&& first.getBounds().equals(second.getBounds())
				&& first.getDefaultTransform().equals(second.getDefaultTransform());
	}

	static BufferedImage translucent(int width, int height) {
		// The owner is the first class on the call stack outside this factory.
		return translucent(width, height, imageOwnerName());
	}

	static BufferedImage translucent(int width, int height, String ownerName) {
		// Sizes are raised to at least 1 because BufferedImage rejects zero or negative
		// dimensions.
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		// Under the software backend a premultiplied ARGB image is returned; a new one starts
		// fully transparent, so it skips clear.
		if (RenderPipelineConfig.activeBackend() == RenderBackendMode.SOFTWARE) {
			softwareImages++;
			return track(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE), ownerName);
		}
		GraphicsConfiguration configuration = graphicsConfiguration();
		BufferedImage image;
		if (configuration == null) {
			fallbackImages++;
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		} else {
			compatibleTranslucentImages++;
			image = configuration.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		}
		// Both compatible and fallback images are cleared, so callers always receive a fully
		// transparent image.
		clear(image);
		return track(image, ownerName);
	}

	static BufferedImage opaque(int width, int height) {
		return opaque(width, height, imageOwnerName());
	}

	static BufferedImage opaque(int width, int height, String ownerName) {
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		if (RenderPipelineConfig.activeBackend() == RenderBackendMode.SOFTWARE) {
			softwareImages++;
			return track(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), ownerName);
		}
		GraphicsConfiguration configuration = graphicsConfiguration();
		if (configuration == null) {
			fallbackImages++;
			return track(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), ownerName);
		}
		compatibleOpaqueImages++;
		return track(configuration.createCompatibleImage(w, h, Transparency.OPAQUE), ownerName);
	}

	static BufferedImage softwareTranslucent(int width, int height) {
		return softwareTranslucent(width, height, imageOwnerName());
	}

	static BufferedImage softwareTranslucent(int width, int height, String ownerName) {
		softwareImages++;
		return track(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB_PRE),
				ownerName);
	}

	static BufferedImage softwareOpaque(int width, int height) {
		return softwareOpaque(width, height, imageOwnerName());
	}

	static BufferedImage softwareOpaque(int width, int height, String ownerName) {
		softwareImages++;
		return track(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB),
				ownerName);
	}

	static BufferedImage softwareArgb(int width, int height, String ownerName) {
		softwareImages++;
		return track(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB),
				ownerName);
	}

	static synchronized String profilerText() {
		drainStaleImages();
		int liveImageCount = 0;
		long livePixels = 0L;
		Map<String, long[]> ownerTotals = new HashMap<>();
		for (TrackedImageReference reference : liveImages) {
			BufferedImage image = reference.get();
			if (image == null) {
				continue;
			}
			long pixels = (long) image.getWidth() * image.getHeight();
			liveImageCount++;
			livePixels += pixels;
			long[] totals = ownerTotals.computeIfAbsent(reference.ownerName, ignored -> new long[2]);
			totals[0]++;
			totals[1] += pixels;
		}
		List<Map.Entry<String, long[]>> owners = new ArrayList<>(ownerTotals.entrySet());
		// Owners are sorted by pixel total, largest first, and the loop below prints at most four.
		owners.sort(Comparator.comparingLong((Map.Entry<String, long[]> entry) -> entry.getValue()[1]).reversed());
		// Rounds to tenths of a megapixel: 1,234,567 pixels gives (1,234,567 + 50,000) / 100,000 =
		// 12, printed as 1.2mp.
		long tenthsMegapixels = (livePixels + 50_000L) / 100_000L;
		// The slash-separated counts are compatible translucent, compatible opaque, fallback and
		// software images, followed by the live count and its megapixels.
		StringBuilder text = new StringBuilder().append(graphicsConfiguration == null ? "headless"
                : graphicsConfiguration.getClass().getSimpleName()).append(' ')
                .append(compatibleTranslucentImages).append('/').append(compatibleOpaqueImages)
                .append('/').append(fallbackImages).append("/s").append(softwareImages)
                .append(" live=").append(liveImageCount).append('/')
                .append(tenthsMegapixels / 10L).append('.').append(tenthsMegapixels % 10L).append("mp");
		if (!owners.isEmpty()) {
			text.append(" imgTop=");
		}
		for (int index = 0; index < Math.min(4, owners.size()); index++) {
			if (index > 0) {
				text.append(',');
			}
			Map.Entry<String, long[]> entry = owners.get(index);
			text.append(entry.getKey()).append(':').append(megapixels(entry.getValue()[1])).append("mp");
		}
		return text.toString();
	}

	private static synchronized BufferedImage track(BufferedImage image, String ownerName) {
		long[] work = threadWork.get();
		work[0]++;
		work[1] += (long) image.getWidth() * image.getHeight();
		// Draining before adding keeps references to collected images from piling up in the set.
		drainStaleImages();
		liveImages.add(new TrackedImageReference(image, staleImages, ownerName));
		return image;
	}

	private static String imageOwnerName() {
		// If every frame belongs to this factory, the factory itself is named as owner.
		Class<?> owner = IMAGE_OWNER_WALKER.walk(frames -> frames
				.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(type -> type != RenderImageFactory.class)
				.findFirst()
				.orElse(RenderImageFactory.class));
		String name = owner.getSimpleName();
		// Anonymous classes have an empty simple name, so the full name is used for them.
		return name.isEmpty() ? owner.getName() : name;
	}

	private static String megapixels(long value) {
		long tenths = (Math.max(0L, value) + 50_000L) / 100_000L;
		return (tenths / 10L) + "." + (tenths % 10L);
	}

	/**
	 * flush releases cached resources behind each image while the image stays usable; entries
	 * whose images were collected are removed.
	 */
	private static void flushTrackedImages() {
		drainStaleImages();
		for (Iterator<TrackedImageReference> iterator = liveImages.iterator(); iterator.hasNext();) {
			BufferedImage image = iterator.next().get();
			if (image == null) {
				iterator.remove();
			} else {
				image.flush();
			}
		}
	}

	private static void drainStaleImages() {
		Reference<? extends BufferedImage> reference;
		while ((reference = staleImages.poll()) != null) {
			// WeakReference keeps identity equality, so this removes exactly the queued entry.
			liveImages.remove(reference);
		}
	}

	private static synchronized GraphicsConfiguration graphicsConfiguration() {
		if (graphicsConfigurationResolved) {
			return graphicsConfiguration;
		}
		// The flag is set before the lookup, so a headless environment or a failed lookup is not
		// retried and null is kept.
		graphicsConfigurationResolved = true;
		try {
			if (!GraphicsEnvironment.isHeadless()) {
				graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
						.getDefaultConfiguration();
			}
		} catch (RuntimeException ex) {
			graphicsConfiguration = null;
		}
		return graphicsConfiguration;
	}

	static void clear(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		// The Clear composite sets every pixel to transparent zero, whatever the image held
		// before.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}

	/**
	 * A weak reference that also carries the owner name for the profiler totals.
	 */
	private static final class TrackedImageReference extends WeakReference<BufferedImage> {
		final String ownerName;
		TrackedImageReference(BufferedImage image, ReferenceQueue<BufferedImage> queue, String ownerName) {
			super(image, queue);
			this.ownerName = ownerName;
		}
	}
}
