/**
 * Movement-lock frames per style index: 12 for ≤0 or ≥5, 10 for 1, otherwise 8.
 */
final class PlayerActionLocomotionPolicy {

    private PlayerActionLocomotionPolicy() {
    }

    static int movementLockFrames(int styleIndex) {
        return styleIndex <= 0 ? 12 : styleIndex == 1 ? 10 : styleIndex >= 5 ? 12 : 8;
    }

}
