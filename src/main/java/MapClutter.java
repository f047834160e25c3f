/*
 * Represents one breakable prop on the map and turns it into a network entity state. Locally
 * created clutter draws its identity from a shared counter over a fixed base, starts with a shape
 * value of 1 and can be chosen for director spawns. Views rebuilt from authoritative data keep the
 * given identity and are never spawn-eligible. The renderer reads position, size, colour, model,
 * hurtTimer and broken directly from the fields.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicLong;

class MapClutter {
	static final int HIT_POINTS = 1;
	private static final long NETWORK_ID_BASE = 9_100_000_000_000_000L;
	/**
	 * Shared by every instance and incremented before use, so the first locally created clutter
	 * gets NETWORK_ID_BASE + 1.
	 */
	private static final AtomicLong NEXT_NETWORK_ID = new AtomicLong();
	final EntityId networkEntityId;
	final double x;
	final double y;
	final int size;
	int shapeValue;
	final int maxShapeValue;
	final Color color;
	final boolean mosaicCache;
	final int model;
	final boolean directorSpawnEligible;
	int hurtTimer;
	boolean broken;

	MapClutter(double x, double y, int size, Color color) {
		this(x, y, size, color, false);
	}

	MapClutter(double x, double y, int size, Color color, boolean mosaicCache) {
		this(x, y, size, color, mosaicCache, 0);
	}

	MapClutter(double x, double y, int size, Color color, boolean mosaicCache, int model) {
		this(x, y, size, color, mosaicCache, model, true);
	}

	MapClutter(double x, double y, int size, Color color, boolean mosaicCache, int model, boolean directorSpawnEligible) {
		// Every public constructor ends here with shape value and maximum both set to 1.
		this(new EntityId(NETWORK_ID_BASE + NEXT_NETWORK_ID.incrementAndGet()), x, y, size, 1, 1, color,
				mosaicCache, model, directorSpawnEligible);
	}

	private MapClutter(EntityId networkEntityId, double x, double y, int size, int shapeValue, int maxShapeValue,
			Color color, boolean mosaicCache, int model, boolean directorSpawnEligible) {
		if (networkEntityId == null || !networkEntityId.assigned()) throw new IllegalArgumentException("clutter network identity is required");
		this.networkEntityId = networkEntityId;
		this.x = x;
		this.y = y;
		this.size = size;
		this.shapeValue = shapeValue;
		// The maximum never falls below a non-negative current value: shapeValue 3 with
		// maxShapeValue 2 stores 3.
		this.maxShapeValue = Math.max(Math.max(0, shapeValue), maxShapeValue);
		this.color = color;
		this.mosaicCache = mosaicCache;
		this.model = model;
		this.directorSpawnEligible = directorSpawnEligible;
	}

	static MapClutter authoritativeView(EntityId id, double x, double y, int size, int shapeValue, int maxShapeValue,
			Color color, boolean mosaicCache, int model) {
		return new MapClutter(id, x, y, size, shapeValue, maxShapeValue, color, mosaicCache, model, false);
	}

	DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
		// Bit 1 is mosaicCache, bit 2 an active hurt timer and bit 4 broken, so hurt and broken
		// clutter sends 6.
		int flags = (mosaicCache ? 1 : 0) | (hurtTimer > 0 ? 2 : 0) | (broken ? 4 : 0);
		DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
				"clutter", Integer.toString(model), "SQUARE", "world", "clutter", "default",
				color.getRGB(), color.getRGB(), size, size, 1, 1,
				0, -1, -1, flags);
		// The radius is half the size but at least 1, so size 30 sends 15.0. A negative shape
		// value is sent as 0.
		return new DynamicWorldSnapshot.EntityState(networkEntityId, DynamicWorldSnapshot.Kind.CLUTTER, Integer.toString(model),
				0L, x, y, 0d, 0d, Math.max(1d, size / 2d), 0d, Math.max(0, shapeValue), maxShapeValue,
				flags, presentation);
	}
}
