/*
 * Chooses the monitor the game starts on from the saved options file and provides small helpers
 * for comparing and resolving graphics devices. preferredDevice reads the options through
 * loadOptions, then preferredMonitorIndex clamps the saved index to the monitors that are present.
 * Missing, unreadable or invalid settings all lead to the first monitor, or to the default screen
 * device when none are listed.
 */
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

final class DisplayStartupService {
    static final String MONITOR_OPTION_KEY = "fullscreenMonitorIndex";

    private DisplayStartupService() {
    }

    static GraphicsDevice preferredDevice() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = environment.getScreenDevices();
        // With no screen devices listed there is nothing to index, so the environment's default
        // device is used.
        if (devices.length == 0) {
            return environment.getDefaultScreenDevice();
        }

        return devices[preferredMonitorIndex(loadOptions(), devices.length)];
    }

    /**
     * Clamps the saved index into range. Example: with 3 monitors, "5" gives 2 and "-1" gives 0. A
     * missing value makes parseInt throw, which gives 0. With one monitor or fewer the options are
     * not consulted at all.
     */
    static int preferredMonitorIndex(Properties options, int monitorCount) {
        if (monitorCount <= 1) {
            return 0;
        }
        String savedValue = options == null ? null : options.getProperty(MONITOR_OPTION_KEY);
        try {
            int requested = Integer.parseInt(savedValue);
            return Math.max(0, Math.min(monitorCount - 1, requested));
        } catch (RuntimeException ignored) {
            // Missing or invalid values fall back to the first monitor.
            return 0;
        }
    }

    /**
     * Two null values count as the same device. Otherwise devices are compared by identity first,
     * then by ID string.
     */
    static boolean sameDevice(GraphicsDevice first, GraphicsDevice second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.getIDstring().equals(second.getIDstring());
    }

    /**
     * Uses the device behind the given configuration, or the fallback when the configuration or
     * its device is null.
     */
    static GraphicsDevice activeDevice(GraphicsConfiguration configuration, GraphicsDevice fallback) {
        GraphicsDevice activeDevice = configuration == null ? null : configuration.getDevice();
        return activeDevice == null ? fallback : activeDevice;
    }

    /**
     * Returns empty properties when the options path is not a regular file, so
     * preferredMonitorIndex falls back to monitor 0.
     */
    private static Properties loadOptions() {
        Properties options = new Properties();
        if (!Files.isRegularFile(SaveManager.optionsPath())) {
            return options;
        }
        try (Reader reader = Files.newBufferedReader(SaveManager.optionsPath(), StandardCharsets.UTF_8)) {
            options.load(reader);
        } catch (Exception ignored) {
            // An unreadable options file leaves the defaults in place.
        }
        return options;
    }
}
