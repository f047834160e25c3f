/*
 * Tallies damage dealt by each action name, but only while enabled. totals starts as null, so
 * damage calls do nothing until enable installs a fresh insertion-ordered map, and disable drops
 * it again. snapshot returns an unmodifiable copy, or an empty map when disabled.
 */
import java.util.LinkedHashMap;
import java.util.Map;

final class BotActionDamageTrace {
    private Map<String, Total> totals;

    record Total(long hits, double damage, double geometryDamage) {
    }

    void enable() {
        totals = new LinkedHashMap<>();
    }

    void disable() {
        totals = null;
    }

    void damage(String action, double damage, boolean geometry) {
        // Non-finite, zero and negative amounts are ignored, and a null or blank action is grouped
        // under UNATTRIBUTED. For example, two hits of 5 with one of them geometry give hits 2,
        // damage 10 and geometryDamage 5.
        if (totals == null || !Double.isFinite(damage) || damage <= 0.0) return;
        String key = action == null || action.isBlank() ? "UNATTRIBUTED" : action;
        Total current = totals.get(key);
        totals.put(key, new Total(current == null ? 1 : current.hits() + 1,
                (current == null ? 0.0 : current.damage()) + damage,
                (current == null ? 0.0 : current.geometryDamage()) + (geometry ? damage : 0.0)));
    }

    Map<String, Total> snapshot() {
        // Map.copyOf gives an unmodifiable map with no guaranteed iteration order, so the
        // insertion order of totals is not carried over.
        return totals == null ? Map.of() : Map.copyOf(totals);
    }
}
