/**
 * Turns a floor substrate property into multipliers for incoming damage, movement and deposit
 * intensity, but only when rooted. Unrooted, null and INERT all give NEUTRAL (1.0 each); rooted on
 * HARD, for example, takes 0.72 damage.
 */
final class HostEcologyService {
    record Profile(double incomingDamageScale, double movementScale, double depositIntensityScale) {
        static final Profile NEUTRAL = new Profile(1.0, 1.0, 1.0);
    }

    Profile profile(WorldFloorSubstrate.Property property, boolean rooted) {
        if (!rooted || property == null) return Profile.NEUTRAL;
        return switch (property) {
            case HARD -> new Profile(0.72, 1.00, 1.00);
            case POROUS -> new Profile(1.00, 1.28, 1.08);
            case OVERGROWN -> new Profile(0.92, 1.06, 1.40);
            case FACETED -> new Profile(0.86, 1.14, 1.18);
            case INERT -> Profile.NEUTRAL;
        };
    }
}
