/*
 * Locates and persists the game's property files under one user data directory: per-shape and
 * named save slots, a legacy single slot, achievements, options, multiplayer profiles and a
 * display-transition marker. Writes go through store, which serializes into a forced temporary
 * file beside the target, copies the current file to its backup, then moves the temporary file
 * over the target. load reads a file back after a size check. restoreBackup runs the other way,
 * moving a damaged primary aside before copying the backup in, and savePaths still lists a slot
 * when only its backup survives.
 */
import dev.branolio.save.SaveRecoveryService;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class SaveManager {
	/**
	 * 64 MiB, that is 67,108,864 bytes; load rejects any larger file before it parses anything.
	 */
	static final long MAX_SAVE_BYTES = 64L * 1024L * 1024L;
	/**
	 * Resolved once when the class initializes, and every path below is built from it.
	 */
	private static final Path SAVE_DIR = ApplicationPaths.userDataDirectory();
	private static final Path LEGACY_SAVE_PATH = SAVE_DIR.resolve("save.properties");
	private static final Path ACHIEVEMENT_PATH = SAVE_DIR.resolve("achievements.properties");
	private static final Path OPTIONS_PATH = SAVE_DIR.resolve("options.properties");
	private static final Path MULTIPLAYER_PROFILES_PATH = SAVE_DIR.resolve("multiplayer-profiles.properties");
	private static final Path DISPLAY_TRANSITION_PATH = SAVE_DIR.resolve("display-transition.pending");

	private SaveManager() {
	}

	/**
	 * For example, SQUARE gives "save_square.properties" inside the save directory.
	 */
	static Path savePathForShape(ShapeChoice shape) {
		return SAVE_DIR.resolve("save_" + shape.name().toLowerCase() + ".properties");
	}

	/**
	 * Derives a slot path from the shape and the given save identifier.
	 */
	static Path savePathForNamedRun(ShapeChoice shape, String saveId) {
		// The identifier is inserted unchanged, so callers pass one from
		// SaveNameService.idForName. For example, CIRCLE with "my_run" gives
		// "save_circle_my_run.properties", which the "save_*.properties" listing glob also
		// matches.
		return SAVE_DIR.resolve("save_" + shape.name().toLowerCase() + "_" + saveId + ".properties");
	}

	/**
	 * Lists the per-shape slot files as well as the legacy fixed slot file.
	 */
	static List<Path> savePaths() throws IOException {
		// A missing save directory yields an empty list instead of an exception.
		List<Path> paths = new ArrayList<>();
		if (!Files.isDirectory(SAVE_DIR)) {
			return paths;
		}
		if (Files.exists(LEGACY_SAVE_PATH)) {
			paths.add(LEGACY_SAVE_PATH);
		}
		// This glob matches shape slots and named-run slots alike. Temporary files end in ".tmp"
		// and quarantined files end in ".corrupt-…", so neither kind is listed.
		try (DirectoryStream<Path> saves = Files.newDirectoryStream(SAVE_DIR, "save_*.properties")) {
			for (Path path : saves) {
				paths.add(path);
			}
		}
		// Slots whose primary file is missing stay listed through their backup.
		try (DirectoryStream<Path> backups = Files.newDirectoryStream(SAVE_DIR, "save_*.properties.bak")) {
			for (Path backup : backups) {
				String name = backup.getFileName().toString();
				// Drops the ".bak" suffix, so "save_square.properties.bak" becomes
				// "save_square.properties". The contains check keeps a slot listed once when both
				// the primary and the backup exist.
				Path canonical = backup.resolveSibling(name.substring(0, name.length() - ".bak".length()));
				if (!paths.contains(canonical)) {
					paths.add(canonical);
				}
			}
		}
		// The legacy slot is checked on its own because its name does not start with "save_", so
		// the glob above never sees its backup.
		Path legacyBackup = backupPath(LEGACY_SAVE_PATH);
		if (!paths.contains(LEGACY_SAVE_PATH) && Files.exists(legacyBackup)) {
			paths.add(LEGACY_SAVE_PATH);
		}
		return paths;
	}

	static Path legacySavePath() {
		return LEGACY_SAVE_PATH;
	}

	static Path achievementPath() {
		return ACHIEVEMENT_PATH;
	}

	static Path optionsPath() {
		return OPTIONS_PATH;
	}

	static Path multiplayerProfilesPath() {
		return MULTIPLAYER_PROFILES_PATH;
	}

	static Path displayTransitionPath() {
		return DISPLAY_TRANSITION_PATH;
	}

	static Path developmentLogDirectory() {
		return SAVE_DIR.resolve("logs");
	}

	static boolean exists(Path path) {
		return Files.exists(path);
	}

	/**
	 * store, restoreBackup and savePaths all get backup names through here, so they agree on which
	 * file is the backup.
	 */
	static Path backupPath(Path path) {
		return SaveRecoveryService.backupPath(path);
	}

	static Properties load(Path path) throws IOException {
		// The size is read before opening the file, so an oversized file is rejected without being
		// read. Files.size throws if the file does not exist.
		long length = Files.size(path);
		if (length > MAX_SAVE_BYTES) {
			throw new IOException("Save file is too large (" + length + " bytes; maximum "
					+ MAX_SAVE_BYTES + ")");
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	/**
	 * Serializes into a fully flushed and forced temporary file, copies the
	 * current destination to its backup, then atomically replaces the destination.
	 */
	static void store(Path path, Properties properties, String comment) throws IOException {
		// An absolute, normalized path always has a parent for a plain file name. The temporary
		// file is then created in the same directory as the target, which the final rename depends
		// on.
		Path target = path.toAbsolutePath().normalize();
		Path directory = target.getParent();
		if (directory == null) {
			throw new IOException("Save path has no parent directory: " + target);
		}
		Files.createDirectories(directory);
		// The temporary name looks like "save_square.properties.<random>.tmp". It is created empty
		// here, because writeAndFlush opens it without CREATE.
		Path temp = Files.createTempFile(directory, target.getFileName().toString() + ".", ".tmp");
		try {
			// Serializing fully before touching the backup means a write failure leaves both the
			// target and its backup unchanged.
			writeAndFlush(temp, properties, comment);
			Path verifiedBackup = backupPath(target);
			// A backup is only refreshed when a current file exists. On a first save no backup is
			// written, and any older backup is left as it is.
			if (Files.isRegularFile(target)) {
				Files.copy(target, verifiedBackup, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
			}
			replaceAtomically(temp, target);
		} finally {
			// After a successful move the temporary file is gone and this does nothing; after a
			// failure it removes the partial file.
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Applies the backup to the canonical path. An existing primary file is
	 * moved aside first and put back if the restore fails; returns the path it
	 * was moved to, or null when there was none.
	 */
	static Path restoreBackup(Path path) throws IOException {
		Path target = path.toAbsolutePath().normalize();
		Path backup = backupPath(target);
		// A missing backup aborts before anything is moved.
		if (!Files.isRegularFile(backup)) {
			throw new IOException("Save backup does not exist: " + backup);
		}
		Path parent = target.getParent();
		if (parent == null) {
			throw new IOException("Save path has no parent directory: " + target);
		}
		Files.createDirectories(parent);
		Path quarantine = null;
		// An existing primary is renamed to a unique ".corrupt-" sibling rather than overwritten,
		// and that path is returned so the caller can point to the kept file.
		if (Files.isRegularFile(target)) {
			quarantine = uniqueQuarantinePath(target);
			moveAside(target, quarantine);
		}
		// The backup is copied to a temporary file and then moved in, so the target never holds a
		// half-copied file and the backup itself stays in place.
		Path temp = Files.createTempFile(parent, target.getFileName() + ".recovery.", ".tmp");
		try {
			Files.copy(backup, temp, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
			replaceAtomically(temp, target);
			return quarantine;
		} catch (IOException recoveryFailure) {
			// The quarantined file is put back only when nothing reached the target. Afterwards
			// the original exception is rethrown in either case.
			if (quarantine != null && !Files.exists(target)) {
				Files.move(quarantine, target, StandardCopyOption.REPLACE_EXISTING);
			}
			throw recoveryFailure;
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	private static Path uniqueQuarantinePath(Path target) {
		long stamp = System.currentTimeMillis();
		// For example, "save_circle.properties.corrupt-<millis>", then "…-<millis>-1",
		// "…-<millis>-2" while each candidate already exists.
		Path candidate = target.resolveSibling(target.getFileName().toString() + ".corrupt-" + stamp);
		int attempt = 1;
		while (Files.exists(candidate)) {
			candidate = target.resolveSibling(target.getFileName().toString()
					+ ".corrupt-" + stamp + "-" + attempt++);
		}
		return candidate;
	}

	private static void moveAside(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ignored) {
			// The fallback move has no REPLACE_EXISTING, so it fails if the target exists;
			// uniqueQuarantinePath picks a free name first to avoid that.
			Files.move(source, target);
		}
	}

	private static void writeAndFlush(Path path, Properties properties, String comment) throws IOException {
		// WRITE with TRUNCATE_EXISTING and no CREATE requires the file to exist already.
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING);
				Writer writer = new OutputStreamWriter(Channels.newOutputStream(channel), StandardCharsets.UTF_8)) {
			properties.store(writer, comment);
			// flush pushes the writer's buffered bytes into the channel so that force(true) syncs
			// all of the content, along with the file metadata, to the storage device.
			writer.flush();
			channel.force(true);
		}
	}

	private static void replaceAtomically(Path temp, Path target) throws IOException {
		try {
			// The move is atomic where the file system supports it; otherwise it falls back to a
			// plain replacing move.
			Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
