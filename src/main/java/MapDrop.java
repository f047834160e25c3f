import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.util.List;

class MapDrop {
	/**
	 * Drop ids are this base plus the list index given by the caller, so a drop's id changes when
	 * its index does.
	 */
	private static final long NETWORK_ID_BASE = 9_300_000_000_000_000L;
	final double x;
	final double y;
	final MapItemType type;
	final Rarity rarity;
	final int count;
	final int baseDepth;
	final String destinationName;

	MapDrop(double x, double y, MapItemType type, Rarity rarity, int count) {
		this(x, y, type, rarity, count, 0, null);
	}

	MapDrop(double x, double y, MapItemType type, Rarity rarity, int count, int baseDepth, String destinationName) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.rarity = rarity;
		this.count = count;
		this.baseDepth = baseDepth;
		this.destinationName = destinationName;
	}

	/**
	 * Picked up into a map inventory (P1's or a body's): a bare item stacks onto a matching bare stack
	 * of the same tier; an item bound to a named destination always opens its own stack. Returns the
	 * stack it went to.
	 */
	MapItemStack addTo(List<MapItemStack> items) {
		String destination = destinationName == null || destinationName.isBlank() ? null : destinationName;
		for (MapItemStack stack : items) {
			if (destination == null && stack.canStackWith(type, rarity, baseDepth)) {
				stack.count += count;
				return stack;
			}
		}
		MapItemStack stack = new MapItemStack(type, rarity, count);
		stack.baseDepth = baseDepth;
		stack.destinationName = destination;
		items.add(stack);
		return stack;
	}

	DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
		// A null or blank destination is sent as none, and long names are cut to 96 characters.
		String destination = destinationName == null || destinationName.isBlank()
				? "none"
				: destinationName.substring(0, Math.min(96, destinationName.length()));
		DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
				destination, Integer.toString(baseDepth), type.name(), "loot", rarity.name(), "default",
				rarity.color.getRGB(), rarity.color.getRGB(), Math.max(1, count), Math.max(0, baseDepth),
				1, 1, 0, -1, -1, 0);
		return new DynamicWorldSnapshot.EntityState(new EntityId(NETWORK_ID_BASE + index),
				DynamicWorldSnapshot.Kind.MAP_DROP, type.name(), 0L, x, y, 0d, 0d, 24d, 0d, 0d, 0d,
				0, presentation);
	}
}
