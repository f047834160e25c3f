/**
 * Holds one damage hit's amount, type, source and tick in final fields, all set by the
 * constructor.
 */
class DeathDamageEvent {
    final int amount;
    final String type;
    final String source;
    final long tick;

    DeathDamageEvent(int amount, String type, String source, long tick) {
        this.amount = amount;
        this.type = type;
        this.source = source;
        this.tick = tick;
    }
}
