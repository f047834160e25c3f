import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Visual state resolved from one saved character slot: body color (null when
 * not stored), equipped gear visuals and a cache key combining both.
 */
record SavedCharacterAppearance(Color bodyColor, List<GearVisualRecipe> gear, String cacheKey) {
	static final SavedCharacterAppearance EMPTY =
			new SavedCharacterAppearance(null, List.of(), "legacy");

	static SavedCharacterAppearance from(Properties values) {
		Color body = null;
		try {
			String storedColor = values.getProperty("appearance.bodyColor");
			if (storedColor != null) {
				// The alpha byte is forced to opaque, so a stored value without alpha still draws
				// fully visible.
				body = new Color(Integer.parseInt(storedColor) | 0xff000000, true);
			}
		} catch (NumberFormatException ignored) {
			// A malformed color leaves the body color unset.
		}
		List<GearVisualRecipe> equipped = new ArrayList<>(5);
		add(equipped, values.getProperty("equippedCore"), -1);
		// Reads peripherals 0 to 3 only; entries whose gear type does not match the slot are
		// skipped.
		for (int i = 0; i < 4; i++) add(equipped, values.getProperty("equippedPeripheral" + i), i);
		// The key starts with the ARGB value, or "legacy" when no color was stored, then appends
		// each visual's key, so equal keys mean equal appearance.
		StringBuilder key = new StringBuilder(body == null ? "legacy" : Integer.toString(body.getRGB()));
		for (GearVisualRecipe visual : equipped) key.append('|').append(visual.cacheKey());
		return new SavedCharacterAppearance(body, List.copyOf(equipped), key.toString());
	}

	private static void add(List<GearVisualRecipe> gear, String serialized, int peripheralIndex) {
		GearItem saved = SaveGameCodec.deserializeGear(serialized);
		if (saved != null && saved.type == (peripheralIndex < 0 ? GearType.CORE : GearType.PERIPHERAL)) {
			gear.add(GearVisualRecipe.from(saved, peripheralIndex));
		}
	}
}
