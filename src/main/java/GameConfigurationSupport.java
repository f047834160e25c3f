/*
 * Provides stateless helpers for game setup and saving. They map a bot profile's shape onto the
 * local `ShapeChoice` enum and turn exceptions into user-facing messages with a localised
 * fallback. Others parse numbers with a fallback value, build the message about adjusted skill
 * points, test a choice range and clamp a value.
 */
import dev.branolio.simulation.AuthoritativeBotController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Pure configuration and formatting helpers shared by the game orchestration
 * classes. Nothing in this class owns run state or Swing objects.
 */
final class GameConfigurationSupport {
    private GameConfigurationSupport() {}

    static ShapeChoice botShape(AuthoritativeBotController.BotProfile profile) {
        // Matches by constant name. `valueOf` throws IllegalArgumentException if `ShapeChoice` has
        // no constant with that name.
        return ShapeChoice.valueOf(profile.shape().name());
    }

    static String safeIoMessage(IOException e) {
        String message = e == null ? "" : e.getMessage();
        // A null exception, or a null or blank message, gives the localised unknown-failure text,
        // so callers always get something to display.
        return message == null || message.isBlank() ? Text.t("save.failure.unknown") : message;
    }

    static String safeRuntimeMessage(RuntimeException e) {
        String message = e == null ? "" : e.getMessage();
        return message == null || message.isBlank() ? Text.t("save.failure.unknown") : message;
    }

    static int parseSaveInt(Properties properties, String key, int fallback) {
        try {
            // A missing key parses the fallback's own text back to the fallback. A malformed value
            // is caught and also gives the fallback.
            return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String pointReconciliationMessage(boolean passiveChanged, boolean activeChanged,
                                             boolean passiveRefund, boolean activeRefund,
                                             int passiveDelta, int activeDelta) {
        // Adds one line per changed pool and joins them with newlines. The result is empty when
        // neither pool changed.
        List<String> lines = new ArrayList<>();
        if (passiveChanged) {
            lines.add(Text.f(passiveRefund ? "save.pointsAdjusted.passiveRefunded" : "save.pointsAdjusted.passiveAdded", passiveDelta));
        }
        if (activeChanged) {
            lines.add(Text.f(activeRefund ? "save.pointsAdjusted.activeRefunded" : "save.pointsAdjusted.activeAdded", activeDelta));
        }
        return String.join("\n", lines);
    }

    static int parseInt(String value, int fallback) {
        try {
            // A null or malformed value raises NumberFormatException, which becomes the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean isCombatAccessibilityChoice(int choice) {
        // Inclusive range of five choice values, 25 through 29.
        return choice >= 25 && choice <= 29;
    }

    static double clamp(double value, double min, double max) {
        // If min exceeds max, the result is min. For example, clamp(5, 0, 3) gives 3, and clamp(5,
        // 4, 3) gives 4.
        return Math.max(min, Math.min(max, value));
    }
}
