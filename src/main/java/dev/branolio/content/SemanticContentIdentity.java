/*
 * Produces a fingerprint of a data directory, so that a change to any text, JSON or CSV file, or
 * to its relative path, yields a different identity string. The process-wide value is computed
 * once at class load from the first existing candidate directory under the working directory, and
 * compute(Path) can fingerprint any given root.
 */
package dev.branolio.content;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** SHA-256 identity over the .txt, .json and .csv files of the data directory. */
public final class SemanticContentIdentity {
    /**
     * An IllegalStateException from compute surfaces as an ExceptionInInitializerError on first
     * use of the class.
     */
    private static final String VALUE = compute();

    private SemanticContentIdentity() {}

    public static String current() { return VALUE; }

    public static String compute(Path dataRoot) {
        if (dataRoot == null || !Files.isDirectory(dataRoot)) return "missing-semantic-content";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dataRoot)) {
                // Sorting by slash-separated relative path makes the digest independent of walk
                // order and of the platform's path separator.
                files = walk.filter(Files::isRegularFile)
                    .filter(SemanticContentIdentity::semanticFile)
                    .sorted((a, b) -> relative(dataRoot, a).compareTo(relative(dataRoot, b)))
                    .toList();
            }
            for (Path file : files) {
                byte[] name = relative(dataRoot, file).getBytes(StandardCharsets.UTF_8);
                byte[] bytes = Files.readAllBytes(file);
                // Each file contributes a big-endian two-byte name length, the name, a four-byte
                // content length and then the content, so the boundaries between files cannot
                // shift; e.g. a 300-byte file writes 00 00 01 2C before its bytes.
                digest.update((byte) (name.length >>> 8)); digest.update((byte) name.length); digest.update(name);
                digest.update((byte) (bytes.length >>> 24)); digest.update((byte) (bytes.length >>> 16));
                digest.update((byte) (bytes.length >>> 8)); digest.update((byte) bytes.length); digest.update(bytes);
            }
            return "sha256:" + HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Could not establish semantic content identity", ex);
        }
    }

    private static String compute() {
        for (Path candidate : candidates()) if (Files.isDirectory(candidate)) return compute(candidate);
        return "missing-semantic-content";
    }

    private static List<Path> candidates() {
        Path cwd = Path.of("").toAbsolutePath().normalize();
        return List.of(cwd.resolve("data"), cwd.resolve("app/data"), cwd.resolve("outputs/ShapeRPG/data"), cwd.resolve("../data").normalize());
    }

    private static boolean semanticFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".txt") || name.endsWith(".json") || name.endsWith(".csv");
    }

    private static String relative(Path root, Path file) { return root.relativize(file).toString().replace('\\', '/'); }
}
