/*
 * Resolves where runtime data files live by checking an ordered list of directories: the packaged
 * install's app/data when launched through jpackage, then data folders beside the code location,
 * then several below or above the working directory. find returns the first existing regular file,
 * and expected falls back to the first candidate directory when none exists.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class RuntimeDataPaths {
  private RuntimeDataPaths() {
  }

  static List<Path> candidateDirectories() {
    // A LinkedHashSet drops duplicate directories while keeping the first, highest-priority
    // position.
    Set<Path> candidates = new LinkedHashSet<>();
    String appPath = System.getProperty("jpackage.app-path", "").strip();
    if (!appPath.isEmpty()) {
      Path launcher = Path.of(appPath).toAbsolutePath().normalize();
      Path installRoot = launcher.getParent();
      if (installRoot != null) {
        candidates.add(installRoot.resolve("app").resolve("data").normalize());
      }
    }

    try {
      Path codeSource = Path.of(RuntimeDataPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI())
          .toAbsolutePath()
          .normalize();
      // A classes directory is itself the base, while a JAR's parent directory is used.
      Path baseDirectory = Files.isDirectory(codeSource) ? codeSource : codeSource.getParent();
      if (baseDirectory != null) {
        candidates.add(baseDirectory.resolve("data").normalize());
        candidates.add(baseDirectory.resolve("app").resolve("data").normalize());
      }
    } catch (Exception ignored) {
      // Fall back to the working-directory candidates only.
    }

    Path current = Path.of("").toAbsolutePath().normalize();
    candidates.add(current.resolve("data"));
    candidates.add(current.resolve("app").resolve("data"));
    candidates.add(current.resolve("outputs").resolve("ShapeRPG").resolve("data"));
    candidates.add(current.resolve("..").resolve("data").normalize());
    return List.copyOf(candidates);
  }

  static Optional<Path> find(String fileName) {
    if (fileName == null || fileName.isBlank()) {
      return Optional.empty();
    }
    for (Path directory : candidateDirectories()) {
      Path candidate = directory.resolve(fileName);
      if (Files.isRegularFile(candidate)) {
        return Optional.of(candidate);
      }
    }
    return Optional.empty();
  }

  static Path expected(String fileName) {
    // The list always holds the working-directory entries, so get(0) has an element.
    return find(fileName).orElseGet(() -> candidateDirectories().get(0).resolve(fileName));
  }
}
