/*
 * Keeps the combat log's four categories as bounded lists, dropping the oldest row once a cap is
 * passed. Damage and effect records first go to an optional telemetry observer, then merge into
 * mutable entry objects when they repeat within a few ticks. They are rendered to strings lazily:
 * each add sets a dirty flag, and the row getters rebuild their string list only when that flag is
 * set. Network and dev rows are stored directly as strings. The selected tab is also held here and
 * kept off DEV whenever developer access is unavailable.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Category model for the combat log panel. Damage, effect, network and dev
 * rows are kept in separate lists.
 */
final class CombatLogModel {
    /**
     * kind is "damageDealt", "damageTaken", "effectApplied" or "effectTaken"; effect events carry
     * amount 0 and a duration in seconds, damage events carry seconds 0.
     */
    record TelemetryEvent(String kind, long tick, int amount, String detail, String actor,
                          int mitigatedPercent, double seconds) {}
    /**
     * When set, it is called synchronously for every individual hit or effect before any merging,
     * so it sees events that the log later folds into one row.
     */
    private Consumer<TelemetryEvent> telemetryObserver;

    private static final int MAX_DAMAGE_ROWS = 40;
    private static final int MAX_EFFECT_ROWS = 40;
    private static final int MAX_DEV_ROWS = 24;
    private static final int MAX_NETWORK_ROWS = 40;
    /**
     * Two records merge when their ticks differ by at most 4: ticks 10 and 14 merge, 10 and 15 do
     * not.
     */
    private static final int AGGREGATE_TICK_WINDOW = 4;

    enum Tab { DAMAGE, EFFECTS, NETWORK, DEV }

    /**
     * The string row lists are derived views; the entry lists below are the source they are
     * rebuilt from.
     */
    private final List<String> damageDealtRows = new ArrayList<>();
    private final List<String> damageTakenRows = new ArrayList<>();
    private final List<DamageEntry> damageDealtEntries = new ArrayList<>();
    private final List<DamageEntry> damageTakenEntries = new ArrayList<>();
    private final List<String> effectRows = new ArrayList<>();
    private final List<EffectEntry> effectEntries = new ArrayList<>();
    private final List<String> devRows = new ArrayList<>();
    private final List<String> networkRows = new ArrayList<>();
    private boolean damageDealtRowsDirty;
    private boolean damageTakenRowsDirty;
    private boolean effectRowsDirty;
    private Tab activeTab = Tab.DAMAGE;

    /**
     * Reading the tab also corrects it, permanently moving a stale DEV selection back to DAMAGE
     * when developer access is gone.
     */
    Tab activeTab(boolean developerAvailable) {
        if (!developerAvailable && activeTab == Tab.DEV) activeTab = Tab.DAMAGE;
        return activeTab;
    }

    void setActiveTab(Tab tab, boolean developerAvailable) {
        // A null tab, or DEV without developer access, is silently ignored and the current tab
        // stays.
        if (tab != null && (tab != Tab.DEV || developerAvailable)) this.activeTab = tab;
    }

    /**
     * Returns the same internal list each time; a later rebuild clears and refills it in place.
     */
    List<String> damageDealtRows() {
        rebuildDamageRowsIfDirty(true);
        return damageDealtRows;
    }

    List<String> damageTakenRows() {
        rebuildDamageRowsIfDirty(false);
        return damageTakenRows;
    }

    List<String> effectRows() {
        rebuildEffectRowsIfDirty();
        return effectRows;
    }

    List<String> devRows() { return devRows; }
    List<String> networkRows() { return networkRows; }

    void recordDamageDealt(int amount, String target, long tick) {
        // Amounts below 1 are raised to 1; dealt damage always has type "Damage" and no
        // mitigation.
        addDamage(new DamageEntry(true, Math.max(1, amount), "Damage", clean(target, "Enemy"), 0, tick));
    }

    void recordDamageTaken(int amount, String type, String source, int mitigatedPercent, long tick) {
        addDamage(new DamageEntry(false, Math.max(1, amount), clean(type, "Damage"),
                clean(source, "Unknown"), mitigatedPercent, tick));
    }

    void recordEffectApplied(String effect, String target, double seconds, long tick) {
        addEffect("Applied", clean(effect, "Status"), clean(target, "Enemy"), seconds, tick);
    }

    void recordEffectTaken(String effect, String source, double seconds, long tick) {
        addEffect("Taken", clean(effect, "Status"), clean(source, "Unknown"), seconds, tick);
    }

    void recordDev(String row) {
        // Blank rows are dropped; dev rows are otherwise stored exactly as given, unlike network
        // rows.
        if (row == null || row.isBlank()) return;
        devRows.add(row);
        trim(devRows, MAX_DEV_ROWS);
    }

    void recordNetwork(String row) {
        if (row == null || row.isBlank()) return;
        // Pipe characters become spaces before trimming, matching how clean treats names.
        networkRows.add(row.replace('|', ' ').trim());
        trim(networkRows, MAX_NETWORK_ROWS);
    }

    /**
     * Resets every list, flag and the tab, but leaves the telemetry observer attached.
     */
    void clear() {
        damageDealtRows.clear();
        damageTakenRows.clear();
        damageDealtEntries.clear();
        damageTakenEntries.clear();
        effectRows.clear();
        effectEntries.clear();
        devRows.clear();
        networkRows.clear();
        damageDealtRowsDirty = false;
        damageTakenRowsDirty = false;
        effectRowsDirty = false;
        activeTab = Tab.DAMAGE;
    }

    private void addDamage(DamageEntry entry) {
        if (telemetryObserver != null) {
            telemetryObserver.accept(new TelemetryEvent(entry.dealt ? "damageDealt" : "damageTaken",
                    entry.lastTick, entry.amount, entry.type, entry.source, entry.mitigatedPercent, 0.0));
        }
        List<DamageEntry> entries = entry.dealt ? damageDealtEntries : damageTakenEntries;
        for (int i = entries.size() - 1; i >= 0; i--) {
            DamageEntry previous = entries.get(i);
            // Entries are scanned newest first and any entry older than the window is skipped,
            // so only hits within 4 ticks of each other merge.
            if (entry.lastTick - previous.lastTick > AGGREGATE_TICK_WINDOW) continue;
            // The newest matching entry inside the window wins. Moving its lastTick forward lets a
            // steady stream keep merging: hits at ticks 0, 3 and 6 become one row "x3" even though
            // 0 and 6 are 6 apart. The merged entry keeps its place in the list.
            if (previous.matches(entry)) {
                previous.amount += entry.amount;
                previous.count++;
                previous.lastTick = entry.lastTick;
                markDamageRowsDirty(entry.dealt);
                return;
            }
        }
        // With no match the hit becomes a new newest entry, and past 40 entries the oldest is
        // discarded.
        entries.add(entry);
        trim(entries, MAX_DAMAGE_ROWS);
        markDamageRowsDirty(entry.dealt);
    }

    private void markDamageRowsDirty(boolean dealt) {
        if (dealt) damageDealtRowsDirty = true;
        else damageTakenRowsDirty = true;
    }

    private void rebuildDamageRowsIfDirty(boolean dealt) {
        // A clean list is returned untouched, so repeated reads between records cost nothing.
        if (dealt ? !damageDealtRowsDirty : !damageTakenRowsDirty) return;
        rebuildDamageRows(dealt);
        if (dealt) damageDealtRowsDirty = false;
        else damageTakenRowsDirty = false;
    }

    private void rebuildDamageRows(boolean dealt) {
        List<DamageEntry> entries = dealt ? damageDealtEntries : damageTakenEntries;
        List<String> rows = dealt ? damageDealtRows : damageTakenRows;
        rows.clear();
        for (DamageEntry entry : entries) rows.add(entry.text());
        trim(rows, MAX_DAMAGE_ROWS);
    }

    private void addEffect(String action, String effect, String target, double seconds, long tick) {
        if (telemetryObserver != null) {
            telemetryObserver.accept(new TelemetryEvent("effect" + action, tick, 0, effect, target, 0, seconds));
        }
        // Unlike damage, only the most recent effect entry is checked, so an unrelated effect in
        // between starts a new row even within the window.
        if (!effectEntries.isEmpty()) {
            EffectEntry previous = effectEntries.get(effectEntries.size() - 1);
            if (previous.matches(action, effect, target) && tick - previous.lastTick <= AGGREGATE_TICK_WINDOW) {
                previous.count++;
                // A merged effect keeps the longest duration seen, not the latest.
                previous.seconds = Math.max(previous.seconds, seconds);
                previous.lastTick = tick;
                effectRowsDirty = true;
                return;
            }
        }
        effectEntries.add(new EffectEntry(action, effect, target, seconds, tick));
        trim(effectEntries, MAX_EFFECT_ROWS);
        effectRowsDirty = true;
    }

    private void rebuildEffectRowsIfDirty() {
        if (!effectRowsDirty) return;
        rebuildEffectRows();
        effectRowsDirty = false;
    }

    private void rebuildEffectRows() {
        effectRows.clear();
        for (EffectEntry entry : effectEntries) effectRows.add(entry.text());
        trim(effectRows, MAX_EFFECT_ROWS);
    }

    /**
     * Removes from the front, where the oldest rows sit, until the size is at most maxRows.
     */
    private static void trim(List<?> rows, int maxRows) {
        while (rows.size() > maxRows) rows.remove(0);
    }
    void setTelemetryObserver(Consumer<TelemetryEvent> observer) { this.telemetryObserver = observer; }

    /**
     * Null or blank input gets the fallback; otherwise pipes become spaces and the result is
     * trimmed.
     */
    private static String clean(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        return value.replace('|', ' ').trim();
    }

    private static String seconds(double value) {
        // Negative durations print as "0.0s"; 3.14 prints as "3.1s".
        return String.format(Locale.ROOT, "%.1fs", Math.max(0.0, value));
    }

    /**
     * amount, count and lastTick change as later hits merge in; the other fields define identity
     * for matching.
     */
    private static final class DamageEntry {
        final boolean dealt;
        int amount;
        final String type;
        final String source;
        final int mitigatedPercent;
        int count = 1;
        long lastTick;
        DamageEntry(boolean dealt, int amount, String type, String source,
                    int mitigatedPercent, long tick) {
            this.dealt = dealt; this.amount = amount; this.type = type; this.source = source;
            this.mitigatedPercent = mitigatedPercent; this.lastTick = tick;
        }
        /**
         * Amount is not compared, so hits of different sizes from the same source and type merge.
         */
        boolean matches(DamageEntry next) {
            return dealt == next.dealt && mitigatedPercent == next.mitigatedPercent
                    && type.equals(next.type) && source.equals(next.source);
        }
        /**
         * Dealt example: 12 to Slime merged three times gives "12  Slime x3". Taken example: 8
         * Fire from Imp with 25 mitigated gives "8  Fire from Imp -25%". A count of 1 adds no
         * suffix.
         */
        String text() {
            String plural = count > 1 ? " x" + count : "";
            if (dealt) return amount + "  " + source + plural;
            String mitigation = mitigatedPercent > 0 ? " -" + mitigatedPercent + "%" : "";
            return amount + "  " + type + " from " + source + mitigation + plural;
        }
    }

    private static final class EffectEntry {
        final String action;
        final String effect;
        final String target;
        double seconds;
        int count = 1;
        long lastTick;
        EffectEntry(String action, String effect, String target, double seconds, long tick) {
            this.action = action; this.effect = effect; this.target = target;
            this.seconds = seconds; this.lastTick = tick;
        }
        /**
         * Duration is not compared, so reapplications with different lengths merge.
         */
        boolean matches(String nextAction, String nextEffect, String nextTarget) {
            return action.equals(nextAction) && effect.equals(nextEffect) && target.equals(nextTarget);
        }
        String text() {
            // Example: Burn applied to Slime for 2 seconds, merged twice, gives "Applied Burn to
            // Slime 2.0s x2"; any action other than "Applied" uses "from".
            String preposition = "Applied".equals(action) ? " to " : " from ";
            String plural = count > 1 ? " x" + count : "";
            return action + " " + effect + preposition + target + " " + seconds(seconds) + plural;
        }
    }
}
