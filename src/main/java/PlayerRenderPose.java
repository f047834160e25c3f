/**
 * Immutable per-frame snapshot of the player's drawn position, rotation and deformation.
 */
record PlayerRenderPose(double centerX, double centerY, double angle, PlayerModelDeformation.Pose deformation, long frame) { }
