/*
 * Holds a sorted, read-only string map copied from save properties. Its typed reads fall back on
 * missing or blank values and throw IllegalArgumentException on malformed ones.
 */
package dev.branolio.save;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Immutable intermediate between schema migration and the runtime
 * {@code Properties} form of a save.
 */
public final class PreparedSaveDocument {
    private final Map<String, String> values;

    private PreparedSaveDocument(Map<String, String> values) {
        // A TreeMap makes keys iterate in sorted order, and the read-only wrapper lets values()
        // return the map without another copy.
        this.values = Collections.unmodifiableMap(new TreeMap<>(values));
    }

    public static PreparedSaveDocument copyOf(Properties source) {
        if (source == null) throw new IllegalArgumentException("save properties are required");
        TreeMap<String, String> values = new TreeMap<>();
        // stringPropertyNames also takes keys from the properties' defaults and skips entries
        // whose key or value is not a String.
        for (String key : source.stringPropertyNames()) values.put(key, source.getProperty(key, ""));
        return new PreparedSaveDocument(values);
    }

    public String stringValue(String key, String fallback) {
        String value = values.get(key);
        return value == null ? fallback : value;
    }

    public int intValue(String key, int fallback) {
        String value = values.get(key);
        if (value == null || value.isBlank()) return fallback;
        // Surrounding spaces are allowed: " 12 " reads as 12, while "12a" throws.
        try { return Integer.parseInt(value.trim()); }
        catch (NumberFormatException ex) { throw new IllegalArgumentException("invalid integer for " + key, ex); }
    }

    public boolean booleanValue(String key, boolean fallback) {
        String value = values.get(key);
        if (value == null || value.isBlank()) return fallback;
        // Accepts true or false in any case after trimming; anything else, such as yes, throws.
        if ("true".equalsIgnoreCase(value.trim())) return true;
        if ("false".equalsIgnoreCase(value.trim())) return false;
        throw new IllegalArgumentException("invalid boolean for " + key);
    }

    public Map<String, String> values() { return values; }

    public Properties toProperties() {
        // Each call builds a new mutable Properties, so edits to it do not affect this document.
        Properties target = new Properties();
        target.putAll(values);
        return target;
    }
}
