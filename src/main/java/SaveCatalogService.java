/*
 * Builds a catalog of existing saves from a list of save paths. Each path is resolved through
 * SaveRecoveryService, with SaveManager loading files and SaveDocumentService preparing them. Each
 * found save is summarised into a SaveSlotInfo. The catalog holds the found slots, newest file
 * first, plus one flag per ShapeChoice telling whether any save of that shape exists. Missing or
 * malformed fields fall back to defaults, and the shape falls back to one inferred from the file
 * name.
 */
import dev.branolio.save.SaveDocumentService;
import dev.branolio.save.SaveRecoveryService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class SaveCatalogService {
	record Catalog(List<SaveSlotInfo> slots, boolean[] shapeSaveExists) {
	}

	private SaveCatalogService() {
	}

	/**
	 * Uses the paths from SaveManager.savePaths(), which is where the IOException can come from.
	 */
	static Catalog loadCatalog(int maxLevel) throws IOException {
		return loadCatalog(maxLevel, SaveManager.savePaths());
	}

	static Catalog loadCatalog(int maxLevel, List<Path> paths) {
		List<SaveSlotInfo> slots = new ArrayList<>();
		// Indexed by ShapeChoice ordinal.
		boolean[] shapeSaveExists = new boolean[ShapeChoice.values().length];
		Arrays.fill(shapeSaveExists, false);
		for (Path path : paths) {
			SaveSlotInfo slot = loadSlotInfo(path, maxLevel);
			if (!slot.exists)
				continue;
			slots.add(slot);
			// Several saves of the same shape just set the same flag again.
			shapeSaveExists[slot.shape.ordinal()] = true;
		}
		// Sorted by file modification time, descending. A file whose time cannot be read counts as
		// 0 and so sorts last.
		slots.sort(Comparator.comparingLong((SaveSlotInfo slot) -> modifiedTime(slot.path)).reversed());
		return new Catalog(slots, shapeSaveExists);
	}

	static SaveSlotInfo loadSlotInfo(Path path, int maxLevel) {
		SaveRecoveryService.Resolution resolution = SaveRecoveryService.resolve(path, new SaveRecoveryService.Source() {
			@Override
			public boolean exists(Path candidate) {
				return SaveManager.exists(candidate);
			}

			@Override
			public Properties load(Path candidate) throws IOException {
				return SaveManager.load(candidate);
			}

			@Override
			public Properties prepare(Properties loaded) {
				return SaveDocumentService.prepare(loaded);
			}
		});
		// Unresolved paths yield a placeholder with exists false, which loadCatalog skips.
		if (!resolution.found())
			return new SaveSlotInfo(path, "", ShapeChoice.SQUARE, false, 0, 0, 0, 0, 0);
		Properties saved = resolution.properties();
		// A valid shape property wins over the shape inferred from the file name.
		ShapeChoice shape = parseShape(saved.getProperty("shape"), shapeFromPath(path));
		// Level is clamped to 1..maxLevel, so a saved 0 becomes 1 and a saved 99 with maxLevel 50
		// becomes 50. Map depth is at least 10. The three counts are the number of non-blank
		// entries in each serialized list.
		return new SaveSlotInfo(
			path,
			saved.getProperty("saveName", defaultSaveName(shape)),
			shape,
			true,
			Math.max(1, Math.min(maxLevel, parseInt(saved, "level", 1))),
			Math.max(10, parseInt(saved, "mapDepth", 10)),
			countSerializedEntries(saved.getProperty("inventory", "")),
			countSerializedEntries(saved.getProperty("stashGear", "")),
			countSerializedEntries(saved.getProperty("mapInventory", "")),
			SavedCharacterAppearance.from(saved)
		);
	}

	static ShapeChoice parseShape(String value, ShapeChoice fallback) {
		if (value == null || value.isBlank())
			return fallback;
		try {
			// valueOf is case-sensitive, so "square" in lower case falls back.
			return ShapeChoice.valueOf(value);
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}

	private static long modifiedTime(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException ignored) {
			return 0L;
		}
	}

	private static ShapeChoice shapeFromPath(Path path) {
		if (SaveNameService.isLegacyPath(path))
			return ShapeChoice.SQUARE;
		// Matches a file name starting with "save_" plus the lower-case shape name, for example
		// "save_square…" gives SQUARE. Shapes are tried in enum order, and the first prefix match
		// wins.
		String lowerName = path == null || path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
		for (ShapeChoice shape : ShapeChoice.values()) {
			if (lowerName.startsWith("save_" + shape.name().toLowerCase(Locale.ROOT)))
				return shape;
		}
		return ShapeChoice.SQUARE;
	}

	private static String defaultSaveName(ShapeChoice shape) {
		// For example SQUARE becomes "Square" followed by the localized suffix text.
		return titleCase(shape.name()) + Text.t("character.echoSuffix");
	}

	private static String titleCase(String value) {
		if (value == null || value.isBlank())
			return "";
		String lower = value.toLowerCase(Locale.ROOT);
		return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

	private static int countSerializedEntries(String raw) {
		if (raw == null || raw.isBlank())
			return 0;
		int count = 0;
		// For example "a;;b;" counts 2, because the empty token between the semicolons is skipped.
		for (String token : raw.split(";")) {
			if (token.isBlank())
				continue;
			count++;
		}
		return count;
	}

	private static int parseInt(Properties properties, String key, int fallback) {
		try {
			// A missing key parses the fallback's own string, and a non-numeric value returns the
			// fallback.
			return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)));
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}
}
