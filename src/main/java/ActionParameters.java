import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable key/value parameters of one recipe component. Values stay text; the typed getters
 * parse on demand and give the fallback for absent, blank or unparsable values, so words such as
 * "instant" or "until_hit" never throw.
 */
final class ActionParameters {
    /**
     * Shared by every null, empty or blank input. Map.of makes it immutable like any other
     * instance.
     */
    static final ActionParameters EMPTY = new ActionParameters(Map.of());

    private final Map<String, String> values;

    private ActionParameters(Map<String, String> values) {
        // Copying into a LinkedHashMap keeps the given map's iteration order and detaches this
        // object from later changes to the caller's map.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    static ActionParameters of(Map<String, String> values) {
        return values == null || values.isEmpty() ? EMPTY : new ActionParameters(values);
    }

    /**
     * Parses "key=value;key=value". Keys and values are trimmed, values may contain commas and
     * '=' (only the first '=' splits), and blank entries are skipped. A missing '=', a blank key
     * or a repeated key throws, so a data row with such a list is rejected as a whole.
     */
    static ActionParameters parse(String text) {
        if (text == null || text.isBlank()) {
            return EMPTY;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String entry : text.split(";")) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int equals = trimmed.indexOf('=');
            // indexOf gives -1 when there is no '=' and 0 for a leading one, so both "speed" and
            // "=5" fail here.
            if (equals <= 0) {
                throw new IllegalArgumentException("parameter " + trimmed + " must be key=value");
            }
            String key = trimmed.substring(0, equals).trim();
            if (key.isEmpty()) {
                throw new IllegalArgumentException("parameter " + trimmed + " has a blank key");
            }
            // put returns the earlier value, and values here are never null, so a non-null result
            // means the key was already seen. For example, "a=1;a=2" throws.
            if (values.put(key, trimmed.substring(equals + 1).trim()) != null) {
                throw new IllegalArgumentException("parameter " + key + " is repeated");
            }
        }
        // Input made only of separators, such as ";;", leaves the map empty and yields EMPTY.
        return of(values);
    }

    boolean has(String key) {
        return values.containsKey(key);
    }

    String get(String key, String fallback) {
        String value = values.get(key);
        return value == null ? fallback : value;
    }

    /**
     * Only whole numbers parse, as in ActionRuntimeCommand.intParameter: "2.5", "instant" and
     * blank values give the fallback.
     */
    int intValue(String key, int fallback) {
        return ActionRuntimeCommand.parseIntParameter(values.get(key), fallback);
    }

    double doubleValue(String key, double fallback) {
        String value = values.get(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // Double.parseDouble also accepts "NaN" and "Infinity", so those come back as they are
            // rather than as the fallback.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A blank value gives the fallback; any other text reads as Boolean.parseBoolean does.
     */
    boolean booleanValue(String key, boolean fallback) {
        String value = values.get(key);
        // Only "true", in any letter case, reads as true. "yes" or "1" give false, not the
        // fallback.
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Unmodifiable view in the order the parameters were written.
     */
    Map<String, String> values() {
        return values;
    }

    /**
     * The data-row form read back by parse.
     */
    String encoded() {
        StringBuilder builder = new StringBuilder();
        values.forEach((key, value) -> {
            if (builder.length() > 0) {
                builder.append(';');
            }
            // parse splits on ';' and trims, so this text reads back to the same map only when no
            // key or value holds ';' or has edge whitespace.
            builder.append(key).append('=').append(value);
        });
        return builder.toString();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
