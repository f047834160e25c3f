/*
 * Starts the dedicated server: it starts launcher telemetry, parses the configuration, writes it
 * back to its properties file, then runs a DedicatedServerProcess. When resuming, the loaded
 * checkpoint supplies the session id and seed. Any exception is printed and exits with status 1.
 */
import dev.branolio.runtime.LauncherTelemetry;

import java.nio.file.Path;

public final class DedicatedServerMain {
    private DedicatedServerMain() {
    }

    public static void main(String[] arguments) {
        LauncherTelemetry.start();
        try {
            DedicatedServerConfiguration configuration =
                    DedicatedServerConfiguration.parse(arguments);
            // Saved before the server starts, so the file reflects these options even if startup
            // fails.
            DedicatedServerProperties.save(
                    configuration.propertiesPath(), configuration);
            if (!configuration.graphicalAdmin()) {
                // Set before the server process is created, so AWT initialized later runs
                // headless.
                System.setProperty("java.awt.headless", "true");
            }
            if (configuration.resume()) {
                Path checkpointPath = configuration.checkpointPath();
                // Startup fails if no checkpoint loads, which --server-resume can cause when no
                // file exists.
                DedicatedServerCheckpointStore.LoadResult loaded =
                        new DedicatedServerCheckpointStore()
                                .loadLatest(checkpointPath,
                                        configuration.checkpointBackups())
                                .orElseThrow(() -> new IllegalStateException(
                                        "no dedicated checkpoint exists at "
                                                + checkpointPath));
                DedicatedServerCheckpointStore.Checkpoint checkpoint =
                        loaded.checkpoint();
                if (loaded.recoveredFromBackup()) {
                    System.err.println("Primary checkpoint was unavailable; recovering from "
                            + loaded.source()
                            + ". A fresh primary will be written on the next save.");
                }
                // The resumed run's identity replaces the parsed or default session id and seed.
                configuration = configuration.withSessionIdentity(
                        checkpoint.sessionId(), checkpoint.runSeed());
            }
            try (DedicatedServerProcess server =
                    new DedicatedServerProcess(configuration)) {
                server.run();
            }
        } catch (Exception exception) {
            System.err.println("Dedicated server failed: " + exception.getMessage());
            exception.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
