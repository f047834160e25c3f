/**
 * Mutable scoring weights for each build attribute; mechanicScore adds movementWeight × 0.004 (160
 * → 0.64) to each MOVE_SPEED score.
 */
class BuildProfile {
    double redWeight = 4.8;
    double greenWeight = 4.4;
    double blueWeight = 4.5;
    double yellowWeight = 3.8;
    double physicalWeight = 1.15;
    double magicWeight = 1.05;
    double shapeWeight = 0.05;
    double colorWeight = 0.035;
    double cooldownWeight = 210.0;
    double movementWeight = 160.0;
}
