/**
 * A changeable running total of damage and event count for one type and source pair.
 */
class DeathDamageSummary {
    final String type, source;
    int amount, hits;
    DeathDamageSummary(String type, String source) { this.type = type; this.source = source; }
}
