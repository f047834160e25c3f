/*
 * Marks a display-mode switch as in progress by writing a marker file before it starts and
 * deleting the file once it finishes. When a later start finds the file, it knows the last switch
 * never completed. begin records the requested mode and start time, recoveryRequired checks
 * whether the file exists, and complete removes it.
 */
import dev.branolio.render.DisplayModePreference;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

final class DisplayTransitionGuard {
    private DisplayTransitionGuard() {
    }

    /**
     * Returns false instead of throwing when the marker cannot be written, so the caller learns
     * the switch is not recorded.
     */
    static boolean begin(DisplayModePreference preference) {
        Properties marker = new Properties();
        marker.setProperty("requestedMode", preference.name());
        marker.setProperty("startedAt", Long.toString(System.currentTimeMillis()));
        try {
            SaveManager.store(SaveManager.displayTransitionPath(), marker,
                    "Incomplete display transition recovery marker");
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    static boolean recoveryRequired() {
        return Files.isRegularFile(SaveManager.displayTransitionPath());
    }

    /**
     * Deleting a file that is already absent is not an error; other I/O failures reach the caller.
     */
    static void complete() throws IOException {
        Files.deleteIfExists(SaveManager.displayTransitionPath());
    }
}
