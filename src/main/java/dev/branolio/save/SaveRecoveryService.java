package dev.branolio.save;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Resolves start-screen save candidates without hiding genuine read or validation failures.
 *
 * <p>The source provides the trusted parse and validation step. The primary save is tried first; if it
 * fails to load or validate, the backup is tried next.</p>
 */
public final class SaveRecoveryService {
    public enum Status {
        PRIMARY,
        BACKUP,
        MISSING,
        FAILED_IO,
        FAILED_INVALID
    }

    public interface Source {
        /** Reports whether a candidate exists. */
        boolean exists(Path path);

        /** Loads exactly the requested candidate; implementations must not substitute backups. */
        Properties load(Path path) throws IOException;

        /** Runs migration and validation and returns the document accepted by the game. */
        Properties prepare(Properties document);
    }

    /** Outcome of resolving the primary and backup save candidates. */
    public record Resolution(
            Status status,
            Path canonicalPath,
            Path loadedPath,
            PreparedSaveDocument document,
            IOException ioFailure,
            RuntimeException invalidFailure) {
        public boolean found() {
            return status == Status.PRIMARY || status == Status.BACKUP;
        }

        public boolean recoveredBackup() {
            return status == Status.BACKUP;
        }

        /** Returns the prepared document as properties, or null when nothing was loaded. */
        public Properties properties() {
            return document == null ? null : document.toProperties();
        }
    }

    private SaveRecoveryService() {
    }

    /**
     * Example: saves/slot1.properties pairs with saves/slot1.properties.bak in the same directory.
     */
    public static Path backupPath(Path canonicalPath) {
        if (canonicalPath == null || canonicalPath.getFileName() == null) {
            throw new IllegalArgumentException("canonical save path requires a file name");
        }
        return canonicalPath.resolveSibling(canonicalPath.getFileName().toString() + ".bak");
    }

    /**
     * Loads the primary candidate first and falls back to the backup when the primary fails. When every
     * existing candidate fails, the last read and validation failures are reported.
     */
    public static Resolution resolve(Path canonicalPath, Source source) {
        if (canonicalPath == null) {
            throw new IllegalArgumentException("canonical save path is required");
        }
        if (source == null) {
            throw new IllegalArgumentException("save source is required");
        }
        Path backupPath = backupPath(canonicalPath);
        IOException firstIo = null;
        RuntimeException firstInvalid = null;
        boolean sawCandidate = false;
        // The primary is always tried before the backup; the first candidate that loads and
        // prepares wins.
        for (Path candidate : new Path[] { canonicalPath, backupPath }) {
            if (!source.exists(candidate)) {
                continue;
            }
            sawCandidate = true;
            try {
                // Parsing and preparation share one try, so an IOException from load and a
                // RuntimeException from prepare are both recorded and the loop moves to the
                // backup.
                Properties parsed = source.prepare(source.load(candidate));
                // The result is copied so the resolution does not share the map returned by the
                // source.
                PreparedSaveDocument preparedDocument = PreparedSaveDocument.copyOf(parsed);
                Status status = candidate.equals(canonicalPath) ? Status.PRIMARY : Status.BACKUP;
                return new Resolution(
                        status,
                        canonicalPath,
                        candidate,
                        preparedDocument,
                        null,
                        null);
            } catch (IOException ioFailure) {
                // Each failure overwrites the earlier one, so when both candidates fail, the
                // backup's failure is reported.
                firstIo = ioFailure;
            } catch (RuntimeException invalidFailure) {
                firstInvalid = invalidFailure;
            }
        }
        // MISSING only when neither file exists; an existing but unreadable file reports a failure
        // instead.
        if (!sawCandidate) {
            return new Resolution(Status.MISSING, canonicalPath, null, null, null, null);
        }
        // A validation failure takes precedence over a read failure when both were seen.
        Status status = firstInvalid != null ? Status.FAILED_INVALID : Status.FAILED_IO;
        return new Resolution(status, canonicalPath, null, null, firstIo, firstInvalid);
    }
}
