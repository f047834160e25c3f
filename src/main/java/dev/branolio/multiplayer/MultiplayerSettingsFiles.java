package dev.branolio.multiplayer;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.Properties;

/**
 * Reads and replaces the small properties files that the multiplayer menus keep beside the
 * profile catalog (profiles, host preferences, reconnect leases).
 */
final class MultiplayerSettingsFiles {
    /** Files over 1 MiB are refused before parsing; none of these files comes close. */
    private static final long MAX_BYTES = 1_048_576L;

    private MultiplayerSettingsFiles() {
    }

    /** Empty when the file does not exist. */
    static Optional<Properties> read(Path source) throws IOException {
        // If the file is deleted between this check and the size call, size throws instead of
        // returning empty.
        if (!Files.exists(source)) return Optional.empty();
        if (Files.size(source) > MAX_BYTES) throw new IOException("Settings file exceeds size limit: " + source.getFileName());
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            // Loading through a UTF-8 reader matches the writer that write uses.
            properties.load(reader);
        }
        return Optional.of(properties);
    }

    /**
     * Writes a temporary file in the target's folder, forces it to disk and moves it over the
     * target, so a crash never leaves a half-written file in place.
     */
    static void write(Path destination, Properties properties, String comment) throws IOException {
        Path parent = destination.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary file is created beside the target so the move stays on one file system,
        // where an atomic replace is possible.
        Path temporary = Files.createTempFile(parent, "multiplayer-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE);
                    Writer writer = new OutputStreamWriter(Channels.newOutputStream(channel), StandardCharsets.UTF_8)) {
                properties.store(writer, comment);
                writer.flush();
                // The content is forced to disk before the move, so after a crash the renamed file
                // is never empty.
                channel.force(true);
            }
            try {
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Without atomic move support the target is still replaced, but no longer in one
                // atomic step.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing. After a
            // failure it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }
}
