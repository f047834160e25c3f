/*
 * Turns player-typed save names into slot identifiers and checks new names against existing slots.
 * clean collapses whitespace, idForName derives a file-safe identifier from the cleaned name, and
 * pathForName passes that identifier to SaveManager.
 */
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

final class SaveNameService {
	private SaveNameService() {
	}

	static String clean(String value) {
		return value == null ? "" : value.trim().replaceAll("\\s+", " ");
	}

	static Path pathForName(ShapeChoice shape, String saveName) {
		return SaveManager.savePathForNamedRun(shape, idForName(saveName));
	}

	/**
	 * True when an existing slot has the same cleaned name (ignoring case) or
	 * the same derived identifier.
	 */
	static boolean conflicts(String saveName, Collection<SaveSlotInfo> slots) {
		String name = clean(saveName);
		// A blank name never conflicts, and a null slot collection counts as no slots.
		if (name.isBlank()) {
			return false;
		}
		String nameId = idForName(name);
		// A slot with a null or blank name derives "echo", so any new name that also derives
		// "echo" conflicts with it.
		return slots != null && slots.stream().filter(Objects::nonNull).filter(slot -> slot.exists)
				.anyMatch(slot -> clean(slot.saveName).equalsIgnoreCase(name)
						|| idForName(slot.saveName).equals(nameId));
	}

	static String idForName(String saveName) {
		// For example, "  My Run #2! " cleans to "My Run #2!", lowercases, turns each run of other
		// characters into "_" to give "my_run_2_", and then trims the edge underscores to give
		// "my_run_2".
		String identifier = clean(saveName).toLowerCase(Locale.ROOT)
				.replaceAll("[^a-z0-9]+", "_")
				.replaceAll("^_+|_+$", "");
		if (identifier.isBlank()) {
			identifier = "echo";
		}
		// Names with no letters or digits become "echo". Identifiers longer than 36 characters are
		// cut to 36, and any trailing underscores left by the cut are removed.
		return identifier.length() > 36 ? identifier.substring(0, 36).replaceAll("_+$", "") : identifier;
	}

	static boolean isLegacyPath(Path path) {
		return path != null && path.equals(SaveManager.legacySavePath());
	}
}
