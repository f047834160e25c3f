/*
 * Holds one compiled runtime command: its frame, duration, kind, component identity, spawn count,
 * source and target, trigger fields, glyph attachments and a string parameter map. The constructor
 * fills in defaults for missing values and copies the list and map into unmodifiable views. It
 * then parses every numeric-looking parameter once into a side map, which intParameter and
 * doubleParameter read. summary and toString build a single-line text form that adds glyph
 * summaries and a fixed set of descriptor parameters.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActionRuntimeCommand {
    final int frame;
    final int duration;
    final Type type;
    final String componentType;
    final String componentId;
    final int count;
    final String source;
    final String target;
    final String trigger;
    final String triggerFrom;
    private final List<ActionGlyphAttachment> glyphAttachments;
    private final Map<String, String> parameters;
    /**
     * Its keys are a subset of the parameters keys, holding only values that parsed as an int, a
     * double, or both.
     */
    private final Map<String, NumericValue> numericParameters;

    /**
     * Kinds of runtime command; ATTACH_PAYLOAD marks an event that hangs off an earlier payload
     * event instead of standing on its own.
     */
    enum Type {
        SHOW_TELEGRAPH,
        SPAWN_PROJECTILE,
        CREATE_FIELD,
        CREATE_HITBOX,
        CREATE_SUMMON,
        CREATE_TRAP,
        MOVE_ACTOR,
        APPLY_STATUS,
        APPLY_STATE,
        ATTACH_PAYLOAD,
        PRESENTATION
    }

    ActionRuntimeCommand(
        int frame,
        int duration,
        Type type,
        String componentType,
        String componentId,
        int count,
        String source,
        String target,
        String trigger,
        String triggerFrom,
        List<ActionGlyphAttachment> glyphAttachments,
        Map<String, String> parameters
    ) {
        this.frame = frame;
        this.duration = duration;
        this.type = type;
        this.componentType = componentType;
        this.componentId = componentId;
        // Counts below one are clamped, so 0 or -3 become 1 and every command spawns at least
        // once.
        this.count = Math.max(1, count);
        // A null or blank source becomes "default" and a missing target becomes "aim". Trigger
        // fields become empty strings, so summary can call isBlank on them without null checks.
        this.source = source == null || source.isBlank() ? "default" : source;
        this.target = target == null || target.isBlank() ? "aim" : target;
        this.trigger = trigger == null ? "" : trigger;
        this.triggerFrom = triggerFrom == null ? "" : triggerFrom;
        // Copying before wrapping means later changes to the caller's list or map are not seen by
        // this command.
        this.glyphAttachments = Collections.unmodifiableList(new ArrayList<>(glyphAttachments == null ? List.of() : glyphAttachments));
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        // Pre-parse parameters that look numeric so lookups don't re-parse them.
        Map<String, NumericValue> values = new LinkedHashMap<>();
        this.parameters.forEach((key, value) -> {
            if (value == null || value.isBlank()) {
                return;
            }
            String trimmed = value.trim();
            if (trimmed.isEmpty()) {
                return;
            }
            // This first-character filter lets only values that start with a digit, sign or dot,
            // or that are exactly NaN or Infinity, reach the parsers, so words like "cone" are
            // skipped without an exception.
            char first = trimmed.charAt(0);
            if (!Character.isDigit(first) && first != '+' && first != '-'
                && first != '.' && !trimmed.equals("NaN") && !trimmed.equals("Infinity")) {
                return;
            }
            // Both forms are stored independently. For example, "12" gives 12 and 12.0, "2.5"
            // gives no int and 2.5, "1e3" gives no int and 1000.0, and "99999999999" overflows int
            // and keeps only the double.
            Integer integer = integerValue(trimmed);
            Double decimal = null;
            try {
                decimal = Double.valueOf(trimmed);
            } catch (NumberFormatException ignored) {
                decimal = null;
            }
            // A value such as "-x" passes the filter but fails both parsers, so it gets no entry.
            if (integer != null || decimal != null) {
                values.put(key, new NumericValue(integer, decimal));
            }
        });
        this.numericParameters = Collections.unmodifiableMap(values);
    }

    /**
     * Returns the fallback when the key is absent or its value had no integer form, so "2.5"
     * yields the fallback rather than 2.
     */
    int intParameter(String key, int fallback) {
        NumericValue value = numericParameters.get(key);
        return value == null || value.integer() == null ? fallback : value.integer().intValue();
    }

    /**
     * Integer-looking values also have a decimal form, so "12" returns 12.0 here.
     */
    double doubleParameter(String key, double fallback) {
        NumericValue value = numericParameters.get(key);
        return value == null || value.decimal() == null ? fallback : value.decimal().doubleValue();
    }

    /**
     * Static entry point for callers holding a raw string; it applies the same strict integer
     * rules as the pre-parse.
     */
    static int parseIntParameter(String value, int fallback) {
        Integer parsed = integerValue(value);
        return parsed == null ? fallback : parsed.intValue();
    }

    private static Integer integerValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // One optional leading sign is allowed; a lone "+" or "-" is rejected because no digits
        // follow it.
        int start = trimmed.charAt(0) == '+' || trimmed.charAt(0) == '-' ? 1 : 0;
        if (start == trimmed.length()) {
            return null;
        }
        // Only digits may follow the sign, so "1.0", "1e3" and "1 2" are rejected before parsing.
        for (int index = start; index < trimmed.length(); index++) {
            if (!Character.isDigit(trimmed.charAt(index))) {
                return null;
            }
        }
        // Digit-only strings can still exceed the int range, which Integer.valueOf reports by
        // throwing; that case becomes null.
        try {
            return Integer.valueOf(trimmed);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    Map<String, String> parameters() {
        return parameters;
    }

    List<ActionGlyphAttachment> glyphAttachments() {
        return glyphAttachments;
    }

    /**
     * For example, frame 12, duration 30, count 3 and no trigger give "f12 +30 SPAWN_PROJECTILE",
     * then the component type and id, then "count=3 source=default target=aim", followed by any
     * glyph and descriptor parts.
     */
    String summary() {
        return "f" + frame
            + " +" + duration
            + " " + type
            + " " + componentType
            + " " + componentId
            + " count=" + count
            + " source=" + source
            + " target=" + target
            + (trigger.isBlank() ? "" : " trigger=" + trigger)
            + (triggerFrom.isBlank() ? "" : " triggerFrom=" + triggerFrom)
            + glyphSummary()
            + descriptorSummary();
    }

    private String glyphSummary() {
        if (glyphAttachments.isEmpty()) {
            return "";
        }
        // Glyph summaries are joined with bare commas after a single " glyphs=" prefix.
        StringBuilder builder = new StringBuilder(" glyphs=");
        for (int index = 0; index < glyphAttachments.size(); index++) {
            if (index > 0) {
                builder.append(",");
            }
            builder.append(glyphAttachments.get(index).summary());
        }
        return builder.toString();
    }

    /**
     * Keys are appended in this fixed order, each only when present and non-blank; other
     * parameters never appear in the summary.
     */
    private String descriptorSummary() {
        StringBuilder builder = new StringBuilder();
        appendIfPresent(builder, "shape");
        appendIfPresent(builder, "visualPrimitive");
        appendIfPresent(builder, "material");
        appendIfPresent(builder, "aim");
        appendIfPresent(builder, "formation");
        appendIfPresent(builder, "damage");
        appendIfPresent(builder, "radius");
        appendIfPresent(builder, "length");
        appendIfPresent(builder, "range");
        appendIfPresent(builder, "effect");
        appendIfPresent(builder, "behavior");
        return builder.toString();
    }

    private void appendIfPresent(StringBuilder builder, String key) {
        String value = parameters.get(key);
        if (value != null && !value.isBlank()) {
            builder.append(' ').append(key).append('=').append(value);
        }
    }

    @Override
    public String toString() {
        return summary();
    }

    private record NumericValue(Integer integer, Double decimal) {
    }
}
