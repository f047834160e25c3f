/*
 * Keeps a caller-owned list of damage events limited to a recent tick window and turns it into a
 * recap for the renderer. record appends a normalized event, and both record and snapshot remove
 * old events from the list in place. snapshot groups the remaining events by type and source, adds
 * up their amounts and counts, sorts the groups by amount descending, and picks a hint from the
 * type of the last event.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DeathDamageRecapService {
    private static final int WINDOW_FRAMES = 300;

    record Snapshot(List<DeathDamageSummary> summaries, String hint) {
        Snapshot {
            // The copy means the snapshot does not change with the caller's list.
            summaries = List.copyOf(summaries);
            hint = hint == null ? "" : hint;
        }
    }

    void record(List<DeathDamageEvent> events,
                       int amount,
                       String type,
                       String source,
                       long tick) {
        events.add(new DeathDamageEvent(
                Math.max(1, amount),
                clean(type, "Damage"),
                SemanticActionDisplayCatalog.replaceTrailingActionId(clean(source, "Unknown")),
                tick));
        prune(events, tick);
    }

    Snapshot snapshot(List<DeathDamageEvent> events, long tick, boolean hasDashAction) {
        prune(events, tick);
        if (events.isEmpty()) return new Snapshot(List.of(), "");
        // "Last" means the most recently appended event, which is what decides the hint.
        DeathDamageEvent last = events.get(events.size() - 1);

        Map<String, DeathDamageSummary> grouped = new LinkedHashMap<>();
        for (DeathDamageEvent event : events) {
            // The key joins type and source with a newline, so each distinct pair gets its own
            // summary, in first-seen order.
            DeathDamageSummary summary = grouped.computeIfAbsent(event.type + "\n"
                            + event.source,
                    ignored -> new DeathDamageSummary(event.type, event.source));
            summary.amount += event.amount;
            summary.hits++;
        }
        List<DeathDamageSummary> summaries = new ArrayList<>(grouped.values());
        // List.sort is stable, so groups with equal amounts keep their first-seen order.
        summaries.sort((a, b) -> Integer.compare(b.amount, a.amount));
        return new Snapshot(summaries, hintFor(last.type, hasDashAction));
    }

    private void prune(List<DeathDamageEvent> events, long tick) {
        // For example, at tick 1000 events with a tick below 700 are removed, keeping ticks 700 to
        // 1000.
        long oldest = tick - WINDOW_FRAMES;
        events.removeIf(event -> event.tick < oldest);
    }

    /**
     * Checks substrings of the lowercased type in a fixed order, so "Boss projectile" gets the
     * projectile hint before the boss check is reached.
     */
    private String hintFor(String type, boolean hasDashAction) {
        String normalizedType = clean(type, "Damage").toLowerCase(Locale.ROOT);
        if (normalizedType.contains("projectile")) {
            return Text.t(hasDashAction
                    ? "gameover.hint.projectileDash"
                    : "gameover.hint.projectileCover");
        }
        if (normalizedType.contains("area")
                || normalizedType.contains("ground")
                || normalizedType.contains("boss")) {
            return Text.t(hasDashAction
                    ? "gameover.hint.areaDash"
                    : "gameover.hint.areaMove");
        }
        if (normalizedType.contains("contact")) {
            return Text.t("gameover.hint.contact");
        }
        return Text.t("gameover.hint.default");
    }

    private String clean(String text, String fallback) {
        // Null or blank text becomes the fallback; any other text is trimmed.
        return text == null || text.isBlank() ? fallback : text.trim();
    }
}
