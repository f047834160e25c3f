/**
 * Accepts a hit as heavy when it deals at least HEALTH_FRACTION of max health,
 * then rejects further heavy hits for COOLDOWN_FRAMES frames.
 */
final class HeavyHitFeedback {
    static final double HEALTH_FRACTION = 0.20;
    static final int COOLDOWN_FRAMES = 45;

    /**
     * Long.MIN_VALUE marks that no heavy hit has been accepted yet.
     */
    private long last = Long.MIN_VALUE;

    boolean accept(double damage, double maxHealth, long atFrame) {
        if (!Double.isFinite(damage) || !Double.isFinite(maxHealth) || maxHealth <= 0
            || damage < maxHealth * HEALTH_FRACTION) {
            return false;
        }
        // A frame earlier than the last accepted one counts as a clock reset and is accepted, so a
        // restarted counter cannot lock out feedback.
        if (last == Long.MIN_VALUE || atFrame < last || atFrame - last >= COOLDOWN_FRAMES) {
            last = atFrame;
            return true;
        }
        return false;
    }
}
