/*
 * Finds where save data is stored and copies older saves into it. The preferred place is a
 * SaveData folder under the installation directory, which comes from a system property, the code's
 * own location, a nearby project root or the working directory. userDataDirectory creates and
 * write-probes that folder, then runs a one-time copy from older per-user folders, guarded by a
 * marker file. Any I/O or security failure in those steps makes it return an older per-user folder
 * instead.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

final class ApplicationPaths {
    private static final String DIRECTORY_NAME = "BranoLio";
    private static final String SAVE_DIRECTORY_NAME = "SaveData";
    private static final String MIGRATION_MARKER = ".legacy-data-migrated";

    private ApplicationPaths() {
    }

    static Path userDataDirectory() {
        // Steps run in order: the folder must exist before the write probe, and migration only
        // runs into a folder known to be writable.
        Path dataDirectory = preferredUserDataDirectory().toAbsolutePath().normalize();
        try {
            Files.createDirectories(dataDirectory);
            verifyWritable(dataDirectory);
            migrateLegacyData(dataDirectory);
            return dataDirectory;
        } catch (IOException | SecurityException ignored) {
            // The fallback folder is returned as is and is not created here.
            return previousUserDataDirectory().toAbsolutePath().normalize();
        }
    }

    static Path preferredUserDataDirectory() {
        return installationDirectory().resolve(SAVE_DIRECTORY_NAME);
    }

    static Path installationDirectory() {
        // A non-blank shape.install.dir property overrides any detection.
        String configured = System.getProperty("shape.install.dir", "").trim();
        if (!configured.isEmpty()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        try {
            Path location = Path.of(ApplicationPaths.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
            // When running from a jar, the code source is the jar file itself, so its folder is
            // used.
            if (Files.isRegularFile(location)) {
                location = location.getParent();
            }
            // A folder named app, in any case, marks a packaged layout, and the installation root
            // is its parent.
            if (location != null && location.getFileName() != null
                    && location.getFileName().toString().equalsIgnoreCase("app")
                    && location.getParent() != null) {
                return location.getParent();
            }
            Path projectRoot = findProjectRoot(location);
            if (projectRoot != null) {
                return projectRoot;
            }
            if (location != null) {
                return location;
            }
        } catch (Exception ignored) {
            // Fall through to the working directory when the code source cannot be resolved.
        }
        // Reached when the code source cannot be turned into a path.
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    private static Path findProjectRoot(Path start) {
        Path current = start;
        // Checks the start folder and up to five parents for a data folder beside src or
        // BranoLio.jar.
        for (int depth = 0; current != null && depth < 6; depth++, current = current.getParent()) {
            if (Files.isDirectory(current.resolve("data"))
                    && (Files.isDirectory(current.resolve("src"))
                    || Files.isRegularFile(current.resolve("BranoLio.jar")))) {
                return current;
            }
        }
        return null;
    }

    private static void verifyWritable(Path dataDirectory) throws IOException {
        // Creating and deleting a temp file proves write access; failure throws IOException, which
        // sends the caller to the fallback folder.
        Path probe = Files.createTempFile(dataDirectory, ".write-probe-", ".tmp");
        Files.deleteIfExists(probe);
    }

    private static void migrateLegacyData(Path destination) throws IOException {
        migrateLegacyData(destination, previousUserDataCandidates());
    }

    static void migrateLegacyData(Path destination, List<Path> legacyLocations)
            throws IOException {
        Files.createDirectories(destination);
        if (Files.exists(destination.resolve(MIGRATION_MARKER))) {
            return;
        }
        for (Path candidate : legacyLocations) {
            Path source = candidate.toAbsolutePath().normalize();
            // Missing folders are skipped, and so is the destination itself, so the copy never
            // walks into its own output.
            if (!Files.isDirectory(source) || source.equals(destination)) {
                continue;
            }
            copyMissingTree(source, destination);
        }
        // The marker is written after the first run; its presence skips later migrations.
        Files.writeString(destination.resolve(MIGRATION_MARKER),
                "Legacy save locations checked.\n", StandardCharsets.UTF_8);
    }

    private static void copyMissingTree(Path source, Path destination) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            // The walk is collected into a list before copying begins.
            for (Path path : paths.toList()) {
                Path relative = source.relativize(path);
                // Files named display-transition.pending are never carried over.
                if (relative.getFileName() != null
                        && relative.getFileName().toString().equals("display-transition.pending")) {
                    continue;
                }
                Path target = destination.resolve(relative).normalize();
                // A normalized target outside the destination is skipped, so a relative path
                // cannot write elsewhere.
                if (!target.startsWith(destination)) {
                    continue;
                }
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else if (Files.isRegularFile(path) && !Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static Path previousUserDataDirectory() {
        List<Path> candidates = previousUserDataCandidates();
        // Uses the home-directory folder only when it exists and the first candidate does not;
        // with a single candidate both are the same path.
        Path legacy = candidates.get(candidates.size() - 1);
        Path current = candidates.get(0);
        return Files.isDirectory(legacy) && !Files.exists(current) ? legacy : current;
    }

    private static List<Path> previousUserDataCandidates() {
        List<Path> candidates = new ArrayList<>();
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String userHome = System.getProperty("user.home", ".");
        // On Windows, the local app-data folder comes first, then the roaming one if it differs.
        if (operatingSystem.contains("win")) {
            String localApplicationData = System.getenv("LOCALAPPDATA");
            if (localApplicationData != null && !localApplicationData.isBlank()) {
                candidates.add(Path.of(localApplicationData, DIRECTORY_NAME));
            } else {
                candidates.add(Path.of(userHome, "AppData", "Local", DIRECTORY_NAME));
            }
            String roamingApplicationData = System.getenv("APPDATA");
            if (roamingApplicationData != null && !roamingApplicationData.isBlank()) {
                Path roaming = Path.of(roamingApplicationData, DIRECTORY_NAME);
                if (!candidates.contains(roaming)) {
                    candidates.add(roaming);
                }
            }
        } else if (operatingSystem.contains("linux")) {
            // Linux uses XDG_DATA_HOME or ~/.local/share, with its own folder name.
            String dataHome = System.getenv("XDG_DATA_HOME");
            candidates.add(dataHome != null && !dataHome.isBlank()
                    ? Path.of(dataHome, "echoes-of-color")
                    : Path.of(userHome, ".local", "share", "echoes-of-color"));
        }
        // The home-directory folder is always last, which previousUserDataDirectory relies on.
        Path legacyUserHome = Path.of(userHome, DIRECTORY_NAME);
        if (!candidates.contains(legacyUserHome)) {
            candidates.add(legacyUserHome);
        }
        return candidates;
    }
}
