/*
 * Immutable summary of one save slot. SaveNameService.conflicts reads its name and exists flag,
 * and the portrait renderer reads its shape and appearance.
 */
import java.nio.file.Path;

class SaveSlotInfo {
	final Path path;
	final String saveName;
	final ShapeChoice shape;
	final boolean exists;
	final int level;
	final int depth;
	final int inventoryCount;
	final int stashCount;
	final int mapCount;
	final SavedCharacterAppearance appearance;

	SaveSlotInfo(Path path, String saveName, ShapeChoice shape, boolean exists, int level, int depth,
			int inventoryCount, int stashCount, int mapCount) {
		// Slots built without an appearance get EMPTY, so the renderer uses its fallback body
		// color and draws no gear.
		this(path, saveName, shape, exists, level, depth, inventoryCount, stashCount, mapCount,
				SavedCharacterAppearance.EMPTY);
	}

	SaveSlotInfo(Path path, String saveName, ShapeChoice shape, boolean exists, int level, int depth,
			int inventoryCount, int stashCount, int mapCount, SavedCharacterAppearance appearance) {
		this.path = path;
		this.saveName = saveName;
		this.shape = shape;
		this.exists = exists;
		this.level = level;
		this.depth = depth;
		this.inventoryCount = inventoryCount;
		this.stashCount = stashCount;
		this.mapCount = mapCount;
		this.appearance = appearance;
	}
}
