/*
 * Loads release notes from release_changelog.txt in the first candidate data directory that holds
 * the file. Fixed one-line messages stand in when the file is missing, has no usable lines or
 * cannot be read.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class ReleaseChangelogService {
	private static final int MAX_LINES = 120;

	private ReleaseChangelogService() {
	}

	static List<String> load() {
		for (Path directory : candidateDataDirectories()) {
			if (Files.isRegularFile(directory.resolve("release_changelog.txt"))) {
				return load(directory);
			}
		}
		return List.of("Release notes are generated when scripts/build_release.ps1 creates a distributable.");
	}

	static List<Path> candidateDataDirectories() {
		return RuntimeDataPaths.candidateDirectories();
	}

	static List<String> load(Path directory) {
		Path file = directory.resolve("release_changelog.txt");
		if (!Files.isRegularFile(file)) {
			return List.of("Release notes are generated when scripts/build_release.ps1 creates a distributable.");
		}
		try {
			List<String> source = Files.readAllLines(file, StandardCharsets.UTF_8);
			List<String> lines = new ArrayList<>(Math.min(MAX_LINES, source.size()));
			for (String line : source) {
				// The cap counts kept lines, not lines read, so blank lines do not use up the 120
				// slots.
				if (lines.size() >= MAX_LINES) {
					break;
				}
				// Lines are stripped and blank ones dropped.
				String cleaned = line == null ? "" : line.strip();
				if (!cleaned.isEmpty()) {
					lines.add(cleaned);
				}
			}
			return lines.isEmpty() ? List.of("No release changes were recorded.") : List.copyOf(lines);
		} catch (IOException ex) {
			return List.of("Release notes could not be loaded.");
		}
	}
}
