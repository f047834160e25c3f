/*
 * Sorts light sources into 256-pixel squares so that a lookup returns only lights whose reach
 * could touch that point. rebuild adds each light to every square covered by its radius plus one
 * tile. at returns the stored list for the point's square, and the next rebuild clears that list.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class WorldLightingSpatialIndex {
	private static final int BUCKET_SIZE = 256;

	private static final class Bucket {
		final ArrayList<WorldLightSource> lights = new ArrayList<>(8);
	}

	/**
	 * Bucket objects survive across rebuilds, and usedBuckets lists the ones filled this round so
	 * that only they are cleared next time.
	 */
	private final HashMap<Long, Bucket> buckets = new HashMap<>(64);
	private final ArrayList<Bucket> usedBuckets = new ArrayList<>(64);
	private int indexedLights;
	private int bucketReferences;
	private int candidateVisits;

	void rebuild(List<WorldLightSource> sources, int pixelsPerTile) {
		for (Bucket bucket : usedBuckets) {
			bucket.lights.clear();
		}
		usedBuckets.clear();
		indexedLights = 0;
		bucketReferences = 0;
		candidateVisits = 0;
		if (sources == null || sources.isEmpty()) {
			return;
		}
		int scale = Math.max(1, pixelsPerTile);
		for (WorldLightSource source : sources) {
			if (source == null) {
				continue;
			}
			// Example: radius 8 at 16 pixels per tile reaches 144 pixels, so a light at x = 300
			// spans 156..444 and lands in buckets 0 and 1.
			double reach = (source.radiusTiles() + 1.0) * scale;
			int minBucketX = bucket(source.x() - reach);
			int maxBucketX = bucket(source.x() + reach);
			int minBucketY = bucket(source.y() - reach);
			int maxBucketY = bucket(source.y() + reach);
			for (int bucketY = minBucketY; bucketY <= maxBucketY; bucketY++) {
				for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
					long key = key(bucketY, bucketX);
					Bucket bucket = buckets.get(key);
					if (bucket == null) {
						bucket = new Bucket();
						buckets.put(key, bucket);
					}
					if (bucket.lights.isEmpty()) {
						usedBuckets.add(bucket);
					}
					bucket.lights.add(source);
					bucketReferences++;
				}
			}
			indexedLights++;
		}
		// Drop empty buckets once most of the map is stale
		if (buckets.size() > 512 && usedBuckets.size() < buckets.size() / 3) {
			buckets.entrySet().removeIf(entry -> entry.getValue().lights.isEmpty());
		}
	}

	List<WorldLightSource> at(double x, double y) {
		Bucket bucket = buckets.get(key(bucket(y), bucket(x)));
		if (bucket == null) {
			return List.of();
		}
		candidateVisits += bucket.lights.size();
		// This returns the bucket's own list rather than a copy, so its contents change at the
		// next rebuild.
		return bucket.lights;
	}

	int indexedLights() { return indexedLights; }
	int bucketReferences() { return bucketReferences; }
	int candidateVisits() { return candidateVisits; }
	private int bucket(double coordinate) { return (int) Math.floor(coordinate / BUCKET_SIZE); }
	/**
	 * Puts y in the high 32 bits and x in the low 32 bits, masked so a negative x does not spill
	 * into the y bits.
	 */
	private long key(int bucketY, int bucketX) {
		return ((long) bucketY << 32) ^ (bucketX & 0xffff_ffffL);
	}
}
