/**
 * Converts relative velocity and rotational velocity into one impact result.
 */
final class KineticImpactService {
    /**
     * contactSpeed is the larger of forward speed and the rotational edge speed.
     */
    record Impact(double contactSpeed, double damage, boolean wallPin, boolean angularSweep) {}

    private KineticImpactService() {}

    static Impact evaluate(double relativeSpeed, double relativeAngular, double radiusPixels,
                           double projectileDamage, double weaponDamage, boolean enemyStuck, boolean hittingEdge) {
        double movement = Math.max(0.0, relativeSpeed);
        // Angular velocity becomes an edge speed by multiplying by the radius, which is treated as
        // at least 1.
        double rotation = Math.abs(relativeAngular) * Math.max(1.0, radiusPixels);
        boolean angularSweep = rotation > 0.55;
        boolean wallPin = enemyStuck && hittingEdge && movement > 0.4;
        double contactSpeed = Math.max(movement, rotation);
        double damage;
        if (wallPin) {
            // A pinned hit uses the larger of the two damage values, scaled by 0.85 + movement/7.
            // That factor reaches its 1.65 cap at a movement of 5.6.
            double pinnedHits = Math.max(projectileDamage, weaponDamage)
                * Math.min(1.65, 0.85 + movement / 7.0);
            damage = pinnedHits;
        } else {
            // Otherwise the stronger of the two hit types wins. For example, movement 3 and
            // rotation 1.1 give 1.5× and 0.5× projectileDamage, so the result is 1.5×.
            double translational = projectileDamage * Math.min(2.5, movement / 2.0);
            double angular = projectileDamage * Math.min(1.65, rotation / 2.2);
            damage = Math.max(translational, angular);
        }
        return new Impact(contactSpeed, Math.max(0.0, damage), wallPin, angularSweep);
    }
}
