/*
 * Turns uppercase action identifiers into display labels. The labels come from a fixed map built
 * once from every EnemyActionId constant's name and label plus five extra entries, and unknown ids
 * fall back to a humanized form of the id. replaceTrailingActionId rewrites only the last
 * space-separated word of a string, and only when that word looks like an id.
 */
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class SemanticActionDisplayCatalog {

    private static final Map<String, String> LABELS = buildLabels();

    private SemanticActionDisplayCatalog() {
    }

    static String label(String actionId) {
        if (actionId == null || actionId.isBlank()) {
            return "Unknown action";
        }
        // Trimmed and upper-cased, so " circle_spore" and "CIRCLE_SPORE" find the same entry; a
        // miss such as "VECTOR_CUT" humanizes to "Vector Cut".
        String key = actionId.trim().toUpperCase(Locale.ROOT);
        return LABELS.getOrDefault(key, humanize(key));
    }

    static String replaceTrailingActionId(String value) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }
        String trimmed = value.trim();
        int lastSpace = trimmed.lastIndexOf(' ');
        String suffix = lastSpace < 0 ? trimmed : trimmed.substring(lastSpace + 1);
        if (!looksLikeActionId(suffix)) {
            return trimmed;
        }
        // The prefix keeps its trailing space: "Casts CIRCLE_SPORE" becomes "Casts Spore Cloud",
        // while "Casts spore" comes back trimmed but otherwise unchanged.
        String prefix = lastSpace < 0 ? "" : trimmed.substring(0, lastSpace + 1);
        return prefix + label(suffix);
    }

    private static Map<String, String> buildLabels() {
        Map<String, String> labels = new LinkedHashMap<>();
        for (EnemyActionId action : EnemyActionId.values()) {
            labels.put(action.name(), action.label);
        }
        // Added after the enum loop, so these entries replace any enum entry with the same name.
        labels.put("CIRCLE_SPORE", "Spore Cloud");
        labels.put("TRIANGLE_VECTOR_CUT", "Vector Cut");
        labels.put("CIRCLE_TIDE_SNARE", "Tide Snare");
        labels.put("SQUARE_SLAM_SATELLITES", "Slam Satellites");
        labels.put("PENTAGON_SIGNAL_NODE", "Signal Nodes");
        // The returned map is immutable.
        return Map.copyOf(labels);
    }

    private static boolean looksLikeActionId(String value) {
        // Only upper-case letters A to Z, digits and underscores qualify: "PHASE_2" does, "Phase"
        // does not.
        if (value.isEmpty() || !value.equals(value.toUpperCase(Locale.ROOT))) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character != '_' && !Character.isDigit(character) && (character < 'A' || character > 'Z')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each underscore becomes a space and capitalises the next character, and all other letters
     * are lowercased, so consecutive underscores give consecutive spaces.
     */
    private static String humanize(String value) {
        StringBuilder out = new StringBuilder(value.length());
        boolean uppercase = true;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '_') {
                out.append(' ');
                uppercase = true;
            } else {
                out.append(uppercase ? Character.toUpperCase(character) : Character.toLowerCase(character));
                uppercase = false;
            }
        }
        return out.toString();
    }
}
