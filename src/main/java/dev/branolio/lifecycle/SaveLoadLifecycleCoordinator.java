/*
 * Loads a save through a caller-supplied Source. Pending writes are flushed first, then
 * SaveRecoveryService picks which file to read (possibly a backup) and prepares its properties,
 * and the prepared document is applied. Each failure path reports through one Source callback and
 * makes load return false. True is returned only after the apply succeeds.
 */
package dev.branolio.lifecycle;

import dev.branolio.save.PreparedSaveDocument;
import dev.branolio.save.SaveRecoveryService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/** Coordinates recoverable save loading through a caller-supplied source. */
public final class SaveLoadLifecycleCoordinator
{
    public interface Source
    {
        void flushPendingWrites() throws IOException;
        boolean exists(Path path);
        Properties load(Path path) throws IOException;
        Properties migrate(Properties properties);
        /**
         * By default, preparing a save is just migrating it.
         */
        default Properties prepare(Properties properties) { return migrate(properties); }
        /**
         * A Source that overrides neither applyPrepared nor apply fails here. load reports that
         * UnsupportedOperationException through onInvalidSave, because it is a RuntimeException.
         */
        default void apply(Path path, Properties properties) {
            throw new UnsupportedOperationException("prepared save apply is required");
        }
        default void applyPrepared(Path path, PreparedSaveDocument document) {
            apply(path, document.toProperties());
        }
        default void restoreRecoveredBackup(Path path, Path backupPath) throws IOException { }
        default void onRecoveredFromBackup(Path backupPath) { }
        void onMissing();
        void onFlushFailure(IOException failure);
        void onLoadFailure(IOException failure);
        void onInvalidSave(RuntimeException failure);
    }

    public boolean load(final Path path, final Source source)
    {
        // Flushing first makes the load read what was last written. A flush failure stops the load
        // before any file is read.
        try { source.flushPendingWrites(); }
        catch(IOException failure) { source.onFlushFailure(failure); return false; }

        // The anonymous adapter forwards only exists, load and prepare to the caller's Source.
        final var resolution = SaveRecoveryService.resolve(path, new SaveRecoveryService.Source() {
            public boolean exists(Path candidate) { return source.exists(candidate); }
            public Properties load(Path candidate) throws IOException { return source.load(candidate); }
            public Properties prepare(Properties properties) { return source.prepare(properties); }
        });
        if(resolution.status() == SaveRecoveryService.Status.MISSING) {
            source.onMissing();
            return false;
        }
        // A resolution that is neither missing nor found is reported as invalid when it carries an
        // invalid-save failure, and otherwise as an I/O failure.
        if(!resolution.found()) {
            if(resolution.invalidFailure() != null) source.onInvalidSave(resolution.invalidFailure());
            else source.onLoadFailure(resolution.ioFailure());
            return false;
        }
        // When a backup was used, it is restored over the primary path before anything is applied.
        // A failed restore aborts the load without applying.
        if(resolution.recoveredBackup()) {
            try { source.restoreRecoveredBackup(path, resolution.loadedPath()); }
            catch(IOException failure) { source.onLoadFailure(failure); return false; }
        }
        try {
            source.applyPrepared(path, resolution.document());
            // The recovery notice is sent only after the apply has succeeded.
            if(resolution.recoveredBackup()) source.onRecoveredFromBackup(resolution.loadedPath());
            return true;
        }
        catch(RuntimeException failure) {
            source.onInvalidSave(failure);
            return false;
        }
    }
}
